/*
 * Drives the workflow services in process and calls one designer endpoint over HTTP. A
 * once-per-class setup saves an app row and two approver users, and helpers build request params
 * the way the servlet does before passing them to the model, process-centre and process-management
 * services. Tests switch the current user with runAs to act as each approver, and the AfterEach
 * hook puts the administrator back so a test's runAs can't leak into the next. deployedModel
 * saves, rewrites and publishes a two-audit model of the leave form, and submittedBill then starts
 * a process on it. Tasks and records are found again by matching their businessKey to that bill's
 * id, because every test shares the same lists.
 */
package kd.bos.nocode.restapi.service.wf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.NoCodeHost;
import kd.bos.nocode.restapi.api.model.ApprovalRecord;
import kd.bos.nocode.restapi.api.params.RestApiDeleteParam;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.sys.SysWfModelServiceImpl;
import kd.bos.nocode.restapi.service.util.NoCodeOperationServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.workflow.api.model.ProcessModel;

/** Workflow models, processes started on submit, the process centre, approval records, process management and the designer model. */
class WorkflowServicesTest {

    /**
     * Eight characters of a random UUID, appended to numbers and names so rows from separate runs
     * against the same database don't collide.
     */
    private static final String RUN = UUID.randomUUID().toString().substring(0, 8);
    private static final String APP = "wfapp" + RUN;
    /**
     * Id given to the app row in setup; the model read test expects it back under "app" together
     * with APP and the app's name.
     */
    private static final String APP_ID = "A" + RUN;
    /**
     * Not suffixed, so the bills and models of every run share this form; tests tell their own
     * rows apart by bill id.
     */
    private static final String FORM = "nctest_leave";

    /**
     * Primary keys of the two users saved in setup; deployedModel writes them into the audit nodes
     * and tests pass them to runAs.
     */
    private static long approver1;
    private static long approver2;

    /**
     * Requires the stub script to exit with status 0 before the app row and the two users are
     * saved.
     */
    @BeforeAll
    static void database() throws Exception {
        assertEquals(0, new ProcessBuilder("bash", "stubs/postgres.sh").inheritIO().start().waitFor());
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        app.set("id", APP_ID);
        app.set("number", APP);
        app.set("name", "请假应用");
        SaveServiceHelper.save(new DynamicObject[]{app});
        approver1 = user("a1");
        approver2 = user("a2");
    }

    /**
     * Resets the shared request context after each test, including one that failed while an
     * approver was the current user.
     */
    @AfterEach
    void administrator() {
        runAs(RequestContext.ADMIN_USER_ID);
    }

    /**
     * Sets the current user on the request context, under which every later service call in the
     * same test runs.
     */
    private static void runAs(long userId) {
        RequestContext.get().setCurrUserId(userId);
    }

    /**
     * The number gets the RUN suffix and the name is 审批人 plus the given text, e.g. 审批人a1, which
     * records and instance lists later report as the handler; returns the generated key.
     */
    private static long user(String number) {
        DynamicObject u = BusinessDataServiceHelper.newDynamicObject("bos_user");
        u.set("number", number + RUN);
        u.set("name", "审批人" + number);
        SaveServiceHelper.save(new DynamicObject[]{u});
        return (long) u.getPkValue();
    }

    /** A param as the servlet builds it for /v2/{app}/{form}/{router}?{query} with {"data": [...]} as body. */
    @SuppressWarnings("unchecked")
    private static <P extends RestApiParam<Map<String, Object>>> P param(P param, String form, String router,
                                                                        List<Map<String, Object>> data, String... query) {
        // Query arguments come as name, value pairs: ("type", "toHandle", "withBusinessData",
        // "true") becomes {type=toHandle, withBusinessData=true}; the count must be even, or the
        // last pair throws ArrayIndexOutOfBoundsException.
        Map<String, String> q = new HashMap<>();
        for (int i = 0; i < query.length; i += 2) {
            q.put(query[i], query[i + 1]);
        }
        param.setAppNumber(APP);
        param.setFormId(form);
        // An empty router leaves the url at /v2/{app}/{form}, as for wf_model; otherwise it ends
        // in the router, e.g. /v2/wfapp…/wf_center/task.
        param.getRequest().setUrl("/v2/" + APP + "/" + form + (router.isEmpty() ? "" : "/" + router));
        param.getRequest().setHttpQueryString(q);
        // The body is always wrapped as {"data": [...]}, even when the list is empty for queries
        // and deletes.
        param.getRequest().setData(Map.of("data", data));
        // Save params additionally carry the rows as their data list, in a new list separate from
        // the one in the body.
        if (param instanceof RestApiSaveParam) {
            ((RestApiSaveParam) param).setDataList(new ArrayList<>(data));
        }
        return param;
    }

