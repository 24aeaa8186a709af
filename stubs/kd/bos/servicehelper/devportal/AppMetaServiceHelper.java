// Stand-in for the platform's kd.bos.servicehelper.devportal.AppMetaServiceHelper: app metadata (apps in bos_devportal_bizapp).
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class AppMetaServiceHelper {

    private AppMetaServiceHelper() {
    }

    /** The app's deployment files: its designer metadata of each form. */
    public static List<DeployFile> getAppDeployFile(String bizAppId) {
        List<DeployFile> files = new ArrayList<>();
        for (DynamicObject form : ORM.load(EntityMetadataCache.getDataEntityType("bos_formmeta"),
                new QFilter[]{new QFilter("bizappid", "=", bizAppId)}, "number", 0)) {
            files.add(new DeployFile(form.getString("number") + ".dym", form.getString("data"), form.getString("modeltype")));
        }
        return files;
    }

    public static String getIsvByAppId(String bizAppId) {
        DynamicObject[] forms = ORM.load(EntityMetadataCache.getDataEntityType("bos_formmeta"),
                new QFilter[]{new QFilter("bizappid", "=", bizAppId)}, null, 1);
        return forms.length == 0 ? null : forms[0].getString("isv");
    }
}
