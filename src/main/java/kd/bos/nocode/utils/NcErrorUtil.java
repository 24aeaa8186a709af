/*
 * Turns a throwable's stack trace, causes included, into a string by printing it into an in-memory
 * writer.
 */
package kd.bos.nocode.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常信息工具
 */
public final class NcErrorUtil {

    private NcErrorUtil() {
    }

    public static String getStackTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
