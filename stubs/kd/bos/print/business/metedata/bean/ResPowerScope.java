// Stand-in for the platform's kd.bos.print.business.metedata.bean.ResPowerScope: who may use a print resource.
package kd.bos.print.business.metedata.bean;

public enum ResPowerScope {
    POWER_TENANT("1");

    private final String code;

    ResPowerScope(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
