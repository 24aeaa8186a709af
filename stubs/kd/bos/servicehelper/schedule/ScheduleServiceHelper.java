// Stand-in for the platform's scheduled-task service: runs a dispatched job's task class on a thread of this process, at the next poll (one second on).
package kd.bos.servicehelper.schedule;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;

public class ScheduleServiceHelper {

    private static final ScheduledExecutorService POOL = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "schedule");
        t.setDaemon(true);
        return t;
    });
    private static final Map<String, Future<?>> TASKS = new ConcurrentHashMap<>();

    /** @return 任务编号 */
    public static String dispatch(JobInfo jobInfo) {
        String taskId = UUID.randomUUID().toString().replace("-", "");
        RequestContext rc = RequestContext.get();
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no task class " + jobInfo.getTaskClassname(), e);
        }
        TASKS.put(taskId, POOL.schedule(() -> {
            RequestContext.copyAndSet(rc);
            try {
                task.execute(rc, jobInfo.getParams());
            } finally {
                TASKS.remove(taskId);
            }
            return null;
        }, 1, TimeUnit.SECONDS));
        return taskId;
    }

    public static void stop(String taskId) {
        Future<?> f = TASKS.get(taskId);
        if (f != null) {
            f.cancel(true);
        }
    }
}
