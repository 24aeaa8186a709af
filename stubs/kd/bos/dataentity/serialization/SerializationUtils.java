// Stand-in for the platform's kd.bos.dataentity.serialization.SerializationUtils: JSON through fastjson.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    private SerializationUtils() {
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String json, Class<?> type) {
        return (List<T>) JSON.parseArray(json, type);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<?> type) {
        return (T) JSON.parseObject(json, type);
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }
}