    /**
     * Fails the test with the service's message when status is false; otherwise unwraps the query
     * result's rows.
     */
    private static List<Map<String, Object>> rows(RestApiServiceData<RestApiQueryResult> data) {
        assertTrue(data.isStatus(), data.getMessage());
        return data.getResponse().getData().getRows();
    }

    /**
     * Queries the process centre as the current user; the router picks the listing, e.g. "task"
     * with type toHandle, handled or applyed, or "message".
     */
    private static List<Map<String, Object>> center(String router, String... query) {
        return rows(new WfProcessCenterService().handle(param(new RestApiQueryParam(), "wf_center", router, List.of(), query)));
    }

    /**
     * taskId is sent as a string whatever its type, and a null nextNodeId stays in the map as
     * null. A false status fails the test, while a RestApiException thrown by the service
     * propagates to the caller, which the refusal tests use with assertThrows.
     */
    private static void handleTask(Object taskId, String action, String message, String nextNodeId) {
        Map<String, Object> item = new HashMap<>();
        item.put("taskId", String.valueOf(taskId));
        item.put("action", action);
        item.put("message", message);
        item.put("nextNodeId", nextNodeId);
        assertTrue(new WfProcessCenterService().handle(param(new RestApiSaveParam(), "wf_center", "task", List.of(item))).isStatus());
    }

    /**
     * Same as center, but against the process-management service.
     */
    private static List<Map<String, Object>> manage(String router, String... query) {
        return rows(new WfProcessManageService().handle(param(new RestApiQueryParam(), "wf_manage", router, List.of(), query)));
    }

    /** Saves a model through the model service; returns its id. */
    private static String saveModel(String id, String name) {
        Map<String, Object> row = new HashMap<>();
        row.put("id", id);
        row.put("name", name);
        row.put("description", "请假审批流程");
        // A null id creates a model, while an existing id updates that model, as the rename step
        // does.
        RestApiServiceData<?> saved = new SysWfModelServiceImpl().handle(param(new RestApiSaveParam(), "wf_model", "", List.of(row)));
        assertTrue(saved.isStatus(), saved.getMessage());
        // The response data is serialised and parsed again so the id can be read from the first
        // entry of its result array, whatever class the service returned.
        return JSON.parseObject(JSON.toJSONString(saved.getResponse().getData())).getJSONArray("result").getJSONObject(0).getString("id");
    }

    /** A model of the leave form with two audit nodes (approver1, then approver2), deployed as the designer does. */
    private static ProcessModel deployedModel() {
        // Starts from a freshly saved model and replaces only the nodes in its stored JSON,
        // keeping the rest of the data as the helper created it.
        long modelId = Long.parseLong(saveModel(null, "请假审批" + RUN));
        ProcessModel model = NoCodeWorkflowServiceHelper.getProcess(modelId);
        JSONObject data = JSON.parseObject(model.getData());
        // The chain start → audit1 → audit2 → end is linked by parentId; only audit1 declares
        // decision options, and its Reject requires a message. Approver ids go in as strings.
        data.put("nodes", JSON.parseArray("[{'type':'NoCodeWfNodeStart','id':'start','name':'流程触发','formId':'" + FORM + "'},"
                + "{'type':'NoCodeWfNodeAudit','id':'audit1','name':'主管审批','parentId':'start','approver':{'person':['" + approver1 + "']},"
                + "'decisionOptions':[{'number':'Consent','name':'同意'},{'number':'Reject','name':'驳回','auditMessageMustInput':true}]},"
                + "{'type':'NoCodeWfNodeAudit','id':'audit2','name':'经理审批','parentId':'audit1','approver':{'person':['" + approver2 + "']}},"
                + "{'type':'NoCodeWfNodeEnd','id':'end','name':'流程结束','parentId':'audit2'}]"));
        model.setData(data.toJSONString());
        NoCodeWorkflowServiceHelper.saveProcess(model);
        // Published with an empty map; the model is read again so the caller gets its state after
        // publishing.
        NoCodeWorkflowServiceHelper.publishProcess(modelId, Map.of());
        return NoCodeWorkflowServiceHelper.getProcess(modelId);
    }

