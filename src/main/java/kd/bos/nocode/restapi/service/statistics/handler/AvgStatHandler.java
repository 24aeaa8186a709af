/*
 * Computes the average of one decimal field over the filtered records as the single avg entry. The
 * entry is preset to "0" and, when the query yields a row, overwritten with the value rounded half
 * up to the field's scale.
 */
package kd.bos.nocode.restapi.service.statistics.handler;

import com.google.common.base.Preconditions;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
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

public class AvgStatHandler extends AbstractFieldStatisticHandler {

    public static final String AVG_STAT_HANDLER = "AvgStatHandler";

    @Override
    public Map<String, Object> handle(String formId, String fieldName, QFilter[] filters, String fieldValue) {
        Map<String, Object> statMap = new HashMap<>(1);
        final Map<String, Map<String, Object>> avgMap = StatMapUtils.getAggregationMap(ReportTypeEnum.AVG, "0");
        statMap.putAll(avgMap);
        // Null values are excluded so they do not lower the average.
        filters = ArrayUtils.add(filters, QFilter.isNotNull(fieldName));
        // Grouping by null folds up to DEFAULT_MAX_COUNT rows into one row holding the avg column.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(AVG_STAT_HANDLER, formId, fieldName, filters, fieldName, FieldStatConfig.DEFAULT_MAX_COUNT);
             DataSet finish = dataSet.groupBy(null).avg(fieldName, "avg")
                     .finish()) {
            if (finish.hasNext()) {
                Row row = finish.next();
                BigDecimal avgValue = row.getBigDecimal("avg");
                // The property is looked up only when a row exists; a non-decimal field throws
                // ClassCastException and an unknown one IllegalArgumentException.
                final DecimalProp property = (DecimalProp) NcEntityTypeUtil.findProperty(EntityMetadataCache.getDataEntityType(formId), fieldName);
                Preconditions.checkArgument(property != null);
                avgValue = avgValue.setScale(property.getScale(), RoundingMode.HALF_UP);
                // putAll shared this inner map into statMap, so the write is visible in the
                // result.
                avgMap.get(ReportTypeEnum.AVG.getCode()).put("value", avgValue.toPlainString());
            }
            return statMap;
        }
    }
}
