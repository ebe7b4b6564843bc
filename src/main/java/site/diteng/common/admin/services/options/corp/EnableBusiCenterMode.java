/*
 * Reads the corp flag with Options.on and a default of false, querying the database on each call.
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

// 启用业务中心模式
public class EnableBusiCenterMode {
    public static boolean isOn(IHandle handle) {
        String v = Options.corp(handle, "EnableBusiCenterMode");
        return Options.on(v, false);
    }
}
