// Stand-in for the platform's kd.bos.servicehelper.devportal.BizAppServiceHelp: an app's id by its number (bos_devportal_bizapp).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {

    private BizAppServiceHelp() {
    }

    public static String getAppIdByAppNumber(String appNumber) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", new QFilter("number", "=", appNumber).toArray());
        return app == null ? null : app.getString("id");
    }
}
