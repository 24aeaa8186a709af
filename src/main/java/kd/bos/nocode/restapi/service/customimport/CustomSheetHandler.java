/*
 * Builds a preview of one sheet region as a SAX row callback. handleRow keeps rows from the start
 * row down to the first empty row, with at most 1000 data rows, and keeps a 150-column window
 * starting at the start column. The start row becomes the header: collateTableHead fixes the last
 * column (endCol) and the first merged-region row, and later data rows depend on both, so the
 * header must arrive first. Each kept cell is paired with the pictures anchored on it. At document
 * end the whole result is cached as JSON for an hour and one page is written into the context, and
 * createPreviewData(Map) rebuilds the same page from a cached map.
 */
package kd.bos.nocode.restapi.service.customimport;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.impt.SheetHandler;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.service.customimport.mapping.CellMappingInformation;
import kd.bos.nocode.restapi.service.customimport.mapping.ExcelRowMappingInformation;
import kd.bos.nocode.restapi.service.customimport.mapping.PictureInformation;
import kd.bos.nocode.restapi.service.impt.AbstractNoCodeSheetHandler;

import org.apache.poi.ss.util.CellRangeAddress;
import org.xml.sax.SAXException;

/**
 * excel处理器
 *
 */
public class CustomSheetHandler extends AbstractNoCodeSheetHandler {

    /** 导入预览数据起始的行 */
    private int targetRow = 0;
    /** 导入预览数据起始的列 */
    private int targetCol = 0;
    /** 行读取的结束列索引 */
    private int endCol = 0;
    /**
     * Smallest starting column of a merged region on the header row at or right of targetCol. It
     * starts at 16384, can only be lowered, and the header scan stops when it reaches this column.
     */
    private int headMergedCellIndex = 16384;
    /**
     * First row at or below targetRow where a merged region starts inside the header columns. Data
     * rows at or after it are skipped, so a region starting on row 10 under a header on row 2
     * keeps data rows 3 to 9.
     */
    private int rowMergedCellIndex = 0;
    /**
     * Row number of the first empty row seen. It only decreases, and every row at or after it is
     * ignored, so in effect parsing ends at the first gap.
     */
    private int nullLineIndex = 0;

    /**
     * Shared with the reader: it supplies merged regions, pictures, page settings and cache-key
     * parts, and it receives the total count and the page of preview data.
     */
    private CustomImportContext ctx;

    /**
     * Created lazily with exactly two keys: importHead holds the header row and importRows holds
     * the data rows in parse order.
     */
    private Map<String, List<ExcelRowMappingInformation>> previewDataMap;

    private static final String PREVIEW_DATA = "_nocode_preview_data_";

    private static final String EXCEL_HEAD = "importHead";

    private static final String EXCEL_ROW = "importRows";

    /**
     * Same distributed cache region that NoCodeExcelReader opens; it reads back the JSON this
     * handler writes in endDocument, under the same key.
     */
    private static DistributeSessionlessCache cache  = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("NOCODE_CUSTOM_IMPORT", new DistributeCacheHAPolicy(true,true));

    public CustomSheetHandler(){}

    public CustomSheetHandler(CustomImportContext ctx,int targetRow,int targetCol) {
        this.ctx = ctx;
        this.targetRow = targetRow;
        this.targetCol = targetCol;
        //从导入起始行下1000行中开始判断空行
        this.rowMergedCellIndex = targetRow + 1001;
        // Both limits start one past the last allowed row, so with targetRow 0 the rows 0 to 1000
        // pass: the header plus up to 1000 data rows.
        this.nullLineIndex = targetRow + 1001;
    }

    @Override
    public void handleRow(SheetHandler.ParsedRow row) {
        int currRowNum = row.getRowNum();
        //只处理起始行下1000行
        if (currRowNum < this.targetRow || currRowNum > this.targetRow + 1001 || currRowNum >= this.nullLineIndex) {
            return;
        }

        Map<Integer, String> rowData = row.getData();
        // 处理空行
        if (CollectionUtil.isEmpty(rowData)) {
            // Recording the empty row's number cuts off every later row, even non-empty ones. The
            // emptiness test runs before the column trim, so a row whose cells all lie outside the
            // window is not treated as empty.
            this.nullLineIndex = currRowNum;
            return;
        }
        //删除起始列之前和起始列后150列及之后的元素
        rowData.keySet().removeIf(index -> index < this.targetCol || index >= this.targetCol + 150);

        // Only data rows are cut at the first merged region, and the header row is always built.
        // rowMergedCellIndex is set while the header is processed, so this check relies on the
        // header arriving first.
        if(currRowNum > this.targetRow && currRowNum >= this.rowMergedCellIndex){
            return;
        }
        // 构建预览数据
        buildPreviewData(row);
    }

