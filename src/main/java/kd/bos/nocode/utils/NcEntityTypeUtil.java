/*
 * Answers questions about no-code form metadata: it resolves properties by dotted paths, lists
 * header fields and display columns, classifies field types, builds app/form trees and
 * reference-bill choices, and converts values for filters. Most methods load the type from the
 * metadata cache by form id. getDataEntityType first maps the form id to an entity number, which
 * is the same string. findProperty is the shared path resolver, also used by ListConfigUtils, and
 * recurses through entry, basedata and reference-bill properties.
 */
package kd.bos.nocode.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.ext.property.NoCodeCreatorProp;
import kd.bos.nocode.ext.property.NoCodeImageProp;
import kd.bos.nocode.ext.property.NoCodeModifierProp;
import kd.bos.nocode.ext.util.WfFieldTypeUtils;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * 实体类型工具
 */
public class NcEntityTypeUtil {

    /**
     * Entity that holds form metadata rows; it is queried by number to check existence, and by app
     * and model type to list reference choices.
     */
    private static final String FORM_META = "bos_formmeta";

    private NcEntityTypeUtil() {
    }

    /**
     * 表单对应的运行时单据实体标识：无代码表单的实体即以表单标识命名
     */
    /**
     * 设计时表达式转为运行时表达式：字段变量 ${model.字段.value}、${model.字段.id} 取字段本身 ${model.字段}
     */
    public static String getRuntimeExpression(String expression) {
        if (expression == null) {
            return null;
        }
        // The non-greedy group stops just before the final .value or .id. Example:
        // "${model.amount.value}+${model.user.id}" becomes "${model.amount}+${model.user}", while
        // "${model.a.name}" is left unchanged.
        return expression.replaceAll("\\$\\{model\\.([^}]+?)\\.(value|id)\\}", "\\${model.$1}");
    }

    public static String getRealBillEntityNumber(String formId) {
        // Identity mapping: a no-code form's entity number equals its form id.
        return formId;
    }

    /** 表单（按编码）是否存在 */
    public static boolean isFormExist(String formId) {
        // A form exists when a metadata row has that number; only id is selected.
        return QueryServiceHelper.queryOne(FORM_META, "id", new QFilter[]{new QFilter("number", QCP.equals, formId)}) != null;
    }

