/*
 * Both flags are computed once in the constructor, with one query each against s_corp_group, so
 * they reflect the table as it was at construction time.
 */
package site.diteng.common.admin.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

// 集团帐套关系（s_corp_group：CorpNo_ 为集团，ChildCorpNo_ 为子公司）
public class CompanyGroupInfo {
    private final boolean groupCorp;
    private final boolean childCorp;

    public CompanyGroupInfo(IHandle handle) {
        groupCorp = exists(handle, "CorpNo_");
        childCorp = exists(handle, "ChildCorpNo_");
    }

    private static boolean exists(IHandle handle, String field) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select UID_ from %s", "s_corp_group");
        query.addWhere().eq(field, handle.getCorpNo()).build();
        // Only existence matters, so one row is enough. The two checks are independent, so a corp
        // can be both a group and a child.
        query.setMaximum(1);
        query.openReadonly();
        return !query.eof();
    }

    public boolean isGroupCorp() {
        return groupCorp;
    }

    public boolean isChildCorp() {
        return childCorp;
    }
}
