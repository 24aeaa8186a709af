// Stand-in for the platform's kd.bos.workflow.api.model.ProcessInitiator: who started a process instance, and when.
package kd.bos.workflow.api.model;

import java.util.Date;

public class ProcessInitiator {

    private Long id;
    private String name;
    private Date startTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }
}