    /**
     * 构建预览数据
     * @param row
     */
    private void buildPreviewData(SheetHandler.ParsedRow row) {
        // Both lists are created together so that endDocument and createPreviewData can look up
        // either key.
        if(this.previewDataMap == null){
            this.previewDataMap = new LinkedHashMap<>();
            List<ExcelRowMappingInformation> excelRowInformations = new LinkedList<>();
            List<ExcelRowMappingInformation> excelHeadInformations = new LinkedList<>();
            this.previewDataMap.put(EXCEL_HEAD,excelHeadInformations);
            this.previewDataMap.put(EXCEL_ROW,excelRowInformations);
        }
        int currRowNum = row.getRowNum();
        Map<Integer, String> rowData = row.getData();
        Map<String, CellMappingInformation> cellInfors = new LinkedHashMap<>();
        // The row equal to targetRow is the header and every other kept row is data. Data rows are
        // padded to the header's column range, so endCol must already have been set by
        // collateTableHead.
        if(currRowNum == this.targetRow){
            //取整合后的表头数据
            rowData = collateTableHead(rowData);
            ExcelRowMappingInformation excelHeadInformation = buildRowPreviewData(currRowNum,rowData,cellInfors);
            excelHeadInformation.setRowSeq(String.valueOf(currRowNum));
            this.previewDataMap.get(EXCEL_HEAD).add(excelHeadInformation);

        }else{
            //取整合后的数据（非空部分)
            rowData = setDefault(rowData);
            ExcelRowMappingInformation excelRowInformation =  buildRowPreviewData(currRowNum,rowData,cellInfors);
            excelRowInformation.setRowSeq(String.valueOf(currRowNum));
            this.previewDataMap.get(EXCEL_ROW).add(excelRowInformation);
        }
    }

    /**
     * 构建excel预览行数据
     * @param rowIndex
     * @param rowData
     * @param cellInfors
     * @return
     */
    private ExcelRowMappingInformation buildRowPreviewData(int rowIndex,Map<Integer, String> rowData,Map<String, CellMappingInformation> cellInfors) {
        // Cells keep the key order of rowData. Each cell gets the pictures whose anchor row equals
        // rowIndex and whose anchor column equals the cell's key, so a picture on a dropped cell
        // or row is never shown. The full picture set is scanned again for every cell.
        Set<Integer> keys = rowData.keySet();
        for (Integer key : keys) {
            CellMappingInformation cellMappingInformation = new CellMappingInformation(String.valueOf(key),rowData.get(key));
            cellInfors.put(String.valueOf(key),cellMappingInformation);
            //得到excel中所有图片
            Set<PictureInformation> pictureInformations = this.ctx.getPictureInformations();
            Set<PictureInformation> cellpics = new LinkedHashSet<>();
            for (PictureInformation pictureInformation : pictureInformations) {
                if(rowIndex == pictureInformation.getCurRow() && key.equals(pictureInformation.getCurCol())){
                    cellpics.add(pictureInformation);
                }
            }
            cellMappingInformation.setPictureInformations(cellpics);
        }

        return new ExcelRowMappingInformation(cellInfors);
    }

    /**
     * 设置表头合并单元格（和列）的索引,目前只设置了列索引
     */
    private void setHeadMergedCellIndex(){
        List<CellRangeAddress> mergedRegions = this.ctx.getMergedRegions();
        for (CellRangeAddress mergedRegion : mergedRegions) {
            int firstRow = mergedRegion.getFirstRow();
            int firstColumn =mergedRegion.getFirstColumn();

            //设置表头合并单元格的列索引
            if(firstRow == this.targetRow && firstColumn >= this.targetCol){
                this.headMergedCellIndex = Math.min(this.headMergedCellIndex,firstColumn);
            }
        }
    }

    /**
     * 设置行合并单元格的行索引
     */
    private void setRowMergedCellIndex(){
        List<CellRangeAddress> mergedRegions = this.ctx.getMergedRegions();
        for (CellRangeAddress mergedRegion : mergedRegions) {
            int firstRow = mergedRegion.getFirstRow();
            int firstColumn =mergedRegion.getFirstColumn();

            //设置行合并单元格的行索引
            if(firstRow >= this.targetRow && firstColumn >= this.targetCol && firstColumn <= this.endCol){
                // A region starting on the header row itself, within these columns, sets this to
                // targetRow, and then handleRow keeps no data row.
                this.rowMergedCellIndex = Math.min(this.rowMergedCellIndex,firstRow);
            }
        }
    }

