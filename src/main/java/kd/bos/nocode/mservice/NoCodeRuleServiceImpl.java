/*
 * Builds, copies and lists no-code rule records of the entity bos_nocode_rule. genRule turns a
 * request map into a rule object that is not saved here: type 2 makes a form rule from condition
 * and action arrays, and type 1 makes a business rule from a JSON ruleInfo string keyed by
 * valueType. Both paths fill comma-joined dependent and affected field keys, taken from
 * parseExpression or the formula engine. copyRules clones every rule of one form onto another
 * inside a new transaction, rewriting form ids and dropping some cross-form rules after a publish
 * check. listConfig builds list-column settings and wraps them in a one-row paged response shape.
 */
package kd.bos.nocode.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.nocode.constant.TemplateTypeEnum;
import kd.bos.nocode.ext.metadata.NoCodeBillEntityType;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDateRangeField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeSelectItemField;
import kd.bos.nocode.ext.util.ComboItemUtils;
import kd.bos.nocode.metadata.INoCodeRefBillField;
import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 无代码规则   表：BOS_NOCODE_RULE
 */
public class NoCodeRuleServiceImpl implements NoCodeRuleService {

    private static final Log logger = LogFactory.getLog(NoCodeRuleServiceImpl.class);

    /**
     * Keys used both to read the incoming request map and, for most of them, as property names set
     * on the rule object.
     */
    private static final String NAME = "name";
    private static final String FORMID = "formId";
    private static final String PRECONDITION = "preCondition";
    private static final String TRUEACTION = "trueAction";
    private static final String EXPRESSION = "expression";
    private static final String DEPFLDKEYS = "depfldkeys";
    private static final String AFFECTFLDKEYS = "affectfldkeys";
    private static final String RULETYPE = "ruletype";

    private static final String CREATER = "creater";
    private static final String RULEID = "ruleId";

    /**
     * Key of the field number inside each list item config map.
     */
    public static final String NUMBER = "number";

    public static final String ORDER_INFO = "orderInfo";

    private static final String VALUETYPE = "valuetype";

    /**
     * Dispatches on type: 1 builds a business rule and 2 builds a form rule. Any other value
     * returns null, so callers must handle a null result.
     */
    public DynamicObject genRule(Map<String, Object> data, int type) {
        if (type == 1) {
            return dealWithBizRule(data);
        } else if (type == 2) {
            return dealWithFormRule(data);
        } else {
            return null;
        }
    }

