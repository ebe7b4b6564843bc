// Stand-in for the outside framework cn.cerc.*: database transaction on the session's connection; nested ones join the outer.
package cn.cerc.db.mysql;

import java.sql.Connection;
import java.sql.SQLException;

import cn.cerc.db.core.IHandle;

/**
 * Counts open transactions in the master's txDepth: the first disables auto-commit, closing one
 * object twice does nothing, and the last close restores auto-commit after any rollback.
 */
public class Transaction implements AutoCloseable {
    private final MysqlServerMaster master;
    private boolean active = true;
    private boolean committed;

    public Transaction(IHandle handle) {
        master = MysqlServerMaster.get(handle);
        synchronized (master) {
            try {
                if (master.txDepth == 0)
                    master.getConnection().setAutoCommit(false);
            } catch (SQLException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
            master.txDepth++;
        }
    }

    // only the outermost transaction commits to the database
    public boolean commit() {
        synchronized (master) {
            if (master.txDepth == 1 && active && !committed) {
                try {
                    master.getConnection().commit();
                } catch (SQLException e) {
                    throw new RuntimeException(e.getMessage(), e);
                }
            }
            committed = true;
            return true;
        }
    }

    // the outermost transaction rolls back what was not committed
    @Override
    public void close() {
        synchronized (master) {
            if (!active)
                return;
            active = false;
            master.txDepth--;
            if (master.txDepth > 0)
                return;
            Connection conn = master.getConnection();
            try {
                if (!committed)
                    conn.rollback();
                conn.setAutoCommit(true);
            } catch (SQLException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
    }
}
