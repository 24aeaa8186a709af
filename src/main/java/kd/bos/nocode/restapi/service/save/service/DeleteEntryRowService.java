/*
 * Removes listed entry rows from existing bills and saves the bills. Each record that maps to an
 * existing bill is loaded behind a bill-status check. When the check passes, rows whose ids appear
 * in the record's entry lists are removed from the loaded entity, which is then collected. All
 * collected bills go through one operation call, and successful ids are marked on the per-bill
 * results, with the bill number added when the type defines one.
 */
package kd.bos.nocode.restapi.service.save.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.save.service.upper.AbstractSaveService;
import kd.bos.nocode.restapi.service.util.NoCodeOperationServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 描述：
 * 删除单据分录
 *
 */
public class DeleteEntryRowService extends AbstractSaveService {
    final static String formatStr = "{0}:{1},";
    final static char keyTagSplit = '$';

    @Override
    public RestApiSaveResult execute() {
        // 分类
        List<Map<String, Object>> insertList = new ArrayList<>();
        List<Map<String, Object>> updateList = new ArrayList<>();
        classifyByKey(param, insertList, updateList);
        // Records that match no existing bill are not processed, and if none match, a
        // data-not-found exception is raised.
        if (updateList.size() == 0) {
            throw new RestApiException(RestApiErrorCode.DATA_NOTFOUND,"未查找到需要删除分录的单据数据");
        }
        List<RestApiSaveItemData> opResult = executeDelete(updateList);
        return RestApiSaveResult.of(new ArrayList<>(), opResult);
    }

    private List<RestApiSaveItemData> executeDelete(List<Map<String, Object>> sourceDatas){
        IDataModel model = getView().getModel();
        List<DynamicObject> billObjs = new ArrayList<>(sourceDatas.size());
        // Results are keyed by the id string, so two records with the same id leave only the later
        // record's result.
        Map<String, RestApiSaveItemData> results = new HashMap<>(sourceDatas.size());
        for (Map<String, Object> objectMap : sourceDatas) {
            RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
            String pkValue = objectMap.getOrDefault("id","").toString();
            apiSaveData.setId(pkValue);
            resolve(model,objectMap);
            // Each record must carry an _index_ value that parses as an integer, or parsing
            // throws. It is stored as the bill index so callers can map results back to request
            // positions.
            int index = Integer.parseInt(objectMap.get("_index_").toString());
            // A record with an empty id gets no result entry, though its entity is still added to
            // the batch below.
            if (!pkValue.equals("")){
                apiSaveData.setBillIndex(index);
                results.put(pkValue, apiSaveData);
            }
            // The same model is reused for every record, so the entity is taken right after
            // resolve, before the next record reloads the model.
            billObjs.add(model.getDataEntity(true));
        }
        if (!billObjs.isEmpty()){
            OperationResult result = NoCodeOperationServiceHelper.executeOperate(getOperationNumber(), model.getDataEntityType().getName(),
                    billObjs.toArray(new DynamicObject[0]), getOperateOption());
            String billNo = ((BillEntityType) model.getDataEntityType()).getBillNo();
            if (StringUtils.isNotEmpty(billNo)) {
                // For a bill number field named billno, the select list is id,billno.
                String selectFields = "id".concat(",").concat(billNo);
                DynamicObjectCollection returnFields = QueryServiceHelper.query(param.getFormId(), selectFields, new QFilter[]{new QFilter("id", "in", result.getSuccessPkIds())});
                // Only ids that are listed as successful and present in the results map are
                // marked; the other items keep the status they were created with.
                for (Object successPkId : result.getSuccessPkIds()) {
                    String sPkId = successPkId.toString();
                    RestApiSaveItemData apiSaveData = results.get(sPkId);
                    if (apiSaveData != null){
                        apiSaveData.setBillStatus(true);
                        // The number is taken from the queried row whose id equals the successful
                        // primary key.
                        returnFields.stream().filter(i -> i.get("id").equals(successPkId)).findFirst().ifPresent(id -> {
                            apiSaveData.setNumber(id.getString(billNo));
                            apiSaveData.setId(sPkId);
                        });
                    }
                }
            } else {
                for (Object successPkId : result.getSuccessPkIds()) {
                    String sPkId = successPkId.toString();
                    RestApiSaveItemData apiSaveData = results.get(sPkId);
                    if (apiSaveData != null){
                        apiSaveData.setBillStatus(true);
                        apiSaveData.setId(sPkId);
                    }
                }
            }
        }

        // The values come from a HashMap, so the list order does not follow the request; the bill
        // index carries that order.
        return new ArrayList(results.values());
    }

