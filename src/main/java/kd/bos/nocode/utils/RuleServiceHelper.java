/*
 * Copies and deletes the business-rule records of forms, which are bos_nocode_rule entities linked
 * to a form by their formid field. Cloning loads every rule of the source forms in one query,
 * copies each rule without its primary key, points the copy at the mapped new form and saves all
 * copies in one batch.
 */
package kd.bos.nocode.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 表单的业务规则（bos_nocode_rule）
 */
public class RuleServiceHelper {

    private static final String RULE = "bos_nocode_rule";

    private RuleServiceHelper() {
    }

    /** 复制表单的业务规则到新表单（原表单id -> 新表单id） */
    public static void cloneRules(Map<String, String> formIdRefMap) {
        // An empty map returns before any query or save is made.
        if (formIdRefMap.isEmpty()) {
            return;
        }
        // One IN filter over all source form ids loads the rules of every form in a single call.
        DynamicObject[] rules = BusinessDataServiceHelper.load(RULE, null,
                new QFilter[]{new QFilter("formid", QCP.in, formIdRefMap.keySet())});
        List<DynamicObject> clones = new ArrayList<>(rules.length);
        for (DynamicObject rule : rules) {
            // The last argument clears the primary key, so each copy is saved as a new rule and
            // does not carry the source rule's id.
            DynamicObject clone = (DynamicObject) OrmUtils.clone(rule, false, true);
            // Looks up the new form id by the rule's own source form id, so rules of several forms
            // can be cloned in one call.
            clone.set("formid", formIdRefMap.get(rule.getString("formid")));
            clones.add(clone);
        }
        SaveServiceHelper.save(clones.toArray(new DynamicObject[0]));
    }

    /** 删除表单的全部业务规则 */
    public static void delRules(String[] formIds) {
        // Deletes the rules of all listed forms in one call. A null array fails in Arrays.asList
        // with a NullPointerException.
        DeleteServiceHelper.delete(RULE, new QFilter[]{new QFilter("formid", QCP.in, Arrays.asList(formIds))});
    }
}
