// Stand-in for the platform's kd.bos.login.actions.SerializationUtils: JSON through fastjson.
package kd.bos.login.actions;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    private SerializationUtils() {
    }

    public static Object fromJsonString(String json, Class<?> type) {
        return JSON.parseObject(json, type);
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }
}
