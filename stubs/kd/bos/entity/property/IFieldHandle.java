// Stand-in for the platform's kd.bos.entity.property.IFieldHandle: a field's list-filter, import and export handling.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;

public interface IFieldHandle {

    boolean isImportable();

    boolean isExportable();

    default List<FilterField> createFilterFields(MainEntityType mainType) {
        List<FilterField> list = new ArrayList<>(1);
        list.add(FilterField.of((IDataEntityProperty) this));
        return list;
    }

    default FilterField createFilterField(MainEntityType mainType, String fieldName) {
        return fieldName.equalsIgnoreCase(((IDataEntityProperty) this).getName()) ? FilterField.of((IDataEntityProperty) this) : null;
    }

    /** text, number, date, enum */
    default String getFilterControlType() {
        if (this instanceof ComboProp) {
            return "enum";
        }
        if (this instanceof DecimalProp || this instanceof IntegerProp || this instanceof LongProp) {
            return "number";
        }
        if (this instanceof DateTimeProp) {
            return "date";
        }
        return "text";
    }
}
