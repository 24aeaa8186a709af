/*
 * Answers a REST list query that asks for statistics on one field. It reads the field name from
 * the "stat" query parameter, builds the query filters, runs the handlers chosen for that field's
 * panel type and returns their merged output as rows. The request filters get the permission
 * filter combined in first, and the saved list schema's filters are appended when a schemaId is
 * given. getStatPanelType picks the panel type from the property's class, and
 * FieldStatisticsHandlerRegistry turns that into an ordered handler list.
 */
package kd.bos.nocode.restapi.service.statistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.service.statistics.constant.StatPanelTypeEnum;
import kd.bos.nocode.restapi.service.sys.service.ListSchemaService;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class FieldStatisticsService {
    /**
     * Returns (false, null) when the request has no "stat" parameter. Otherwise it returns (true,
     * data), carrying the rows and the milliseconds elapsed since entry.
     */
    public Pair<Boolean, RestApiServiceData<RestApiQueryResult>> handle(RestApiQueryParam param) {
        long startTime = System.currentTimeMillis();
        String fieldNameStr = (String) param.getRequest().getHttpQueryString().get("stat");
        if (StringUtils.isEmpty(fieldNameStr)) {
            return new Pair<>(false, null);
        }
        // A value such as "a,b" splits into two names and is rejected below, so the loop further
        // down only ever sees one field.
        String[] fieldNames = fieldNameStr.split(",");

        if(fieldNames.length>1) {
            throw new RestApiException("暂不支持同时统计多个字段");
        }

        // 获取过滤条件
        String formId = param.getFormId();
        Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param);
        // Only the filter array of the pair is used; its Boolean part is not read.
        QFilter[] filters = qFilterPair.getValue();

        // The permission filter is combined before the schema filters are appended, so both sets
        // apply to every handler query.
        filters = NoCodePermHelper.combinePermFilter(param.getAppNumber(), formId, filters);

        String schemaId = (String) param.getRequest().getHttpQueryString().get("schemaId");
        if (StringUtils.isNotEmpty(schemaId)) {
            // Long.parseLong throws NumberFormatException on a non-numeric schemaId.
            QFilter[] schemaFilters = ListSchemaService.create().getSchemaFilters(Long.parseLong(schemaId));
            filters = ArrayUtils.addAll(filters, schemaFilters);
        }

        List<Map<String, Object>> fieldStatInfos = new ArrayList<>(10);

        // 获取字段，根据字段类型，加载对应的统计框
        for (String fieldName : fieldNames) {
            // Metadata is looked up by the request's form id, and the field is then resolved by
            // name within that entity.
            MainEntityType dt = EntityMetadataCache.getDataEntityType(formId);
            IDataEntityProperty property = NcEntityTypeUtil.findProperty(dt, fieldName);
            Map<String, Object> fieldStatInfo = this.getFieldStatInfo(property, filters);
            // Empty maps are dropped, so a field whose panel type yields no handlers adds no row.
            if (MapUtils.isNotEmpty(fieldStatInfo)) {
                fieldStatInfos.add(fieldStatInfo);
            }
        }

        RestApiQueryResult restApiQueryResult = new RestApiQueryResult();
        restApiQueryResult.setRows(fieldStatInfos);
        RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
        response.setData(restApiQueryResult);
        return new Pair<>(true, RestApiServiceData.ofTrue(response, this.getCostTime(startTime)));
    }

    /**
     * 获取字段的统计信息
     * @param property 字段
     * @param filters 过滤器
     * @return 该字段各个方式的统计信息
     */
    public Map<String, Object> getFieldStatInfo(IDataEntityProperty property, QFilter[] filters) {

        // The panel type alone decides the handlers; the filters are passed unchanged to each of
        // them.
        StatPanelTypeEnum panelTypeEnum = getStatPanelType(property);
        List<FieldStatisticsHandler> handlers = FieldStatisticsHandlerRegistry.getHandler(panelTypeEnum);

        Map<String, Object> fieldStatInfo = new HashMap<>(10);
        if(CollectionUtils.isEmpty(handlers)) {
            return fieldStatInfo;
        }
        fieldStatInfo.put("fieldName", property.getName());
        fieldStatInfo.put("panelType", panelTypeEnum);

        // LinkedHashMap keeps keys in merge order. On a duplicate key the later handler's value
        // wins but stays in the first key's position.
        Map<String, Object> details = new LinkedHashMap<>(10);

        for (FieldStatisticsHandler handler : handlers) {
            // Each handler gets the form number from the property's parent entity rather than the
            // request's form id.
            String formNumber = property.getParent().getName();
            String fieldName = property.getName();
            Map<String, Object> infos = handler.handle(formNumber, fieldName, filters);

            if(MapUtils.isNotEmpty(infos)) {
                details.putAll(infos);
            }
        }

        fieldStatInfo.put("details", details);
        return fieldStatInfo;
    }

    /**
     * Checks run in this order and the first match wins: text-like types, then DecimalProp, then
     * the filled-only types. A null property, or any other property, gets TOTAL. For example, a
     * password text field fails isText and matches isFilled, giving FILLED.
     */
    public static StatPanelTypeEnum getStatPanelType(IDataEntityProperty property) {
        if (Objects.isNull(property)) {
            return StatPanelTypeEnum.TOTAL;
        }

        if ((StatMapUtils.isText(property))) {
            return StatPanelTypeEnum.TEXT;
        }

        if (property instanceof DecimalProp) {
            return StatPanelTypeEnum.DECIMAL;
        }

        if (StatMapUtils.isFilled(property)) {
            return StatPanelTypeEnum.FILLED;
        }

        return StatPanelTypeEnum.TOTAL;
    }

    private long getCostTime(long startTime) {
        return System.currentTimeMillis() - startTime;
    }

}
