// Stand-in for the outside framework cn.cerc.*: builds a where clause; values go in as parameters.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import cn.cerc.mis.ado.EntityMeta;

public class SqlWhere {
    public enum LinkOptionEnum {
        All, Left, Right
    }

    private final SqlText sqlText;
    private DataRow dataRow;
    private boolean or;
    // own conditions: connector ("and"/"or"), text with '?', values
    private final List<Object[]> items = new ArrayList<>();
    private final List<SqlWhere> children = new ArrayList<>();
    private SqlWhere parent;

    public SqlWhere() {
        this((SqlText) null);
    }

    public SqlWhere(SqlText sqlText) {
        this.sqlText = sqlText;
    }

    // where on an entity's key fields; its sqlText reads the entity's table
    public static SqlWhere create(IHandle handle, Class<?> clazz, Object... values) {
        EntityMeta meta = EntityMeta.of(clazz);
        SqlWhere where = new SqlText(SqlServerType.Mysql).add("select * from `" + meta.table() + "`").addWhere();
        meta.keyWhere(handle, where, values);
        return where;
    }

    public SqlWhere setDataRow(DataRow dataRow) {
        this.dataRow = dataRow;
        return this;
    }

    public DataRow dataRow() {
        return dataRow;
    }

    public SqlText sqlText() {
        return sqlText;
    }

    private SqlWhere add(String text, Object... values) {
        items.add(new Object[] { or ? "or" : "and", text, Arrays.asList(values) });
        return this;
    }

    private SqlWhere compare(String field, String op, Object value) {
        if (value == null)
            return add(field + ("=".equals(op) ? " is null" : " is not null"));
        return add(field + op + "?", SqlText.toParam(value));
    }

    // value from the data row's field of the same name (without alias); skipped when it has none
    private SqlWhere compare(String field, String op) {
        String name = field.substring(field.lastIndexOf('.') + 1);
        if (dataRow == null || !dataRow.hasValue(name))
            return this;
        return compare(field, op, dataRow.getValue(name));
    }

    public SqlWhere eq(String field, Object value) {
        return compare(field, "=", value);
    }

    public SqlWhere eq(String field) {
        return compare(field, "=");
    }

    public SqlWhere neq(String field, Object value) {
        return compare(field, "<>", value);
    }

    public SqlWhere neq(String field) {
        return compare(field, "<>");
    }

    public SqlWhere gt(String field, Object value) {
        return compare(field, ">", value);
    }

    public SqlWhere gte(String field, Object value) {
        return compare(field, ">=", value);
    }

    public SqlWhere lt(String field, Object value) {
        return compare(field, "<", value);
    }

    public SqlWhere lte(String field, Object value) {
        return compare(field, "<=", value);
    }

    public SqlWhere like(String field, String value, LinkOptionEnum option) {
        String v = value == null ? "" : value;
        if (v.endsWith("*")) // "CO*": the values that start with CO
            return add(field + " like ?", v.substring(0, v.length() - 1) + "%");
        if (option != LinkOptionEnum.Right)
            v = "%" + v;
        if (option != LinkOptionEnum.Left)
            v = v + "%";
        return add(field + " like ?", v);
    }

    public SqlWhere like(String field, String value) {
        return like(field, value, LinkOptionEnum.All);
    }

    // value from the data row's field of the same name; skipped when it has none
    public SqlWhere like(String field) {
        String name = field.substring(field.lastIndexOf('.') + 1);
        if (dataRow == null || !dataRow.hasValue(name))
            return this;
        return like(field, dataRow.getString(name), LinkOptionEnum.All);
    }

    public SqlWhere in(String field, Collection<?> values) {
        if (values == null || values.isEmpty())
            return add("1=0");
        Object[] params = values.stream().map(SqlText::toParam).toArray();
        return add(field + " in (" + "?,".repeat(params.length - 1) + "?)", params);
    }

    // skipped when a bound is missing
    public SqlWhere between(String field, Object from, Object to) {
        Object a = SqlText.toParam(from), b = SqlText.toParam(to);
        if (a == null || b == null)
            return this;
        return add(field + " between ? and ?", a, b);
    }

    public SqlWhere isNull(String field, boolean value) {
        return add(field + (value ? " is null" : " is not null"));
    }

    // following conditions of this group join with or
    public SqlWhere or() {
        or = true;
        return this;
    }

    public SqlWhere and() {
        or = false;
        return this;
    }

    // a sub-group (in brackets) joined with and to this group
    public SqlWhere AND() {
        SqlWhere child = new SqlWhere(sqlText);
        child.dataRow = dataRow;
        child.parent = this;
        children.add(child);
        return child;
    }

    public int size() {
        return items.size() + children.stream().mapToInt(SqlWhere::size).sum();
    }

    // condition text; appends its values to params
    String text(List<Object> params) {
        StringBuilder sb = new StringBuilder();
        for (Object[] item : items) {
            if (sb.length() > 0)
                sb.append(" ").append(item[0]).append(" ");
            sb.append(item[1]);
            for (Object v : (List<?>) item[2])
                params.add(v);
        }
        for (SqlWhere child : children) {
            String t = child.text(params);
            if (!t.isEmpty())
                sb = new StringBuilder(sb.length() == 0 ? "(" + t + ")" : "(" + sb + ") and (" + t + ")");
        }
        return sb.toString();
    }

    // adds "where ..." to the sql text
    public SqlText build() {
        if (parent != null) // built from a sub-group: the whole where
            return parent.build();
        List<Object> values = new ArrayList<>();
        String text = text(values);
        sqlText.addParams("where " + (text.isEmpty() ? "1=1" : text), values);
        return sqlText;
    }

    @Override
    public String toString() {
        List<Object> values = new ArrayList<>();
        return SqlText.inline(text(values), values);
    }
}
