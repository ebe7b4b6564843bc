/*
 * Returns the user's stored number trimmed and parsed, or the upReadWrite ordinal when nothing
 * usable is stored.
 */
package site.diteng.common.admin.services.options.user;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.services.options.Options;

// 出厂价权限（UserPriceControlEnum 序号）
public class ShowOutUP {
    public static int val(IHandle handle) {
        String v = Options.user(handle, "ShowOutUP");
        return Options.num(v, UserPriceControlEnum.upReadWrite.ordinal());
    }
}
