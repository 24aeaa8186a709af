// Stand-in for the platform's kd.bos.metadata.exception.ErrorInfo: a metadata build error (level 2 = error).
package kd.bos.metadata.exception;

public class ErrorInfo {

    private final String key;
    private final int level;
    private final String message;

    public ErrorInfo(String key, int level, String message) {
        this.key = key;
        this.level = level;
        this.message = message;
    }

    public String getKey() {
        return key;
    }

    public int getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    /** The error text. */
    public String getError() {
        return message;
    }
}
