// Stand-in for the platform's kd.bos.session.SystemPropertyUtils: a system property (from the host's settings).
package kd.bos.session;

import kd.bos.host.NoCodeHost;

public class SystemPropertyUtils {

    private SystemPropertyUtils() {
    }

    public static String getProptyByTenant(String key, String tenantId) {
        return NoCodeHost.setting(key, null);
    }
}
