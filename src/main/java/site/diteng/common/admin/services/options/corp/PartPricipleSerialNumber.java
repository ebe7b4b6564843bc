/*
 * Corp flag parsed by Options.on with a default of false; the recognised true values are on, true
 * and 1.
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

// 编码原则按分类流水号
public class PartPricipleSerialNumber {
    public static boolean isOn(IHandle handle) {
        String v = Options.corp(handle, "PartPricipleSerialNumber");
        return Options.on(v, false);
    }
}
