// Stand-in for the platform's kd.bos.util.ConfigurationUtil: listeners of settings; the stand-in's settings (system
// properties) do not change while it runs, so listeners are kept and never called.
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigurationUtil {

    private static final Map<String, List<ConfigurationChangeListener>> LISTENERS = new ConcurrentHashMap<>();

    private ConfigurationUtil() {
    }

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        LISTENERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }
}
