/*
 * Converts a date or date-time property value into a print field, with the display text built by
 * formatDate. A property marked as a range start is always printed as text, joined as "start~end"
 * with its related end property on the same row. Other values become a DateTimeField, a DateField
 * or a TextField that carries the formatted text. formatDate uses the NoCode property's own
 * DateFormat when it has one, and otherwise builds a SimpleDateFormat from the current user's date
 * and time settings in the system time zone. Empty values map to the default field or its text.
 */
package kd.bos.nocode.restapi.service.print.dataprovider.convert;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.inte.api.IInteService;
import kd.bos.nocode.ext.property.NoCodeDateTimeProp;
import kd.bos.nocode.restapi.service.print.dataprovider.DefaultField;
import kd.bos.print.core.data.field.DateField;
import kd.bos.print.core.data.field.DateTimeField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.TextField;
import kd.bos.service.InteTimeZone;
import kd.bos.service.KDDateUtils;
import kd.bos.service.ServiceFactory;

public class DateTimePropConvert extends BaseConvert {
    @Override
    Field convertToField(ConvertParam param) {
        // The cast requires every property sent here to be a DateTimeProp, and the range check
        // runs before the empty check, so an empty range start still goes through range
        // formatting.
        DateTimeProp property = (DateTimeProp) param.getProperty();
        boolean startDateTimeRange = property.isStartDateTimeRange();
        if (startDateTimeRange) {//组合成 2023-03-03~2023-03-07
            return getDateRangeField(param, property);
        }
        Object value = param.getValue();
        if (ObjectUtils.isEmpty(value)) {
            return DefaultField.getDefaultField();
        }
        String format = formatDate(param);

        Field field;
        // Timestamp is tested before Date because Timestamp extends java.util.Date, so a Timestamp
        // keeps its time of day as a DateTimeField.
        if (value instanceof Timestamp) {
            field = new DateTimeField((Timestamp) value);
            field.setDisplayVal(format);
        } else if (value instanceof Date) {
            field = new DateField((Date) value);
            field.setDisplayVal(format);
        } else {
            // A value that is not a Date keeps only the formatted text.
            field = new TextField(format);
        }
        return field;
    }

    /**
     * The end value is read from the current row through the property named by
     * getRelateDateTimeRange on the same parent type, then formatted from a copied param so the
     * caller's param is not changed.
     */
    private Field getDateRangeField(ConvertParam param, DateTimeProp property) {
        String startTimeFormat = formatDate(param);
        DynamicObject currDynObj = param.getCurrDynObj();
        IDataEntityType parent = property.getParent();
        String relateDateTimeRange = property.getRelateDateTimeRange();
        if (StringUtils.isNotBlank(relateDateTimeRange)) {
            ConvertParam copy = param.copy();
            IDataEntityProperty endProperty = (IDataEntityProperty) parent.getProperties().get(relateDateTimeRange);
            Object endValue = endProperty.getValue(currDynObj);
            copy.setValue(endValue);
            copy.setProperty(endProperty);
            String endTimeFormat = formatDate(copy);
            String emptyValue = DefaultField.getDefaultField().getValue().toString();
            // The range counts as empty only when both ends format to the default text; if just
            // one end is empty, that end shows the default text next to the "~".
            if (emptyValue.equals(startTimeFormat) && emptyValue.equals(endTimeFormat)) {
                return DefaultField.getDefaultField();
            }
            return new TextField(startTimeFormat + "~" + endTimeFormat);
        }
        // With no related property, only the start is printed.
        return new TextField(startTimeFormat);
    }

    private String formatDate(ConvertParam param) {
        String tf = "timeFormat";
        String result = "";
        Object oldDate = param.getValue();
        Object value = param.getValue();
        // An empty value returns the default field's text, so both callers get the same
        // placeholder.
        if (ObjectUtils.isEmpty(value)) {
            return DefaultField.getDefaultField().getValue().toString();
        }
        IDataEntityProperty prop = param.getProperty();
        // A NoCode property's own DateFormat takes priority over the user settings, and its time
        // zone is not changed here.
        if(prop instanceof NoCodeDateTimeProp) {
            NoCodeDateTimeProp noCodeDateTimeProp = (NoCodeDateTimeProp) prop;
            DateFormat dateFormat = noCodeDateTimeProp.getDateFormat();
            if(dateFormat!=null){
                return dateFormat.format(oldDate);
            }
        }
        if (oldDate != null) {
            IInteService inteService = ServiceFactory.getService(IInteService.class);
            Long userId = RequestContext.get().getCurrUserId();
            // The date pattern and time-format map come from the current user's settings, and the
            // time pattern is read under the key "timeFormat".
            String dateFormat = inteService.getDateFormat(userId);
            Map<String, String> timeFormat = inteService.getTimeFormat(userId);
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            sdf.setTimeZone(KDDateUtils.getSysTimeZone());
            // DateProp values print with the date pattern only.
            if (prop instanceof DateProp) {
                result = sdf.format((Date) oldDate);
                sdf.setTimeZone(KDDateUtils.getSysTimeZone());
                //获取日期控件类型 1 不带时间 2 带时间
            } else if (prop instanceof CreateDateProp || prop instanceof ModifyDateProp) {
                // Creation and modification dates always include the time, formatted through
                // InteTimeZone's system zone.
                sdf = new SimpleDateFormat(dateFormat + " " + timeFormat.get(tf));
                sdf.setTimeZone(KDDateUtils.getSysTimeZone());
                InteTimeZone sysTz = InteTimeZone.getSysTimeZone();
                result = sysTz.format((Date) oldDate, sdf);
            } else {
                DateTimeProp dProp = (DateTimeProp) prop;
                // Region type 2 uses the date pattern, a space and the time pattern; any other
                // region type prints the date only.
                if (dProp.getRegionType() == 2) {
                    sdf = new SimpleDateFormat(dateFormat + " " + timeFormat.get(tf));
                }
                sdf.setTimeZone(KDDateUtils.getSysTimeZone());
                result = sdf.format((Date) oldDate);
            }
        }
        return result;
    }
}
