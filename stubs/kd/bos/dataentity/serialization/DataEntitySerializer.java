// Stand-in for the platform's kd.bos.dataentity.serialization.DataEntitySerializer: data entities of Java classes from JSON (fastjson).
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;

public class DataEntitySerializer {

    private DataEntitySerializer() {
    }

    public static Object deSerializerFromString(String json, IDataEntityType type) {
        return JSON.parseObject(json, ((DataEntityType) type).getJavaType());
    }
}
