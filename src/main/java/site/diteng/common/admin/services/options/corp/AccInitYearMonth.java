/*
 * Returns the stored corp value unchanged when it is non-empty; otherwise returns the current
 * year-month from Datetime, so the result moves month by month while unset.
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

// 财务启用年月（yyyyMM），未设置为本月
public class AccInitYearMonth {
    public static String getYearMonth(IHandle handle) {
        String v = Options.corp(handle, "AccInitYearMonth");
        return v == null || v.isEmpty() ? new Datetime().getYearMonth() : v;
    }
}
