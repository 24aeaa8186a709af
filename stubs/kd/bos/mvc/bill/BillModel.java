// Stand-in for the platform's bill model (kd.bos.mvc.bill): creates a new bill with its fields' defaults (a no-code field's
// default worked out by the by-name NoCodeDefValueCalculatorService) or loads a stored one (from the ORM stand-in), then runs
// the caller's initializer on it; a value set through the model runs the form's business rules it raises.
package kd.bos.mvc.bill;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.rule.BizRuleEngine;
import kd.bos.entity.rule.EntityBR;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;

public class BillModel implements IBillModel {

    private final MainEntityType type;
    private final Map<String, Object> contextVariables = new HashMap<>();
    private DynamicObject dataEntity;
    private List<EntityBR> rules;

    public BillModel(MainEntityType type) {
        this.type = type;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public void beginInit() {
        // the stand-in fires no change events
    }

    @Override
    public void endInit() {
        // the stand-in fires no change events
    }

    @Override
    public void createNewData() {
        // This stub fills only the create-date stamp and the field defaults, adds no entry rows
        // and fires no events; the platform's model also creates an entry's default rows and
        // raises its creation events.
        dataEntity = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof CreateDateProp) {
                dataEntity.set(p.getName(), new Date());
            } else if (p instanceof FieldProp && ((FieldProp) p).getDefValue() != null) {
                Object defValue = ((FieldProp) p).getDefValue();
                if (p.getClass().getName().startsWith("kd.bos.nocode.")) {
                    defValue = DispatchServiceHelper.invokeBOSService(null, "NoCodeDefValueCalculatorService", "getValue", this, dataEntity, p, 0, defValue);
                }
                dataEntity.set(p.getName(), defValue);
            }
        }
    }

    @Override
    public void createNewData(Object newEntity, Supplier<OperationResult> initializer) {
        dataEntity = (DynamicObject) newEntity;
        initialize(initializer);
    }

    @Override
    public void load(Object pkId, Supplier<OperationResult> initializer) {
        DynamicObject[] found = ORM.load(type, new QFilter[]{new QFilter("id", "=", pkId)}, null, 1);
        if (found.length == 0) {
            throw new KDBizException("数据不存在：" + type.getName() + " " + pkId);
        }
        dataEntity = found[0];
        if (Boolean.TRUE.equals(contextVariables.get("MODEL_INIT_LOADHEADONLY"))) {
            type.getProperties().stream().filter(p -> p instanceof EntryProp)
                    .forEach(p -> dataEntity.getDynamicObjectCollection(p.getName()).clear());
        }
        initialize(initializer);
    }

    private void initialize(Supplier<OperationResult> initializer) {
        OperationResult result = initializer.get();
        if (result != null && !result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // This stub ignores includeEntry and returns the same entity as getDataEntity(), with
        // whatever entries load or createNewData gave it; on the platform, passing true makes sure
        // the entry rows are in the entity.
        return dataEntity;
    }

    @Override
    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    /** A property of the bill or of one of its entries. */
    @Override
    public IDataEntityProperty getProperty(String name) {
        IDataEntityProperty prop = type.getProperty(name);
        for (IDataEntityProperty p : type.getProperties()) {
            if (prop == null && p instanceof EntryProp) {
                prop = ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(name);
            }
        }
        return prop;
    }

    /** The row holding the property: the bill, or the entry row at rowIndex. */
    private DynamicObject row(IDataEntityProperty prop, int rowIndex) {
        IDataEntityType owner = prop.getParent();
        if (owner == null || owner == dataEntity.getDataEntityType()) {
            return dataEntity;
        }
        return dataEntity.getDynamicObjectCollection(owner.getName()).get(rowIndex);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        IDataEntityProperty prop = getProperty(name);
        return prop == null ? null : row(prop, rowIndex).get(name);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex, int parentRowIndex) {
        // This stub ignores parentRowIndex, because row() resolves only the bill or a first-level
        // entry row; on the platform, that index picks the parent entry row of a subentry field.
        row(getProperty(name), rowIndex).set(name, value);
        if (rules == null) {
            rules = BizRuleEngine.rules(type.getName());
        }
        BizRuleEngine.raise(this, rules, getProperty(name), rowIndex);
    }

    @Override
    public void putContextVariable(String name, Object value) {
        contextVariables.put(name, value);
    }

    @Override
    public void removeContextVariable(String name) {
        contextVariables.remove(name);
    }

    @Override
    public Object getService(Class<?> serviceType) {
        // This stub gives null for every service type; the platform's model returns the services
        // it holds.
        return null;
    }

    @Override
    public void clearNoDataRow() {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(p.getName());
                rows.removeIf(row -> row.getDataEntityType().getProperties().stream()
                        .filter(f -> f instanceof FieldProp && !(f instanceof BooleanProp) && f != row.getDataEntityType().getPrimaryKey())
                        .allMatch(f -> isEmpty(row.get(f.getName()), ((DynamicProperty) f).getDefaultValue())));
            }
        }
    }

    private static boolean isEmpty(Object value, Object defaultValue) {
        return value == null || "".equals(value) || value.equals(defaultValue)
                || value instanceof ILocaleString && (((ILocaleString) value).getLocaleValue() == null || ((ILocaleString) value).getLocaleValue().isEmpty());
    }
}
