// Stand-in for the platform's business-rule engine: a field value changed in a bill model raises the form's saved rules
// (runtime metadata "Rule") whose actions depend on that field: for each enabled one whose condition holds on the changed
// row, each action class is made by name, given its parameters and run on that row.
// Conditions: "<field> <> null" / "<field> <> ''" joined by "and".
package kd.bos.entity.rule;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.metadata.dao.MetadataDao;

public class BizRuleEngine {

    private BizRuleEngine() {
    }

    /** The form's saved rules (none: an empty list), read once by a model for the values set through it. */
    public static List<EntityBR> rules(String formId) {
        String data = MetadataDao.loadRuntimeFormMeta(formId, RuntimeMetaType.Rule);
        return data == null ? List.of() : JSON.parseArray(data, EntityBR.class);
    }

    @SuppressWarnings("unchecked")
    public static void raise(IDataModel model, List<EntityBR> rules, IDataEntityProperty changed, int rowIndex) {
        if (rules.isEmpty() || changed == null) {
            return;
        }
        DynamicObject bill = model.getDataEntity();
        IDataEntityType owner = changed.getParent();
        DynamicObject row = owner == null || owner == bill.getDataEntityType() ? bill
                : bill.getDynamicObjectCollection(owner.getName()).get(rowIndex);
        List<RowDataEntity> rows = List.of(new RowDataEntity(rowIndex, row));
        for (EntityBR entityBR : rules) {
            if (!entityBR.getKey().equalsIgnoreCase(row.getDataEntityType().getName())) {
                continue;
            }
            for (BR br : entityBR.getRules()) {
                if (!br.isEnabled() || !holds(br.getPreCondition(), row)) {
                    continue;
                }
                for (Map<String, Object> action : br.getTrueActions()) {
                    Collection<Object> dependencies = (Collection<Object>) action.getOrDefault("dependencyFields", List.of());
                    if (dependencies.contains(changed.getName())) {
                        run(action, new BRExecuteContext(model, rows));
                    }
                }
            }
        }
    }

    private static void run(Map<String, Object> action, BRExecuteContext context) {
        if (context.getDataEntities().isEmpty()) {
            return;
        }
        try {
            BRAction brAction = (BRAction) Class.forName((String) action.get("class")).getDeclaredConstructor().newInstance();
            brAction.setParameter(action);
            brAction.execute(context);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("rule action " + action.get("class"), e);
        }
    }

    private static boolean holds(String condition, DynamicObject row) {
        if (condition == null || condition.trim().isEmpty()) {
            return true;
        }
        for (String part : condition.split("(?i)\\s+and\\s+")) {
            String[] sides = part.split("<>");
            if (sides.length != 2) {
                throw new IllegalArgumentException("unsupported rule condition: " + condition);
            }
            Object value = row.get(sides[0].trim());
            String other = sides[1].trim();
            if ("null".equalsIgnoreCase(other) ? value == null : "''".equals(other) && "".equals(value)) {
                return false;
            }
        }
        return true;
    }
}
