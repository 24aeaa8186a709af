// Stand-in for the platform's kd.bos.dataentity.trace.EntityTraceSpan: a tracing span that records nothing.
package kd.bos.dataentity.trace;

public class EntityTraceSpan implements AutoCloseable {

    public void addLocaleTag(String key, Object value) {
    }

    @Override
    public void close() {
    }

    public void addTag(String key, String value) {
    }

    /** Records an error on the span (the caller rethrows it where it must). */
    public void throwException(Throwable e) {
    }
}
