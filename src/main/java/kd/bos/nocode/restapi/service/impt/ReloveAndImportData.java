/*
 * Runs one step of a no-code Excel import as a Callable: call() takes the next tag from startArgs
 * and either parses the uploaded file for the context's url (resolveExcel) or saves parsed rows in
 * batches (importData). The two steps share the NoCodeImportContext: the parser hands it
 * ImportBillData and finally marks the url resolved. The importer polls the url's data queue until
 * parsing is done (or the heartbeat times out) and nothing is queued or pending. Each batch
 * becomes DynamicObjects saved through the "save" operation. Results feed the context's success
 * count, the url logger and progress feedback, and a distributed cache links the log id to a task
 * id used for cancelling and cleanup.
 */
package kd.bos.nocode.restapi.service.impt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.HeartBeat;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.service.util.NoCodeOperationServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * setContext must run before call(); each call consumes one tag, so one instance can be submitted
 * once per tag.
 */
public class ReloveAndImportData implements Callable<Object> {
    /**
     * Tags consumed front to back by getTag, one per call().
     */
    private List<String> startArgs;
    private RequestContext rc;
    protected MainEntityType mainEntityType;
    protected NoCodeImportContext ctx;
    /**
     * Its isTimeOut check lets the importer stop waiting for a parser that never marks the url
     * resolved.
     */
    private HeartBeat heartbeat = new HeartBeat();
    private static Log log = LogFactory.getLog(ReloveAndImportData.class);
    /**
     * Shared cache region holding the logId-to-taskId mapping, the cancel flag and task entries
     * that importData removes when it ends.
     */
    private static DistributeSessionlessCache cache;

    public ReloveAndImportData() {
    }

    public ReloveAndImportData setContext(RequestContext rc, NoCodeImportContext ctx, List<String> startArgs) {
        // A null list becomes empty, so call() then does nothing; a non-null list is copied, so
        // removing tags leaves the caller's list untouched.
        this.startArgs = startArgs == null ? new CopyOnWriteArrayList() : new CopyOnWriteArrayList(startArgs);
        this.rc = rc;
        this.ctx = ctx;
        return this;
    }

    /**
     * Reads the temp file stored under the context url and lets NoCodeSheetHandler turn sheet rows
     * into context data; failures are logged against row 0 instead of being thrown.
     */
    protected void resolveExcel() {
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        ExcelReader reader = new ExcelReader();
        String url = this.ctx.getUrl();
        try {
            InputStream in = tempFileCache.getInputStream(url);
            Throwable e = null;

            try {
                MainEntityType mainEntityType = this.getMainEntityType();
                // The handler needs the underlying main entity, so a query entity type is
                // unwrapped first.
                if (mainEntityType instanceof QueryEntityType) {
                    mainEntityType = ((QueryEntityType)mainEntityType).getMainEntityType();
                }

                reader.read(in, new NoCodeSheetHandler(this.ctx, mainEntityType, url));
            } catch (Throwable readError) {
                e = readError;
                throw readError;
            } finally {
                if (in != null) {
                    if (e != null) {
                        try {
                            in.close();
                        } catch (Throwable closeError) {
                            e.addSuppressed(closeError);
                        }
                    } else {
                        in.close();
                    }
                }

            }
        } catch (Throwable resolveError) {
            log.warn(resolveError);
            // With stack traces hidden, users see the exception text only when its cause is a
            // KDBizException; anything else gets a generic "parse error, see the logs" message.
            if (!SystemParamServiceHelper.isShowStackTrace()) {
                Throwable cause = resolveError.getCause();
                String importErrMsg = cause instanceof KDBizException ? resolveError.getMessage() : "解析异常，请查日志分析";
                this.ctx.getLogger(url).log(Integer.valueOf(0), importErrMsg);
            } else {
                this.ctx.getLogger(url).log(Integer.valueOf(0), resolveError);
            }

            this.ctx.addBillData(url, new ImportBillData(new JSONObject(), 0, 0));
        } finally {
            // Marked complete in finally, even after a failure, so importData's loop condition can
            // become false and the import can end.
            this.ctx.setResolveComplete(url);
        }

    }

    private MainEntityType getMainEntityType() {
        // Also stores the looked-up type in the mainEntityType field as a side effect.
        return this.mainEntityType = MetadataServiceHelper.getDataEntityType(this.getBillFormId());
    }

