/*
 * Serves form-authorization requests, in which one no-code app asks to use a form owned by another
 * app and the owner audits the request. handle picks a save or query handler by the parameter's
 * type. Both handlers call getRouter to take the path segment after "<appNumber>/form_auth/" and
 * switch on it. Query routes list authorization records of entity bos_nocode_form_auth, return
 * that entity's list configuration with some fields hidden, or list candidate apps and one app's
 * forms. Save routes move a record between FormAuthStatus values through a guarded SQL update,
 * publishing or revoking the form for the applying app through FormPublishHelper.
 */
package kd.bos.nocode.restapi.service.sys;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.property.ComboProp;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.cache.RestApiServiceLocalCache;
import kd.bos.nocode.restapi.common.constant.NoCodeEnvironmentEnum;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.sys.common.ListConfigQueryImpl;
import kd.bos.nocode.restapi.service.sys.helper.AppServiceHelper;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.FormAuthStatus;
import kd.bos.nocode.restapi.service.util.FormPublishHelper;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * The inner handler classes are non-static so they can call the outer getRouter. handle creates a
 * new handler on every call, and the outer class holds only constants, so no state is kept between
 * requests.
 */
public class FormAuthServiceImpl {

    /**
     * Entity number of the authorization record, used for loads, exists checks and counts. The
     * save routes change status by SQL on t_nocode_form_auth, matching on the same record id.
     */
    private static final String BOS_NOCODE_FORM_AUTH = "bos_nocode_form_auth";

    private static final String UNKNOWN_REQUEST = "unknown request";
    /**
     * Upper bound in characters for applyReason in apply and auditText in audit. Longer values are
     * rejected before anything is written.
     */
    private static final int MAX_LENGTH = 255;

    /**
     * Field name of the requesting app. It doubles as a filter key and a row-map key, like the
     * other field-name constants below.
     */
    private static final String APPLY_APP_ID = "applyappid";
    /**
     * Field name of the app that owns the form; apply checks it against the form's owning app from
     * metadata.
     */
    private static final String APP_ID = "appid";

    private static final String APPLY_APP_NAME = "applyappname";
    private static final String FORM_ID = "formid";
    private static final String APP_NAME = "appname";


    /**
     * Combo field holding the record's state. list replaces its stored value with the matching
     * combo item and keeps the raw value under statusId.
     */
    private static final String STATUS = "status";


    /**
     * Dispatches on the runtime parameter type: save params go to AuthServiceSaveImpl, query
     * params go to AuthServiceQueryImpl, and anything else raises RestApiException. The unchecked
     * cast to RestApiServiceData<R> holds only if the caller expects the result type of the
     * handler that was chosen.
     */
    @SuppressWarnings("unchecked")
    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {

        if (param instanceof RestApiSaveParam) {
            AuthServiceSaveImpl roleServiceSave = new AuthServiceSaveImpl();
            return (RestApiServiceData<R>) roleServiceSave.execute((RestApiSaveParam) param);
        } else if (param instanceof RestApiQueryParam) {
            AuthServiceQueryImpl roleServiceQuery = new AuthServiceQueryImpl();
            return (RestApiServiceData<R>) roleServiceQuery.execute((RestApiQueryParam) param);
        } else {
            throw new RestApiException("请求不支持");
        }
    }

    /**
     * Read side of the API. Every route wraps a RestApiQueryResult with RestApiServiceData.ofTrue.
     * The config, list and listApp paths overwrite the form id on param, and getConfig also edits
     * its request, before they hand param to shared helpers.
     */
    public class AuthServiceQueryImpl implements QueryRestApiService {

