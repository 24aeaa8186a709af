// Stand-in for the platform's kd.bos.svc.util.print.PrtTaskResultServiceHelper: print task results (kept in memory).
package kd.bos.svc.util.print;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PrtTaskResultServiceHelper {

    private static final Map<String, PrtTaskResult> RESULTS = new ConcurrentHashMap<>();

    private PrtTaskResultServiceHelper() {
    }

    public static PrtTaskResult getPrtResult(String taskId) {
        return RESULTS.computeIfAbsent(taskId, PrtTaskResult::new);
    }
}
