// Stand-in for the platform's kd.bos.entity.property.ComboProp: a field whose value is one of its items.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {

    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    @Override
    public String getDbType() {
        return "varchar(100)";
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }
}
