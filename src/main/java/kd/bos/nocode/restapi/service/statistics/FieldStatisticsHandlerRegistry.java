/*
 * Maps each report type to one handler instance, built once in the static block, and chooses which
 * handlers run for a statistics panel type. FieldStatisticsService asks for a list by panel type
 * and merges the handlers' results in list order. The single-type lookup returns one handler.
 * Every caller receives the same instances, so any state a handler keeps is seen by all callers.
 */
package kd.bos.nocode.restapi.service.statistics;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kd.bos.nocode.restapi.service.statistics.constant.ReportTypeEnum;
import kd.bos.nocode.restapi.service.statistics.constant.StatPanelTypeEnum;
import kd.bos.nocode.restapi.service.statistics.handler.AggregationStatHandler;
import kd.bos.nocode.restapi.service.statistics.handler.AvgStatHandler;
import kd.bos.nocode.restapi.service.statistics.handler.GroupStatHandler;
import kd.bos.nocode.restapi.service.statistics.handler.IsFilledStatHandler;
import kd.bos.nocode.restapi.service.statistics.handler.MaxStatHandler;
import kd.bos.nocode.restapi.service.statistics.handler.MinStatHandler;
import kd.bos.nocode.restapi.service.statistics.handler.SpecialFieldValueGroupStatHandler;
import kd.bos.nocode.restapi.service.statistics.handler.SumStatHandler;
import kd.bos.nocode.restapi.service.statistics.handler.SummaryStatHandler;
import kd.bos.nocode.restapi.service.statistics.handler.TotalStatHandler;

public class FieldStatisticsHandlerRegistry {

    private FieldStatisticsHandlerRegistry() {
        // do nothing
    }

    /**
     * Filled only by the static block below, so a report type that is not put there looks up as
     * null.
     */
    private static final Map<ReportTypeEnum, FieldStatisticsHandler> HANDLER_MAP = new EnumMap<>(ReportTypeEnum.class);

    static {
        HANDLER_MAP.put(ReportTypeEnum.GROUP, new GroupStatHandler());
        HANDLER_MAP.put(ReportTypeEnum.SPECIAL_GROUP_VALUE, new SpecialFieldValueGroupStatHandler());
        HANDLER_MAP.put(ReportTypeEnum.SUMMARY, new SummaryStatHandler());
        HANDLER_MAP.put(ReportTypeEnum.AGG, new AggregationStatHandler());
        HANDLER_MAP.put(ReportTypeEnum.AVG, new AvgStatHandler());
        HANDLER_MAP.put(ReportTypeEnum.SUM, new SumStatHandler());
        HANDLER_MAP.put(ReportTypeEnum.MAX, new MaxStatHandler());
        HANDLER_MAP.put(ReportTypeEnum.MIN, new MinStatHandler());
        HANDLER_MAP.put(ReportTypeEnum.TOTAL, new TotalStatHandler());
        HANDLER_MAP.put(ReportTypeEnum.IS_FILLED, new IsFilledStatHandler());
    }

    /**
     * A new list is built on each call. Order matters because the caller merges each handler's map
     * into one LinkedHashMap, so a later handler overwrites a duplicate key from an earlier one.
     * For example, DECIMAL yields GROUP, then AGG, then SUMMARY. A null panel type makes the
     * switch throw NullPointerException.
     */
    public static List<FieldStatisticsHandler> getHandler(StatPanelTypeEnum statPanelType) {
        List<FieldStatisticsHandler> handlers = new ArrayList<>(3);
        switch (statPanelType) {
            case TOTAL:
                handlers.add(HANDLER_MAP.get(ReportTypeEnum.SUMMARY));
                break;
            case DECIMAL:
                handlers.add(HANDLER_MAP.get(ReportTypeEnum.GROUP));
                handlers.add(HANDLER_MAP.get(ReportTypeEnum.AGG));
                handlers.add(HANDLER_MAP.get(ReportTypeEnum.SUMMARY));
                break;
            case FILLED:
                handlers.add(HANDLER_MAP.get(ReportTypeEnum.IS_FILLED));
                break;
            // TEXT and any panel type not listed above both get group counts followed by the
            // summary line.
            case TEXT:
            default:
                handlers.add(HANDLER_MAP.get(ReportTypeEnum.GROUP));
                handlers.add(HANDLER_MAP.get(ReportTypeEnum.SUMMARY));
                break;
        }

        return handlers;

    }

    /**
     * Returns null for a report type that has no registered handler.
     */
    public static FieldStatisticsHandler getHandler(ReportTypeEnum type) {
        return HANDLER_MAP.get(type);
    }

}