        private static final String PROP_BIZCLOUD = "bizcloud";
        private static final String PROP_NUMBER = "number";
        private static final String PROP_ID = "id";

        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {

            // Routes on the first path segment after form_auth/. A router that matches no case, or
            // a URL the per-route regex cannot match, ends in UNKNOWN_REQUEST.
            switch (getRouter((RestApiParam) param)) {
                case "apply_config":
                    return getApplyConfig(param);
                case "list_apply":
                    String url = param.getRequest().getFullRequestUrl();
                    // Group 2 is everything after /list_apply/ up to the query string. For
                    // example, .../form_auth/list_apply/abc?page_no=1 gives appid abc. The lazy
                    // first group stops at the first /list_apply/, and group 2 may itself contain
                    // slashes.
                    Pattern compile = Pattern.compile("^(.*?/list_apply/)([^?]*)((\\?.*)?)$");
                    Matcher matcher = compile.matcher(url);
                    if (matcher.find()) {
                        String appid = matcher.group(2);
                        // list_apply filters on applyappid, so this lists requests the app has
                        // made, and the caller must have manage rights on that app.
                        NoCodePermHelper.verifyManage(appid);
                        return listApply(param,appid);
                    }
                    throw new RestApiException(UNKNOWN_REQUEST);

                case "audit_config":
                    return getAuditConfig(param);

                case "list_audit":
                    String url_1 = param.getRequest().getFullRequestUrl();
                    Pattern compile_1 = Pattern.compile("^(.*?/list_audit/)([^?]*)((\\?.*)?)$");
                    Matcher matcher_1 = compile_1.matcher(url_1);
                    if (matcher_1.find()) {
                        String appid = matcher_1.group(2);
                        // list_audit shows requests addressed to this app as form owner, so manage
                        // rights on it are required before listing.
                        NoCodePermHelper.verifyManage(appid);
                        return listAudit(param,appid);
                    }
                    throw new RestApiException(UNKNOWN_REQUEST);
                case "list_app":
                    String url_2 = param.getRequest().getFullRequestUrl();
                    Pattern compile_2 = Pattern.compile("^(.*?/list_app/)([^?]*)((\\?.*)?)$");
                    Matcher matcher_2 = compile_2.matcher(url_2);
                    if (matcher_2.find()) {
                        // In this route appid is only used by listApp to exclude the caller's own
                        // app from the choices.
                        String appid = matcher_2.group(2);

                        return listApp(param,appid);
                    }
                    throw new RestApiException(UNKNOWN_REQUEST);

                case "list_form":
                    String url_3 = param.getRequest().getFullRequestUrl();
                    Pattern compile_3 = Pattern.compile("^(.*?/list_form/)([^?]*)((\\?.*)?)$");
                    Matcher matcher_3 = compile_3.matcher(url_3);
                    if (matcher_3.find()) {
                        // appid names the app whose menu metadata is read. Request filters and
                        // ordering play no part in this route.
                        String appid = matcher_3.group(2);
                        return listForm(param,appid);
                    }
                    throw new RestApiException(UNKNOWN_REQUEST);
            }

            // Reached when the router matches none of the cases above.
            throw new RestApiException(UNKNOWN_REQUEST);
        }

        /**
         * Builds form choices from the app's menu metadata rather than from the database. It drops
         * menus of type custom, the bas_appstarted form (compared ignoring case) and menus with no
         * form id, and turns each remaining menu into a row with formId and name. Page number and
         * size are echoed back, but the whole list is always returned, so totalCount equals
         * rows.size().
         */
        private RestApiServiceData<RestApiQueryResult> listForm(RestApiQueryParam param, String appid) {

            AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(appid);

            List<AppMenuElement> appMenus = appMetadata.getAppMenus();

            List<Map<String, Object>> rows = appMenus.stream()
                    .filter(menu -> !"custom".equals(menu.getMenuType()))
                    .filter(menu -> !"bas_appstarted".equalsIgnoreCase(menu.getFormNumber()))
                    .filter(menu -> StringUtils.isNotEmpty(menu.getFormId()))
                    .map(menu -> {
                Map<String, Object> tmp = new HashMap<>();
                tmp.put("formId", menu.getFormId());
                // toString is applied so the row holds a plain string instead of the name object.
                tmp.put("name", menu.getName().toString());
                return tmp;
            }).collect(Collectors.toList());

            RestApiQueryResult result = new RestApiQueryResult();

            long startTime = System.currentTimeMillis();
            long endTime = System.currentTimeMillis();

            result.setRows(rows);
            result.setPageNo(param.getPage_no());
            result.setPageSize(param.getPage_size());
            result.setTotalCount(rows.size());

            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            response.setData(result);
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }


