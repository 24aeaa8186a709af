/*
 * Reports a running import: a status text, a whole-number progress value and a message.
 */
package kd.bos.nocode.restapi.api.result;

/**
 * 导入任务进度。
 */
public class RestApiImportProgress {

    private String status;

    /**
     * 进度百分比
     */
    private int progress;

    private String message;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * A plain int; this class does not check that it lies between 0 and 100.
     */
    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
