/*
 * Looks up the lowest Code_ among enabled s_userinfo users of a corp. The overload, when
 * mustExists is set, throws IllegalStateException if that code is empty.
 */
package site.diteng.common.admin.utils;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

public class UserTool {
    // 帐套中代码最小的启用用户，没有时为空
    public static String getFirstUserCode(IHandle handle, String corpNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_ from %s", "s_userinfo");
        query.addWhere().eq("CorpNo_", corpNo).eq("Enabled_", true).build();
        query.add("order by Code_");
        // Together with the order by on Code_, keeping one row returns only the smallest code.
        query.setMaximum(1);
        query.openReadonly();
        return query.getString("Code_");
    }

    // mustExists：找不到时抛出异常
    public static String getFirstUserCode(IHandle handle, String corpNo, boolean mustExists) {
        String code = getFirstUserCode(handle, corpNo);
        // When mustExists is false, an empty code goes back to the caller unchanged.
        if (mustExists && code.isEmpty())
            throw new IllegalStateException(String.format(cn.cerc.db.core.Lang.as("帐套 %s 没有可用的用户"), corpNo));
        return code;
    }
}
