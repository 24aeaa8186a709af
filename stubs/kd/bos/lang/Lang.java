// Stand-in for the platform's kd.bos.lang.Lang: the languages, and the one the current request uses.
package kd.bos.lang;

import kd.bos.dataentity.entity.LocaleString;

public enum Lang {
    zh_CN, en_US;

    public static Lang get() {
        return valueOf(LocaleString.CURRENT);
    }

    /** The language's locale (zh_CN, en_US). */
    public java.util.Locale getLocale() {
        String[] parts = name().split("_");
        return new java.util.Locale(parts[0], parts[1]);
    }
}
