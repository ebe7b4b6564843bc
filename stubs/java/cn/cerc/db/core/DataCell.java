// Stand-in for the outside framework cn.cerc.*: one field of one row, given to text functions.
package cn.cerc.db.core;

public record DataCell(DataRow source, String key) {
    public String getString() {
        return source.getString(key);
    }

    public Object value() {
        return source.getValue(key);
    }
}
