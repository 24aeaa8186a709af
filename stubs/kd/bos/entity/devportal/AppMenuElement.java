// Stand-in for the platform's kd.bos.entity.devportal.AppMenuElement: a menu of an app's designer metadata.
package kd.bos.entity.devportal;

import kd.bos.dataentity.entity.LocaleString;

public class AppMenuElement {

    private String id;
    private String formId;
    private String formNumber;
    private LocaleString name;
    private String parameter;
    private String parentId;
    private String menuType;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFormNumber() {
        return formNumber;
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** The menu's settings (JSON), e.g. its image. */
    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /** "custom" for a menu without a form of its own. */
    public String getMenuType() {
        return menuType;
    }

    public void setMenuType(String menuType) {
        this.menuType = menuType;
    }
}
