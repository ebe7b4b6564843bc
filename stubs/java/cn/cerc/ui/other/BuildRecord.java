// Stand-in for the outside framework cn.cerc.*: fills an object from a record (used by MutiGrid.map).
package cn.cerc.ui.other;

import cn.cerc.db.core.DataRow;

public interface BuildRecord {
    void build(Object obj, DataRow row);
}
