/*
 * Boolean corp flag with a default of false, parsed by Options.on from the raw stored string.
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

// 单身指定仓别
public class EnableTranDetailCW {
    public static boolean isOn(IHandle handle) {
        String v = Options.corp(handle, "EnableTranDetailCW");
        return Options.on(v, false);
    }
}
