/*
 * Copies field values from referenced records onto fields of the rows a business rule is running
 * on. setParameter or the setters fill `expression` and `onlyEmptyRow`. Each `expression` entry
 * maps `sourceField` ("refField.childField") to `targetField`. execute takes the ref property from
 * the first entry, builds one comma list of child field names and, for each row whose ref value is
 * not blank, loads the referenced records. takeRefPropValue then writes each mapping through the
 * model, with getSrcValue choosing raw or formatted values and canTakeValue applying
 * `onlyEmptyRow`.
 */
package kd.bos.nocode.entity.rule;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.rule.BRAction;
import kd.bos.entity.rule.BRExecuteContext;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.handle.PropertyHandle;
import kd.bos.nocode.restapi.handle.PropertyHandleFactory;

/**
 * 携带基础资料上的属性值
 *
 */
public class TakeRefBillPropertyAction extends BRAction {

    /**
     * Key under which each expression entry stores its dotted source path, such as
     * "customer.name".
     */
    private static final String SOURCE_FIELD = "sourceField";

    private static final Log log = LogFactory.getLog(TakeRefBillPropertyAction.class);

    /**
     * Each entry holds SOURCE_FIELD and "targetField"; execute reads the first entry, so the list
     * must not be empty.
     */
    private List<Map<String, Object>> expression;

    /**
     * When true, canTakeValue lets the target's comparator decide whether the current value may be
     * replaced.
     */
    private boolean onlyEmptyRow;

    public void setParameter(Map<String, Object> param) {
        this.expression = (List<Map<String, Object>>)param.get("expression");
        // The Boolean is unboxed, so the parameter map must contain "onlyEmptyRow".
        this.onlyEmptyRow = (Boolean) param.get("onlyEmptyRow");
    }

    @SimplePropertyAttribute
    public boolean getOnlyEmptyRow() {
        return this.onlyEmptyRow;
    }

    public void setOnlyEmptyRow(boolean onlyEmptyRow) {
        this.onlyEmptyRow = onlyEmptyRow;
    }

    @SimplePropertyAttribute
    public List<Map<String, Object>> getExpression() {
        return this.expression;
    }

    public void setExpression(List<Map<String, Object>> expression) {
        this.expression = expression;
    }

    @Override
    public void execute(BRExecuteContext executeContext) {
        if (executeContext.getDataEntities() == null || executeContext.getDataEntities().isEmpty()) {
            return;
        }
        //获取基础资料字段
        Map<String, Object> firstParam = expression.get(0);
        String srcFullPropName = (String)firstParam.get(SOURCE_FIELD);
        // Only the first entry's prefix selects the ref property used to load data for every row,
        // so all entries are expected to share it; "customer.name" gives "customer".
        String[] arr = srcFullPropName.split("\\.");
        String refBillPropName = arr[0];
        INoCodeRefBillProp refBillProp = (INoCodeRefBillProp) executeContext.getModel().getProperty(refBillPropName);

        //拼接基础资料待加载的字段数据
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> parameter : expression) {
            String srcPropName = (String)parameter.get(SOURCE_FIELD);
            String[] split = srcPropName.split("\\.");
            // The last path segment is the field name on the referenced record; entries
            // "customer.name" and "customer.phone" give refFields "name,phone".
            String propName = split[split.length - 1];
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(propName);
        }
        String refFields = sb.toString();

