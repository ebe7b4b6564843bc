// Stand-in for the outside framework cn.cerc.*: sums chosen numeric fields over all records of a DataSet.
package cn.cerc.db.other;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

/**
 * run adds getDouble values as BigDecimal and stores each total, recomputed on each call.
 */
public class SumRecord extends DataRow {
    private final DataSet dataSet;
    private final List<String> sumFields = new ArrayList<>();

    public SumRecord(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public SumRecord addField(String... fields) {
        for (String f : fields)
            sumFields.add(f);
        return this;
    }

    public SumRecord run() {
        for (String f : sumFields) {
            BigDecimal total = BigDecimal.ZERO;
            for (DataRow row : dataSet.records())
                total = total.add(BigDecimal.valueOf(row.getDouble(f)));
            setValue(f, total.doubleValue());
        }
        return this;
    }
}
