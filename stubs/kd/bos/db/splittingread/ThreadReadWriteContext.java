// Stand-in for the platform's kd.bos.db.splittingread.ThreadReadWriteContext: sends a thread's reads to a read copy of the
// database until closed; the stand-in has one database, so reads stay where they are.
package kd.bos.db.splittingread;

public class ThreadReadWriteContext implements AutoCloseable {

    @Override
    public void close() {
        // nothing to give back: there is no read copy
    }
}
