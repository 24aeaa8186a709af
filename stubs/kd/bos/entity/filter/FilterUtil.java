// Stand-in for the platform's kd.bos.entity.filter.FilterUtil: joins QFilters.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterUtil {

    public static QFilter combineFilter(QFilter left, QFilter right) {
        return combineFilter(left, right, LogicOperate.AND);
    }

    public static QFilter combineFilter(QFilter left, QFilter right, LogicOperate op) {
        if (left == null) {
            return right;
        }
        if (right == null) {
            return left;
        }
        return op == LogicOperate.OR ? left.or(right) : left.and(right);
    }
}
