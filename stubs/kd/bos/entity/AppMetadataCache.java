// Stand-in for the platform's kd.bos.entity.AppMetadataCache: the runtime menus of an app, from its saved app metadata.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

public class AppMetadataCache {

    private AppMetadataCache() {
    }

    public static List<AppMenuInfo> getAppMenusInfoByAppId(String appId) {
        return menus(AppMetaServiceHelper.loadAppMetadataById(appId));
    }

    public static List<AppMenuInfo> getAppMenusInfoByAppNum(String appNumber) {
        return menus(AppMetaServiceHelper.loadAppMetadataByNumber(appNumber));
    }

    private static List<AppMenuInfo> menus(AppMetadata app) {
        List<AppMenuInfo> menus = new ArrayList<>();
        if (app != null) {
            app.getAppMenus().forEach(m -> menus.add(new AppMenuInfo(m.getFormId(), m.getParams())));
        }
        return menus;
    }
}
