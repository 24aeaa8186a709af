/*
 * URL-decodes the stored multi-select value into a TextField. A null value, or a decode failure
 * (logged as a warning), falls back to the base conversion.
 */
package kd.bos.nocode.restapi.service.print.dataprovider.convert;

import kd.bos.nocode.utils.URLCodecUtils;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.TextField;

public class MulComboPropConvert extends BaseConvert {

    @Override
    Field convertToField(ConvertParam param) {
        Object value = param.getValue();
        if (value == null) {
            return super.convertToField(param);
        }

        try {
            return new TextField(URLCodecUtils.decode(String.valueOf(value)));
        } catch (Exception e) {
            logger.warn(e);
            return super.convertToField(param);
        }
    }

}
