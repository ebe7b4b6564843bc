/*
 * Corp flag, false when unset; each check queries s_corp_option for the handle's corp.
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

// 报表防伪
public class EnableReportSecurity {
    public static boolean isOn(IHandle handle) {
        String v = Options.corp(handle, "EnableReportSecurity");
        return Options.on(v, false);
    }
}
