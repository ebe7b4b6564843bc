// Stand-in for the outside framework cn.cerc.*: SQL command text with its parameters and row limit.
package cn.cerc.db.core;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class SqlText {
    private final StringBuilder text = new StringBuilder();
    private final List<Object> params = new ArrayList<>();
    private int maximum = -1;
    private int offset;

    public SqlText() {
    }

    public SqlText(SqlServerType type) {
    }

    public SqlText(String text) {
        add(text);
    }

    public SqlText add(String text) {
        if (text == null || text.isEmpty())
            return this;
        if (this.text.length() > 0 && !Character.isWhitespace(this.text.charAt(this.text.length() - 1)))
            this.text.append(" ");
        this.text.append(text);
        return this;
    }

    public SqlText add(String format, Object... args) {
        if (args.length == 0)
            return add(format);
        Object[] items = args.clone();
        for (int i = 0; i < items.length; i++) {
            if (items[i] instanceof SqlWhere where) // keep the condition's values as parameters
                items[i] = where.text(params);
        }
        return add(String.format(format, items));
    }

    // adds text with its own parameters (one per '?')
    public SqlText addParams(String text, List<Object> values) {
        add(text);
        params.addAll(values);
        return this;
    }

    public SqlWhere addWhere() {
        return new SqlWhere(this);
    }

    public SqlWhere addWhere(DataRow dataRow) {
        return new SqlWhere(this).setDataRow(dataRow);
    }

    public String text() {
        return text.toString();
    }

    public List<Object> params() {
        return params;
    }

    // the command as run: text plus the row limit
    public String getCommand() {
        String cmd = text.toString().trim();
        if (maximum >= 0)
            cmd += offset > 0 ? String.format(" limit %d,%d", offset, maximum) : " limit " + maximum;
        return cmd;
    }

    // the command with its parameters written in as quoted literals, for pasting into other text
    public String getCommandText() {
        return inline(getCommand(), params);
    }

    public int getMaximum() {
        return maximum;
    }

    public SqlText setMaximum(int maximum) {
        this.maximum = maximum;
        return this;
    }

    public int getOffset() {
        return offset;
    }

    public SqlText setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    public void clear() {
        text.setLength(0);
        params.clear();
    }

    @Override
    public String toString() {
        return getCommandText();
    }

    // JDBC value of a data value
    public static Object toParam(Object value) {
        if (value instanceof Enum<?> e)
            return e.ordinal();
        if (value instanceof FastDate d)
            return d.isEmpty() ? null : java.sql.Date.valueOf(d.asLocalDateTime().toLocalDate());
        if (value instanceof Datetime d)
            return d.isEmpty() ? null : Timestamp.valueOf(d.asLocalDateTime());
        if (value instanceof Variant v)
            return toParam(v.value());
        return value;
    }

    public static String quote(Object value) {
        Object v = toParam(value);
        if (v == null)
            return "null";
        if (v instanceof Boolean b)
            return b ? "1" : "0";
        if (v instanceof Number)
            return v.toString();
        if (v instanceof java.sql.Date || v instanceof Timestamp)
            return "'" + v + "'";
        return "'" + Utils.safeString(v.toString()) + "'";
    }

    static String inline(String sql, List<Object> values) {
        if (values.isEmpty())
            return sql;
        StringBuilder sb = new StringBuilder();
        int n = 0;
        char q = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (q != 0) {
                if (c == '\\' && i + 1 < sql.length())
                    sb.append(c).append(sql.charAt(++i));
                else {
                    if (c == q)
                        q = 0;
                    sb.append(c);
                }
            } else if (c == '\'' || c == '"' || c == '`') {
                q = c;
                sb.append(c);
            } else if (c == '?' && n < values.size())
                sb.append(quote(values.get(n++)));
            else
                sb.append(c);
        }
        return sb.toString();
    }
}
