/*
 * Falls back to the Lang.as text for warehouse when the corp value is missing or empty; otherwise
 * returns it unchanged.
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import site.diteng.common.admin.services.options.Options;

// 默认仓别
public class DefaultCWCode {
    public static String getString(IHandle handle) {
        String v = Options.corp(handle, "DefaultCWCode");
        return v == null || v.isEmpty() ? Lang.as("仓库") : v;
    }
}
