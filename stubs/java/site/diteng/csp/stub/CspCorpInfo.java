// Stand-in for the central platform (CSP): corps (s_ourinfo) and their administrators (s_userinfo), menu sync, link applications and mall sharing (csp_*).
package site.diteng.csp.stub;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.csp.api.ApiApplyLink;
import site.diteng.csp.api.ApiMenuSyncSet;
import site.diteng.csp.api.ApiOurInfo;
import site.diteng.csp.api.ApiVineOptions;

@Component
public class CspCorpInfo implements ApiOurInfo, ApiMenuSyncSet, ApiApplyLink, ApiVineOptions {
    // 建立新帐套：帐套代码为现有最大数字代码加一；其管理员（帐套代码加 01）持有全部权限
    @Override
    public DataSet Append(IHandle handle, DataSet dataIn) {
        MysqlQuery max = new MysqlQuery(handle);
        max.add("select max(cast(CorpNo_ as unsigned)) as max_ from %s", "s_ourinfo");
        max.openReadonly();
        String corpNo = String.valueOf(Math.max(max.getInt("max_") + 1, 100001));
        DataRow head = dataIn.head();
        CspStore.insert(handle, "s_userinfo", DataRow.of("CorpNo_", corpNo, "Code_", corpNo + "01", "Name_",
                head.getString("Contact_"), "Enabled_", true, "Permissions_", "*", "Mobile_", head.getString("ManagerPhone_")));
        return CspStore.insert(handle, "s_ourinfo", DataRow.of("CorpNo_", corpNo, "ShortName_",
                head.getString("ShortName_"), "Name_", head.getString("Name_"), "Industry_", head.getString("Industry_"),
                "IndustryCode_", head.getString("IndustryCode_"), "ManagerPhone_", head.getString("ManagerPhone_"),
                "Status_", 1));
    }

    @Override
    public DataSet checkManagerPhone(IHandle handle, String mobile) {
        return CspStore.find(handle, "s_ourinfo", "ManagerPhone_", mobile);
    }

    // csp_menu_sync: the publisher's row of a sync code carries its token; each subscribing corp has a row
    // of the same code without token, naming the user its copies run under (sync_user_)
    @Override
    public DataSet getSyncList(IHandle handle, String menu) {
        DataSet result = new DataSet();
        for (DataRow own : CspStore.find(handle, "csp_menu_sync", "corp_no_", handle.getCorpNo(), "menu_", menu))
            for (DataRow row : CspStore.find(handle, "csp_menu_sync", "menu_", menu, "sync_code_", own.getString("sync_code_")))
                if (!own.getString("sync_token_").isEmpty() && row.getString("sync_token_").isEmpty())
                    result.append().current().copyValues(row);
        return result.setOk();
    }

    @Override
    public DataSet getPublisherInfo(IHandle handle, String menu, String syncCode) {
        DataSet result = new DataSet();
        for (DataRow row : CspStore.find(handle, "csp_menu_sync", "menu_", menu, "sync_code_", syncCode))
            if (!row.getString("sync_token_").isEmpty())
                result.append().current().copyValues(row);
        return result.setOk();
    }

    @Override
    public DataSet getApplyList(IHandle handle) {
        return CspStore.find(handle, "csp_apply_link", "SupCorpNo_", handle.getCorpNo(), "Status_", 0); // pending
    }

    @Override
    public DataSet getAllowMallShareCorp(IHandle handle, DataRow headIn) {
        return CspStore.find(handle, "csp_mall_share_corp", "CorpNo_", headIn.getString("CorpNo_"));
    }
}
