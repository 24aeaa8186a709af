// Stand-in for the platform's international settings service: the formats come from the host's settings (no per-user settings).
package kd.bos.inte.api;

import java.util.HashMap;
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
}
