/*
 * Applies one batch edit of selected fields to many records of a no-code entity and reports a
 * per-record error list. init loads the records once into id2DynObj, keeping only the edited
 * fields plus id, lock status and bill number when present. validate and doProcess both read that
 * map, so init must run first. validate filters ids through successive checks, and doProcess
 * writes each field through a type-specific updater before saving everything in one "save"
 * operation whose errors are mapped back to record ids.
 */
package kd.bos.nocode.restapi.service.batch.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.property.NoCodeMulComboProp;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.batch.FieldUpdater;
import kd.bos.nocode.restapi.service.batch.helper.FieldValueHelper;
import kd.bos.nocode.restapi.service.batch.pojo.ErrorInfo;
import kd.bos.nocode.restapi.service.batch.pojo.FieldUpdateModeEnum;
import kd.bos.nocode.restapi.service.batch.pojo.PendingField;
import kd.bos.nocode.restapi.service.batch.pojo.PendingFieldValue;
import kd.bos.nocode.restapi.service.util.NoCodeOperationServiceHelper;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * title: 字段值更新<br>
 */
public class FieldValueUpdateBatchProcessor extends AbstractListDataBatchProcessor {

    private static final String ID = "id";

    /**
     * Fields to write, shared by validation and processing; each carries its property, new values
     * and update mode.
     */
    private final List<PendingField> fields;

    /**
     * Primary key to loaded record, filled by init; it is null until then, and the check and
     * update methods all depend on it.
     */
    private Map<Object, DynamicObject> id2DynObj;

    /**
     * Passed through to the save operation as the "ignoreAssociation" option; false unless the
     * two-argument constructor sets it.
     */
    private boolean ignoreAssociation = false;



    public FieldValueUpdateBatchProcessor(List<PendingField> fields) {
        this.fields = fields;
    }

    public FieldValueUpdateBatchProcessor(List<PendingField> fields, boolean ignoreAssociation) {
        this.fields = fields;
        this.ignoreAssociation = ignoreAssociation;
    }

    @Override
    protected void init(String appId, String entityNumber, List<Object> idList) {
        // Only the properties named by getSelectProperties are loaded, so an updater or check that
        // reads any other property of these records will not find it populated.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        String selectProperties = getSelectProperties(dataEntityType, fields);

        QFilter idListFilter = new QFilter(dataEntityType.getPrimaryKey().getName(), "in", idList);
        DynamicObject[] dynObjs = BusinessDataServiceHelper
                .load(entityNumber, selectProperties, idListFilter.toArray());
        // Ids with no matching row are simply absent from the map; checkIdList later reports them
        // by comparing against the requested list.
        id2DynObj = Arrays.stream(dynObjs).collect(Collectors
                .toMap(DataEntityBase::getPkValue, Function.identity()));
    }

    @Override
    protected List<ErrorInfo> validate(String appId, String entityNumber, List<Object> idList) {
        // Works on a copy so ids removed by each stage do not change the caller's list.
        List<Object> validateIds = Lists.newArrayList(idList.iterator());
        // Each stage runs only on ids that passed the earlier stages, so a record is rejected by
        // at most one stage. The required-field stage can still add several messages for one id
        // when several fields fail.
        List<ErrorInfo> errorInfos = new ArrayList<>(validateIds.size());

        // 检查字段及id列表是否存在
        checkFields();
        List<ErrorInfo> idErrorInfos = checkIdList(validateIds);
        if (CollectionUtils.isNotEmpty(idErrorInfos)) {
            List<Object> errorIds = idErrorInfos.stream().map(ErrorInfo::getId).collect(Collectors.toList());
            validateIds.removeIf(errorIds::contains);
            errorInfos.addAll(idErrorInfos);
        }

        // 检查数据编辑权限
        List<ErrorInfo> notEditPermErrorInfos = checkEditPerm(entityNumber, validateIds);
        if (CollectionUtils.isNotEmpty(notEditPermErrorInfos)) {
            List<Object> errorIds = notEditPermErrorInfos.stream().map(ErrorInfo::getId).collect(Collectors.toList());
            validateIds.removeIf(errorIds::contains);
            errorInfos.addAll(notEditPermErrorInfos);
        }

        // 检查必填字段
        List<ErrorInfo> fieldRequiredErrorInfos = checkFieldRequired(validateIds);
        if (CollectionUtils.isNotEmpty(fieldRequiredErrorInfos)) {
            List<Object> errorIds = fieldRequiredErrorInfos.stream().map(ErrorInfo::getId).collect(Collectors.toList());
            validateIds.removeIf(errorIds::contains);
            errorInfos.addAll(fieldRequiredErrorInfos);
        }

        // 检查数据锁定状态
        List<ErrorInfo> lockStatusErrorInfos = checkLockStatus(validateIds);
        if (CollectionUtils.isNotEmpty(lockStatusErrorInfos)) {
            List<Object> errorIds = lockStatusErrorInfos.stream().map(ErrorInfo::getId).collect(Collectors.toList());
            validateIds.removeIf(errorIds::contains);
            errorInfos.addAll(lockStatusErrorInfos);
        }
        return errorInfos;
    }

