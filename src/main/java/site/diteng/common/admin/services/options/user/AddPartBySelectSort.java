/*
 * Per-user flag for the handle's corp and user; off unless on, true or 1 is stored.
 */
package site.diteng.common.admin.services.options.user;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

// 按选择顺序加入商品
public class AddPartBySelectSort {
    public static boolean isOn(IHandle handle) {
        String v = Options.user(handle, "AddPartBySelectSort");
        return Options.on(v, false);
    }
}
