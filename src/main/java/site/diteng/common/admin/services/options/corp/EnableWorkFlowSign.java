/*
 * Corp flag; a stored 0, no or empty value and a missing row all mean off.
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

// 启用工作流签核
public class EnableWorkFlowSign {
    public static boolean isOn(IHandle handle) {
        String v = Options.corp(handle, "EnableWorkFlowSign");
        return Options.on(v, false);
    }
}
