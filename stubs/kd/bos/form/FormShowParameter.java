// Stand-in for the platform's kd.bos.form.FormShowParameter: which form to show (formId) and how.
package kd.bos.form;

import java.util.Map;

import kd.bos.mvc.bill.BillView;

public class FormShowParameter {

    private String formId;

    public static FormShowParameter createFormShowParameter(Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.formId = (String) params.get("formId");
        return parameter;
    }

    public String getFormId() {
        return formId;
    }

    /** A hidden view of the form for the web API (not shown to anyone). */
    public IFormView createViewForWebApi() {
        return new BillView();
    }
}
