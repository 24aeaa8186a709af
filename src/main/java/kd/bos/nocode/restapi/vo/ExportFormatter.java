/*
 * Copies export values field by field. The constructor creates one PropertyHandle per field of the
 * main entity type and caches it under the field key. format then looks up that handle and copies
 * the field's value from a DynamicObject into a row map.
 */
package kd.bos.nocode.restapi.vo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.restapi.handle.PropertyHandle;
import kd.bos.nocode.restapi.handle.PropertyHandleFactory;

public class ExportFormatter {

    private Map<String,PropertyHandle> handleCache;


    /**
     * key must be a field name of the constructor's type, since an unknown key gives a null handle
     * and a NullPointerException.
     */
    public void format(DynamicObject dy, String key, Map<String,Object> temp) {
        PropertyHandle handle = handleCache.get(key);
        handle.copyValue(dy, temp, true);
    }

    public ExportFormatter(MainEntityType type) {
        Map<String, IDataEntityProperty> fields = type.getFields();
        handleCache = new HashMap<>(16);
        for (Map.Entry<String, IDataEntityProperty> entry : fields.entrySet()) {
            // Each handle is created with a single-element selection holding only its own field
            // key.
            Set<String> select = Collections.singleton(entry.getKey());
            PropertyHandle handle = PropertyHandleFactory.createHandle("$", entry.getValue(), select);
            handleCache.put(entry.getKey(), handle);
        }
    }

}