    @Override
    protected void prepareDataEntity(IDataModel model, Map<String, Object> sourceData, boolean insert, Supplier<OperationResult> initializer) {
        // Init mode wraps the load here regardless of the property-change setting.
        model.beginInit();
        Object pkId = sourceData.get("id");
        ((IBillModel) model).load(pkId,() -> {
            OperationResult result = new OperationResult();
            BillEntityType dt = (BillEntityType) model.getDataEntityType();
            // 校验单据状态
            String billStatusKey = dt.getBillStatus();
            if (StringUtils.isNotBlank(billStatusKey) && !dt.getProperty(billStatusKey).isDbIgnore()) {
                Object status = model.getValue(billStatusKey);
                // A bill in status B is refused with a message naming that status's caption, and
                // the initializer is not run.
                if (BillStatus.B.name().equals(status)) {
                    result.setSuccess(false);
                    result.setMessage(String.format("%s状态下的单据不允许修改", getStatusCaption(dt, billStatusKey, BillStatus.B)));
                    return result;
                }
                if (BillStatus.C.name().equals(status)) {
                    // Status C is refused unless C is the status field's default value, or the
                    // type is basedata with a masterid property set, isHashCtrlStrategy holds and
                    // the bill's id equals its masterid value.
                    boolean isDefaultAudit = BillStatus.C.name().equals(((FieldProp) dt.getProperty(billStatusKey)).getDefValue());
                    boolean allowOverrideAudit = isDefaultAudit;
                    // 判断当前已审核版本是否使用版本控制，版本控制下默认覆盖当前已审核版本
                    if (!isDefaultAudit && dt instanceof BasedataEntityType) {
                        String masterIdProp = ((BasedataEntityType) dt).getMasteridPropName();
                        if(StringUtils.isNotBlank(masterIdProp)) {
                            Object masterId = model.getValue(masterIdProp);
                            if (isHashCtrlStrategy(dt) && pkId.equals(masterId)) {
                                allowOverrideAudit = true;
                            }
                        }
                    }
                    if (!allowOverrideAudit) {
                        result.setSuccess(false);
                        result.setMessage(String.format("%s状态下的单据不允许修改", getStatusCaption(dt, billStatusKey, BillStatus.C)));
                        return result;
                    }
                }
            }
            // The initializer runs only after the status check passes; in resolve it is the step
            // that removes the requested rows.
            return initializer.get();
        });
        model.endInit();
    }

    @Override
    protected OperateOption getOperateOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignorewarn", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        return option;
    }

    private void resolve(IDataModel model,Map<String, Object> sourceData){
        OperationResult initResult = new OperationResult();
        prepareDataEntity(model,sourceData,false, () -> {
            // 去掉入参中按 id 列出的分录行
            sourceData.forEach((key, rows) -> {
                // Only keys that name an entry property and carry a list are treated as rows to
                // remove; other keys are ignored.
                if (rows instanceof List && model.getProperty(key) instanceof EntryProp) {
                    // Ids are compared as strings, so an id sent as the number 42 matches a stored
                    // key 42. A row map without an id becomes the string null.
                    List<String> rowIds = ((List<?>) rows).stream().map(row -> String.valueOf(((Map<?, ?>) row).get("id"))).collect(Collectors.toList());
                    model.getDataEntity().getDynamicObjectCollection(key).removeIf(row -> rowIds.contains(String.valueOf(row.getPkValue())));
                }
            });
            return initResult;
        });

    }

}
