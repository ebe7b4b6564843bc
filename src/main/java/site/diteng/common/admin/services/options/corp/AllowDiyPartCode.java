/*
 * Unset or empty counts as on; any stored value other than on, true or 1 turns it off.
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

// 允许手动录入商品编号，默认允许
public class AllowDiyPartCode {
    public static boolean isOn(IHandle handle) {
        String v = Options.corp(handle, "AllowDiyPartCode");
        return Options.on(v, true);
    }
}
