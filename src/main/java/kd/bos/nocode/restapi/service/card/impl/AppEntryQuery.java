/*
 * Builds the app-entry card: loads info for the apps listed in the card's "appList" setting and
 * returns them under "appInfos" in the configured order. Ordering is done by sortByNumberList,
 * which matches each row's "number" entry against the appList values.
 */
package kd.bos.nocode.restapi.service.card.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.nocode.restapi.service.card.CardDataQuery;
import kd.bos.nocode.restapi.service.sys.helper.AppServiceHelper;
import kd.bos.orm.query.QFilter;

public class AppEntryQuery implements CardDataQuery {

    @Override
    public Map<String, Object> execute(Map<String, Object> configInfo) {
        // An absent "appList" gives an empty list, so the id filter matches nothing and the result
        // is an empty list. A value that is not a list fails the cast.
        List<String> appList = (List<String>) configInfo.getOrDefault("appList", new ArrayList<>(0));
        List<QFilter> filters = new ArrayList<>(1);
        QFilter idFilter = new QFilter("id", "in", appList);
        filters.add(idFilter);
        List<Map<String, Object>> rows = AppServiceHelper.getAppInfoList(filters);
        // Rows whose "number" is not among the appList values are dropped here.
        List<Map<String, Object>> sortedRows = sortByNumberList(rows, appList);
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("appInfos", sortedRows);
        return resultMap;
    }
}
