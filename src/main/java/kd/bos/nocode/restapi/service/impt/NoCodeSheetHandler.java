/*
 * Streams one sheet row by row and turns it into ImportBillData packages on the context's queue
 * for the url, for an importing thread to take. Rows 0 to 3 are the template header: row 0 must
 * name the main entity, row 2 holds the column names, and row 3 holds the field keys from which
 * the column mapping is built. From row 4 on, each row that is not entity-empty starts a new
 * package and flushes the previous one. endDocument flushes the last package, marks parsing of the
 * url complete and reports counts.
 */
package kd.bos.nocode.restapi.service.impt;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.HeartBeat;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.impt.SheetHandler;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeMulRefBillField;
import kd.bos.nocode.ext.property.NoCodeImageProp;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;

import org.xml.sax.SAXException;

public class NoCodeSheetHandler  extends SheetHandler {
    private static final String BOS_IMPORT = "bos-import";
    private String url;
    private NoCodeImportContext ctx;
    private MainEntityType mainEntityType;
    private LinkedBlockingQueue<ImportBillData> dataQueue;
    private ImportLogger logger;
    private Map<Integer, String> nameRow;
    private ImportEntityMapping entityMapping;
    //数据包序号
    private int dataIndex = 0;
    //标记当前数据包开始行号
    private int startRowNum = 0;
    //标记当前数据区域开始行号
    private int startEntryRowNum = 0;
    private boolean errorData = false;
    //是否是新版导入模板格式
    private boolean isNewFormat = true;
    private boolean hasErrorCol;
    private JSONObject data;
    private ParsedRow currentRow;
    private HeartBeat heartbeat;

    /**
     * Read in endDocument by package index; a missing entry gives 0.
     */
    private Map<Integer, Integer> emptyRowsInBillData = new HashMap<>(8);

    public NoCodeSheetHandler(NoCodeImportContext ctx, MainEntityType mainEntityType, String url) {
        this.url = url;
        this.ctx = ctx;
        this.mainEntityType = mainEntityType;
        this.dataQueue = ctx.getDataQueue(url);
        this.logger = ctx.getLogger(url);
    }

    @Override
    public void handleRow(ParsedRow row) {
        if (heartbeat != null) {
            heartbeat.refresh();
        }
        int currRowNum = row.getRowNum();
        this.logger.setRowIndex(currRowNum);
        if (currRowNum == 0) {
            // The sheet's row count becomes the logger's last row index, from which
            // feedbackProgress derives totalRowNum.
            this.logger.setLastRowIndex(getRowCount());
            if (row.isEmpty()) {
                return;
            }
            // 第一列为空时从第二列取实体标识
            String entityName = row.get(0);
            // hasErrorCol shifts the name-row cell read for row 2 one column to the right.
            if (StringUtils.isEmpty(entityName)) {
                entityName = row.get(1);
                this.hasErrorCol = true;
            }
            // 实体标识格式为 "名称 # 标识"
            if (entityName == null || !entityName.contains(" # ") || !mainEntityType.getName().equalsIgnoreCase(entityName.split(" # ", -1)[1])) {
                // At row 0, data is still null and the package spans rows startRowNum to 0.
                addBillData(new ImportBillData(this.data, this.startRowNum, currRowNum));
                // 当抛出异常时, 会终止解析, 需补充解析完成标识
                this.ctx.setResolveComplete(this.url);
                throw new KDBizException(ResManager.loadKDString("数据模板与单据不匹配，导入失败！数据：", "BatchImportSheetHandler_0", BOS_IMPORT) + entityName);
            }
        }

        if (currRowNum == 2) {
            this.nameRow = row.getData();
            // 老版本的模版第三行的map key有 " # "
            this.isNewFormat = !nameRow.get(this.hasErrorCol ? 1 : 0).contains(" # ");
        }

        buildBill(row);
    }

    private void addBillData(ImportBillData billData) {
        try {
            // Waits up to 10 minutes for room in the bounded queue. A timeout or an interrupt ends
            // parsing with KDBizException, which keeps the message only when the cause already is
            // one.
            if (!this.dataQueue.offer(billData, 10, TimeUnit.MINUTES)) {
                throw new KDBizException(ResManager.loadKDString("导入数据的缓存池异常", "BatchImportSheetHandler_1", BOS_IMPORT));
            }
        } catch (Throwable e) {
            throw new KDBizException(e instanceof KDBizException
                    ? e.getMessage()
                    : ResManager.loadKDString("解析线程异常", "BatchImportSheetHandler_2", BOS_IMPORT));
        }
    }

