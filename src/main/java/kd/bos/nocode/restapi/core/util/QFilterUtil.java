/*
 * Provides the fixed filters that organization and user queries always apply. Each call returns a
 * new, modifiable list, so callers can append their own conditions.
 */
package kd.bos.nocode.restapi.core.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 组织、人员查询的内置范围过滤。
 */
public class QFilterUtil {

    private QFilterUtil() {
    }

    /** 组织：只取有编码的行政组织 */
    public static List<QFilter> getOrgEmbeddedFilters() {
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(QFilter.isNotNull("number"));
        return filters;
    }

    /** 人员：只取有编码的人员 */
    public static List<QFilter> getUserEmbeddedFilters() {
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(QFilter.isNotNull("number"));
        return filters;
    }
}
