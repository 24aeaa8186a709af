// Stand-in for the platform's kd.bos.print.core.ctrl.print.util.KPrintUtil: unit conversion.
package kd.bos.print.core.ctrl.print.util;

public class KPrintUtil {

    private KPrintUtil() {
    }

    /** 磅 (1/72 英寸) 转 0.1 毫米 */
    public static double printPointToLom(double point) {
        return point * 254.0 / 72.0;
    }
}
