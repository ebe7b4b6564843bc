/*
 * Per-user flag that defaults to allowed; only a stored value other than on, true or 1 denies it.
 */
package site.diteng.common.admin.services.options.user;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

// 允许导出进价
public class AllowExportInUP {
    public static boolean isOn(IHandle handle) {
        String v = Options.user(handle, "AllowExportInUP");
        return Options.on(v, true);
    }
}
