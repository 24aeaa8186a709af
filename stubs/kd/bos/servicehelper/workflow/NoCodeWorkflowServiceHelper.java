// Stand-in for the platform's kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper: process definitions and
// instances as rows of wf_processdefinition and wf_procinst (stubs/kd/bos/entity/entities.json).
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.model.ProcessDefinitionInfo;
import kd.bos.workflow.api.model.ProcessTemplate;

public class NoCodeWorkflowServiceHelper {

    private NoCodeWorkflowServiceHelper() {
    }

    public static ProcessDefinitionInfo getProcessDefinitionInfoByProcInstId(long procInstId) {
        DynamicObject inst = BusinessDataServiceHelper.loadSingle(procInstId, "wf_procinst");
        DynamicObject def = inst == null ? null : BusinessDataServiceHelper.loadSingle(inst.getLong("procdefid"), "wf_processdefinition");
        if (def == null) {
            throw new KDBizException("流程实例不存在：" + procInstId);
        }
        ProcessDefinitionInfo info = new ProcessDefinitionInfo();
        info.setId(def.getLong("id"));
        info.setEntityId(def.getString("entityid"));
        info.setData(def.getString("data"));
        return info;
    }

    public static List<ProcessTemplate> getProcessTemplatesByAppId(String appId) {
        List<ProcessTemplate> ret = new ArrayList<>();
        for (DynamicObject def : BusinessDataServiceHelper.load("wf_processdefinition", "name", new QFilter("appid", "=", appId).toArray())) {
            ProcessTemplate t = new ProcessTemplate();
            t.setName(def.getLocaleString("name"));
            ret.add(t);
        }
        return ret;
    }
}
