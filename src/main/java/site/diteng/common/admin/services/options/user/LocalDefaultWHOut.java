/*
 * Per-user value keyed by the handle's corp and user code; a missing row yields an empty string.
 */
package site.diteng.common.admin.services.options.user;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

// 用户默认出库仓别，未设置为空
@Component
public class LocalDefaultWHOut {
    public String getValue(IHandle handle) {
        String v = Options.user(handle, "LocalDefaultWHOut");
        return v == null ? "" : v;
    }
}
