// Stand-in for the outside framework cn.cerc.*: an import column that must hold a number (blank reads as 0).
package cn.cerc.mis.excel.input;

import cn.cerc.db.core.Lang;
import jxl.Cell;
import jxl.NumberCell;

public class ImportNumberColumn extends ImportColumn {

    @Override
    public Object read(Cell cell, int row, int col) throws ColumnValidateException {
        if (cell instanceof NumberCell number)
            return number.getValue();
        String text = cell == null ? "" : cell.getContents().trim().replace(",", "");
        if (text.isEmpty())
            return 0d;
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new ColumnValidateException(String.format(Lang.as("%s 不是有效的数字：%s"), getName(), text), row, col);
        }
    }
}
