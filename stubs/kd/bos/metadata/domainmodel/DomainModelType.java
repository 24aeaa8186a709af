// Stand-in for the platform's kd.bos.metadata.domainmodel.DomainModelType: what a designer of a model type offers: categories
// of element types (controls, fields) and their properties.
package kd.bos.metadata.domainmodel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;

public class DomainModelType {

    private String id;
    private List<Category> categories = new ArrayList<>();

    public static List<IDataEntityType> getDomainModelTypeEntityTypes() {
        List<IDataEntityType> types = new ArrayList<>();
        types.add(OrmUtils.getDataEntityType(DomainModelType.class));
        types.add(OrmUtils.getDataEntityType(Category.class));
        types.add(OrmUtils.getDataEntityType(ElementType.class));
        types.add(OrmUtils.getDataEntityType(Property.class));
        return types;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }
}
