// Stand-in for the platform's kd.bos.servicehelper.devportal.AppMetaServiceHelper: apps and their menus as rows of
// bos_devportal_bizapp (menus in its entry), stubs/kd/bos/entity/entities.json.
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AppMetaServiceHelper {

    private AppMetaServiceHelper() {
    }

    /** The app's metadata, or null where there is no such app. */
    public static AppMetadata loadAppMetadataById(String appId) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp");
        if (app == null) {
            return null;
        }
        AppMetadata meta = new AppMetadata();
        for (DynamicObject m : app.getDynamicObjectCollection("menus")) {
            AppMenuElement menu = new AppMenuElement();
            menu.setFormId(m.getString("formid"));
            menu.setFormNumber(m.getString("formnumber"));
            menu.setName(new LocaleString(m.getString("name")));
            menu.setParameter(m.getString("parameter"));
            meta.getAppMenus().add(menu);
        }
        return meta;
    }

    public static List<AppMenuInfo> getAppMenusInfoByAppId(String appId) {
        List<AppMenuInfo> ret = new ArrayList<>();
        DynamicObject app = BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp");
        for (DynamicObject m : app == null ? List.<DynamicObject>of() : app.getDynamicObjectCollection("menus")) {
            AppMenuInfo menu = new AppMenuInfo();
            menu.setFormId(m.getString("formid"));
            menu.setName(new LocaleString(m.getString("name")));
            menu.setMenuType(m.getString("menutype"));
            ret.add(menu);
        }
        return ret;
    }
}