    /**
     * 表头最大列位数
     * @param rowData
     * @return
     */
    private Map<Integer,String> collateTableHead(Map<Integer,String> rowData) {
        Map<Integer,String> realHead = new LinkedHashMap<>(rowData.size());
        Integer[] integers = rowData.keySet().toArray(new Integer[0]);
        // maxCol is the last key in the map's iteration order. An empty header gives targetCol -
        // 1, so the loop does not run and endCol stays at targetCol - 1.
        Integer maxCol = integers.length == 0 ? this.targetCol - 1 : integers[integers.length -1];
        this.endCol = maxCol;
        setHeadMergedCellIndex();
        // Scanning stops at the first blank header cell or at the first merged header column, and
        // endCol becomes the column before it. Example: targetCol 0 and header {0:A, 1:B, 2:"",
        // 3:D} keep columns 0 and 1, so endCol is 1.
        for (int i = this.targetCol; i <= maxCol; i++) {
            String colVal = rowData.get(i);
            if(StringUtils.isBlank(colVal) || i == this.headMergedCellIndex){
                this.endCol = i -1;
                break;
            }
            realHead.put(i,colVal);
        }
        // Runs only after endCol is final, so only merged regions within the kept header columns
        // can cut off data rows.
        setRowMergedCellIndex();
        return realHead;
    }

    /**
     * 填充默认值：处理非空默认值
     *
     * @param rowData
     * @return
     */
    private Map<Integer, String> setDefault(Map<Integer, String> rowData) {
        Map<Integer, String> realRowData = new LinkedHashMap<>(rowData.size());
        // Every column from targetCol to endCol gets an entry, with missing cells as empty
        // strings, and cells past endCol are dropped. Example: targetCol 1, endCol 3 and row {1:a,
        // 3:c, 5:e} give {1:a, 2:"", 3:c}. putIfAbsent also writes the blanks into the incoming
        // map.
        for (int i = this.targetCol; i <= this.endCol; i++) {
            rowData.putIfAbsent(i,"");
            realRowData.put(i,rowData.get(i));
        }
        return realRowData;
    }

    /**
     * 解析excel结束后执行的方法
     * @throws SAXException
     */
    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        // When no row was kept, empty head and row lists are still cached, so later lookups find
        // both keys.
        if (this.previewDataMap == null) {
            this.previewDataMap = new LinkedHashMap<>();
            this.previewDataMap.put(EXCEL_HEAD, new LinkedList<>());
            this.previewDataMap.put(EXCEL_ROW, new LinkedList<>());
        }
        // The key joins url, the preview marker, sheet name, start row and start column.
        // NoCodeExcelReader.getPreviewData reads the same key and skips parsing on a hit. The
        // whole result is stored, not one page, so other pages can be served from the cache for
        // one hour.
        cache.put(ctx.getUrl() + PREVIEW_DATA + ctx.getSheetName()+ "_row_" +ctx.getRow() + "_col_" +ctx.getCol(), SerializationUtils.toJsonString(this.previewDataMap), 1, TimeUnit.HOURS);
        createPreviewData();

    }

    /**
     * 根据excel缓存数据构造预览数据
     * @param cacheData
     */
    public void createPreviewData(Map<String, List<ExcelRowMappingInformation>> cacheData) {
        this.previewDataMap = cacheData;
        // A map read back from JSON holds its list elements as untyped maps. Serializing each list
        // and reading it again as ExcelRowMappingInformation restores typed rows, and replace
        // writes them into the caller's map, which is now previewDataMap.
        List<ExcelRowMappingInformation> headInformations = SerializationUtils.fromJsonStringToList(SerializationUtils.toJsonString(cacheData.get(EXCEL_HEAD)),ExcelRowMappingInformation.class);
        List<ExcelRowMappingInformation> rowInformations = SerializationUtils.fromJsonStringToList(SerializationUtils.toJsonString(cacheData.get(EXCEL_ROW)),ExcelRowMappingInformation.class);
        this.previewDataMap.replace(EXCEL_HEAD,headInformations);
        this.previewDataMap.replace(EXCEL_ROW,rowInformations);

        createPreviewData();
    }

    private void createPreviewData(){
        // Needs previewDataMap to be filled, either by endDocument or by the cached-map overload.
        int pageSize = this.ctx.getPageSize();
        int pageNo = this.ctx.getPageNo();
        //excel数据总数
        int excelDataTotal = this.previewDataMap.get(EXCEL_ROW).size();
        //设置excel数据总数
        this.ctx.setTotalCount(excelDataTotal);
        int pageTotal = excelDataTotal/pageSize;
        if(excelDataTotal % pageSize != 0){
            pageTotal ++;
        }
        //设置数据起始索引
        int startRow = pageSize * (pageNo - 1);
        //设置数据截止索引
        int endRow = Math.min(pageSize * pageNo,excelDataTotal);
        // Pages are 1-based: pageSize 20, pageNo 2 and 35 rows give rows 20 to 34. A pageNo past
        // the last page puts startRow at or above endRow and yields an empty row list. The same
        // header list goes into every page.
        Map<String, List<ExcelRowMappingInformation>> previewData = new LinkedHashMap<>();
        previewData.put(EXCEL_HEAD,this.previewDataMap.get(EXCEL_HEAD));
        List<ExcelRowMappingInformation> rowList = new LinkedList<>();
        for (int i = startRow; i < endRow; i++) {
            rowList.add(this.previewDataMap.get(EXCEL_ROW).get(i));
        }
        previewData.put(EXCEL_ROW,rowList);
        this.ctx.setPreviewData(previewData);
    }
}
