/*
 * Rewrites incoming save-request field values in place into the shapes the save path expects.
 * replaceParamDatas walks each record of a save request. replaceParamData looks up each field's
 * property in the form's metadata and recurses into entry rows. getConvertResult then hands each
 * value to a converter chosen by FormatConverterFactory. The converters all share one context,
 * created on the first conversion, which gathers error messages that geterrorInfos reads back.
 */
package kd.bos.nocode.restapi.service.save.service.convert;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.servicehelper.MetadataServiceHelper;

public class FormatConverter {
	private static final Log log = LogFactory.getLog(FormatConverter.class);
    FormatConverterContext contxt;

    Object getConvertResult(IDataEntityProperty type, Object value) {
        return getConvertResult(type, value, "");
    }
    
    /**
     * On failure the original value is returned unchanged. Only RestApiException messages are kept
     * as errors; other exceptions only reach the debug log. The context is made once, so the
     * formId of the first call sticks for every later call.
     */
    Object getConvertResult(IDataEntityProperty type, Object value, String formId) {
        BaseConvert resultConvert = FormatConverterFactory.getFormatConverter(type, value);
        if (this.contxt == null) {
            this.contxt = new FormatConverterContext(formId);
        }
        resultConvert.setContext(this.contxt);
        Object result = value;
        try {
        	result = resultConvert.Convert();
		} catch (Exception e) {
			log.debug(MessageFormat.format("webapi_log format fail,value:{0}", value));
			if (e instanceof RestApiException) {
				this.contxt.getErrorInfos().add(e.getMessage());
			}
		}
        return result;
    }

    /**
     * Null until a conversion has run, since the context is created lazily.
     */
    public List<String> geterrorInfos() {
        return contxt != null ? contxt.getErrorInfos() : null;
    }

	public void replaceParamData(Map<String, Object> bill, String formId) {
		MainEntityType met = MetadataServiceHelper.getDataEntityType(formId);
		for (Entry<String, Object> entry : bill.entrySet()) {
			IDataEntityProperty property = met.findProperty(entry.getKey());
			// Entry rows are converted first, each row map with the same form id. Then the row
			// list itself goes through getConvertResult as a whole.
			if (property instanceof EntryProp)
			{
				for (Object item : (List<Object>) entry.getValue()) {
					this.replaceParamData((Map<String, Object>) item, formId);
				}
			}
			Object convertResult = this.getConvertResult(property, entry.getValue(), formId);
			entry.setValue(convertResult);
		}
		
	}
	
	public void replaceParamDatas(RestApiSaveParam source) {
		List<Map<String, Object>> dataList = source.getDataList();
		for (Map<String, Object> objectMap : dataList) {
			this.replaceParamData(objectMap, source.getFormId());
		}
		
	}
}
