/*
 * Exposes per-company yes/no switches. Each public method passes one fixed option code to on,
 * which reads that option for the handle's company and evaluates it with false as the fallback
 * argument. A new switch is one more method naming its option code.
 */
package site.diteng.common.make.form;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

// 帐套个别化设定（帐套参数，未设定皆为否）
public class CorpConfig {
    private static boolean on(IHandle handle, String code) {
        return Options.on(Options.corp(handle, code), false);
    }

    public static boolean bomPrintShowImage(IHandle handle) {
        return on(handle, "BomPrintShowImage");
    }

    public static boolean changeInUPToCDPrice(IHandle handle) {
        return on(handle, "ChangeInUPToCDPrice");
    }

    public static boolean enableSupReportRemark(IHandle handle) {
        return on(handle, "EnableSupReportRemark");
    }

    public static boolean enableSyncSupClassify(IHandle handle) {
        return on(handle, "EnableSyncSupClassify");
    }

    public static boolean showPartDefaultCW(IHandle handle) {
        return on(handle, "ShowPartDefaultCW");
    }

    public static boolean showPartImage(IHandle handle) {
        return on(handle, "ShowPartImage");
    }
}
