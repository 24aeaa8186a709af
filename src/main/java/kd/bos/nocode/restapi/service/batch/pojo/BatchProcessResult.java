/*
 * Holds the overall success flag of a batch operation together with per-record errors; the error
 * list is stored as given, and only the flag can be changed after construction.
 */
package kd.bos.nocode.restapi.service.batch.pojo;

import java.util.List;

/**
 * 列表数据批量处理结果
 */
public class BatchProcessResult {

    private boolean success;

    private List<ErrorInfo> errorInfoList;

    public BatchProcessResult(boolean success, List<ErrorInfo> errorInfoList) {
        this.success = success;
        this.errorInfoList = errorInfoList;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<ErrorInfo> getErrorInfoList() {
        return errorInfoList;
    }
}
