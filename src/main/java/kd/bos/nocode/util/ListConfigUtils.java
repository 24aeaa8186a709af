package kd.bos.nocode.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.restapi.common.constant.NoCodeEnvironmentEnum;
import kd.bos.orm.query.QFilter;

/**
 * 列表配置工具类
 */
public class ListConfigUtils {

    private static final String NUMBER = "number";
    private static final String IS_ASC = "isAsc";

    private ListConfigUtils() {
    }

    /**
     * 排序信息转为排序语句，如 "number1 asc,number2 desc"
     *
     * @param orderInfo 排序信息：[{number: 字段标识, isAsc: 是否升序}]
     */
    public static String buildOrderInfo(List<Map<String, Object>> orderInfo) {
        if (orderInfo == null) {
            return "";
        }
        return orderInfo.stream()
                .filter(e -> e.get(NUMBER) != null && !"".equals(e.get(NUMBER)))
                .map(e -> e.get(NUMBER) + (Boolean.FALSE.equals(e.get(IS_ASC)) || "false".equals(e.get(IS_ASC)) ? " desc" : " asc"))
                .collect(Collectors.joining(","));
    }

    /**
     * 按环境取保存配置的用户：设计态为 0（所有用户的默认配置），运行态为当前用户
     */
    public static long getDBUserIdByEnv(String env) {
        return NoCodeEnvironmentEnum.RUNTIME.getCode().equalsIgnoreCase(env) ? RequestContext.get().getCurrUserId() : 0L;
    }

    /**
     * 某用户在某应用某表单上的配置
     */
    public static QFilter[] getQFilters(String appId, String formId, long userId) {
        QFilter filter = new QFilter("appId", "=", appId);
        filter.and(new QFilter("formId", "=", formId));
        filter.and(new QFilter("userId", "=", userId));
        return filter.toArray();
    }

    /**
     * 表单列表的列配置：表单头的字段 [{number: 字段标识, name: 字段名称}]
     */
    public static List<Map<String, Object>> getListItemConfig(String formId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        List<Map<String, Object>> items = new ArrayList<>();
        for (IDataEntityProperty prop : type.getFields().values()) {
            if (prop.getParent() != type) {
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<>(2);
            item.put(NUMBER, prop.getName());
            item.put("name", ((DynamicProperty) prop).getDisplayName().getLocaleValue());
            items.add(item);
        }
        return items;
    }

    /**
     * 列表要查询的字段：主键和列配置中的字段
     */
    public static Set<String> sureSelectSet(String formId) {
        Set<String> select = new LinkedHashSet<>();
        select.add("id");
        getListItemConfig(formId).forEach(e -> select.add((String) e.get(NUMBER)));
        return select;
    }

    /** 表单头上的字段（含子表，不含主键），按标识 */
    public static Map<String, IDataEntityProperty> getDirectFields(String formId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (property != type.getPrimaryKey()) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }
}