    private String getBillFormId() {
        return this.ctx.getBillFormId();
    }

    /**
     * Drains parsed bills into batches of about getBatchImportSize() rows, saves each batch,
     * reports progress, then writes the final log and clears the task's cache keys.
     */
    protected void importData() {
        String logId = this.ctx.getLogId().toString();
        // The task id found through the log id names the cancel flag and the task entries removed
        // in the finally block.
        String taskId = (String)cache.get("noCodeLogId:" + logId);

        try {
            ImportBillData billdata = null;
            boolean isShowStackTrace = SystemParamServiceHelper.isShowStackTrace();
            String url = this.ctx.getUrl();
            LinkedBlockingQueue<ImportBillData> dataQ = this.ctx.getDataQueue(url);
            List<int[]> delRows = new ArrayList(this.getBatchImportSize());
            ImportLogger logger = this.ctx.getLogger(url);
            logger.setDelRows(delRows);
            List<ImportBillData> leftRowdatas = new ArrayList(this.getBatchImportSize());
            List<ImportBillData> billdatas = new ArrayList(this.getBatchImportSize());
            List<ImportBillData> tempBilldatas = new ArrayList(this.getBatchImportSize());
            boolean suspend = false;

            // Keeps going while the parser may still add data (not resolved and heartbeat alive),
            // the queue holds bills, or bills are still pending in leftRowdatas.
            while(this.checkHasDataLeft(url, dataQ, leftRowdatas)) {
                // Cancel is checked once per batch; the flag is removed so it cannot affect a
                // later run, and suspend suppresses the timeout message.
                if (StringUtils.equals((CharSequence) cache.get("Cancel_Import_ByTaskId:" + taskId), "cancel")) {
                    cache.remove("Cancel_Import_ByTaskId:" + taskId);
                    suspend = true;
                    break;
                }

                int leftRowDatasCount = this.countBatchRows(leftRowdatas);
                int needCount = this.getBatchImportSize() - leftRowDatasCount;
                // Flushes pending bills without polling when they already fill a batch or no more
                // data can arrive; e.g. 1200 pending rows give needCount -200.
                if ((needCount <= 0 || !this.checkHasDataLeft(url, dataQ, (List)null)) && leftRowDatasCount > 0) {
                    this.filterFromLeftRowDatas(leftRowdatas, billdatas);
                } else {
                    // Waits up to 3 seconds; a timeout or an empty bill restarts the loop, which
                    // re-checks cancel and whether data can still arrive.
                    billdata = (ImportBillData)dataQ.poll(3L, TimeUnit.SECONDS);
                    if (billdata == null || billdata.isEmpty()) {
                        continue;
                    }

                    leftRowdatas.add(billdata);
                    // A bill counts as at least one row; e.g. rows 10..14 take 5 from a needCount
                    // of 1000, leaving 995.
                    needCount -= Math.max(1, billdata.getEndIndex() - billdata.getStartIndex() + 1);
                    if (needCount > 0) {
                        // drainTo limits the number of bills, not rows, so pending can exceed a
                        // batch; filterFromLeftRowDatas takes only about a batch and leaves the
                        // rest for the next pass.
                        dataQ.drainTo(tempBilldatas, needCount);
                        Iterator iterator = tempBilldatas.iterator();

                        while(iterator.hasNext()) {
                            ImportBillData tempBill = (ImportBillData)iterator.next();
                            if (tempBill != null && !tempBill.isEmpty()) {
                                leftRowdatas.add(tempBill);
                                needCount -= Math.max(1, tempBill.getEndIndex() - tempBill.getStartIndex() + 1);
                            }
                        }

                        tempBilldatas.clear();
                    }

                    // Only when a subclass forces full batches does a short batch wait for more
                    // data while the parser is still running.
                    if (this.isForceBatch() && needCount > 0 && this.checkHasDataLeft(url, dataQ, (List)null)) {
                        continue;
                    }

                    this.filterFromLeftRowDatas(leftRowdatas, billdatas);
                }

                // The batch is non-empty here because pending held at least one bill when
                // filterFromLeftRowDatas ran; firstRow is the row that batch-level errors are
                // logged against.
                int firstRow = ((ImportBillData)billdatas.get(0)).getStartIndex();
                OperationResult saveResult = null;

                try {
                    // beforeSave receives the list and the logger, so emptiness is checked again
                    // and firstRow re-read before saving.
                    this.beforeSave(billdatas, logger);
                    if (!billdatas.isEmpty()) {
                        firstRow = ((ImportBillData)billdatas.get(0)).getStartIndex();
                        saveResult = this.save(billdatas);
                    }
                } catch (KDBizException kdexp) {
                    // A business exception fails the whole batch: every bill counts as failed and
                    // all its rows go into the total.
                    logger.log(Integer.valueOf(firstRow), kdexp.getMessage()).setFailed(logger.getFailed() + billdatas.size());
                    logger.signTotalRow(this.getBillDataRowsCount(billdatas));
                } catch (Throwable exp) {
                    log.warn(exp);
                    if (isShowStackTrace) {
                        logger.log(Integer.valueOf(firstRow), exp).setFailed(logger.getFailed() + billdatas.size());
                    } else {
                        String importErrMsg = "保存异常，请查日志分析";
                        logger.log(Integer.valueOf(firstRow), exp instanceof KDBizException ? exp.getMessage() : importErrMsg).setFailed(logger.getFailed() + billdatas.size());
                    }

                    logger.signTotalRow(this.getBillDataRowsCount(billdatas));
                } finally {
                    // Runs even after an exception, but does nothing then because saveResult stays
                    // null.
                    this.buildResult(saveResult, delRows, billdatas, url);
                }

                logger.setTotal(logger.getTotalRow());
                if (!billdatas.isEmpty()) {
                    int lastEndIndex = ((ImportBillData)billdatas.get(billdatas.size() - 1)).getEndIndex();
                    billdatas.clear();
                    // Progress stays at or below 99 until the end; e.g. last row 500 of 2000 gives
                    // 500*100/2000 = 25.
                    this.ctx.feedbackProgress(Math.min(99, lastEndIndex * 100 / logger.getLastRowIndex()), logger, null);
                }
            }

            // The timeout message is shown only when the loop ended without a cancel, with parsing
            // unfinished and the heartbeat timed out.
            if (suspend || this.ctx.isResolveComplete(url) || !this.heartbeat.isTimeOut()) {
                this.ctx.feedbackProgress(99, logger, null);
            } else {
                this.ctx.feedbackProgress(99, logger, ResManager.loadKDString("解析线程超时,未完成", "BatchImportPlugin_3", "bos-import", new Object[0]));
            }

            int total = 0;
            int failed = 0;
            ImportLogger curLogger = null;
            curLogger = this.ctx.getLogger(url);
            total += curLogger.getTotal();
            // If the logger stopped before the last row, everything not saved counts as failed;
            // e.g. total 100 with 80 succeeded gives 20. Otherwise the logger's own failed count
            // is used.
            failed += curLogger.getRowIndex() < curLogger.getLastRowIndex() - 1 ? curLogger.getTotal() - this.ctx.getSucceed() : curLogger.getFailed();
            Map<String, Object> retdata = new HashMap();
            retdata.put("complete", Boolean.TRUE);
            retdata.put("info", this.ctx.getUrlLoggers());
            ImportLogHelper.logAll(logId, JSON.toJSONString(retdata), total, failed);
            // With no failed rows, a message logged at row 0 (where resolveExcel records parse
            // errors) is still passed on in the final feedback.
            boolean error = failed == 0 && logger != null && !MapUtils.isEmpty(logger.getLogCache()) && !((List)logger.getLogCache().get(0)).isEmpty();
            this.ctx.feedbackProgress(100, (ImportLogger)null, error ? ((ImportLogger.ImportLog)((List)logger.getLogCache().get(0)).get(0)).msg : null);
        } catch (Throwable e) {
            log.warn(e);
            return;
        } finally {
            cache.remove("noCodeLogId:" + logId);
            cache.remove("Import_TaskParam_ByTaskId:" + taskId);
            cache.remove("Import_Jobforminfo_ByTaskId:" + taskId);
        }

    }

