/*
 * Holds the design-time settings of a business button on a form: the operation it runs, the
 * process model ids it triggers directly or after input, display options, and an optional enabling
 * condition. FormMetadataUtils.getBizButtonsRuntimeMeta reads these controls from form metadata in
 * index order. createControl turns one of them into the small map sent to the front end.
 * EnableFilter pairs an on/off flag with condition rows of the workflow FilterItem type.
 */
package kd.bos.nocode.ext.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;
import kd.bos.nocode.ext.metadata.wf.info.FilterItem;

/**
 * 表单业务按钮
 */
public class NoCodeBizButtonAp extends ControlAp {

    /**
     * Id of the operation the button runs; createControl passes it to the front end.
     */
    private String operationType;
    /** 触发的流程（流程模型id） */
    private String triggerProcess;
    private String icon;
    private boolean secondConfirm;
    private boolean controlLoading;
    private EnableFilter enableFilter;
    /** 录入后触发的流程（JSON，value 为流程模型id） */
    private String triggerProcessAfterInput;
    /** 录入的表单与内容 */
    private String inputForm;
    /**
     * Plain text paired with inputForm; this class parses neither of them.
     */
    private String inputContent;

    public String getTriggerProcessAfterInput() {
        return triggerProcessAfterInput;
    }

    public void setTriggerProcessAfterInput(String triggerProcessAfterInput) {
        this.triggerProcessAfterInput = triggerProcessAfterInput;
    }

    public String getInputForm() {
        return inputForm;
    }

    public void setInputForm(String inputForm) {
        this.inputForm = inputForm;
    }

    public String getInputContent() {
        return inputContent;
    }

    public void setInputContent(String inputContent) {
        this.inputContent = inputContent;
    }

    /** 点击后是否显示加载中 */
    public boolean isControlLoading() {
        return controlLoading;
    }

    public void setControlLoading(boolean controlLoading) {
        this.controlLoading = controlLoading;
    }

    /** 按钮可用条件 */
    public EnableFilter getEnableFilter() {
        return enableFilter;
    }

    public void setEnableFilter(EnableFilter enableFilter) {
        this.enableFilter = enableFilter;
    }

    public String getTriggerProcess() {
        return triggerProcess;
    }

    public void setTriggerProcess(String triggerProcess) {
        this.triggerProcess = triggerProcess;
    }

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
        // The map holds only id, key, name, operationType, icon and secondConfirm, in that order
        // because it is a LinkedHashMap. The trigger processes, input settings, loading flag and
        // enable filter are left out.
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", getId());
        control.put("key", getKey());
        control.put("name", getName());
        control.put("operationType", operationType);
        control.put("icon", icon);
        control.put("secondConfirm", secondConfirm);
        return control;
    }

    /** 按钮可用条件：是否启用及条件行 */
    public static class EnableFilter {
        private boolean enable;
        /**
         * The rows use the workflow FilterItem, which has a single Object value, not the
         * entity-filter FilterItem, which has a typed value list.
         */
        private List<FilterItem> value;

        public boolean isEnable() {
            return enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }

        public List<FilterItem> getValue() {
            return value;
        }

        public void setValue(List<FilterItem> value) {
            this.value = value;
        }
    }
}
