// Stand-in for the outside framework cn.cerc.*: a permission code with the action asked for (default: use).
package cn.cerc.mis.security;

public class OperatorData {
    private final String permission;
    private final String version;

    public OperatorData(String permission) {
        this(permission, null);
    }

    public OperatorData(String permission, String version) {
        this.permission = permission;
        this.version = version;
    }

    public String getPermission() {
        return permission;
    }

    public String getVersion() {
        return version;
    }
}
