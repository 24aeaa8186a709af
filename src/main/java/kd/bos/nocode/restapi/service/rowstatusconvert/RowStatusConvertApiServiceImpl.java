/*
 * Runs one named operation on every record that matches a request's filter and reports the outcome
 * for each record. execute builds the filters, resolves the bill entity type from the form config
 * and queries every matching primary key. It then runs the operation on all keys in one call and
 * re-queries id and bill number to build one result item per key, with error messages for keys
 * that failed. Subclasses choose the operation by overriding getOperationNumber, or a caller
 * supplies it through setOperationNumber.
 */
package kd.bos.nocode.restapi.service.rowstatusconvert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.nocode.restapi.api.BaseFilterRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestBaseFilterParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.NoCodeOperationServiceHelper;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description 按过滤条件对单据执行状态转换操作（提交、审核、启用等）
 */
public class RowStatusConvertApiServiceImpl<P extends RestBaseFilterParam, R extends RestBaseFilterResult> implements BaseFilterRestApiService<P, R> {

    /**
     * 执行的操作
     */
    private String operationNumber;

    @Override
    public RestApiServiceData execute(RestBaseFilterParam param) {
        Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param);
        QFilter[] filters = qFilterPair.getValue();
        // An empty filter array is rejected before any query or operation runs.
        if(CollectionUtil.isEmpty(filters)){
            throw new RestApiException("条件不能为空");
        }
        FormConfig config = FormMetadataCache.getFormConfig(param.getFormId());
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(
                NcEntityTypeUtil.getRealBillEntityNumber(config.getEntityTypeId()));
        // The Integer.MAX_VALUE limit means every matching key is fetched and passed to the single
        // operation call.
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys(param.getFormId(), filters, null, Integer.MAX_VALUE);
        if(pkIds.size()==0){
            throw new RestApiException("您要操作的数据在系统中不存在，可能已经被删除或者无权访问");
        }
        // The elapsed time reported in the response covers only the operation call, not the
        // queries around it.
        long start = System.currentTimeMillis();
        OperationResult operationResult = NoCodeOperationServiceHelper.executeOperate(getOperationNumber(), dt.getName(),
                pkIds.toArray(), createOption());
        long end = System.currentTimeMillis();
        // For example, if the bill number field is "billno", selectFields becomes "id,billno". The
        // query runs after the operation, so it reads the records' current values.
        String selectFields = "id".concat(",").concat(dt.getBillNo());
        DynamicObjectCollection returnFields = QueryServiceHelper.query(param.getFormId(), selectFields,
                new QFilter[]{new QFilter("id", "in", pkIds)});
        RestBaseFilterResult result = new RestBaseFilterResult();
        result.setSuccessCount(operationResult.getSuccessPkIds().size());
        // For example, 10 matched keys with 7 successful keys gives a fail count of 3.
        result.setFailCount((long) pkIds.size()-operationResult.getSuccessPkIds().size());
        result.setFilter(Arrays.toString(filters));
        result.setTotalCount(pkIds.size());
        List<RestBaseFilterItemData> resultsData = new ArrayList<>(pkIds.size());
        result.setResult(resultsData);
        for (Object pkId : pkIds) {
            RestBaseFilterItemData data = new RestBaseFilterItemData();
            data.setId(pkId.toString());
            // The match uses equals on the id value, so a number is set only when the queried id
            // and the key are equal objects. The number stays unset if the record is not returned
            // by the query.
            returnFields.stream().filter((obj) -> obj.get("id").equals(pkId)).findFirst().ifPresent((dynamicObject) -> {
                data.setNumber(dynamicObject.getString(dt.getBillNo()));
            });
            Optional<Object> first = operationResult.getSuccessPkIds().stream().filter((i) -> i.equals(pkId)).findFirst();
            // A key missing from the success list gets the messages of every error or validation
            // entry whose pk value equals that key.
            if (first.equals(Optional.empty())) {
                List<IOperateInfo> collect = (List<IOperateInfo>) operationResult.getAllErrorOrValidateInfo()
                        .stream()
                        .filter((ev) -> ev.getPkValue().equals(pkId))
                        .collect(Collectors.toList());
                for (IOperateInfo iOperateInfo : collect) {
                    data.getErrors().add(iOperateInfo.getMessage());
                }

            }
            // billStatus is true exactly when the key appears among the successful keys.
            data.setBillStatus(first != Optional.empty());
            resultsData.add(data);
        }
        RestApiResponse<RestBaseFilterResult> response = new RestApiResponse<>();
        response.setData(result);
        // When every key succeeded, the result follows operationResult.isSuccess. Any failed key
        // yields DATA_INVALID with "操作失败", and the response still carries the per-record details.
        if (pkIds.size() == operationResult.getSuccessPkIds().size()) {
            return RestApiServiceData.of(operationResult.isSuccess(), response, end - start);
        }
        return RestApiServiceData.ofFalse(RestApiErrorCode.DATA_INVALID.toString(), "操作失败", response, end - start);
    }

    public void setOperationNumber(String operationNumber) {
        this.operationNumber = operationNumber;
    }

    /**
     * Returns null unless a caller has set a value or a subclass overrides this method; execute
     * passes this value straight to executeOperate.
     */
    public String getOperationNumber() {
        return operationNumber;
    }

    /**
     * Both option variables are set to the string "true". Subclasses may override this method to
     * change the options passed to every operation call.
     */
    protected OperateOption createOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignorewarn", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        return option;
    }


}
