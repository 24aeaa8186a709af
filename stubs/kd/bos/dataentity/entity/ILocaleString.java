// Stand-in for the platform's kd.bos.dataentity.entity.ILocaleString: text in several languages.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    /** The text in the current language. */
    String getLocaleValue();

    void setLocaleValue(String value);

    default void setItem(String localeId, String value) {
        put(localeId, value);
    }
}
