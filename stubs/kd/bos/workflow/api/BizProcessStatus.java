// Stand-in for the platform's kd.bos.workflow.api.BizProcessStatus: the status of one process instance of a bill.
package kd.bos.workflow.api;

public class BizProcessStatus {

    private Long processInstanceId;
    private String processStatus;

    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public String getProcessStatus() {
        return processStatus;
    }

    public void setProcessStatus(String processStatus) {
        this.processStatus = processStatus;
    }
}
