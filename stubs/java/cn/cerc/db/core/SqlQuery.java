// Stand-in for the outside framework cn.cerc.*: DataSet filled by a SQL select; open() writes posted rows back by key.
package cn.cerc.db.core;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.cerc.db.mysql.MysqlServerMaster;

public class SqlQuery extends DataSet {
    private static final Pattern FROM = Pattern.compile("(?i)\\bfrom\\s+`?([\\w$]+)`?");
    // table -> lower-case column -> column name; key columns under "#key", the auto column under "#auto"
    private static final Map<String, Map<String, String>> tables = new ConcurrentHashMap<>();
    private final IHandle handle;
    private final SqlText sql = new SqlText(SqlServerType.Mysql);
    private boolean loading;
    private String command = ""; // last select run
    private boolean batchSave;
    private String lockField;
    private Consumer<SqlQuery> onAppend;
    private Consumer<SqlQuery> onBeforePost;
    // batch mode: rows waiting for save(), with the key values they had before
    private final LinkedHashSet<DataRow> batchInserts = new LinkedHashSet<>();
    private final LinkedHashMap<DataRow, Map<String, Object>> batchUpdates = new LinkedHashMap<>();
    private final List<Map<String, Object>> batchDeletes = new ArrayList<>();

    public SqlQuery(IHandle handle) {
        this.handle = handle;
    }

    public IHandle getHandle() {
        return handle;
    }

    public SqlText sql() {
        return sql;
    }

    public SqlQuery add(String text) {
        sql.add(text);
        return this;
    }

    public SqlQuery add(String format, Object... args) {
        sql.add(format, args);
        return this;
    }

    public SqlWhere addWhere() {
        return sql.addWhere();
    }

    public SqlWhere addWhere(DataRow dataRow) {
        return sql.addWhere(dataRow);
    }

    public SqlQuery setMaximum(int maximum) {
        sql.setMaximum(maximum);
        return this;
    }

    public String getCommandText() {
        return sql.getCommandText();
    }

    // column guarding against lost updates: an update must find the row with its old value
    public SqlQuery setLockField(String lockField) {
        this.lockField = lockField;
        return this;
    }

    @Override
    public SqlQuery setReadonly(boolean readonly) {
        super.setReadonly(readonly);
        return this;
    }

    public SqlQuery setBatchSave(boolean batchSave) {
        this.batchSave = batchSave;
        return this;
    }

    public SqlQuery onAppend(Consumer<SqlQuery> event) {
        this.onAppend = event;
        return this;
    }

    public SqlQuery onBeforePost(Consumer<SqlQuery> event) {
        this.onBeforePost = event;
        return this;
    }

    // reads the rows; post()/delete() then write to the table of the select
    public SqlQuery open() {
        reset();
        load(sql.getCommand(), sql.params());
        setStorage(true);
        return this;
    }

    public SqlQuery openReadonly() {
        reset();
        load(sql.getCommand(), sql.params());
        setStorage(false);
        return this;
    }

    // drops the rows and fields, keeps the head
    private void reset() {
        records().clear();
        fields().clear();
        first();
    }

    // appends the rows of another select
    public SqlQuery attach(String sqlText) {
        load(sqlText, List.of());
        return this;
    }

    @Override
    public SqlQuery clear() {
        super.clear();
        sql.clear();
        return this;
    }

    @Override
    public SqlQuery append() {
        super.append();
        if (onAppend != null && !loading)
            onAppend.accept(this);
        return this;
    }

    @Override
    public SqlQuery post() {
        DataRow row = current();
        if (onBeforePost != null && row != null && row.state() != DataRowState.None)
            onBeforePost.accept(this);
        super.post();
        return this;
    }

    private Connection connection() {
        return MysqlServerMaster.getConnection(handle);
    }

