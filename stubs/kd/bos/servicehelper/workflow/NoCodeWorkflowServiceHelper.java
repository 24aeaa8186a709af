// Stand-in for the platform's kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper: process definitions and
// instances and tasks as rows of wf_processdefinition, wf_procinst and wf_task (stubs/kd/bos/entity/entities.json).
// A plain engine: models (wf_model) hold the process as {"key", "nodes": [{type, id, name, parentId, ...}]}, the nodes
// chained by parentId; deploying a model makes a definition for the form its start node names (formId); submitting a
// bill of that form starts an instance, whose audit / user-input nodes give tasks to the users they name
// (approver.person / inputUser.person); approving (or handling) moves on to the next node, rejecting back to the node
// asked for, terminating ends it. The end of an instance is sent to its starter through the message centre.
package kd.bos.servicehelper.workflow;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.api.model.NodeProperty;
import kd.bos.workflow.api.model.ProcessDefinitionInfo;
import kd.bos.workflow.api.model.ProcessInitiator;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.api.model.ProcessNode;
import kd.bos.workflow.api.model.ProcessTemplate;
import kd.bos.workflow.exception.WFTaskException;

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
        info.setModelId(def.getLong("modelid"));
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
            t.setId(def.getLong("id"));
            t.setName(def.getLocaleString("name"));
            ret.add(t);
        }
        return ret;
    }

    // ---- templates: definitions of a template app, kept apart from any model ----

    /** Saves the models as process templates of the (template) app, forms and roles renamed: model id -> template id. */
    public static Map<Long, Long> saveProcessesAsTemplates(String appId, List<Long> modelIds, Map<String, String> formIdMap, Map<String, String> roleIdMap) {
        Map<Long, Long> ret = new java.util.LinkedHashMap<>();
        for (Long modelId : modelIds) {
            DynamicObject model = modelRow(modelId);
            DynamicObject template = BusinessDataServiceHelper.newDynamicObject(DEF);
            template.set("appid", appId);
            template.set("entityid", renamed(model.getString("entityid"), formIdMap, roleIdMap));
            template.set("name", model.getString("name"));
            template.set("number", model.getString("number"));
            template.set("data", renamed(model.getString("data"), formIdMap, roleIdMap));
            template.set("discarded", false);
            SaveServiceHelper.save(new DynamicObject[]{template});
            ret.put(modelId, template.getLong("id"));
        }
        return ret;
    }

    /** New models of the app from process templates, forms and roles renamed: template id -> model id. */
    public static Map<Long, Long> createProcessesByTemplates(String appId, List<Long> templateIds, Map<String, String> formIdMap, Map<String, String> roleIdMap) {
        Map<Long, Long> ret = new java.util.LinkedHashMap<>();
        for (Long templateId : templateIds) {
            DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, DEF);
            ProcessModel model = new ProcessModel();
            model.setAppId(appId);
            model.setType("NoCodeFlow");
            model.setNumber("Proc_" + ID.genStringId());
            model.setName(new LocaleString(template.getString("name")));
            model.setData(renamed(template.getString("data"), formIdMap, roleIdMap));
            ret.put(templateId, saveProcess(model));
        }
        return ret;
    }

    public static void deleteProcessTemplates(List<Long> templateIds) {
        DeleteServiceHelper.delete(DEF, new QFilter("id", "in", templateIds).toArray());
    }

    /** The text with every old form and role id replaced by the new one. */
    private static String renamed(String text, Map<String, String> formIdMap, Map<String, String> roleIdMap) {
        if (text == null) {
            return null;
        }
        for (Map<String, String> map : java.util.Arrays.asList(formIdMap, roleIdMap)) {
            for (Map.Entry<String, String> e : map == null ? java.util.Collections.<Map.Entry<String, String>>emptySet() : map.entrySet()) {
                text = text.replace(e.getKey(), e.getValue());
            }
        }
        return text;
    }

    // ---- models ----

    private static final String MODEL = "wf_model";
    private static final String DEF = "wf_processdefinition";
    private static final String INST = "wf_procinst";
    private static final String TASK = "wf_task";

    /** A new model's process: a start node and an end node. */
    public static String createBlankProcessResource(String type, String templateId) {
        JSONObject resource = new JSONObject(true);
        resource.put("key", "Proc_" + ID.genStringId());
        JSONArray nodes = new JSONArray();
        nodes.add(JSON.parseObject("{\"type\":\"NoCodeWfNodeStart\",\"id\":\"StartSignalEvent1\",\"name\":\"流程触发\"}"));
        nodes.add(JSON.parseObject("{\"type\":\"NoCodeWfNodeEnd\",\"id\":\"EndNoneEvent1\",\"name\":\"流程结束\",\"parentId\":\"StartSignalEvent1\"}"));
        resource.put("nodes", nodes);
        return resource.toJSONString();
    }

    /** Saves a model (a new one gets an id); an app given by its number is kept by its id. */
    public static Long saveProcess(ProcessModel model) {
        DynamicObject row = model.getId() == null ? BusinessDataServiceHelper.newDynamicObject(MODEL) : modelRow(model.getId());
        String appId = BizAppServiceHelp.getAppIdByAppNumber(model.getAppId());
        row.set("number", model.getNumber());
        row.set("name", model.getName() == null ? null : model.getName().getLocaleValue());
        row.set("description", model.getDescription() == null ? null : model.getDescription().getLocaleValue());
        row.set("appid", appId == null ? model.getAppId() : appId);
        row.set("orgid", model.getOrgId());
        row.set("type", model.getType());
        row.set("cloudid", model.getCloudId());
        row.set("data", model.getData());
        row.set("entityid", model.getEntityId());
        SaveServiceHelper.save(new DynamicObject[]{row});
        model.setId(row.getLong("id"));
        return model.getId();
    }

    /** A model as an exported process file: its fields as JSON. */
    public static String getExportedProcessFileContent(Long modelId) {
        return JSON.toJSONString(toModel(modelRow(modelId)));
    }

    /** Imports an exported process file as a new model: {success, modelId}. */
    public static Map<String, Object> importProcessFileContent(String content) {
        ProcessModel model = JSON.parseObject(content, ProcessModel.class);
        model.setId(null);
        Map<String, Object> result = new java.util.HashMap<>();
        result.put("modelId", saveProcess(model));
        result.put("success", true);
        return result;
    }

    public static ProcessModel getProcess(long modelId) {
        return toModel(modelRow(modelId));
    }

    /** The app's models of the type (discarded ones left out). */
    public static List<ProcessModel> getAllProcesses(String type, String appId) {
        return Arrays.stream(BusinessDataServiceHelper.load(MODEL, null,
                        new QFilter("type", "=", type).and("appid", "=", appId).and("discarded", "=", false).toArray(), "id"))
                .map(NoCodeWorkflowServiceHelper::toModel).collect(Collectors.toList());
    }

    /** Discards models: they are no longer listed and their definitions start no more instances. */
    public static void discardProcesses(List<Long> modelIds, boolean deleteTemplate, boolean deleteData) {
        for (Long modelId : modelIds) {
            DynamicObject row = modelRow(modelId);
            row.set("discarded", true);
            SaveServiceHelper.save(new DynamicObject[]{row});
            for (DynamicObject def : BusinessDataServiceHelper.load(DEF, null, new QFilter("modelid", "=", modelId).toArray())) {
                def.set("discarded", true);
                SaveServiceHelper.save(new DynamicObject[]{def});
            }
        }
    }

    /** Deploys a model: a new definition of its process, for the form its start node names. */
    public static Long publishProcess(Long modelId, Map<String, Object> params) {
        DynamicObject model = modelRow(modelId);
        JSONObject start = nodes(model.getString("data")).stream().map(JSONObject.class::cast)
                .filter(n -> "NoCodeWfNodeStart".equals(n.getString("type"))).findFirst().orElse(null);
        String entityId = start == null ? null : start.getString("formId");
        if (entityId == null || entityId.isEmpty()) {
            throw new KDBizException("流程未设置触发表单，不能发布");
        }
        model.set("entityid", entityId);
        SaveServiceHelper.save(new DynamicObject[]{model});
        DynamicObject def = BusinessDataServiceHelper.newDynamicObject(DEF);
        def.set("appid", model.getString("appid"));
        def.set("entityid", entityId);
        def.set("name", model.getString("name"));
        def.set("data", model.getString("data"));
        def.set("modelid", modelId);
        def.set("number", model.getString("number"));
        def.set("discarded", false);
        SaveServiceHelper.save(new DynamicObject[]{def});
        return def.getLong("id");
    }

    public static ProcessDefinitionInfo getProcessDefinitionInfoById(long procDefId) {
        DynamicObject def = BusinessDataServiceHelper.loadSingle(procDefId, DEF);
        if (def == null) {
            return null;
        }
        ProcessDefinitionInfo info = new ProcessDefinitionInfo();
        info.setId(def.getLong("id"));
        info.setEntityId(def.getString("entityid"));
        info.setData(def.getString("data"));
        info.setModelId(def.getLong("modelid"));
        return info;
    }

    public static List<Long> getProcDefIdsByModelId(Long modelId) {
        return ids(DEF, new QFilter("modelid", "=", modelId));
    }

    public static List<Long> getProcDefIdsByEntityNumber(String entityNumber) {
        return ids(DEF, new QFilter("entityid", "=", entityNumber));
    }

    public static void deleteProcessByModelId(Long modelId) {
        DeleteServiceHelper.delete(MODEL, new QFilter("id", "=", modelId).toArray());
    }

    public static void deleteProcessByProcDefId(Long procDefId) {
        DeleteServiceHelper.delete(DEF, new QFilter("id", "=", procDefId).toArray());
    }

    /** The node kinds the designer offers (stubs/kd/bos/workflow/nocode-nodes.json). */
    public static List<ProcessNode> getProcessNodes(String type) {
        List<ProcessNode> ret = new ArrayList<>();
        try (java.io.InputStream in = NoCodeWorkflowServiceHelper.class.getResourceAsStream("/kd/bos/workflow/nocode-nodes.json")) {
            JSONArray nodes = JSON.parseArray(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            for (Object o : nodes) {
                JSONObject n = (JSONObject) o;
                ProcessNode node = n.toJavaObject(ProcessNode.class);
                node.setProperties(n.getJSONArray("properties").toJavaList(NodeProperty.class));
                ret.add(node);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return ret;
    }

    // ---- instances and tasks ----

    /** Starts the form's deployed process on a bill (null where the form has none). */
    public static Long startProcess(String entityNumber, String businessKey, long starterId) {
        DynamicObject[] defs = BusinessDataServiceHelper.load(DEF, null,
                new QFilter("entityid", "=", entityNumber).and("discarded", "=", false).toArray(), "id desc");
        if (defs.length == 0) {
            return null;
        }
        DynamicObject inst = BusinessDataServiceHelper.newDynamicObject(INST);
        inst.set("procdefid", defs[0].getLong("id"));
        inst.set("starterid", starterId);
        inst.set("ended", false);
        inst.set("entitynumber", entityNumber);
        inst.set("businesskey", businessKey);
        inst.set("createdate", new Timestamp(System.currentTimeMillis()));
        SaveServiceHelper.save(new DynamicObject[]{inst});
        JSONArray nodes = nodes(defs[0].getString("data"));
        JSONObject start = nodes.stream().map(JSONObject.class::cast)
                .filter(n -> "NoCodeWfNodeStart".equals(n.getString("type"))).findFirst().orElse(null);
        moveOn(inst, nodes, start == null ? null : start.getString("id"));
        return inst.getLong("id");
    }

    /** Handles a task: Consent (or any other action) moves on, Reject goes back to variables' nextNodeId, Terminate ends. */
    public static void completeTask(Long taskId, long userId, String action, String message, Map<String, Object> variables) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, TASK);
        if (task == null || task.getLong("assigneeid") != userId) {
            throw new WFTaskException(new ErrorCode("bos.wf.task.taskNotFound", "任务不存在"));
        }
        if (task.getBoolean("handled")) {
            throw new WFTaskException(new ErrorCode("bos.wf.task.taskCompleted", "任务已完成"));
        }
        DynamicObject inst = BusinessDataServiceHelper.loadSingle(task.getLong("procinstid"), INST);
        JSONArray nodes = nodes(BusinessDataServiceHelper.loadSingle(inst.getLong("procdefid"), DEF).getString("data"));
        String result = "Consent".equals(action) ? "approved" : "Reject".equals(action) ? "dismissed"
                : "Terminate".equals(action) ? "terminate" : "handled";
        task.set("handled", true);
        task.set("result", result);
        task.set("opinion", message);
        task.set("handletime", new Timestamp(System.currentTimeMillis()));
        SaveServiceHelper.save(new DynamicObject[]{task});
        // 同一节点的其他处理人不再处理
        DeleteServiceHelper.delete(TASK, new QFilter("procinstid", "=", inst.getLong("id")).and("handled", "=", false).toArray());
        if ("terminate".equals(result)) {
            end(inst, "auditAbort");
        } else if ("dismissed".equals(result)) {
            String target = variables == null ? null : (String) variables.get("nextNodeId");
            JSONObject node = node(nodes, target);
            if (node == null || !createTasks(inst, node)) {
                throw new KDBizException("驳回的节点不存在或无处理人：" + target);
            }
        } else {
            moveOn(inst, nodes, task.getString("activityid"));
        }
    }

    /** Withdraws a running instance (its open tasks go). */
    public static void withdrawByProcessInstanceId(long procInstId) {
        DynamicObject inst = BusinessDataServiceHelper.loadSingle(procInstId, INST);
        if (inst == null || inst.getBoolean("ended")) {
            throw new KDException(new ErrorCode("bos.wf.canNotWithdraw", "找不到对应流程，不能撤回"));
        }
        DeleteServiceHelper.delete(TASK, new QFilter("procinstid", "=", procInstId).and("handled", "=", false).toArray());
        end(inst, "submitWithdraw");
    }

    /** errorInfo lists why the instance can't be withdrawn (empty where it can). */
    public static Map<String, List<String>> canWithdrawByProcessInstanceId(Long procInstId) {
        Map<String, List<String>> ret = new HashMap<>(1);
        ret.put("errorInfo", inProcessByProcessInstanceId(procInstId) ? new ArrayList<>(0) : Collections.singletonList("流程已结束"));
        return ret;
    }

    public static boolean inProcessByProcessInstanceId(Long procInstId) {
        DynamicObject inst = BusinessDataServiceHelper.loadSingle(procInstId, INST);
        return inst != null && !inst.getBoolean("ended");
    }

    public static Map<Long, ProcessInitiator> getProcessesInitiator(List<Long> procInstIds) {
        Map<Long, ProcessInitiator> ret = new HashMap<>();
        for (DynamicObject inst : BusinessDataServiceHelper.load(INST, null, new QFilter("id", "in", procInstIds).toArray())) {
            ProcessInitiator initiator = new ProcessInitiator();
            initiator.setId(inst.getLong("starterid"));
            initiator.setName(userName(inst.getLong("starterid")));
            initiator.setStartTime(inst.getDate("createdate"));
            ret.put(inst.getLong("id"), initiator);
        }
        return ret;
    }

    /** By bill: the status of each of its instances (normal, auditAbort, submitWithdraw, or blank while running). */
    public static Map<String, List<BizProcessStatus>> getNoCodeFlowBizProcessStatus(String[] businessKeys) {
        Map<String, List<BizProcessStatus>> ret = new HashMap<>();
        for (String key : businessKeys) {
            List<BizProcessStatus> list = new ArrayList<>();
            for (DynamicObject inst : BusinessDataServiceHelper.load(INST, null, new QFilter("businesskey", "=", key).toArray())) {
                BizProcessStatus status = new BizProcessStatus();
                status.setProcessInstanceId(inst.getLong("id"));
                status.setProcessStatus(inst.getString("endtype"));
                list.add(status);
            }
            ret.put(key, list);
        }
        return ret;
    }

    public static Long getNoCodeFlowTaskCountByType(String userId, String type) {
        ORM orm = ORM.create();
        long uid = Long.parseLong(userId);
        switch (type) {
            case "toHandle":
            case "handled":
                return (long) orm.count(null, TASK, new QFilter("assigneeid", "=", uid).and("handled", "=", "handled".equals(type)).toArray());
            case "toApply":
            case "applyed":
                return (long) orm.count(null, INST, new QFilter("starterid", "=", uid).and("ended", "=", "applyed".equals(type)).toArray());
            default:
                return 0L;
        }
    }

    /** A user's open tasks, newest first. */
    public static DynamicObjectCollection getNoCodeFlowToHandleTasksByUserId(int start, int limit, String userId) {
        return taskRows(new QFilter("assigneeid", "=", Long.parseLong(userId)).and("handled", "=", false), start, limit);
    }

    /** A user's handled tasks, newest first. */
    public static DynamicObjectCollection getNoCodeFlowHandledTasksByUserId(int start, int limit, String userId, Map<String, Object> params) {
        return taskRows(new QFilter("assigneeid", "=", Long.parseLong(userId)).and("handled", "=", true), start, limit);
    }

    /** The running instances a user started, newest first. */
    public static DynamicObjectCollection getNoCodeFlowInProcessApply(int start, int limit, String userId, Map<String, Object> params) {
        return instRows(new QFilter("starterid", "=", Long.parseLong(userId)).and("ended", "=", false), start, limit);
    }

    /** The ended instances a user started, newest first. */
    public static DynamicObjectCollection getNoCodeFlowApplyedProcess(long userId, int start, int limit, String key, String order, Map<String, Object> params) {
        return instRows(new QFilter("starterid", "=", userId).and("ended", "=", true), start, limit);
    }

    /** The instances of the definitions of a process number, newest first. */
    public static DynamicObjectCollection getNoCodeFlowProcessInstanceInfoByProcessCode(int start, int limit, String processNumber) {
        return instRows(new QFilter("procdefid", "in", ids(DEF, new QFilter("number", "=", processNumber))), start, limit);
    }

    public static long getNoCodeFlowProcessInstanceCountByProcessCode(String processNumber) {
        return ORM.create().count(null, INST, new QFilter("procdefid", "in", ids(DEF, new QFilter("number", "=", processNumber))).toArray());
    }

    /** A bill's approval log: per instance its start and each task (open or handled). */
    public static DynamicObjectCollection getNoCodeFlowApprovalRecordsFromDetailLog(String businessKey, String entityNumber) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject inst : BusinessDataServiceHelper.load(INST, null,
                new QFilter("businesskey", "=", businessKey).and("entitynumber", "=", entityNumber).toArray(), "id")) {
            DynamicObject def = BusinessDataServiceHelper.loadSingle(inst.getLong("procdefid"), DEF);
            JSONArray nodes = nodes(def.getString("data"));
            JSONObject startNode = nodes.stream().map(JSONObject.class::cast)
                    .filter(n -> "NoCodeWfNodeStart".equals(n.getString("type"))).findFirst().orElse(new JSONObject());
            Map<String, Object> start = logRow(inst, def);
            start.put("id", inst.getLong("id"));
            start.put("category", "StartSignalEvent");
            start.put("activityId", startNode.getString("id"));
            start.put("activityName", startNode.getString("name"));
            start.put("handleState", "launch");
            start.put("createDate", inst.getDate("createdate"));
            rows.add(start);
            for (DynamicObject task : BusinessDataServiceHelper.load(TASK, null, new QFilter("procinstid", "=", inst.getLong("id")).toArray(), "id")) {
                Map<String, Object> row = logRow(inst, def);
                boolean audit = "AuditTask".equals(task.getString("category"));
                String result = task.getString("result");
                row.put("id", task.getLong("id"));
                row.put("taskId", task.getLong("id"));
                row.put("category", task.getString("category"));
                row.put("activityId", task.getString("activityid"));
                row.put("activityName", task.getString("activityname"));
                row.put("handleState", task.getBoolean("handled") ? result : audit ? "willApproval" : "willHandled");
                row.put("resultName", "approved".equals(result) ? "同意" : "dismissed".equals(result) ? "驳回" : "terminate".equals(result) ? "终止" : "");
                row.put("opinion", task.getString("opinion"));
                row.put("assigneeId", task.getString("assigneeid"));
                row.put("assignee", userName(task.getLong("assigneeid")));
                row.put("assigneeAvatar", avatar(task.getLong("assigneeid")));
                row.put("createDate", task.getBoolean("handled") ? task.getDate("handletime") : task.getDate("createdate"));
                rows.add(row);
            }
        }
        return toRows(rows);
    }

    public static Long getProcessInstanceCountByProcDefId(Long procDefId) {
        return (long) ORM.create().count(null, INST, new QFilter("procdefid", "=", procDefId).toArray());
    }

    public static List<Long> getProcInstIdsByProcDefId(int start, int limit, Long procDefId) {
        return page(ids(INST, new QFilter("procdefid", "=", procDefId)), start, limit);
    }

    public static Long getProcessInstanceCountByEntityNumberOrBusinessKey(String entityNumber, String businessKey) {
        return (long) ORM.create().count(null, INST, instOfBill(entityNumber, businessKey).toArray());
    }

    public static List<Long> getProcInstIdsByEntityNumberOrBusinessKey(int start, int limit, String entityNumber, String businessKey) {
        return page(ids(INST, instOfBill(entityNumber, businessKey)), start, limit);
    }

    /** Deletes an instance with its tasks. */
    public static void deleteProcessInstanceInfoByProcInstId(Long procInstId) {
        DeleteServiceHelper.delete(TASK, new QFilter("procinstid", "=", procInstId).toArray());
        DeleteServiceHelper.delete(INST, new QFilter("id", "=", procInstId).toArray());
    }

    // ---- the engine ----

    private static void moveOn(DynamicObject inst, JSONArray nodes, String fromNodeId) {
        String from = fromNodeId;
        while (true) {
            String parent = from;
            JSONObject next = parent == null ? null : nodes.stream().map(JSONObject.class::cast)
                    .filter(n -> parent.equals(n.getString("parentId"))).findFirst().orElse(null);
            if (next == null || "NoCodeWfNodeEnd".equals(next.getString("type"))) {
                end(inst, "normal");
                return;
            }
            if (createTasks(inst, next)) {
                return;
            }
            from = next.getString("id");
        }
    }

    /** Gives an audit or user-input node's users their tasks (false where the node has none). */
    private static boolean createTasks(DynamicObject inst, JSONObject node) {
        String type = node.getString("type");
        boolean audit = "NoCodeWfNodeAudit".equals(type);
        JSONObject users = node.getJSONObject(audit ? "approver" : "inputUser");
        JSONArray persons = users == null ? null : users.getJSONArray("person");
        if ((!audit && !"NoCodeWfNodeUserInput".equals(type)) || persons == null || persons.isEmpty()) {
            return false;
        }
        for (Object person : persons) {
            DynamicObject task = BusinessDataServiceHelper.newDynamicObject(TASK);
            task.set("procinstid", inst.getLong("id"));
            task.set("assigneeid", Long.parseLong(person.toString()));
            task.set("handled", false);
            task.set("activityid", node.getString("id"));
            task.set("activityname", node.getString("name"));
            task.set("category", audit ? "AuditTask" : "UserTask");
            task.set("createdate", new Timestamp(System.currentTimeMillis()));
            SaveServiceHelper.save(new DynamicObject[]{task});
        }
        inst.set("activityid", node.getString("id"));
        inst.set("activityname", node.getString("name"));
        SaveServiceHelper.save(new DynamicObject[]{inst});
        return true;
    }

    private static void end(DynamicObject inst, String endType) {
        inst.set("ended", true);
        inst.set("endtype", endType);
        inst.set("endtime", new Timestamp(System.currentTimeMillis()));
        inst.set("activityid", "");
        inst.set("activityname", "流程结束");
        SaveServiceHelper.save(new DynamicObject[]{inst});
        String procName = BusinessDataServiceHelper.loadSingle(inst.getLong("procdefid"), DEF).getString("name");
        String how = "normal".equals(endType) ? "已结束" : "auditAbort".equals(endType) ? "已终止" : "已撤回";
        MessageCenterServiceHelper.sendMessage(inst.getLong("starterid"), "您发起的【" + procName + "】流程" + how,
                inst.getString("entitynumber"), inst.getString("businesskey"));
    }

    // ---- rows ----

    private static DynamicObject modelRow(long modelId) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(modelId, MODEL);
        if (row == null) {
            throw new KDBizException("流程模型不存在：" + modelId);
        }
        return row;
    }

    private static ProcessModel toModel(DynamicObject row) {
        ProcessModel model = new ProcessModel();
        model.setId(row.getLong("id"));
        model.setNumber(row.getString("number"));
        model.setName(new LocaleString(row.getString("name")));
        model.setDescription(new LocaleString(row.getString("description")));
        model.setAppId(row.getString("appid"));
        model.setOrgId(row.getLong("orgid"));
        model.setType(row.getString("type"));
        model.setCloudId(row.getString("cloudid"));
        model.setData(row.getString("data"));
        model.setEntityId(row.getString("entityid"));
        return model;
    }

    private static JSONArray nodes(String data) {
        JSONObject model = data == null ? null : JSON.parseObject(data);
        JSONArray nodes = model == null ? null : model.getJSONArray("nodes");
        return nodes == null ? new JSONArray() : nodes;
    }

    private static JSONObject node(JSONArray nodes, String id) {
        return id == null ? null : nodes.stream().map(JSONObject.class::cast).filter(n -> id.equals(n.getString("id"))).findFirst().orElse(null);
    }

    private static List<Long> ids(String entity, QFilter filter) {
        return QueryServiceHelper.query(entity, "id", filter.toArray(), "id", -1).stream()
                .map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    private static <T> List<T> page(List<T> list, int start, int limit) {
        return list.subList(Math.min(start, list.size()), Math.min(start + limit, list.size()));
    }

    private static QFilter instOfBill(String entityNumber, String businessKey) {
        QFilter filter = new QFilter("entitynumber", "=", entityNumber);
        return businessKey == null || businessKey.isEmpty() ? filter : filter.and("businesskey", "=", businessKey);
    }

    private static String userName(long userId) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "name", new QFilter("id", "=", userId).toArray());
        return user == null ? "" : user.getString("name");
    }

    private static String avatar(long userId) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "avatar", new QFilter("id", "=", userId).toArray());
        String avatar = user == null ? null : user.getString("avatar");
        return avatar == null ? "" : avatar;
    }

    private static String entityName(String entityNumber) {
        try {
            return EntityMetadataCache.getDataEntityType(entityNumber).getDisplayName().getLocaleValue();
        } catch (RuntimeException e) {
            return entityNumber;
        }
    }

    /** The instance's and its definition's fields, as the lists name them. */
    private static Map<String, Object> logRow(DynamicObject inst, DynamicObject def) {
        Map<String, Object> row = new LinkedHashMap<>();
        long starter = inst.getLong("starterid");
        row.put("procInstId", inst.getLong("id"));
        row.put("procDefId", def.getLong("id"));
        row.put("processName", def.getString("name"));
        row.put("procDefName", def.getString("name"));
        row.put("entityNumber", inst.getString("entitynumber"));
        row.put("entityName", entityName(inst.getString("entitynumber")));
        row.put("businessKey", inst.getString("businesskey"));
        row.put("startId", String.valueOf(starter));
        row.put("startUserId", String.valueOf(starter));
        row.put("startName", userName(starter));
        row.put("startAvatar", avatar(starter));
        row.put("startUserImgUrl", avatar(starter));
        row.put("channel", "");
        row.put("errorMessage", "");
        row.put("messageId", 0L);
        return row;
    }

    private static DynamicObjectCollection taskRows(QFilter filter, int start, int limit) {
        List<Map<String, Object>> rows = new ArrayList<>();
        DynamicObject[] tasks = BusinessDataServiceHelper.load(TASK, null, filter.toArray(), "createdate desc, id desc");
        for (DynamicObject task : page(Arrays.asList(tasks), start, limit)) {
            DynamicObject inst = BusinessDataServiceHelper.loadSingle(task.getLong("procinstid"), INST);
            DynamicObject def = BusinessDataServiceHelper.loadSingle(inst.getLong("procdefid"), DEF);
            Map<String, Object> row = logRow(inst, def);
            boolean audit = "AuditTask".equals(task.getString("category"));
            String result = task.getString("result");
            row.put("id", task.getLong("id"));
            row.put("entitynumber", inst.getString("entitynumber"));
            row.put("category", task.getString("category"));
            row.put("activityId", task.getString("activityid"));
            row.put("activityName", task.getString("activityname"));
            row.put("subject", def.getString("name"));
            row.put("senderName", userName(inst.getLong("starterid")));
            row.put("handleState", task.getBoolean("handled") ? result : audit ? "willApproval" : "willHandled");
            row.put("resultNumber", task.getBoolean("handled") && !audit ? "handle" : result);
            row.put("resultName", "approved".equals(result) ? "同意" : "dismissed".equals(result) ? "驳回" : "terminate".equals(result) ? "终止" : "");
            row.put("createDate", new Timestamp(task.getDate("createdate").getTime()));
            row.put("endTime", task.getDate("handletime"));
            row.put("presentAssignee", task.getLong("assigneeid") + "|" + userName(task.getLong("assigneeid")));
            rows.add(row);
        }
        return toRows(rows);
    }

    private static DynamicObjectCollection instRows(QFilter filter, int start, int limit) {
        List<Map<String, Object>> rows = new ArrayList<>();
        DynamicObject[] insts = BusinessDataServiceHelper.load(INST, null, filter.toArray(), "createdate desc, id desc");
        for (DynamicObject inst : page(Arrays.asList(insts), start, limit)) {
            DynamicObject def = BusinessDataServiceHelper.loadSingle(inst.getLong("procdefid"), DEF);
            Map<String, Object> row = logRow(inst, def);
            DynamicObject open = BusinessDataServiceHelper.loadSingle(TASK, new QFilter("procinstid", "=", inst.getLong("id")).and("handled", "=", false).toArray());
            long activityUser = open == null ? 0L : open.getLong("assigneeid");
            row.put("createDate", new Timestamp(inst.getDate("createdate").getTime()));
            row.put("endTime", inst.getDate("endtime"));
            row.put("endType", inst.getString("endtype"));
            row.put("deleteReason", "submitWithdraw".equals(inst.getString("endtype")) ? "withdraw" : "");
            row.put("activityId", inst.getString("activityid"));
            row.put("activityName", inst.getString("activityname"));
            row.put("category", open == null ? "" : open.getString("category"));
            row.put("activityUserId", open == null ? "" : String.valueOf(activityUser));
            row.put("activityUserName", open == null ? "" : userName(activityUser));
            row.put("activityUserImgUrl", open == null ? "" : avatar(activityUser));
            row.put("presentAssignee", open == null ? "" : userName(activityUser));
            row.put("handleTime", String.valueOf(inst.getDate("endtime") == null ? inst.getDate("createdate") : inst.getDate("endtime")));
            rows.add(row);
        }
        return toRows(rows);
    }

    private static DynamicObjectCollection toRows(List<Map<String, Object>> rows) {
        DynamicObjectType type = new DynamicObjectType("wf_row");
        rows.stream().flatMap(r -> r.keySet().stream()).distinct().forEach(k -> {
            DynamicProperty p = new DynamicProperty();
            p.setName(k);
            type.registerProperty(p);
        });
        DynamicObjectCollection ret = new DynamicObjectCollection(type, null);
        for (Map<String, Object> r : rows) {
            DynamicObject row = new DynamicObject(type);
            r.forEach(row::set);
            ret.add(row);
        }
        return ret;
    }

    /** Triggers a process model by a business operation or a timer: starts an instance of its latest definition for the bill. */
    public static Long tryTriggerProcess(long modelId, String businessKey, String triggerType) {
        DynamicObject[] defs = BusinessDataServiceHelper.load(DEF, "id,entityid",
                new QFilter("modelid", "=", modelId).and("discarded", "=", false).toArray(), "id desc");
        if (defs.length == 0) {
            return null;
        }
        return startProcess(defs[0].getString("entityid"), businessKey,
                kd.bos.context.RequestContext.get().getCurrUserId());
    }
}
