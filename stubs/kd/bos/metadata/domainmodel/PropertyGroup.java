// Stand-in for the platform's kd.bos.metadata.domainmodel.PropertyGroup: a group of properties in a designer's property panel.
package kd.bos.metadata.domainmodel;

import kd.bos.dataentity.entity.LocaleString;

public class PropertyGroup {

    private String id;
    private String key;
    private LocaleString name;
    private int seq;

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

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