    /** Saves a leave bill and submits it as the platform's submit operation does; returns its id. */
    private static String submittedBill() {
        // The reason carries RUN so the business data shown in the to-do list can be checked
        // against this bill.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(FORM);
        bill.set("reason", "年假" + RUN);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // Submitting is what starts the process on the published model; the test fails here if the
        // operation reports no success.
        assertTrue(NoCodeOperationServiceHelper.executeOperate("submit", FORM, new DynamicObject[]{bill}).isSuccess());
        return String.valueOf(bill.getPkValue());
    }

    /**
     * Returns null when no task belongs to the bill; businessKey is compared as a string so
     * numeric and string keys both match.
     */
    private static Map<String, Object> taskOf(List<Map<String, Object>> tasks, String bill) {
        return tasks.stream().filter(t -> bill.equals(String.valueOf(t.get("businessKey")))).findFirst().orElse(null);
    }

    @SuppressWarnings("unchecked")
    private static List<ApprovalRecord> approvalRecords(String bill) {
        // Exactly one approval-info row is expected per bill; its approvalInfo value is cast to a
        // list of records without checking.
        List<Map<String, Object>> infos = manage("approval_info", "entityNumber", FORM, "businessKey", bill);
        assertEquals(1, infos.size());
        return (List<ApprovalRecord>) infos.get(0).get("approvalInfo");
    }

    @Test
    @SuppressWarnings("unchecked")
    void modelIsSavedReadRenamedAndDeleted() {
        // The model is read back by id through the same service's query form.
        String id = saveModel(null, "报销流程" + RUN);
        RestApiServiceData<RestApiQueryResult> read = new SysWfModelServiceImpl().handle(param(new RestApiQueryParam(), "wf_model", "", List.of(), "id", id));
        Map<String, Object> model = rows(read).get(0);
        assertEquals("报销流程" + RUN, model.get("name"));
        assertEquals("请假审批流程", model.get("description"));
        assertEquals(Map.of("id", APP_ID, "name", "请假应用", "number", APP), model.get("app"), "the app number is kept as the app");
        assertTrue(String.valueOf(model.get("number")).startsWith("Proc_"));

        // Saving again with the same id and a blank name must return the same id and replace the
        // name with the default.
        assertEquals(id, saveModel(id, ""));
        assertEquals("【未命名流程】", NoCodeWorkflowServiceHelper.getProcess(Long.parseLong(id)).getName().getLocaleValue(), "a blank name is the default");

        // Delete takes its id from the query string; afterwards the app's process menu must no
        // longer list the model.
        RestApiServiceData<?> deleted = new SysWfModelServiceImpl().handle(param(new RestApiDeleteParam(), "wf_model", "", List.of(), "id", id));
        assertTrue(deleted.isStatus());
        assertFalse(manage("process_menu", "appId", APP_ID).stream().anyMatch(m -> id.equals(String.valueOf(m.get("id")))));
        assertFalse(new SysWfModelServiceImpl().handle(param(new RestApiDeleteParam(), "wf_model", "", List.of())).isStatus(), "no id in the url");
    }

