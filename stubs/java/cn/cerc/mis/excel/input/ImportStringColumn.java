// Stand-in for the outside framework cn.cerc.*: an import column taking the cell as trimmed text.
package cn.cerc.mis.excel.input;

import jxl.Cell;

public class ImportStringColumn extends ImportColumn {

    @Override
    public Object read(Cell cell, int row, int col) {
        return cell == null ? "" : cell.getContents().trim();
    }
}
