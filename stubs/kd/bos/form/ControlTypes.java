// Stand-in for the platform's kd.bos.form.ControlTypes: runtime form pieces to and from JSON (with their classes).
package kd.bos.form;

import kd.bos.metadata.dao.MetadataSerializer;

public class ControlTypes {

    private ControlTypes() {
    }

    public static String toJsonString(Object obj) {
        return MetadataSerializer.serialize(obj);
    }

    public static Object fromJsonStringToObj(String json) {
        return MetadataSerializer.deserialize(json);
    }
}
