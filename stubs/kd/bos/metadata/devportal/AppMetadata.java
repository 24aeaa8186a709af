// Stand-in for the platform's kd.bos.metadata.devportal.AppMetadata: designer metadata of an app (its menus).
package kd.bos.metadata.devportal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.devportal.AppMenuElement;

public class AppMetadata {

    private String id;
    private String number;
    private kd.bos.dataentity.entity.LocaleString name;
    private List<AppMenuElement> appMenus = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public kd.bos.dataentity.entity.LocaleString getName() {
        return name;
    }

    public void setName(kd.bos.dataentity.entity.LocaleString name) {
        this.name = name;
    }

    public List<AppMenuElement> getAppMenus() {
        return appMenus;
    }

    public void setAppMenus(List<AppMenuElement> appMenus) {
        this.appMenus = appMenus;
    }
}
