// Stand-in for the platform's kd.bos.entity.devportal.AppMenuElement: a menu of an app (the form it opens, its parameters).
package kd.bos.entity.devportal;

public class AppMenuElement {

    private String id;
    private String formId;
    private String params;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /** JSON of the menu's parameters (image…). */
    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }
}