    /**
     * Successes come from saved primary keys and failures from validation errors; both are added
     * to the url logger's total, and successes to the context's running count.
     */
    private void buildResult(OperationResult saveResult, List<int[]> delRows, List<ImportBillData> billdatas, String url) {
        if (saveResult != null) {
            int succeed = saveResult.getSuccessPkIds().size();
            int failed = saveResult.getValidateResult().errorSize();
            this.ctx.setSucceed(succeed + this.ctx.getSucceed());
            this.ctx.getLogger(url).fail(failed);
            this.ctx.getLogger(url).signTotalRow(succeed + failed);
        }
    }

    private void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        NoCodeImportHelper.invalidBill(billdatas, logger);
    }

    /**
     * Each bill adds end − start + 1 rows, e.g. rows 3..7 add 5.
     */
    private int getBillDataRowsCount(List<ImportBillData> billDatas) {
        int rows = 0;

        ImportBillData billData;
        int startIndex;
        int endIndex;
        for(Iterator iterator = billDatas.iterator(); iterator.hasNext(); rows += endIndex - startIndex + 1) {
            billData = (ImportBillData)iterator.next();
            startIndex = billData.getStartIndex();
            endIndex = billData.getEndIndex();
        }

        return rows;
    }

    /**
     * Returns null for an empty batch, which buildResult treats as nothing to record.
     */
    protected OperationResult save(List<ImportBillData> rowdatas) throws ParseException {
        List<Map<String, Object>> bills = new ArrayList(rowdatas.size());
        Iterator iterator = rowdatas.iterator();

        while(iterator.hasNext()) {
            ImportBillData temp = (ImportBillData)iterator.next();
            bills.add(temp.getData());
        }

        Set<String> colIds = this.getColIds(rowdatas);
        if (rowdatas.isEmpty()) {
            return null;
        } else {
            JSONObject dataPack = new JSONObject();
            dataPack.put("datas", bills);
            dataPack.put("colIds", colIds);
            return this.convertDataToDynamicObject(dataPack);
        }
    }

    /**
     * Builds one new bill object per data map, setting only keys that match a property of the
     * form; other keys are dropped.
     */
    private OperationResult convertDataToDynamicObject(Map<String, Object> requestData) throws ParseException {
        List<DynamicObject> billObjs = new LinkedList();
        List<Object> datas =  (List<Object>)requestData.get("datas");
        for (Object data : datas){
            DynamicObject dyObj = BusinessDataServiceHelper.newDynamicObject(this.ctx.getBillFormId());
            JSONObject dataMap = (JSONObject) data;

            DataEntityPropertyCollection dataEntityProperties = dyObj.getDataEntityType().getProperties();
            for(Map.Entry<String, Object> curdata : dataMap.entrySet()){
                String propertyName = curdata.getKey();
                Object value = curdata.getValue();
                IDataEntityProperty property = (IDataEntityProperty)dataEntityProperties.get(propertyName);
                if (property != null){
                    if(property instanceof BasedataProp){
                        BasedataProp basedataProp = (BasedataProp) property;
                        String entityName = basedataProp.getBaseEntityId();
                        // A basedata value names its lookup field in "importprop"; e.g.
                        // {"importprop":"number","number":"A01"} loads the single record whose
                        // number equals "A01".
                        String importProp = ((JSONObject) value).get("importprop").toString();
                        QFilter[] filter = { new QFilter(importProp, "=", ((JSONObject) value).get(importProp).toString()) };
                        DynamicObject propertyNameObj = BusinessDataServiceHelper.loadSingle(entityName, filter);
                        dyObj.set(propertyName, propertyNameObj);
                    } else if (property instanceof DateTimeProp){
                        // Dates are parsed with the property's own format; a ParseException
                        // reaches importData's generic handler and fails the whole batch.
                        Date date = ((DateTimeProp) property).getDateFormat().parse(value.toString());
                        dyObj.set(propertyName, date);
                    }else {
                        dyObj.set(propertyName, value);
                    }
                }
            }
            billObjs.add(dyObj);
        }

        OperateOption option = OperateOption.create();
        option.setVariableValue("importtype", "new");
        option.setVariableValue("autogeneratebillno", String.valueOf(true));
        option.setVariableValue("currbizappid", this.ctx.getAppId());
        option.setVariableValue("ignorewarn", String.valueOf(true));
        option.setVariableValue("batchImport", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        option.setVariableValue("importtag_of_datasource", String.valueOf(true));
        return NoCodeOperationServiceHelper.executeOperate("save", this.ctx.getBillFormId(), (DynamicObject[])billObjs.toArray(new DynamicObject[0]), option);
    }

    @SdkInternal
    private Set<String> getColIds(List<ImportBillData> rowdatas) {
        // Column ids come from the first bill's entity mapping only, so all bills in a batch are
        // taken to share that mapping.
        return CollectionUtils.isNotEmpty(rowdatas) ? ((ImportBillData)rowdatas.get(0)).getEntityMapping().getCols().keySet() : new HashSet(0);
    }

    private Map<String, Set<String>> importRowMapping = new HashMap(this.getBatchImportSize());

    /**
     * Moves bills from the head of the pending list in order; the last bill may overshoot, e.g.
     * 600 and 500 rows both move, giving a 1100-row batch.
     */
    private void filterFromLeftRowDatas(List<ImportBillData> leftRowdatas, List<ImportBillData> rowdatas) {
        this.importRowMapping.clear();
        int batchSize = this.getBatchImportSize();

        // move bills from the head of the pending list until the batch is full
        int needRowsCount = batchSize - this.countBatchRows(rowdatas);
        while (!leftRowdatas.isEmpty() && needRowsCount > 0) {
            ImportBillData billdata = (ImportBillData)leftRowdatas.get(0);
            int billRowSpan = billdata.getEndIndex() - billdata.getStartIndex() + 1;
            billdata = (ImportBillData)leftRowdatas.remove(0);
            rowdatas.add(billdata);
            needRowsCount -= Math.max(1, billRowSpan);
        }

        // Ensures a non-empty pending list always yields at least one bill for the batch.
        if (rowdatas.isEmpty() && !leftRowdatas.isEmpty()) {
            rowdatas.add(leftRowdatas.remove(0));
        }

    }

    /**
     * Hook for subclasses; returning true makes importData wait for a full batch while the parser
     * is still running.
     */
    protected boolean isForceBatch() {
        return false;
    }

    /**
     * Bills whose end index is below their start add nothing here, unlike the Math.max(1, …)
     * counting in importData.
     */
    private int countBatchRows(List<ImportBillData> billdatas) {
        int countRows = 0;

        for (ImportBillData billdata : billdatas) {
            if (billdata.getEndIndex() >= billdata.getStartIndex()) {
                countRows += billdata.getEndIndex() - billdata.getStartIndex() + 1;
            }
        }

        return countRows;
    }

    private boolean checkHasDataLeft(String url, LinkedBlockingQueue<ImportBillData> dataQ, List<ImportBillData> leftRowdatas) {
        // Passing null for the pending list checks only whether the parser or the queue can still
        // supply data.
        return !this.ctx.isResolveComplete(url) && !this.heartbeat.isTimeOut() || !dataQ.isEmpty() || leftRowdatas != null && !leftRowdatas.isEmpty();
    }

    /**
     * The batch size is fixed at 1000 rows.
     */
    private int getBatchImportSize() {
        NoCodeImportContext ctx = this.ctx;
        return 1000;
    }

    @Override
    public final Object call() {
        try {
            RequestContext.copyAndSet(this.rc);
            OperationContext oc = new OperationContext();
            oc.setAppId(this.ctx.getAppId());
            oc.setFormId(this.ctx.getBillFormId());
            oc.setFormName(this.ctx.getListName());
            oc.setOpKey("importdata");
            OperationContext.set(oc);
            String tag = this.getTag();
            // A switch on a null String throws NullPointerException, so a missing tag becomes ""
            // and falls to default.
            if (tag == null) {
                tag = "";
            }

            switch(tag) {
                case "resolveExcel":
                    this.resolveExcel();
                    break;
                case "importData":
                    try {
                        this.importData();
                    } finally {
                        // Counted down in finally so threads waiting on the latch are released
                        // even when importData throws.
                        this.ctx.getCountDownLatch().countDown();
                    }
                    break;
                default:
                    break;
            }

            return null;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        } finally {
            RequestContext.set((RequestContext)null);
        }
    }

    /**
     * Synchronized so concurrent calls on one instance each take a different tag.
     */
    private synchronized String getTag() {
        return this.startArgs.isEmpty() ? null : (String)this.startArgs.remove(0);
    }

    static {
        // Built once per class load; every instance uses this same cache region.
        cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("NOCODE_IMPORT", new DistributeCacheHAPolicy(true, true));
    }
}
