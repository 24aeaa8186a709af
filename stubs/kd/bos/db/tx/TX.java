// Stand-in for the platform's kd.bos.db.tx.TX: thread-bound JDBC transactions (required, requiresNew, notSupported).
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TX {

    private static final ThreadLocal<Deque<TXHandle>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    /** Joins the thread's transaction, or begins one. */
    public static TXHandle required() {
        Connection current = current();
        return current != null ? push(new TXHandle(current, false)) : requiresNew();
    }

    /** The same, named. */
    public static TXHandle required(String name) {
        return required();
    }

    /** Begins a transaction of its own, whatever the thread has. */
    public static TXHandle requiresNew() {
        Connection conn = DB.acquire();
        try {
            conn.setAutoCommit(false);
        } catch (SQLException e) {
            DB.release(conn);
            throw new IllegalStateException(e);
        }
        return push(new TXHandle(conn, true));
    }

    /** The same, named. */
    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }

    /** Runs outside any transaction until closed. */
    public static TXHandle notSupported() {
        return push(new TXHandle(null, false));
    }

    /** The same, named. */
    public static TXHandle notSupported(String name) {
        return notSupported();
    }

    /** The connection of the thread's current transaction, or null outside one. */
    public static Connection current() {
        TXHandle top = SCOPES.get().peek();
        return top == null ? null : top.conn;
    }

    private static TXHandle push(TXHandle handle) {
        SCOPES.get().push(handle);
        return handle;
    }

    static void pop(TXHandle handle) {
        SCOPES.get().remove(handle);
    }

    static void markOuterRollback(TXHandle inner) {
        for (TXHandle h : SCOPES.get()) {
            if (h.owner && h.conn == inner.conn) {
                h.markRollback();
            }
        }
    }
}
