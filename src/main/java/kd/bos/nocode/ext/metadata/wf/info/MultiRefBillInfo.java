/*
 * Recognises and decodes a field-assignment expression that stores a form id, a property name and
 * a value as JSON after a fixed prefix.
 */
package kd.bos.nocode.ext.metadata.wf.info;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

/**
 * 按多条记录新增单据时，取每条记录某字段值的赋值：编码为 "multiRefBillInfo:" 加 {formId, propertyName, value} 的 json
 */
public class MultiRefBillInfo {

    private static final String PREFIX = "multiRefBillInfo:";

    private String formId;
    private String propertyName;
    private String value;

    /**
     * The prefix test is case-sensitive and null-safe, so isInfo(null) is false.
     */
    public static boolean isInfo(String expression) {
        return expression != null && expression.startsWith(PREFIX);
    }

    /** 解码；不是或不合格式时为 null */
    public static MultiRefBillInfo decodeMultiRefBillInfo(String expression) {
        if (!isInfo(expression)) {
            return null;
        }
        try {
            // Only the text after the prefix is parsed; for example,
            // multiRefBillInfo:{"formId":"f","propertyName":"p","value":"v"} fills all three
            // fields. Keys missing from the JSON leave their fields null.
            return JSON.parseObject(expression.substring(PREFIX.length()), MultiRefBillInfo.class);
        } catch (JSONException e) {
            return null;
        }
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
