/*
 * Builds an ORM filter for a date-time property from a text value. Full timestamps are compared
 * directly; a day-only value becomes a range from that day's midnight to an end time derived from
 * the value, and each operator maps onto that range.
 */
package kd.bos.nocode.restapi.service.query.g.parserstrategy;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.nocode.ext.util.DateTimeUtils;
import kd.bos.nocode.restapi.service.query.g.convert.FilterValueConvertHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.DateUtil;

public class DateTimePropParserStrategy extends AbstractPropParserStrategy {

    @Override
    public QFilter preParse(IDataEntityProperty property, String field, String qcp, String op, String value) {
        // 在列表中（IN、NI）按各个值比较，由默认处理拆分列表
        if (isContainOp(op)) {
            return null;
        }
        // 对于时间类型的属性数据需要进行特殊处理，以筛选出当天的数据范围
        Date date = (Date) FilterValueConvertHelper.getConvertResult(property, value);

        // 如果值是完整的时间，则直接按该时间比较
        if (DateTimeUtils.isLongDate(value)) {
            QFilter filter = new QFilter(field, qcp, date);
            // A null field never satisfies a comparison, so not-equal adds an explicit null check
            // to keep empty rows.
            if (NQ.equalsIgnoreCase(op)) {
                filter.or(QFilter.isNull(field));
            }
            return filter;
        }
        // 如果不是具体数据则进行范围筛选当天时间
        LocalDate localDate = DateUtil.toLocalDate(date);
        // The end bound comes from both the converted date and the raw text.
        LocalDateTime endDateTime = DateTimeUtils.getMaxLocalDateTime(date, value);
        LocalDateTime startDateTime = localDate.atStartOfDay();
        // 分别将开始时间和结束时间转换成Date类型
        Date startDate = DateUtil.toDate(startDateTime);
        Date endDate = DateUtil.toDate(endDateTime);

        if (EQ.equalsIgnoreCase(op)) {
            // Equality becomes an inclusive range, so any time on that day matches.
            return new QFilter(field, ">=", startDate).and(new QFilter(field, "<=", endDate));
        } else if (NQ.equalsIgnoreCase(op)) {
            // This is the negation of the equality range, and it keeps null rows as the timestamp
            // case does.
            return new QFilter(field, "<", startDate).or(new QFilter(field, ">", endDate)).or(QFilter.isNull(field));
        } else if (LQ.equalsIgnoreCase(op)) {
            // 小于等于时间
            return new QFilter(field, "<=", endDate);
        } else if (BQ.equalsIgnoreCase(op)) {
            // 大于等于时间
            return new QFilter(field, ">=", startDate);
        } else if (LT.equalsIgnoreCase(op)) {
            // 小于时间
            return new QFilter(field, "<", startDate);
        } else if (BT.equalsIgnoreCase(op)) {
            // 大于时间
            return new QFilter(field, ">", endDate);
        }

        // Other operators yield null, as list operators do.
        return null;
    }
}
