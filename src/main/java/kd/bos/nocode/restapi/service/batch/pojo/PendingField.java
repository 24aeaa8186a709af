/*
 * Serializable holder for one field that is waiting to be written: the field's name, its list of
 * PendingFieldValue entries, the resolved IDataEntityProperty metadata and a FieldUpdateModeEnum
 * saying how the values apply. Every member is a plain getter or setter with no checks, so any of
 * them may be null until a caller sets it. toString prints every instance field through
 * reflection, which makes the text follow field additions without edits here.
 */
package kd.bos.nocode.restapi.service.batch.pojo;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class PendingField implements Serializable {

    private String field;

    private List<PendingFieldValue> value;

    private IDataEntityProperty property;

    private FieldUpdateModeEnum updateMode;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public List<PendingFieldValue> getValue() {
        return value;
    }

    public void setValue(List<PendingFieldValue> value) {
        this.value = value;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public void setProperty(IDataEntityProperty property) {
        this.property = property;
    }

    public FieldUpdateModeEnum getUpdateMode() {
        return updateMode;
    }

    public void setUpdateMode(FieldUpdateModeEnum updateMode) {
        this.updateMode = updateMode;
    }

    @Override
    public String toString() {
        // reflectionToString reads each declared field, so the text includes the property object's
        // own toString and the whole value list.
        return ToStringBuilder.reflectionToString(this);
    }
}
