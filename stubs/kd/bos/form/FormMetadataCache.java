// Stand-in for the platform's kd.bos.form.FormMetadataCache: runtime form pieces read from the saved runtime metadata
// (t_meta_formruntime), kept until the form is saved again.
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.RuntimeMetaType;
import kd.bos.metadata.dao.MetadataDao;

public class FormMetadataCache {

    private static final Map<String, FormConfig> CONFIGS = new ConcurrentHashMap<>();

    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        return CONFIGS.computeIfAbsent(formId, id -> {
            String data = MetadataDao.loadRuntimeFormMeta(id, RuntimeMetaType.Config);
            if (data == null && kd.bos.entity.EntityMetadataCache.getDataEntityType(id) != null) {
                // a form known only by its entity type (the data files): its config names that entity
                FormConfig config = new FormConfig();
                config.setEntityTypeId(id);
                return config;
            }
            if (data == null) {
                throw new IllegalArgumentException("no runtime metadata of form " + id);
            }
            return (FormConfig) ControlTypes.fromJsonStringToObj(data);
        });
    }

    public static void removeLocalCache(String key) {
        CONFIGS.remove(key);
    }
}