        /**
         * Lists apps a form can be requested from. Request filters are combined with the no-code
         * cloud id, the exclusion of number nocode_fromtemplate_app, and the exclusion of template
         * apps and the caller's own app. Results are sorted newest first by createdate, and only
         * id and name are loaded.
         */
        private RestApiServiceData<RestApiQueryResult> listApp(RestApiQueryParam param,String appid) {

            long startTime = System.currentTimeMillis();

            // Puts the app entity on param before the request filters are derived from param.
            param.setFormId("bos_devportal_bizapp");

            //混合查询条件
            List<QFilter> filters = new ArrayList<>(Arrays.asList((QFilter[]) FilterUtil.getQFilters((RestApiParam) param).getValue()));

            //只查询无代码云下的应用
            filters.add(new QFilter(PROP_BIZCLOUD,"=",RestApiServiceLocalCache.getNoCodeCloudId()));

            // Excludes the app with this number, in addition to the template apps filtered by id
            // below.
            filters.add(new QFilter(PROP_NUMBER,"!=","nocode_fromtemplate_app"));


            //过滤模板应用
            Set<String> hides = NoCodeTemplateUtil.queryTemplateAppIds();
            //过滤自身
            hides.add(appid);
            // hides comes from NoCodeTemplateUtil and has appid added to it in place; this single
            // not-in filter on id removes all of them.
            filters.add(new QFilter(PROP_ID,"not in",hides));


            //返回字段
            String selectProperties = "id,name";
            //排序
            String orderBy = "createdate desc";

            QFilter[] filterArray = filters.toArray(new QFilter[0]);
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_devportal_bizapp", selectProperties, filterArray,orderBy);

            // The same field list as a set, telling PropertyHandleUtil which properties to copy
            // into each row map.
            Set<String> selectSet = Arrays.stream(selectProperties.split(",")).collect(Collectors.toSet());

            List<Map<String, Object>> rows = PropertyHandleUtil.toMapListRoot("bos_devportal_bizapp", "$", dynamicObjects, selectSet);

            RestApiQueryResult result = new RestApiQueryResult();

            result.setRows(rows);

            // totalCount is the number of loaded rows, because this route applies no paging.
            result.setTotalCount(rows.size());

            result.setPageNo(param.getPage_no());

            result.setPageSize(param.getPage_size());

            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();

            response.setData(result);

            long endTime = System.currentTimeMillis();

            return RestApiServiceData.ofTrue(response,startTime,endTime);
        }

        /**
         * Configuration for the applicant's view, which hides the appid, applyappid, applyappname
         * and formid columns and filters.
         */
        private RestApiServiceData<RestApiQueryResult> getApplyConfig(RestApiQueryParam param) {

            //隐藏字段
            HashSet<String> hides = new HashSet<>();
            hides.add(APPLY_APP_ID);
            hides.add(APP_ID);
            hides.add(APPLY_APP_NAME);
            hides.add(FORM_ID);

            return getConfig(param, hides);
        }

        /**
         * Configuration for the owner's view, which hides the appid, formid, applyappid and
         * appname columns and filters.
         */
        private RestApiServiceData<RestApiQueryResult> getAuditConfig(RestApiQueryParam param) {

            //隐藏字段
            HashSet<String> hides = new HashSet<>();
            hides.add(APP_ID);
            hides.add(FORM_ID);
            hides.add(APPLY_APP_ID);
            hides.add(APP_NAME);

            return getConfig(param, hides);
        }

        /**
         * Resolves the metadata id of entity bos_nocode_form_auth and runs ListConfigQueryImpl as
         * a runtime request for that form under app nocode_sys. That id is written to param, to
         * the request and to the query string before the delegate runs. Hidden fields are then
         * stripped from every returned row.
         */
        private RestApiServiceData getConfig(RestApiQueryParam param, Set<String> hides) {

            String formId = MetadataDao.getIdByNumber(BOS_NOCODE_FORM_AUTH,MetaCategory.Entity);
            param.setFormId(formId);
            param.getRequest().setFormId(formId);
            param.getRequest().getHttpQueryString().put(APP_ID,"nocode_sys");
            param.getRequest().getHttpQueryString().put(FORM_ID,formId);
            param.getRequest().getHttpQueryString().put("env",NoCodeEnvironmentEnum.RUNTIME.getCode());

            ListConfigQueryImpl service = new ListConfigQueryImpl();
            RestApiServiceData ret = service.execute(param);
            // The delegate's data must be a RestApiQueryResult whose rows are maps. The removals
            // below edit those rows in place, so ret is returned already filtered.
            List<Map<String, Object>> rows = (List<Map<String, Object>>) ((RestApiQueryResult) ret.getResponse().getData()).getRows();

            for (Map<String, Object> row : rows) {
                removeListConfig(row, hides);
                removeFilterConfig(row, hides);
            }

            return ret;
        }

