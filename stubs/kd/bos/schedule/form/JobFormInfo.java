// Stand-in for the platform's kd.bos.schedule.form.JobFormInfo: a job as the client holds it.
package kd.bos.schedule.form;

import java.util.Map;

import kd.bos.schedule.api.JobInfo;

public class JobFormInfo {

    private JobInfo jobInfo;

    public JobFormInfo() {
        this(new JobInfo());
    }

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public JobInfo getJobInfo() { return jobInfo; }
    public void setJobInfo(JobInfo jobInfo) { this.jobInfo = jobInfo; }

    public Map<String, Object> getParams() {
        return jobInfo.getParams();
    }
}
