/*
 * Builds the small maps that statistics handlers return, and classifies field properties for
 * FieldStatisticsService. Aggregation, summary and total maps are keyed by a report type code and
 * hold a value and a label. Group maps hold a label, the raw field value and a nested
 * count/percentage map. getGroupInfo turns a stored value into a display label and a value string
 * according to the property type, looking up user names and combo item names where needed. isText
 * and isFilled drive panel-type selection, with password text fields counted as filled-only.
 */
package kd.bos.nocode.restapi.service.statistics;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.nocode.ext.constant.DateFormatEnum;
import kd.bos.nocode.ext.metadata.entity.NoCodeEntryEntity;
import kd.bos.nocode.ext.property.NoCodeCreatorProp;
import kd.bos.nocode.ext.property.NoCodeDateTimeProp;
import kd.bos.nocode.ext.property.NoCodeModifierProp;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRichTextProp;
import kd.bos.nocode.ext.property.NoCodeTextAreaProp;
import kd.bos.nocode.ext.property.NoCodeTextProp;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.statistics.constant.ReportTypeEnum;
import kd.bos.nocode.restapi.service.statistics.dto.GroupInfo;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.collections4.MapUtils;
import org.jetbrains.annotations.NotNull;

public class StatMapUtils {

    private StatMapUtils() {
        // do nothing
    }

    public static final String COUNT = "count";

    public static final String RPT_TYPE = "rptType";

    public static final String LABEL = "label";
    public static final String PERCENTAGE = "percentage";
    public static final String AVG = "avg";
    public static final String SUM = "sum";
    public static final String MAX = "max";
    public static final String MIN = "min";

    public static final String FIELD_VALUE = "fieldValue";
    public static final String VALUE = "value";

    /**
     * A stored value that getGroupInfoByString labels "（已填写）" for properties accepted by isFilled.
     */
    public static final String FILLED = "FILLED";

    /**
     * Formats with two decimal places, using half-up rounding set in the static block below. For
     * example, 66.666… formats as "66.67".
     */
    public final static DecimalFormat DF = new DecimalFormat("0.00");

    static
    {
        // Replaces DecimalFormat's default HALF_EVEN mode.
        DF.setRoundingMode(RoundingMode.HALF_UP);
    }

    /**
     * @param rptType aggregation 类型
     * @param value 统计结果
     * @return 包含该统计类型的统计结果的map
     */
    public static Map<String, Map<String, Object>> getAggregationMap(ReportTypeEnum rptType, String value) {
        Map<String, Object> valueMap = new HashMap<>(2);
        valueMap.put(VALUE, value);
        valueMap.put(LABEL, rptType.getTitle());
        Map<String, Map<String, Object>> map = new HashMap<>(2);
        map.put(rptType.getCode(), valueMap);

        return map;
    }

    /**
     * Count and percentage are nested under "value". An empty or null label is replaced by "（空白）",
     * while groupValue is kept as given.
     */
    public static Map<String, Object> getGroupMap(String label, String groupValue, String percentage, int count) {
        Map<String, Object> valueMap = new HashMap<>(2);
        valueMap.put(COUNT, count);
        valueMap.put(PERCENTAGE, percentage);

        Map<String, Object> map = new HashMap<>(2);
        if(StringUtils.isEmpty(label)) {
            label = "（空白）";
        }
        map.put(LABEL, label);
        map.put(FIELD_VALUE, groupValue);
        map.put(VALUE, valueMap);

        return map;
    }

    /**
     * @param groupNumber 分组数量
     * @param total 数据总条数
     * @return "summary" : "5 项 500 条"
     */
    public static Map<String, Map<String, Object>> getSummaryMap(int groupNumber, int total) {
        Map<String, Object> valueMap = new HashMap<>(2);
        valueMap.put(VALUE, String.format("%d 项 %d 条", groupNumber, total));
        valueMap.put(LABEL, "合计");

        Map<String, Map<String, Object>> map = new HashMap<>(2);
        map.put(ReportTypeEnum.SUMMARY.getCode(), valueMap);

        return map;
    }

    /**
     * Uses the same key and label as getSummaryMap but shows only the record count; for example,
     * 500 gives "500 条".
     */
    public static Map<String, Map<String, Object>> getTotalMap(int total) {
        Map<String, Object> valueMap = new HashMap<>(2);
        valueMap.put(VALUE, String.format("%d 条", total));
        valueMap.put(LABEL, "合计");

        Map<String, Map<String, Object>> map = new HashMap<>(2);
        map.put(ReportTypeEnum.SUMMARY.getCode(), valueMap);

        return map;
    }

