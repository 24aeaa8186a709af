/*
 * Runs a business button that triggers a workflow over the selected records. init loads the
 * button's design metadata. validate rejects buttons with no trigger process or another operation
 * type, and flags records where the button's enable filter hides it. doProcess starts the workflow
 * once without a record for time-triggered processes. Otherwise it submits one asynchronous
 * trigger per record to a shared thread pool and returns without waiting.
 */
package kd.bos.nocode.restapi.service.batch.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.batch.pojo.ErrorInfo;
import kd.bos.nocode.restapi.service.util.NoCodeBizButtonUtils;
import kd.bos.nocode.util.BizButtonUtil;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.api.model.ProcessModel;

public class BizButtonBatchProcessor extends AbstractListDataBatchProcessor {

    private static final Log log = LogFactory.getLog(BizButtonBatchProcessor.class);

    /**
     * Static, so every processor instance submits triggers to this same named pool.
     */
    private static final ExecutorService es =
            ThreadPools.newCachedExecutorService("BizButtonBatchProcessor", 0, 10);

    private final String operation;

    /**
     * Set by init. validate and doProcess read it, so init must run first.
     */
    private NoCodeBizButtonAp bizButton;

    public BizButtonBatchProcessor(String operation) {
        this.operation = operation;
    }

    @Override
    protected void init(String appId, String entityNumber, List<Object> idList) {
        bizButton = BizButtonUtil.getBizButtonDesignMeta(entityNumber, operation);
        if (Objects.isNull(bizButton)) {
            throw new RestApiException("该业务操作已不存在，可能已被删除");
        }
    }

    @Override
    protected List<ErrorInfo> validate(String appId, String entityNumber, List<Object> idList) {
        List<ErrorInfo> errorInfos = new ArrayList<>();
        // Configuration problems throw and fail the whole request, instead of producing per-record
        // errors.
        if (StringUtils.isEmpty(bizButton.getTriggerProcess())) {
            throw new RestApiException("未配置触发流程");
        }
        // Only operation type "1" is accepted. The message says only trigger-process operations
        // are supported for now.
        if (!bizButton.getOperationType().equalsIgnoreCase("1")) {
            throw new RestApiException("暂时只支持操作类型为[触发流程]的业务操作");
        }
        for (Object id : idList) {
            // Checked per record. Ids flagged here are removed by the base class before doProcess.
            if (!NoCodeBizButtonUtils.isVisibleByEnableFilterSetting(bizButton, entityNumber, id.toString())) {
                errorInfos.add(new ErrorInfo(id, "不支持" + bizButton.getName()));
            }
        }
        return errorInfos;
    }

    @Override
    protected List<ErrorInfo> doProcess(String appId, String entityNumber, List<Object> idList) {
        List<ErrorInfo> errorInfos = new ArrayList<>();
        long modelId = Long.parseLong(bizButton.getTriggerProcess());
        // 检查流程是否存在，以及是否为定时触发
        boolean isProcessExist = true;
        boolean isTimeProc = false;
        try {
            ProcessModel process = NoCodeWorkflowServiceHelper.getProcess(modelId);
            // Time triggering is detected by searching the process data for the text
            // "triggerMode":"time". Any exception while fetching or reading the model, including a
            // null model, marks the process as missing.
            isTimeProc = process.getData().indexOf("\"triggerMode\":\"time\"") != -1;
            isProcessExist = (process != null);
        } catch (Exception ex) {
            log.warn(ex);
            isProcessExist = false;
        }
        if (!isProcessExist) {
            // The error is keyed by 0 rather than a record id, and no record is triggered.
            errorInfos.add(new ErrorInfo(0, "操作失败，流程已失效"));
            return errorInfos;
        }
        if (isTimeProc) {
            // 定时触发的流程只触发一次，不针对单条单据
            NoCodeWorkflowServiceHelper.tryTriggerProcess(modelId, null, "timer");
        } else {
            for (Object id : idList) {
                // 逐条单据异步触发流程
                try {
                    // execute only submits the task. Failures inside the workflow call happen on
                    // the pool thread and are not collected. The catch sees only submission
                    // failures, such as a rejected task.
                    es.execute(() -> NoCodeWorkflowServiceHelper.tryTriggerProcess(modelId, id.toString(), "bizOperate"));
                } catch (Exception e) {
                    errorInfos.add(new ErrorInfo(id, "操作失败：" + e.getMessage()));
                    log.debug(e.getMessage(), e);
                }
            }
        }
        return errorInfos;
    }

}
