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
    private String visible = "true";
    private String number;
    private LocaleString caption;
    private LocaleString description;
    private Short seq = 0;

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

    /** "true" or "false". */
    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    /** The order among the menus of one parent. */
    public Short getSeq() {
        return seq;
    }

    public void setSeq(Short seq) {
        this.seq = seq;
    }
}
