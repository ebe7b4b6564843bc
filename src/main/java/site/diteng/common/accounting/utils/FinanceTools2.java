/*
 * Guards finance operations: checkInitSystem stops the run with a localized DataValidateException
 * while the company's start-month option is null or empty.
 */
package site.diteng.common.accounting.utils;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.services.options.Options;

public class FinanceTools2 {
    // 财务须已设定启用年月（帐套参数 AccInitYearMonth）
    public static void checkInitSystem(IHandle handle) throws DataValidateException {
        String ym = Options.corp(handle, "AccInitYearMonth");
        DataValidateException.stopRun(Lang.as("财务系统尚未初始化，请先设定财务启用年月"), ym == null || ym.isEmpty());
    }
}
