// Stand-in for the platform's kd.bos.dataentity.trace.EntityTracer: no tracing backend, plain spans.
package kd.bos.dataentity.trace;

public class EntityTracer {

    private EntityTracer() {
    }

    public static EntityTraceSpan create(String type, String name) {
        return new EntityTraceSpan();
    }

    /** Whether spans are traced in real time: the stand-in has no tracing backend. */
    public static boolean isRealtime() {
        return false;
    }
}
