/*
 * Counts the records of a form that match the filters, counting on the "id" field, and wraps the
 * number in the total map from StatMapUtils; the field name and field value arguments are not
 * used.
 */
package kd.bos.nocode.restapi.service.statistics.handler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.nocode.restapi.service.statistics.AbstractFieldStatisticHandler;
import kd.bos.nocode.restapi.service.statistics.StatMapUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 统计总数量
 */
public class TotalStatHandler extends AbstractFieldStatisticHandler {

    public static final String TOTAL_STAT_HANDLER = "TotalStatHandler";

    @Override
    public Map<String, Object> handle(String formId, String fieldName, QFilter[] filters, String fieldValue) {
        Map<String, Object> statMap = new HashMap<>(1);
        int count = ORM.create().count(TOTAL_STAT_HANDLER, formId, "id", filters, null, 100000);
        Map<String, Map<String, Object>> totalMap = StatMapUtils.getTotalMap(count);
        statMap.putAll(totalMap);
        return statMap;
    }

}
