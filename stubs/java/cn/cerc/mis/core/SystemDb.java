// Stand-in for the outside framework cn.cerc.*: small parameterized JDBC reads and writes of the system tables (users, corps, log-ins).
package cn.cerc.mis.core;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.mysql.MysqlServerMaster;

public class SystemDb {
    public static List<Map<String, Object>> query(String sql, Object... params) {
        try (MysqlServerMaster master = new MysqlServerMaster();
                var ps = master.getConnection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                var md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++)
                        row.put(md.getColumnLabel(i), rs.getObject(i));
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static int execute(String sql, Object... params) {
        try (MysqlServerMaster master = new MysqlServerMaster();
                var ps = master.getConnection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
