// Stand-in for the platform's operation service: runs the save operation on bills. Each bill is validated (fields that
// require a value, on the head and on entry rows; a unique bill number), gets a number from the code rule when it has
// none, and is stored; with the option bos_save_appendentryrows its entry rows are added after the stored ones. The
// result goes back as JSON, as the platform's service sends it.
package kd.bos.service.operation;

import java.util.ArrayList;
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
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;

public class OperationServiceImpl implements OperationService {

    public String invokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        if ("submit".equals(operationKey)) {
            return toJson(submit(dataEntities, result));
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
            validateMustInput(toSave, toSave, errors);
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

    private static void validateMustInput(DynamicObject bill, DynamicObject entity, List<OperateErrorInfo> errors) {
        DynamicObjectType type = entity.getDataEntityType();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                entity.getDynamicObjectCollection(p.getName()).forEach(row -> validateMustInput(bill, row, errors));
            } else if (p instanceof FieldProp && ((FieldProp) p).isMustInput() && isBlank(entity.get(p.getName()))) {
                errors.add(new OperateErrorInfo(type.getName(), bill.getPkValue(),
                        "请填写“" + ((DynamicProperty) p).getDisplayName().getLocaleValue() + "”。"));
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
