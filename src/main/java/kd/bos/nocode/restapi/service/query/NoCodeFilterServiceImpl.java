/*
 * Turns a form's filter rows into a filter string, then parses that string into ORM QFilter
 * conditions through shared utility classes. getFilterStr returns the intermediate string that
 * getQFilters goes on to parse.
 */
package kd.bos.nocode.restapi.service.query;

import java.util.List;
import java.util.Map;

import kd.bos.nocode.mservice.NoCodeFilterService;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;
import kd.bos.orm.query.QFilter;

public class NoCodeFilterServiceImpl implements NoCodeFilterService {


    @Override
    public QFilter[] getQFilters(String formId, List<Map<String, Object>> filterRows) {
        String filterStr = ListFilterConfigUtils.buildFilter(filterRows, formId);
        return FilterUtil.getQFilters(formId, filterStr);
    }

    public String getFilterStr(String formId, List<Map<String, Object>> filterRows) {
        return ListFilterConfigUtils.buildFilter(filterRows, formId);
    }
}
