// Stand-in for the platform's kd.bos.isv.ISVService: the developer (ISV) of this environment, from the setting nocode.isv.
package kd.bos.isv;

public class ISVService {

    private ISVService() {
    }

    public static ISVInfo getISVInfo() {
        ISVInfo info = new ISVInfo();
        info.setId(System.getProperty("nocode.isv", "kingdee"));
        return info;
    }
}
