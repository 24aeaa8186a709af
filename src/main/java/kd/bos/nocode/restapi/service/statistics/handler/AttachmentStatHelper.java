/*
 * Counts values of attachment fields across records and turns the counts into group entries with
 * percentages. Every public method relies on getAttrCount. It flattens each record's attachment
 * collection and counts one sub-field of the attachment base data. It also fills two counters: the
 * total, where a record without attachments counts as one, and the number of such empty records,
 * reported under the "" key.
 */
package kd.bos.nocode.restapi.service.statistics.handler;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.nocode.restapi.service.statistics.StatMapUtils;
import kd.bos.nocode.restapi.service.statistics.constant.ReportTypeEnum;
import kd.bos.nocode.restapi.service.statistics.dto.GroupInfo;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 附件统计
 */
public class AttachmentStatHelper {

    private AttachmentStatHelper() {}

    /**
     * Groups by attachment name.
     */
    public static void handle(List<Map<String, Object>> details, String formNumber, String fieldName, QFilter[] filters) {
        handleSubField(details, formNumber, fieldName, filters, "fbasedataid.name");
    }

    /**
     * Each distinct sub-field value becomes one detail entry whose percentage is its count over
     * the total; the property at the full path decides the label and value shown.
     */
    public static void handleSubField(List<Map<String, Object>> details, String formNumber, String fieldName, QFilter[] filters, String subField) {
        // LongAdder acts as a mutable counter that the lambda in getAttrCount can update, which a
        // local int cannot be.
        LongAdder totalCount = new LongAdder();
        LongAdder blankCount = new LongAdder();
        Map<String, Long> countMap = getAttrCount(formNumber, fieldName, filters, totalCount, blankCount, subField);
        String selectField = fieldName + "." + subField;
        IDataEntityProperty property = NcEntityTypeUtil.findProperty(EntityMetadataCache.getDataEntityType(formNumber), selectField);
        countMap.forEach((k, v) -> {
            // toIntExact throws ArithmeticException if a count exceeds the int range.
            String percentage = StatMapUtils.getPercentage(Math.toIntExact(v), totalCount.intValue());
            GroupInfo groupInfo = StatMapUtils.getGroupInfo(property, k);
            String label = groupInfo.getLabel();
            String groupValue = groupInfo.getValue();
            details.add(StatMapUtils.getGroupMap(label, groupValue, percentage, Math.toIntExact(v)));
        });
    }

    public static void handle(Map<String, Object> statMap, String formNumber, String fieldName,
                              QFilter[] filters, String fieldValue) {
        LongAdder totalCount = new LongAdder();
        LongAdder blankCount = new LongAdder();
        Map<String, Long> nameCount = getAttrNameCount(formNumber, fieldName, filters, totalCount, blankCount);
        // A value not in the map counts as 0; passing "" gives the number of records without
        // attachments.
        int count = Math.toIntExact(nameCount.getOrDefault(fieldValue, 0L));
        String percentage = StatMapUtils.getPercentage(count, totalCount.intValue());
        statMap.put(ReportTypeEnum.GROUP.getCode(), StatMapUtils.getGroupMap(fieldValue, fieldValue,
                percentage, count));
    }

    public static void handleSummary(Map<String, Object> statMap, String formNumber, String fieldName,
                                     QFilter[] filters) {
        LongAdder totalCount = new LongAdder();
        LongAdder blankCount = new LongAdder();
        Map<String, Long> nameCount = getAttrNameCount(formNumber, fieldName, filters, totalCount, blankCount);
        // The number of distinct keys includes the "" entry whenever some record has no
        // attachment.
        Map<String, Map<String, Object>> summaryMap = StatMapUtils.getSummaryMap(nameCount.size(),
                totalCount.intValue());
        statMap.putAll(summaryMap);
    }

    private static Map<String, Long> getAttrNameCount(String formNumber, String fieldName, QFilter[] filters,
                                                      LongAdder totalCount, LongAdder emptyCount) {
        return getAttrCount(formNumber, fieldName, filters, totalCount, emptyCount, "fbasedataid.name");
    }

    private static Map<String, Long> getAttrCount(String formNumber, String fieldName, QFilter[] filters,
                                                  LongAdder totalCount, LongAdder emptyCount, String subField) {
        String selectField = fieldName + "." + subField;
        // Loads at most DEFAULT_MAX_COUNT records, selecting only the sub-field path, with no sort
        // order.
        DynamicObject[] dynObjs = BusinessDataServiceHelper.load(formNumber, selectField, filters,
                "", FieldStatConfig.DEFAULT_MAX_COUNT);
        List<DynamicObject> attrObjs = Arrays.stream(dynObjs).flatMap(dynamicObject -> {
            DynamicObjectCollection attrs = dynamicObject.getDynamicObjectCollection(fieldName);
            // Example: records holding 2, 0 and 3 attachments give a total of 6 and one empty
            // record.
            totalCount.add(attrs.size() == 0 ? 1 : attrs.size());
            if (CollectionUtils.isEmpty(attrs)) {
                emptyCount.increment();
            }
            return attrs.stream();
        })
                .collect(Collectors.toList());
        // Blank sub-field values are grouped under the "" key.
        Map<String, Long> nameCount = attrObjs.stream()
                .collect(Collectors.groupingBy(e -> StringUtils.isBlank(e.getString(subField)) ?
                        "" : e.getString(subField), Collectors.counting()));
        long blankCountValue = emptyCount.longValue();
        if (blankCountValue > 0) {
            // This put replaces any count grouped under "" above with the number of records
            // without attachments.
            nameCount.put("", blankCountValue);
        }
        return nameCount;
    }

}
