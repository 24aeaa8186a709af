// Stand-in for the platform's kd.bos.print.api.FileStorageType: where an exported file is kept.
package kd.bos.print.api;

public enum FileStorageType {
    TEMP_FILE("1", 3600), ATTACHMENT_FILE("2", 0);

    private final String code;
    private final int timeout;

    FileStorageType(String code, int timeout) {
        this.code = code;
        this.timeout = timeout;
    }

    public String getCode() {
        return code;
    }

    public int getTimeout() {
        return timeout;
    }
}
