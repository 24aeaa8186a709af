// Stand-in for the platform's kd.bos.entity.datamodel.FmtInfoUtils: the main currency's precisions.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

public class FmtInfoUtils {

    private FmtInfoUtils() {
    }

    /** 本位币精度：pp 单价精度，ap 金额精度（主机设置，缺省 2） */
    public static Map<String, Object> getMainCurrencyFmt() {
        Map<String, Object> fmt = new HashMap<>(2);
        int scale = Integer.parseInt(kd.bos.host.NoCodeHost.setting("NOCODE_CURRENCY_SCALE", "2"));
        fmt.put("pp", scale);
        fmt.put("ap", scale);
        return fmt;
    }
}
