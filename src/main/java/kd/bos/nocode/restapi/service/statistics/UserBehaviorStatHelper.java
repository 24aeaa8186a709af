/*
 * Counts how often the current request user clicked each app, using click events with source "app"
 * in bos_nocode_userlog, grouped by the app id read from extrainfo.
 */
package kd.bos.nocode.restapi.service.statistics;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class UserBehaviorStatHelper {

    private UserBehaviorStatHelper() {
        // do nothing
    }


    /**
     * 统计当前用户点击使用各应用的次数
     *
     * @param startTime 起始使用时间，为空时不限制
     * @return 应用id与使用次数的映射
     */
    public static Map<String, Long> countUsedAppId(LocalDateTime startTime) {
        QFilter userFilter = new QFilter("userid", "=", RequestContext.get().getCurrUserId());
        QFilter eventTypeFilter = new QFilter("eventtype", "=", "click");
        QFilter sourceFilter = new QFilter("source", "=", "app");
        QFilter[] filters;
        // The lower bound on optime is added only when startTime is given; otherwise the user's
        // whole history is counted.
        if (Objects.isNull(startTime)) {
            filters = new QFilter[]{userFilter, eventTypeFilter, sourceFilter};
        } else {
            QFilter opTimeFilter = new QFilter("optime", ">=", startTime);
            filters = new QFilter[]{userFilter, eventTypeFilter, sourceFilter, opTimeFilter};
        }

        Map<String, Long> resultMap = new HashMap<>(50);
        // Both data sets are closed by try-with-resources. groupBy plus count yields one row per
        // distinct appId, with the row count in "count".
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("countUsedAppId", "bos_nocode_userlog", "extrainfo as appId", filters, "");
             DataSet finishDataSet = dataSet
                     .groupBy(new String[]{"appId"})
                     .count("count")
                     .finish()) {
            if(finishDataSet.hasNext()){
                for (Row row : finishDataSet) {
                    String appId = row.getString("appId");
                    long count = row.getLong("count");
                    // appId values are distinct after grouping, so each put adds a new key.
                    resultMap.put(appId, count);
                }
            }
        }
        // Empty when the user has no matching log records.
        return resultMap;
    }

}
