package site.diteng.common.admin.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import site.diteng.csp.api.ApiApplyLink;
import site.diteng.csp.api.ApiLinkCard2;
import site.diteng.csp.api.CspServer;

// 同意互联申请：按申请建立本帐套（供应方）与申请帐套的互联卡
@Component
public class SvrApplyLink {
    public DataSet agreeApply(IHandle handle, DataRow headIn) {
        return agree(handle, headIn.getString("CardNo_"), "");
    }

    // 作为供应商的申请：指定本帐套的客户代码
    public DataSet agreeApplySup(IHandle handle, DataRow headIn) {
        return agree(handle, headIn.getString("CardNo_"), headIn.getString("DownCusCode_"));
    }

    private DataSet agree(IHandle handle, String cardNo, String cusCode) {
        DataSet list = CspServer.target(ApiApplyLink.class).getApplyList(handle);
        if (!list.locate("CardNo_", cardNo))
            return new DataSet().setError().setMessage(Lang.as("找不到该互联申请：") + cardNo);
        DataSet card = CspServer.target(ApiLinkCard2.class).Append(handle,
                DataRow.of("CusCorpNo_", list.getString("CusCorpNo_"), "CusCode_", cusCode));
        card.setValue("ShortName_", list.getString("ShortName_"));
        card.head().setValue("ShortName_", list.getString("ShortName_"));
        return card.setOk(); // the platform closes the application with the card
    }
}
