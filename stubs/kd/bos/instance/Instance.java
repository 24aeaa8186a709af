// Stand-in for the platform's kd.bos.instance.Instance: this server instance (its app name from the setting NOCODE_APP_NAME).
package kd.bos.instance;

public class Instance {

    private Instance() {
    }

    public static String getAppName() {
        return kd.bos.host.NoCodeHost.setting("NOCODE_APP_NAME", "nocode");
    }
}
