/*
 * Single reference property that changes only the default value, reading the user id from
 * RequestContext on each call.
 */
package kd.bos.nocode.ext.property;

import kd.bos.context.RequestContext;

/**
 * 无代码创建人字段：引用创建数据的用户（bos_user）
 */
public class NoCodeCreatorProp extends NoCodeRefBillProp {

    /** 新数据的创建人为当前用户 */
    @Override
    public Object getDefaultValue() {
        return RequestContext.get().getCurrUserId();
    }
}
