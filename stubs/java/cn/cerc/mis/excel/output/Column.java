// Stand-in for the outside framework cn.cerc.*: a report column (field code, title, relative width, alignment).
package cn.cerc.mis.excel.output;

import cn.cerc.db.core.DataRow;

public abstract class Column {
    private final String code;
    private final String name;
    private final int width;
    private String align = "center";

    public Column(String code, String name, int width) {
        this.code = code;
        this.name = name;
        this.width = width;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getWidth() {
        return width;
    }

    public String getAlign() {
        return align;
    }

    public Column setAlign(String align) {
        this.align = align;
        return this;
    }

    // the text shown for this column of the record
    public abstract String getString(DataRow record);
}
