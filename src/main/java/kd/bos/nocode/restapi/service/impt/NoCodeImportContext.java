/*
 * Holds the shared state of one import run, keyed by a file url. The parser puts ImportBillData
 * packages on a bounded per-url queue and the consumer drains it. completeUrls tells the consumer
 * when parsing of a url has ended. The constructor registers a queue and an ImportLogger only for
 * the url it receives, so getDataQueue and getLogger return null for any other url.
 * feedbackProgress merges an ImportLogger's counters into a JSON progress record in a distributed
 * cache, found through logId.
 */
package kd.bos.nocode.restapi.service.impt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * 导入上下文对象
 */
public class NoCodeImportContext {
    //导入多个文件的日志存储
    private static final String IMPORTCACHEKEY = "Cached_Import_Logger_ByTaskId:";

    /**
     * Also part of the cache key noCodeLogId:<logId> that feedbackProgress uses to find the task
     * id.
     */
    private Object logId;// 导入日志ID
    private String appId;//应用id
    private String listName;//列表标识
    private String billFormId;//单据标识
    private String url;// 标识
    /**
     * 发送导入保存指令的key, 用于导入结果通知
     */
    private String opSaveKey;
    /**
     * 导入成功数
     */
    private int succeed = 0;

    /**
     * 导入分批处理大小
     */
    public static final int DEFAULT_BATCH_IMPORT_SIZE = 1000;
    /**
     * 完成解析的数据标识
     */
    private Set<String> completeUrls = new HashSet<>(1);
    /**
     * key: 文件标识 value: 数据队列
     */
    private Map<String, LinkedBlockingQueue<ImportBillData>> dataQueues = new HashMap<>(1);
    /**
     * key: 文件标识 value: 导入日志实体
     */
    private Map<String, ImportLogger> importLoggers = new LinkedHashMap<>(1);
    /**
     * 维护导入解析和导入的线程关系
     */
    private CountDownLatch countDownLatch;
    /**
     * 进度条key
     */
    public static final String PROGRESS = "progress";

    // 进度缓存
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("NOCODE_IMPORT", new DistributeCacheHAPolicy(true, true));

    public NoCodeImportContext(Object logId, String appid, String listName, String billFormId,
                               String url, CountDownLatch countDownLatch) {
        this.logId = logId;
        this.appId = appid;
        this.listName = listName;
        this.billFormId = billFormId;
        this.url = url;
        this.countDownLatch = countDownLatch;
        importLoggers.put(url, new ImportLogger(url));
        // Capacity 3000 bounds how far parsing can run ahead of importing: when the queue is full,
        // a timed offer waits and add throws IllegalStateException.
        this.dataQueues.put(url, new LinkedBlockingQueue<>(3000));
    }

    public Object getLogId() {
        return logId;
    }

    public void setLogId(Object logId) {
        this.logId = logId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appid) {
        this.appId = appid;
    }

    public String getListName() {
        return listName;
    }

    public void setListName(String listName) {
        this.listName = listName;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getOpSaveKey() {
        return opSaveKey;
    }

    public void setOpSaveKey(String opSaveKey) {
        this.opSaveKey = opSaveKey;
    }

    public int getSucceed() {
        return succeed;
    }

    public void setSucceed(int succeed) {
        this.succeed = succeed;
    }

    public boolean isResolveComplete(String key) {
        return completeUrls.contains(key);
    }

    /**
     * The parser calls this at normal end and also just before it aborts on a template mismatch,
     * so isResolveComplete turns true on both paths.
     */
    public void setResolveComplete(String url) {
        completeUrls.add(url);
    }

    /**
     * Uses add rather than a timed offer, so it fails at once when 3000 items are queued, and with
     * NullPointerException for a url that has no queue.
     */
    public void addBillData(String url, ImportBillData importBillData) {
        getDataQueue(url).add(importBillData);
    }

    public LinkedBlockingQueue<ImportBillData> getDataQueue(String url) {
        return dataQueues.get(url);
    }

    public ImportLogger getLogger(String url) {
        return importLoggers.get(url);
    }

    public Object getUrlLoggers() {
        return importLoggers;
    }

    public CountDownLatch getCountDownLatch() {
        return countDownLatch;
    }

    public void setCountDownLatch(CountDownLatch countDownLatch) {
        this.countDownLatch = countDownLatch;
    }

    /**
     * 发送进度消息
     */
    public void feedbackProgress(int progress, ImportLogger logger, String errMsg) {
        // Two cache reads: logId to task id, then task id to the JSON progress record; a blank
        // record starts a fresh JSONObject.
        String taskId = (String)cache.get("noCodeLogId:"+logId);
        String cachedLogStr = (String)cache.get(IMPORTCACHEKEY + taskId);
        JSONObject map = StringUtils.isNotBlank(cachedLogStr) ? JSON.parseObject(cachedLogStr) : new JSONObject();

        // Progress only moves up: with 50 cached, a call with 0 keeps 50, so callers can pass 0 to
        // refresh the counters alone.
        if (progress >= map.getIntValue(PROGRESS)) {
            map.put(PROGRESS, progress);
        }
        if (logger != null) {
            // 模板表头占用的行数
            int headRowCount = 4;
            // The four template header rows are excluded: a row index of 9 gives curRowNum 9 + 1 -
            // 4 = 6, and a last row index of 20 gives totalRowNum 16.
            map.put("curRowNum", logger.getRowIndex() + 1 - headRowCount);
            map.put("totalRowNum", logger.getLastRowIndex() - headRowCount);
            map.put("total", logger.getTotal());
            // The succeed figure reported here is the size of the logger's deleted-rows list, not
            // this class's succeed field.
            map.put("succeed", logger.getDelRows().size());
            map.put("failed", logger.getFailed());
            map.put("totalRow", logger.getTotalRow());
        }
        if (StringUtils.isNotBlank(errMsg)) {
            map.put("err", errMsg);
        }
        cachedLogStr = JSON.toJSONString(map);
        // The whole record is rewritten, so keys set by earlier calls, such as err, stay unless
        // they are overwritten.
        cache.put(IMPORTCACHEKEY + taskId, cachedLogStr);
    }

}
