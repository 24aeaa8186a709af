// Stand-in for the platform's kd.bos.schedule.api.JobType: how a scheduled job runs.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
