/*
 * Reads the corp flag; true only for on, true or 1, and false for missing or empty values.
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

// 库存不足时禁止出库
public class EnableStockLessControl {
    public static boolean isOn(IHandle handle) {
        String v = Options.corp(handle, "EnableStockLessControl");
        return Options.on(v, false);
    }
}
