// Stand-in for the platform's kd.bos.entity.AppInfo: an app's id, number and name.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {

    private String id;
    private String number;
    private LocaleString name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The same as getId. */
    public String getAppId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
