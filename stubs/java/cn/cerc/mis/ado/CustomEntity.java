// Stand-in for the outside framework cn.cerc.*: base of entities; hooks run before a row is written.
package cn.cerc.mis.ado;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;

public class CustomEntity {
    private transient EntityHome<?> home;
    private transient DataRow row;

    public void onInsertPost(IHandle handle) {
    }

    public void onUpdatePost(IHandle handle) {
    }

    public void setEntityHome(EntityHome<?> home) {
        this.home = home;
    }

    public EntityHome<?> getEntityHome() {
        return home;
    }

    EntityHome<?> home() {
        return home;
    }

    // writes this entity back through the home it came from (or was given)
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void post() {
        ((EntityHome) home).post(this);
    }

    DataRow row() {
        return row;
    }

    void link(EntityHome<?> home, DataRow row) {
        this.home = home;
        this.row = row;
    }

    // position of this entity's row in its home (1-based), 0 when not there
    public int findRecNo() {
        return home == null ? 0 : home.findRecNo(this);
    }
}
