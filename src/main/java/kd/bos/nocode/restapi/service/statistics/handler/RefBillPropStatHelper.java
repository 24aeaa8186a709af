/*
 * Groups records by the bills they reference through a reference-bill field, and labels each group
 * with the referenced bills' display names. handle reads each record's raw field value, turns it
 * through getRefPkIdAndName into one encoded string of id and display name per referenced bill,
 * and counts identical strings. getName and getRefPkId then split a key back into comma-joined
 * names and ids for the group label and value. Encoded strings are cached by raw value, so each
 * distinct value loads its bills once per call.
 */
package kd.bos.nocode.restapi.service.statistics.handler;

import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.handle.PropertyHandle;
import kd.bos.nocode.restapi.handle.PropertyHandleFactory;
import kd.bos.nocode.restapi.service.statistics.StatMapUtils;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 关联单据类型统计帮助类
 */
public class RefBillPropStatHelper {

    /**
     * DELIMITER joins the entries of several referenced bills; the second delimiter separates id
     * from name inside one entry.
     */
    private static final String DELIMITER = "$delimiter$";
    private static final String FIELD_VALUE_AND_NAME_DELIMITER = "$field_value_and_name_delimiter$";

    private RefBillPropStatHelper() {
    }

    /**
     * 关联单据类型分组统计
     *
     * @param details    分组信息
     * @param formNumber 表单编码
     * @param fieldName  字段名
     * @param filters    过滤条件
     * @param originName 自定义名称
     */
    public static void handle(final List<Map<String, Object>> details, final String formNumber, final String fieldName, final QFilter[] filters,
                              final String originName) {
        final DynamicObjectCollection sourceObjs = QueryServiceHelper.query(formNumber, fieldName, filters, "", 100000);
        final INoCodeRefBillProp fieldProp = (INoCodeRefBillProp)NcEntityTypeUtil
            .findProperty(EntityMetadataCache.getDataEntityType(formNumber), fieldName);
        final List<String> refPkIdAndNameList = new ArrayList<>(50);
        // 缓存单据转换后的数据
        final Map<String, String> dictId2RefInfo = new HashMap<>(10);
        for (final DynamicObject srcObj : sourceObjs) {
            final String refBillIds = srcObj.getString(fieldName);
            if (dictId2RefInfo.containsKey(refBillIds)) {
                refPkIdAndNameList.add(dictId2RefInfo.get(refBillIds));
                continue;
            }
            final String refPkIdAndName = getRefPkIdAndName(refBillIds, fieldProp, originName);
            dictId2RefInfo.put(refBillIds, refPkIdAndName);
            refPkIdAndNameList.add(refPkIdAndName);
        }
        // The total counts records, since each record adds exactly one entry.
        final int total = refPkIdAndNameList.size();
        // 关联单据-总数
        final Map<String, Long> refPkIdAndName2CountMap = refPkIdAndNameList.stream()
            .collect(Collectors.groupingBy(e -> e, Collectors.counting()));

        final Set<Map.Entry<String, Long>> entries = refPkIdAndName2CountMap.entrySet();
        for (final Map.Entry<String, Long> entry : entries) {
            final String refPkIdAndName = entry.getKey();
            final int count = Math.toIntExact(refPkIdAndName2CountMap.get(refPkIdAndName));
            final String percentage = StatMapUtils.getPercentage(count, total);
            // The blank key is the group of records without a reference; it is used as is because
            // splitting it finds no inner delimiter and the substring calls would throw.
            if (StringUtils.isBlank(refPkIdAndName)) {
                details.add(StatMapUtils.getGroupMap(refPkIdAndName, refPkIdAndName, percentage, count));
                continue;
            }
            details
                .add(StatMapUtils.getGroupMap(getName(refPkIdAndName), getRefPkId(refPkIdAndName), percentage, count));
        }
    }

    private static String getRefPkIdAndName(final String refBillIds, final INoCodeRefBillProp refBillProp,
                                            final String originName) {
        // A blank value or "0" means no reference and maps to the blank key.
        if (StringUtils.isBlank(refBillIds) || "0".equalsIgnoreCase(refBillIds)) {
            return "";
        }
        final String refBillId = refBillProp.getBillEntityId();
        final String mainPropKey = refBillProp.getMainDisplayProperty();
        // A reference field without a main display property cannot be labelled, so it is rejected
        // with RestApiException.
        if (StringUtils.isEmpty(mainPropKey)) {
            throw new RestApiException("关联表单显示属性不能为空");
        }
        MainEntityType refBillType = null;
        // The bill entity id is first resolved as a metadata id; if that throws, it is looked up
        // again as a form number.
        try {
            refBillType = EntityMetadataCache.getDataEntityTypeById(refBillId);
        } catch (final Exception e) {
            refBillType = EntityMetadataCache.getDataEntityType(refBillId);
        }
        IDataEntityProperty mainProp = NcEntityTypeUtil.findProperty(refBillType, mainPropKey);
        String selectField = "id," + mainPropKey;
        // A non-blank originName replaces the main display property both in the selected fields
        // and as the property used to format names.
        if (StringUtils.isNotBlank(originName)) {
            selectField = "id," + originName;
            mainProp = NcEntityTypeUtil.findProperty(refBillType, originName);
        }
        final IDataEntityProperty displayProp = mainProp;
        final DynamicObject[] refObjs = refBillProp.loadRefBillObjects(refBillIds, selectField);
        // Bills 1 "A" and 2 "B" encode as "1<F>A<D>2<F>B", where F and D stand for the two
        // delimiters.
        return Arrays.stream(refObjs).map(e -> {
            final PropertyHandle propertyHandle = PropertyHandleFactory.getPropertyHandle("$", displayProp);
            final String name = propertyHandle.formatStringValue(e);
            return e.getLong("id") + FIELD_VALUE_AND_NAME_DELIMITER + name;
        }).collect(Collectors.joining(DELIMITER));
    }

    /**
     * For "1<F>A<D>2<F>B" this returns "A,B".
     */
    private static String getName(final String refPkIdAndName) {
        return Splitter.on(DELIMITER).splitToStream(refPkIdAndName)
            .map(e -> {
                final int i = e.indexOf(FIELD_VALUE_AND_NAME_DELIMITER);
                return e.substring(i + FIELD_VALUE_AND_NAME_DELIMITER.length());
            })
            .collect(Collectors.joining(","));
    }

    /**
     * For "1<F>A<D>2<F>B" this returns "1,2".
     */
    private static String getRefPkId(final String refPkIdAndName) {
        return Splitter.on(DELIMITER).splitToStream(refPkIdAndName)
            .map(e -> {
                final int i = e.indexOf(FIELD_VALUE_AND_NAME_DELIMITER);
                return e.substring(0, i);
            })
            .collect(Collectors.joining(","));
    }
}
