// Stand-in for the platform's runtime-metadata row: one built piece (type, key) of a form or entity, by version.
package kd.bos.metadata;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

public abstract class RuntimeMeta {

    private String id;
    private String number;
    private String key = "";
    private int type;
    private String version;
    private String data;

    @SimplePropertyAttribute(alias = "FID")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @SimplePropertyAttribute(alias = "FNUMBER")
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @SimplePropertyAttribute(alias = "FKEY")
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @SimplePropertyAttribute(alias = "FTYPE")
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @SimplePropertyAttribute(alias = "FVERSION")
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @SimplePropertyAttribute(alias = "FDATA")
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
