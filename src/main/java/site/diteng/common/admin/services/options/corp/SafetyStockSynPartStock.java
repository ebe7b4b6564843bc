/*
 * Corp flag read on every call; true only when the stored value is on, true or 1.
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

// 安全库存同步到库存资料
public class SafetyStockSynPartStock {
    public static boolean isOn(IHandle handle) {
        String v = Options.corp(handle, "SafetyStockSynPartStock");
        return Options.on(v, false);
    }
}
