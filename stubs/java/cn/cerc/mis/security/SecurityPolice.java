// Stand-in for the outside framework cn.cerc.*: checks the signed-in user's rights, read from s_userinfo.Permissions_ (comma list: "*" all, "code" every action of code, "code#action" one action, "prefix.*" every code under prefix).
package cn.cerc.mis.security;

import java.util.HashSet;
import java.util.Set;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.mis.core.SystemDb;

public class SecurityPolice {
    private static final String KEY = "permissions";

    public static boolean check(IHandle handle, String permission) {
        return check(handle, permission, null);
    }

    public static boolean check(IHandle handle, OperatorData data) {
        return check(handle, data.getPermission(), data.getVersion());
    }

    public static boolean check(IHandle handle, Permission permission) {
        for (String code : permission.value())
            if (!check(handle, code))
                return false;
        return true;
    }

    public static boolean check(IHandle handle, String permission, String version) {
        if (permission == null || permission.isEmpty() || "guest".equals(permission))
            return true;
        ISession session = handle.getSession();
        if (session == null || session.getUserCode().isEmpty())
            return false;
        if ("users".equals(permission))
            return true;
        Set<String> rights = rights(session);
        if (rights.contains("*") || rights.contains(permission))
            return true;
        if (version == null) {
            for (String r : rights)
                if (r.startsWith(permission + "#"))
                    return true;
        } else if (rights.contains(permission + "#" + version))
            return true;
        for (String r : rights)
            if (r.endsWith(".*") && permission.startsWith(r.substring(0, r.length() - 1)))
                return true;
        return false;
    }

    @SuppressWarnings("unchecked")
    private static Set<String> rights(ISession session) {
        Object value = session.getProperty(KEY);
        if (value instanceof Set)
            return (Set<String>) value;
        Set<String> rights = new HashSet<>();
        for (var row : SystemDb.query("select Permissions_ from s_userinfo where CorpNo_=? and Code_=?",
                session.getCorpNo(), session.getUserCode())) {
            Object text = row.get("Permissions_");
            if (text != null)
                for (String item : text.toString().split(","))
                    if (!item.isBlank())
                        rights.add(item.trim());
        }
        session.setProperty(KEY, rights);
        return rights;
    }
}
