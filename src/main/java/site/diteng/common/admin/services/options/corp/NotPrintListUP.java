/*
 * Corp flag that defaults to false when unset; only on, true or 1 turn it on.
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

// 打印时不显示牌价
public class NotPrintListUP {
    public static boolean isOn(IHandle handle) {
        String v = Options.corp(handle, "NotPrintListUP");
        return Options.on(v, false);
    }
}
