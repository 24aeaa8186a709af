/*
 * Declares two operations: one looks up a bill's approval records, grouped in lists under Long
 * keys, and one completes a task by its id with a code.
 */
package kd.bos.nocode.wf;

import java.util.List;
import java.util.Map;

import kd.bos.nocode.restapi.api.model.ApprovalRecord;

/**
 * 审批记录接口：单据的审批记录，处理任务
 */
public interface NoCodeWfRecordApiService {

    Map<Long, List<ApprovalRecord>> getApprovalRecords(String entityNumber, String businessKey);

    void completeTask(Long taskId, String code);
}
