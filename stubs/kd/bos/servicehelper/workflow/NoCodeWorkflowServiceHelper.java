// Stand-in for the platform's kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper: process definitions and
// instances and tasks as rows of wf_processdefinition, wf_procinst and wf_task (stubs/kd/bos/entity/entities.json).
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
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

    /** A user's counts: tasks to handle and handled, processes started that run and that ended. */
    public static Map<String, Integer> getNoCodeFlowTaskCounts(String userId) {
        ORM orm = ORM.create();
        QFilter[] todo = new QFilter("assigneeid", "=", userId).and("handled", "=", false).toArray();
        QFilter[] done = new QFilter("assigneeid", "=", userId).and("handled", "=", true).toArray();
        QFilter[] myTodo = new QFilter("starterid", "=", userId).and("ended", "=", false).toArray();
        QFilter[] myDone = new QFilter("starterid", "=", userId).and("ended", "=", true).toArray();
        Map<String, Integer> ret = new HashMap<>(4);
        ret.put("todoCount", orm.count(null, "wf_task", todo));
        ret.put("doneCount", orm.count(null, "wf_task", done));
        ret.put("myTodoCount", orm.count(null, "wf_procinst", myTodo));
        ret.put("myDoneCount", orm.count(null, "wf_procinst", myDone));
        return ret;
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
