/*
 * Builds and reads list-view configuration for a form: sort clauses from order items, column lists
 * from the cached entity metadata, select sets, and column trees grouped by entry. Column data
 * flows from getDirectFields, which takes header fields only and can expand reference-bill fields
 * into "field.subfield" keys. getListItemConfig turns each of those fields into a {number, name}
 * map, and sureSelectSet reuses that list when no field keys are given. Saved configuration rows
 * are found by appId, formId and userId, where userId is 0 in design mode and the current user at
 * runtime.
 */
package kd.bos.nocode.util;

import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.api.model.ListFilterRequestBO;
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

    /**
     * Key that holds the field identifier in order items and column maps; getListTreeConfig also
     * uses it for entry group names.
     */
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
        // A null list gives the empty string, the same result as a list with no usable items.
        if (orderInfo == null) {
            return "";
        }
        // Items whose number is null or empty are dropped. An item sorts descending only when
        // isAsc is Boolean false or the string "false", so a missing or any other value sorts
        // ascending. Example: [{number:a},{number:b,isAsc:"false"}] gives "a asc,b desc".
        return orderInfo.stream()
                .filter(e -> e.get(NUMBER) != null && !"".equals(e.get(NUMBER)))
                .map(e -> e.get(NUMBER) + (Boolean.FALSE.equals(e.get(IS_ASC)) || "false".equals(e.get(IS_ASC)) ? " desc" : " asc"))
                .collect(Collectors.joining(","));
    }

    /**
     * 按环境取保存配置的用户：设计态为 0（所有用户的默认配置），运行态为当前用户
     */
    public static long getDBUserIdByEnv(NoCodeEnvironmentEnum env) {
        return getDBUserIdByEnv(env.getCode());
    }

    public static long getDBUserIdByEnv(String env) {
        // The comparison ignores case. Any other value, including null, maps to user 0, the
        // default configuration shared by all users.
        return NoCodeEnvironmentEnum.RUNTIME.getCode().equalsIgnoreCase(env) ? RequestContext.get().getCurrUserId() : 0L;
    }

    /**
     * 某用户在某应用某表单上的配置
     */
    public static QFilter[] getQFilters(String appId, String formId, long userId) {
        // The formId and userId conditions are chained onto the appId filter, so all three must
        // match.
        QFilter filter = new QFilter("appId", "=", appId);
        filter.and(new QFilter("formId", "=", formId));
        filter.and(new QFilter("userId", "=", userId));
        return filter.toArray();
    }

    /**
     * 表单列表的列配置：表单头的字段 [{number: 字段标识, name: 字段名称}]
     */
    public static List<Map<String, Object>> getListItemConfig(String formId, boolean expandRefBill) {
        return getListItemConfig(formId, expandRefBill, new ArrayList<>(0));
    }

    public static List<Map<String, Object>> getListItemConfig(String formId) {
        return getListItemConfig(formId, false, new ArrayList<>(0));
    }

    /**
     * 表单列表的列配置；fieldKeys 非空时只取其中的字段（expandRefBill 时含引用单据的子字段）
     */
    public static List<Map<String, Object>> getListItemConfig(String formId, boolean expandRefBill, List<String> fieldKeys) {
        // The map order of getDirectFields is kept, so columns follow the entity's field order,
        // with each reference bill's sub-fields right after it.
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map.Entry<String, IDataEntityProperty> e : getDirectFields(formId, expandRefBill, fieldKeys).entrySet()) {
            IDataEntityProperty prop = e.getValue();
            Map<String, Object> item = new LinkedHashMap<>(2);
            item.put(NUMBER, e.getKey());
            // The cast assumes every returned field is a DynamicProperty; the name is its display
            // name in the current locale.
            item.put("name", ((DynamicProperty) prop).getDisplayName().getLocaleValue());
            items.add(item);
        }
        return items;
    }

    /**
     * 表单全部字段（含分录字段），按字段标识
     */
    public static Map<String, IDataEntityProperty> getAllFields(String formId) {
        // The fields are copied into a new LinkedHashMap, so callers can change the result without
        // touching the cached type's field map.
        return new LinkedHashMap<>(EntityMetadataCache.getDataEntityType(formId).getFields());
    }

    /**
     * 列表要查询的字段：主键和列配置中的字段
     */
    public static Set<String> sureSelectSet(String formId) {
        return sureSelectSet(formId, new ArrayList<>(0));
    }

    /**
     * 要查询的字段：主键和给出的字段，未给出时为列表展示配置的字段
     */
    public static Set<String> sureSelectSet(String formId, List<String> fieldKeys) {
        // id is added first, so the primary key is always selected and leads the set; the set also
        // drops a duplicate id given in fieldKeys.
        Set<String> select = new LinkedHashSet<>();
        select.add("id");
        if (fieldKeys.isEmpty()) {
            // An empty list means the default columns: header fields of the form, with no
            // reference expansion.
            getListItemConfig(formId).forEach(e -> select.add((String) e.get(NUMBER)));
        } else {
            select.addAll(fieldKeys);
        }
        return select;
    }

    /**
     * 按环境取某应用某表单的配置条件：设计态为默认配置，运行态为当前用户的配置
     */
    public static QFilter[] getQFilterByEnv(ListFilterRequestBO requestBO, String env) {
        return getQFilters(requestBO.getAppId(), requestBO.getFormId(), getDBUserIdByEnv(env));
    }

    /**
     * 表单头的字段（不含分录字段），按字段标识
     */
    public static Map<String, IDataEntityProperty> getDirectFields(String formId, boolean expandRefBill) {
        return getDirectFields(formId, expandRefBill, new ArrayList<>(0));
    }

    public static Map<String, IDataEntityProperty> getDirectFields(String formId) {
        return getDirectFields(formId, false, new ArrayList<>(0));
    }

    /**
     * 表单头的字段；expandRefBill 时加上引用单据所引用表单的表头字段（标识为 字段.子字段）；
     * fieldKeys 非空时只取其中的字段
     */
    public static Map<String, IDataEntityProperty> getDirectFields(String formId, boolean expandRefBill, List<String> fieldKeys) {
        // The check prop.getParent() != type below leaves out entry fields, whose parent is the
        // entry type rather than the main type.
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty prop : type.getFields().values()) {
            // fieldKeys is matched against the plain field name, so when a filter is given, a
            // reference field's sub-fields come in only if the reference field itself is listed.
            if (prop.getParent() != type || (!fieldKeys.isEmpty() && !fieldKeys.contains(prop.getName()))) {
                continue;
            }
            fields.put(prop.getName(), prop);
            if (expandRefBill && prop instanceof INoCodeRefBillProp) {
                // Only one level is expanded: header fields of the referenced form are added under
                // "field.subfield" keys, and references inside that form are not followed further.
                MainEntityType refType = EntityMetadataCache.getDataEntityType(((INoCodeRefBillProp) prop).getBillEntityNumber());
                for (IDataEntityProperty sub : refType.getFields().values()) {
                    if (sub.getParent() == refType) {
                        fields.put(prop.getName() + "." + sub.getName(), sub);
                    }
                }
            }
        }
        return fields;
    }

    /**
     * 清掉表单上已不存在的字段的配置项（按 fieldName）
     */
    public static void clearNoExistField(String formId, List<Map<String, Object>> items) {
        clearNoExistField(formId, items, "fieldName");
    }

    /**
     * 清掉表单上已不存在的字段的配置项（按 keyName 取字段标识）
     */
    public static void clearNoExistField(String formId, List<Map<String, Object>> items, String keyName) {
        if (items == null) {
            return;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        // Items whose key is missing or doesn't resolve through findProperty (dotted paths
        // included) are removed in place, so the list must be modifiable.
        items.removeIf(item -> NcEntityTypeUtil.findProperty(type, (String) item.get(keyName)) == null);
    }

    /**
     * 列表列的树形配置：表头字段在第一层，分录字段归到所属分录下（onlyHead 时不含分录字段）
     */
    public static List<Map<String, Object>> getListTreeConfig(String formId, List<Map<String, Object>> listItemConfig, boolean onlyHead) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        List<Map<String, Object>> tree = new ArrayList<>();
        Map<String, Map<String, Object>> entryNodes = new LinkedHashMap<>();
        // Items whose number does not resolve on the form are skipped without error.
        for (Map<String, Object> item : listItemConfig) {
            IDataEntityProperty prop = NcEntityTypeUtil.findProperty(type, (String) item.get(NUMBER));
            if (prop == null) {
                continue;
            }
            // Fields whose parent is the main type, or that have no parent, go on the first level
            // as copies of their item map.
            if (prop.getParent() == type || prop.getParent() == null) {
                tree.add(new LinkedHashMap<>(item));
                continue;
            }
            if (onlyHead) {
                continue;
            }
            String entryName = prop.getParent().getName();
            // The first field of an entry creates that entry's group node and appends it to the
            // tree at that point, and later fields of the same entry join its children. Example:
            // columns [a, x, b, y], where x and y belong to entry e, give [a, {number:e,
            // children:[x, y]}, b].
            Map<String, Object> entryNode = entryNodes.computeIfAbsent(entryName, name -> {
                Map<String, Object> node = new LinkedHashMap<>(3);
                node.put(NUMBER, name);
                node.put("children", new ArrayList<Map<String, Object>>());
                tree.add(node);
                return node;
            });
            ((List<Map<String, Object>>) entryNode.get("children")).add(new LinkedHashMap<>(item));
        }
        return tree;
    }
}
