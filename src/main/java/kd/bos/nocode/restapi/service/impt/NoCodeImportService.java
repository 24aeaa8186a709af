/*
 * Scheduled task that runs one no-code import. execute takes the logId from the task parameters,
 * startImport resolves the import's settings through the distributed cache and hands work to a
 * shared pool, and then execute blocks on a latch of count 1. The same latch is placed in the
 * NoCodeImportContext, so execute returns once anything holding the context counts it down once.
 */
package kd.bos.nocode.restapi.service.impt;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 平台导入的后台服务线程
 */
public class NoCodeImportService extends AbstractTask {

    private static Log log = LogFactory.getLog(NoCodeImportService.class);

    // 进度缓存
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("NOCODE_IMPORT", new DistributeCacheHAPolicy(true, true));
    /**
     * 使用计数器维护解析与导入线程的关系
     */
    private final CountDownLatch countDownLatch = new CountDownLatch(1);
    /**
     * logId
     */
    public static final String LOG_ID = "logId";
    /**
     * 线程池
     */
    protected static ThreadPool threadPool = ThreadPools.newCachedThreadPool("NoCodeImportThreadPool", 2, 6);

    /**
     * An interrupt while waiting is only logged at debug level and the method returns normally;
     * exceptions from startImport are not caught here.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        try {
            String logId = String.valueOf(map.get(LOG_ID));
            //启动导入任务
            startImport(logId);
            //堵塞等待线程结束
            countDownLatch.await();
        } catch (InterruptedException e) {
            log.debug("导入调度任务线程异常" + e, e);
        }

    }

    /**
     * 启动导入数据
     * @param logId
     */
    public void startImport(String logId) {
        //设置线程共享
        SessionManager sm = SessionManager.getCurrent();
        sm.setRequestThread(true);
        // logId maps to a task id, which in turn keys the JSON task parameters holding appId,
        // billFormId, billFormName and url.
        String taskId = (String)cache.get("noCodeLogId:"+logId);
        String taskParamJson = (String)cache.get("Import_TaskParam_ByTaskId:" + taskId);
        Map<String, String> taskParam = (Map<String, String>) SerializationUtils.fromJsonString(taskParamJson, Map.class);
        String appid = taskParam.get("appId");
        String billFormId = taskParam.get("billFormId");
        String billFormName = taskParam.get("billFormName");
        String url = taskParam.get("url");
        RequestContext rc = RequestContext.get();
        //构建导入上下文
        NoCodeImportContext ctx = new NoCodeImportContext(logId, appid, billFormName, billFormId, url, countDownLatch);
        // One task instance, given both step names, is submitted twice below, once per step as the
        // comments there say; both submissions share the same context and request context.
        ReloveAndImportData tast = new ReloveAndImportData().setContext(rc, ctx, Arrays.asList("resolveExcel", "importData"));
//解析线程
        threadPool.submit(tast);
//导入线程
        threadPool.submit(tast);
    }
}