    private void load(String command, List<Object> params) {
        boolean storage = isStorage();
        setStorage(false);
        this.command = command;
        loading = true;
        try (PreparedStatement ps = prepare(command, params, false); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            for (int i = 1; i <= n; i++)
                fields().add(md.getColumnLabel(i));
            while (rs.next()) {
                append();
                DataRow row = current();
                for (int i = 1; i <= n; i++)
                    row.setValue(md.getColumnLabel(i), fromJdbc(rs.getObject(i)));
                row.setState(DataRowState.None);
            }
            first();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + "\n" + command, e);
        } finally {
            loading = false;
            setStorage(storage);
        }
    }

    private PreparedStatement prepare(String command, List<Object> params, boolean keys) throws SQLException {
        Connection conn = connection();
        PreparedStatement ps = keys ? conn.prepareStatement(command, Statement.RETURN_GENERATED_KEYS)
                : conn.prepareStatement(command);
        for (int i = 0; i < params.size(); i++)
            ps.setObject(i + 1, SqlText.toParam(params.get(i)));
        return ps;
    }

    private int execute(String command, List<Object> params) {
        try (PreparedStatement ps = prepare(command, params, false)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + "\n" + command, e);
        }
    }

    // dates become FastDate/Datetime in DataRow.setValue
    static Object fromJdbc(Object v) {
        if (v instanceof BigDecimal b)
            return b.scale() <= 0 && b.abs().compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) < 0 ? (Object) b.longValue()
                    : (Object) b.doubleValue();
        if (v instanceof java.sql.Time t)
            return t.toString();
        return v;
    }

    public String table() {
        String text = sql.text().isEmpty() ? command : sql.text();
        Matcher m = FROM.matcher(text);
        if (!m.find())
            throw new DataSetException("no table in: " + text);
        return m.group(1);
    }

    private Map<String, String> columns(String table) {
        return tables.computeIfAbsent(table, t -> {
            Map<String, String> cols = new HashMap<>();
            try {
                Connection conn = connection();
                DatabaseMetaData md = conn.getMetaData();
                String name = t;
                try (ResultSet rs = md.getTables(conn.getCatalog(), null, t, null)) {
                    if (!rs.next())
                        name = t.toLowerCase();
                }
                try (ResultSet rs = md.getColumns(conn.getCatalog(), null, name, null)) {
                    while (rs.next()) {
                        String col = rs.getString("COLUMN_NAME");
                        cols.put(col.toLowerCase(), col);
                        if ("YES".equals(rs.getString("IS_AUTOINCREMENT")))
                            cols.put("#auto", col);
                    }
                }
                List<String> keys = new ArrayList<>();
                try (ResultSet rs = md.getPrimaryKeys(conn.getCatalog(), null, name)) {
                    while (rs.next())
                        keys.add(rs.getString("COLUMN_NAME"));
                }
                if (keys.isEmpty() && cols.containsKey("uid_"))
                    keys.add(cols.get("uid_"));
                if (cols.isEmpty() || keys.isEmpty())
                    throw new DataSetException("table without key: " + t);
                cols.put("#key", String.join(",", keys));
            } catch (SQLException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
            return cols;
        });
    }

    // the row's old key values; when the select lacks a key column, all its table columns
    private Map<String, Object> keyValues(Map<String, String> cols, DataRow row) {
        Map<String, Object> keys = new LinkedHashMap<>();
        List<String> names = List.of(cols.get("#key").split(","));
        if (!names.stream().allMatch(k -> row.fields().names().stream().anyMatch(k::equalsIgnoreCase)))
            names = row.fields().names().stream().filter(f -> cols.containsKey(f.toLowerCase())).map(f -> cols.get(f.toLowerCase())).toList();
        for (String k : names)
            keys.put(k, row.getOldValue(fieldOf(row, k)));
        if (lockField != null)
            keys.put(lockField, row.getOldValue(lockField));
        return keys;
    }

    // the row's field for a column (names are case-insensitive in MariaDB)
    private static String fieldOf(DataRow row, String column) {
        for (String f : row.fields().names())
            if (f.equalsIgnoreCase(column))
                return f;
        return column;
    }

    private static String whereOf(Map<String, Object> keys, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        for (var e : keys.entrySet()) {
            sb.append(sb.length() == 0 ? " where " : " and ");
            sb.append("`").append(e.getKey()).append("`<=>?");
            params.add(e.getValue());
        }
        return sb.toString();
    }

    @Override
    protected void insertStorage(DataRow row) {
        if (batchSave)
            batchInserts.add(row);
        else
            insert(row);
    }

    @Override
    protected void updateStorage(DataRow row) {
        if (!batchSave)
            update(row, keyValues(columns(table()), row));
        else if (!batchInserts.contains(row))
            batchUpdates.putIfAbsent(row, keyValues(columns(table()), row));
    }

    @Override
    protected void deleteStorage(DataRow row) {
        Map<String, Object> keys = keyValues(columns(table()), row);
        if (!batchSave)
            delete(keys);
        else if (!batchInserts.remove(row)) {
            Map<String, Object> old = batchUpdates.remove(row);
            batchDeletes.add(old != null ? old : keys);
        }
    }

    // writes the rows posted in batch mode
    public SqlQuery save() {
        batchDeletes.forEach(this::delete);
        batchUpdates.forEach(this::update);
        batchInserts.forEach(this::insert);
        batchDeletes.clear();
        batchUpdates.clear();
        batchInserts.clear();
        return this;
    }

    private void insert(DataRow row) {
        String table = table();
        Map<String, String> cols = columns(table);
        String auto = cols.get("#auto");
        if (lockField != null && row.getValue(lockField) == null)
            row.setValue(lockField, 0);
        StringBuilder names = new StringBuilder(), marks = new StringBuilder();
        List<Object> params = new ArrayList<>();
        boolean autoSet = false;
        for (String f : row.fields().names()) {
            String col = cols.get(f.toLowerCase());
            Object v = row.getValue(f);
            if (col == null || v == null || names.indexOf("`" + col + "`") >= 0) // it_ and It_ are one column
                continue;
            if (col.equals(auto) && DataRow.asDouble(v) == 0)
                continue;
            autoSet |= col.equals(auto);
            names.append(names.length() > 0 ? "," : "").append('`').append(col).append('`');
            marks.append(marks.length() > 0 ? ",?" : "?");
            params.add(v);
        }
        String cmd = String.format("insert into `%s` (%s) values (%s)", table, names, marks);
        try (PreparedStatement ps = prepare(cmd, params, auto != null && !autoSet)) {
            ps.executeUpdate();
            if (auto != null && !autoSet) {
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    if (rs.next()) {
                        long id = rs.getLong(1);
                        row.setValue(fieldOf(row, auto), id <= Integer.MAX_VALUE ? (Object) (int) id : (Object) id);
                    }
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + "\n" + cmd, e);
        }
    }

    private void update(DataRow row, Map<String, Object> keys) {
        String table = table();
        Map<String, String> cols = columns(table);
        StringBuilder sets = new StringBuilder();
        List<Object> params = new ArrayList<>();
        for (String f : row.fields().names()) {
            String col = cols.get(f.toLowerCase());
            if (col == null || col.equals(lockField) || col.equals(cols.get("#auto")) // the auto key is never rewritten
                    || !(row.delta().containsKey(f) || batchSave) || sets.indexOf("`" + col + "`=") >= 0)
                continue;
            sets.append(sets.length() > 0 ? "," : "").append('`').append(col).append("`=?");
            params.add(row.getValue(f));
        }
        if (lockField != null) {
            int version = (int) DataRow.asDouble(keys.get(lockField)) + 1;
            sets.append(sets.length() > 0 ? "," : "").append('`').append(lockField).append("`=?");
            params.add(version);
            row.setValue(lockField, version);
        }
        if (sets.length() == 0)
            return;
        String cmd = "update `" + table + "` set " + sets + whereOf(keys, params);
        if (execute(cmd, params) == 0 && lockField != null)
            throw new DataSetException(Lang.as("记录已被其他用户修改，请重新打开后再保存"));
    }

    private void delete(Map<String, Object> keys) {
        List<Object> params = new ArrayList<>();
        execute("delete from `" + table() + "`" + whereOf(keys, params), params);
    }
}
