/*
 * Computes the default value of a no-code form field from a JSON setting whose valueType picks a
 * fixed value (0), a formula (1) or a lookup of records in another form (2). getValue stores the
 * model, row entity, property and row index in instance fields, and dealWithFormula and
 * dealWithQueryForm read those fields, so they depend on getValue having run first on the same
 * instance. For a lookup, the rule expression is read from bos_nocode_rule. Its filter rows have
 * their ${model.x} placeholders replaced with current model values, and matching records are
 * loaded with the configured sort and row limit. Source fields of the loaded records are then
 * copied into a map keyed by target field name. getQueryFormRecord is also a public entry that
 * sets the model field itself.
 */
package kd.bos.nocode.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.expression.NoCodeCalcExprParser;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.FormulaFilterUtils;
import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 零代码默认值计算器
 *
 * @see NoCodeDefValueCalculatorService
 */
public class NoCodeDefValueCalculatorServiceImpl implements NoCodeDefValueCalculatorService {
    /**
     * Model of the form being edited. It is set by getValue and getQueryFormRecord, and read by
     * dealWithFormula, dealWithQueryForm and the two-argument parseExpression.
     */
    protected IDataModel model;

    /**
     * Row entity passed to getValue. dealWithFormula uses it as the active row when evaluating an
     * expression.
     */
    protected DynamicObject dataEntity;

    /**
     * Property whose default is being computed. Its name is both the rule match key and the key
     * read back from the lookup result, and its parent's name is the form id used to find the
     * rule.
     */
    protected DynamicProperty fieldProp;

    private static final String FIELD_NAME = "fieldName";

    private static final String FBASEDATAID = "fbasedataid";

    private static final Log logger = LogFactory.getLog(NoCodeDefValueCalculatorServiceImpl.class);

    /**
     * Row index from getValue, handed to the expression parameter so formulas are evaluated
     * against the operated row.
     */
    int rowIndex;

    @Override
    public Object getValue(IDataModel model, DynamicObject dataEntity, DynamicProperty property, int rowIndex, Object defVal) {
        // The four fields are assigned before any check, so even a null default replaces the state
        // left by an earlier call.
        try (EntityTraceSpan span = EntityTracer.create("NoCodeDefValueCalculatorServiceImpl", "getValue")) {
            this.model = model;

            this.dataEntity = dataEntity;

            this.fieldProp = property;

            this.rowIndex = rowIndex;

            // 1. 空直接返回
            if (defVal == null) {
                return null;
            }

            // 2. 如果是json字符串, 需要解析
            Map<String, Object> valMap = null;
            try {
                // The default is stored as text. When parsing it as a JSON map throws, the text is
                // not a value setting and defVal is returned unchanged.
                valMap = SerializationUtils.fromJsonString(defVal.toString(), Map.class);
            } catch (Exception e) {
                return defVal;
            }

            // 3. 如果不包含valueType字段, 则直接返回
            if (!valMap.containsKey("valueType")) {
                return defVal;
            }
            span.addLocaleTag("valMap", valMap);

            // 4. valueType = 0, 表示固定值
            int valueType = (int) valMap.get("valueType");
            // The cast requires the parsed valueType to be an Integer. Any value other than 0, 1
            // or 2 reaches the final return, so defVal comes back unchanged. For example,
            // {"valueType":0,"value":"abc"} yields "abc".
            if (valueType == 0) {
                return valMap.get("value");
            }

            // 5. valueType = 1, 表示表达式
            if (valueType == 1) {
                String expression = (String) valMap.get("value");
                // A blank formula returns the whole JSON setting text rather than null.
                if (StringUtils.isBlank(expression)) {
                    return defVal;
                }
                // The stored expression is converted to its runtime form before evaluation against
                // the current row.
                String result = NcEntityTypeUtil.getRuntimeExpression(expression);
                return dealWithFormula(result);
            }

            // 6. valueType = 2, 表示查询表单记录
            if (valueType == 2) {
                // The rest of valMap is not used here; the lookup configuration is read from the
                // rule table instead.
                return dealWithQueryForm();
            }
            return defVal;
        }
    }

