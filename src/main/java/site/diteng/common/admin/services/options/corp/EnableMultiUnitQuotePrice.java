/*
 * Corp flag, off by default; only on, true or 1 stored under this option code switch it on.
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

// 采购报价启用多单位
public class EnableMultiUnitQuotePrice {
    public static boolean isOn(IHandle handle) {
        String v = Options.corp(handle, "EnableMultiUnitQuotePrice");
        return Options.on(v, false);
    }
}
