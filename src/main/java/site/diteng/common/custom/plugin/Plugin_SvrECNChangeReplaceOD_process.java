/*
 * Implementations receive the handle, ordNo and ordIt and return nothing, so any effect happens
 * through side effects.
 */
package site.diteng.common.custom.plugin;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.plugins.Plugin;

// 定制：ECN 替换订单料品后的订单数量处理
public interface Plugin_SvrECNChangeReplaceOD_process extends Plugin {
    void execute_ordNum(IHandle handle, String ordNo, Integer ordIt);
}
