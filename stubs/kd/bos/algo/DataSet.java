// Stand-in for the platform's kd.bos.algo.DataSet: rows read once, in order; closed after use.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {

    @Override
    default Iterator<Row> iterator() {
        return this;
    }

    @Override
    void close();
}
