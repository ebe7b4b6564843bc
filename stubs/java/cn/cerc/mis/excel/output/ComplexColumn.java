// Stand-in for the outside framework cn.cerc.*: a report column joining several fields (e.g. Desc_,Spec_).
package cn.cerc.mis.excel.output;

import cn.cerc.db.core.DataRow;

public class ComplexColumn extends Column {
    private final String[] codes;

    public ComplexColumn(String[] codes, String name, int width) {
        super(codes[0], name, width);
        this.codes = codes;
    }

    @Override
    public String getString(DataRow record) {
        StringBuilder sb = new StringBuilder();
        for (String code : codes) {
            String value = record.getString(code);
            if (!value.isEmpty())
                sb.append(sb.length() > 0 ? "," : "").append(value);
        }
        return sb.toString();
    }
}