    /**
     * 表单中可显示的列：通过过滤的字段，逐个经 optionCustom 设置显示选项
     */
    public static List<ShowColumnInfo> getShowColumnsWithCustomOption(String formId, Predicate<IDataEntityProperty> filter,
                                                                      BiConsumer<IDataEntityProperty, ShowColumnInfo> optionCustom) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        List<ShowColumnInfo> columns = new ArrayList<>();
        // Every field of the type is offered to the filter, in field order.
        for (IDataEntityProperty property : type.getFields().values()) {
            if (!filter.test(property)) {
                continue;
            }
            // The caption falls back to the field name when the property has no display name. The
            // third value is the property class's simple name. optionCustom runs before the column
            // is added, so it can set display options on each column.
            LocaleString caption = property instanceof DynamicProperty ? ((DynamicProperty) property).getDisplayName() : null;
            ShowColumnInfo column = new ShowColumnInfo(property.getName(),
                    caption == null ? property.getName() : caption.getLocaleValue(), property.getClass().getSimpleName());
            optionCustom.accept(property, column);
            columns.add(column);
        }
        return columns;
    }

    /**
     * 默认显示选项：字段均可显示
     */
    public static void defaultOptionCustom(IDataEntityProperty property, ShowColumnInfo column) {
        column.setVisible(true);
    }

    /**
     * 应用下可被关联的表单树：根为应用，子节点为应用菜单中的表单（excludeFormId 除外）；onlyExist 为 "true" 时仅含已存在的表单
     */
    public static NoCodeTreeNode buildRefBillTreeData(String appId, String excludeFormId, String onlyExist) {
        // The root uses the app id as both its id and its name; an unknown app gives a root with
        // no children.
        NoCodeTreeNode root = new NoCodeTreeNode(appId, appId);
        AppMetadata app = AppMetaServiceHelper.loadAppMetadataById(appId);
        if (app == null) {
            return root;
        }
        for (AppMenuElement menu : app.getAppMenus()) {
            String formId = menu.getFormId();
            // Skips menus with no form, the excluded form, and, when onlyExist is exactly "true",
            // forms that have no metadata row. Each remaining menu adds one child named by its
            // menu caption, so a form linked from two menus appears twice.
            if (formId == null || formId.isEmpty() || formId.equals(excludeFormId)
                    || ("true".equals(onlyExist) && !isFormExist(formId))) {
                continue;
            }
            root.getChildren().add(new NoCodeTreeNode(formId, menu.getName().getLocaleValue()));
        }
        return root;
    }

    /**
     * 按字段名或属性路径（如 creator.name、refbill.billno、attachment.fbasedataid.name）查找属性，找不到时返回 null
     */
    public static IDataEntityProperty findProperty(IDataEntityType entityType, String fieldName) {
        if (entityType == null || fieldName == null) {
            return null;
        }
        // Only the first path segment is looked up here; the rest is resolved recursively on the
        // sub-type.
        int dot = fieldName.indexOf('.');
        String name = dot < 0 ? fieldName : fieldName.substring(0, dot);
        // Types that are not main entity types are cast to DynamicObjectType, which covers the
        // entry item types passed in by the recursion.
        IDataEntityProperty property = entityType instanceof MainEntityType
                ? ((MainEntityType) entityType).findProperty(name)
                : ((DynamicObjectType) entityType).getProperty(name);
        if (dot < 0 || property == null) {
            return property;
        }
        // Example "creator.name": creator is a basedata property, so "name" is looked up on its
        // base entity type. Any other property kind leaves subType null, and the recursive call
        // returns null.
        IDataEntityType subType = null;
        if (property instanceof EntryProp) {
            subType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
        } else if (property instanceof BasedataProp) {
            subType = EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId());
        } else if (property instanceof INoCodeRefBillProp) {
            subType = EntityMetadataCache.getDataEntityType(((INoCodeRefBillProp) property).getBillEntityNumber());
        }
        return findProperty(subType, fieldName.substring(dot + 1));
    }

    /**
     * 表单头字段的查询串（含主键），如 "id,billno,name"
     */
    public static String getSelectPropertiesIncludePkId(String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        // Starts with "id", so the key always comes first; only header fields (whose parent is the
        // main type) follow, in field order.
        StringBuilder select = new StringBuilder("id");
        type.getFields().values().stream().filter(p -> p.getParent() == type).forEach(p -> select.append(',').append(p.getName()));
        return select.toString();
    }

    /** 应用内可关联的无代码单据：{data: [{label: 名称, value: 编码}]} */
    public static JSONObject buildRefBillData(String appId) {
        // Only forms of the given app with model type NoCodeModel are listed, sorted by number.
        DynamicObjectCollection forms = QueryServiceHelper.query(FORM_META, "number,name",
                new QFilter[]{new QFilter("bizappid", QCP.equals, appId), new QFilter("modeltype", QCP.equals, "NoCodeModel")}, "number", 0);
        JSONArray rows = new JSONArray();
        for (DynamicObject form : forms) {
            JSONObject row = new JSONObject();
            row.put("label", form.getString("name"));
            row.put("value", form.getString("number"));
            rows.add(row);
        }
        JSONObject data = new JSONObject();
        data.put("data", rows);
        return data;
    }

    /** 关联单据可显示的列：单据的字段 */
    public static List<ShowColumnInfo> buildRefBillPropsData(String formId) {
        List<ShowColumnInfo> columns = new ArrayList<>();
        // Each field key, in field order, becomes a column built from its name alone, with no
        // caption or type lookup.
        EntityMetadataCache.getDataEntityType(formId).getFields().keySet().forEach(name -> columns.add(new ShowColumnInfo(name, true)));
        return columns;
    }

    /** 表单的运行时实体类型 */
    public static MainEntityType getDataEntityType(String formId) {
        return EntityMetadataCache.getDataEntityType(getRealBillEntityNumber(formId));
    }

    /** 表单的运行时单据类型 */
    public static BillEntityType getMainEntityType(String formId) {
        // The cast throws ClassCastException when the form's type is not a bill type.
        return (BillEntityType) getDataEntityType(formId);
    }

    /** 主键值转为实体主键的类型（文本主键保持文本，其余转 long） */
    public static Object convertPKValueType(MainEntityType dt, Object pkValue) {
        // Null values, types without a primary key, and String keys pass through unchanged.
        if (pkValue == null || dt.getPrimaryKey() == null || dt.getPrimaryKey().getPropertyType() == String.class) {
            return pkValue;
        }
        // Numbers are narrowed to long. Anything else is trimmed and parsed, so " 42 " gives 42L,
        // and non-numeric text throws NumberFormatException.
        return pkValue instanceof Number ? ((Number) pkValue).longValue() : Long.valueOf(pkValue.toString().trim());
    }

    /** 字段类型是否引用单据类：引用单据、人员、组织 */
    public static boolean isRefBill(String fieldType) {
        return WfFieldTypeUtils.isRefBill(fieldType);
    }

    /** 表单标题 */
    public static String getFormCaption(String formId) {
        // Falls back to the form id when the type has no display name.
        LocaleString caption = getDataEntityType(formId).getDisplayName();
        return caption == null ? formId : caption.getLocaleValue();
    }

    /** 模板应用的 id */
    public static java.util.Set<String> queryTemplateAppIds() {
        // Delegates to NoCodeTemplateUtil, so both classes return the same template app list.
        return NoCodeTemplateUtil.queryTemplateAppIds();
    }

    /** 单表最多可保存的记录数 */
    private static final int MAX_RECORD_COUNT = 1000000;

    /**
     * 字段的数据类型：text、number、date、combo-single / combo-multi、refbill、user、org、image，其余 unknown
     */
    public static String getDataType(IDataEntityProperty property) {
        // Checks run top to bottom, so a property that matches several branches gets the type of
        // the first one.
        if (property instanceof ComboProp) {
            return "combo-" + (property instanceof MulComboProp ? "multi" : "single");
        } else if (property instanceof DateTimeProp || property instanceof DateProp) {
            return "date";
        } else if (property instanceof DecimalProp || property instanceof IntegerProp || property instanceof LongProp) {
            return "number";
        } else if (property instanceof INoCodeRefBillProp) {
            return "refbill";
        } else if (property instanceof NoCodeCreatorProp || property instanceof NoCodeModifierProp) {
            return "user";
        } else if (property instanceof BasedataProp) {
            // Basedata fields are classified by base entity: bos_user gives user, bos_org or
            // bos_adminorg gives org, and anything else gives unknown.
            String base = ((BasedataProp) property).getBaseEntityId();
            return "bos_user".equals(base) ? "user" : "bos_org".equals(base) || "bos_adminorg".equals(base) ? "org" : "unknown";
        } else if (property instanceof NoCodeImageProp || property instanceof PictureProp) {
            return "image";
        } else if (property instanceof kd.bos.entity.property.TextProp) {
            return "text";
        }
        return "unknown";
    }

    /** 表单中可显示的列（filter 为 null 时全部字段） */
    public static List<ShowColumnInfo> getShowColumns(String formId, Predicate<IDataEntityProperty> filter) {
        // A null filter admits every field, and defaultOptionCustom marks each column visible.
        return getShowColumnsWithCustomOption(formId, filter == null ? p -> true : filter, NcEntityTypeUtil::defaultOptionCustom);
    }

    /** 下拉字段的选项 */
    public static List<ValueMapItem> getSelectItems(String formId, String fieldKey) {
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType(formId).getProperty(fieldKey);
        // The field is looked up directly on the type; a missing or non-combo field gives an
        // empty, modifiable list.
        return property instanceof ComboProp ? ((ComboProp) property).getComboItems() : new ArrayList<>();
    }

    /**
     * 再加 count 条记录后是否超过单表上限：超过时返回提示，否则 null
     */
    public static String checkRecordCount(String formId, int count) {
        // Counts existing rows by querying every id with no filter. Example: with 999,990 rows, a
        // count of 20 goes over 1,000,000 and returns the message, while a count of 10 reaches the
        // cap exactly and returns null.
        int exists = QueryServiceHelper.query(formId, "id", new QFilter[0]).size();
        return exists + count > MAX_RECORD_COUNT
                ? String.format("表单最多可保存%d条记录，当前已有%d条，无法再导入%d条", MAX_RECORD_COUNT, exists, count) : null;
    }

    /**
     * 实体类型中是否有该属性
     */
    public static boolean existProperty(MainEntityType entityType, String propertyName) {
        // Only properties held directly by the type are checked; a null type gives false.
        return entityType != null && entityType.getProperties().containsKey(propertyName);
    }

    /**
     * 字段值的原始值（用作过滤条件值）：基础资料、关联单据取主键，多选基础资料取主键以逗号连接，多语言文本取文本
     */
    public static Object getOriginalValue(Object value) {
        // Single reference values become their primary key.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof DynamicObjectCollection) {
            List<String> pks = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                // Multi-select basedata rows hold the referenced object under fbasedataid, and
                // rows without that property give their own key. Example: rows referencing 11 and
                // 12 give "11,12"; an empty collection gives "".
                Object v = row.getDataEntityType().getProperty("fbasedataid") != null ? row.get("fbasedataid") : row;
                pks.add(String.valueOf(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
            }
            return String.join(",", pks);
        }
        if (value instanceof LocaleString) {
            // Multilingual text becomes its toString form.
            return value.toString();
        }
        return value;
    }

    /** 单据的显示字段（单据编号字段，没有时为名称字段） */
    public static String getBillDisplayPropertyName(DynamicObjectType dt) {
        // The bill-number field is used only if the type is a bill type, names such a field and
        // actually has that property. Otherwise the result is "name" if that property exists, or
        // null, which is also the result for a null type.
        if (dt instanceof BillEntityType && ((BillEntityType) dt).getBillNo() != null
                && dt.getProperty(((BillEntityType) dt).getBillNo()) != null) {
            return ((BillEntityType) dt).getBillNo();
        }
        return dt != null && dt.getProperty("name") != null ? "name" : null;
    }
}
