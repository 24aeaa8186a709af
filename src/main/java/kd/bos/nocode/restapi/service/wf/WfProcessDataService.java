package kd.bos.nocode.restapi.service.wf;

import java.util.List;
import java.util.Map;

import kd.bos.nocode.ext.constant.WfTaskTypeEnum;
import kd.bos.nocode.restapi.service.wf.impl.WfProcessDataServiceImpl;

public interface WfProcessDataService {

    static WfProcessDataService create() {
        return new WfProcessDataServiceImpl();
    }

    /**
     * 获取工作项的总条数
     *
     * @param userId   用户ID
     * @param taskType 工作项的类型
     * @return long
     */
    long getTaskCount(long userId, WfTaskTypeEnum taskType);

    /**
     * 获取工作项的列表
     *
     * @param userId   用户ID
     * @param taskType 工作项的类型
     * @param pageNo   页码
     * @param pageSize 每页的条数
     * @return 工作项列表
     */
    List<Map<String, Object>> getTaskList(long userId, WfTaskTypeEnum taskType, int pageNo, int pageSize);

    /**
     * 同意
     *
     * @param taskId  任务ID
     * @param message 消息
     */
    void consent(Long taskId, String message);

    /**
     * 驳回
     *
     * @param taskId     任务ID
     * @param message    消息
     * @param nextNodeId 驳回到的节点ID
     */
    void reject(Long taskId, String message, String nextNodeId);

    /**
     * 终止审批
     *
     * @param taskId  任务ID
     * @param message 消息
     */
    void terminate(Long taskId, String message);

    /**
     * 撤回表单（流程实例）
     * @param procInstId 流程实例ID
     */
    void withdraw(String procInstId);

    void completeTask(Long taskId, String action);

    void completeTask(Long taskId, String action, String message);

    void deleteWfInfoByEntityNumbers(List<String> entityNumbers);

    void deleteWfInfoByEntityNumber(String entityNumber);

    void deleteWfInfoByEntityNumberAndBusinessKey(String entityNumber, String businessKey);

    void deleteWfInfoByModelId(Long modelId);
}
