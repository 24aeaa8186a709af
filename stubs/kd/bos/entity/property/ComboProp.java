// Stand-in for the platform's kd.bos.entity.property.ComboProp: a drop-down field holding the chosen item's value as text.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class ComboProp extends FieldProp implements ISimpleProperty {

    @Override
    public String getColumnType() {
        return "text";
    }

    @Override
    public Object convert(Object value) {
        return value == null || value instanceof String ? value : value.toString();
    }
}