    @Override
    public String getFilterInfo(List<Map<String, Object>> filterRows, String formId) {
        // Filter rows are turned into a filter string by FormulaFilterUtils, scoped to formId in
        // this overload.
        return FormulaFilterUtils.buildFilter(filterRows, formId);
    }

    @Override
    public String getFilterInfo(List<Map<String, Object>> filterRows) {
        return FormulaFilterUtils.buildFilter(filterRows);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void parseExpression(List<Map<String, Object>> filterInfos, IDataModel model) {
        // With no event source, each placeholder is resolved from the model's current value.
        parseExpression(filterInfos, model, null);
    }

    @SuppressWarnings("unchecked")
    private void parseExpression(List<Map<String, Object>> filterInfos, RaiseEventSource arg) {
        // Uses the stored model field, so that field must be set first; getQueryFormRecord assigns
        // it before calling this.
        parseExpression(filterInfos, this.model, arg);
    }

    /**
     * Rewrites filter rows in place. Each row's value is normalised to a list and written back.
     * For every map entry whose fieldValue is a string containing "${model", the wrapper is
     * stripped and the text is replaced by the named field's value, passed through
     * getOriginalValue. Entries that are not maps, and fieldValues that are not strings, are left
     * as they are.
     */
    @SuppressWarnings("unchecked")
    private void parseExpression(List<Map<String, Object>> filterInfos, IDataModel dataModel, RaiseEventSource arg) {
        try (EntityTraceSpan span = EntityTracer.create("NoCodeDefValueCalculatorServiceImpl", "parseExpression")) {
            span.addLocaleTag("filterInfos", filterInfos);
            for (Map<String, Object> map : filterInfos) {
                Object value = map.get("value");
                List<Map<String, Object>> valueList = ListFilterConfigUtils.getValueList(value);
                map.put("value", valueList);
                for (Object obj : valueList) {
                    if (!(obj instanceof Map)) {
                        continue;
                    }
                    Map<String, Object> val = (Map<String, Object>) obj;
                    Object valueObj = val.get("fieldValue");
                    if (!(valueObj instanceof String)) {
                        continue;
                    }
                    String fieldValue = (String) valueObj;
                    if (fieldValue.indexOf("${model") != -1) {
                        // Example: "${model.price}" becomes "price", which is then used as the
                        // field key for dataModel.getValue.
                        fieldValue = fieldValue.replace("${model.", "");
                        fieldValue = fieldValue.replace("}", "");
                        Object result;
                        if (arg != null) {
                            if (!arg.getDataEntities().isEmpty() && arg.getDataEntities().get(0) instanceof ChangeData) {
                                // 由当前字段引发的变更, 取变更后的新值
                                ChangeData data = (ChangeData) arg.getDataEntities().get(0);
                                // Only when the changed property is the field named in the
                                // placeholder is the new value taken; every other placeholder is
                                // read from the model.
                                if (fieldValue.equals(arg.getProperty().getName())) {
                                    result = data.getNewValue();
                                    result = NcEntityTypeUtil.getOriginalValue(result);
                                    val.put("fieldValue", result);
                                } else {
                                    result = dataModel.getValue(fieldValue);
                                    result = NcEntityTypeUtil.getOriginalValue(result);
                                    val.put("fieldValue", result);
                                }
                            } else {
                                result = dataModel.getValue(fieldValue);
                                result = NcEntityTypeUtil.getOriginalValue(result);
                                val.put("fieldValue", result);
                            }
                        } else {
                            result = dataModel.getValue(fieldValue);
                            result = NcEntityTypeUtil.getOriginalValue(result);
                            val.put("fieldValue", result);
                        }

                    }
                }
            }
        } catch (Exception e) {
            // On failure, the exception is reported through a new trace span tagged with the
            // filter rows.
            try (EntityTraceSpan span = EntityTracer.create("NoCodeDefValueCalculatorServiceImpl", "parseExpression")) {
                span.addLocaleTag("filterInfos", filterInfos);
                span.throwException(e);
            }
        }
    }

    @Override
    public Map<String, Object> getQueryFormRecord(String expression, RaiseEventSource arg, final IDataModel model) {
        Map<String, Object> resultMap = new LinkedHashMap<>(16);
        try (EntityTraceSpan span = EntityTracer.create("NoCodeDefValueCalculatorServiceImpl", "getQueryFormRecord")) {
            //对应 model.getValue()
            this.model = model;
            // Assigning the model first matters because parseExpression below reads placeholder
            // values through this field.
            if (StringUtils.isBlank(expression)) {
                return new HashMap<>();
            }
            Map<String, Object> valMap = SerializationUtils.fromJsonString(expression, Map.class);
            Map<String, Object> configs = (Map<String, Object>) valMap.get("value");
            List<Map<String, Object>> filterInfos = (List<Map<String, Object>>) configs.get("filterInfos");
            // Placeholders are resolved before building QFilters, so the filters carry concrete
            // values from the current form.
            parseExpression(filterInfos, arg);
            span.addLocaleTag("filterInfos", filterInfos);
            String formId = (String) configs.get("relationFormId");
            // relationFormId is mapped to the real bill entity number, which is then used for
            // filters, loading and metadata alike.
            formId = NcEntityTypeUtil.getRealBillEntityNumber(formId);
            QFilter[] qFilters = getFilters(filterInfos, formId);
            List<Map<String, Object>> result = (List<Map<String, Object>>) configs.get("result");

            // id is always selected, so the pk of each loaded record is available for the
            // currentRecord mapping.
            StringBuilder selectField = new StringBuilder("id,");

            // 需要获取的字段信息,记录源字段和目标字段的映射关系
            // 1. key: 源字段全名; value: 目标字段属性名集合
            // 2. 源字段全名规则:
            //      当前表单字段: 字段名
            //      关联表单字段: 单据属性名.字段属性名
            //      多选基础资料字段, 基础资料属性名.集合属性名.基础资料属性名
            // 3. 目标字段属性名: 当前表单的字段属性名
            Map<String, Set<String>> fieldMapping = new LinkedHashMap<>(result.size());
            // 存放 已加入查询字段的多选关联单据属性名
            List<String> refBillFieldKeys = new ArrayList<>(result.size());
            // Builds the select list from source fields. A related-bill path such as "ref.name"
            // selects "ref" once, however many of its fields are used. For other fbasedataid
            // paths, four parts like "a.att.fbasedataid.name" select "att" and three parts like
            // "att.fbasedataid.name" select "att". Any other source is selected as written.
            for (Map<String, Object> map : result) {
                String sourceField = (String) map.get("sourceField");
                String targetField = (String) map.get("targetField");
                // 如果是零代码多选关联单据类型
                Tuple<Boolean, String> tuple = isNoCodeRefBillField(sourceField, formId);
                if (tuple.item1) {
                    if (!refBillFieldKeys.contains(tuple.item2)) {
                        selectField.append(tuple.item2).append(",");
                        refBillFieldKeys.add(tuple.item2);
                    }
                } else {
                    if (sourceField.indexOf("fbasedataid") != -1) {
                        String[] chars = sourceField.split("\\.");
                        if (chars.length == 4) {
                            selectField.append(chars[1]).append(",");
                        } else if (chars.length == 3) {
                            selectField.append(chars[0]).append(",");
                        }
                    } else {
                        selectField.append(sourceField).append(",");
                    }
                }
                // 同一源字段可对应多个目标字段
                Set<String> targetFields = new HashSet<>();
                // One source can feed several targets, so targets accumulate in a set per source
                // key, and repeated pairs collapse.
                if (fieldMapping.containsKey(sourceField)) {
                    targetFields = fieldMapping.get(sourceField);
                }
                targetFields.add(targetField);
                fieldMapping.put(sourceField, targetFields);
            }
            span.addTag("selectField", selectField.toString());
            // Drops the trailing comma. Because "id," is always present, the list is never empty.
            selectField = new StringBuilder(selectField.substring(0, selectField.length() - 1));
            List<Map<String, Object>> sortInfos = (List<Map<String, Object>>) configs.get("sortInfos");
            String orderBy = "";
            for (Map<String, Object> map : sortInfos) {
                // A sort entry needs both number and a boolean isAsc. For example,
                // [{number:"amount",isAsc:false},{number:"date",isAsc:true}] gives "amount
                // desc,date asc". With no usable entry, the order falls back to "id desc".
                if (StringUtils.isNotBlank(map.get("number")) && StringUtils.isNotBlank(map.get("isAsc"))) {
                    String sortType = (boolean) map.get("isAsc") ? "asc" : "desc";
                    orderBy += map.get("number") + " " + sortType + ",";
                }
            }
            if (StringUtils.isBlank(orderBy)) {
                orderBy = "id desc";
            } else {
                orderBy = orderBy.substring(0, orderBy.length() - 1);
            }
            // 获取查询条数
            String top = (String) configs.getOrDefault("top", "1");
            // top must be a numeric string; it defaults to "1" and caps the number of records
            // loaded.
            int t = Integer.parseInt(top);
            // 获取结果
            DynamicObject[] cols = BusinessDataServiceHelper.load(formId, selectField.toString(), qFilters, orderBy, t);
            span.addTag("cols.size()", String.valueOf(cols.length));
            // No match returns null, which dealWithQueryForm turns into a null default.
            if (cols.length == 0) {
                return null;
            }
            span.addLocaleTag("recordMap", cols);
            // Metadata of the related form, used to tell what kind of property each source field
            // is.
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formId);
            // 处理fieldMapping中的字段映射关系
            // 解析多选基础资料返回的字段的值格式:
            // [{"fbasedataid":{"name":{"zh_CN":"单据name2"}#"id":"1506469930322522112"#"number":"001"#"aaa":"","ddd":""}#"ddd":"111","aaa":"222"#"id":"1506469930326716416"}]
            for (Map.Entry<String, Set<String>> entry : fieldMapping.entrySet()) {
                // Apart from currentRecord, values are copied from the first loaded record only.
                String sourceField = entry.getKey();
                // 针对一个来源字段，多个接收字段的情况(算上自身逻辑为多值关联)
                Set<String> targetFields = entry.getValue();
                Tuple<Boolean, String> tuple = isNoCodeRefBillField(sourceField, formId);
                // For a related-bill source, fields[0] is the reference property on the queried
                // form and fields[1] is a field of the referenced bill. For fbasedataid paths,
                // fields[3] is read from the fbasedataid object of the first collection element.
                if (tuple.item1) {
                    String[] fields = sourceField.split("\\.");
                    INoCodeRefBillProp refBillProp = (INoCodeRefBillProp) mainEntityType.getProperty(fields[0]);
                    if (refBillProp instanceof NoCodeMulRefBillProp) {
                        // 处理多选基础资料 查询得到的值
                        Object sPks = cols[0].get(fields[0]);
                        if (StringUtils.isNotBlank(sPks)) {
                            // 根据pks 获取所关联的单据
                            DynamicObject[] refDynObjs = refBillProp.loadRefBillObjects(sPks.toString(), fields[1]);
                            if (refDynObjs == null || refDynObjs.length == 0) {
                                continue;
                            }
                            DynamicObject refDynObj = refDynObjs[0];
                            for (String targetField : targetFields) {
                                if (sourceField.indexOf("fbasedataid") != -1) {
                                    DynamicObjectCollection attObjs = refDynObj.getDynamicObjectCollection(fields[1]);
                                    if (attObjs.isEmpty()) {
                                        // An empty collection writes an explicit null here,
                                        // whereas the single-select branch below leaves the key
                                        // absent.
                                        resultMap.put(targetField, null);
                                    } else {
                                        DynamicObject obj = attObjs.get(0);
                                        obj = obj.getDynamicObject("fbasedataid");
                                        resultMap.put(targetField, obj.get(fields[3]));
                                    }
                                } else {
                                    resultMap.put(targetField, refDynObj.get(fields[1]));
                                }
                            }
                        }
                    } else if (refBillProp instanceof RefBillProp) {
                        //处理单选基础资料 查询得到的值
                        DynamicObject refBill = cols[0].get(fields[0]) == null ? null : (DynamicObject) cols[0].get(fields[0]);
                        // When the single reference is empty, its targets are left out of the map.
                        for (String targetField : targetFields) {
                            if (refBill != null) {
                                if (sourceField.indexOf("fbasedataid") != -1) {
                                    DynamicObjectCollection attObjs = refBill.getDynamicObjectCollection(fields[1]);
                                    if (!attObjs.isEmpty()) {
                                        DynamicObject obj = attObjs.get(0);
                                        obj = obj.getDynamicObject("fbasedataid");
                                        resultMap.put(targetField, obj.get(fields[3]));
                                    }
                                } else {
                                    resultMap.put(targetField, refBill.get(fields[1]));
                                }
                            }
                        }
                    }
                } else {
                    // What currentRecord yields depends on the target's type. A multi-select
                    // reference to this same form gets all loaded pks joined by commas, e.g.
                    // "101,102". A single reference to this form gets the first record's pk. A
                    // detail-table reference gets the joined pks without a form check. Any other
                    // target type gets nothing.
                    if ("currentRecord".equals(sourceField)) {
                        // currentRecord 表示查询到的记录本身, 取其主键
                        for (String targetField : targetFields) {

                            IDataEntityProperty p = model.getProperty(targetField);
                            if (p instanceof NoCodeMulRefBillProp) {
                                //如果是多对多的，那么他只需要获取PK的集合就够了
                                // 只有引用该表单时才写入pk集合或pk
                                if (((NoCodeMulRefBillProp) p).getBillEntityId().equals(formId)) {
                                    List<String> collect = Arrays.stream(cols).map(DataEntityBase::getPkValue).map(Object::toString).collect(Collectors.toList());
                                    resultMap.put(targetField, String.join(",", collect));
                                }
                            } else if (p instanceof NoCodeRefBillProp) {
                                if (((NoCodeRefBillProp) p).getBillEntityId().equals(formId)) {
                                    resultMap.put(targetField, cols[0].getPkValue());
                                }
                            } else if (p instanceof NoCodeRefBillTableProp) {
                                // 如果源字段为当前单据，目标字段为明细现有一对多逻辑需要保持
                                List<String> collect = Arrays.stream(cols).map(DataEntityBase::getPkValue).map(Object::toString).collect(Collectors.toList());
                                resultMap.put(targetField, String.join(",", collect));
                            }
                        }
                    } else {
                        for (String targetField : targetFields) {

                            // When both source and target are single related-bill fields, the pk
                            // is read from the source name plus "_id", e.g. "customer_id". A
                            // three-part fbasedataid path reads fields[2] from the first element;
                            // any other source is copied directly.
                            IDataEntityProperty sourceProp = mainEntityType.getProperty(sourceField);
                            IDataEntityProperty targetProp = model.getProperty(targetField);
                            if (targetProp instanceof NoCodeRefBillProp && sourceProp instanceof NoCodeRefBillProp) {
                                // 源字段和目标字段都是关联单据时, 取 _id 后缀的值
                                resultMap.put(targetField, cols[0].get(sourceField + "_id"));

                            } else if (sourceField.indexOf("fbasedataid") != -1) {
                                String[] fields = sourceField.split("\\.");
                                DynamicObjectCollection attObjs = cols[0].getDynamicObjectCollection(fields[0]);
                                if (!attObjs.isEmpty()) {
                                    DynamicObject obj = attObjs.get(0);
                                    obj = obj.getDynamicObject("fbasedataid");
                                    resultMap.put(targetField, obj.get(fields[2]));
                                }

                            } else {
                                resultMap.put(targetField, cols[0].get(sourceField));
                            }
                        }
                    }
                }
            }
            // LinkedHashMap keeps target keys in the order they were written.
            return resultMap;
        } catch (Exception e) {
            // On failure, the exception is reported through a new span tagged with the expression,
            // and whatever the map held so far is returned.
            try (EntityTraceSpan span = EntityTracer.create("NoCodeDefValueCalculatorServiceImpl", "getQueryFormRecord")) {
                span.addLocaleTag("expression", expression);
                span.throwException(e);
            }
            return resultMap;
        }
    }

