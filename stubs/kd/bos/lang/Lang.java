// Stand-in for the platform's kd.bos.lang.Lang: the languages; the current one is Simplified Chinese.
package kd.bos.lang;

import java.util.Locale;

public enum Lang {
    zh_CN(Locale.SIMPLIFIED_CHINESE), en_US(Locale.US);

    private final Locale locale;

    Lang(Locale locale) {
        this.locale = locale;
    }

    public static Lang get() {
        return zh_CN;
    }

    public Locale getLocale() {
        return locale;
    }
}
