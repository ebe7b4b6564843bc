// Stand-in for the outside framework cn.cerc.*: assembles a select from its text, conditions and order, then opens it.
package cn.cerc.db.mysql;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.SqlText;

/**
 * Keeps the base select, the conditions with their parameters and the paging apart until build
 * joins them: the conditions are and-ed and follow "and" when the base text already has a where
 * outside quotes and brackets, or "where" otherwise, and then the order text, maximum and offset
 * are added; open and openReadonly clear one reused MysqlQuery and load it with that text. byRange
 * with no values adds 1=0, so nothing matches.
 */
public class BuildQuery implements IHandle {
    private final IHandle handle;
    private final SqlText select = new SqlText();
    private final List<String> conditions = new ArrayList<>();
    private final List<Object> params = new ArrayList<>();
    private String orderText;
    private int maximum = -1;
    private int offset;
    private MysqlQuery dataSet;

    public BuildQuery(IHandle handle) {
        this.handle = handle;
    }

    @Override
    public ISession getSession() {
        return handle.getSession();
    }

    @Override
    public void setSession(ISession session) {
        handle.setSession(session);
    }

    @Override
    public String getCorpNo() {
        return handle.getCorpNo();
    }

    @Override
    public String getUserCode() {
        return handle.getUserCode();
    }

    public BuildQuery byField(String field, Object value) {
        // "CD*" asks for the values that start with CD; an empty text sets no condition
        if (value instanceof String text && text.isEmpty())
            return this;
        boolean prefix = value instanceof String text && text.endsWith("*");
        conditions.add(field + (prefix ? " like ?" : "=?"));
        params.add(prefix ? ((String) value).replaceAll("\\*$", "%") : value);
        return this;
    }

    public BuildQuery byParam(String text) {
        if (text != null && !text.isBlank())
            conditions.add("(" + text + ")");
        return this;
    }

    // any of the fields contains the text
    public BuildQuery byLink(String[] fields, String value) {
        if (value == null || value.isBlank())
            return this;
        List<String> items = new ArrayList<>();
        for (String f : fields) {
            items.add(f + " like ?");
            params.add("%" + value.trim() + "%");
        }
        conditions.add("(" + String.join(" or ", items) + ")");
        return this;
    }

    public BuildQuery byBetween(String field, Object from, Object to) {
        conditions.add(field + " between ? and ?");
        params.add(from);
        params.add(to);
        return this;
    }

    public BuildQuery byRange(String field, Object... values) {
        if (values.length == 0)
            return byParam("1=0");
        conditions.add(field + " in (" + "?,".repeat(values.length - 1) + "?)");
        params.addAll(List.of(values));
        return this;
    }

    public BuildQuery byRange(String field, int[] values) {
        return byRange(field, java.util.Arrays.stream(values).boxed().toArray());
    }

    public BuildQuery add(String text) {
        select.add(text);
        return this;
    }

    public BuildQuery add(String format, Object... args) {
        select.add(format, args);
        return this;
    }

    public BuildQuery setOrderText(String orderText) {
        this.orderText = orderText;
        return this;
    }

    public BuildQuery setMaximum(int maximum) {
        this.maximum = maximum;
        return this;
    }

    public BuildQuery setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    private SqlText build() {
        SqlText sql = new SqlText();
        sql.addParams(select.text(), select.params());
        if (!conditions.isEmpty())
            sql.addParams((hasWhere(select.text()) ? "and " : "where ") + String.join(" and ", conditions), params);
        sql.add(orderText);
        return sql.setMaximum(maximum).setOffset(offset);
    }

    // the text has a where of its own (outside brackets and quotes)
    private static boolean hasWhere(String text) {
        String s = text.replaceAll("'([^'\\\\]|\\\\.)*'", "''"), t;
        while (!(t = s.replaceAll("\\([^()]*\\)", "")).equals(s))
            s = t;
        return s.matches("(?is).*\\bwhere\\b.*");
    }

    public String getCommandText() {
        return build().getCommandText();
    }

    public MysqlQuery dataSet() {
        if (dataSet == null)
            dataSet = new MysqlQuery(handle);
        return dataSet;
    }

    private MysqlQuery prepare() {
        SqlText sql = build();
        MysqlQuery ds = dataSet();
        ds.clear();
        ds.sql().addParams(sql.text(), sql.params()).setMaximum(maximum).setOffset(offset);
        return ds;
    }

    public MysqlQuery open() {
        prepare().open();
        return dataSet;
    }

    public MysqlQuery openReadonly() {
        prepare().openReadonly();
        return dataSet;
    }
}
