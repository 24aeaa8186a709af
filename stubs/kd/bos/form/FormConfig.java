// Stand-in for the platform's kd.bos.form.FormConfig: the runtime config of a form.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {

    private String entityTypeId;
    private LocaleString caption;
    private int ruleCount;

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public int getRuleCount() {
        return ruleCount;
    }

    public void setRuleCount(int ruleCount) {
        this.ruleCount = ruleCount;
    }
}
