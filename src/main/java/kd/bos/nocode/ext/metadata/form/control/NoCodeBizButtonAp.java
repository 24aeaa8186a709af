package kd.bos.nocode.ext.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

/**
 * 表单业务按钮
 */
public class NoCodeBizButtonAp extends ControlAp {

    private String operationType;
    private String icon;
    private boolean secondConfirm;

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean isSecondConfirm() {
        return secondConfirm;
    }

    public void setSecondConfirm(boolean secondConfirm) {
        this.secondConfirm = secondConfirm;
    }

    /**
     * 前端使用的按钮控件描述
     */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", getId());
        control.put("key", getKey());
        control.put("name", getName());
        control.put("operationType", operationType);
        control.put("icon", icon);
        control.put("secondConfirm", secondConfirm);
        return control;
    }
}
