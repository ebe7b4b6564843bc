/*
 * Per-user permission, granted unless a non-empty value other than on, true or 1 is stored.
 */
package site.diteng.common.admin.services.options.user;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

// 允许导出售价
public class AllowExportOutUP {
    public static boolean isOn(IHandle handle) {
        String v = Options.user(handle, "AllowExportOutUP");
        return Options.on(v, true);
    }
}
