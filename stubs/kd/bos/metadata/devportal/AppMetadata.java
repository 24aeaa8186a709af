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

    /** The app's id as its menus' parent id. */
    public String getBizappId() {
        return id;
    }

    /** The menus by id. */
    public java.util.Map<String, AppMenuElement> getMapMenus() {
        java.util.Map<String, AppMenuElement> ret = new java.util.LinkedHashMap<>();
        appMenus.forEach(m -> ret.put(m.getId(), m));
        return ret;
    }

    /** The app's function packets (business units): the stand-in gives each app one, with the app's id. */
    public List<kd.bos.entity.devportal.AppFunctionPacketElement> getAppFunctionPackets() {
        kd.bos.entity.devportal.AppFunctionPacketElement packet = new kd.bos.entity.devportal.AppFunctionPacketElement();
        packet.setId(id);
        return new ArrayList<>(java.util.Collections.singletonList(packet));
    }

    private final AppElement appElement = new AppElement();

    /** The app's own element (its version). */
    public AppElement getAppElement() {
        return appElement;
    }
}
