/*
 * Creates new bills and updates existing ones. Incoming records are split into insert and update
 * lists, inserts are saved before updates through the shared save path, and the two result lists
 * are combined. New records start from a blank entity inside init mode. Existing records are
 * loaded by id behind a bill-status check that can refuse a record before the initializer runs.
 */
package kd.bos.nocode.restapi.service.save.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.service.save.service.upper.AbstractSaveService;
import kd.bos.orm.util.CollectionUtils;

/**
 * 描述：
 * 新增，更新数据实现
 *
 */
public class SaveService extends AbstractSaveService {
    private static final Log log = LogFactory.getLog(SaveService.class);

    @Override
    public RestApiSaveResult execute() {
        //分类
        List<Map<String, Object>> insertList = new ArrayList<>();
        List<Map<String, Object>> updateList = new ArrayList<>();
        classifyByKey(param, insertList, updateList);
        // An empty list on either side yields an empty result list without calling the save path.
        List<RestApiSaveItemData> insertIds = batchInsert(insertList);
        List<RestApiSaveItemData> updateIds = batchUpdate(updateList);
        return RestApiSaveResult.of(insertIds, updateIds);
    }

    /**
     * 批量新增
     */
    private List<RestApiSaveItemData> batchInsert(List<Map<String, Object>> insertList) {
        if (CollectionUtils.isEmpty(insertList)) {
            return Collections.emptyList();
        }
        return executeSave(insertList,true);
    }

    /**
     * 批量更新
     */
    private List<RestApiSaveItemData> batchUpdate(List<Map<String, Object>> updateList) {
        if (CollectionUtils.isEmpty(updateList)) {
            return Collections.emptyList();
        }
        return executeSave(updateList,false);
    }


    @Override
    protected void prepareDataEntity(IDataModel model, Map<String, Object> sourceData, boolean insert, Supplier<OperationResult> initializer) {
        if (insert) {
            initInsertModel(model, sourceData,initializer);
        } else {
            // Updates enter init mode only when property-change events are off, while
            // initInsertModel always wraps inserts in init mode.
            if (!isFirePropChanged()) {
                model.beginInit();
            }
            initUpdateModel(model, sourceData.get("id"), sourceData,initializer);
            if (!isFirePropChanged()) {
                model.endInit();
            }
        }
    }

    @Override
    protected OperateOption getOperateOption() {
        OperateOption option = OperateOption.create();
        Map<String, Object> optionVariables = getUserOptions();
        if (optionVariables != null) {
            for (Map.Entry<String, Object> entry : optionVariables.entrySet()) {
                // Caller options are copied first, so the three fixed flags set afterwards
                // override any caller value under the same key.
                option.setVariableValue(entry.getKey(), entry.getValue().toString());
            }
        }
        option.setVariableValue("ignorewarn", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        option.setVariableValue("webapitag_of_datasource", String.valueOf(true));
        return option;
    }

    private void initInsertModel(IDataModel model, Map<String, Object> dataObject,Supplier<OperationResult> initializer) {
        model.beginInit();
        // The blank entity from the shared base is handed to createNewData together with the
        // caller's initializer.
        model.createNewData(getBlankDataEntity(model),initializer);
        model.endInit();
    }

    private void initUpdateModel(IDataModel model, Object pkId, Map<String, Object> dataObject,Supplier<OperationResult> initializer) {
        ((IBillModel) model).load(pkId,() -> {
            OperationResult result = new OperationResult();
            BillEntityType dt = (BillEntityType) model.getDataEntityType();
            // 校验单据状态
            String billStatusKey = dt.getBillStatus();
            if (StringUtils.isNotBlank(billStatusKey) && !dt.getProperty(billStatusKey).isDbIgnore()) {
                Object status = model.getValue(billStatusKey);
                // Status B refuses the update with a message built from the status caption, and
                // the initializer is skipped.
                if (BillStatus.B.name().equals(status)) {
                    result.setSuccess(false);
                    result.setMessage(String.format("%s状态下的单据不允许修改", getStatusCaption(dt, billStatusKey, BillStatus.B)));
                    return result;
                }
                if (BillStatus.C.name().equals(status)) {
                    // Status C is allowed only when C is the status field's default value, or, for
                    // basedata with a masterid property, when isHashCtrlStrategy holds and the
                    // loaded id equals the masterid value. For example, a basedata record with id
                    // 100 and masterid 100 under that strategy is updated.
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
            // The initializer runs only when the status check passes, and its result becomes the
            // load result.
            return initializer.get();
        });
    }
}
