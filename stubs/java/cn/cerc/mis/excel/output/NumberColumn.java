// Stand-in for the outside framework cn.cerc.*: a report column showing a field as a number, right aligned.
package cn.cerc.mis.excel.output;

import java.math.BigDecimal;

import cn.cerc.db.core.DataRow;

public class NumberColumn extends Column {

    public NumberColumn(String code, String name, int width) {
        super(code, name, width);
        setAlign("right");
    }

    @Override
    public String getString(DataRow record) {
        return BigDecimal.valueOf(record.getDouble(getCode())).stripTrailingZeros().toPlainString();
    }
}
