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
    // the app's basic information, written by save where set
    private kd.bos.dataentity.entity.LocaleString description;
    private String image;
    private String bizCloudId;
    private String version;
    private String dbRoute;
    private String deployStatus;
    private String isv;
    private Boolean visible;

    public kd.bos.dataentity.entity.LocaleString getDescription() {
        return description;
    }

    public void setDescription(kd.bos.dataentity.entity.LocaleString description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getBizCloudId() {
        return bizCloudId;
    }

    public void setBizCloudId(String bizCloudId) {
        this.bizCloudId = bizCloudId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDbRoute() {
        return dbRoute;
    }

    public void setDbRoute(String dbRoute) {
        this.dbRoute = dbRoute;
    }

    public String getDeployStatus() {
        return deployStatus;
    }

    public void setDeployStatus(String deployStatus) {
        this.deployStatus = deployStatus;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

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
