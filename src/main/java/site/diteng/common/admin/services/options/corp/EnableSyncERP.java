/*
 * Off unless the corp has stored on, true or 1 under this option code; it is read fresh on every
 * call.
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

// 启用同步到外部 ERP
public class EnableSyncERP {
    public static boolean isOn(IHandle handle) {
        String v = Options.corp(handle, "EnableSyncERP");
        return Options.on(v, false);
    }
}
