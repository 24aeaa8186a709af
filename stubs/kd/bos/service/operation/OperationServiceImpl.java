// Stand-in for the platform's operation service: runs the save operation on bills (and delete and the status operations: submit,
// unsubmit, audit, unaudit, enable, disable). Each bill is validated (fields that
// require a value and decimal fields holding no number, on the head and on entry rows; a unique bill number), gets a number from the code rule when it has
// none, gets the current user as modifier and now as modify time, and is stored; with the option
// bos_save_appendentryrows its entry rows are added after the stored ones. The result goes back as JSON, as the
// platform's service sends it.
package kd.bos.service.operation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.nocode.ext.property.NoCodeModifierProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;

public class OperationServiceImpl implements OperationService {

    /** The operation on stored bills given by primary key. */
    public String invokeOperation(String operationKey, String entityNumber, Object[] pkIds, OperateOption option) {
        MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(entityNumber);
        DynamicObject[] bills = ORM.load(type, new QFilter[]{new QFilter("id", "in", java.util.Arrays.asList(pkIds))}, null, -1);
        return invokeOperation(operationKey, bills, option);
    }

    public String invokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        if ("submit".equals(operationKey)) {
            return toJson(submit(dataEntities, result));
        }
        if (STATUS_OPS.containsKey(operationKey)) {
            return toJson(convertStatus(operationKey, dataEntities, result));
        }
        if ("delete".equals(operationKey)) {
            // 删除：按主键删除单据（连同分录行）
            for (DynamicObject bill : dataEntities) {
                ORM.delete((MainEntityType) bill.getDataEntityType(), java.util.List.of(bill.getPkValue()));
                result.getSuccessPkIds().add(bill.getPkValue());
            }
            return toJson(result);
        }
        if (!"save".equals(operationKey)) {
            result.setSuccess(false);
            result.setMessage("不支持的操作：" + operationKey);
            return toJson(result);
        }
        boolean append = "true".equals(option.getVariables().get("bos_save_appendentryrows"));
        int index = 0;
        for (DynamicObject bill : dataEntities) {
            MainEntityType type = (MainEntityType) bill.getDataEntityType();
            DynamicObject toSave = append ? withStoredEntryRows(type, bill) : bill;
            List<OperateErrorInfo> errors = new ArrayList<>();
            validateFields(toSave, toSave, errors);
            String billNo = type instanceof BillEntityType ? ((BillEntityType) type).getBillNo() : null;
            if (billNo != null && errors.isEmpty()) {
                if (isBlank(toSave.get(billNo))) {
                    toSave.set(billNo, CodeRuleServiceHelper.getNumber(type.getName(), billNo));
                } else if (!QueryServiceHelper.query(type.getName(), "id", new QFilter[]{new QFilter(billNo, "=", toSave.getString(billNo)),
                        new QFilter("id", "!=", toSave.getPkValue())}).isEmpty()) {
                    errors.add(new OperateErrorInfo(type.getName(), toSave.getPkValue(), "单据编号“" + toSave.getString(billNo) + "”已存在。"));
                }
            }
            if (errors.isEmpty()) {
                stampModified(toSave);
                ORM.save(new DynamicObject[]{toSave});
                result.getSuccessPkIds().add(toSave.getPkValue());
            } else {
                final int at = index;
                errors.forEach(e -> e.setDataEntityIndex(at));
                result.getValidateErrors().addAll(errors);
                result.setSuccess(false);
            }
            index++;
        }
        return toJson(result);
    }

    /** Submits stored bills: the bill status becomes B (submitted) and the form's deployed process starts on each. */
    private static OperationResult submit(DynamicObject[] bills, OperationResult result) {
        for (DynamicObject bill : bills) {
            MainEntityType type = (MainEntityType) bill.getDataEntityType();
            DynamicObject[] stored = ORM.load(type, new QFilter[]{new QFilter("id", "=", bill.getPkValue())}, null, 1);
            if (stored.length == 0) {
                result.getValidateErrors().add(new OperateErrorInfo(type.getName(), bill.getPkValue(), "单据不存在，请先保存。"));
                result.setSuccess(false);
                continue;
            }
            String status = type instanceof BillEntityType ? ((BillEntityType) type).getBillStatus() : null;
            if (status != null) {
                stored[0].set(status, "B");
                ORM.save(stored);
            }
            NoCodeWorkflowServiceHelper.startProcess(type.getName(), String.valueOf(bill.getPkValue()), RequestContext.get().getCurrUserId());
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        return result;
    }

    /** Status operations: the property they set, the values it must have before, and the value after. */
    private static final java.util.Map<String, String[]> STATUS_OPS = java.util.Map.of(
            "unsubmit", new String[]{"status", "B", "A"}, "audit", new String[]{"status", "B", "C"},
            "unaudit", new String[]{"status", "C", "A"}, "enable", new String[]{"enable", "0", "1"},
            "disable", new String[]{"enable", "1", "0"});

    /** Changes the bill status (or the enable field) of stored bills; a bill not in the status before is an error. */
    private static OperationResult convertStatus(String operationKey, DynamicObject[] bills, OperationResult result) {
        String[] op = STATUS_OPS.get(operationKey);
        for (DynamicObject bill : bills) {
            MainEntityType type = (MainEntityType) bill.getDataEntityType();
            String prop = "status".equals(op[0]) ? (type instanceof BillEntityType ? ((BillEntityType) type).getBillStatus() : null)
                    : (type.getProperty("enable") != null ? "enable" : null);
            DynamicObject[] stored = ORM.load(type, new QFilter[]{new QFilter("id", "=", bill.getPkValue())}, null, 1);
            String error = stored.length == 0 ? "单据不存在。" : prop == null ? "单据没有" + ("status".equals(op[0]) ? "单据状态" : "使用状态") + "字段。"
                    : !op[1].equals(stored[0].getString(prop)) ? "单据状态不符合" + operationKey + "的要求。" : null;
            if (error != null) {
                result.getValidateErrors().add(new OperateErrorInfo(type.getName(), bill.getPkValue(), error));
                result.setSuccess(false);
                continue;
            }
            stored[0].set(prop, op[2]);
            ORM.save(stored);
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        return result;
    }

    /** The stored bill with the given rows added after its entry rows (and the given head values). */
    private static DynamicObject withStoredEntryRows(MainEntityType type, DynamicObject bill) {
        DynamicObject[] stored = ORM.load(type, new QFilter[]{new QFilter("id", "=", bill.getPkValue())}, null, 1);
        if (stored.length == 0) {
            return bill;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                stored[0].getDynamicObjectCollection(p.getName()).addAll(bill.getDynamicObjectCollection(p.getName()));
            } else {
                stored[0].set(p.getName(), bill.get(p.getName()));
            }
        }
        return stored[0];
    }

    /** The save sets the modifier to the current user and the modify time to now, on new and on stored bills. */
    private static void stampModified(DynamicObject bill) {
        for (IDataEntityProperty p : bill.getDataEntityType().getProperties()) {
            if (p instanceof ModifyDateProp) {
                bill.set(p.getName(), new Date());
            } else if (p instanceof ModifierProp || p instanceof NoCodeModifierProp) {
                bill.set(p.getName(), RequestContext.get().getCurrUserId());
            }
        }
    }

    private static void validateFields(DynamicObject bill, DynamicObject entity, List<OperateErrorInfo> errors) {
        DynamicObjectType type = entity.getDataEntityType();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                entity.getDynamicObjectCollection(p.getName()).forEach(row -> validateFields(bill, row, errors));
            } else if (p instanceof FieldProp && ((FieldProp) p).isMustInput() && isBlank(entity.get(p.getName()))) {
                errors.add(new OperateErrorInfo(type.getName(), bill.getPkValue(),
                        "请填写“" + ((DynamicProperty) p).getDisplayName().getLocaleValue() + "”。"));
            } else if (p instanceof DecimalProp && entity.get(p.getName()) != null && !(entity.get(p.getName()) instanceof BigDecimal)) {
                errors.add(new OperateErrorInfo(type.getName(), bill.getPkValue(),
                        "“" + ((DynamicProperty) p).getDisplayName().getLocaleValue() + "”的值“" + entity.get(p.getName()) + "”不是数字。"));
            }
        }
    }

    private static boolean isBlank(Object value) {
        return value == null || "".equals(value) || value instanceof ILocaleString && isBlank(((ILocaleString) value).getLocaleValue());
    }

    private static String toJson(OperationResult result) {
        // keeps long ids long when read back
        return JSON.toJSONString(result, SerializerFeature.WriteClassName);
    }
}
