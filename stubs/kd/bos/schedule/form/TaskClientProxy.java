// Stand-in for the platform's kd.bos.schedule.form.TaskClientProxy: asks the scheduler to stop a task.
package kd.bos.schedule.form;

import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class TaskClientProxy {

    public static void suspend(JobFormInfo jobFormInfo, String taskId) {
        ScheduleServiceHelper.stop(taskId);
    }
}
