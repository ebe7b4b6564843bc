/*
 * True when the user has no row or an empty value; any other unrecognised stored value denies.
 */
package site.diteng.common.admin.services.options.user;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

// 允许导出其它资料
public class AllowExportOther {
    public static boolean isOn(IHandle handle) {
        String v = Options.user(handle, "AllowExportOther");
        return Options.on(v, true);
    }
}
