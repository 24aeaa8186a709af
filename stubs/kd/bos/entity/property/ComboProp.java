// Stand-in for the platform's kd.bos.entity.property.ComboProp: a drop-down field holding the chosen item's value as text.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp implements ISimpleProperty {

    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    @Override
    public String getColumnType() {
        return "varchar(100)";
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }

    @Override
    public Object convert(Object value) {
        return value == null || value instanceof String ? value : value.toString();
    }

    /** The caption of the item with the value (null if none). */
    public String getItemByName(String value) {
        return getComboItems().stream().filter(i -> i.getValue().equals(value)).findFirst()
                .map(i -> i.getName() == null ? null : i.getName().getLocaleValue()).orElse(null);
    }
}