        /**
         * Drops list columns whose number is in hides. listItemConfig must be present and a
         * mutable list, otherwise removeIf throws.
         */
        private void removeListConfig(Map<String, Object> row, Set<String> hides) {
            List<Map<String, Object>> listConfig = (List<Map<String, Object>>) row.get("listItemConfig");
            listConfig.removeIf(next -> hides.contains(next.get("number")));
        }

        /**
         * Drops filter entries whose fieldName is in hides, under the same preconditions on
         * listFilterConfig.
         */
        private void removeFilterConfig(Map<String, Object> row, Set<String> hides) {
            List<Map<String, Object>> listConfig = (List<Map<String, Object>>) row.get("listFilterConfig");
            listConfig.removeIf(next -> hides.contains(next.get("fieldName")));
        }

        /**
         * Selects records whose appid equals the given app, which are requests addressed to it as
         * form owner.
         */
        private RestApiServiceData<RestApiQueryResult> listAudit(RestApiQueryParam param, String appid) {
            QFilter filter = new QFilter(APP_ID, "=", appid);
            return list(param, filter);
        }

        /**
         * Selects records whose applyappid equals the given app, which are requests it has made.
         */
        private RestApiServiceData<RestApiQueryResult> listApply(RestApiQueryParam param, String appid) {
            QFilter filter = new QFilter(APPLY_APP_ID, "=", appid);
            return list(param, filter);
        }

        /**
         * Shared loader. It combines the request filters with the route filter, loads all rows or
         * one page, adds the status item and display names to each row, and counts over the same
         * filters to get totalCount.
         */
        private RestApiServiceData<RestApiQueryResult> list(RestApiQueryParam param, QFilter filter) {

            //设置表单id
            param.setFormId(BOS_NOCODE_FORM_AUTH);
            param.getRequest().setFormId(BOS_NOCODE_FORM_AUTH);

            long startTime = System.currentTimeMillis();

            //混合查询条件
            QFilter[] filters = (QFilter[]) FilterUtil.getQFilters((RestApiParam) param).getValue();
            String orderBy = param.getOrder_by();
            // Sorts newest first by createdatefield when the request gives no order_by.
            if (StringUtils.isEmpty(orderBy)) {
                orderBy = "createdatefield desc";
            }

            List<QFilter> list = Lists.newArrayList(filters);
            list.add(filter);

            // Fields loaded and copied into each row. Because this is a HashSet, the joined select
            // string has no fixed field order.
            HashSet<String> selectSet = new HashSet<>();
            selectSet.add("id");
            selectSet.add("formid");
            selectSet.add("formname");
            selectSet.add("appid");
            selectSet.add("appname");
            selectSet.add("applyappid");
            selectSet.add("applyappname");
            selectSet.add("applyreason");
            selectSet.add("audittext");
            selectSet.add("status");

            //页码为0时不分页
            DynamicObject[] dao = null;
            // page_no 0 loads every match. Otherwise page_no minus one is passed as the first
            // paging argument, so page_no 2 with page_size 20 passes 1 and 20.
            if (param.getPage_no() - 1 == -1) {
                dao = BusinessDataServiceHelper.load(BOS_NOCODE_FORM_AUTH, String.join(",", selectSet), list.toArray(new QFilter[0]), orderBy);
            } else {
                dao = BusinessDataServiceHelper.load(BOS_NOCODE_FORM_AUTH, String.join(",", selectSet), list.toArray(new QFilter[0]), orderBy, param.getPage_no() - 1, param.getPage_size());
            }

            List<Map<String, Object>> ret = new ArrayList<>((int) Arrays.stream(dao).count());
            for (DynamicObject dy : dao) {
                Map<String, Object> map = new HashMap<>();
                ret.add(map);

                for (String key : selectSet) {
                    map.put(key, dy.get(key));
                }

                //status to string value
                ComboProp prop = (ComboProp) dy.getDataEntityType().getProperties().get(STATUS);
                String status = (String) dy.get(STATUS);
                map.put("statusId",status);
                map.put(STATUS, prop.getItemByName(status));

                //数据中补齐名称

                String appid = (String)map.get("appid");
                // appname, applyappname and formname are looked up again for every row from the
                // stored ids, overwriting the loaded values, which costs three lookups per row.
                map.put(APP_NAME,AppServiceHelper.getAppNameById(appid));

                String applyappid = (String)map.get("applyappid");
                map.put(APPLY_APP_NAME,AppServiceHelper.getAppNameById(applyappid));

                String formid = (String)map.get("formid");
                map.put("formname",FormHelper.getFormName(formid));
            }
            RestApiQueryResult result = new RestApiQueryResult();
            result.setRows(ret);
            // totalCount comes from a separate count over the same combined filters, so it covers
            // all matches and not just the loaded page.
            int totalCount = ORM.create().count("totalCount", BOS_NOCODE_FORM_AUTH, list.toArray(new QFilter[0]));
            result.setTotalCount(totalCount);
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            response.setData(result);
            result.setPageNo(param.getPage_no());
            result.setPageSize(param.getPage_size());
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }
    }

