package site.diteng.common.pdm.forms;

import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.DataGrid;

// The user's column layout of a list: which of the optional columns are hidden (kept in Redis by user and key).
public class GridColumnsManager {
    static final String TYPE = "GridColumns";
    static final int EXPIRES = 3600 * 24 * 3650;
    private final IHandle handle;
    private final DataGrid grid;

    public GridColumnsManager(IHandle handle, DataGrid grid) {
        this.handle = handle;
        this.grid = grid;
    }

    static MemoryBuffer buffer(IHandle handle, String key) {
        MemoryBuffer buff = new MemoryBuffer(TYPE, handle.getCorpNo(), handle.getUserCode(), key);
        buff.setExpires(EXPIRES);
        return buff;
    }

    // Hides the optional columns (items; all grid columns when null) the user chose to hide; when register is
    // true the optional columns are remembered so the column page (CustomGridPage) can offer them.
    public void loadFromMongo(String key, List<AbstractField> items, boolean register) {
        if (items == null)
            items = grid.getMasterLine().getFields();
        try (MemoryBuffer buff = buffer(handle, key)) {
            String hidden = "," + buff.getString("hidden") + ",";
            StringBuilder columns = new StringBuilder();
            for (AbstractField f : items) {
                if (hidden.contains("," + f.getField() + ","))
                    f.setHidden(true);
                columns.append(f.getField()).append('\t').append(f.getName()).append('\n');
            }
            if (register)
                buff.setValue("columns", columns.toString());
        }
    }
}
