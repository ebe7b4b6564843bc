/*
 * Corp flag read on every call with no caching; off unless the stored value is on, true or 1.
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

// 启用促销
public class EanbleSalesPromotion {
    public static boolean isOn(IHandle handle) {
        String v = Options.corp(handle, "EanbleSalesPromotion");
        return Options.on(v, false);
    }
}
