/*
 * Corp-level switch that defaults to off; stored values are matched by Options.on, which ignores
 * case for on and true.
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

// 采购报价启用分级审核
public class SupplyQuotationGrade {
    public static boolean isOn(IHandle handle) {
        String v = Options.corp(handle, "SupplyQuotationGrade");
        return Options.on(v, false);
    }
}
