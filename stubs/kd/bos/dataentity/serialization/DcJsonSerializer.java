// Stand-in for the platform's kd.bos.dataentity.serialization.DcJsonSerializer: objects of the given entity types (Java
// classes) to and from JSON with Pascal-case names ("Categories", "Id").
package kd.bos.dataentity.serialization;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.PropertyNamingStrategy;
import com.alibaba.fastjson.serializer.SerializeConfig;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;

public class DcJsonSerializer {

    private static final SerializeConfig PASCAL = new SerializeConfig();

    static {
        PASCAL.propertyNamingStrategy = PropertyNamingStrategy.PascalCase;
    }

    private final List<IDataEntityType> types;
    private final DcBinder binder = new DcBinder();

    public DcJsonSerializer(List<IDataEntityType> types) {
        this.types = types;
    }

    public DcBinder getBinder() {
        return binder;
    }

    /** An object of the first type. */
    public Object deserializeFromString(String json, Object current) {
        return JSON.parseObject(json, ((DataEntityType) types.get(0)).getJavaType());
    }

    public Map<String, Object> serializeToMap(Object obj, Object current) {
        return JSON.parseObject(JSON.toJSONString(obj, PASCAL));
    }
}
