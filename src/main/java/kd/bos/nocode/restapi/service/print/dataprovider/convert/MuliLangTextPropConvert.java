/*
 * Prints a multilingual text in the print context's language. An empty value gives the default
 * field, while a value with no text for that language gives NullField.
 */
package kd.bos.nocode.restapi.service.print.dataprovider.convert;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.nocode.restapi.service.print.dataprovider.DefaultField;
import kd.bos.print.api.PrintContext;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.NullField;
import kd.bos.print.core.data.field.TextField;

public class MuliLangTextPropConvert extends BaseConvert {
    @Override
    Field convertToField(ConvertParam param) {
        Object value = param.getValue();
        if (ObjectUtils.isEmpty(value)) {
            return DefaultField.getDefaultField();
        }
        OrmLocaleValue ormLocaleValue = (OrmLocaleValue) value;
        Field field;
        // No other language is tried as a fallback, so text stored only in other languages prints
        // as a null field.
        if (ormLocaleValue.get(PrintContext.get().getLang()) != null) {
            field = new TextField(ormLocaleValue.get(PrintContext.get().getLang()));
        } else {
            field = NullField.get();
        }
        return field;
    }
}
