/*
 * Builds a grouped count of one field's values, each with its share of the record total, under the
 * group key. The property type picks the route. Pictures, attachments, attachment sub-fields
 * (size, type, name) and reference bills go to helper classes that fill the same details list.
 * Other fields are grouped by one dataset query. A field not found on the form yields an empty
 * list.
 */
package kd.bos.nocode.restapi.service.statistics.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.TextProp;
import kd.bos.nocode.ext.property.NoCodeDateTimeProp;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.restapi.service.statistics.AbstractFieldStatisticHandler;
import kd.bos.nocode.restapi.service.statistics.StatMapUtils;
import kd.bos.nocode.restapi.service.statistics.constant.ReportTypeEnum;
import kd.bos.nocode.restapi.service.statistics.dto.GroupInfo;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class GroupStatHandler extends AbstractFieldStatisticHandler {

    public static final String GROUP_STAT_HANDLER = "GroupStatHandler";
    /**
     * Alias of the grouping column built by formatDateField and read back from each result row.
     */
    public static final String GROUP_FIELD = "groupfield";
    /**
     * Parent entity name that marks a field as a sub-field of attachment base data.
     */
    public static final String BD_ATTACHMENT = "bd_attachment";
    public static final String BD_ATTACHMENT_SIZE = "size";
    public static final String BD_ATTACHMENT_TYPE = "type";
    public static final String BD_ATTACHMENT_NAME = "name";

    @Override
    public Map<String, Object> handle(String formId, String fieldName, QFilter[] filters, String fieldValue) {
        // 委托给带 originName 的重载方法
        return handle(formId, fieldName, filters, fieldValue, null);
    }

    /**
     * Checks run in order and the first match returns, so picture and attachment properties never
     * reach the generic query.
     */
    @Override
    public Map<String, Object> handle(String formId, String fieldName, QFilter[] filters, String fieldValue, String originName) {
        MainEntityType dataEntityType = NcEntityTypeUtil.getDataEntityType(formId);
        IDataEntityProperty property = NcEntityTypeUtil.findProperty(dataEntityType, fieldName);
        Map<String, Object> statMap = new HashMap<>(1);
        // details goes into statMap before any helper fills it, so every early return still yields
        // the group key, possibly with an empty list.
        List<Map<String, Object>> details = new ArrayList<>(100);
        statMap.put(ReportTypeEnum.GROUP.getCode(), details);
        if (Objects.isNull(property)) {
            return statMap;
        }
        if (property instanceof PictureProp) {
            PictureStatHelper.handle(details, formId, fieldName, filters);
            return statMap;
        }
        if (property instanceof AttachmentProp) {
            AttachmentStatHelper.handle(details, formId, fieldName, filters);
            return statMap;
        }
        // Example: "myattach.size" under bd_attachment gives prefix "myattach" and counts by
        // fbasedataid.size. The size test comes first, so a name containing both "size" and "name"
        // is treated as size.
        if (String.valueOf(BD_ATTACHMENT).equalsIgnoreCase(property.getParent().getName()) && fieldName.contains(BD_ATTACHMENT_SIZE)) {
            String prefix = fieldName.substring(0, fieldName.indexOf("."));
            AttachmentStatHelper.handleSubField(details, formId, prefix, filters, "fbasedataid.size");
            return statMap;
        }
        if (String.valueOf(BD_ATTACHMENT).equalsIgnoreCase(property.getParent().getName()) && fieldName.contains(BD_ATTACHMENT_TYPE)) {
            String prefix = fieldName.substring(0, fieldName.indexOf("."));
            AttachmentStatHelper.handleSubField(details, formId, prefix, filters, "fbasedataid.type");
            return statMap;
        }
        if (String.valueOf(BD_ATTACHMENT).equalsIgnoreCase(property.getParent().getName()) && fieldName.contains(BD_ATTACHMENT_NAME)) {
            String prefix = fieldName.substring(0, fieldName.indexOf("."));
            AttachmentStatHelper.handleSubField(details, formId, prefix, filters, "fbasedataid.name");
            return statMap;
        }
        // Fields that are not reference bills are counted directly on the form's real bill entity.
        if (!(property instanceof NoCodeMulRefBillProp) && !(property instanceof NoCodeRefBillProp)) {
            String realBillEntityNumber = NcEntityTypeUtil.getRealBillEntityNumber(formId);
            
            // 数量
            int total = ORM.create().count(GROUP_STAT_HANDLER, realBillEntityNumber, "id", filters, null, FieldStatConfig.DEFAULT_MAX_COUNT);
            if (total == 0) {
                return statMap;
            }

            // 组织的上级字段按视图上级名称统计
            if (("bos_adminorg".equalsIgnoreCase(realBillEntityNumber) || property instanceof OrgProp) &&
                fieldName.endsWith("parent")) {
                fieldName = fieldName.replace("parent", "structure.viewparent.name");
            }

            MainEntityType source = EntityMetadataCache.getDataEntityType(realBillEntityNumber);
            String pkName = source.getPrimaryKey().getName();
            // 注意这里groupfield分组后转换成名称了,无法通过id去寻找line的数目
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(GROUP_STAT_HANDLER, realBillEntityNumber, fieldName + "," + pkName, filters, pkName, FieldStatConfig.DEFAULT_MAX_COUNT);
                 DataSet finishDataSet = dataSet.select(formatDateField(property, fieldName))
                         .groupBy(new String[]{GROUP_FIELD})
                         .count("count")
                         .finish()
                         .orderBy(new String[]{GROUP_FIELD});) {
                if (!finishDataSet.hasNext()) {
                    return statMap;
                }
                for (Row row : finishDataSet) {
                    int count = row.getInteger("count");
                    // Each share divides the group count by the ORM record total above, not by the
                    // number of grouped rows.
                    String percentage = StatMapUtils.getPercentage(count, total);
                    Object value = row.get(GROUP_FIELD);
                    // The property turns the raw group value into the display label and value.
                    GroupInfo groupInfo = StatMapUtils.getGroupInfo(property, value);
                    String label = groupInfo.getLabel();
                    String groupValue = groupInfo.getValue();
                    details.add(StatMapUtils.getGroupMap(label, groupValue, percentage, count));
                }
                return statMap;
            }
        } else {
            // Single and multiple reference bill fields are passed on with originName, which is
            // null when the four-argument handle is used.
            RefBillPropStatHelper.handle(details, formId, fieldName, filters, originName);
        }
        return statMap;
    }

    /**
     * 对于日期型字段进行特殊处理
     *
     * @param property  字段
     * @param fieldName 字段名
     * @return select format
     */
    public static String formatDateField(IDataEntityProperty property, String fieldName) {
        // Date fields group by their displayed text. Combo and text fields map '' and ' ' to null,
        // so both kinds of blank fall into one group.
        if (property instanceof NoCodeDateTimeProp) {
            // 日期控件按照返回的格式输出进行分组
            String formatString = ((NoCodeDateTimeProp) property).getFormatString();
            // Example: field fdate with format yyyy-MM gives "to_char(fdate, 'yyyy-MM') as
            // groupfield", so records from one month share a group.
            return String.format("to_char(%s, '%s') as %s", fieldName, formatString, GROUP_FIELD);
        } else if (property instanceof ComboProp || property instanceof TextProp) {
            // 空格与空字符串统一处理为null
            return String.format("CASE WHEN %s = '' THEN NULL " +
                    "WHEN %s = ' ' THEN NULL " +
                    "ELSE %s END as %s, %s", fieldName, fieldName, fieldName, GROUP_FIELD, fieldName);
        }
        // Other fields group by their raw value; the field itself is also selected after the
        // alias.
        return String.format("%s as %s, %s", fieldName, GROUP_FIELD, fieldName);
    }

}