    @Test
    void submittedBillIsApprovedNodeByNodeAndTheRecordsShowWhoDidWhat() {
        deployedModel();
        String bill = submittedBill();
        // After the submit operation, the bill's status field must read "B".
        assertEquals("B", BusinessDataServiceHelper.loadSingle(Long.parseLong(bill), FORM).getString("billstatus"));

        // As approver1 the bill is waiting at the first audit node; asking again with
        // withBusinessData=true adds the bill's fields under listData.
        runAs(approver1);
        Map<String, Object> todo = taskOf(center("task", "type", "toHandle"), bill);
        assertEquals("willApproval", todo.get("handleState"));
        assertEquals("主管审批", todo.get("activityName"));
        assertEquals("请假单", todo.get("entityName"));
        Map<String, Object> withData = taskOf(center("task", "type", "toHandle", "withBusinessData", "true"), bill);
        assertEquals("年假" + RUN, ((Map<?, ?>) withData.get("listData")).get("reason"));
        // Consent moves the task out of approver1's toHandle list and into handled, described as
        // 同意.
        handleTask(todo.get("id"), "Consent", "同意，注意交接", null);
        assertEquals(null, taskOf(center("task", "type", "toHandle"), bill));
        assertEquals("同意", taskOf(center("task", "type", "handled"), bill).get("handleStateDesc"));

        // approver2 then agrees at audit2, the last audit node before the end.
        runAs(approver2);
        handleTask(taskOf(center("task", "type", "toHandle"), bill).get("id"), "Consent", "", null);

        // As the administrator, who was current when the bill was submitted, the applyed listing
        // reports the finished process as normal.
        runAs(RequestContext.ADMIN_USER_ID);
        assertEquals("normal", taskOf(center("task", "type", "applyed"), bill).get("handleState"));
        List<ApprovalRecord> records = approvalRecords(bill);
        // newest first: end, manager, supervisor, start
        assertEquals(List.of("NoCodeWfNodeEnd", "NoCodeWfNodeAudit", "NoCodeWfNodeAudit", "NoCodeWfNodeStart"),
                records.stream().map(ApprovalRecord::getNodeType).collect(Collectors.toList()));
        // Index 2 is audit1, because the records run newest first: end, audit2, audit1, start.
        ApprovalRecord supervisor = records.get(2);
        assertEquals(String.valueOf(approver1), supervisor.getApproverInfos().get(0).getHandlerId());
        assertEquals("审批人a1", supervisor.getApproverInfos().get(0).getHandlerName());
        assertEquals("同意，注意交接", supervisor.getMessage());
        assertEquals("同意", supervisor.getHandleStateDesc());
        assertEquals("done", records.get(0).getHandleState());
        // The message listing is turned into one string and searched for the end notice.
        assertTrue(String.valueOf(center("message")).contains("流程已结束"), "the starter is told the process ended");
    }

    @Test
    void rejectGoesBackToTheChosenNodeAndTerminateEndsTheProcess() {
        deployedModel();
        String bill = submittedBill();
        runAs(approver1);
        handleTask(taskOf(center("task", "type", "toHandle"), bill).get("id"), "Consent", "", null);
        runAs(approver2);
        Object task2 = taskOf(center("task", "type", "toHandle"), bill).get("id");
        // A Reject with an empty nextNodeId must throw; with audit1 it sends the bill back to the
        // first node together with its message.
        assertThrows(RestApiException.class, () -> handleTask(task2, "Reject", "", ""), "reject needs the node to go back to");
        handleTask(task2, "Reject", "请补充说明", "audit1");

        runAs(approver1);
        // The returned task sits at audit1 again, and its open record, first in the list, lets
        // approver1 handle it and offers audit1's two decision options in declared order.
        Map<String, Object> again = taskOf(center("task", "type", "toHandle"), bill);
        assertEquals("audit1", again.get("activityId"));
        List<ApprovalRecord> open = approvalRecords(bill);
        ApprovalRecord current = open.get(0);
        assertTrue(current.isCanHandle(), "the approver may handle his open task");
        assertEquals(List.of("Consent", "Reject"), current.getDecisionOptions().stream().map(o -> o.getNumber()).collect(Collectors.toList()));
        // Terminate ends the process from the open task; the records then start with terminate and
        // end type auditAbort and still hold the earlier Reject with its message.
        handleTask(again.get("id"), "Terminate", "不予批准", null);

        runAs(RequestContext.ADMIN_USER_ID);
        List<ApprovalRecord> records = approvalRecords(bill);
        assertEquals("terminate", records.get(0).getHandleState());
        assertEquals("auditAbort", records.get(0).getEndType());
        assertTrue(records.stream().anyMatch(r -> "驳回".equals(r.getHandleStateDesc()) && "请补充说明".equals(r.getMessage())));
        assertEquals("auditAbort", taskOf(center("task", "type", "applyed"), bill).get("handleState"));
    }

