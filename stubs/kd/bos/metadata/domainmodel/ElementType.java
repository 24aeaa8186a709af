// Stand-in for the platform's kd.bos.metadata.domainmodel.ElementType: a kind of element a designer can place, with its
// designable properties.
package kd.bos.metadata.domainmodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ElementType {

    private String id;
    private LocaleString name;
    private String baseType;
    private String apType;
    private String packageName;
    private Map<String, Object> accept;
    private Boolean visible;
    private List<Property> properties = new ArrayList<>();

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

    public String getBaseType() {
        return baseType;
    }

    public void setBaseType(String baseType) {
        this.baseType = baseType;
    }

    public String getApType() {
        return apType;
    }

    public void setApType(String apType) {
        this.apType = apType;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Map<String, Object> getAccept() {
        return accept;
    }

    public void setAccept(Map<String, Object> accept) {
        this.accept = accept;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public List<Property> getProperties() {
        return properties;
    }

    public void setProperties(List<Property> properties) {
        this.properties = properties;
    }
}
