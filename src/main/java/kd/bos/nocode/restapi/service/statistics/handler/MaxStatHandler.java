/*
 * Finds the largest value of a decimal field among the records matching the filters, and returns
 * it as a plain string rounded to the field's scale. The result is prefilled with "0", so it stays
 * "0" when the grouped query yields no row.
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

/**
 * 最大值
 */
public class MaxStatHandler extends AbstractFieldStatisticHandler {

    public static final String MAX_STAT_HANDLER = "MaxStatHandler";

    @Override
    public Map<String, Object> handle(final String formId, final String fieldName,
                                      QFilter[] filters, final String fieldValue) {
        final Map<String, Object> statMap = new HashMap<>(1);
        // The inner map is put into statMap before it is filled; the later put on it still shows
        // in the result because both maps hold the same inner map object.
        final Map<String, Map<String, Object>> maxMap = StatMapUtils.getAggregationMap(ReportTypeEnum.MAX, "0");
        statMap.putAll(maxMap);
        // Null values are excluded so they cannot take part in the max; the parameter is
        // reassigned to the extended array.
        filters = (QFilter[])ArrayUtils.add(filters, QFilter.isNotNull(fieldName));
        try (final DataSet dataSet = QueryServiceHelper.queryDataSet(MAX_STAT_HANDLER, formId, fieldName, filters, fieldName, 100000);
             final DataSet finish = dataSet.groupBy(null).max(fieldName, "max").finish()) {
            if (finish.hasNext()) {
                final Row row = finish.next();
                BigDecimal maxValue = row.getBigDecimal("max");
                final DecimalProp property = (DecimalProp)NcEntityTypeUtil
                    .findProperty(EntityMetadataCache.getDataEntityType(formId), fieldName);
                // An unknown field fails here with IllegalArgumentException; a field of another
                // property type fails earlier at the cast.
                Preconditions.checkArgument(property != null);
                // With scale 2, a maximum of 12.345 becomes 12.35 under HALF_UP.
                maxValue = maxValue.setScale(property.getScale(), RoundingMode.HALF_UP);
                maxMap.get(ReportTypeEnum.MAX.getCode()).put("value", maxValue.toPlainString());
            }
        }
        return statMap;
    }
}
