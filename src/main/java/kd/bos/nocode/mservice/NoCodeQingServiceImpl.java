/*
 * Serves Qing analysis for no-code forms in three ways. It turns a form's saved list-filter rows
 * into one query filter. It picks which system fields to leave out, based on the form's display
 * settings. It maps field property types to Qing value types. The three methods are independent
 * and keep no state between calls.
 */
package kd.bos.nocode.mservice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.ext.constant.QingTargetType;
import kd.bos.nocode.ext.metadata.form.NoCodeBillFormAp;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;
import kd.bos.orm.query.QFilter;

public class NoCodeQingServiceImpl implements NoCodeQingService {
    private static final Log log = LogFactory.getLog(NoCodeQingServiceImpl.class);

    @Override
    public QFilter getQFilter(String formId, String configuredFilterRowsStr) {
        // Input is a JSON array of row maps; buildFilter turns it into a filter string, and
        // FilterUtil turns that string into QFilter objects for the same form.
        List<Map<String, Object>> configuredFilterRows = SerializationUtils.fromJsonStringToList(configuredFilterRowsStr, Map.class);
        // 将过滤条件转换为sql可处理的格式
        String filterStr = ListFilterConfigUtils.buildFilter(configuredFilterRows, formId);
        // 构建qfilter
        QFilter[] qFilters = FilterUtil.getQFilters(formId, filterStr);
        // 聚合filter conditions
        Optional<QFilter> resultFilter = Arrays.stream(qFilters).reduce((e1, e2) -> e1.and(e2));
        // The reduce chains every filter with AND, so filters a, b, c become a.and(b).and(c); when
        // no filter is produced the Optional is empty and the caller gets null, not an empty
        // filter.
        return resultFilter.orElse(null);
    }

    /**
     * 根据表单的系统设置（系统显示的元数据信息）确定需要忽略的字段
     */
    @Override
    public Set<String> getIgnoreFields(String formId) {
        Set<String> ignoredFieldKeys = new HashSet<>(16);
        // The root ap is cast to NoCodeBillFormAp, so the form must be a no-code bill form whose
        // sysSetting JSON holds both category flags read below.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
        FormAp rootAp = formMeta.getRootAp();
        String sysSettingStr = ((NoCodeBillFormAp) rootAp).getSysSetting();
        Map<String, Boolean> sysSettingMap = SerializationUtils.fromJsonString(sysSettingStr, Map.class);
        boolean isShowCreator = sysSettingMap.get("System_CategoryRecordInfo");
        boolean isShowBillNo = sysSettingMap.get("System_CategoryBillNo");
        // When the record-info category is hidden, the creator, create-date and modifier fields
        // are ignored; the bill number is ignored only when its own flag is false.
        if (!isShowCreator) {
            ignoredFieldKeys.add("nocodecreatorfield");
            ignoredFieldKeys.add("nocodecreatedatefield");
            ignoredFieldKeys.add("nocodemodifierfield");
            ignoredFieldKeys.add("nocodecreatedatefield");
        }
        if (!isShowBillNo) {
            ignoredFieldKeys.add("nocodebillnofield");
        }
        // lockstatus is ignored whatever the settings say.
        ignoredFieldKeys.add("lockstatus");
        return ignoredFieldKeys;
    }

    @Override
    public String getFormattedType(IDataEntityProperty fieldProp) {
        // Checks run in this order, and a property of any other type falls through to STRING, so
        // only decimal and date-time properties get non-string types.
        if (fieldProp instanceof INoCodeRefBillProp || fieldProp instanceof TextProp
                || fieldProp instanceof ComboProp) {
            return QingTargetType.STRING.toString();
        } else if (fieldProp instanceof DecimalProp) {
            return QingTargetType.NUMBER.toString();
        } else if (fieldProp instanceof DateTimeProp) {
            return QingTargetType.DATETIME.toString();
        }
        return QingTargetType.STRING.toString();
    }


}
