// Stand-in for the platform's kd.bos.metadata.domainmodel.ElementType: an element a designer offers, with its properties.
package kd.bos.metadata.domainmodel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class ElementType {

    private String id;
    private LocaleString name;
    private final List<Property> properties = new ArrayList<>();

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

    public List<Property> getProperties() {
        return properties;
    }
}