    @Override
    public QFilter[] getFilters(List<Map<String, Object>> filterInfos, String formId) {
        // Filter rows become a filter string for formId, which FilterUtil turns into QFilters; the
        // string is logged at debug level for tracing.
        String filterStr = ListFilterConfigUtils.buildFilter(filterInfos, formId);
        logger.debug("filterStr: {}", filterStr);
        QFilter[] qFilters = FilterUtil.getQFilters(formId, filterStr);
        return qFilters;
    }

    /**
     * 判断源字段是否为关联单据字段(多选或单选)
     *
     * @param fieldKey 源字段
     * @param formId   源字段所在单据
     * @return 是否为关联单据字段, 以及对应的单据属性名
     */
    private Tuple<Boolean, String> isNoCodeRefBillField(String fieldKey, String formId) {
        // Only dotted keys can name a related-bill field. Example: "ref.name" returns (true,
        // "ref") when "ref" is a single or multi no-code reference on formId; "name" returns
        // (false, null).
        if (fieldKey.contains(".")) {
            String[] fields = fieldKey.split("\\.");
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formId);
            IDataEntityProperty prop = NcEntityTypeUtil.findProperty(mainEntityType, fields[0]);
            if (prop instanceof NoCodeMulRefBillProp || prop instanceof NoCodeRefBillProp) {
                return Tuple.create(true, fields[0]);
            }
        }
        return Tuple.create(false, null);
    }

    /**
     * 处理表达式
     *
     * @param expression 表达式
     * @return 计算后结果
     */
    private Object dealWithFormula(String expression) {
        try (EntityTraceSpan span = EntityTracer.create("NoCodeDefValueCalculatorServiceImpl", "dealWithFormula")) {
            // The row model wraps the stored model under its entity name. The active row and row
            // index come from the values getValue stored, so this must run after getValue.
            RowDataModel rowModel = new RowDataModel(model.getDataEntityType().getName(), model);
            ExpressionParameter parameter = new ExpressionParameter(expression, rowModel);
            // 设置当前最新行
            parameter.setActiveRow(dataEntity);
            // 设置当前被操作的行
            parameter.setRowIndex(rowIndex);
            // 查找表达式值
            Object val = NoCodeCalcExprParser.getExpressionValue(parameter);
            span.addTag("expression", expression);
            span.addTag("val", val == null ? null : val.toString());
            span.addLocaleTag("dataEntity", dataEntity);
            return val;
        }
    }

    /**
     * 处理查询表单记录
     */
    private Object dealWithQueryForm() {
        try (EntityTraceSpan span = EntityTracer.create("NoCodeDefValueCalculatorServiceImpl", "dealWithQueryForm")) {
            // Rules are matched by the parent entity name as form id, a like match of the field
            // name against affectfldkeys, and ruletype "1".
            QFilter[] qfilters = new QFilter[]{
                    new QFilter("formid", "=", fieldProp.getParent().getName()),
                    QFilter.like("affectfldkeys", fieldProp.getName()),
                    new QFilter("ruletype", "=", "1")
            };
            span.addLocaleTag("qfilters", qfilters);
            // 1. 查询影响该字段的规则表达式
            String expression = getDependencyRules(qfilters);
            span.addTag("expression", expression);
            // 2. 处理表达式 获取默认值
            Map<String, Object> resultMap = getQueryFormRecord(expression, null, model);
            // A blank rule expression yields an empty map rather than null, so either way the
            // default becomes null when the field has no mapped value.
            if (resultMap == null) {
                return null;
            }
            return resultMap.get(fieldProp.getName());
        }
    }

    /**
     * 获取法则表达式
     *
     * @param filters 过滤条件
     * @return 表达式
     */
    private String getDependencyRules(QFilter[] filters) {
        //1. 根据框架给过来的属性，拿到影响它的那些法则
        DynamicObjectCollection collection = QueryServiceHelper.query("bos_nocode_rule", "expression", filters);
        // Only the first returned row is used and no sort order is given, so if several rules
        // match, which one applies follows the query's order. No match returns null.
        return collection.isEmpty() ? null : collection.iterator().next().getString("expression");
    }
}
