/*
 * Computes average, sum, maximum and minimum of one decimal field over the filtered records and
 * returns them in one ordered map. Four entries preset with "0" go into the result first. One
 * grouped query then yields a single row, and each number, rounded to the field's scale, is
 * written into the entry already placed in the result.
 */
package kd.bos.nocode.restapi.service.statistics.handler;

import com.google.common.base.Preconditions;

import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.DecimalProp;
import kd.bos.nocode.restapi.service.statistics.AbstractFieldStatisticHandler;
import kd.bos.nocode.restapi.service.statistics.StatMapUtils;
import kd.bos.nocode.restapi.service.statistics.constant.ReportTypeEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.jetbrains.annotations.NotNull;

/**
 * @description 聚合统计
 */
public class AggregationStatHandler extends AbstractFieldStatisticHandler {

    /**
     * Alias of the selected column; the four aggregations read this name, not the raw field name.
     */
    private static final String AGG_FIELD = "agg_field";
    // statMap 初始容量
    private static final int STAT_MAP_CAPACITY = 4;
    public static final int AVG_SCALE = 2;

    @Override
    public Map<String, Object> handle(String formId, String fieldName, QFilter[] filters, String fieldValue) {
        // Insertion order keeps the keys as avg, sum, max, min for callers that iterate the
        // result.
        Map<String, Object> statMap = new LinkedHashMap<>(STAT_MAP_CAPACITY);
        final Map<String, Map<String, Object>> avgMap = StatMapUtils.getAggregationMap(ReportTypeEnum.AVG, "0");
        final Map<String, Map<String, Object>> sumMap = StatMapUtils.getAggregationMap(ReportTypeEnum.SUM, "0");
        final Map<String, Map<String, Object>> maxMap = StatMapUtils.getAggregationMap(ReportTypeEnum.MAX, "0");
        final Map<String, Map<String, Object>> minMap = StatMapUtils.getAggregationMap(ReportTypeEnum.MIN, "0");
        // putAll stores the same inner map objects, so the later writes into avgValueMap and the
        // others show up in statMap.
        statMap.putAll(avgMap);
        statMap.putAll(sumMap);
        statMap.putAll(maxMap);
        statMap.putAll(minMap);
        // 增加非空过滤
        filters = ArrayUtils.add(filters, QFilter.isNotNull(fieldName));
        // Any other property type fails the cast with ClassCastException, and an unknown field
        // fails the check with IllegalArgumentException, both before the query runs.
        final DecimalProp property = (DecimalProp) NcEntityTypeUtil.findProperty(EntityMetadataCache.getDataEntityType(formId), fieldName);
        Preconditions.checkArgument(property != null);

        // Grouping by null folds all fetched rows, at most DEFAULT_MAX_COUNT, into one row with
        // max, min, avg and sum columns.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("AggregationStatHandler", formId, getSelectField(fieldName), filters, fieldName, FieldStatConfig.DEFAULT_MAX_COUNT);
             DataSet finishSet = dataSet.groupBy(null)
                     .max(AGG_FIELD,"max")
                     .min(AGG_FIELD,"min")
                     .avg(AGG_FIELD,"avg")
                     .sum(AGG_FIELD,"sum")
                     .finish()) {
            // With no matching record there is no row, and each entry keeps its preset "0".
            if (finishSet.hasNext()) {
                Row row = finishSet.next();
                Map<String, Object> avgValueMap = avgMap.get(ReportTypeEnum.AVG.getCode());
                avgValueMap.put("value", getAvg(row,property));
                Map<String, Object> sumValueMap = sumMap.get(ReportTypeEnum.SUM.getCode());
                sumValueMap.put("value", getSum(row,property));
                Map<String, Object> maxValueMap = maxMap.get(ReportTypeEnum.MAX.getCode());
                maxValueMap.put("value", getMax(row,property));
                Map<String, Object> minValueMap = minMap.get(ReportTypeEnum.MIN.getCode());
                minValueMap.put("value", getMin(row,property));
            }
            return statMap;
        }
    }

    private String getSelectField(String fieldName) {
        // For field price this yields "ISNULL(price, 0) as agg_field".
        return String.format("ISNULL(%s, 0) as %s", fieldName, AGG_FIELD);
    }

    private String getAvg(@NotNull Row row,@NotNull DecimalProp property){
        // Rounds half up to the field's scale and prints without exponent; an average of 2.345 on
        // a scale-2 field gives "2.35".
        return row.getBigDecimal("avg").setScale(property.getScale(), RoundingMode.HALF_UP).toPlainString();
    }
    private String getSum(@NotNull Row row,@NotNull DecimalProp property){
        return row.getBigDecimal("sum").setScale(property.getScale(), RoundingMode.HALF_UP).toPlainString();
    }
    private String getMax(@NotNull Row row,@NotNull DecimalProp property){
        return row.getBigDecimal("max").setScale(property.getScale(), RoundingMode.HALF_UP).toPlainString();
    }
    private String getMin(@NotNull Row row,@NotNull DecimalProp property){
        return row.getBigDecimal("min").setScale(property.getScale(), RoundingMode.HALF_UP).toPlainString();
    }

}
