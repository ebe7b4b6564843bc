// Stand-in for the outside framework cn.cerc.*: the row number column of a list.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataSet;
import cn.cerc.ui.core.DataSource;
import cn.cerc.ui.core.UIComponent;

public class ItField extends AbstractField {

    public ItField(UIComponent owner) {
        super(owner, "序", "_it_", 2);
        align = "center";
    }

    @Override
    public String getString() {
        DataSource ds = DataSource.of(getOwner());
        DataSet dataSet = ds == null ? null : ds.dataSet();
        return dataSet == null ? "" : String.valueOf(dataSet.recNo());
    }
}
