/*
 * Unlike the other flags, only the exact string 1 is true; on or true give false here.
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

// 生产模式：1 为订单生产，未设置为计划生产
public class ProduceModeSelect {
    public static boolean isTrue(IHandle handle) {
        String v = Options.corp(handle, "ProduceModeSelect");
        return "1".equals(v);
    }
}
