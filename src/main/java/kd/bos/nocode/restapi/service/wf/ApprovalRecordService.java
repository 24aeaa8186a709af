/*
 * Declares the lookup of approval records for one business record of an entity, grouped into lists
 * under Long keys, with create() returning the ApprovalRecordServiceImpl implementation.
 */
package kd.bos.nocode.restapi.service.wf;

import java.util.List;
import java.util.Map;

import kd.bos.nocode.restapi.api.model.ApprovalRecord;
import kd.bos.nocode.restapi.service.wf.impl.ApprovalRecordServiceImpl;

public interface ApprovalRecordService {

    static ApprovalRecordService create() {
        return new ApprovalRecordServiceImpl();
    }

    /**
     * 获取审批记录
     *
     * @param entityNumber 实体编码
     * @param businessKey  业务数据主键
     * @return 审批记录
     */
    Map<Long, List<ApprovalRecord>> getApprovalRecords(String entityNumber, String businessKey);

}
