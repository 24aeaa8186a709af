/*
 * Mutable, serializable holder for one pending field value; in replace mode, search holds the text
 * to be replaced, and both fields are null until set.
 */
package kd.bos.nocode.restapi.service.batch.pojo;

import java.io.Serializable;

/**
 * 待更新字段的一个值；替换模式下 search 为被替换的文本
 */
public class PendingFieldValue implements Serializable {

    private Object fieldValue;

    private String search;

    public Object getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(Object fieldValue) {
        this.fieldValue = fieldValue;
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }
}
