/*
 * Serves a REST delete request for a no-code form by turning the request into query filters,
 * finding every matching record, narrowing that set by the caller's delete data rule and by
 * workflow lock status, deleting what remains, and reporting an outcome per record. execute drives
 * the whole path. getLockObjects supplies the locked ids that are held back. handleRow turns each
 * attempted delete into a result entry and clears workflow data for records that were removed.
 * Both primary-key queries share one filter array and one sort order, so the unrestricted set and
 * the permitted set can be compared id by id.
 */
package kd.bos.nocode.restapi.service.delete;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.login.utils.StringUtils;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.restapi.api.DeleteRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiDeleteParam;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.result.RestApiDeleteResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.service.sys.SysServiceHelpHandle;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.ListSchemaUtils;
import kd.bos.nocode.restapi.service.util.NoCodeOperationServiceHelper;
import kd.bos.nocode.restapi.service.wf.WfProcessDataService;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.nocode.model.PermItemEnum;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.ArrayUtils;

public class DeleteRestApiServiceImpl implements DeleteRestApiService {

    /**
     * Key in the request body map whose string value is parsed again at the end to work out
     * display row numbers.
     */
    private final static String QUERY_FILTER = "queryFilter";
    private final static String SEARCH = "search";
    /**
     * Name of the HTTP query parameter that sets the sort order for both primary-key queries and
     * for the row-number lookup; when it is empty, "id desc" is used.
     */
    private final static String ORDER_BY = "order_by";

