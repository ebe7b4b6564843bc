/*
 * Parses the per-user value as an int. A missing, empty or non-numeric value falls back to the
 * ordinal of upReadWrite, and any parsed int is returned as it is.
 */
package site.diteng.common.admin.services.options.user;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.services.options.Options;

// 最低售价权限（UserPriceControlEnum 序号）
public class ShowBottomUP {
    public static int val(IHandle handle) {
        String v = Options.user(handle, "ShowBottomUP");
        return Options.num(v, UserPriceControlEnum.upReadWrite.ordinal());
    }
}
