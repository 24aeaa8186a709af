/*
 * Serves no-code template records over the REST API: handle sends a save, query or delete
 * parameter to one of three nested services, and each returns a RestApiServiceData with the time
 * it measured. Save and delete first require platform-management permission. Save writes each data
 * map through NoCodeTemplateUtil and, for maps carrying an id, copies the name, icon and
 * description onto the template's application. Delete resolves the request filter to template ids,
 * removes the form or application each template holds, then removes the template and its org and
 * user link rows. Query pages through templates, flattens each into a map, and adds user and
 * organization names in one batched pass.
 */
package kd.bos.nocode.restapi.service.sys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.DeleteRestApiService;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiDeleteParam;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiDeleteResult;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveRowErrorData;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.service.sys.helper.AppServiceHelper;
import kd.bos.nocode.restapi.service.sys.helper.FormServiceHelper;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.workflow.api.model.ProcessTemplate;

/**
 * Stateless entry point; each call builds a fresh nested service, so no data is shared between
 * requests except the static logger.
 */
public class SysTemplateServiceImpl {

    /**
     * 根据api入参进行处理(增删改查都可以)
     */
    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        // Dispatch goes by runtime parameter type; any other type, including a null parameter,
        // reaches the final exception.
        if (param instanceof RestApiSaveParam) {
            //保存
            TemplateServiceSaveImpl saveService = new TemplateServiceSaveImpl();
            // The cast to RestApiServiceData<R> is unchecked, so R chosen by the caller is not
            // verified here; a mismatch only shows where the caller uses the result.
            return (RestApiServiceData<R>) saveService.execute((RestApiSaveParam) param);
        } else if (param instanceof RestApiQueryParam) {
            //查询
            TemplateServiceQueryImpl queryService = new TemplateServiceQueryImpl();
            return (RestApiServiceData<R>) queryService.execute((RestApiQueryParam) param);
        } else if (param instanceof RestApiDeleteParam) {
            //删除
            TemplateServiceDeleteImpl deleteService = new TemplateServiceDeleteImpl();
            return (RestApiServiceData<R>) deleteService.execute((RestApiDeleteParam) param);
        } else {
            throw new RestApiException("请求不支持");
        }
    }

    /**
     * Shared by all three nested services, which reach it as a private static member of the
     * enclosing class.
     */
    private static final Log log = LogFactory.getLog(SysTemplateServiceImpl.class);

    /**
     * Query-string key read and removed by the query service; the value "1" restricts results to
     * templates the current user created.
     */
    private static final String TEMPLATE_FILTER = "template_filter";

    public static class TemplateServiceSaveImpl implements SaveRestApiService {

        @SuppressWarnings("unchecked")
        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam restApiSaveParam) {

            // The whole request is rejected here, before any row is saved, instead of reporting a
            // per-row error.
            boolean check = NoCodePermHelper.checkUserPlatManageInNoCode();
            if (!check){
                throw new RestApiException("您没有权限创建、编辑模板");
            }
            long startTime = System.currentTimeMillis();
            // Holds one result item per input map, in input order, whether that row succeeded or
            // failed.
            List<RestApiSaveItemData> saveItemDatas = new ArrayList<>(10);
            for (Map<String, Object> dataMap : restApiSaveParam.getDataList()) {
                RestApiSaveItemData saveItemData = new RestApiSaveItemData();
                try {
                    // The id is read before saving, and only maps that carry an id trigger the
                    // application update. A non-String id throws ClassCastException, which the
                    // catch below turns into a row error.
                    String templateId = (String) dataMap.get("id");
                    NoCodeTemplateUtil.saveTemplate(dataMap);

                    if (StringUtils.isNotEmpty(templateId)) {
                        updateAppInfo(templateId, dataMap);
                    }
                } catch (Exception e) {
                    //失败的时候
                    log.debug(e.getMessage());
                    // A failing row does not stop the loop; its error message is recorded and
                    // continue skips setBillStatus(true), so the row never counts as a success.
                    RestApiSaveRowErrorData errorData = new RestApiSaveRowErrorData();
                    errorData.setRowMsg(Collections.singleton(e.getMessage()));
                    saveItemData.setErrors(Collections.singletonList(errorData));
                    saveItemDatas.add(saveItemData);
                    continue;
                }
                saveItemData.setBillStatus(true);
                saveItemDatas.add(saveItemData);
            }
            RestApiSaveResult apiSaveResult = RestApiSaveResult.of(saveItemDatas);
            long modelTimeCost = System.currentTimeMillis() - startTime;
            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(apiSaveResult);
            // With an empty data list allMatch is true and the response is a success. For example,
            // three rows with one failure give ofFalse with the DATA_INVALID status code.
            boolean allMatch = apiSaveResult.getResult().stream().allMatch(RestApiSaveItemData::isBillStatus);
            if (allMatch) {
                return RestApiServiceData.ofTrue(response, modelTimeCost);
            } else {
                return RestApiServiceData.ofFalse(RestApiErrorCode.DATA_INVALID.getStatusCode(), "操作失败", response, modelTimeCost);
            }
        }

        /**
         * Loads the stored template by id, then its application by the template's appId, and maps
         * the template keys name, icon and desc onto the application fields name, image and
         * description. It is called inside execute's try block, so any exception here becomes that
         * row's error rather than failing the request.
         */
        private void updateAppInfo(String templateId, Map<String, Object> templateDataMap) {
            DynamicObject templateObj = BusinessDataServiceHelper.loadSingle(templateId, "bos_nocode_templateconfig");
            DynamicObject appObj = BusinessDataServiceHelper.loadSingle(templateObj.getString("appId"), "bos_devportal_bizapp");
            Map<String, Object> appDataMap = new HashMap<>(4);
            appDataMap.put("name", templateDataMap.get("name"));
            appDataMap.put("image", templateDataMap.get("icon"));
            appDataMap.put("description", templateDataMap.get("desc"));
            new SysAppServiceImpl.AppServiceSaveImpl().saveMetaOfApp(appObj, false, appDataMap);

        }
    }

    public static class TemplateServiceDeleteImpl implements DeleteRestApiService {

        @Override
        public RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param) {
            // As with saving, the permission check rejects the whole request before any filter is
            // resolved.
            boolean check = NoCodePermHelper.checkUserPlatManageInNoCode();
            if (!check){
                throw new RestApiException("您没有权限删除模板");
            }
            // Only the filter array of the pair is used; the Boolean key is ignored here.
            Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param);

            QFilter[] filters = qFilterPair.getValue();
            // An empty filter is refused so a delete can never match every record of the form.
            if (CollectionUtil.isEmpty(filters)) {
                throw new RestApiException(ResManager.LoadKDString("删除操作的条件不能为空", "DeleteApiServiceImpl_0"));
            }

            long start = System.currentTimeMillis();
            // Keys are queried against the request's form, then used as ids of
            // bos_nocode_templateconfig records below.
            List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys(param.getFormId(), filters, null, Integer.MAX_VALUE);
            if (pkIds.isEmpty()) {
                throw new RestApiException("您要操作的数据在系统中不存在，可能已经被删除或者无权访问");
            }

            // A list that reaches the query limit is treated as possibly truncated and refused
            // rather than partly deleted.
            if (pkIds.size() == Integer.MAX_VALUE) {
                throw new RestApiException(ResManager.LoadKDString("要删除的数据超过最大值 %i, 请修改删除条件", "DeleteApiServiceImpl_1"), Integer.MAX_VALUE);
            }

            // One result item per loaded template. The total count reported later is pkIds.size(),
            // which can differ if some ids load no template.
            List<RestBaseFilterItemData> resultsData = new ArrayList<>(pkIds.size());
            QFilter filter = new QFilter("id", "in", pkIds);
            String fields = "id,type,creator,appid,formid";
            DynamicObject[] templates = BusinessDataServiceHelper.load("bos_nocode_templateconfig", fields, new QFilter[]{filter});
            for (DynamicObject dy : templates) {
                RestBaseFilterItemData data = new RestBaseFilterItemData();
                // The item is added before the try block so that failed templates also appear in
                // the result with their error.
                resultsData.add(data);
                String formId = dy.getString("formid");
                String appid = dy.getString("appid");
                try {
                    //模板类型 0-->单据模板 1-->应用模板
                    String type = dy.getString("type");
                    // A null type makes the String switch throw NullPointerException, which the
                    // catch below records as that template's error.
                    switch (type) {
                        case "0":
                            //删除表单元数据
                            FormServiceHelper.deleteForm(null, formId);
                            break;
                        case "1":
                            //删除应用
                            AppServiceHelper.deleteApp(appid);
                            //删除模板相关的工作流模板
                            delWorkFlowTemplates(appid);
                            break;
                        // Any other type deletes nothing extra; only the template record and its
                        // link rows are removed below.
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // On failure the template record and its org and user links are kept, so the
                    // same template can be deleted again later.
                    log.debug(e.getMessage());
                    data.getErrors().add(e.getMessage());
                    data.setBillStatus(false);
                    continue;
                }

                // Runs only when the type-specific deletion succeeded: it removes the template by
                // its own entity type, then its org and user link rows matched by templateid.
                Object templateId = dy.get("id");
                DeleteServiceHelper.delete(dy.getDataEntityType(), new Object[]{templateId});
                QFilter filter1 = new QFilter("templateid", "=", templateId);
                DeleteServiceHelper.delete("bos_nocode_tpl_org", new QFilter[]{filter1});
                DeleteServiceHelper.delete("bos_nocode_tpl_user", new QFilter[]{filter1});
                data.setBillStatus(true);
            }

            long end = System.currentTimeMillis();


            RestApiDeleteResult result = new RestApiDeleteResult();
            // Success and failure counts come from each item's billStatus, so they add up to the
            // number of loaded templates.
            result.setSuccessCount(resultsData.stream().filter(RestBaseFilterItemData::isBillStatus).count());
            result.setFailCount(resultsData.stream().filter(d -> !d.isBillStatus()).count());
            result.setFilter(Arrays.toString(filters));
            result.setTotalCount(pkIds.size());
            result.setResult(resultsData);

            RestApiResponse<RestApiDeleteResult> response = new RestApiResponse<>();
            response.setData(result);

            // Overall success requires every item to succeed; an empty result list also counts as
            // success under allMatch.
            return RestApiServiceData.of(resultsData.stream().allMatch(RestBaseFilterItemData::isBillStatus), response, end - start);
        }

        /**
         * Failures while deleting the workflow templates are only logged, so the application
         * deletion still counts as a success. A failure while listing them propagates to the
         * caller's catch and marks the template as failed.
         */
        private void delWorkFlowTemplates(String appid) {
            List<ProcessTemplate> templates = NoCodeWorkflowServiceHelper.getProcessTemplatesByAppId(appid);
            List<Long> templateIds = templates.stream().map(ProcessTemplate::getId).collect(Collectors.toList());
            if (!templateIds.isEmpty()) {
                try {
                    NoCodeWorkflowServiceHelper.deleteProcessTemplates(templateIds);
                } catch (Exception e) {
                    log.warn(e);
                }
            }
        }
    }


    public static class TemplateServiceQueryImpl implements QueryRestApiService {

        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
            // Removing the key from the request's query string means FilterUtil, which reads the
            // same param next, no longer sees it. Absence or any value other than "1" adds no
            // creator filter.
            String templateFilter = param.getRequest().getHttpQueryString().remove(TEMPLATE_FILTER);
            Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param);
            QFilter[] filters = qFilterPair.getValue();

            if (Objects.equals(templateFilter, "1")) {
                //我创建的
                QFilter myCreateFilter = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
                // The filters variable is reassigned, so the count query further down uses the
                // same creator restriction as the page load.
                filters = ArrayUtils.add(filters, myCreateFilter);
            }


            String selectFields = "id,name,desc,image,appid,formid,creator,type,domains,trades,icon,org,tag,frequency,createdate";
            // Caller-chosen fields replace the default list, but id, creator, domains and trades
            // are always added because the row building below reads them. The LinkedHashSet drops
            // duplicates and keeps order; for example, select [name, id] gives
            // "name,id,creator,domains,trades".
            if (param.getSelect() != null && !param.getSelect().isEmpty()) {
                Set<String> fieldSet = new LinkedHashSet<>(param.getSelect());
                Collections.addAll(fieldSet, "id", "creator", "domains", "trades");
                selectFields = String.join(",", fieldSet);
            }
            String[] splitFields = selectFields.split(",");
            // Rows are filled by iterating this HashSet, so key order in each row follows hash
            // order rather than the requested field order.
            Set<String> selectSet = new HashSet<>(splitFields.length);
            Collections.addAll(selectSet, splitFields);


            String orderBy = param.getOrder_by();
            // Without an explicit order, newest templates come first.
            if (StringUtils.isBlank(orderBy)) {
                orderBy = "createdate desc";
            }
            RestApiQueryResult result = new RestApiQueryResult();

            long startTime = System.currentTimeMillis();
            // page_no is one-based and is shifted down by one before it is passed to the load; for
            // example, page_no 2 with page_size 20 passes 1 and 20. Only this load is timed in the
            // response.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_nocode_templateconfig", selectFields, filters, orderBy, param.getPage_no() - 1, param.getPage_size());
            long endTime = System.currentTimeMillis();
            long uid = RequestContext.get().getCurrUserId();
            List<Map<String, Object>> rows = new ArrayList<>(dynamicObjects.length);
            for (DynamicObject dy : dynamicObjects) {
                LinkedHashMap<String, Object> row = new LinkedHashMap<>();
                rows.add(row);
                for (String s : selectSet) {
                    // Raw values go in first; domains, trades and creator are overwritten below
                    // with simplified maps.
                    row.put(s, dy.get(s));
                }
                // Each entry in the multi-value domains and trades collections points at a
                // base-data object through fbasedataid; only its id and name are kept.
                List<Map<String, Object>> domains = dy.getDynamicObjectCollection("domains")
                        .stream()
                        .map(dynamicObject -> {
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("id", dynamicObject.getDynamicObject("fbasedataid").get("id"));
                            map.put("name", dynamicObject.getDynamicObject("fbasedataid").get("name"));
                            return map;
                        })
                        .collect(Collectors.toList());
                List<Map<String, Object>> trades = dy.getDynamicObjectCollection("trades")
                        .stream()
                        .map(dynamicObject -> {
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("id", dynamicObject.getDynamicObject("fbasedataid").get("id"));
                            map.put("name", dynamicObject.getDynamicObject("fbasedataid").get("name"));
                            return map;
                        })
                        .collect(Collectors.toList());
                row.put("domains", domains);
                row.put("trades", trades);

                DynamicObject creator = dy.getDynamicObject("creator");
                Map<String, Object> c = new HashMap<>();
                // The creator's name is taken in the current locale, alongside its id and number.
                c.put("name", creator.getLocaleString("name").getLocaleValue());
                c.put("id",creator.get("id"));
                c.put("number",creator.get("number"));
                row.put("creator", c);

                // edit is true only when the current user created the template.
                row.put("edit", dy.getDynamicObject("creator").getLong("id") == uid);
            }


            //加用户和组织
            getExtra(dynamicObjects, rows);
            result.setRows(rows);


            try {
                int totalCount;
                // Counts distinct ids under the same filters, ignoring paging; try-with-resources
                // closes the DataSet even if counting fails.
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                        this.getClass().getName(),
                        "bos_nocode_templateconfig",
                        "id",
                        filters, null
                )) {
                    totalCount = dataSet.count("id", true);
                }
                result.setTotalCount(totalCount);
                //是否是最后一页
                result.setLastPage(result.getRows().size() < param.getPage_size()
                        || param.getPage_no() * param.getPage_size() >= totalCount);


            } catch (Exception e) {
                // If counting fails, the total is left unset and the last page is judged only by a
                // short page; the error is logged without failing the query.
                result.setLastPage(result.getRows().size() < param.getPage_size());

                log.debug("查询总数报错", new RestApiException(e));
            }


            result.setPageNo(param.getPage_no());
            result.setPageSize(param.getPage_size());


            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            response.setData(result);
            // The reported time covers only the page load, not row building or counting.
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }

        /**
         * Batches extra lookups for one page: one query each for user and org link rows of all
         * page templates, each grouped by template id, then one cached name load each for all
         * referenced users and orgs. Rows are then given users and orgs lists of id/name maps.
         */
        private void getExtra(DynamicObject[] dynamicObjects, List<Map<String, Object>> rows) {
            Set<Long> tids = Arrays.stream(dynamicObjects).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
            DynamicObject[] users = BusinessDataServiceHelper.load("bos_nocode_tpl_user", "templateid,userid", new QFilter[]{new QFilter("templateid", "in", tids)});
            Map<Long, List<Long>> userMap = new HashMap<>();

            for (DynamicObject user : users) {
                List<Long> list = userMap.computeIfAbsent(user.getLong("templateid"), s -> new ArrayList<>());
                list.add(user.getLong("userid"));


            }

            DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_nocode_tpl_org", "templateid,orgid", new QFilter[]{new QFilter("templateid", "in", tids)});
            Map<Long, List<Long>> orgMap = new HashMap<>();

            for (DynamicObject org : orgs) {
                List<Long> list = orgMap.computeIfAbsent(org.getLong("templateid"), s -> new ArrayList<>());
                list.add(org.getLong("orgid"));


            }
            Set<Long> uids = userMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
            Map<Long, String> userNames = new HashMap<>();
            // The name lookup is skipped when no template on the page has user links.
            if (!uids.isEmpty()) {
                QFilter[] f = new QFilter[]{new QFilter("id", "in", uids)};
                Map<Object, DynamicObject> us = BusinessDataServiceHelper.loadFromCache("bos_user", "name", f);
                for (Map.Entry<Object, DynamicObject> entry : us.entrySet()) {
                    // Keys are cast to Long to match the ids collected from the link rows.
                    userNames.put((Long) entry.getKey(), entry.getValue().getString("name"));
                }
            }


            Set<Long> oids = orgMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
            Map<Long, String> orgNames = new HashMap<>();
            if (!oids.isEmpty()) {
                QFilter[] f = new QFilter[]{new QFilter("id", "in", oids)};
                Map<Object, DynamicObject> os = BusinessDataServiceHelper.loadFromCache("bos_org", "name", f);
                for (Map.Entry<Object, DynamicObject> entry : os.entrySet()) {
                    orgNames.put((Long) entry.getKey(), entry.getValue().getString("name"));
                }
            }


            for (Map<String, Object> row : rows) {
                Long id = (Long) row.get("id");
                // A template with no user links gets no users key at all, rather than an empty
                // list; the same holds for orgs below.
                if (userMap.containsKey(id)) {
                    List<Long> us = userMap.get(id);
                    ArrayList<Map<String, Object>> ul = new ArrayList<>();
                    for (Long u : us) {
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("id", u);
                        // An id missing from the name lookup yields a null name in the entry.
                        map.put("name", userNames.get(u));
                        ul.add(map);
                    }
                    row.put("users", ul);
                }

                if (orgMap.containsKey(id)) {
                    List<Long> os = orgMap.get(id);
                    ArrayList<Map<String, Object>> ol = new ArrayList<>();
                    for (Long o : os) {
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("id", o);
                        map.put("name", orgNames.get(o));
                        ol.add(map);
                    }
                    row.put("orgs", ol);
                }
            }


        }


    }


}
