// Stand-in for the platform's kd.bos.xdb.QueryTimeout: a time limit for the thread's queries until closed; the stand-in's
// queries run without one.
package kd.bos.xdb;

public class QueryTimeout implements AutoCloseable {

    @Override
    public void close() {
        // no limit was set
    }
}
