// Stand-in for the platform's kd.bos.entity.AppMetadataCache: an app's menus, read from bos_devportal_bizapp's menu rows.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AppMetadataCache {

    private AppMetadataCache() {
    }

    public static List<AppMenuInfo> getAppMenusInfoByAppId(String appId) {
        return menus(new QFilter("id", "=", appId));
    }

    public static List<AppMenuInfo> getAppMenusInfoByAppNum(String appNum) {
        return menus(new QFilter("number", "=", appNum));
    }

    /** The app (from bos_devportal_bizapp), or null where there is none. */
    public static AppInfo getAppInfo(String appId) {
        return appInfo(new QFilter("id", "=", appId));
    }

    public static AppInfo getAppInfoByNumber(String appNumber) {
        return appInfo(new QFilter("number", "=", appNumber));
    }

    private static AppInfo appInfo(QFilter filter) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", "number,name", filter.toArray());
        if (app == null) {
            return null;
        }
        AppInfo info = new AppInfo();
        info.setId(app.getString("id"));
        info.setNumber(app.getString("number"));
        info.setName(new LocaleString(app.getString("name")));
        return info;
    }

    private static List<AppMenuInfo> menus(QFilter filter) {
        List<AppMenuInfo> ret = new ArrayList<>();
        for (DynamicObject app : BusinessDataServiceHelper.load("bos_devportal_bizapp", "menus", filter.toArray())) {
            for (DynamicObject row : app.getDynamicObjectCollection("menus")) {
                AppMenuInfo menu = new AppMenuInfo();
                menu.setFormId(row.getString("formid"));
                menu.setName(new LocaleString(row.getString("name")));
                menu.setMenuType(row.getString("menutype"));
                menu.setParams(row.getString("parameter"));
                ret.add(menu);
            }
        }
        return ret;
    }
}
