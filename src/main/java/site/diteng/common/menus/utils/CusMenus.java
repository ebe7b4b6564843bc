/*
 * Returns true when s_order_menu holds at least one row for the handle's company and the given
 * menu code.
 */
package site.diteng.common.menus.utils;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

// 帐套已订购的付费菜单（s_order_menu）
public class CusMenus {
    public static boolean isOrderMenu(IHandle handle, String menuCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select MenuCode_ from %s", "s_order_menu");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("MenuCode_", menuCode).build();
        query.openReadonly();
        return !query.eof();
    }
}
