/*
 * Builds the summary statistics for a field: how many matching records have it and how many
 * distinct values it takes. Picture and attachment fields go to their own helpers. Fields whose
 * panel type is TOTAL or FILLED are delegated to the handlers registered for those report types,
 * so only the remaining fields reach the two counting queries. The distinct count groups the
 * field's values under the alias GROUP_FIELD, after GroupStatHandler.formatDateField has shaped
 * the select expression. Both counts are then placed in the map built by
 * StatMapUtils.getSummaryMap.
 */
package kd.bos.nocode.restapi.service.statistics.handler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.nocode.restapi.service.statistics.AbstractFieldStatisticHandler;
import kd.bos.nocode.restapi.service.statistics.FieldStatisticsHandlerRegistry;
import kd.bos.nocode.restapi.service.statistics.FieldStatisticsService;
import kd.bos.nocode.restapi.service.statistics.StatMapUtils;
import kd.bos.nocode.restapi.service.statistics.constant.ReportTypeEnum;
import kd.bos.nocode.restapi.service.statistics.constant.StatPanelTypeEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 概要统计 return_type:2
 * 基本数据控件和系统保留控件
 */
public class SummaryStatHandler extends AbstractFieldStatisticHandler {

    public static final String SUMMARY_STAT_HANDLER = "SummaryStatHandler";

    /**
     * The groupBy below groups on this name, so the expression produced by
     * GroupStatHandler.formatDateField has to yield a column with this alias.
     */
    public static final String GROUP_FIELD = "groupfield";

    @Override
    public Map<String, Object> handle(String formId, String fieldName, QFilter[] filters, String fieldValue) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
        IDataEntityProperty property = NcEntityTypeUtil.findProperty(entityType, fieldName);
        Map<String, Object> statMap = new HashMap<>(1);
        //return_type:2 并且是图片统计
        if (property instanceof PictureProp) {
            PictureStatHelper.handleSummary(statMap, formId, fieldName, filters);
            return statMap;
        }
        //return_type:2 并且是附件统计
        if (property instanceof AttachmentProp) {
            AttachmentStatHelper.handleSummary(statMap, formId, fieldName, filters);
            return statMap;
        }

        //以后扩展的枚举   填充为计数 是否填充为图表统计
        StatPanelTypeEnum statPanelType = FieldStatisticsService.getStatPanelType(property);

        if (statPanelType == StatPanelTypeEnum.TOTAL) {
            return FieldStatisticsHandlerRegistry.getHandler(ReportTypeEnum.TOTAL).handle(formId, fieldName, filters, fieldValue);
        }
        //是否填充类型
        if (statPanelType == StatPanelTypeEnum.FILLED) {
            return FieldStatisticsHandlerRegistry.getHandler(ReportTypeEnum.IS_FILLED).handle(formId, fieldName, filters, fieldValue);
        }

        //已经填充的
        int filledCount = ORM.create().count(SUMMARY_STAT_HANDLER, formId, fieldName, filters, null, 100000);
        //去重的

        int distinctCount = 0;
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(SUMMARY_STAT_HANDLER, formId, fieldName, filters, fieldName, 100000)) {
            // Each row of the grouped set stands for one distinct value, so counting the iterated
            // rows gives the distinct count: values a, a, b yield two groups and distinctCount 2.
            try (DataSet finishDataSet = dataSet.select(GroupStatHandler.formatDateField(property, fieldName)).groupBy(new String[]{GROUP_FIELD})
                    .finish()) {
                if (finishDataSet.hasNext()) {
                    for (Row row : finishDataSet) {
                        distinctCount++;
                    }
                }
            }
        }

        Map<String, Map<String, Object>> summaryMap = StatMapUtils.getSummaryMap(distinctCount, filledCount);
        statMap.putAll(summaryMap);
        return statMap;
    }
}
