/*
 * Text property that adds one password flag, false unless set; nothing in this class acts on it.
 */
package kd.bos.nocode.ext.property;

import kd.bos.entity.property.TextProp;

/**
 * 无代码文本字段
 */
public class NoCodeTextProp extends TextProp {

    /** 是否密码字段（不参与搜索，统计为是否填写） */
    private boolean password;

    public boolean isPassword() {
        return password;
    }

    public void setPassword(boolean password) {
        this.password = password;
    }
}
