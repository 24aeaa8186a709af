// Stand-in for the platform's kd.bos.metadata.AbstractElement: an element of designer metadata (id, key, name, parent).
package kd.bos.metadata;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractElement {

    private String id;
    private String key;
    private LocaleString name = new LocaleString();
    private String parentId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}
