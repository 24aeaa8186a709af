/*
 * Counts the records where one field equals a given value, and reports that count with its share
 * of all records matching the filters. Attachment and picture fields go to their helpers instead.
 * For other fields it counts all matching records, then adds a value condition built by
 * addFieldValueFilter to a copy of the filters and counts again. The single group's label and
 * value come from StatMapUtils.getGroupInfo for the field and value.
 */
package kd.bos.nocode.restapi.service.statistics.handler;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.nocode.ext.util.DateTimeUtils;
import kd.bos.nocode.restapi.service.statistics.AbstractFieldStatisticHandler;
import kd.bos.nocode.restapi.service.statistics.StatMapUtils;
import kd.bos.nocode.restapi.service.statistics.constant.ReportTypeEnum;
import kd.bos.nocode.restapi.service.statistics.dto.GroupInfo;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 特定字段值分组统计
 */
public class SpecialFieldValueGroupStatHandler extends AbstractFieldStatisticHandler {

    public static final String SPECIAL_FIELD_VALUE_STAT_HANDLER = "SpecialFieldValueStatHandler";

    @Override
    public Map<String, Object> handle(final String formId, final String fieldName,
                                      final QFilter[] filters, final String fieldValue) {
        final Map<String, Object> statMap = new HashMap<>(1);
        final MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formId);
        final IDataEntityProperty property = NcEntityTypeUtil.findProperty(dataEntityType, fieldName);
        // Label and value are computed before the branch, but only the non-attachment, non-picture
        // path uses them.
        final GroupInfo groupInfo = StatMapUtils.getGroupInfo(property, fieldValue);
        final String label = groupInfo.getLabel();
        final String groupValue = groupInfo.getValue();
        // 特殊处理，附件字段和图片字段
        if (property instanceof AttachmentProp) {
            AttachmentStatHelper.handle(statMap, formId, fieldName, filters, fieldValue);
            return statMap;
        } else if (property instanceof PictureProp) {
            PictureStatHelper.handle(statMap, formId, fieldName, filters, fieldValue);
            return statMap;
        }
        final int total = ORM.create().count(SPECIAL_FIELD_VALUE_STAT_HANDLER, formId, "id", filters, null, 100000);
        // With no matching records the group gets "0" as its percentage and the second count is
        // skipped.
        if (total == 0) {
            statMap.put(ReportTypeEnum.GROUP.getCode(), StatMapUtils.getGroupMap(label, groupValue, "0", 0));
            return statMap;
        }
        // Copies the filters so the caller's array is not changed by the added value condition.
        final List<QFilter> filterList = ArrayUtils.isEmpty(filters) ? new ArrayList<>(1) : Lists.newArrayList(filters);
        addFieldValueFilter(fieldName, fieldValue, property, filterList);
        final int fieldCount = ORM.create()
            .count(SPECIAL_FIELD_VALUE_STAT_HANDLER, formId, "id", filterList.toArray(new QFilter[0]), null, 100000);
        final String percentage = StatMapUtils.getPercentage(fieldCount, total);
        statMap.put(ReportTypeEnum.GROUP.getCode(), StatMapUtils.getGroupMap(label, groupValue, percentage, fieldCount));
        return statMap;
    }

    private void addFieldValueFilter(final String fieldName, final String fieldValue, final IDataEntityProperty property,
                                     final List<QFilter> filterList) {
        // An empty value selects blank records; it is checked first because the later branches
        // parse the value, and new BigDecimal("") would throw.
        if (StringUtils.isEmpty(fieldValue)) {
            filterList.add(QFilter.emptyOrNotExists(fieldName));
        } else if (property instanceof DecimalProp) {
            filterList.add(new QFilter(fieldName, "=", new BigDecimal(fieldValue)));
        } else if (property instanceof DateTimeProp) {
            final Date date = DateTimeUtils.parseDate(fieldValue);
            // A short date string adds the range filters that DateTimeUtils.getDateRangeQFilter
            // builds for that date instead of an exact match.
            if (DateTimeUtils.isShortDate(fieldValue)) {
                filterList.addAll(DateTimeUtils.getDateRangeQFilter(fieldName, date));
            } else {
                filterList.add(new QFilter(fieldName, "=", date));
            }
        } else if (StatMapUtils.isFilled(property) && Objects.equals(fieldValue, "FILLED")) {
            filterList.add(QFilter.exists(fieldName));
        } else if (property instanceof RefBillProp) {
            // Reference-bill values are parsed as long ids, so a non-numeric value throws
            // NumberFormatException.
            filterList.add(new QFilter(fieldName, "=", Long.parseLong(fieldValue)));
        } else {
            filterList.add(new QFilter(fieldName, "=", fieldValue));
        }
    }
}
