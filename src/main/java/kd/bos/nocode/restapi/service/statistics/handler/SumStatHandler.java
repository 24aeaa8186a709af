/*
 * Computes the sum of one decimal field over the records matching the given filters and returns it
 * under the SUM report code. The result map is prefilled with a "0" value from StatMapUtils, so
 * the caller still gets zero when the query yields no row. Otherwise the grouped total is rounded
 * to the field's declared scale and written into that same nested map as a plain string.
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
 * 求和统计字段
 */
public class SumStatHandler extends AbstractFieldStatisticHandler {

    public static final String SUM_STAT_HANDLER = "SumStatHandler";

    @Override
    public Map<String, Object> handle(String formId, String fieldName, QFilter[] filters, String fieldValue) {
        Map<String, Object> statMap = new HashMap<>(1);
        //默认填充为0  不需要单独添加sql 执行
        Map<String, Map<String, Object>> sumMap = StatMapUtils.getAggregationMap(ReportTypeEnum.SUM, "0");
        statMap.putAll(sumMap);
        //这个下面需要填充
        filters = ArrayUtils.add(filters, QFilter.isNotNull(fieldName));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(SUM_STAT_HANDLER, formId, fieldName, filters, fieldName, 100000)) {
            // groupBy(null) groups over the whole result, so at most one row comes back, holding
            // the total in the column aliased "sum".
            try (DataSet finish = dataSet.groupBy(null).sum(fieldName, "sum").finish()) {
                if (finish.hasNext()) {
                    Row row = finish.next();
                    BigDecimal sumValue = row.getBigDecimal("sum");
                    // set accuracy
                    DecimalProp property = (DecimalProp) NcEntityTypeUtil.findProperty(EntityMetadataCache.getDataEntityType(formId), fieldName);
                    Preconditions.checkArgument(null != property);
                    sumValue = sumValue.setScale(property.getScale(), RoundingMode.HALF_UP);
                    // putAll shared the inner map objects with statMap, so writing the value here
                    // changes what statMap returns.
                    sumMap.get(ReportTypeEnum.SUM.getCode()).put("value",sumValue.toPlainString());
                }
            }

        }

        return statMap;
    }
}
