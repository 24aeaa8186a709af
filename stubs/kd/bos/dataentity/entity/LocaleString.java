// Stand-in for the platform's kd.bos.dataentity.entity.LocaleString: text by language id (zh_CN, en_US…).
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    /** The current language. */
    public static final String CURRENT = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String localeId, String value) {
        put(localeId, value);
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        LocaleString ret = new LocaleString();
        ret.putAll(map);
        return ret;
    }

    @Override
    public String getLocaleValue() {
        // This stub fixes the language to zh_CN, while the platform's LocaleString uses the
        // language of the current request.
        String value = get(CURRENT);
        return value != null || isEmpty() ? value : values().iterator().next();
    }

    @Override
    public void setLocaleValue(String value) {
        put(CURRENT, value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
