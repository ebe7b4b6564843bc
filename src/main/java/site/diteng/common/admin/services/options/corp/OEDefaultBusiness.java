/*
 * Returns the corp's stored value, or an empty string when none exists, either for the caller's
 * corp or, through a RemoteHandle, for another corp.
 */
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.RemoteHandle;
import site.diteng.common.admin.services.options.Options;

// 线上订单的默认业务员（用户代码），未设置为空
@Component
public class OEDefaultBusiness {
    public String getValue(IHandle handle) {
        String v = Options.corp(handle, "OEDefaultBusiness");
        return v == null ? "" : v;
    }

    // 其它帐套的设定值
    public String getOtherValue(IHandle handle, String corpNo) {
        // The RemoteHandle's session is closed in finally, so it is released even when the lookup
        // throws.
        RemoteHandle other = new RemoteHandle(handle, corpNo);
        try {
            return getValue(other);
        } finally {
            other.getSession().close();
        }
    }
}
