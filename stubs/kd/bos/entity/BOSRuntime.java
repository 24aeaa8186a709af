// Stand-in for the platform's kd.bos.entity.BOSRuntime: the platform's version.
package kd.bos.entity;

public class BOSRuntime {

    private BOSRuntime() {
    }

    public static String getVersion() {
        return "stand-in-1.0";
    }
}