    /**
     * Returns an empty map when the form has no direct fields. Otherwise it returns the
     * genRestApiData envelope whose single row holds the cleaned list item config and default
     * paging, filter and order settings.
     */
    public Map<String, Object> listConfig(String formId) {
        String appId = MetadataDao.getAppIdByFormId(formId);
        // 查询全部字段
        Map<String, IDataEntityProperty> fields = ListConfigUtils.getDirectFields(formId, true);
        if (fields == null) {
            return new HashMap<>();
        }
        List<Map<String, Object>> listItemConfig = ListConfigUtils.getListItemConfig(formId, true);
        Set<String> lastedFormNumbers = fields.keySet();
        // 去除不存在列表的字段，和当前已存在的表字段不一致的字段
        listItemConfig.removeIf(e -> {
            String number = (String) e.get(NUMBER);
            return !lastedFormNumbers.contains(number);
        });

        // 设置下字段名称，如果是引用单据的属性，并且涉及到了关联表的属性，那么显示:单据名称.字段名称。其他的就用当前字段名称。
        listItemConfig.forEach(e -> {
            String number = (String) e.get(NUMBER);
            IDataEntityProperty fieldProperty = fields.get(number);
            // 从动态对象属性中获取对应的字段名称，用做显示
            String name = fieldProperty.getDisplayName() != null ? fieldProperty.getDisplayName().getLocaleValue() : "";
            // 如果字段支持关联表的字段，且当前是非当前表的实体字段的获取关联单据的名称
            if (number.contains(".") && fieldProperty.getParent() instanceof NoCodeBillEntityType) {
                name = ((NoCodeBillEntityType) fieldProperty.getParent()).getDisplayName().getLocaleValue() + "."
                    + name;
            }
            e.put(NAME, name);
        });
        List<Map<String, Object>> ret = listItemConfig;
        // 为关联单据的字段填充类型
        Map<String, EntityMetadata> formMap = new HashMap<>();
        // Fills type data only for referenced-bill columns that have no configured type. The
        // referenced entity metadata is read once per bill and kept in formMap for later columns
        // of the same bill.
        for (Map<String, Object> itemConfig : ret) {
            String number = (String)itemConfig.get(NUMBER);
            IDataEntityProperty fieldProperty = fields.get(number);
            // 未配置类型的字段需要进行类型填充
            if (itemConfig.get("type") == null &&
                // 字段支持关联表的字段，且当前是非当前表的实体字段的获取关联单据的ID
                number.contains(".") && fieldProperty.getParent() instanceof NoCodeBillEntityType) {
                // 获取得到扩展表单的实体编码 是单据框架的实体编码
                String extFormId = ((NoCodeBillEntityType) fieldProperty.getParent()).getName();
                if (!formMap.containsKey(extFormId)) {
                    EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(extFormId, MetaCategory.Entity);
                    formMap.put(extFormId, entityMetadata);
                }
                // 获取实体元数据，填充对应的类型
                fillRefBillType(itemConfig, formMap.get(extFormId), fieldProperty.getName());
            }
        }

        Map<String, Object> resultMap = new HashMap<>(5);
        resultMap.put("listStatInfo", new ArrayList<>(0));
        // The display name shown as formName comes from the real bill entity behind the form id,
        // not from the form id itself.
        MainEntityType dt = EntityMetadataCache.getDataEntityType(NcEntityTypeUtil.getRealBillEntityNumber(formId));
        resultMap.put("filters", new ArrayList<>(0));
        resultMap.put("listItemConfig", ret);
        resultMap.put("configuredFilterItems", new ArrayList<>(0));
        String formName = dt.getDisplayName().getLocaleValue();
        resultMap.put("formName", formName);
        resultMap.put("fromId", formId);
        resultMap.put("appId", appId);
        resultMap.put(ORDER_INFO, new ArrayList<>(0));
        resultMap.put("orderBy", "");
        // The fixed page size 20 is what the list config reports. The envelope built by
        // genRestApiData carries its own pageSize of 10.
        resultMap.put("configuredPageSize", 20);
        return genRestApiData(resultMap);
    }

    @Override
    public void copyRules(String sourceFormId, String targetFormId) {
        copyRules(sourceFormId,targetFormId,null);
    }

