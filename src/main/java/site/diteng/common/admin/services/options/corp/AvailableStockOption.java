/*
 * Reads the corp flag through Options.on; unset, empty or unrecognised values all yield false.
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

// 显示可用库存
public class AvailableStockOption {
    public static boolean isOn(IHandle handle) {
        String v = Options.corp(handle, "AvailableStockOption");
        return Options.on(v, false);
    }
}
