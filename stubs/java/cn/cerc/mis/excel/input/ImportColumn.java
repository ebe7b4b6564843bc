// Stand-in for the outside framework cn.cerc.*: a column of an Excel import template (field code, header title, check).
package cn.cerc.mis.excel.input;

import jxl.Cell;

public abstract class ImportColumn {
    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // the value of the cell at (row, col), or ColumnValidateException when it fails the check
    public abstract Object read(Cell cell, int row, int col) throws ColumnValidateException;
}
