// Stand-in for the outside framework cn.cerc.*: a report column showing a field as text.
package cn.cerc.mis.excel.output;

import cn.cerc.db.core.DataRow;

public class StringColumn extends Column {

    public StringColumn(String code, String name, int width) {
        super(code, name, width);
    }

    @Override
    public String getString(DataRow record) {
        return record.getString(getCode());
    }
}
