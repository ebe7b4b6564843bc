// Stand-in for the outside framework cn.cerc.*: what fields read their values from (a form's record or a list's current row).
package cn.cerc.ui.core;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

public interface DataSource {
    default DataSet dataSet() {
        return null;
    }

    default DataRow current() {
        DataSet ds = dataSet();
        return ds == null ? null : ds.current();
    }

    default boolean isReadonly() {
        return false;
    }

    static DataSource of(UIComponent c) {
        for (UIComponent o = c; o != null; o = o.getOwner())
            if (o instanceof DataSource ds)
                return ds;
        return null;
    }
}
