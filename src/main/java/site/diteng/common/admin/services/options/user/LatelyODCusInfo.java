/*
 * Returns the value stored for the handle's corp and user, or an empty string when none exists.
 */
package site.diteng.common.admin.services.options.user;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

// 用户最近下单的客户代码，未设置为空
@Component
public class LatelyODCusInfo {
    public String getValue(IHandle handle) {
        String v = Options.user(handle, "LatelyODCusInfo");
        return v == null ? "" : v;
    }
}
