/*
 * Supplies fixed root account codes; get returns a new instance on each call and ignores the
 * handle.
 */
package site.diteng.common.accounting.config;

import cn.cerc.db.core.IHandle;

// 帐套的基础会计科目
public class AccBaseFactory {
    public static AccBaseFactory get(IHandle handle) {
        return new AccBaseFactory();
    }

    // 应付帐款
    public String ACC_2100_ROOT() {
        return "2202";
    }
}
