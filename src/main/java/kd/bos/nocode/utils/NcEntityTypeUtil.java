package kd.bos.nocode.utils;

import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.ext.util.WfFieldTypeUtils;
import kd.bos.entity.BillEntityType;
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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * 实体类型工具
 */
public class NcEntityTypeUtil {

    private static final String FORM_META = "bos_formmeta";

    private NcEntityTypeUtil() {
    }

    /**
     * 表单对应的运行时单据实体标识：无代码表单的实体即以表单标识命名
     */
    public static String getRealBillEntityNumber(String formId) {
        return formId;
    }

    /** 表单（按编码）是否存在 */
    public static boolean isFormExist(String formId) {
        return QueryServiceHelper.queryOne(FORM_META, "id", new QFilter[]{new QFilter("number", QCP.equals, formId)}) != null;
    }

    /**
     * 表单中可显示的列：通过过滤的字段，逐个经 optionCustom 设置显示选项
     */
    public static List<ShowColumnInfo> getShowColumnsWithCustomOption(String formId, Predicate<IDataEntityProperty> filter,
                                                                      BiConsumer<IDataEntityProperty, ShowColumnInfo> optionCustom) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        List<ShowColumnInfo> columns = new ArrayList<>();
        for (IDataEntityProperty property : type.getFields().values()) {
            if (!filter.test(property)) {
                continue;
            }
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
        NoCodeTreeNode root = new NoCodeTreeNode(appId, appId);
        AppMetadata app = AppMetaServiceHelper.loadAppMetadataById(appId);
        if (app == null) {
            return root;
        }
        for (AppMenuElement menu : app.getAppMenus()) {
            String formId = menu.getFormId();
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
        int dot = fieldName.indexOf('.');
        String name = dot < 0 ? fieldName : fieldName.substring(0, dot);
        IDataEntityProperty property = entityType instanceof MainEntityType
                ? ((MainEntityType) entityType).findProperty(name)
                : ((DynamicObjectType) entityType).getProperty(name);
        if (dot < 0 || property == null) {
            return property;
        }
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
        StringBuilder select = new StringBuilder("id");
        type.getFields().values().stream().filter(p -> p.getParent() == type).forEach(p -> select.append(',').append(p.getName()));
        return select.toString();
    }

    /** 应用内可关联的无代码单据：{data: [{label: 名称, value: 编码}]} */
    public static JSONObject buildRefBillData(String appId) {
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
        EntityMetadataCache.getDataEntityType(formId).getFields().keySet().forEach(name -> columns.add(new ShowColumnInfo(name, true)));
        return columns;
    }

    /** 表单的运行时实体类型 */
    public static MainEntityType getDataEntityType(String formId) {
        return EntityMetadataCache.getDataEntityType(getRealBillEntityNumber(formId));
    }

    /** 表单的运行时单据类型 */
    public static BillEntityType getMainEntityType(String formId) {
        return (BillEntityType) getDataEntityType(formId);
    }

    /** 主键值转为实体主键的类型（文本主键保持文本，其余转 long） */
    public static Object convertPKValueType(MainEntityType dt, Object pkValue) {
        if (pkValue == null || dt.getPrimaryKey() == null || dt.getPrimaryKey().getPropertyType() == String.class) {
            return pkValue;
        }
        return pkValue instanceof Number ? ((Number) pkValue).longValue() : Long.valueOf(pkValue.toString().trim());
    }

    /** 字段类型是否引用单据类：引用单据、人员、组织 */
    public static boolean isRefBill(String fieldType) {
        return WfFieldTypeUtils.isRefBill(fieldType);
    }

    /** 表单标题 */
    public static String getFormCaption(String formId) {
        LocaleString caption = getDataEntityType(formId).getDisplayName();
        return caption == null ? formId : caption.getLocaleValue();
    }

    /** 模板应用的 id */
    public static java.util.Set<String> queryTemplateAppIds() {
        return NoCodeTemplateUtil.queryTemplateAppIds();
    }
}
