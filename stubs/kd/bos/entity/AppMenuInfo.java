// Stand-in for the platform's kd.bos.entity.AppMenuInfo: a menu of an app at run time.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppMenuInfo {

    private String formId;
    private LocaleString name;
    private String menuType;
    private String params;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getMenuType() {
        return menuType;
    }

    public void setMenuType(String menuType) {
        this.menuType = menuType;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }
}
