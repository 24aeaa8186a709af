// Stand-in for the platform's kd.bos.entity.property.TextProp: a text field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class TextProp extends FieldProp implements ISimpleProperty {

    @Override
    public String getColumnType() {
        return "text";
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
            // a referenced object is kept by its id
            return String.valueOf(((kd.bos.dataentity.entity.DynamicObject) value).getPkValue());
        }
        return value == null || value instanceof String ? value : value.toString();
    }
}