    @Test
    void onlyTheAssigneeMayHandleATaskAndOpinionsAreLimited() {
        deployedModel();
        String bill = submittedBill();
        runAs(approver1);
        Object task = taskOf(center("task", "type", "toHandle"), bill).get("id");
        // A message of 256 characters is expected to be refused.
        assertThrows(RestApiException.class, () -> handleTask(task, "Consent", "x".repeat(256), null));
        runAs(approver2);
        // approver2 is not the assignee of the task at audit1, so handling it must throw with the
        // message below.
        RestApiException e = assertThrows(RestApiException.class, () -> handleTask(task, "Consent", "", null));
        assertEquals("您已经不是任务的处理人，不能操作", e.getMessage());
        runAs(approver1);
        handleTask(task, "Consent", "", null);
        // Once handled, the same task must be refused a second time.
        assertThrows(RestApiException.class, () -> handleTask(task, "Consent", "", null), "a handled task can't be handled again");
    }

    @Test
    void managerListsTheAppsProcessesAndTheirInstances() {
        ProcessModel model = deployedModel();
        String bill = submittedBill();
        // The app's process menu must list the deployed model by its number.
        assertTrue(manage("process_menu", "appId", APP_ID).stream().anyMatch(m -> model.getNumber().equals(m.get("number"))));
        // Instances are listed by app and process number; this model has exactly one, the bill
        // just submitted, waiting on approver1.
        RestApiServiceData<RestApiQueryResult> list = new WfProcessManageService().handle(param(new RestApiQueryParam(), "wf_manage",
                "process_instance", List.of(), "appId", APP_ID, "processNumber", model.getNumber()));
        List<Map<String, Object>> instances = rows(list);
        assertEquals(1, list.getResponse().getData().getTotalCount());
        assertEquals(bill, instances.get(0).get("businessKey"));
        assertEquals("审批人a1", instances.get(0).get("presentAssignee"));
        // An unknown process number makes the query throw rather than return an empty list.
        assertThrows(RestApiException.class, () -> manage("process_instance", "appId", APP_ID, "processNumber", "Proc_none"));
    }

    @Test
    void designerDomainModelByName() throws Exception {
        // Binding port 0 makes the system choose a free port, which is read and released so the
        // host can start on it.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The full host starts for this one test and is stopped in finally even when an assertion
        // fails.
        Server server = NoCodeHost.start(port);
        try {
            // The by-name service endpoint takes its arguments as a JSON array, here empty.
            HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/nocode/msvc/NoCodeWfDesignerService/getWfDomainModel"))
                    .POST(HttpRequest.BodyPublishers.ofString("[]")).build();
            String body = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
            // The body is a JSON string whose content is itself JSON, so it is parsed twice: first
            // to the string, then to the model object.
            JSONObject model = JSON.parseObject(JSON.parseObject(body, String.class));
            assertEquals("NoCodeWfModel", model.getString("Id"));
            JSONArray categories = model.getJSONArray("Categories");
            // The last category must be hidden and must hold the start element first.
            JSONObject hidden = categories.getJSONObject(categories.size() - 1);
            assertFalse(hidden.getBooleanValue("Visible"));
            assertEquals("StartSignalEvent", hidden.getJSONArray("ElementTypes").getJSONObject(0).getString("Id"));
            String all = categories.toJSONString();
            assertTrue(all.contains("\"Icon\":\"kdfont-shenpi\""), "the audit element gets its icon");
            // In the categories' JSON, channel mc must appear and sms must not.
            assertTrue(all.contains("\"id\":\"mc\"") && !all.contains("\"id\":\"sms\""), "only enabled channels are offered");
            assertEquals(5, model.getJSONArray("PropertyGroups").size());
        } finally {
            server.stop();
        }
    }
}
