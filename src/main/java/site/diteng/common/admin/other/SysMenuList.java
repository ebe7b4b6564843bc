/*
 * Looks up the current corp's sample DataSet for a menu code; empty means there is no sample.
 */
package site.diteng.common.admin.other;

import java.util.Optional;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

// 菜单卡片的示例资料（s_menu_sample，DataSet JSON），有则以示例代替实际统计
public class SysMenuList {
    public Optional<DataSet> getSampleData(IHandle handle, String menuCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Data_ from %s", "s_menu_sample");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("MenuCode_", menuCode).build();
        query.openReadonly();
        // Only the first matching row's Data_ is used.
        return query.eof() ? Optional.empty() : Optional.of(new DataSet().setJson(query.getString("Data_")));
    }
}
