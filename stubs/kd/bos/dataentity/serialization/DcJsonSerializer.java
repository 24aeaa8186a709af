// Stand-in for the platform's kd.bos.dataentity.serialization.DcJsonSerializer: an object of the known types to a map (or read back from JSON),
// one entry per readable bean property (PascalCase key, null values left out), multi-language text in the binder's language.
package kd.bos.dataentity.serialization;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;

public class DcJsonSerializer {

    private final List<IDataEntityType> types;
    private final Set<String> typeNames;
    private final DcBinder binder = new DcBinder();

    public DcJsonSerializer(List<IDataEntityType> types) {
        this.types = types;
        this.typeNames = types.stream().map(IDataEntityType::getName).collect(Collectors.toSet());
    }

    public DcBinder getBinder() {
        return binder;
    }

    /** An object of the first type. */
    public Object deserializeFromString(String json, Object current) {
        return JSON.parseObject(json, ((DataEntityType) types.get(0)).getJavaType());
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> serializeToMap(Object obj, Object baseObj) {
        return (Map<String, Object>) toValue(obj);
    }

    private Object toValue(Object value) {
        if (value instanceof LocaleString) {
            LocaleString ls = (LocaleString) value;
            String v = binder.getLCId() == null ? null : ls.get(binder.getLCId());
            return v == null ? ls.getLocaleValue() : v;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(e -> list.add(toValue(e)));
            return list;
        }
        if (value == null || !typeNames.contains(value.getClass().getSimpleName())) {
            return value;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        try {
            BeanInfo info = Introspector.getBeanInfo(value.getClass(), Object.class);
            for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
                Object v = pd.getReadMethod() == null ? null : pd.getReadMethod().invoke(value);
                if (v != null) {
                    map.put(Character.toUpperCase(pd.getName().charAt(0)) + pd.getName().substring(1), toValue(v));
                }
            }
        } catch (ReflectiveOperationException | java.beans.IntrospectionException e) {
            throw new IllegalStateException(e);
        }
        return map;
    }
}