    /**
     * 表单授权的申请、审核、弃权、撤销
     *
     */
    public class AuthServiceSaveImpl implements SaveRestApiService {

        /**
         * Maps the router to one state change. apply creates a record in STATUS_1; audit moves
         * STATUS_1 to STATUS_3 or STATUS_2; abstain and revoke move STATUS_3 to STATUS_4 or
         * STATUS_5.
         */
        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {

            switch (getRouter((RestApiParam) param)) {
                case "apply":
                    return apply(param);
                case "abstain":
                    // 弃权
                    return abstain(param);
                case "audit":
                    // 审核
                    return audit(param);
                case "revoke":
                    //撤销
                    return revoke(param);
            }

            // Reached when the router is not one of the four save routes.
            throw new RestApiException(UNKNOWN_REQUEST);
        }

        /**
         * 撤销
         */
        private RestApiServiceData<RestApiSaveResult> revoke(RestApiSaveParam param) {

            // Revoke is done by the owning app, so manage rights are checked on appid. Each
            // dataList item is handled on its own: a failure is recorded on that item's result and
            // the loop goes on. The response is ofFalse with HTTP_INTERNAL_ERROR if any item
            // failed.
            long start = System.currentTimeMillis();

            List<Map<String, Object>> dataList = param.getDataList();
            List<RestApiSaveItemData> results = new ArrayList<>(dataList.size());

            for (Map<String, Object> data : dataList) {
                RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
                try {
                    // The item is added before any work so that a failing item still appears in
                    // the results with its error.
                    results.add(apiSaveData);

                    String id = (String) data.get("id");

                    apiSaveData.setId(id);

                    //检查申请数据是否存在
                    ArrayList<QFilter> filters = new ArrayList<>();
                    // id must be a numeric string. A parse failure is caught below and recorded
                    // like any other error.
                    filters.add(new QFilter("id", "=", Long.parseLong(id)));
                    boolean exists = QueryServiceHelper.exists(BOS_NOCODE_FORM_AUTH, filters.toArray(new QFilter[0]));
                    if (!exists) {
                        throw new RestApiException("未知记录,id:" + id);
                    }

                    // Loaded only after the existence check, so a missing id reports an unknown
                    // record instead of failing on a null object.
                    DynamicObject dy = BusinessDataServiceHelper.loadSingle(id, BOS_NOCODE_FORM_AUTH);
                    //检查权限
                    String appid = dy.getString("appid");
                    NoCodePermHelper.verifyManage(appid);

                    //校验当前状态
                    filters.add(new QFilter(STATUS, "=", FormAuthStatus.STATUS_3.getValue()));
                    exists = QueryServiceHelper.exists(BOS_NOCODE_FORM_AUTH, filters.toArray(new QFilter[0]));
                    if (!exists) {
                        throw new RestApiException("未获得权限,无法撤销");
                    }

                    String formid = dy.getString("formid");
                    String applyappid = dy.getString("applyappid");

                    // Runs before the status update. An exception here leaves the record in
                    // STATUS_3 and marks the item failed.
                    FormPublishHelper.revoke(formid, applyappid);

                    String sql = "update t_nocode_form_auth set fstatus = ? where fid =? and fstatus = ?";

                    // The WHERE clause repeats fstatus = STATUS_3. A record changed by another
                    // request since the check then matches zero rows, and the item fails with a
                    // refresh-and-retry message.
                    int i = DB.update(DBRoute.of("sys"), sql, new Object[]{FormAuthStatus.STATUS_5.getValue(), Long.parseLong(id), FormAuthStatus.STATUS_3.getValue()});
                    if (i != 1) {
                        throw new RestApiException("撤销失败,请刷新重试");
                    }
                    apiSaveData.setBillStatus(true);


                } catch (Exception e) {
                    apiSaveData.setBillStatus(false);
                    apiSaveData.addError(e);
                }
            }

            RestApiSaveResult ret = RestApiSaveResult.of(results);

            long modelTimeCost = System.currentTimeMillis() - start;
            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(ret);
            boolean allMatch = ret.getResult().stream().allMatch(RestApiSaveItemData::isBillStatus);
            if (allMatch) {
                return RestApiServiceData.ofTrue(response, modelTimeCost);
            } else {
                return RestApiServiceData.ofFalse(RestApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(), "操作失败", response, modelTimeCost);
            }
        }

