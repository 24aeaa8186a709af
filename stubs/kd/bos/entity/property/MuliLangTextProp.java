// Stand-in for the platform's kd.bos.entity.property.MuliLangTextProp: text by language, kept in the entity's _l table.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

public class MuliLangTextProp extends TextProp {

    @Override
    public Object getDefaultValue() {
        return null;
    }

    @Override
    public Object convert(Object value) {
        return value == null || value instanceof ILocaleString ? value : new LocaleString(value.toString());
    }
}