    /**
     * Asks the permission helper once per id; ids without edit rights get an error and are dropped
     * by validate.
     */
    private List<ErrorInfo> checkEditPerm(String entityNumber, List<Object> validateIds) {
        List<ErrorInfo> errorInfos = Lists.newArrayList();
        for (Object validateId : validateIds) {
            if (!NoCodePermHelper.checkDataEditPermInNoCode(entityNumber, validateId)) {
                errorInfos.add(new ErrorInfo(validateId, "没有编辑权限，不可编辑"));
            }
        }
        return errorInfos;
    }


    @Override
    protected List<ErrorInfo> doProcess(String appId, String entityNumber, List<Object> idList) {
        // Only loaded records whose key appears in idList are updated, so ids absent from idList
        // are left untouched even though they were loaded.
        DynamicObject[] dynObjs = getToProcessDynObjs(idList);

        for (DynamicObject dynObj : dynObjs) {
            for (PendingField field : fields) {
                IDataEntityProperty property = field.getProperty();
                // The factory picks the updater from the property type; fields are applied in list
                // order, so a later entry for the same field overwrites an earlier one.
                FieldUpdater fieldUpdater = FieldUpdaterFactory.getFieldUpdater(property);
                fieldUpdater.execute(dynObj, field);
            }
        }

        // All records are saved in one operation, and its failures are translated into ErrorInfo
        // entries keyed by primary key.
        OperationResult operationResult = doUpdateDynObjs(appId, entityNumber, dynObjs, ignoreAssociation);
        return buildErrorInfo(operationResult);
    }


    private DynamicObject[] getToProcessDynObjs(List<Object> idList) {
        Collection<DynamicObject> values = id2DynObj.values();
        // idList.contains is a linear scan, so the cost grows with loaded records times listed
        // ids.
        return values.stream()
                .filter(e -> idList.contains(e.getPkValue()))
                .toArray(DynamicObject[]::new);
    }

    /**
     * Checks run in order: a missing property, then a type outside the batch-editable set, then
     * add mode on a type that cannot append.
     */
    private void checkFields() {
        for (PendingField field : fields) {
            IDataEntityProperty property = field.getProperty();
            if (Objects.isNull(property)) {
                throw new RestApiException(String.format("参数异常，字段[%s]属性为空", field.getField()));
            }
            if (notSupportBatchEdit(property)) {
                throw new RestApiException(String.format("字段[%s]不支持批量编辑", property.getDisplayName()));
            }
            if (notSupportUseAddMode(property, field.getUpdateMode())) {
                throw new RestApiException(String.format("字段[%s]不支持该更新模式", property.getDisplayName()));
            }
        }
    }

    private List<ErrorInfo> checkFieldRequired(List<Object> validateIds) {
        List<ErrorInfo> allFieldErrorInfos = Lists.newArrayList();
        for (PendingField field : fields) {
            // In update mode a required field with an empty new value fails for every remaining
            // id, since the same value would be written to all of them.
            if (field.getUpdateMode() == FieldUpdateModeEnum.update && isRequiredField(field) && isEmptyValue(field)) {
                allFieldErrorInfos.addAll(buildErrorInfo(field.getProperty().getDisplayName().toString(), validateIds));
            }else if (field.getUpdateMode() == FieldUpdateModeEnum.replace && isRequiredField(field)) {
                allFieldErrorInfos.addAll(buildReplaceErrorInfo(field.getProperty().getDisplayName().toString(), validateIds, field));
            }
        }
        return allFieldErrorInfos;
    }

