// Stand-in for the outside framework cn.cerc.*: runs several SQL statements, one after another.
package cn.cerc.db.dao;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServerMaster;

/**
 * add grows the current statement, addSemicolon files it unless blank, exec files the last and
 * runs all in order, keeping them until clean.
 */
public class BatchScript {
    private final IHandle handle;
    private final List<String> items = new ArrayList<>();
    private StringBuilder current = new StringBuilder();

    public BatchScript(IHandle handle) {
        this.handle = handle;
    }

    public BatchScript add(String text) {
        current.append(current.length() > 0 ? " " : "").append(text);
        return this;
    }

    public BatchScript add(String format, Object... args) {
        return add(args.length == 0 ? format : String.format(format, args));
    }

    // ends the current statement
    public BatchScript addSemicolon() {
        if (!current.toString().isBlank())
            items.add(current.toString());
        current = new StringBuilder();
        return this;
    }

    public BatchScript exec() {
        addSemicolon();
        try (Statement st = MysqlServerMaster.getConnection(handle).createStatement()) {
            for (String sql : items)
                st.execute(sql);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return this;
    }

    public BatchScript clean() {
        items.clear();
        current = new StringBuilder();
        return this;
    }
}
