// Stand-in for the platform's kd.bos.print.api.metedata.LocaleValue: a template setting per language.
package kd.bos.print.api.metedata;

import java.util.HashMap;

public class LocaleValue<T> extends HashMap<String, T> {

    private String currLang;

    public LocaleValue() {
    }

    public LocaleValue(String lang, T value, String currLang) {
        put(lang, value);
        this.currLang = currLang;
    }

    /** 当前语言的值，没有时取任一语言的值 */
    public T getLocaleValue() {
        T value = get(currLang);
        return value != null || isEmpty() ? value : values().iterator().next();
    }
}
