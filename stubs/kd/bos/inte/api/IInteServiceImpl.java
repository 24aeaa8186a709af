// Stand-in for the platform's international settings service: the formats come from the host's settings (no per-user settings).
package kd.bos.inte.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.NoCodeHost;

public class IInteServiceImpl implements IInteService {

    @Override
    public String getDateFormat(Long userId) {
        return NoCodeHost.setting("NOCODE_DATE_FORMAT", "yyyy-MM-dd");
    }

    @Override
    public Map<String, String> getTimeFormat(Long userId) {
        Map<String, String> format = new HashMap<>(2);
        format.put("timeFormat", NoCodeHost.setting("NOCODE_TIME_FORMAT", "HH:mm:ss"));
        return format;
    }

    /** 只开通了默认语言（NOCODE_LANG，默认 zh_CN） */
    @Override
    public List<EnabledLang> getMultiLangEnabledLang() {
        String number = NoCodeHost.setting("NOCODE_LANG", "zh_CN");
        return Collections.singletonList(new EnabledLang(number, number, true));
    }
}
