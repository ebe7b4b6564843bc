/*
 * Returns the stored corp value as it is, mapping only a missing row to an empty string.
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

// 空白二维码的扫码网址
public class BlankQRcodeSite {
    public static String getSite(IHandle handle) {
        String v = Options.corp(handle, "BlankQRcodeSite");
        return v == null ? "" : v;
    }
}
