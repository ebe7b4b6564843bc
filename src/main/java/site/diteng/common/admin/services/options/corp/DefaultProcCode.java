/*
 * Returns the corp value unchanged, or an empty string when no row exists; an empty stored value
 * passes through as it is.
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

// 默认制程代码
public class DefaultProcCode {
    public static String getSetup(IHandle handle) {
        String v = Options.corp(handle, "DefaultProcCode");
        return v == null ? "" : v;
    }
}
