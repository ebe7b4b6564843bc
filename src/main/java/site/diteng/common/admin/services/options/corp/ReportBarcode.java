/*
 * Injectable bean that returns the stored corp text, or an empty string when no row exists; empty
 * stored text stays empty.
 */
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.Options;

// 箱码报表上的广告语，未设置为空
@Component
public class ReportBarcode {
    public String getValue(IHandle handle) {
        String v = Options.corp(handle, "ReportBarcode");
        return v == null ? "" : v;
    }
}