    /**
     * 构建不同的数据包
     *
     * @param row
     */
    private void buildBill(ParsedRow row) {
        int currRowNum = row.getRowNum();
        if (currRowNum == 3) {
            this.entityMapping = ImportEntityMapping.create(this.mainEntityType, this.nameRow, row.getData());

            // 从模板中去掉关联单据、图片类型的列
            Collection<ImportEntityMapping.ColInfo> colInfos = entityMapping.getCols().values();
            Collection<ImportEntityMapping.ColInfo> needDelBaseDataInfos = new ArrayList<>();
            for (ImportEntityMapping.ColInfo colInfo : colInfos) {
                IDataEntityProperty property = colInfo.getProperty();
                if (property instanceof NoCodeRefBillProp || property instanceof  NoCodeMulRefBillProp
                ||property instanceof  NoCodeMulRefBillField || property instanceof NoCodeImageProp) {
                    needDelBaseDataInfos.add(colInfo);
                }
            }
            // Removing through values() drops those columns from the mapping itself, so later
            // pushes and checks ignore reference-bill and image columns.
            colInfos.removeAll(needDelBaseDataInfos);
        } else if (currRowNum > 3) {
            // 新的一条数据需要重新创建一个 data
            if (this.addNewBillData(row)) {
                // currentRow still holds the previous non-skipped data row here, because it is
                // updated only after the push.
                List<String> errMsg = this.entityMapping.push(currentRow, row, this.data!=null ? this.data : new JSONObject());
                if (!errMsg.isEmpty()) {
                    // One failing row marks the whole current package, which is then counted as
                    // failed rather than queued with its data.
                    this.errorData = true;
                    this.logger.log(currRowNum, String.join("；", errMsg) + "；");
                }
            } else {// 空数据行跳过
                return;
            }
            this.currentRow = row;
        }
    }


    private boolean addNewBillData(ParsedRow row) {
        int currRowNum = row.getRowNum();
        // 跳过空数据行
        if (this.entityMapping.isEntityEmpty(row.getData())) {
            return false;
        }
        // 将上一个数据包放入队列
        if (this.data != null) {
            if (this.errorData) {
                this.logger.fail().tick();
            } else {
                // The flushed package spans from its first row to the row before this one: started
                // at row 4 and flushed at row 7, it covers rows 4 to 6.
                ImportBillData billData = new ImportBillData(this.data, this.startEntryRowNum, currRowNum - 1, this.entityMapping);
                billData.setDataIndex(dataIndex);
                // startRowNum and startEntryRowNum are always set together, so this offset is 0.
                billData.setStartRowIndex(this.startEntryRowNum - this.startRowNum);
                this.addBillData(billData);
            }
            this.errorData = false;
            // dataIndex advances for failed packages too, so queued indices can skip numbers.
            this.dataIndex++;
        }
        this.data = new JSONObject();
        this.startRowNum = currRowNum;
        this.startEntryRowNum = currRowNum;
        return true;
    }

    @Override
    public void endDocument() throws SAXException {
        setInterrupt(this.currentRow != null);
        if (this.currentRow != null) {
            int currRowNum = this.currentRow.getRowNum();
            ImportBillData lastBillData;
            // An erroneous last package is still queued, but with empty data and no mapping, after
            // being counted as failed.
            if (this.errorData) {
                this.logger.fail().tick();
                lastBillData = new ImportBillData(new JSONObject(), this.startRowNum, currRowNum);
            } else {
                lastBillData = new ImportBillData(this.data, this.startRowNum, currRowNum, this.entityMapping);
            }
            lastBillData.setDataIndex(dataIndex);
            lastBillData.setStartRowIndex(this.startEntryRowNum - this.startRowNum);
            lastBillData.setEmptyRowNum(emptyRowsInBillData.getOrDefault(dataIndex, 0));
            // 最后一个 data 需要放到队列里
            this.addBillData(lastBillData);
        }
        // 标记解析完成并反馈进度
        this.ctx.setResolveComplete(this.url);
        // Progress 0 never lowers the cached value, so this call only publishes the logger's
        // counts.
        this.ctx.feedbackProgress(0, this.logger, null);
    }

}
