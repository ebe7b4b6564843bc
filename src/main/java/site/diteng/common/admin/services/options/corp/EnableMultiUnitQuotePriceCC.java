/*
 * Same rule as EnableMultiUnitQuotePrice but stored under its own option code, so the two switch
 * independently.
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

// 客户报价启用多单位
public class EnableMultiUnitQuotePriceCC {
    public static boolean isOn(IHandle handle) {
        String v = Options.corp(handle, "EnableMultiUnitQuotePriceCC");
        return Options.on(v, false);
    }
}
