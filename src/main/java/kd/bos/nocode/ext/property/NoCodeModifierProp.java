/*
 * Modifier field whose default value on new data is the id of the user in the current request
 * context.
 */
package kd.bos.nocode.ext.property;

import kd.bos.context.RequestContext;

/**
 * 无代码修改人字段：引用最后修改数据的用户（bos_user）
 */
public class NoCodeModifierProp extends NoCodeRefBillProp {

    /** 新数据的修改人为当前用户 */
    @Override
    public Object getDefaultValue() {
        return RequestContext.get().getCurrUserId();
    }
}