    /**
     * Reads only the first value entry and expects its field value to be a String. With no entries
     * or an empty search text nothing can be replaced, so no error is raised.
     */
    private List<? extends ErrorInfo> buildReplaceErrorInfo(String fieldName, List<Object> validateIds, PendingField field) {
        List<PendingFieldValue> value = field.getValue();
        if (CollectionUtils.isEmpty(value)) {
            return new ArrayList<>(0);
        }
        PendingFieldValue pendingFieldValue = value.get(0);
        String search = pendingFieldValue.getSearch();
        String fieldValue = (String) pendingFieldValue.getFieldValue();
        if (StringUtils.isEmpty(search)) {
            return new ArrayList<>(0);
        }
        // Example: search "A", new value "", record 7 holding "A" gets an error while record 8
        // holding "B" does not. id2DynObj.get is safe here because checkIdList already removed ids
        // that were not loaded.
        return validateIds.stream().filter(id -> search.equals(id2DynObj.get(id).getString(field.getField())) && StringUtils.isEmpty(fieldValue))
                .map(id -> new ErrorInfo(id, String.format("“%s”不能为空", fieldName)))
                .collect(Collectors.toList());
    }

    private List<ErrorInfo> buildErrorInfo(String fieldName, List<Object> validateIds) {
        return validateIds.stream()
                .map(id -> new ErrorInfo(id, String.format("“%s”不能为空", fieldName)))
                .collect(Collectors.toList());
    }

    /**
     * Converted values are joined after dropping nulls. [null, null] and [""] give "" and count as
     * empty, but ["", ""] gives "," and does not.
     */
    private boolean isEmptyValue(PendingField field) {
        List<Object> fieldValues = FieldValueHelper.getConvertedFieldValues(field);
        String valueStr = fieldValues.stream().filter(Objects::nonNull)
                .map(Object::toString).collect(Collectors.joining(","));
        return StringUtils.isEmpty(valueStr);
    }

    private boolean isRequiredField(PendingField field) {
        IDataEntityProperty property = field.getProperty();
        boolean flag = false;
        if (property instanceof DynamicProperty) {
            // Only the custom values "2" and "3" make a field required; a missing or other value
            // leaves it optional.
            String fieldRequired = (String) ((DynamicProperty) property).getCustomProperty("FieldRequired");
            flag = Objects.equals("2", fieldRequired) || Objects.equals("3", fieldRequired);
            // A reference field bound to a reference table key that is not itself marked required
            // inherits the required setting of the property that key names on the owning entity.
            if (!flag && property instanceof INoCodeRefBillProp &&
                    StringUtils.isNotEmpty(((INoCodeRefBillProp) property).getRefTableKey())) {
                DynamicProperty p = (DynamicProperty) (((MainEntityType) property.getParent()).findProperty(((INoCodeRefBillProp) property).getRefTableKey()));
                fieldRequired = (String) p.getCustomProperty("FieldRequired");
                flag = Objects.equals("2", fieldRequired) || Objects.equals("3", fieldRequired);
            }
        }
        return flag;
    }

    private boolean notSupportUseAddMode(IDataEntityProperty property, FieldUpdateModeEnum updateMode) {
        // Add mode is rejected for every type except multi-select combo and multi-select
        // reference; other modes pass this check for any type.
        return !supportAddMode(property) && updateMode == FieldUpdateModeEnum.add;
    }

    private boolean supportAddMode(IDataEntityProperty property) {
        return property instanceof NoCodeMulComboProp
                || property instanceof NoCodeMulRefBillProp;
    }

    private boolean notSupportBatchEdit(IDataEntityProperty property) {
        return !supportBatchEdit(property);
    }

    private boolean supportBatchEdit(IDataEntityProperty property) {
        // Only text, decimal, combo, date-time and no-code reference properties, including their
        // subclasses, can be batch edited.
        return property instanceof TextProp
            || property instanceof DecimalProp
            || property instanceof ComboProp
            || property instanceof DateTimeProp
            || property instanceof INoCodeRefBillProp;
    }

