/*
 * Boolean corp flag: on, true (any case) or 1 enable it; anything else, or nothing stored,
 * disables it.
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

// 生产单材料按序号管理
public class EnableMakelistbByIt {
    public static boolean isOn(IHandle handle) {
        String v = Options.corp(handle, "EnableMakelistbByIt");
        return Options.on(v, false);
    }
}
