// Stand-in for the platform's kd.bos.metadata.form.control.FieldAp: the control of a field (linked by the field's id).
package kd.bos.metadata.form.control;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<Object> {

    private String fieldId;
    private Field<?> field;

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    /** The field itself, kept in the entity metadata. */
    @JSONField(serialize = false, deserialize = false)
    public Field<?> getField() {
        return field;
    }

    public void setField(Field<?> field) {
        this.field = field;
    }
}
