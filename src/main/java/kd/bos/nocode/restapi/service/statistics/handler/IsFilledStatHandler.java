/*
 * Splits the records matching the filters into a blank group and a filled group for one field, and
 * returns those groups with a summary. It counts all matching records first, then counts those
 * where the field is empty or absent, and gets the filled count by subtraction. When the field
 * refers to a bill whose referenced form is deleted, no second count is run and all records are
 * reported as blank.
 */
package kd.bos.nocode.restapi.service.statistics.handler;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.ext.util.FormMetadataUtils;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.service.statistics.AbstractFieldStatisticHandler;
import kd.bos.nocode.restapi.service.statistics.StatMapUtils;
import kd.bos.nocode.restapi.service.statistics.constant.ReportTypeEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

import org.bouncycastle.util.Arrays;

/**
 * 是否填写
 */
public class IsFilledStatHandler extends AbstractFieldStatisticHandler {

    /**
     * Passed as the query tag to both ORM count calls.
     */
    public static final String IS_FILLED_STAT_HANDLER = "IsFilledStatHandler";

    @Override
    public Map<String, Object> handle(final String formId, final String fieldName,
                                      final QFilter[] filters, final String fieldValue) {
        final Map<String, Object> statMap = new LinkedHashMap<>(3);
        final List<Map<String, Object>> details = new ArrayList<>(3);
        final int total = ORM.create().count(IS_FILLED_STAT_HANDLER, formId, "id", filters, null, 100000);
        final MainEntityType dataEntityType = NcEntityTypeUtil.getDataEntityType(formId);
        final IDataEntityProperty property = NcEntityTypeUtil.findProperty(dataEntityType, fieldName);
        // Here both groups are always added, blank holding the whole total at its percentage and
        // filled holding 0, unlike the other branch, which drops groups with a zero count.
        if (property instanceof INoCodeRefBillProp && FormMetadataUtils.isRefBillDeleted((INoCodeRefBillProp)property)) {
            final Map<String, Object> emptyMap = StatMapUtils.getGroupMap("（空白）", "", StatMapUtils.getPercentage(total, total), total);
            final Map<String, Object> filledMap = StatMapUtils.getGroupMap("（已填写）", "FILLED", StatMapUtils.getPercentage(0, total), 0);
            details.add(emptyMap);
            details.add(filledMap);
        } else {
            // Copies the filters into a mutable list so the caller's array is left unchanged; a
            // null or empty array starts an empty list.
            final List<QFilter> emptyValueFilterList = Arrays.isNullOrEmpty(filters) ? new ArrayList<>(1) : Lists.newArrayList(filters);
            emptyValueFilterList.add(QFilter.emptyOrNotExists(fieldName));
            final int emptyCount = ORM.create().count(IS_FILLED_STAT_HANDLER, formId, "id", emptyValueFilterList.toArray(new QFilter[0])
                , null, 100000);
            // For example, total 10 and emptyCount 3 give 7 filled records.
            final int notEmptyCount = total - emptyCount;
            // Zero-count groups are skipped, so details can hold zero, one or two groups, and the
            // summary's group count follows that size.
            if (emptyCount > 0) {
                final Map<String, Object> emptyMap = StatMapUtils.getGroupMap("（空白）", "", StatMapUtils.getPercentage(emptyCount, total), emptyCount);
                details.add(emptyMap);
            }
            if (notEmptyCount > 0) {
                final Map<String, Object> filledMap = StatMapUtils.getGroupMap("（已填写）", "FILLED", StatMapUtils.getPercentage(notEmptyCount, total), notEmptyCount);
                details.add(filledMap);
            }
        }
        final Map<String, Map<String, Object>> summaryMap = StatMapUtils.getSummaryMap(details.size(), total);
        statMap.put(ReportTypeEnum.GROUP.getCode(), details);
        statMap.putAll(summaryMap);
        return statMap;
    }
}
