// Stand-in for the platform's kd.bos.data.ImportLogHelper: writes an import's outcome to its log (bos_importlog).
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ImportLogHelper {

    public static void logAll(Object logId, String info, int total, int failed) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, "bos_importlog");
        log.set("importstatus", "1");
        log.set("total", total);
        log.set("failed", failed);
        log.set("info", info);
        SaveServiceHelper.update(new DynamicObject[]{log});
    }
}
