/*
 * Holds an interface node's request body, keeping the json text and the form parameter list side
 * by side; nothing here chooses between them by enctype.
 */
package kd.bos.nocode.ext.metadata.wf.info;

import java.util.ArrayList;
import java.util.List;

/**
 * 接口节点的请求体：json 文本或表单参数（enctype 为 json 或 formData）
 */
public class RequestBody {

    private String enctype;
    private String json;
    /**
     * Starts as an empty list, so getFormData is non-null unless null is set.
     */
    private List<ParameterSetting> formData = new ArrayList<>();

    public String getEnctype() {
        return enctype;
    }

    public void setEnctype(String enctype) {
        this.enctype = enctype;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public List<ParameterSetting> getFormData() {
        return formData;
    }

    public void setFormData(List<ParameterSetting> formData) {
        this.formData = formData;
    }
}
