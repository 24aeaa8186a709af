// Stand-in for the platform's kd.bos.print.core.execute.PFileStorageType: where the exported file is kept.
package kd.bos.print.core.execute;

public class PFileStorageType {
    private final String code;
    private final int timeout;

    public PFileStorageType(String code, int timeout) {
        this.code = code;
        this.timeout = timeout;
    }

    public String getCode() { return code; }
    public int getTimeout() { return timeout; }
}
