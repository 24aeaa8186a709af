// Stand-in for the platform's kd.bos.kscript.exception.StringUtils: string checks.
package kd.bos.kscript.exception;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