        //取基础资料数据填充到目标字段
        for (RowDataEntity row : executeContext.getDataEntities()) {
            DynamicObjectType entityType = row.getDataEntity().getDynamicObjectType();
            // Binding a RowDataModel to this row's data entity lets getValue read the row's own
            // fields, whether header or entry row.
            RowDataModel rowDataModel = new RowDataModel(entityType.getName(), executeContext.getModel());
            rowDataModel.setRowContext(row.getDataEntity());
            // The ref field value is a key string; rows where it is blank are skipped and their
            // targets keep their values.
            String sPks = (String) rowDataModel.getValue(refBillPropName);
            if (StringUtils.isBlank(sPks)) {
                continue;
            }

            //加载基础资料数据
            DynamicObject[] refDynObjs = refBillProp.loadRefBillObjects(sPks, refFields);
            if (refDynObjs == null || refDynObjs.length == 0) {
                continue;
            }
            // Only the first loaded record supplies values, even if several come back.
            DynamicObject refDynObj = refDynObjs[0];
            for (Map<String, Object> parameter : expression) {
                takeRefPropValue(parameter, executeContext, row, rowDataModel, refDynObj, entityType);
            }
        }
    }

    //基础资料上取数并填充到目标字段
    private void takeRefPropValue(Map<String, Object> parameter, BRExecuteContext executeContext, RowDataEntity row, RowDataModel rowDataModel, DynamicObject refDynObj, DynamicObjectType entityType) {

        IDataModel model = executeContext.getModel();
        String srcFullPropName = (String)parameter.get(SOURCE_FIELD);
        // The ref property is looked up again per entry, and the child name is the second segment,
        // so paths are expected in the form "ref.child".
        String[] arr = srcFullPropName.split("\\.");
        IDataEntityProperty srcProp = model.getProperty(arr[0]);
        String childPropName = arr[1];
        String targetFieldKey = (String)parameter.get("targetField");
        // Entries whose source is not a ref-bill property, or whose target field is not in the
        // model, are ignored without error.
        if (!(srcProp instanceof INoCodeRefBillProp)) {
            return;
        }
        if (model.getProperty(targetFieldKey) == null) {
            return;
        }
        IDataEntityProperty targetProp = model.getProperty(targetFieldKey);
        // The target must belong to the same entity as the row being processed; otherwise a
        // localized business exception stops the rule.
        if (!StringUtils.equals(targetProp.getParent().getName(), entityType.getName())) {
            throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”的实体服务规则出错：“%2$s”不是本实体上的字段，不能携带表单属性值过去", "TakeBasePropertyAction_0",
                    "bos-entity-business", new Object[0]), entityType.getDisplayName().toString(), ((DynamicProperty)targetProp).getDisplayName().toString()));
        }
        // The child field is looked up on the loaded record's own type; if it is absent the entry
        // is skipped.
        IDataEntityProperty childProp = (IDataEntityProperty)refDynObj.getDataEntityType().getProperties().get(childPropName);
        if (childProp == null) {
            return;
        }
        if (!canTakeValue(rowDataModel, targetProp, getOnlyEmptyRow())) {
            return;
        }
        Object value = getSrcValue(childProp, targetProp, refDynObj);
        try {
            // Object values are written as their primary key, and the row and parent row indexes
            // place the write on this row's position.
            if (value instanceof DynamicObject) {
                model.setValue(targetFieldKey, ((DynamicObject)value).getPkValue(), row.getRowIndex(), row.getParentRowIndex());
            } else {
                model.setValue(targetFieldKey, value, row.getRowIndex(), row.getParentRowIndex());
            }
        } catch (Exception e) {
            // A failure on one target is only logged, so the remaining entries still run.
            log.warn(e);
        }
    }

    //获取基准资料上的数据值
    private Object getSrcValue(IDataEntityProperty srcProp, IDataEntityProperty targetProp, DynamicObject refDynObj) {
        Object value = srcProp.getValue(refDynObj);
        // When the target's property class equals or is a superclass of the source's, the raw
        // value is returned unchanged.
        if (targetProp.getClass().isAssignableFrom(srcProp.getClass())) {
            return value;
        }
        // 目标字段为文本字段，基准资料上是值或属性值情况下取格式化
        if (targetProp instanceof TextProp) {
            // For a text target the source's handler formats the record's value as a string; if no
            // handler exists the raw value is returned.
            PropertyHandle propertyHandle = PropertyHandleFactory.getPropertyHandle("$", srcProp);
            if (propertyHandle != null) {
                return propertyHandle.formatStringValue(refDynObj);
            }
        }
        return value;
    }

    private boolean canTakeValue(RowDataModel rowDataModel, IDataEntityProperty targetProp, boolean onlyEmptyRow) {
        if (!onlyEmptyRow) {
            return true;
        }
        // Targets that are not IValidatorHanlder are always written, even with onlyEmptyRow set.
        if (!(targetProp instanceof IValidatorHanlder)) {
            return true;
        }
        // The current value, reduced to its primary key for object values, goes to the target's
        // comparator, whose result decides whether to write.
        Object oldValue = rowDataModel.getValue(targetProp.getName());
        if (oldValue instanceof DynamicObject) {
            oldValue = ((DynamicObject)oldValue).getPkValue();
        }
        return ((IValidatorHanlder)targetProp).getValueComparator().compareValue(oldValue);
    }

    @Override
    public String toString() {
        // String form shows only the expression list.
        return "" + this.expression;
    }
}
