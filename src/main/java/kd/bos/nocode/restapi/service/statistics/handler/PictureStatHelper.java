/*
 * Counts picture names stored as JSON lists in a picture field, for group, single-value and
 * summary statistics. All three public methods load the field through getImageNames, which
 * flattens each record into its picture names, and then count by name. A record whose field is
 * blank or an empty list adds one empty name, so such records form a "" group. Totals count names,
 * not records, so a record with three pictures counts three times.
 */
package kd.bos.nocode.restapi.service.statistics.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.restapi.service.statistics.StatMapUtils;
import kd.bos.nocode.restapi.service.statistics.constant.ReportTypeEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 图片分组统计帮助类
 */
public class PictureStatHelper {

    private PictureStatHelper() {
    }

    /**
     * 图片分组统计
     */
    public static void handle(final List<Map<String, Object>> details, final String formNumber, final String fieldName,
                              final QFilter[] filters) {
        // One group is added per distinct name, "" included; the order comes from the HashMap
        // built by groupingBy, so it is not fixed.
        final List<String> imageNames = getImageNames(formNumber, fieldName, filters);
        final int total = imageNames.size();
        // 图片名称-总数
        final Map<String, Long> name2CountMap = imageNames.stream()
            .collect(Collectors.groupingBy(e -> e, Collectors.counting()));
        final Set<Map.Entry<String, Long>> entries = name2CountMap.entrySet();
        for (Map.Entry<String, Long> entry : entries) {
            final String name = entry.getKey();
            // For names [a, a, b], a gets 2 of 3 and b gets 1 of 3.
            final int count = Math.toIntExact(name2CountMap.get(name));
            final String percentage = StatMapUtils.getPercentage(count, total);
            details.add(StatMapUtils.getGroupMap(name, name, percentage, count));
        }
    }

    /**
     * 图片条件计算
     *
     * @param statMap    最终返回结果
     * @param formNumber 表单编码
     * @param fieldName  字段名
     * @param filters    条件
     */
    public static void handle(final Map<String, Object> statMap, final String formNumber, final String fieldName,
                              final QFilter[] filters, final String fieldValue) {
        final List<String> imageNames = getImageNames(formNumber, fieldName, filters);
        final int total = imageNames.size();
        // Objects.equals lets a null fieldValue match images that have no name.
        final long count = imageNames.stream()
            .filter(name -> Objects.equals(name, fieldValue)).count();
        final String percentage = StatMapUtils.getPercentage((int)count, total);
        // The single group map is stored directly under the group code, not wrapped in a list.
        statMap.put(ReportTypeEnum.GROUP.getCode(), StatMapUtils.getGroupMap(fieldValue, fieldValue, percentage, (int)count));
    }

    private static List<String> getImageNames(final String formNumber, final String fieldName, final QFilter[] filters) {
        // Only the field itself is selected, with no ordering.
        final DynamicObjectCollection dataList = QueryServiceHelper.query(formNumber, fieldName, filters, "", 100000);
        final List<String> imageNames = new ArrayList<>(dataList.size());
        for (final DynamicObject data : dataList) {
            final String imgStr = data.getString(fieldName);
            if (StringUtils.isBlank(imgStr)) {
                imageNames.add("");
                continue;
            }
            // Each list element is read as a map and its "name" key taken; an element without that
            // key adds null.
            final List<Map<String, Object>> images = SerializationUtils.fromJsonStringToList(imgStr, Map.class);
            if (CollectionUtils.isEmpty(images)) {
                imageNames.add("");
                continue;
            }
            for (final Map<String, Object> image : images) {
                final String name = (String)image.get("name");
                imageNames.add(name);
            }
        }
        return imageNames;
    }

    /**
     * 图片分组数目统计，统计分组总数，有多少个分组
     *
     * @param statMap     返回结果
     * @param formNumber  表单编码
     * @param fieldName   字段名
     * @param filters     过滤条件
     */
    public static void handleSummary(final Map<String, Object> statMap, final String formNumber, final String fieldName,
                                     final QFilter[] filters) {
        final List<String> imageNames = getImageNames(formNumber, fieldName, filters);
        final int total = imageNames.size();
        // 图片名称-总数
        final Map<String, Long> name2CountMap = imageNames.stream()
            .collect(Collectors.groupingBy(e -> e, Collectors.counting()));
        // The group count is the number of distinct names, "" included.
        final int keySize = name2CountMap.size();
        final Map<String, Map<String, Object>> summaryMap = StatMapUtils.getSummaryMap(keySize, total);
        statMap.putAll(summaryMap);
    }

}
