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
