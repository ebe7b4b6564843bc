/*
 * Per-user flag, false unless on, true or 1 is stored for this corp and user.
 */
package site.diteng.common.admin.services.options.user;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

// 业务员取客户资料的业务员
public class SalesValueByCusInfo {
    public static boolean isOn(IHandle handle) {
        String v = Options.user(handle, "SalesValueByCusInfo");
        return Options.on(v, false);
    }
}
