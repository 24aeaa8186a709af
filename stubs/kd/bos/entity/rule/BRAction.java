// Stand-in for the platform's kd.bos.entity.rule.BRAction: an action of a business rule, given its parameters, run on rows.
package kd.bos.entity.rule;

import java.util.Map;

public abstract class BRAction {

    public void setParameter(Map<String, Object> param) {
    }

    public abstract void execute(BRExecuteContext executeContext);
}
