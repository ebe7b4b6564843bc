/*
 * Corp-level flag, true only for on, true or 1; a missing row or any other value is false.
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

// 客户报价单启用分级审核
public class CusQuotationGrade {
    public static boolean isOn(IHandle handle) {
        String v = Options.corp(handle, "CusQuotationGrade");
        return Options.on(v, false);
    }
}
