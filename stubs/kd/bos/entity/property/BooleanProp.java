// Stand-in for the platform's kd.bos.entity.property.BooleanProp: a yes/no field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class BooleanProp extends FieldProp implements ISimpleProperty {

    @Override
    public String getColumnType() {
        return "boolean";
    }

    private Boolean defaultValue = Boolean.FALSE;

    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }

    /** The value of a new entity (entities.json: "kd.bos.entity.property.BooleanProp defaultValue=true"). */
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = Boolean.valueOf(defaultValue);
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Boolean) {
            return value == null ? Boolean.FALSE : value;
        }
        String s = value.toString();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }
}
