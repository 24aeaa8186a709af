/*
 * Reports the status text returned when an import is cancelled.
 */
package kd.bos.nocode.restapi.api.result;

/**
 * 取消导入的结果。
 */
public class RestApiImportCancelResult {

    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
