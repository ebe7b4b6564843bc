// Stand-in for the outside framework cn.cerc.*: the actions the user may take on one permission code.
package cn.cerc.mis.security;

import cn.cerc.db.core.IHandle;

public class PassportRecord {
    private final IHandle handle;
    private final String permission;

    public PassportRecord(IHandle handle, String permission) {
        this.handle = handle;
        this.permission = permission;
    }

    private boolean can(String version) {
        return SecurityPolice.check(handle, permission, version);
    }

    public boolean isAppend() {
        return can("insert");
    }

    public boolean isFinish() {
        return can("finish");
    }

    public boolean isCancel() {
        return can("cancel");
    }

    public boolean isRecycle() {
        return can("nullify");
    }

    public boolean isExecute() {
        return can("execute");
    }

    public boolean isOutput() {
        return can("export");
    }

}