    @Override
    public RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param) {
        //系统定制化处理
        Pair<Boolean, RestApiServiceData<RestApiDeleteResult>> sysHandle = SysServiceHelpHandle.sysCustomHandle(param);
        // When the system-level custom handler claims the request (key true), its prepared result
        // is returned as is, and the template, permission and filter checks below are skipped.
        if (sysHandle.getKey()) {
            return sysHandle.getValue();
        }

        long start = System.currentTimeMillis();
        //模板校验
        NoCodeTemplateUtil.templateCheck(param);
        String formId = param.getFormId();
        //检查删除按钮权限
        NoCodePermHelper.verifyFuncPerm(FuncPermItemEnum.delete, formId);

        //获取查询条件
        Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param);
        QFilter[] filters = qFilterPair.getValue();
        // An empty filter set would select the whole form, so a delete without conditions is
        // refused before any query runs.
        if (CollectionUtil.isEmpty(filters)) {
            throw new RestApiException(ResManager.LoadKDString("删除操作的条件不能为空", "DeleteApiServiceImpl_0"));
        }
        //获取排序
        String orderBy = param.getRequest().getHttpQueryString().get(ORDER_BY);
        //如果空 默认
        if (StringUtils.isEmpty(orderBy)) {
            orderBy = "id desc";
        }

        //如果有视图，则修改过滤条件
        String schemaId = param.getRequest().getHttpQueryString().get("schemaId");

        // The list view named by schemaId can add its own conditions, so the selected set matches
        // what that view shows.
        filters = ListSchemaUtils.getListDataFilter(param.getAppNumber(), formId, schemaId, filters, false);

        // This first query has no data-rule filter, so it captures every matching record and
        // handleTotal and the per-id report include records the user may not delete.
        List<Object> allSelectedPkIds = QueryServiceHelper.queryPrimaryKeys(formId, filters, orderBy, Integer.MAX_VALUE);
        int handleTotal = allSelectedPkIds.size();

        //权限规则控制的  保留id
        long uid = RequestContext.get().getCurrUserId();
        QFilter filter = NoCodePermissionServiceHelper.getDataRuleFilter(uid, formId, PermItemEnum.DELETE);
        // The delete data rule is appended to the same filters, so the second query returns only
        // the subset the current user may delete; the appended filter also appears in the reported
        // filter string.
        filters = (QFilter[]) ArrayUtils.addAll(filters, new QFilter[]{filter});

        List<Object> canDeleteIds = QueryServiceHelper.queryPrimaryKeys(formId, filters, orderBy, Integer.MAX_VALUE);
        //数量限制最大值
        if (canDeleteIds.size() == Integer.MAX_VALUE) {
            throw new RestApiException(ResManager.LoadKDString("要删除的数据超过最大值 %i, 请修改删除条件", "DeleteApiServiceImpl_1"), Integer.MAX_VALUE);
        }

        //不能删除的id
        List<Object> notDeletePermPkIds = allSelectedPkIds.stream().filter(e -> !canDeleteIds.contains(e)).collect(Collectors.toList());

        //进行锁定检查
        List<Object> lockObjs = getLockObjects(formId, canDeleteIds);
        //移除锁定的id
        canDeleteIds.removeIf(lockObjs::contains);

        OperateOption option = OperateOption.create();

        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(formId);
        // Only ids that passed both the data rule and the lock check are sent to the delete
        // operation, and the option is created with nothing set on it.
        OperationResult operationResult = NoCodeOperationServiceHelper.executeOperate("delete", formId, canDeleteIds.toArray(), option);

        RestApiDeleteResult result = new RestApiDeleteResult();
        result.setSuccessCount(operationResult.getSuccessPkIds().size());
        // The fail count is measured against every matched record, so it counts permission-denied
        // and locked ids as well as failed deletes; for example, 10 matched, 2 denied, 1 locked, 7
        // sent and 6 deleted gives success 6 and fail 4.
        result.setFailCount(handleTotal - operationResult.getSuccessPkIds().size());
        result.setFilter(Arrays.toString(filters));
        result.setTotalCount(handleTotal);

        List<RestBaseFilterItemData> resultsData = new ArrayList<>(canDeleteIds.size());
        result.setResult(resultsData);

        //通过查询条件获取行号
        Map<String, Object> data = (Map<String, Object>) param.getRequest().getData();
        String queryFilter = (String) data.get(QUERY_FILTER);
        // Row numbers come from the raw query filter in the body plus the search parameter,
        // without the data-rule filter, so indexes follow the caller's view, sort order and search
        // rather than the narrowed delete set.
        QFilter[] tempFilter = FilterUtil.getQFilters(formId, queryFilter, param.getRequest().getHttpQueryString().get("search"));

        Map<Object, Integer> id2NumberMap = ListSchemaUtils.getId2NumberMap(param.getAppNumber(), formId, schemaId, orderBy, tempFilter);
        // Iterating allSelectedPkIds keeps the report in query order, and each id lands in at most
        // one branch, checked as attempted, then locked, then no permission; locked ids were taken
        // from the permitted set, so they never reach the permission branch.
        for (Object pkId : allSelectedPkIds) {
            if (canDeleteIds.contains(pkId)) {
                handleRow(dt, operationResult, resultsData, pkId, id2NumberMap);
                continue;
            }

            if (lockObjs.contains(pkId)) {
                RestBaseFilterItemData data1 = new RestBaseFilterItemData();
                data1.setId(pkId.toString());
                data1.setBillStatus(false);
                data1.setBillIndex(id2NumberMap.get(pkId));
                data1.getErrors().add("流程锁定中，不可删除");
                resultsData.add(data1);
                continue;
            }

            if (notDeletePermPkIds.contains(pkId)) {
                RestBaseFilterItemData data1 = new RestBaseFilterItemData();
                data1.setId(pkId.toString());
                data1.setBillStatus(false);
                data1.setBillIndex(id2NumberMap.get(pkId));
                data1.getErrors().add("没有删除权限，不可删除");
                resultsData.add(data1);
            }
        }

        RestApiResponse<RestApiDeleteResult> response = new RestApiResponse<>();
        response.setData(result);

        long end = System.currentTimeMillis();
        // Overall success comes from the delete operation alone, so skipped locked or denied ids
        // do not by themselves mark the call failed; the elapsed time is counted from after the
        // custom-handler check.
        return RestApiServiceData.of(operationResult.isSuccess(), response, end - start);
    }

    /**
     * Returns the subset of pkIds whose workflow lock status equals the LOCKED code; an empty
     * input, or a form without the lock-status field, gives an empty list without querying.
     */
    private List<Object> getLockObjects(String formId, List<Object> pkIds) {

        //默认只查询id
        String selectFields = "id";
        if (CollectionUtils.isEmpty(pkIds)) {
            return new ArrayList<>(0);
        }

        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(formId);
        //如果存在锁定字段，则进行匹配
        boolean existLockStatusKey = NcEntityTypeUtil.existProperty(dt, WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY);
        if (existLockStatusKey) {
            //追加锁定状态字段
            selectFields = selectFields.concat(",").concat(WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY);
            // A single query with an id "in" filter fetches the lock status for all candidate ids
            // at once.
            DynamicObjectCollection returnFields = QueryServiceHelper.query(formId, selectFields, new QFilter[]{new QFilter("id", "in", pkIds)});

            List<Object> lockObjs = new ArrayList<>(pkIds.size());

            for (DynamicObject returnField : returnFields) {
                // The status is read as a string and compared with the LOCKED code, so records
                // with any other status value are treated as unlocked.
                if (Objects.equals(returnField.getString(WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY)
                        , WfConsts.WfLockStatusEnum.LOCKED.getCode())) {
                    lockObjs.add(returnField.get("id"));
                }
            }
            return lockObjs;
        } else {
            return new ArrayList<>(0);
        }
    }

    /**
     * Builds the result entry for one id that was sent to delete, with both its id and its number
     * set to the key's string form.
     */
    private void handleRow(BillEntityType dt, OperationResult operationResult, List<RestBaseFilterItemData> resultsData, Object pkId
            , Map<Object, Integer> id2NumberMap) {
        RestBaseFilterItemData data = new RestBaseFilterItemData();
        data.setId(pkId.toString());
        data.setNumber(pkId.toString());

        Optional<Object> first = operationResult.getSuccessPkIds()
                .stream()
                .filter(i -> i.equals(pkId))
                .findFirst();
        // An id missing from the success list collects every error or validation message whose
        // pkValue equals it; the row index is set only inside this loop, so successful rows and
        // failed rows with no matching message carry no index.
        if (first == Optional.empty()) {
            for (IOperateInfo iOperateInfo : operationResult.getAllErrorOrValidateInfo()
                    .stream()
                    .filter(ev -> ev.getPkValue().equals(pkId))
                    .collect(Collectors.toList())) {
                data.getErrors().add(iOperateInfo.getMessage());
                data.setBillIndex(id2NumberMap.get(pkId));
            }
        }

        boolean billStatus = first != Optional.empty();
        data.setBillStatus(billStatus);
        //删除流程实例数据
        if (billStatus) {
            WfProcessDataService.create().deleteWfInfoByEntityNumberAndBusinessKey(dt.getName(), pkId.toString());
        }
        resultsData.add(data);
    }
}
