/*
 * Logs that the current user clicked an app by saving one new bos_nocode_userlog row with the user
 * id, event type "click", source "app", the app id and the current time.
 */
package kd.bos.nocode.restapi.service.sys;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SysLogServiceHelper {
    public static void clickApp(String appId) {
        DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("bos_nocode_userlog");
        logObj.set("userid", RequestContext.get().getCurrUserId());
        logObj.set("eventtype", "click");
        logObj.set("source", "app");
        logObj.set("extrainfo", appId);
        logObj.set("optime",new Date());
        // Each call saves one new row, so repeated clicks give repeated rows.
        SaveServiceHelper.save(logObj.getDataEntityType(), new DynamicObject[]{logObj});
    }
}
