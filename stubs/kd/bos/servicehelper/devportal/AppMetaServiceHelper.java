// Stand-in for the platform's kd.bos.servicehelper.devportal.AppMetaServiceHelper: app metadata, kept as JSON with its app
// (bos_devportal_bizapp).
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.devportal.AppMetadata;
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

    private static AppMetadata loadApp(QFilter filter) {
        DynamicObject[] apps = ORM.load(EntityMetadataCache.getDataEntityType("bos_devportal_bizapp"), new QFilter[]{filter}, null, 1);
        String data = apps.length == 0 ? null : apps[0].getString("data");
        return data == null || data.isEmpty() ? null : (AppMetadata) MetadataSerializer.deserialize(data);
    }

    public static AppMetadata loadAppMetadataById(String appId) {
        return loadApp(new QFilter("id", "=", appId));
    }

    public static AppMetadata loadAppMetadataByNumber(String appNumber) {
        return loadApp(new QFilter("number", "=", appNumber));
    }

    /** Saves the app's metadata: {success: true}. */
    public static Map<String, Object> save(AppMetadata app) {
        MainEntityType type = EntityMetadataCache.getDataEntityType("bos_devportal_bizapp");
        DynamicObject[] rows = ORM.load(type, new QFilter[]{new QFilter("id", "=", app.getId())}, null, 1);
        DynamicObject row = rows.length == 0 ? new DynamicObject(type) : rows[0];
        row.set("id", app.getId());
        row.set("number", app.getNumber());
        row.set("data", MetadataSerializer.serialize(app));
        ORM.save(new DynamicObject[]{row});
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        return result;
    }
}
