// Stand-in for the outside framework cn.cerc.*: one JDBC connection per session, kept as a session property.
package cn.cerc.db.mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.ServerConfig;

/**
 * Without a session get throws; getConnection opens from ServerConfig settings and replaces a
 * closed connection only while txDepth is zero; close drops it so the next call reopens.
 */
public class MysqlServerMaster implements AutoCloseable {
    public static final String SessionId = "sqlSession";
    private Connection connection;
    int txDepth; // open Transaction objects on this connection

    public static MysqlServerMaster get(IHandle handle) {
        ISession session = handle == null ? null : handle.getSession();
        if (session == null)
            throw new IllegalStateException("no session: the database connection belongs to a session");
        synchronized (session) {
            Object v = session.getProperty(SessionId);
            if (v instanceof MysqlServerMaster m)
                return m;
            MysqlServerMaster m = new MysqlServerMaster();
            session.setProperty(SessionId, m);
            return m;
        }
    }

    public static Connection getConnection(IHandle handle) {
        return get(handle).getConnection();
    }

    public synchronized Connection getConnection() {
        try {
            if (connection == null || (txDepth == 0 && connection.isClosed()))
                connection = DriverManager.getConnection(ServerConfig.get("db.url", "jdbc:mariadb://127.0.0.1:3306/diteng"),
                        ServerConfig.get("db.user", "root"), ServerConfig.get("db.password", ""));
            return connection;
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public synchronized void close() {
        try {
            if (connection != null)
                connection.close();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        connection = null;
    }
}