        /**
         * 弃权
         */
        private RestApiServiceData<RestApiSaveResult> abstain(RestApiSaveParam param) {

            // Abstain is the applicant's side of the same change. Manage rights are checked on
            // applyappid, and a STATUS_3 record moves to STATUS_4 instead of STATUS_5. Items are
            // processed independently, as in revoke.
            long start = System.currentTimeMillis();

            List<Map<String, Object>> dataList = param.getDataList();
            List<RestApiSaveItemData> results = new ArrayList<>(dataList.size());

            for (Map<String, Object> data : dataList) {
                RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
                try {
                    results.add(apiSaveData);

                    String id = (String) data.get("id");

                    apiSaveData.setId(id);

                    //检查申请数据是否存在
                    List<QFilter> filters = new ArrayList<>();
                    filters.add(new QFilter("id", "=", Long.parseLong(id)));
                    boolean exists = QueryServiceHelper.exists(BOS_NOCODE_FORM_AUTH, filters.toArray(new QFilter[0]));
                    if (!exists) {
                        throw new RestApiException("未知记录,id:" + id);
                    }

                    DynamicObject dy = BusinessDataServiceHelper.loadSingle(id, BOS_NOCODE_FORM_AUTH);
                    //检查权限
                    String applyappid = dy.getString("applyappid");
                    NoCodePermHelper.verifyManage(applyappid);


                    //校验当前状态
                    filters.add(new QFilter(STATUS, "=", FormAuthStatus.STATUS_3.getValue()));
                    exists = QueryServiceHelper.exists(BOS_NOCODE_FORM_AUTH, filters.toArray(new QFilter[0]));
                    if (!exists) {
                        throw new RestApiException("未获得权限,无法弃权");
                    }

                    String formid = dy.getString("formid");

                    // Withdraws the form from the applying app before the guarded status update.
                    FormPublishHelper.revoke(formid, applyappid);

                    String sql = "update t_nocode_form_auth set fstatus = ? where fid =? and fstatus = ?";

                    // Guarded by fstatus = STATUS_3, so a concurrent change makes zero rows match
                    // and fails the item.
                    int i = DB.update(DBRoute.of("sys"), sql, new Object[]{FormAuthStatus.STATUS_4.getValue(), Long.parseLong(id), FormAuthStatus.STATUS_3.getValue()});
                    if (i != 1) {
                        throw new RestApiException("弃权失败,请刷新重试");
                    }
                    apiSaveData.setBillStatus(true);


                } catch (Exception e) {
                    apiSaveData.setBillStatus(false);
                    apiSaveData.addError(e);
                }
            }

            RestApiSaveResult ret = RestApiSaveResult.of(results);

            long modelTimeCost = System.currentTimeMillis() - start;
            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(ret);
            boolean allMatch = ret.getResult().stream().allMatch(RestApiSaveItemData::isBillStatus);
            if (allMatch) {
                return RestApiServiceData.ofTrue(response, modelTimeCost);
            } else {
                return RestApiServiceData.ofFalse(RestApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(), "操作失败", response, modelTimeCost);
            }
        }

