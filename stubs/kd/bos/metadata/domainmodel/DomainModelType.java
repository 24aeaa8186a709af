// Stand-in for the platform's kd.bos.metadata.domainmodel.DomainModelType: a designer's domain model (element categories, property groups).
package kd.bos.metadata.domainmodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;

public class DomainModelType {

    private String id;
    private LocaleString name;
    private List<Category> categories = new ArrayList<>();
    private final List<PropertyGroup> propertyGroups = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    public List<PropertyGroup> getPropertyGroups() {
        return propertyGroups;
    }

    /** The types a domain model is serialized with (one per class of the model). */
    public static List<IDataEntityType> getDomainModelTypeEntityTypes() {
        List<IDataEntityType> types = new ArrayList<>();
        for (Class<?> c : Arrays.asList(DomainModelType.class, Category.class, ElementType.class, Property.class, PropertyGroup.class)) {
            types.add(OrmUtils.getDataEntityType(c));
        }
        return types;
    }
}