    @Override
    public void copyRules(@NotNull String sourceFormId, @NotNull String targetFormId, @Nullable TemplateTypeEnum templateType) {
        //复制规则 增加事务开启
        try(TXHandle tx = TX.requiresNew("NoCodeRuleServiceImpl")){
            QFilter[] filters = new QFilter[]{
                    new QFilter("formid", "=", sourceFormId)
            };
            String selectFields = "id,name,formid,expression,depfldkeys,trueaction,affectfldkeys,ruletype,valuetype,creater";
            DynamicObject[] objs = BusinessDataServiceHelper.load("bos_nocode_rule", selectFields, filters);
            // One new id is generated per loaded rule, indexed like objs, even for rules that are
            // later skipped.
            long[] ids = ORM.create().genLongIds("bos_nocode_rule", objs.length);
            List<DynamicObject> newObjs = new ArrayList<>(objs.length);
            for (int i = 0; i < objs.length; i++) {
                DynamicObject obj = objs[i];
                // The clone copies the loaded properties. id, creator, formid and expression are
                // then overwritten so the copy belongs to the target form and the current user.
                DynamicObject dynamicObject = (DynamicObject)OrmUtils.clone(obj, obj.getDataEntityType(), true, true);
                // replaceFormId turns a blank formid or expression into an empty string rather
                // than keeping null.
                dynamicObject.set("formid", replaceFormId(obj.getString("formid"),sourceFormId,targetFormId));
                String expression = obj.getString("expression");
                dynamicObject.set("expression", replaceFormId(expression,sourceFormId,targetFormId));
                dynamicObject.set(CREATER, RequestContext.get().getCurrUserId());
                dynamicObject.set("id", ids[i]);
                // 表单规则的表达式是条件数组，不关联其他表单；业务规则的是对象
                if (expression != null && expression.startsWith("[") || !skipRule(targetFormId, templateType, expression)) {
                    newObjs.add(dynamicObject);
                }
            }
            // Saves all kept copies in a single call. If no rules matched the source form, an
            // empty array is saved.
            SaveServiceHelper.save(newObjs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Returns true only when all three hold: the expression has valueType 2, its value names a
     * non-empty relationFormId, and the copy is for a FORM template. It then skips the rule when
     * checkPublishEnt reports the related form as not published for the target form's app. Every
     * other case keeps the rule.
     */
    private static boolean skipRule(@NotNull String targetFormId, @Nullable TemplateTypeEnum templateType, String expression) {
        Map<String,Object> expressionMap = SerializationUtils.fromJsonString(expression,Map.class);
        Integer valueType = (Integer) expressionMap.get("valueType");
        if (Objects.nonNull(valueType) && valueType == 2) {
            Map<String, Object> valueMap = (Map<String, Object>) expressionMap.get("value");
            String relationFormId = (String) valueMap.get("relationFormId");
            if (StringUtils.isNotEmpty(relationFormId) && Objects.equals(templateType, TemplateTypeEnum.FORM)) {
                boolean check = NoCodePermHelper.checkPublishEnt(FormMetaUtil.getAppIdByFormId(targetFormId), relationFormId);
                return !check;
            }
        }
        return false;
    }


    /**
     * 在单据编码中替换元素数据
     *
     * @param source       源数据
     * @param sourceFormId 原单据编码
     * @param targetFormId 目标单据编码
     * @Return java.lang.String 替换数据成功的结果
     **/
    private String replaceFormId(String source, String sourceFormId, String targetFormId) {
        // Blank input yields an empty string. Otherwise every match of sourceFormId is replaced
        // through String.replaceAll.
        if (StringUtils.isBlank(source)) {
            return "";
        }
        return source.replaceAll(sourceFormId, targetFormId);
    }


    /**
     * Searches the referenced bill's metadata items for the field number and copies its type
     * details into itemConfig.
     */
    private void fillRefBillType(Map<String, Object> itemConfig, EntityMetadata entityMetadata, String number) {
        List<EntityItem<?>> entityItems = entityMetadata.getItems();
        // 根据编码填充配置
        for (EntityItem<?> item : entityItems) {
            Set<String> keys = new HashSet<>();
            // A date-range field holds two stored keys, so either its start or its end key matches
            // the number.
            if (item instanceof NoCodeDateRangeField) {
                NoCodeDateRangeField dateRangeField = (NoCodeDateRangeField)item;
                keys.add(dateRangeField.getStartDateFieldKey());
                keys.add(dateRangeField.getEndDateFieldKey());
            } else {
                keys.add(item.getKey());
            }
            // The loop does not stop at a match. If several items share the key, the last one's
            // values win.
            if (keys.contains(number)) {
                // 填充类型
                itemConfig.put("type", item.getClass().getSimpleName().toLowerCase());
                // Select fields also report their combo items and multi-select flag.
                // Referenced-bill fields report their target entity, display properties and
                // multi-select flag.
                if (item instanceof NoCodeSelectItemField) {
                    NoCodeSelectItemField field = (NoCodeSelectItemField)item;
                    itemConfig.put("items", ComboItemUtils.buildComboItemsVOByComboItems(field.getItems()));
                    itemConfig.put("isMulti", field.isMulti());
                } else if (item instanceof INoCodeRefBillField) {
                    INoCodeRefBillField field = (INoCodeRefBillField)item;
                    itemConfig.put("entityId", field.getBillEntityId());
                    itemConfig.put("displayProp", field.getPropsDisplay());
                    itemConfig.put("isMulti", field.isMultiSelect());
                }
            }
        }
    }

    /**
     * Wraps the map as the only row of a page: totalCount 1, pageNo 1, pageSize 10, lastPage
     * false, all under the key data.
     */
    private Map<String, Object> genRestApiData(Map<String, Object> map) {
        Map<String, Object> result = new HashMap<>();
        Map<String, Object> data = new HashMap<>();
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(map);
        data.put("rows", rows);
        data.put("totalCount", 1);
        data.put("lastPage", false);
        data.put("pageSize", 10);
        data.put("pageNo", 1);
        result.put("data", data);
        return result;
    }

    /**
     * Builds a form rule (ruletype 0) whose expression is the JSON of preCondition and whose
     * trueAction is the JSON of the actions. If either input is missing, it returns null without
     * touching any record.
     */
    private DynamicObject dealWithFormRule(Map<String, Object> data) {
        // 表单规则
        String formId = (String)data.get(FORMID);
        String name = (String)data.get(NAME);
        // The name must be non-blank and at most 12 characters. Otherwise a KDBizException stops
        // the request before anything is loaded.
        if (StringUtils.isBlank(name)) {
            throw new KDBizException("name is null");
        }
        if (name.length() > 12) {
            throw new KDBizException("name is too long");
        }

        if (data.get(PRECONDITION) != null && data.get(TRUEACTION) != null) {
            List<Map<String, Object>> preCondition = (List<Map<String, Object>>)data.get(PRECONDITION);
            String conditionExpr = SerializationUtils.toJsonString(preCondition);
            List<Map<String, Object>> trueAction = (List<Map<String, Object>>)data.get(TRUEACTION);
            String actionExpr = SerializationUtils.toJsonString(trueAction);
            DynamicObject dy;

            // A ruleId loads the existing record so it is edited in place. Without one, a new
            // unsaved rule object is created.
            if (data.get(RULEID) != null) {
                dy = BusinessDataServiceHelper.loadSingle(Long.parseLong(data.get(RULEID).toString()), "bos_nocode_rule");
            } else {
                dy = BusinessDataServiceHelper.newDynamicObject("bos_nocode_rule");
            }
            dy.set(NAME, name);
            dy.set(FORMID, formId);
            dy.set(EXPRESSION, conditionExpr);
            dy.set(TRUEACTION, actionExpr);
            dy.set(RULETYPE, "0");
            dy.set(CREATER, RequestContext.get().getCurrUserId());

            // 校验
            if (preCondition == null) {
                return null;
            }

            // The dependent keys are the fields read by the conditions plus any ${model...}
            // references in their values, as collected by parseExpression for the current form.
            String[] vars = parseExpression(formId, preCondition, true);
            String depFldKeys = String.join(",", Arrays.asList(vars));
            dy.set(DEPFLDKEYS, depFldKeys);
            StringBuilder affectFldKeys = new StringBuilder();
            // Each action's fieldName may be one key or a list of keys. For example, actions with
            // fieldName "a" and ["b","c"] give "a,b,c," before the trailing comma is cut.
            for (Map<String, Object> action : trueAction) {
                Object fieldKey = action.get("fieldName");
                if (fieldKey instanceof String) {
                    affectFldKeys.append(fieldKey).append(",");
                } else if (fieldKey instanceof ArrayList) {
                    ArrayList<?> list = (ArrayList<?>)fieldKey;
                    for (Object key : list) {
                        affectFldKeys.append(key).append(",");
                    }

                }
            }

            // When no action names a field, affectfldkeys is not set, so an edited rule keeps its
            // earlier value.
            if (!StringUtils.isBlank(affectFldKeys.toString())) {
                affectFldKeys = new StringBuilder(affectFldKeys.substring(0, affectFldKeys.length() - 1));

                dy.set(AFFECTFLDKEYS, affectFldKeys.toString());
            }
            return dy;
        }

        return null;
    }

    /**
     * Builds a business rule (ruletype 1), named after fieldKey by default. ruleInfo is stored as
     * the expression and parsed to pick a branch by valueType.
     */
    private DynamicObject dealWithBizRule(Map<String, Object> data) {
        // 生成业务规则
        DynamicObject dy;
        if (data.get(RULEID) != null) {
            dy = BusinessDataServiceHelper.loadSingle(Long.parseLong(data.get(RULEID).toString()), "bos_nocode_rule");
        } else {
            dy = BusinessDataServiceHelper.newDynamicObject("bos_nocode_rule");
        }

        String formId = (String)data.get(FORMID);
        String fieldKey = (String)data.get("fieldKey");
        // 设置默认规则名称是字段名称
        dy.set(NAME, fieldKey);
        dy.set(FORMID, formId);
        dy.set(RULETYPE, "1");
        dy.set(CREATER, RequestContext.get().getCurrUserId());

        // 获取配置Map
        String ruleInfo = (String)data.get("ruleInfo");
        dy.set(EXPRESSION, ruleInfo);
        Map<String, Object> valMap;
        // Unparseable ruleInfo, a missing valueType, or valueType 0 all return null instead of a
        // rule.
        try {
            valMap = SerializationUtils.fromJsonString(ruleInfo, Map.class);
        } catch (Exception e) {
            // 获取值解析失败数据
            return null;
        }
        if (!valMap.containsKey("valueType")) {
            return null;
        }
        int valueType = (Integer)valMap.get("valueType");
        if (valueType == 0) {
            return null;
        }

        // valueType 1 is a formula computing the field. Earlier formula rules for this form that
        // affect the same field are deleted first, even when the new expression then turns out
        // blank and null is returned.
        if (valueType == 1) {
            // 表达式
            deleteOtherBizRule(formId, fieldKey);
            String expression = (String)valMap.get("value");
            if (StringUtils.isBlank(expression)) {
                return null;
            }
            // 转换为运行时表达式
            String result = NcEntityTypeUtil.getRuntimeExpression(expression);

            try {
                // The formula's variables become the dependent keys. If extraction fails, the
                // error is only logged at debug level and depfldkeys stays unset.
                String[] vars = FormulaEngine.extractVariables(result);
                String depFldKeys = String.join(",", Arrays.asList(vars));
                dy.set(DEPFLDKEYS, depFldKeys);
            } catch (Exception e) {
                // 捕捉下表达式的异常，目前表达式还会出现非法的value或id的值
                logger.debug(e.getMessage(), e);
            }
            dy.set(AFFECTFLDKEYS, fieldKey);
            dy.set(VALUETYPE, "1");
        } else if (valueType == 2) {
            String ruleName = (String)valMap.get("ruleName");
            if (StringUtils.isBlank(ruleName)) {
                throw new KDBizException("name is null");
            }
            if (ruleName.length() > 12) {
                throw new KDBizException("name is too long");
            }
            dy.set(NAME, ruleName);

            Map<String, Object> configs = (Map<String, Object>)valMap.get("value");
            List<Map<String, Object>> filterInfos = (List<Map<String, Object>>)configs.get("filterInfos");
            if (filterInfos == null || filterInfos.isEmpty()) {
                throw new KDBizException("filterInfos is null");
            }
            String relateFormId = (String)configs.get("relationFormId");
            if (StringUtils.isBlank(relateFormId)) {
                throw new KDBizException("relationFormId is null");
            }
            // Condition field names count as dependencies only when the related form is this same
            // form. Otherwise only ${model...} value references are collected.
            boolean currentForm = false;
            if (formId.equals(relateFormId)) {
                currentForm = true;
            }
            String[] vars = parseExpression(formId, filterInfos, currentForm);
            String depFldKeys = String.join(",", Arrays.asList(vars));
            dy.set(DEPFLDKEYS, depFldKeys);

            List<Map<String, Object>> result = (List<Map<String, Object>>)configs.get("result");
            if (result == null || result.isEmpty()) {
                throw new KDBizException("result is null");
            }
            StringBuilder affectFldKey = new StringBuilder();

            // Each result entry's targetField is an affected key. For example, targets x and y
            // give "x,y" once the trailing comma is removed.
            for (Map<String, Object> map : result) {
                String targetField = (String)map.get("targetField");
                affectFldKey.append(targetField).append(",");
            }

            if (StringUtils.isNotBlank(affectFldKey.toString())) {
                affectFldKey = new StringBuilder(affectFldKey.substring(0, affectFldKey.length() - 1));
                dy.set(AFFECTFLDKEYS, affectFldKey.toString());
            }
            dy.set(VALUETYPE, "0");
        } else if (valueType == 3) {
            String ruleName = (String)valMap.get("ruleName");
            if (StringUtils.isBlank(ruleName)) {
                throw new KDBizException("name is null");
            }
            if (ruleName.length() > 12) {
                throw new KDBizException("name is too long");
            }
            dy.set(NAME, ruleName);

            Map<String, Object> configs = (Map<String, Object>)valMap.get("value");
            String relateFormId = (String)configs.get("relationFormId");
            String[] fields = relateFormId.split("\\.");
            dy.set(DEPFLDKEYS, fields[0]);

            List<Map<String, Object>> result = (List<Map<String, Object>>)configs.get("result");
            if (result == null || result.isEmpty()) {
                throw new KDBizException("result is null");
            }
            String affectFldKey = "";

            for (Map<String, Object> map : result) {
                String targetField = (String)map.get("targetField");
                // Unlike the branches above, this one collects the affected keys by string
                // concatenation, with the same trailing-comma trimming.
                affectFldKey = affectFldKey + targetField + ",";
            }

            if (StringUtils.isNotBlank(affectFldKey)) {
                affectFldKey = affectFldKey.substring(0, affectFldKey.length() - 1);
                dy.set(AFFECTFLDKEYS, affectFldKey);
            }
            dy.set(VALUETYPE, "0");

            return dy;
        }

        // Any valueType other than 0 to 3 returns the rule with only its name, form, type, creator
        // and raw expression set.
        return dy;
    }

    /**
     * 删除其他的业务规则
     **/
    private void deleteOtherBizRule(String formId, String fieldKey) {
        // 删除已有业务规则
        QFilter[] qFilters = new QFilter[] {
            new QFilter("formid", "=", formId), QFilter.like("affectfldkeys", fieldKey),
            new QFilter(RULETYPE, "=", "1"), new QFilter(VALUETYPE, "=", "1")
        };
        // Deletes only rules of this form that have ruletype 1 and valuetype 1 and whose
        // affectfldkeys matches fieldKey through QFilter.like.
        DeleteServiceHelper.delete("bos_nocode_rule", qFilters);
    }

    /**
     * Returns the field keys a set of filter conditions depends on, in encounter order and with
     * duplicates kept. The work runs inside a trace span tagged with the filters.
     */
    private String[] parseExpression(String formId, List<Map<String, Object>> filterInfos, boolean currentForm) {
        try (EntityTraceSpan span = EntityTracer.create("NoCodeRuleServiceImpl", "parseExpression")) {
            span.addLocaleTag("filterInfos", filterInfos);
            List<String> list = new ArrayList<>();
            MainEntityType dt = NcEntityTypeUtil.getMainEntityType(formId);
            for (Map<String, Object> map : filterInfos) {
                if (currentForm) {
                    // 去除实体部分
                    String fieldName = (String)map.get("fieldName");
                    // A dotted name whose property belongs to a no-code bill is cut to its first
                    // segment, so ref.name becomes ref. Other dotted names are kept whole.
                    if (fieldName.contains(".")) {
                        // 如果是引用实体字段，或者引用基础资料字段，获取第一段
                        DynamicProperty property = (DynamicProperty) NcEntityTypeUtil.findProperty(dt, fieldName);
                        if (property != null && property.getParent() instanceof NoCodeBillEntityType) {
                            // 获取第一段
                            fieldName = fieldName.split("\\.")[0];
                        }
                    }
                    list.add(fieldName);
                }

                // 获取结果值中的fieldValue字段
                Object value = map.get("value");
                List<Map<String, Object>> valueList = ListFilterConfigUtils.getValueList(value);
                for (Object obj : valueList) {
                    if (obj instanceof Map) {
                        Map<String, Object> val = (Map<String, Object>)obj;
                        // 排除人员的部分Map
                        if (val.get("fieldValue") instanceof String) {
                            String fieldValue = (String)val.get("fieldValue");
                            // Values that point at the current model are reduced to the field key,
                            // so ${model.amount} becomes amount. Plain literal values and
                            // non-string values add nothing.
                            if (fieldValue != null && fieldValue.indexOf("${model") != -1) {
                                fieldValue = fieldValue.replace("${model.", "");
                                fieldValue = fieldValue.replace("}", "");
                                list.add(fieldValue);
                            }
                        }
                    }
                }
            }

            return list.toArray(new String[list.size()]);
        }
    }
}
