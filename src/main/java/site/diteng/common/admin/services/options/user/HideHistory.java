/*
 * Missing or unparseable values become 0. day receives the parsed number even when it is zero or
 * negative, so -5 returns false with day set to -5.
 */
package site.diteng.common.admin.services.options.user;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Variant;
import site.diteng.common.admin.services.options.Options;

// 隐藏多少天以前的历史资料：大于 0 时返回 true 并把天数放入 day，未设置不隐藏
public class HideHistory {
    public static boolean isHideHistoryData(IHandle handle, Variant day) {
        int value = Options.num(Options.user(handle, "HideHistory"), 0);
        day.setValue(value);
        return value > 0;
    }
}