        /**
         * 审核
         */
        private RestApiServiceData<RestApiSaveResult> audit(RestApiSaveParam param) {

            // Audit handles only the first dataList entry. Unlike revoke and abstain, any failure
            // is rethrown as RestApiException with the ERROR status code instead of being recorded
            // on the item.
            long start = System.currentTimeMillis();

            List<Map<String, Object>> dataList = param.getDataList();
            List<RestApiSaveItemData> results = new ArrayList<>(dataList.size());

            Map<String, Object> data = dataList.get(0);
            RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
            try {
                results.add(apiSaveData);

                String id = (String) data.get("id");
                String auditText = (String) data.get("auditText");
                // auditText is optional; only a non-null value longer than MAX_LENGTH is rejected.
                if (null != auditText && auditText.length() > MAX_LENGTH) {
                    throw new RestApiException(String.format("审批意见长度超过限制,最大长度:%s", MAX_LENGTH));
                }
                // agree defaults to false when absent, which leads to the rejected state.
                boolean agree = (boolean) data.getOrDefault("agree", false);

                apiSaveData.setId(id);

                //检查申请数据是否存在
                ArrayList<QFilter> filters = new ArrayList<>();
                filters.add(new QFilter("id", "=", Long.parseLong(id)));
                boolean exists = QueryServiceHelper.exists(BOS_NOCODE_FORM_AUTH, filters.toArray(new QFilter[0]));
                if (!exists) {
                    throw new RestApiException("未知记录,id:" + id);
                }

                DynamicObject dy = BusinessDataServiceHelper.loadSingle(id, BOS_NOCODE_FORM_AUTH);
                //检查权限
                String appid = dy.getString("appid");
                // Only a manager of the form's owning app may audit.
                NoCodePermHelper.verifyManage(appid);

                //校验当前状态
                filters.add(new QFilter(STATUS, "=", FormAuthStatus.STATUS_1.getValue()));
                exists = QueryServiceHelper.exists(BOS_NOCODE_FORM_AUTH, filters.toArray(new QFilter[0]));
                if (!exists) {
                    throw new RestApiException("当前记录不是待审核状态,操作失败");
                }

                //检查表单是否存在,防止脏数据
                String formid = dy.getString("formid");
                // Checks bos_objecttype by primary key, so a form deleted since the request was
                // made is refused before anything is published.
                exists = QueryServiceHelper.exists("bos_objecttype", formid);
                if (!exists) {
                    throw new RestApiException("该表单已删除");
                }

                // Publishing happens only on agreement and before the status write; an exception
                // here leaves the record in STATUS_1.
                if (agree) {
                    //同意
                    String applyappid = dy.getString("applyappid");
                    FormPublishHelper.publish(formid, applyappid);
                }
                String sql = "update t_nocode_form_auth set fstatus = ? , faudittext = ? where fid =? and fstatus = ?";
                // agree true gives STATUS_3, the state revoke and abstain require; false gives
                // STATUS_2. auditText is stored in both cases, even when null.
                FormAuthStatus status = agree?FormAuthStatus.STATUS_3:FormAuthStatus.STATUS_2;
                // The WHERE clause requires STATUS_1 again, so two concurrent audits cannot both
                // succeed; the later one updates zero rows.
                int i = DB.update(DBRoute.of("sys"), sql, new Object[]{status.getValue(),auditText, Long.parseLong(id), FormAuthStatus.STATUS_1.getValue()});
                if (i != 1) {
                    throw new RestApiException("操作失败,请刷新重试");
                }
                apiSaveData.setBillStatus(true);
            } catch (Exception e) {
                throw new RestApiException(RestApiErrorCode.ERROR.getStatusCode(), e.getMessage(),e);
            }

            RestApiSaveResult ret = RestApiSaveResult.of(results);

            long modelTimeCost = System.currentTimeMillis() - start;
            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(ret);
            return RestApiServiceData.ofTrue(response, modelTimeCost);

        }