    private List<ErrorInfo> checkIdList(List<Object> idList) {
        // The loaded map can never hold more keys than the distinct requested ids, so equal sizes
        // mean every id was found. Example: request [10, 11, 12] loads 10 and 12, so sizes 2 and 3
        // differ and the set difference reports 11.
        if (id2DynObj.size() == idList.size()) {
            return new ArrayList<>();
        }
        Set<Object> existIdList = id2DynObj.keySet();
        Set<Object> notExistIdList = Sets.newHashSet(idList);
        notExistIdList.removeAll(existIdList);
        return notExistIdList.stream().map(id -> new ErrorInfo(id, "可能已经被删除")).collect(Collectors.toList());
    }

    private List<ErrorInfo> checkLockStatus(List<Object> idList) {
        // Records without the lock status property are never treated as locked; only an exact
        // match with the LOCKED code blocks the edit.
        return idList.stream().filter(id -> {
            DynamicObject dynObj = id2DynObj.get(id);
            return Objects.nonNull(dynObj) && dynObj.containsProperty(WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY) && Objects
                    .equals(dynObj.getString(WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY), WfConsts.WfLockStatusEnum.LOCKED.getCode());
        }).map(id -> new ErrorInfo(id, "流程锁定中，不可编辑")).collect(Collectors.toList());
    }

    private static OperationResult doUpdateDynObjs(String appId, String entityNumber,
                                                   DynamicObject[] dynObjs, boolean ignoreAssociation) {
        // Turns off automatic bill numbering and batch-import mode, ignores warnings and
        // interaction prompts, and asks for strict validation, so problems come back as errors
        // instead of prompts.
        OperateOption option = OperateOption.create();
        option.setVariableValue("autogeneratebillno", String.valueOf(false));
        option.setVariableValue("currbizappid", appId);
        option.setVariableValue("ignorewarn", String.valueOf(true));
        option.setVariableValue("batchImport", String.valueOf(false));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        option.setVariableValue("strictvalidation", Boolean.TRUE.toString());
        option.setVariableValue("ignoreAssociation", String.valueOf(ignoreAssociation));
        return NoCodeOperationServiceHelper.executeOperate("save", entityNumber, dynObjs, option);
    }

    private String getSelectProperties(MainEntityType dataEntityType, List<PendingField> fields) {
        // A set removes duplicates when a field is listed twice and when a listed field is also
        // one of the fixed keys added below.
        Set<String> fieldSet = fields.stream().map(PendingField::getField).collect(Collectors.toSet());
        fieldSet.add(ID);
        // Loaded so checkLockStatus can read it without another query.
        fieldSet.add(WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY);
        // 单据编号
        if (Objects.nonNull(dataEntityType.getProperty("nocodebillnofield"))) {
            fieldSet.add("nocodebillnofield");
        }
        return String.join(",", fieldSet);
    }

    /**
     * Returns an empty list only when both the operation and its validation succeeded.
     */
    private List<ErrorInfo> buildErrorInfo(OperationResult operationResult) {
        List<ErrorInfo> resultList = Lists.newArrayList();
        if (operationResult.isSuccess() && operationResult.getValidateResult().isSuccess()) {
            return resultList;
        }
        List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
        // Without validation errors the failure lies in the operation itself, so the combined
        // error or validation info is used instead.
        if (CollectionUtils.isEmpty(validateErrors)) {
            return operationResult.getAllErrorOrValidateInfo().stream()
                    .map(e -> new ErrorInfo(e.getPkValue(), e.getMessage()))
                    .collect(Collectors.toList());
        }
        // Each validation result can hold several messages; all of them are flattened, so one
        // record can appear more than once.
        List<OperateErrorInfo> errorMessages = validateErrors.stream()
                .flatMap(e -> e.getAllErrorInfo().stream())
                .collect(Collectors.toList());

        List<ErrorInfo> list = Lists.newArrayListWithCapacity(errorMessages.size());
        errorMessages.forEach(e -> {
            ErrorInfo errorInfo = new ErrorInfo(e.getPkValue(), e.getMessage());
            list.add(errorInfo);
        });
        return list;
    }

}
