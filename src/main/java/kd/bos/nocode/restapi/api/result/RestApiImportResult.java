/*
 * Returns the id of a submitted import task.
 */
package kd.bos.nocode.restapi.api.result;

/**
 * 导入任务提交结果。
 */
public class RestApiImportResult {

    private String taskId;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
