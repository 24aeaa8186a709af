package kd.bos.nocode.utils;

import java.util.Arrays;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 表单的业务规则（bos_nocode_rule）
 */
public class RuleServiceHelper {

    private static final String RULE = "bos_nocode_rule";

    private RuleServiceHelper() {
    }

    /** 删除表单的全部业务规则 */
    public static void delRules(String[] formIds) {
        DeleteServiceHelper.delete(RULE, new QFilter[]{new QFilter("formid", QCP.in, Arrays.asList(formIds))});
    }
}
