// Stand-in for the outside framework cn.cerc.*: one field of a DataSet: code, caption, optional text function.
package cn.cerc.db.core;

import java.util.function.Function;

public class FieldMeta {
    private final String code;
    private String name;
    private Function<DataCell, String> onGetText;

    public FieldMeta(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    public String name() {
        return name == null ? code : name;
    }

    public FieldMeta setName(String name) {
        this.name = name;
        return this;
    }

    public FieldMeta onGetText(Function<DataCell, String> onGetText) {
        this.onGetText = onGetText;
        return this;
    }

    // display text of this field in the row: the text function's result, or the value as text
    public String getText(DataRow row) {
        return onGetText != null ? onGetText.apply(new DataCell(row, code)) : row.getString(code);
    }

    @Override
    public String toString() {
        return code;
    }
}
