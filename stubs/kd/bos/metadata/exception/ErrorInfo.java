// Stand-in for the platform's kd.bos.metadata.exception.ErrorInfo: a metadata build error (level 2 = error).
package kd.bos.metadata.exception;

public class ErrorInfo {

    private String key;
    private int level;
    private String message;
    private String propertyName;
    private String type;

    public ErrorInfo() {
    }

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

    public void setItemId(String itemId) {
        this.key = itemId;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setError(String error) {
        this.message = error;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
