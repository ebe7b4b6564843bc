/*
 * Per-user flag that defaults to true; a stored value such as 0 or off switches it off.
 */
package site.diteng.common.admin.services.options.user;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

// 可查看全部客户（否则只看自己负责的）
public class ShowAllCus {
    public static boolean isOn(IHandle handle) {
        String v = Options.user(handle, "ShowAllCus");
        return Options.on(v, true);
    }
}
