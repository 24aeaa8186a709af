/*
 * Reports whether a custom import succeeded, with a message and, when there are errors, the
 * address of an error report.
 */
package kd.bos.nocode.restapi.api.result.customimportresult;

/**
 * 自定义导入结果。
 */
public class RestApiCustomImportResult {

    /**
     * A primitive flag, so it defaults to false until it is set.
     */
    private boolean success;

    private String message;

    /**
     * 错误报告下载地址
     */
    private String errorReportUrl;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErrorReportUrl() {
        return errorReportUrl;
    }

    public void setErrorReportUrl(String errorReportUrl) {
        this.errorReportUrl = errorReportUrl;
    }
}