        /**
         * 申请
         */
        private RestApiServiceData<RestApiSaveResult> apply(RestApiSaveParam param) {

            // Creates one pending record from the first dataList entry. Before saving it checks
            // manage rights on applyAppId, that the form belongs to appId, that the reason fits
            // MAX_LENGTH, that no pending or granted record exists for the same owner, applicant
            // and form, and that the form still exists. Errors are rethrown as RestApiException
            // with the ERROR code.
            long start = System.currentTimeMillis();

            List<Map<String, Object>> dataList = param.getDataList();
            List<RestApiSaveItemData> results = new ArrayList<>(dataList.size());

            List<DynamicObject> list = new ArrayList<>();

            Map<String, Object> data = dataList.get(0);
            RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
            try {
                results.add(apiSaveData);

                String appId = (String) data.get("appId");
                String applyAppId = (String) data.get("applyAppId");
                if (StringUtils.isEmpty(appId)) {
                    throw new RestApiException("应用id不可为空");
                }
                NoCodePermHelper.verifyManage(applyAppId);

                String formId = (String) data.get("formId");
                if (StringUtils.isEmpty(formId)) {
                    throw new RestApiException("表单id不可为空");
                }
                //检查表单是否属于所选应用
                if (!appId.equals(MetadataDao.getAppIdByFormId(formId))) {
                    throw new RestApiException("该表单不属于所选应用");
                }
                String applyReason = (String) data.get("applyReason");
                if (null != applyReason && applyReason.length() > MAX_LENGTH) {
                    throw new RestApiException(String.format("申请原因长度超过限制,最大长度:%s", MAX_LENGTH));
                }

                // The item id is the form id, because the record has no id until it is saved.
                apiSaveData.setId(formId);

                //检查是否存在正在处理的申请
                QFilter f1 = new QFilter(APP_ID, "=", appId);
                QFilter f2 = new QFilter(APPLY_APP_ID, "=", applyAppId);
                QFilter f3 = new QFilter(FORM_ID, "=", formId);
                QFilter f4 = new QFilter(STATUS, "=", FormAuthStatus.STATUS_1.getValue());
                boolean exists = QueryServiceHelper.exists(BOS_NOCODE_FORM_AUTH, new QFilter[]{f1, f2, f3,f4});
                if (exists) {
                    throw new RestApiException("已存在审核状态中的申请");
                }

                //检查表单是否存在,防止脏数据
                exists = QueryServiceHelper.exists("bos_objecttype", formId);
                if (!exists) {
                    throw new RestApiException("该表单已删除");
                }

                //检查应用是否已经授权
                QFilter f5 = new QFilter(STATUS, "=", FormAuthStatus.STATUS_3.getValue());
                exists = QueryServiceHelper.exists(BOS_NOCODE_FORM_AUTH, new QFilter[]{f1, f2, f3, f5});
                if (exists) {
                    throw new RestApiException("已获得该表单授权");
                }


                // The new record sets only the ids, the reason and STATUS_1. audittext stays
                // unset, and display names are filled in when listing.
                DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(BOS_NOCODE_FORM_AUTH);
                dy.set(APP_ID, appId);
                dy.set(FORM_ID, formId);
                dy.set(APPLY_APP_ID, applyAppId);
                dy.set("applyreason", applyReason);
                dy.set(STATUS, FormAuthStatus.STATUS_1.getValue());

                list.add(dy);

                SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
                apiSaveData.setBillStatus(true);
            } catch (Exception e) {
                throw new RestApiException(RestApiErrorCode.ERROR.getStatusCode(), e.getMessage(),e);
            }
            RestApiSaveResult ret = RestApiSaveResult.of(results);

            long modelTimeCost = System.currentTimeMillis() - start;
            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(ret);
            return RestApiServiceData.ofTrue(response, modelTimeCost);
        }
    }

    /**
     * Returns the first path segment after "<appNumber>/form_auth/" in the request URL, using the
     * last occurrence of that marker. For example, app number demo and URL
     * /demo/form_auth/list_apply/abc give code demo/form_auth/, remainder list_apply/abc, and
     * router list_apply. A remainder with no slash is returned whole.
     */
    private String getRouter(RestApiParam param) {

        String url = param.getRequest().getUrl();

        String code = param.getAppNumber() + "/form_auth/";

        String router = url.substring(url.lastIndexOf(code) + code.length());
        if (router.contains("/")) {
            router = router.split("/")[0];
        }

        return router;
    }
}
