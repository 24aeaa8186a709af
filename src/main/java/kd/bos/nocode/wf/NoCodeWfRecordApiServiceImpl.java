/*
 * Serves approval record lookup and task completion by delegating to shared static service
 * instances. The record lookup runs inside a WfProcessRequestContext that is created before the
 * call and removed in the finally block, so it is cleared even when the lookup throws.
 * completeTask passes the task id and code straight through without creating a context.
 */
package kd.bos.nocode.wf;

import java.util.List;
import java.util.Map;

import kd.bos.nocode.restapi.api.model.ApprovalRecord;
import kd.bos.nocode.restapi.service.wf.ApprovalRecordService;
import kd.bos.nocode.restapi.service.wf.WfProcessDataService;
import kd.bos.nocode.restapi.service.wf.WfProcessRequestContext;

public class NoCodeWfRecordApiServiceImpl implements NoCodeWfRecordApiService {
    private static final ApprovalRecordService APPROVAL_RECORD_SERVICE = ApprovalRecordService.create();
    private static final WfProcessDataService WF_PROCESS_DATA_SERVICE = WfProcessDataService.create();

    @Override
    public Map<Long,List<ApprovalRecord>> getApprovalRecords(String entityNumber, String businessKey) {
        try {
            WfProcessRequestContext.create();
            // 审批记录
            return APPROVAL_RECORD_SERVICE.getApprovalRecords(entityNumber, businessKey);
        } finally {
            WfProcessRequestContext.remove();
        }
    }

    @Override
    public void completeTask(Long taskId, String code) {
        WF_PROCESS_DATA_SERVICE.completeTask(taskId,code);
    }
}