    /**
     * 获取百分比
     * @param count 分组数量
     * @param total 总数
     * @return 百分比
     */
    public static String getPercentage(int count, int total) {
        // A zero total returns "0" rather than formatting the result of a division by zero.
        if (total == 0) {
            return "0";
        }
        // Multiplying by 1.0 forces floating-point division. For example, count 1 of total 3 gives
        // 33.333…, formatted as "33.33"; 2 of 3 gives "66.67".
        return DF.format((count*1.0/total)*100.0);
    }

    /**
     * Null values become a "（空白）" label with an empty value string. Strings are handled first,
     * whatever the property type. Non-string values are then dispatched on the property class, and
     * anything unmatched uses String.valueOf for both label and value.
     */
    public static GroupInfo getGroupInfo(IDataEntityProperty property, Object value) {
        if (Objects.isNull(value)) {
            return new GroupInfo("（空白）", "");
        }

        if (value instanceof String) {
            return getGroupInfoByString(property, value);
        } else if (property instanceof BigIntProp) {
            String valueStr = String.valueOf(value);
            return new GroupInfo(valueStr, valueStr);
        } else if (property instanceof DecimalProp) {
            // The value is passed through PropertyHandleUtil.scaled and cast to BigDecimal.
            // toPlainString avoids exponent notation such as 1E+3.
            String valueStr = ((BigDecimal) PropertyHandleUtil.scaled(property, value)).toPlainString();
            return new GroupInfo(valueStr, valueStr);
        } else if (property instanceof DateTimeProp) {
            // The property's own date format gives both label and value, so values that format to
            // the same text share one group string.
            String valueStr = ((DateTimeProp) property).getDateFormat().format(value);
            return new GroupInfo(valueStr, valueStr);
        } else if (property instanceof NoCodeCreatorProp || property instanceof NoCodeModifierProp) {
            // A non-string creator or modifier value goes straight to the user lookup, which casts
            // it to Long.
            return getUserGroupInfo(value);
        }

        String valueStr = String.valueOf(value);
        return new GroupInfo(valueStr, valueStr);
    }

    @NotNull
    private static GroupInfo getGroupInfoByString(IDataEntityProperty property, Object value) {
        String valueStr = (String) value;
        String label = valueStr;
        if (StringUtils.isEmpty(label)) {
            label = "（空白）";
        } else if (property instanceof ComboProp) {
            label = ((ComboProp) property).getItemByName((String)value);
            label = StringUtils.isEmpty(label) ? valueStr : label;
        } else if (isFilled(property) && Objects.equals(value, FILLED)) {
            label = "（已填写）";
        } else if (property instanceof NoCodeCreatorProp || property instanceof NoCodeModifierProp) {
            // Creator and modifier ids that arrive as strings are parsed to long before the user
            // lookup; a non-numeric string throws NumberFormatException.
            return getUserGroupInfo(Long.parseLong(valueStr));
        }
        return new GroupInfo(label, valueStr);
    }

    @NotNull
    private static GroupInfo getUserGroupInfo(Object value) {
        // The cast requires a Long; any other boxed type throws ClassCastException.
        Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID((Long) value);

        // An unknown user keeps the id as the value but shows the blank label.
        if (MapUtils.isEmpty(userInfo)) {
            return new GroupInfo("（空白）",  String.valueOf(value));
        }

        String name = (String) userInfo.get("name");
        return new GroupInfo(name, String.valueOf(value));
    }

    /**
     * True only for a NoCodeDateTimeProp whose format type equals the DATE code, ignoring case.
     */
    public static boolean isShortDate(IDataEntityProperty property) {
        return (property instanceof NoCodeDateTimeProp) && ((NoCodeDateTimeProp) property).getFormatType().equalsIgnoreCase(DateFormatEnum.DATE.getCode());
    }

    /**
     * Reference, multi-reference, rich text, entry entity and password text properties get only a
     * filled/unfilled breakdown.
     */
    public static boolean isFilled(IDataEntityProperty property) {
        return property instanceof NoCodeRefBillProp
                || property instanceof NoCodeMulRefBillProp
                || property instanceof NoCodeRichTextProp
                || property instanceof NoCodeEntryEntity
                || isPassword(property);
    }

    /**
     * Password text fields are excluded here, so they fall through to isFilled instead of having
     * their values shown as groups.
     */
    public static boolean isText(IDataEntityProperty property) {
        return ((property instanceof NoCodeTextProp && !isPassword(property))
                || property instanceof NoCodeTextAreaProp
                || property instanceof ComboProp
                || property instanceof NoCodeCreatorProp
                || property instanceof NoCodeModifierProp
                || property instanceof DateTimeProp
                || property instanceof PictureProp
                || property instanceof AttachmentProp);
    }

    private static boolean isPassword(IDataEntityProperty property) {
        return property instanceof NoCodeTextProp && ((NoCodeTextProp) property).isPassword();
    }

}
