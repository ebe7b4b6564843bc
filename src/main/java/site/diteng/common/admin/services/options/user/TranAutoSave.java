/*
 * Parses the user value as an int and returns it as a string, so non-numeric input becomes "0" and
 * " 15 " becomes "15".
 */
package site.diteng.common.admin.services.options.user;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

// 单据自动保存间隔（秒），0 为不自动保存
public class TranAutoSave {
    public static String getSecond(IHandle handle) {
        String v = Options.user(handle, "TranAutoSave");
        return String.valueOf(Options.num(v, 0));
    }
}
