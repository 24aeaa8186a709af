// Stand-in for the platform's kd.bos.entity.filter.FilterField: a field a list can filter on.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;

public class FilterField {
    private final LocaleString caption;
    private final String fieldName;
    private String fullFieldName;
    private IDataEntityProperty fieldProp;
    private IDataEntityProperty srcFieldProp;
    private String baseDataFilterControlType;

    public FilterField(LocaleString caption, String fieldName, String refEntityId, String baseDataFilterControlType, int level) {
        this.caption = caption;
        this.fieldName = fieldName;
        this.fullFieldName = fieldName;
        this.baseDataFilterControlType = baseDataFilterControlType;
    }

    /** A filter field of a property of the main entity. */
    public static FilterField of(IDataEntityProperty prop) {
        LocaleString caption = prop instanceof DynamicProperty ? ((DynamicProperty) prop).getDisplayName() : null;
        FilterField f = new FilterField(caption == null ? new LocaleString(prop.getName()) : caption, prop.getName(), "", "", 0);
        f.fieldProp = prop;
        f.srcFieldProp = prop;
        return f;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public void setFullFieldName(String fullFieldName) {
        this.fullFieldName = fullFieldName;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public String getBaseDataFilterControlType() {
        return baseDataFilterControlType;
    }

    /** A field without a column can't be filtered on. */
    public boolean isFieldPropAliasEmpty() {
        return fieldProp == null || fieldProp.getAlias() == null || fieldProp.getAlias().isEmpty();
    }

    public List<ValueMapItem> getComboItems() {
        return fieldProp instanceof ComboProp ? ((ComboProp) fieldProp).getComboItems() : new ArrayList<>();
    }

    /** The name a query uses for the property: entry fields are prefixed with their entry. */
    public static String buildPropORMFullName(IDataEntityProperty prop) {
        kd.bos.dataentity.metadata.IDataEntityType parent = prop.getParent();
        if (parent instanceof kd.bos.entity.EntryType) {
            return parent.getName() + "." + prop.getName();
        }
        return prop.getName();
    }
}
