// Stand-in for the platform's kd.bos.db.tx.TXHandle: one transaction scope opened by TX; close() commits or rolls back.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {

    final Connection conn;
    final boolean owner;
    private boolean rollback;
    private boolean closed;

    TXHandle(Connection conn, boolean owner) {
        this.conn = conn;
        this.owner = owner;
    }

    public void markRollback() {
        rollback = true;
        if (!owner && conn != null) {
            TX.markOuterRollback(this);
        }
    }

    boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            TX.pop(this);
            if (owner && conn != null) {
                if (rollback) {
                    conn.rollback();
                } else {
                    conn.commit();
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            if (owner && conn != null) {
                DB.release(conn);
            }
        }
    }
}
