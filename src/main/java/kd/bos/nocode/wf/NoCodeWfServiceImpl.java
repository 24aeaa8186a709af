/*
 * Implements the no-code workflow's service nodes. Query entries load records by a reference
 * field, a filter or an OpenAPI call, and return either one record's fields or a comma-joined id
 * list under QueryDataSet. Calc, update and new-bill entries evaluate expressions through
 * NoCodeRuntimeService, coerce the result to the target field's type with convertTo, save the
 * record and may start further processes on a thread pool. invokeApi sends an HTTP request and
 * maps the reply's body or headers onto output parameters; in multi mode it saves the rows into a
 * generated form. Placeholders in filters, URLs, headers and bodies are resolved against the
 * triggering bill by parseVar0.
 */
package kd.bos.nocode.wf;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import de.odysseus.nocode.ExpressionFactoryImpl;
import de.odysseus.nocode.util.SimpleContext;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.el.ELContext;
import javax.el.ExpressionFactory;
import javax.el.ValueExpression;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.NoCodeRuntimeService;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.entity.WorkflowHttpResponse;
import kd.bos.nocode.ext.metadata.entity.filter.FilterBuilderUtils;
import kd.bos.nocode.ext.metadata.entity.filter.pojo.FilterItem;
import kd.bos.nocode.ext.metadata.entity.filter.pojo.FilterValue;
import kd.bos.nocode.ext.metadata.wf.info.MultiRefBillInfo;
import kd.bos.nocode.ext.metadata.wf.info.ParameterSetting;
import kd.bos.nocode.ext.metadata.wf.info.RequestBody;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.ext.util.DateTimeUtils;
import kd.bos.nocode.ext.util.WfProcessUtils;
import kd.bos.nocode.mservice.NoCodeFilterService;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.common.exception.TerminateFlowException;
import kd.bos.nocode.restapi.common.util.Base36;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.query.NoCodeFilterServiceImpl;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;
import kd.bos.nocode.restapi.service.wf.WfProcessDataService;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.OpenApiUtil;
import kd.bos.nocode.utils.WorkflowHttpClientUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.threads.ThreadPools;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NoCodeWfServiceImpl implements NoCodeWfService {

    private static final String PARAM_KEY_PARAMS = "params";
    /**
     * Key under which each output-parameter descriptor holds its name. invokeApi rewrites this
     * entry in place after resolving variables in it.
     */
    private static final String PARAM_KEY_NUMBER = "number";
    private static final String PARAM_KEY_TYPE = "type";
    private static final String PARAM_KEY_VALUE = "value";
    private static final Log logger = LogFactory.getLog(NoCodeWfServiceImpl.class);
    /**
     * Keys read from the OpenAPI reply in innerQueryByApi. An errorCode of "0" means success,
     * message carries the error text, and data.rows holds the returned records.
     */
    private static final String MESSAGE = "message";
    private static final String ERRORCODE = "errorCode";
    private static final String DATA = "data";
    private static final String ROWS = "rows";

    /**
     * Runs one relation query per input map. Into the result it copies only the keys that
     * outParams also names, plus QueryResult set to HasData or NonData. All input maps write into
     * the same result map, so with several inputs a later one overwrites an earlier one's keys and
     * its QueryResult.
     */
    @Override
    public Map<String, Object> queryByRela(List<Map<String, Object>> inParams, List<Map<String, Object>> outParams) {
        logger.info(String.format("nocode: %s inParams:%s", "queryByRela", SerializationUtils.toJsonString(inParams)));
        Map<String, Object> result = new HashMap<>(outParams.size());
        for (int i = 0; i < inParams.size(); i++) {
            Map<String, Object> inParamMap = inParams.get(i);
            String entityNumber = (String) inParamMap.get("entityNumber");
            String businessKey = (String) inParamMap.get("businessKey");
            String refbillField = String.valueOf(inParamMap.get("refbillField"));
            String relaFormId = (String) inParamMap.get("relaFormId");
            WfConsts.QueryNumberEnum queryNumber = WfConsts.QueryNumberEnum.getByCode((String) inParamMap.get("queryNumber"));

            Object queryResult = innerQueryByRela(entityNumber, businessKey, refbillField, relaFormId, queryNumber);
            if (queryResult != null) {
                // innerQueryByRela returns either one record's field map or a map with
                // QueryDataSet and QueryDataSet_id. outParams must name those keys for them to
                // reach the result.
                Map<String, Object> qResult = (Map<String, Object>) queryResult;
                for (Map<String, Object> oParam : outParams) {
                    String oParamNumber = (String) oParam.get("number");
                    if (qResult.containsKey(oParamNumber)) {
                        result.put(oParamNumber, qResult.get(oParamNumber));
                    }
                }
                result.put("QueryResult", WfConsts.QueryResultEnum.HasData.getCode());
            } else {
                result.put("QueryResult", WfConsts.QueryResultEnum.NonData.getCode());
            }
        }
        logger.info(String.format("nocode: %s:%s", "result", SerializationUtils.toJsonString(result)));
        return result;
    }

    /**
     * Resolves the reference value from the triggering bill. In single mode it loads that one
     * record of relaFormId and flattens it with PropertyHandleUtil.toMap. In multi mode it loads
     * nothing and returns the reference value itself as the id list. It returns null when the
     * reference is missing or is the literal text null.
     */
    private Object innerQueryByRela(String entityNumber, String businessKey, String refbillField, String relaFormId, WfConsts.QueryNumberEnum queryNumber) {
        final String formNumber = NcEntityTypeUtil.getRealBillEntityNumber(relaFormId);
        final String selectProperties = NcEntityTypeUtil.getSelectPropertiesIncludePkId(formNumber);
        // Only the multi code switches to id-list mode. Every other code, compared without regard
        // to case, means a single record.
        final boolean isMulti = WfConsts.QueryNumberEnum.multi.getCode().equalsIgnoreCase(queryNumber.getCode());
        Object refBillPk = getRefBillFieldValue(entityNumber, businessKey, refbillField);
        if (refBillPk == null) {
            return null;
        }
        if (refBillPk instanceof String) {
            // The text null, in any letter case, is treated like a missing value, so a reference
            // stored as that text yields NonData.
            if ("null".equalsIgnoreCase((String) refBillPk)) {
                return null;
            }
        }
        if (!isMulti) {
            // In single mode a comma list keeps only its first id: for "101,102" the record loaded
            // is 101. A DynamicObject reference is reduced to its primary key value before
            // loading.
            if (refBillPk instanceof String && ((String) refBillPk).indexOf(",") != -1) {
                String[] splits = StringUtils.split((String) refBillPk, ",");
                refBillPk = splits[0];
            } else if (refBillPk instanceof DynamicObject) {
                refBillPk = ((DynamicObject) refBillPk).getPkValue();
            }
            DynamicObject rec = BusinessDataServiceHelper.loadSingle(refBillPk, formNumber);
            if (rec != null) {
                BillEntityType dt = NcEntityTypeUtil.getMainEntityType(relaFormId);
                Object pk = rec.get(dt.getPrimaryKey());
                // The select list from getSelectPropertiesIncludePkId is turned into a set so that
                // toMap emits only those fields for the loaded record.
                String[] splitFields = selectProperties.split(",");
                Set<String> selectSet = new HashSet<>(splitFields.length);
                Collections.addAll(selectSet, splitFields);

                return PropertyHandleUtil.toMap(pk, relaFormId, "$",
                        rec, selectSet, true
                );
            }
            return null;
        } else {
            // Multi mode writes the same value under both QueryDataSet and QueryDataSet_id. A
            // String passes through unchanged and may already be a comma list, an object reference
            // gives its primary key, and anything else gives its toString.
            Map<String, Object> qResult = new HashMap<>(2);
            if (refBillPk instanceof String) {
                qResult.put("QueryDataSet", refBillPk);
                qResult.put("QueryDataSet_id", refBillPk);
            } else if (refBillPk instanceof DynamicObject) {
                qResult.put("QueryDataSet", ((DynamicObject) refBillPk).getPkValue());
                qResult.put("QueryDataSet_id", ((DynamicObject) refBillPk).getPkValue());
            } else {
                qResult.put("QueryDataSet", refBillPk.toString());
                qResult.put("QueryDataSet_id", refBillPk.toString());
            }
            return qResult;
        }
    }

    /**
     * If refbillField contains a model placeholder, the first match names a field of the
     * triggering bill. The replaceAll strips the ${model. prefix and the closing brace, so
     * "${model.customer}" gives customer. The bill is loaded by businessKey and that field's value
     * is returned, or null when the bill type lacks the property. Without a placeholder the text
     * itself is returned as the reference id.
     */
    private Object getRefBillFieldValue(String entityNumber, String businessKey, String refbillField) {
        Matcher m = WfConsts.varModelPattern.matcher(refbillField);
        if (m.find()) {
            String modelVar = m.group();
            String fieldId = modelVar.replaceAll("\\$\\{model\\.(.+?)\\}","$1");
            Object pkid = NcEntityTypeUtil.convertPKValueType(NcEntityTypeUtil.getMainEntityType(entityNumber), businessKey);
            final String formNumber = NcEntityTypeUtil.getRealBillEntityNumber(entityNumber);
            // businessKey must identify an existing record of entityNumber, because the loaded
            // object is used directly on the next line.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkid, formNumber);
            if (dynamicObject.containsProperty(fieldId)) {
                return dynamicObject.get(fieldId);
            }
            return null;
        }
        return refbillField;
    }

    /**
     * Same output shape as queryByRela. Here each input carries a target formId, filter rows, sort
     * rows, a row limit and a query-number code, and innerQueryByFilter produces the results.
     */
    @Override
    public Map<String, Object> queryByFilter(List<Map<String, Object>> inParams, List<Map<String, Object>> outParams) {
        logger.info(String.format("nocode: %s inParams:%s", "queryByFilter", SerializationUtils.toJsonString(inParams)));
        Map<String, Object> result = new HashMap<>(outParams.size());
        for (int i = 0; i < inParams.size(); i++) {
            Map<String, Object> inParamMap = inParams.get(i);
            String entityNumber = (String) inParamMap.get("entityNumber");
            String businessKey = (String) inParamMap.get("businessKey");
            String formId = (String) inParamMap.get("formId");
            List<Map<String, Object>> filter = (List) inParamMap.get("filter");
            List<Map<String, Object>> orderby = (List) inParamMap.get("orderby");
            // topNumber must arrive as an Integer. It only matters in multi mode, because single
            // mode forces a limit of one.
            Integer topNumber = (Integer) inParamMap.get("topNumber");
            WfConsts.QueryNumberEnum queryNumber = WfConsts.QueryNumberEnum.getByCode((String) inParamMap.get("queryNumber"));
            String fetchType = (String) inParamMap.get("fetchType");

            Object queryResult = innerQueryByFilter(entityNumber, businessKey, formId, filter, orderby, topNumber, fetchType, queryNumber);
            if (queryResult != null) {
                Map<String, Object> qResult = (Map<String, Object>) queryResult;
                for (Map<String, Object> oParam : outParams) {
                    String oParamNumber = (String) oParam.get("number");
                    if (qResult.containsKey(oParamNumber)) {
                        result.put(oParamNumber, qResult.get(oParamNumber));
                    }
                }
                result.put("QueryResult", WfConsts.QueryResultEnum.HasData.getCode());
            } else {
                result.put("QueryResult", WfConsts.QueryResultEnum.NonData.getCode());
            }
        }
        logger.info(String.format("nocode: %s:%s", "result", SerializationUtils.toJsonString(result)));
        return result;
    }

    /**
     * Loads the records of formId that match the resolved filter, sorted as parseOrderBy returns.
     * Single mode asks for one row and returns its field map. Multi mode returns up to topNumber
     * primary keys joined by commas. An empty filter list applies no conditions, and finding no
     * rows gives null.
     */
    private Object innerQueryByFilter(String entityNumber, String businessKey, String formId, List<Map<String, Object>> filter, List<Map<String, Object>> orderby, Integer topNumber, String fetchType, WfConsts.QueryNumberEnum queryNumber) {

        final String formNumber = NcEntityTypeUtil.getRealBillEntityNumber(formId);
        final String selectProperties = NcEntityTypeUtil.getSelectPropertiesIncludePkId(formNumber);

        // The filter rows are copied through a JSON round trip because preParseFilter rewrites the
        // value entries in place. Without the copy, the caller's node settings would keep values
        // resolved for this one bill.
        List<Map<String, Object>> newFilter = cloneListMap(filter);
        QFilter[] filters = parseFilter(formId, formNumber, newFilter, entityNumber, businessKey);

        String orderBy = parseOrderBy(orderby);

        Integer top = topNumber;
        final boolean isMulti = WfConsts.QueryNumberEnum.multi.getCode().equalsIgnoreCase(queryNumber.getCode());
        if (!isMulti) {
            top = 1;
        }
        DynamicObject[] datas = BusinessDataServiceHelper.load(formNumber, selectProperties,filters, orderBy, top);
        if (datas != null && datas.length > 0) {
            if (!isMulti) {
                DynamicObject rec = datas[0];
                BillEntityType dt = NcEntityTypeUtil.getMainEntityType(formId);
                Object pk = rec.get(dt.getPrimaryKey());
                String[] splitFields = selectProperties.split(",");
                Set<String> selectSet = new HashSet<>(splitFields.length);
                Collections.addAll(selectSet, splitFields);

                return PropertyHandleUtil.toMap(pk, formId, "$",
                        rec, selectSet, true
                );
            } else {
                Map<String, Object> qResult = new HashMap<>(2);
                // Ids are joined with commas, so rows with keys 5, 7 and 9 give "5,7,9".
                StringBuilder sb = new StringBuilder();
                for (DynamicObject data : datas) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    Object pkValue = data.getPkValue();
                    if (pkValue != null) {
                        sb.append(pkValue);
                    }
                }
                qResult.put("QueryDataSet", sb.toString());
                qResult.put("QueryDataSet_id", sb.toString());
                return qResult;
            }
        }
        return null;
    }

    /**
     * Same output shape as the other query entries. An apiId and the apiFilter rows take the place
     * of a stored filter, and innerQueryByApi produces the results.
     */
    @Override
    public Map<String, Object> queryByApi(List<Map<String, Object>> inParams, List<Map<String, Object>> outParams) {
        logger.info(String.format("nocode: %s inParams:%s", "queryByApi", SerializationUtils.toJsonString(inParams)));
        Map<String, Object> result = new HashMap<>(outParams.size());
        for (int i = 0; i < inParams.size(); i++) {
            Map<String, Object> inParamMap = inParams.get(i);
            String entityNumber = (String) inParamMap.get("entityNumber");
            String businessKey = (String) inParamMap.get("businessKey");
            String apiId = (String) inParamMap.get("apiId");
            String formId = (String) inParamMap.get("formId");
            List<Map<String, Object>> filter = (List) inParamMap.get("apiFilter");
            List<Map<String, Object>> orderby = (List) inParamMap.get("orderby");
            Integer topNumber = (Integer) inParamMap.get("topNumber");
            WfConsts.QueryNumberEnum queryNumber = WfConsts.QueryNumberEnum.getByCode((String) inParamMap.get("queryNumber"));

            Object queryResult = innerQueryByApi(entityNumber, businessKey, apiId, formId, filter, orderby, topNumber, queryNumber);
            if (queryResult != null) {
                Map<String, Object> qResult = (Map<String, Object>) queryResult;
                for (Map<String, Object> oParam : outParams) {
                    String oParamNumber = (String) oParam.get("number");
                    if (qResult.containsKey(oParamNumber)) {
                        result.put(oParamNumber, qResult.get(oParamNumber));
                    }
                }
                result.put("QueryResult", WfConsts.QueryResultEnum.HasData.getCode());
            } else {
                result.put("QueryResult", WfConsts.QueryResultEnum.NonData.getCode());
            }
        }
        logger.info(String.format("nocode: %s:%s", "result", SerializationUtils.toJsonString(result)));
        return result;
    }

    /**
     * Resolves variables in the filter, then builds the OpenAPI parameter map from each filter
     * item whose value is a list. That item's first value becomes the map key and its field name
     * the map value. A non-zero errorCode that comes with a message becomes a KDBizException.
     * Single mode returns the first row object as it is; multi mode joins each row's primary key
     * value.
     */
    private Map<String, Object> innerQueryByApi(String entityNumber, String businessKey, String apiId, String formId, List<Map<String, Object>> filter, List<Map<String, Object>> orderby, Integer topNumber, WfConsts.QueryNumberEnum queryNumber) {

        final String formNumber = NcEntityTypeUtil.getRealBillEntityNumber(formId);

        List<Map<String, Object>> newFilter = cloneListMap(filter);
        preParseFilter(formNumber, newFilter, entityNumber, businessKey);
        List<FilterItem> filterItems = FilterBuilderUtils.convert(newFilter);
        // The map is keyed by filter value, not by field name, so two items with the same value
        // keep only the later field name.
        Map<Object, String> paramMap = new HashMap<>();
        for (FilterItem filterItem : filterItems) {
            if (filterItem.getValue() instanceof List) {
                FilterValue fv = ((List<FilterValue>)filterItem.getValue()).get(0);
                paramMap.put(fv.getFieldValue(), filterItem.getFieldName());
            }
        }

        Integer top = topNumber;
        final boolean isMulti = WfConsts.QueryNumberEnum.multi.getCode().equalsIgnoreCase(queryNumber.getCode());
        if (!isMulti) {
            top = 1;
        }
        Map<String, Object> dataByOpenApi = OpenApiUtil.getDataByOpenApi(apiId, formId, paramMap, top, isMulti);
        if (dataByOpenApi == null || dataByOpenApi.isEmpty()) {
            return null;
        }
        // When errorCode is non-zero but message is null, no exception is thrown and the data
        // section is still read.
        if (!"0".equalsIgnoreCase((String) dataByOpenApi.get(ERRORCODE))) {
            if (dataByOpenApi.get(MESSAGE) != null) {
                throw new KDBizException(dataByOpenApi.get(MESSAGE).toString());
            }
        }
        Map data = (Map) dataByOpenApi.get(DATA);
        if (data != null && !data.isEmpty()) {
            JSONArray rows = (JSONArray) data.get(ROWS);
            if (rows != null && !rows.isEmpty()) {
                if (!isMulti) {
                    JSONObject row = (JSONObject) rows.get(0);
                    return row;
                } else {
                    // The id column is the primary key name of formId's entity type. It falls back
                    // to "id" when the type or its key is missing. Rows without that column are
                    // logged and skipped.
                    String pkKey = "id";
                    BillEntityType dt = NcEntityTypeUtil.getMainEntityType(formId);
                    if (dt != null) {
                        ISimpleProperty pkProp = dt.getPrimaryKey();
                        if (pkProp != null) {
                            pkKey = pkProp.getName();
                        }
                    }
                    Map<String, Object> qResult = new HashMap<>(2);
                    StringBuilder sb = new StringBuilder();
                    for (Object rowObj : rows) {
                        JSONObject row = (JSONObject) rowObj;
                        if (!row.containsKey(pkKey)) {
                            logger.error("nocode: X-OpenApi-QueryId " + pkKey);
                            continue;
                        }
                        Object pkValue = row.get(pkKey);
                        if (pkValue != null) {
                            // Unlike the database path, a comma is added only before an id that is
                            // present, so null ids leave no empty slot in the list.
                            if (sb.length() > 0) {
                                sb.append(",");
                            }
                            sb.append(pkValue);
                        }
                    }
                    qResult.put("QueryDataSet", sb.toString());
                    qResult.put("QueryDataSet_id", sb.toString());
                    return qResult;
                }
            }
        }
        return null;


    }

    /**
     * Rewrites each filter row in place. Combo display names become stored values first, then a
     * String value has its variables resolved. billObj is null on every call, so parseVar0 loads
     * the triggering bill whenever a row holds a model placeholder.
     */
    private void preParseFilter(String formNumber, List<Map<String, Object>> filter, String entityNumber, String businessKey) {
        if (filter == null || filter.isEmpty()) {
            return;
        }
        // dt describes the triggering bill and is used to resolve model placeholders. formNumber
        // describes the queried form and is used for the combo lookups.
        MainEntityType dt = NcEntityTypeUtil.getDataEntityType(entityNumber);
        DynamicObject billObj;
        billObj = null;
        for(Map<String, Object> filterMap : filter) {
            parseComboValue(filterMap, formNumber);
            parseFilterItem(filterMap, billObj, entityNumber, businessKey, dt);
        }

    }

    /**
     * Null or empty filters give an empty QFilter array. Otherwise the resolved rows are turned
     * into a filter string for formId, and that string is parsed back into QFilters.
     */
    private QFilter[] parseFilter(String formId,String formNumber, List<Map<String, Object>> filter, String entityNumber, String businessKey) {
        if (filter == null || filter.isEmpty()) {
            return new QFilter[0];
        }
        preParseFilter(formNumber, filter, entityNumber, businessKey);
        String filters = ListFilterConfigUtils.buildFilter(filter, formId);
        logger.info("filter: " + filters);
        QFilter[] qFilters = FilterUtil.getQFilters(formId, filters);
        logger.info(Arrays.toString(qFilters));
        return qFilters;
    }

    /**
     * Acts only on combo fields of the queried form. Each value typed "var" that is not a model
     * placeholder is taken as a display name and replaced by the matching stored value, or kept
     * when no name matches. With an item named High stored as 3, the value High becomes 3. The
     * value list is written back as a JSON string, so later steps see a String.
     */
    private void parseComboValue(Map<String, Object> filterMap, String entityNumber) {
        String fieldName = (String) filterMap.get("fieldName");
        IDataEntityProperty property = NcEntityTypeUtil.findProperty(EntityMetadataCache.getDataEntityType(entityNumber), fieldName);
        if(Objects.nonNull(property) && property instanceof ComboProp) {
            ComboProp comboProp = (ComboProp)property;
            List<ValueMapItem> comboItems = comboProp.getComboItems();
            List<Map<String, Object>> valueList = ListFilterConfigUtils.getValueList(filterMap.get("value"));
            for (Map<String, Object> value : valueList) {
                String _type = (String) value.get("_type");
                String fieldValue = (String) value.get("fieldValue");
                if (!WfConsts.varModelPattern.matcher(fieldValue).matches() && Objects.equals(_type, "var")) {
                    String realFieldValue = comboItems.stream().filter(e -> Objects.equals(e.getName().toString(), fieldValue))
                            .findFirst().map(ValueMapItem::getValue).orElse(fieldValue);
                    value.put("fieldValue", realFieldValue);
                }
            }
            filterMap.put("value", SerializationUtils.toJsonString(valueList));
        }
    }

    /**
     * Only String values are resolved, which includes values that parseComboValue has just
     * re-serialized. Passing false selects the placeholder-substitution path of parseVar0 rather
     * than the notify-expression path.
     */
    private void parseFilterItem(Map<String, Object> filterMap, DynamicObject billObj, String entityNumber, String businessKey, MainEntityType dt) {
        Object value = filterMap.get("value");
        if (value instanceof String) {
            filterMap.put("value", parseVar0((String) value, entityNumber, businessKey, billObj, dt, false));
        }
    }

    /**
     * Builds an order clause such as "amount desc,billno asc" from rows with a number and an isAsc
     * or asc flag. isAsc wins when both flags are present, and a row with neither sorts ascending.
     * With no rows the default is "id desc", so single-mode queries then take the record with the
     * highest id.
     */
    private String parseOrderBy(List<Map<String, Object>> orderby) {
        if (orderby != null && !orderby.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Map<String, Object> orderByMap : orderby) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                String number = (String) orderByMap.get("number");
                boolean isAsc = true;
                if (orderByMap.containsKey("isAsc")) {
                    // The flag must be a Boolean; a String such as "true" would fail this cast.
                    isAsc = (boolean) orderByMap.get("isAsc");
                } else if (orderByMap.containsKey("asc")) {
                    isAsc = (boolean) orderByMap.get("asc");
                } else {
                    isAsc = true;
                }
                if (isAsc) {
                    sb.append(number).append(" asc");
                } else {
                    sb.append(number).append(" desc");
                }
            }
            return sb.toString();
        }
        return "id desc";
    }

    /**
     * Evaluates expression and writes the result to one field, then saves that record. assignment
     * is either a bare field of formId on the triggering bill, or form.field.pk naming another
     * record: "orders.amount.1001" targets field amount of orders record 1001. It returns a tuple
     * of display value and stored value. The result is null for a null or blank expression, and an
     * unknown target field raises KDBizException.
     */
    private Tuple<Object, Object> updateModel(Object expression, String formId, Object businessKey, String assignment) {
        Object calcValue = null;
        Object calcDisplayValue = null;
        // Any split count other than three, including a two-part dotted name, is treated as a bare
        // field name on formId.
        final String[] split = assignment.split("\\.");
        String targetFormId;
        BillEntityType dt;
        String targetField;
        Object targetPkId;
        if (split.length == 3) {
            targetFormId = split[0];
            dt = NcEntityTypeUtil.getMainEntityType(targetFormId);
            targetField = split[1];
            targetPkId = NcEntityTypeUtil.convertPKValueType(dt, split[2]);
        } else {
            dt = NcEntityTypeUtil.getMainEntityType(formId);
            targetFormId = formId;
            targetField = assignment;
            targetPkId = businessKey;
        }
        if (expression == null) {
            return null;
        }
        IDataEntityProperty assignmentProperty = dt.findProperty(targetField);
        if (assignmentProperty == null) {
            throw new KDBizException("赋值目标不存在，确认是否已删除：" + assignment);
        }


        String runtimeExpression = NcEntityTypeUtil.getRuntimeExpression(expression.toString());
        if (StringUtils.isBlank(runtimeExpression)) {
            return null;
        }
        // Plain literals skip the expression service and are stored as written;
        // isNeedCallExpressParse decides what counts as an expression. The evaluation context is
        // always the triggering bill, even when the target is another record.
        boolean notNeedExpParse = !isNeedCallExpressParse(expression.toString(), assignmentProperty);
        if (!notNeedExpParse) {
            WfExpressionBillCtx ctx = new WfExpressionBillCtx(formId, businessKey, runtimeExpression, null);
            NoCodeRuntimeService service = ServiceFactory.getService(NoCodeRuntimeService.class);
            calcValue = service.tryGetExpressionValue(ctx);
        } else {
            calcValue = runtimeExpression;
        }
        // convertTo runs before the reference branch. A reference value therefore arrives with its
        // quotes stripped, and a blank single-select value arrives as null.
        calcValue = convertTo(assignmentProperty,calcValue);
        final String formNumber = NcEntityTypeUtil.getRealBillEntityNumber(targetFormId);
        DynamicObject rec = BusinessDataServiceHelper.loadSingle(targetPkId, formNumber);
        if (rec != null) {
            // For a reference field given ids rather than an object, each id in a comma list is
            // loaded, and ids that load nothing are dropped. A multi-select field receives the raw
            // id text; a single-select field receives the first loaded object. The display value
            // is then built from the loaded objects. If nothing loads, the raw value is both
            // stored and shown.
            if (assignmentProperty instanceof INoCodeRefBillProp && (!(calcValue instanceof DynamicObject))) {
                INoCodeRefBillProp refbillProp = (INoCodeRefBillProp) assignmentProperty;
                List<DynamicObject> refBillObjs;
                if(isMultiCalcResult(calcValue)){
                    refBillObjs = Splitter.on(",").splitToStream((String)calcValue)
                            .map(e->getRefBillObj(assignmentProperty, e))
                            .filter(Objects::nonNull)
                            .collect(Collectors.toList());
                } else {
                    DynamicObject refBillObj = getRefBillObj(assignmentProperty, calcValue);
                    refBillObjs = Objects.isNull(refBillObj) ? new ArrayList<>(0) : Lists.newArrayList(refBillObj);
                }
                if(CollectionUtils.isNotEmpty(refBillObjs)){
                    if (refbillProp.isMultiSelect()) {
                        assignmentProperty.setValue(rec, calcValue);
                    } else {
                        assignmentProperty.setValue(rec, refBillObjs.get(0));
                    }
                    Object refObjDisplayValue = getRefObjDisplayValue(refBillObjs);
                    if(refObjDisplayValue != null){
                        calcDisplayValue = refObjDisplayValue;
                    }
                } else {
                    assignmentProperty.setValue(rec, calcValue);
                    calcDisplayValue = calcValue;
                }
            } else {
                assignmentProperty.setValue(rec, calcValue);
                calcDisplayValue = calcValue;
            }
            // When the target record is missing, nothing is saved, but the tuple is still returned
            // with a null display value.
            SaveServiceHelper.save(new DynamicObject[]{rec});
        }
        return new Tuple<>(calcDisplayValue, calcValue);
    }

    /**
     * True only for a non-empty String that contains a comma, such as "11,12". A single id such as
     * "11" is handled as one value.
     */
    private static boolean isMultiCalcResult(Object calcResult) {
        return calcResult instanceof String && org.apache.commons.lang3.StringUtils.isNotEmpty((String) calcResult) && ((String) calcResult).contains(",");
    }

    /**
     * Loads the referenced record for one id after converting the id to the referenced entity's
     * key type. A null id, empty text, a key that converts to null and a Long key of 0 all mean
     * there is no reference.
     */
    private DynamicObject getRefBillObj(IDataEntityProperty assignmentProperty, Object calcResult) {
        //空字符串视为无值
        if (calcResult == null || isEmptyString(calcResult)) {
            return null;
        }
        String refBillEntityId = ((INoCodeRefBillProp) assignmentProperty).getBillEntityId();
        MainEntityType refDt = NcEntityTypeUtil.getDataEntityType(refBillEntityId);
        final String refBillNumber = NcEntityTypeUtil.getRealBillEntityNumber(refBillEntityId);
        Object refPk = NcEntityTypeUtil.convertPKValueType(refDt, calcResult);
        if (refPk == null || (refPk instanceof Long &&  (Long) refPk == 0L)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(refPk, refBillNumber);
    }

    private static boolean isEmptyString(Object calcResult) {
        return calcResult instanceof String && org.apache.commons.lang3.StringUtils.isEmpty((String) calcResult);
    }

    /**
     * Joins each referenced record's display property, using the locale value when it is a locale
     * string, so two customers give "North,South". A missing value adds an empty slot. It returns
     * null when the entity has no display property, and updateModel then leaves the display value
     * null.
     */
    private Object getRefObjDisplayValue(List<DynamicObject> refBillObjs) {
        if (CollectionUtils.isEmpty(refBillObjs)) {
            return null;
        }
        String billDisplayPropertyName = NcEntityTypeUtil.getBillDisplayPropertyName(refBillObjs.get(0).getDataEntityType());
        if(StringUtils.isNotBlank(billDisplayPropertyName)){
            return refBillObjs.stream().map(e -> {
                Object dispPropValue = e.get(billDisplayPropertyName);
                if(dispPropValue != null){
                    if (dispPropValue instanceof ILocaleString) {
                        return ((ILocaleString) dispPropValue).getLocaleValue();
                    } else {
                        return dispPropValue.toString();
                    }
                } else {
                    return  "";
                }
            }).collect(Collectors.joining(","));
        }
        return null;
    }

    /**
     * Evaluates a String expression through the runtime service without a target field. Non-String
     * values, including null, are returned unchanged, and a blank runtime expression gives null.
     */
    private Object updateProc(Object expression, String formId, Object businessKey) {
        if (expression != null && (expression instanceof String)) {
            String runtimeExpression = NcEntityTypeUtil.getRuntimeExpression(expression.toString());
            if (StringUtils.isBlank(runtimeExpression)) {
                return null;
            }
            WfExpressionBillCtx ctx = new WfExpressionBillCtx(formId, businessKey, runtimeExpression, null);
            NoCodeRuntimeService service = ServiceFactory.getService(NoCodeRuntimeService.class);
            return service.tryGetExpressionValue(ctx);
        }
        return expression;
    }

    /**
     * Makes a deep copy through JSON. Null becomes an immutable empty list, which the callers only
     * read, because parseFilter and preParseFilter return early on empty input.
     */
    private List<Map<String, Object>> cloneListMap(List<Map<String, Object>> data) {
        if (data == null) {
            return Collections.emptyList();
        }
        if (data.isEmpty()) {
            return new ArrayList<>(0);
        }
        String str = SerializationUtils.toJsonString(data);
        return SerializationUtils.fromJsonString(str, List.class);
    }

    /**
     * Each input map holds expression, formId, businessKey and at most one extra key. With an
     * extra key the node assigns: that key names the output parameter and its value is the
     * assignment target passed to updateModel. Without one the node only computes, writing to the
     * output at the same index. A companion output named number_id or number.id receives the
     * stored value.
     */
    @Override
    public Map<String, Object> calc(List<Map<String, Object>> inParams, List<Map<String, Object>> outParams) {

        Map<String, Object> calcResults = new HashMap<>(outParams.size());

        for (int i = 0; i < inParams.size(); i++) {
            Map<String, Object> calcMap = inParams.get(i);
            Object expression = calcMap.get("expression");
            String formId = (String) calcMap.get("formId");
            String businessKey = (String) calcMap.get("businessKey");
            // The assignment key is whatever remains after removing the three fixed keys.
            String remainKey = getRemainKey(calcMap, "expression", "formId", "businessKey");

            boolean isUpdate = StringUtils.isNotBlank(remainKey);
            final Map<String, Object> outParam;
            int finalI = i;
            if (isUpdate) {
                // Looks for an output whose number equals the assignment key, ignoring case.
                // outParams.get(i) is the fallback, so outParams needs at least as many entries as
                // inParams.
                outParam = outParams.stream().filter(p -> remainKey.equalsIgnoreCase((String) p.get("number"))).findFirst().orElseGet(() -> outParams.get(finalI));
            } else {
                outParam = outParams.get(i);
            }
            String outParamNumber = (String) outParam.get("number");
            // For an output named Total, an output named Total_id or Total.id receives the raw
            // value while Total receives the display value.
            Map<String, Object> outParam_Id = outParams.stream().filter(p -> ((String) p.get("number")).equalsIgnoreCase(outParamNumber + "_id") || ((String) p.get("number")).equalsIgnoreCase(outParamNumber + ".id")).findFirst().orElseGet(() -> null);
            String outParamId = outParam_Id != null ? (String) outParam_Id.get("number") : null;

            if (isUpdate) {
                String assignment = (String) calcMap.get(remainKey);
                Tuple<Object, Object> calcResuleTuple = updateModel(expression, formId, businessKey, assignment);
                if(calcResuleTuple != null){
                    calcResults.put(outParamNumber, calcResuleTuple.item1);
                    if (outParamId != null) {
                        calcResults.put(outParamId, calcResuleTuple.item2);
                    }
                }
            } else {
                Object calcResult = updateProc(expression, formId, businessKey);
                // TEXT outputs have quotes stripped and become a String. NUMBER outputs are
                // rounded half up to two decimals, so 2.345 becomes 2.35. Other output types keep
                // the evaluated object.
                if (WfConsts.CustomVarTypeEnum.TEXT.getCode().equalsIgnoreCase((String) outParam.get("type"))) {
                    calcResult = ObjectConverter.convert(removeQuotation(calcResult), String.class);
                } else if (WfConsts.CustomVarTypeEnum.NUMBER.getCode().equalsIgnoreCase((String) outParam.get("type"))) {
                    calcResult = convertToNumber(calcResult, 2);
                }
                calcResults.put(outParamNumber, calcResult);
                if (outParamId != null) {
                    calcResults.put(outParamId, calcResult);
                }
            }
        }
        return calcResults;
    }

    /**
     * All input maps describe one update. The form ids, pkId and triggerProcess come from the last
     * map, while each map adds one pair of target field and expression. Every map must carry pkId.
     * A comma-separated pkId updates each record separately and returns the saved ids joined under
     * QueryDataSet. A single pkId returns innerUpdateBill's field results.
     */
    @Override
    public Map<String, Object> updateBill(List<Map<String, Object>> inParams, List<Map<String, Object>> outParams) {
        String businessFormId = null ;
        String businessKey = null ;
        String refFormId = null ;
        String triggerProcess = null ;
        Object pkId = null ;
        List<Tuple<String, Object>> updateSetting = new ArrayList<>(inParams.size());
        for (int i = 0; i < inParams.size(); i++) {
            Map<String, Object> imParamMap = inParams.get(i);
            businessFormId = (String) imParamMap.get("businessFormId");
            businessKey = (String) imParamMap.get("businessKey");
            refFormId = (String) imParamMap.get("refFormId");
            triggerProcess = (String) imParamMap.get("triggerProcess");
            pkId = imParamMap.get("pkId");
            if(pkId == null) {
                throw new KDBizException("修改表单目标记录不存在");
            }
            Object expression = imParamMap.get("expression");
            String assignmentKey = getRemainKey(imParamMap, "businessFormId", "businessKey", "refFormId", "pkId", "triggerProcess","expression");
            String assignment = (String) imParamMap.get(assignmentKey);
            updateSetting.add(new Tuple<>(assignment, expression));
        }

        BillEntityType refDt = NcEntityTypeUtil.getMainEntityType(refFormId);
        //处理多个目标记录
        if (pkId instanceof String && ((String) pkId).indexOf(",") != -1) {
            String[] pkids = ((String) pkId).split(",");
            StringBuilder sb = new StringBuilder();
            Map<String, Object> updateResults = new HashMap<>(2);
            for (String pid : pkids) {

                //复制更新列表
                List<Tuple<String, Object>> newUpdateSetting = getNewUpdateSetting(pid, (String)pkId, updateSetting);

                // innerUpdateBill puts the key into its result only when something was saved, so
                // records with no applicable field are left out of the id list.
                Map<String, Object> oneResult = innerUpdateBill(businessFormId, businessKey, refFormId, pid, triggerProcess, newUpdateSetting, refDt);
                Object pk = oneResult.get(refDt.getPrimaryKey().getName());
                if(pk != null){
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(pk);
                }
            }

            updateResults.put("QueryDataSet", sb.toString());
            updateResults.put("QueryDataSet_id", sb.toString());
            return updateResults;
        } else {
            return innerUpdateBill(businessFormId, businessKey, refFormId, pkId, triggerProcess, updateSetting, refDt);
        }
    }

    /**
     * For each String expression that fully matches the field-selection pattern, replaces every
     * occurrence of the full pkId text with this record's id. With pkId "3,4" and pid "3", each
     * "3,4" inside such an expression becomes "3". All other settings are kept as they are.
     */
    private List<Tuple<String, Object>> getNewUpdateSetting(String pid, String multipkId, List<Tuple<String, Object>> updateSetting) {
        return updateSetting.stream().map(e -> {
            String assignmentKey = e.item1;
            Object value = e.item2;
            if(!(value instanceof String)){
                return new Tuple<>(assignmentKey, value);
            }
            String valueStr = (String)value;
            //处理字段选择
            Pattern compileDisp = WfConsts.VAR_DISP_PATTERN_OF_FIELD;
            Matcher matcherDisp = compileDisp.matcher(valueStr);
            if (matcherDisp.matches()) {
                valueStr = valueStr.replace(multipkId, pid);
                return new Tuple<String, Object>(assignmentKey, valueStr);
            } else {
                return new Tuple<>(assignmentKey, value);
            }
        })
                .collect(Collectors.toList());
    }

    /**
     * Loads the target record, then evaluates each setting against the triggering bill, converts
     * the value and sets it. It saves once if any field was set. Unknown target fields are
     * skipped, with a log entry only when the expression is not blank. After the save the result
     * gains the key and formatted values, and any listed processes are started. A missing record
     * raises KDBizException.
     */
    public Map<String, Object> innerUpdateBill(String businessFormId, Object businessKey, String refFormId, Object pkId, String triggerProcess, List<Tuple<String, Object>> updateSetting, BillEntityType refDt) {
        Map<String, Object> updateResults = new HashMap<>(updateSetting.size());
        final String refFormNumber = NcEntityTypeUtil.getRealBillEntityNumber(refFormId);
        DynamicObject refObj = BusinessDataServiceHelper.loadSingle(pkId, refFormNumber);
        if (refObj == null) {
            throw new KDBizException(String.format("赋值对象不存在，确认是否已删除(formid:%s pkid: %s)",refFormId,pkId));
        }
        boolean isDirty = false;
        Set<String> selectSet = new HashSet<>(updateSetting.size());
        for (Tuple<String, Object> updateItemMap : updateSetting) {
            String assignment = updateItemMap.item1;
            Object expression = updateItemMap.item2;
            boolean isEmptyExp = (expression == null || StringUtils.isBlank(NcEntityTypeUtil.getRuntimeExpression(expression.toString())));
            IDataEntityProperty assignmentProperty = refDt.findProperty(assignment);
            if (assignmentProperty == null) {
                if (!isEmptyExp) {
                    logger.error("赋值目标不存在，确认是否已删除：" + assignment);
                }
                continue;
            }

            Object calcResult = null;
            if (expression != null && (expression instanceof String)) {
                // A blank expression still clears the field: calcResult stays null and is written
                // below. innerNewBill, by contrast, skips the assignment.
                if (StringUtils.isBlank(NcEntityTypeUtil.getRuntimeExpression(expression.toString()))) {
                    calcResult = null;
                    logger.error("runtimeExpression is blank");
                } else {
                    String runtimeExpression = NcEntityTypeUtil.getRuntimeExpression(expression.toString());
                    boolean notNeedExpParse = !isNeedCallExpressParse(expression.toString(), assignmentProperty);
                    if (!notNeedExpParse) {
                        WfExpressionBillCtx ctx = new WfExpressionBillCtx(businessFormId, businessKey, runtimeExpression, null);
                        NoCodeRuntimeService service = ServiceFactory.getService(NoCodeRuntimeService.class);
                        calcResult = service.tryGetExpressionValue(ctx);
                    } else {
                        calcResult = runtimeExpression;
                    }
                    calcResult = convertTo(assignmentProperty, calcResult);
                }
            } else {
                // Non-String expressions, such as numbers or null, are assigned as they are,
                // without type conversion.
                calcResult = expression;
                logger.error("expression == null || !(expression instanceof String): " + (expression == null ? "null" : expression.toString()));
            }

            logger.info("CalcResult type: " + (calcResult == null ? "null" : calcResult.getClass().getName()) + " calcResult:" + (calcResult == null ? "null" : calcResult.toString()));

            assignmentProperty.setValue(refObj, calcResult);
            updateResults.put(assignment, calcResult);
            isDirty = true;
            selectSet.add(assignment);
        }


        if (isDirty) {
            // The key is read from the saved object returned by save, not from refObj.
            Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[]{refObj});
            DynamicObject saveObj = (DynamicObject) saveObjs[0];
            ISimpleProperty primaryKey = refDt.getPrimaryKey();
            Object pk = primaryKey.getValue(saveObj);
            updateResults.put(primaryKey.getName(), pk);
            //处理格式化字段
            replaceUseFormatString(pk, refFormId, refFormNumber, selectSet, updateResults);
            triggerProcess(refFormNumber, pk, "bizOperate", triggerProcess);
        } else {
            logger.info("not dirty");
        }
        return updateResults;
    }

    /**
     * Coerces an evaluated value to the target property's type. Dates pass through DateTimeUtils
     * format and parse, or are parsed from unquoted text, giving null on failure. Decimals are
     * rounded to the field's scale. Combo values are matched to a stored value or display name.
     * Text is unquoted and stringified. A blank single-select reference becomes null. Other
     * property types pass through unchanged.
     */
    private Object convertTo(IDataEntityProperty prop, Object value) {
        if (value == null) {
            return null;
        }

        if (prop instanceof DateTimeProp) {
            if (value instanceof Date) {
                return DateTimeUtils.parseDate(DateTimeUtils.formatDateTime((Date)value));
            } else {
                value = removeQuotation(value);
                try {
                    Date date = DateTimeUtils.parseDate(value.toString());
                    return date;
                } catch (Exception ex) {
                    logger.error("parseDateStr: " + value.toString());
                    logger.error(ex);
                    return null;
                }
            }
        } else if (prop instanceof DecimalProp) {
            return convertToNumber(value, ((DecimalProp) prop).getScale());
        } else if (prop instanceof ComboProp) {
            value = removeQuotation(value);
            String sValue = value.toString();
            ComboProp comboProp = (ComboProp) prop;
            // A whole-value match is tried first, ignoring case. Otherwise each comma part is
            // mapped separately, so "Red,2" with Red stored as 1 gives "1,2". Parts that match
            // nothing stay as written.
            for (ValueMapItem comboItem : comboProp.getComboItems()) {
                if (sValue.equalsIgnoreCase(comboItem.getValue())) {
                    return comboItem.getValue();
                } else if (sValue.equalsIgnoreCase(comboItem.getName().toString())) {
                    return comboItem.getValue();
                }
            }
            //处理多选
            return Splitter.on(",").splitToStream(sValue)
                    .map(e->{
                        for (ValueMapItem comboItem : comboProp.getComboItems()) {
                            if (e.equalsIgnoreCase(comboItem.getValue())) {
                                return comboItem.getValue();
                            } else if (e.equalsIgnoreCase(comboItem.getName().toString())) {
                                return comboItem.getValue();
                            }
                        }
                        return e;
                    })
                    .collect(Collectors.joining(","));
        } else if (prop instanceof TextProp) {
            return ObjectConverter.convert(removeQuotation(value), String.class);
        } else if (prop instanceof INoCodeRefBillProp) {
            value = removeQuotation(value);
            if (!((INoCodeRefBillProp)prop).isMultiSelect() && value instanceof  String && StringUtils.isBlank((String) value)) {
                value = null;
            }
        }
        return value;
    }

    /**
     * null, the text null and blank text all give null. Otherwise commas and then surrounding
     * quotes are removed, so "\"1,234.567\"" at scale 2 becomes 1234.57 after HALF_UP rounding. A
     * NumberFormatException is logged and gives null.
     */
    private Object convertToNumber(Object value, int scale) {
        if (value == null) {
            return null;
        }
        if ("null".equalsIgnoreCase(value.toString())) {
            return null;
        }
        if(value instanceof String && StringUtils.isBlank(value)){
            return null;
        }
        try {
            BigDecimal decimal = (BigDecimal)ObjectConverter.convert(removeQuotation(removeThousandsSeparator(value)),BigDecimal.class);
            if (decimal == null) {
                return null;
            }
            return decimal.setScale(scale, RoundingMode.HALF_UP);
        } catch (NumberFormatException ne) {
            logger.info(value.toString());
            return null;
        }
    }

    /**
     * Strips one pair of matching double or single quotes, so 'abc' becomes abc. Non-Strings and
     * text without a matching pair are returned as they are.
     */
    private Object removeQuotation(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String && ((String)value).startsWith("\"") && ((String)value).endsWith("\"")) {
            return ((String)value).substring(1,((String)value).length() - 1);
        } else if (value instanceof String && ((String)value).startsWith("'") && ((String)value).endsWith("'")) {
            return ((String)value).substring(1,((String)value).length() - 1);
        }
        return value;
    }

    /**
     * Removes every comma from a String, which also merges a list such as "1,2" into "12". It is
     * used only before numeric conversion.
     */
    private Object removeThousandsSeparator(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String && ((String)value).indexOf(",") != -1) {
            return ((String)value).replaceAll(",","");
        }
        return value;
    }

    /**
     * Reloads the saved record with only the assigned fields and copies every entry of
     * PropertyHandleUtil.toMap's output into updateResults. Raw values are overwritten, and any
     * extra keys from that map are added. It does nothing when there is no key or nothing was
     * assigned.
     */
    private void replaceUseFormatString(Object pk, String refFormId, String refFormNumber, Set<String> selectSet, Map<String, Object> updateResults) {
        if(pk == null || selectSet.isEmpty() || updateResults.isEmpty()){
            return ;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pk, refFormNumber, String.join(",", selectSet));
        Map<String, Object> objectMap = PropertyHandleUtil.toMap(pk, refFormId, "$", dynamicObject, selectSet, true);
        if(objectMap == null || objectMap.isEmpty()){
            return;
        }
        for (Map.Entry<String, Object> resObjEntry : objectMap.entrySet()) {
            updateResults.put(resObjEntry.getKey(), resObjEntry.getValue());
        }
    }

    /**
     * As in updateBill, the shared settings come from the last input map and each map contributes
     * one field and expression, stored here as number and value. newMode one creates a single
     * record; any other mode creates one record per id in loopby. An empty input list returns an
     * empty map.
     */
    @Override
    public Map<String, Object> newBill(List<Map<String, Object>> inParams, List<Map<String, Object>> outParams) {
        logger.info(String.format("nocode: %s inParams:%s", "newBill", SerializationUtils.toJsonString(inParams)));

        String businessFormId = null ;
        String businessKey = null ;
        String refFormId = null ;
        String triggerProcess = null ;
        WfConsts.NewModeEnum newMode = WfConsts.NewModeEnum.one;
        String loopby = null;
        if (inParams == null || inParams.isEmpty()) {
            return new HashMap<>(0);
        }
        List<Map<String, Object>> settings = new ArrayList<>(inParams.size());
        for (int i = 0; i < inParams.size(); i++) {
            Map<String, Object> imParamMap = inParams.get(i);
            businessFormId = (String) imParamMap.get("businessFormId");
            businessKey = (String) imParamMap.get("businessKey");
            refFormId = (String) imParamMap.get("refFormId");
            triggerProcess = (String) imParamMap.get("triggerProcess");
            if(imParamMap.containsKey("newMode")) {
                newMode = WfConsts.NewModeEnum.getByCode((String)imParamMap.get("newMode"));
            }
            if (imParamMap.containsKey("loopby")) {
                loopby = (String) imParamMap.get("loopby");
            }

            Object expression = imParamMap.get("expression");
            String assignmentKey = getRemainKey(imParamMap, "businessFormId", "businessKey", "refFormId", "triggerProcess", "expression", "newMode", "loopby");
            String assignment = (String) imParamMap.get(assignmentKey);
            Map<String, Object> map = new HashMap<>(2);
            map.put("number", assignment);
            map.put("value", expression);
            settings.add(map);
        }

        if(newMode == WfConsts.NewModeEnum.one) {
            return innerNewBill(businessFormId, businessKey, refFormId,triggerProcess, settings);
        }
        return innerNewBillByLoop(businessFormId, businessKey, refFormId,triggerProcess, settings, loopby);

    }

    /**
     * Builds one start request per matching record. The filter and sort rows are converted for
     * entityNumber, up to topNumber keys are queried, and each key is paired with the entity
     * number and the initiating user. userId must arrive as numeric text.
     */
    @Override
    public List<Map<String, Object>> queryStartNodeFormData(Map<String, Object> inParams) {
        String entityNumber = (String) inParams.get("entityNumber");
        List<Map<String, Object>> filter = (List) inParams.get("filter");
        List<Map<String, Object>> orderBy = (List) inParams.get("orderby");
        Integer topNumber = (Integer) inParams.get("topNumber");
        Long userId = Long.parseLong((String)inParams.get("userId"));

        NoCodeFilterService noCodeFilterService = new NoCodeFilterServiceImpl();
        QFilter[] filters = noCodeFilterService.getQFilters(entityNumber, filter);
        String orderByStr = ListConfigUtils.buildOrderInfo(orderBy);
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys(entityNumber, filters, orderByStr, topNumber);

        return pkIds.stream().map(pkId -> {
            Map<String, Object> resultMap = new HashMap<>(3);
            resultMap.put("entityNumber",entityNumber);
            resultMap.put("businessKey",pkId);
            resultMap.put("initiator",userId);
            return resultMap;
        }).collect(Collectors.toList());
    }

    /**
     * Calls an external HTTP API for each input map and fills result with StatusCode,
     * RequestStatus and output values. The result starts as failed with an empty status. A
     * basic-auth configuration returns only a BASIC_AUTH_TOKEN value without sending anything. On
     * success, single mode maps the JSON object onto outParams and other modes store rows in a
     * generated form; a failed or missing response returns at once.
     */
    @Override
    public Map<String, Object> invokeApi(List<Map<String, Object>> inParams, List<Map<String, Object>> outParams) {

        Map<String, Object> result = new HashMap<>(32);
        result.put("StatusCode", "");
        result.put("RequestStatus", WfConsts.RequestStatus.FAIL.getName());
        for (Map<String, Object> inParamMap : inParams) {

            String entityNumber = (String) inParamMap.get("entityNumber");
            String businessKey = (String) inParamMap.get("businessKey");

            String appId = (String) inParamMap.get("appId");
            // appId defaults to the app that owns the triggering form. Multi mode uses it when it
            // creates the storage form.
            if (StringUtils.isEmpty(appId)) {
                appId = FormMetaUtil.getAppIdByFormNumber(entityNumber);
            }

            String apiMode = (String) inParamMap.get("apiMode");
            String authMode = (String) inParamMap.get("authMode");
            String method = (String) inParamMap.get("method");
            String url = parseVar((String) inParamMap.get("url"), entityNumber, businessKey);
            // For OAuth2 authentication the request goes to the token URL instead of url.
            if ("auth".equals(apiMode) && "oauth2".equals(authMode)) {
                url = parseVar((String) inParamMap.get("accessTokenUrl"), entityNumber, businessKey);
            }

            List<Map<String, String>> requestHeader = SerializationUtils.fromJsonStringToList((String) inParamMap.get("requestHeader"), Map.class);
            Map<String, String> headers = getHeaders(requestHeader,entityNumber,businessKey);

            String requestBody = (String) inParamMap.get("requestBody");

            String queryNumber = (String) inParamMap.get("queryNumber");
            // timeout arrives as text in seconds and is multiplied by 1000 for the client, so "30"
            // gives 30000 milliseconds.
            int timeout = Integer.parseInt((String) inParamMap.get("timeout"));
            boolean sslAuth = Boolean.parseBoolean((String) inParamMap.get("sslAuth"));

            boolean terminateFlow = Boolean.parseBoolean((String) inParamMap.get("terminateFlow"));

            if ("auth".equals(apiMode) && "basicAuth".equals(authMode)) {
                // The result is cleared so that only the token is returned. The token is "Basic "
                // plus the UTF-8 Base64 of user:password, so user a and password b give Basic
                // YTpi.
                result.clear();
                String username = parseVar((String) inParamMap.get("username"), entityNumber, businessKey);
                String password = parseVar((String) inParamMap.get("password"), entityNumber, businessKey);
                String usernameAndPassword = String.format("%s:%s", username, password);
                result.put("BASIC_AUTH_TOKEN", "Basic "+ new String(Base64.getEncoder().encode(usernameAndPassword.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
                return result;
            }

            List<Map<String, String>> responseParams = SerializationUtils.fromJsonStringToList((String) inParamMap.get("responseParams"), Map.class);
            // Collectors.toMap rejects duplicate keys, so response parameter names must be unique.
            Map<String, String> name2ResponseType = responseParams.stream().collect(Collectors.toMap(e -> e.get("name"), e->e.get("responseType")));
            // outParams is changed in place. Each number has its variables resolved here, and
            // later the StatusCode and RequestStatus entries are removed before mapping.
            outParams.forEach(e->{
                String oParamNumber = (String) e.get(PARAM_KEY_NUMBER);
                e.put(PARAM_KEY_NUMBER, parseVar(oParamNumber,entityNumber,businessKey));
            });

            WorkflowHttpResponse response = null;
            try {
                // Request exceptions are logged. Only when terminateFlow is set do they stop the
                // flow as a TerminateFlowException; otherwise the loop continues with a null
                // response.
                response = sendRequest(method, url, headers, requestBody, timeout * 1000, entityNumber, businessKey, sslAuth);
            } catch (Exception e) {
                logger.info("sendRequest Error: {}", e.getMessage(), e);
                if (terminateFlow) {
                    throw new TerminateFlowException(e);
                }
            }
            if(response != null && response.isSuccess()) {
                result.put("StatusCode", response.getStatusCode());
                result.put("RequestStatus", WfConsts.RequestStatus.SUCCESS.getName());
                String responseBody = response.getResponseBody();
                // A blank body still counts as success, and the result then carries only the
                // status entries.
                if(StringUtils.isBlank(responseBody)){
                    return result;
                }
                Map<String, String> originHeaders = response.getOriginHeaders();

                responseBody = responseBody.trim();
                outParams.removeIf(e -> Arrays.asList("StatusCode", "RequestStatus").contains(e.get(PARAM_KEY_NUMBER)));
                if (WfConsts.ApiQueryNumberEnum.single.toString().equals(queryNumber)) {
                    wrapSingleResultMap(outParams, result, originHeaders, responseBody, name2ResponseType);
                } else {
                    wrapMultiResultMap(result, inParamMap, originHeaders, responseBody, responseParams, name2ResponseType, appId);
                }
            } else {
                // fail
                return result;
            }
        }

        return result;
    }

    /**
     * Delegates the removal of one bill's workflow data to WfProcessDataService.
     */
    @Override
    public void deleteWfInfoByEntityNumberAndBusinessKey(String entityNumber, String businessKey) {
        WfProcessDataService.create().deleteWfInfoByEntityNumberAndBusinessKey(entityNumber, businessKey);
    }

    /**
     * Resolves a template used in HTTP settings through the notify-expression path, using the
     * triggering bill's entity type. A blank template or an unknown type returns the input
     * unchanged.
     */
    private String parseVar(String var, String entityNumber, String businessKey) {
        BillEntityType dt = NcEntityTypeUtil.getMainEntityType(entityNumber);
        return parseVar0(var, entityNumber, businessKey, null, dt,true);
    }

    /**
     * Works in one of two modes. Notify mode passes the whole text to getNotifyExpression and
     * returns its string, or "" for null. Otherwise each model placeholder is replaced by that
     * field of the bill, which is loaded once on first need. Each display-pattern match is then
     * replaced by its evaluated value, and null values become empty text.
     */
    private String parseVar0(String varExpression, String entityNumber, String businessKey, DynamicObject billObj, MainEntityType dt, boolean isNotifyExpression) {
        if (Objects.isNull(dt) || StringUtils.isBlank(varExpression)) {
            return varExpression;
        }


        if(isNotifyExpression) {
            WfExpressionBillCtx ctx = new WfExpressionBillCtx(entityNumber, businessKey, varExpression, null);
            NoCodeRuntimeService service = ServiceFactory.getService(NoCodeRuntimeService.class);
            Object parsedValue = service.getNotifyExpression(ctx);
            return parsedValue != null ? parsedValue.toString() :"";
        }


        varExpression = WfProcessUtils.removeVarSuffix(varExpression);
        Matcher m = WfConsts.varModelPattern.matcher(varExpression);
        while (m.find()) {
            String modelVar = m.group();
            // An optional .id suffix is dropped, so ${model.customer.id} and ${model.customer}
            // both name customer. Reference fields then get .id appended, so the bill lookup reads
            // customer.id.
            String fieldId = modelVar.replaceAll("\\$\\{model\\.(.+?)(\\.id)?\\}","$1");
            IDataEntityProperty fieldProp = dt.findProperty(fieldId);
            if(fieldProp instanceof NoCodeRefBillProp) {
                fieldId += ".id";
            }
            if(billObj == null) {
                // entityNumber is rebound here to the real bill number, and that value is also
                // used for the display-variable contexts below.
                entityNumber = NcEntityTypeUtil.getRealBillEntityNumber(entityNumber);
                Object pkid = NcEntityTypeUtil.convertPKValueType(NcEntityTypeUtil.getMainEntityType(entityNumber), businessKey);
                billObj = BusinessDataServiceHelper.loadSingle(pkid, entityNumber);
            }
            Object fieldValue = billObj.get(fieldId);
            String sValue = fieldValue != null ? fieldValue.toString().trim() : "";
            varExpression = varExpression.replace(modelVar, sValue);
        }

        Matcher matcherDisp = WfConsts.VAR_DISP_PATTERN.matcher(varExpression);
        while (matcherDisp.find()) {
            String dispVar = matcherDisp.group();
            WfExpressionBillCtx ctx = new WfExpressionBillCtx(entityNumber, businessKey, dispVar, null);
            NoCodeRuntimeService service = ServiceFactory.getService(NoCodeRuntimeService.class);
            Object dispValue = service.tryGetExpressionValue(ctx);
            String sValue = dispValue != null ? dispValue.toString().trim() : "";
            varExpression = varExpression.replace(dispVar, sValue);
        }
        return varExpression;
    }

    /**
     * Selects the rows of a multi-row reply and creates a form from responseParams through
     * WfFormMetaService. It saves up to topNumber rows into that form and returns their ids under
     * QueryDataSet. It then links the process instance to the form by saving a bos_nocode_tmpform
     * record. procInstId must arrive as a Long for the cast.
     */
    private static void wrapMultiResultMap(Map<String, Object> result, Map<String, Object> inParamMap,
                                           Map<String, String> originHeaders,
                                           String responseBody, List<Map<String, String>> responseParams,
                                           Map<String, String> name2ResponseType, String appId) {
        // multi
        int topNumber = Integer.parseInt(String.valueOf(inParamMap.get("topNumber")));
        String multiArgName = (String) inParamMap.get("multiArgName");
        long procInstId = (long) inParamMap.get("procInstId");

        List<Map<String, Object>> resultData = new ArrayList<>(16);
        // Without multiArgName the body must itself be a JSON array, or no rows are taken. With
        // it, ${data.<multiArgName>} is evaluated against the parsed object, so result.items picks
        // the list in {"result":{"items":[...]}}.
        if (StringUtils.isEmpty(multiArgName)) {
            // no multiArgName
            if (!responseBody.startsWith("[")) {
                resultData = new ArrayList<>(2);
            } else {
                // data row
                List<Map<String, Object>> responseBodyData = SerializationUtils.fromJsonStringToList(responseBody, Map.class);
                // Keeps the first topNumber rows, so a 10-row array with topNumber 3 yields 3
                // rows.
                resultData = responseBodyData.stream()
                        .limit(Math.min(topNumber, responseBodyData.size()))
                        .collect(Collectors.toList());
            }
        } else {
            // multiArgName
            ExpressionFactory factory = new ExpressionFactoryImpl();
            ELContext context = new SimpleContext();
            context.getVariableMapper().setVariable("data", factory.createValueExpression(SerializationUtils.fromJsonString(responseBody, Map.class), Object.class));
            Object value;
            try {
                ValueExpression expression = factory.createValueExpression(context, String.format("${data.%s}", multiArgName), Object.class);
                value = expression.getValue(context);
            } catch (Exception e) {
                logger.info("wrapMultiResultMap Error: {}", e.getMessage(), e);
                // A path that fails to evaluate gives an empty list. The same happens when the
                // value found is not a List, because resultData keeps its empty start value.
                value = new ArrayList<>(2);
            }
            if (value instanceof List) {
                List<Map<String, Object>> rows = (List<Map<String, Object>>) value;
                resultData = rows.stream()
                        .limit(Math.min(topNumber, rows.size()))
                        .collect(Collectors.toList());
            }
        }
        List<Map<String, Object>> rows = resultData;

        // The form is created even when no rows were selected. billEntityId is then set while
        // QueryDataSet is empty.
        final String entityNumber = new WfFormMetaService().createForm(appId, responseParams);

        result.put("billEntityId", entityNumber);
        String pkIds = insertRowData(entityNumber, responseParams, rows, name2ResponseType, originHeaders);

        result.put("QueryDataSet", pkIds);
        result.put("QueryDataSet_id", pkIds);

        // dynamic form map
        DynamicObject dynamicObject = ORM.create().newDynamicObject("bos_nocode_tmpform");
        dynamicObject.set("procInstId", procInstId);
        dynamicObject.set("entityNumber", entityNumber);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * Creates one record per row and sets every declared response field through getTargetValue,
     * which converts number and date types. It saves all records together and returns their keys
     * joined by commas.
     */
    private static String insertRowData(String formId, List<Map<String, String>> responseParams, List<Map<String, Object>> rows, Map<String, String> name2ResponseType, Map<String, String> originHeaders) {
        Set<String> fieldNameSet = responseParams.stream().map(e -> e.get("name")).collect(Collectors.toSet());
        Map<String, String> name2Type = responseParams.stream()
                .collect(Collectors.toMap(e -> e.get("name"), e -> e.get("fieldType")));

        List<DynamicObject> dynamicObjects = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(formId);
            for (String fieldName : fieldNameSet) {
                String responseType = name2ResponseType.get(fieldName);
                String type = name2Type.get(fieldName);
                Object targetvalue = getTargetValue(originHeaders, row, fieldName, type, responseType);

                dynamicObject.set(fieldName, targetvalue);
            }
            dynamicObjects.add(dynamicObject);
        }
        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
        // Keys are read after the save, so each saved record's key must be non-null for toString.
        return dynamicObjects.stream().map(e -> e.getPkValue().toString()).collect(Collectors.joining(","));
    }



    /**
     * Maps the reply only when the body starts with {. For each remaining output parameter, its
     * number is the path read from the object or the header name, and the value is converted by
     * the parameter's type. An array or plain-text body leaves only the status entries in the
     * result.
     */
    private static void wrapSingleResultMap(List<Map<String, Object>> outParams, Map<String, Object> result, Map<String, String> originHeaders, String responseBody, Map<String, String> name2ResponseType) {
        if (responseBody.startsWith("{")) {
            Map<String, Object> data = SerializationUtils.fromJsonString(responseBody, Map.class);
            for (Map<String, Object> outParam: outParams) {
                String oParamNumber = (String) outParam.get(PARAM_KEY_NUMBER);
                String type = (String) outParam.get(PARAM_KEY_TYPE);
                String responseType = name2ResponseType.get(oParamNumber);
@Nullable Object targetValue = getTargetValue(originHeaders, data, oParamNumber, type, responseType);
                result.put(oParamNumber, targetValue);
            }
        }
    }

    /**
     * Header values come from originHeaders and body values from getDataValue. Type number gives a
     * BigDecimal or null. Type date goes through DateTimeUtils.loopParse and gives null when
     * parsing fails. Every other type keeps the string.
     */
    @Nullable
    private static Object getTargetValue(Map<String, String> originHeaders, Map<String, Object> data, String oParamNumber, String type, String responseType) {
        // Names with the base36__ prefix carry their real path Base36-encoded after the prefix,
        // and it is decoded before the lookup.
        if (oParamNumber.startsWith("base36__")) {
            oParamNumber = oParamNumber.substring("base36__".length());
            oParamNumber = Base36.createInstance().decode(oParamNumber);
        }
        String value;
        if ("responseHeader".equalsIgnoreCase(responseType)) {
            value = originHeaders.get(oParamNumber);
        } else {
            // responseBody
            value = getDataValue(data, oParamNumber);
        }

        Object targetValue = value;
        if ("number".equalsIgnoreCase(type)) {
            targetValue = convertTextToNumber(value);
        } else if ("date".equalsIgnoreCase(type)) {
            try {
                targetValue = DateTimeUtils.loopParse(value);
            } catch (ParseException ex) {
                logger.info("parse date error: {}", ex.getMessage(), ex);
                targetValue = null;
            }
        }
        return targetValue;
    }

    /**
     * Parses text exactly as a BigDecimal, with no grouping or rounding. "12.50" gives 12.50,
     * while "1,234" or null give null.
     */
    public static BigDecimal convertTextToNumber(String text) {
        try {
            // 使用 BigDecimal 构造函数将文本转换为数字
            return new BigDecimal(text);
        } catch (NumberFormatException | NullPointerException e) {
            // 如果转换发生异常，返回空值
            return null;
        }
    }

    /**
     * GET sends the headers only. POST parses requestBodyStr as a RequestBody and sends either its
     * JSON text or its form-data pairs, with variables resolved in each. The json enctype is
     * compared without regard to case, but formData must match exactly. Any other method or
     * enctype returns the newly constructed response object unchanged.
     */
    @NotNull
    private WorkflowHttpResponse sendRequest(String method, String url, Map<String, String> headers, String requestBodyStr, int timeoutMillis, String entityNumber, String businessKey, boolean sslAuth) throws Exception {
        WorkflowHttpResponse workflowHttpResponse = new WorkflowHttpResponse();
        if ("get".equalsIgnoreCase(method)) {
            workflowHttpResponse = WorkflowHttpClientUtils.get(url,headers, timeoutMillis,timeoutMillis, sslAuth);
        } else if ("post".equalsIgnoreCase(method)) {
            RequestBody requestBody = SerializationUtils.fromJsonString(requestBodyStr, RequestBody.class);
            String enctype = requestBody.getEnctype();
            // json
            if ("json".equalsIgnoreCase(enctype)) {
                final String json = parseVar(requestBody.getJson(), entityNumber, businessKey);
                workflowHttpResponse = WorkflowHttpClientUtils.postJson(url, headers, json, timeoutMillis,timeoutMillis, sslAuth);
            } else if ("formData".equals(enctype)) {
                List<ParameterSetting> formDataList = requestBody.getFormData();
                List<WorkflowHttpClientUtils.FormDataEntity> formDataEntityList = formDataList.stream()
                        .map(e -> new WorkflowHttpClientUtils.FormDataEntity(e.getName(), parseVar(e.getValue(), entityNumber, businessKey)))
                        .collect(Collectors.toList());
                workflowHttpResponse = WorkflowHttpClientUtils.postFormData(url, headers, formDataEntityList, timeoutMillis, timeoutMillis, sslAuth);
            }
        }
        return workflowHttpResponse;

    }

    /**
     * Reads a path from the parsed body with the EL expression ${data.<path>}, so
     * "order.customer.name" walks nested maps. Evaluation errors and null results give "". Any
     * value found is returned through toString, nested objects included.
     */
    private static String getDataValue(Map<String, Object> data, String oParamNumber) {
        ExpressionFactory factory = new ExpressionFactoryImpl();
        ELContext context = new SimpleContext();
        context.getVariableMapper().setVariable("data", factory.createValueExpression(data, Object.class));
        Object value;
        try {
            ValueExpression expression = factory.createValueExpression(context, String.format("${data.%s}", oParamNumber), Object.class);
            value = expression.getValue(context);
        } catch (Exception e) {
            logger.info("getDataValue Error: {}", e.getMessage(), e);
            return "";
        }
        return Objects.isNull(value) ? "" : value.toString();
    }

    /**
     * Keeps header rows whose name and value are both non-empty, and resolves variables in each
     * value. Duplicate header names make Collectors.toMap throw.
     */
    private Map<String, String> getHeaders(List<Map<String, String>> requestHeader, String entityNumber, String businessKey) {
        return requestHeader.stream()
                .filter(e -> StringUtils.isNotEmpty(e.get("name")) && StringUtils.isNotEmpty(e.get("value")))
                .collect(Collectors.toMap(e -> e.get("name"), e -> {
                    String value = e.get("value");
                    return parseVar(value, entityNumber, businessKey);
                }));
    }

    /**
     * Creates a new record of refFormId and sets each setting's evaluated and converted value. It
     * fills the bill number from the coding rule when that is empty, then saves. The results gain
     * formatted values and the new key, and any listed processes are started. A blank expression
     * puts null in the result but leaves the field at its default; unknown fields are skipped.
     */
    public Map<String, Object> innerNewBill(String businessFormId, Object businessKey, String refFormId,String triggerProcess, List<Map<String, Object>> setting) {
        Map<String, Object> newResults = new HashMap<>(setting.size());
        final String refFormNumber = NcEntityTypeUtil.getRealBillEntityNumber(refFormId);
        DynamicObject refObj = BusinessDataServiceHelper.newDynamicObject(refFormNumber);
        BillEntityType refDt = NcEntityTypeUtil.getMainEntityType(refFormId);
        Set<String> selectSet = new HashSet<>(setting.size());
        for (Map updateItemMap : setting) {
            String assignment = (String) updateItemMap.get("number");
            Object expression = updateItemMap.get("value");
            boolean isEmptyExp = ( expression == null || StringUtils.isBlank(NcEntityTypeUtil.getRuntimeExpression(expression.toString())));
            IDataEntityProperty assignmentProperty = refDt.findProperty(assignment);
            if (assignmentProperty == null) {
                if(!isEmptyExp) {
                    logger.error("赋值目标不存在，确认是否已删除：" + assignment);
                }
                continue;
            }
            if(isEmptyExp){
                newResults.put(assignment, null);
                continue;
            }
            Object calcResult = null;
            // Non-String values, such as those injected by innerNewBillByLoop, are set without
            // conversion.
            if (!(expression instanceof String)) {
                calcResult = expression;
            } else {
                String runtimeExpression = NcEntityTypeUtil.getRuntimeExpression(expression.toString());
                boolean notNeedExpParse = !isNeedCallExpressParse(expression.toString(), assignmentProperty);
                if (!notNeedExpParse) {
                    WfExpressionBillCtx ctx = new WfExpressionBillCtx(businessFormId, businessKey, runtimeExpression, null);
                    NoCodeRuntimeService service = ServiceFactory.getService(NoCodeRuntimeService.class);
                    calcResult = service.tryGetExpressionValue(ctx);
                } else {
                    calcResult = runtimeExpression;
                }

                calcResult = convertTo(assignmentProperty, calcResult);
            }

            assignmentProperty.setValue(refObj, calcResult);
            newResults.put(assignment, calcResult);
            selectSet.add(assignment);
        }
        //设置单据编号
        setBillNo(refDt, refFormNumber, refObj);
        Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[]{refObj});
        DynamicObject saveObj = (DynamicObject) saveObjs[0];
        ISimpleProperty primaryKey = refDt.getPrimaryKey();
        Object pk = primaryKey.getValue(saveObj);
        newResults.put(primaryKey.getName(), pk);
        //处理格式化字段
        replaceUseFormatString(pk, refFormId, refFormNumber, selectSet,newResults);
        triggerProcess(refFormNumber, pk, "bizOperate",triggerProcess);
        return newResults;
    }

    /**
     * Creates one record per id in loopby, each from a fresh copy of the settings. A setting whose
     * value is a MultiRefBillInfo string is replaced, for that id, by the named property read from
     * that form's record with this key. The new keys are joined under QueryDataSet. A blank
     * loopby, incomplete info or an unknown form returns the empty result at once.
     */
    public Map<String, Object> innerNewBillByLoop(String businessFormId, Object businessKey, String refFormId, String triggerProcess, List<Map<String, Object>> settings, String loopby) {
        logger.info(String.format("nocode: %s inParams:%s %s", "innerNewBillByLoop", loopby, SerializationUtils.toJsonString(settings)));
        Map<String, Object> newResults = new HashMap<>(2);
        if (StringUtils.isBlank(loopby)) {
            logger.error("nocode: innerNewBillByLoop loopby isBlank ");
            return returnEmptyResultByLoop();
        }
        BillEntityType refDt = NcEntityTypeUtil.getMainEntityType(refFormId);
        ISimpleProperty primaryKey = refDt.getPrimaryKey();
        String[] split = loopby.split(",");
        StringBuilder sb = new StringBuilder();

        for (String sPk : split) {
            // The copy keeps one iteration's substituted values out of the next iteration.
            List<Map<String, Object>> newSettings = cloneSettings(settings);
            for (Map<String, Object> map : newSettings) {
                Object expression = map.get("value");

                if (expression instanceof String && MultiRefBillInfo.isInfo((String) expression)) {
                    MultiRefBillInfo info = MultiRefBillInfo.decodeMultiRefBillInfo((String) expression);
                    if (info == null || StringUtils.isBlank(info.getFormId()) || StringUtils.isBlank(info.getPropertyName())
                            || StringUtils.isBlank(info.getValue())) {
                        logger.error(String.format("nocode: innerNewBillByLoop-multiRefBillInfo - %s",info == null ? "multiRefBillInfo is null" :SerializationUtils.toJsonString(info)));
                        return returnEmptyResultByLoop();
                    }

                    String entityNumber = NcEntityTypeUtil.getRealBillEntityNumber(info.getFormId());
                    MainEntityType dt = NcEntityTypeUtil.getDataEntityType(info.getFormId());
                    if (dt == null) {
                        logger.error("nocode: innerNewBillByLoop-dt is null");
                        return returnEmptyResultByLoop();
                    }
                    Object pk = NcEntityTypeUtil.convertPKValueType(dt, sPk);
                    String pkKey = "id";
                    if (dt.getPrimaryKey() != null) {
                        pkKey = dt.getPrimaryKey().getName();
                    }
                    if (pk != null) {
                        // queryOne selects only the named property, so get(0) reads it. With
                        // loopby "8,9" and property amount, record 8's amount feeds the first new
                        // record. When no row matches, the encoded string stays as the value and
                        // innerNewBill handles it like any other expression.
                        DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityNumber, info.getPropertyName(),
                                new QFilter[]{new QFilter(pkKey, "=", pk)});
                        if (dynamicObject != null) {
                            Object value = dynamicObject.get(0);
                            map.put("value", value);
                        }
                    }
                }
            }
            Map<String, Object> oneResult = innerNewBill(businessFormId, businessKey, refFormId, triggerProcess, newSettings);
            Object pk = oneResult.get(primaryKey.getName());
            if (pk != null) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(pk);
            }
        }

        newResults.put("QueryDataSet", sb.toString());
        newResults.put("QueryDataSet_id", sb.toString());
        return newResults;
    }

    private List<Map<String, Object>> cloneSettings(List<Map<String, Object>> settings) {
        if (settings == null) {
            return null;
        }
        String jsonString = SerializationUtils.toJsonString(settings);
        return (List<Map<String, Object>>)SerializationUtils.fromJsonString(jsonString, List.class);

    }

    /**
     * Used when the loop cannot run. Both id keys are present with empty text, so later steps see
     * no records.
     */
    private Map<String, Object> returnEmptyResultByLoop() {
        Map<String, Object> newResults = new HashMap<>(2);
        newResults.put("QueryDataSet", "");
        newResults.put("QueryDataSet_id", "");
        return newResults;
    }

    /**
     * Assigns a number from the coding rule only when the entity declares a bill-number field,
     * that field exists and it is still blank. A blank rule result leaves the field empty.
     * innerNewBill calls this before save, so the number is stored with the new record.
     */
    private void setBillNo(BillEntityType dt, String formNumber, DynamicObject obj) {
        if(StringUtils.isBlank(dt.getBillNo()) || StringUtils.isBlank(formNumber) || obj == null){
            return;
        }

        IDataEntityProperty billNoCodeProp = dt.findProperty(dt.getBillNo());
        if(billNoCodeProp == null){
            return;
        }
        Object value = billNoCodeProp.getValue(obj);
        if(value != null && StringUtils.isNotBlank(value.toString())){
            return;
        }
        String number = CodeRuleServiceHelper.getNumber(formNumber, obj, null);
        if(StringUtils.isNotBlank(number)){
            billNoCodeProp.setValue(obj, number);
        }
    }

    /**
     * Returns a key of the map that is not in keys, or null when none remain. With several
     * leftovers the choice follows HashSet iteration order, so callers supply exactly one extra
     * key.
     */
    private String getRemainKey(Map<String, Object> imParamMap, String... keys) {
        HashSet<String> remainKeys = new HashSet<>();
        remainKeys.addAll(imParamMap.keySet());
        remainKeys.removeAll(Arrays.asList(keys));
        if (remainKeys.size() > 0) {
            return remainKeys.iterator().next();
        }
        return null;
    }

    /**
     * Decides whether the expression service is needed. It is needed for text containing @@, for
     * text matching the variable pattern or the field-selection pattern, and, for decimal targets
     * only, for text containing +, -, * or /. So "5-2" is evaluated for a decimal field, while
     * "a-b" stays literal for a text field.
     */
    private boolean isNeedCallExpressParse(String expression, IDataEntityProperty assignmentProperty) {
        if (StringUtils.isBlank(expression)) {
            return false;
        } else if (expression.indexOf("@@") != -1 || WfConsts.varPattern.matcher(expression).matches()) {
            return true;
        } else {
            //处理字段选择
            Pattern compileDisp = WfConsts.VAR_DISP_PATTERN_OF_FIELD;
            Matcher matcherDisp = compileDisp.matcher(expression);
            if (matcherDisp.matches()) {
                return true;
                //数值字段的四则运算
            } else if (assignmentProperty instanceof DecimalProp && (expression.indexOf("+") != -1 || expression.indexOf("-") != -1 || expression.indexOf("*") != -1 || expression.indexOf("/") != -1)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Starts each listed process model for the saved record as a task on the
     * nocode_triggerProcess2 pool, so the node returns without waiting. Failures inside a task are
     * only logged. triggerProcess is a comma list of numeric model ids, so "11,12" starts two. A
     * non-numeric id throws NumberFormatException before any later id is scheduled.
     */
    private void triggerProcess(String entityNumber, Object billPk, String triggerMode, String triggerProcess) {
        if(StringUtils.isBlank(entityNumber) || StringUtils.isBlank(triggerProcess) || billPk == null) {
            return;
        }
        String[] procs = triggerProcess.split(",");
        for (String proc : procs) {
            Long modelId = Long.parseLong(proc);
            ThreadPools.executeOnce("nocode_triggerProcess2", () -> {
                try {
                    NoCodeWorkflowServiceHelper.tryTriggerProcess(modelId, billPk.toString(), triggerMode);
                } catch (Exception e) {
                    logger.error(e);
                }
            });
        }
    }
}
