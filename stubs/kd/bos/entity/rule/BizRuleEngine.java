// Stand-in for the platform's business-rule engine: runs a form's saved rules (runtime metadata "Rule") on a bill: for each
// enabled rule whose condition holds, each action class is made by name, given its parameters and run on the rule's rows.
// Conditions: "<field> <> null" / "<field> <> ''" joined by "and".
package kd.bos.entity.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.bill.BillModel;

public class BizRuleEngine {

    private BizRuleEngine() {
    }

    public static void execute(String formId, DynamicObject bill) {
        String data = MetadataDao.loadRuntimeFormMeta(formId, RuntimeMetaType.Rule);
        if (data == null) {
            return;
        }
        BillModel model = new BillModel((MainEntityType) bill.getDataEntityType());
        model.createNewData(bill, () -> null);
        for (EntityBR entityBR : JSON.parseArray(data, EntityBR.class)) {
            List<RowDataEntity> rows = new ArrayList<>();
            if (entityBR.getKey().equalsIgnoreCase(bill.getDataEntityType().getName())) {
                rows.add(new RowDataEntity(0, bill));
            } else {
                DynamicObjectCollection entry = bill.getDynamicObjectCollection(entityBR.getKey());
                for (int i = 0; i < entry.size(); i++) {
                    rows.add(new RowDataEntity(i, entry.get(i)));
                }
            }
            for (BR br : entityBR.getRules()) {
                List<RowDataEntity> passed = new ArrayList<>();
                rows.stream().filter(r -> br.isEnabled() && holds(br.getPreCondition(), r.getDataEntity())).forEach(passed::add);
                for (Map<String, Object> action : br.getTrueActions()) {
                    run(action, new BRExecuteContext(model, passed));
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
