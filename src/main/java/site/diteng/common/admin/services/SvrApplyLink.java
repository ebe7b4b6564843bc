/*
 * Accepts a pending link application by card number and creates the link card through the platform
 * API. The application is looked up in the full application list. For supplier-side requests, the
 * customer code is either taken as given, after its linked corp is set, or created from the
 * application's contact data and read back by linked corp. The result is the card data set with
 * the applicant's short name copied in, or an error data set.
 */
package site.diteng.common.admin.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import site.diteng.common.sign.CrmServices;
import site.diteng.csp.api.ApiApplyLink;
import site.diteng.csp.api.ApiLinkCard2;
import site.diteng.csp.api.CspServer;

// 同意互联申请：按申请建立本帐套（供应方）与申请帐套的互联卡
@Component
public class SvrApplyLink {
    public DataSet agreeApply(IHandle handle, DataRow headIn) {
        // The plain form passes an empty customer code and no supplier flag, so no customer record
        // is touched.
        return agree(handle, headIn.getString("CardNo_"), "", false);
    }

    // 作为供应商的申请：指定本帐套的客户代码，未指定时按申请生成客户资料
    public DataSet agreeApplySup(IHandle handle, DataRow headIn) {
        return agree(handle, headIn.getString("CardNo_"), headIn.getString("DownCusCode_"), true);
    }

    private DataSet agree(IHandle handle, String cardNo, String cusCode, boolean isSup) {
        DataSet list = CspServer.target(ApiApplyLink.class).getApplyList(handle);
        // locate also moves the list's cursor to the application, so the later getString calls
        // read that application's fields.
        if (!list.locate("CardNo_", cardNo))
            return new DataSet().setError().setMessage(Lang.as("找不到该互联申请：") + cardNo);
        if (isSup && "".equals(cusCode)) {
            DataSet dataIn = new DataSet();
            dataIn.append().setValue("CusCode_", list.getString("CusCorpNo_")).setValue("Contact_", list.getString("Contact_"))
                    .setValue("Mobile_", list.getString("Tel_"));
            ServiceSign svr = CrmServices.TAppCusInfo.AppendCusInfoByCusVineCorp.callLocal(handle, dataIn);
            if (svr.isFail())
                return new DataSet().setError().setMessage(svr.message());
            MysqlQuery cus = new MysqlQuery(handle);
            cus.add("select Code_ from %s", "cusinfo");
            cus.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("VineCorp_", list.getString("CusCorpNo_")).build();
            cus.openReadonly();
            // The new customer's code is read back by VineCorp_, because the service call does not
            // return it.
            cusCode = cus.getString("Code_");
        } else if (isSup) { // the picked customer is the applicant corp
            MysqlQuery cus = new MysqlQuery(handle);
            cus.add("select * from %s", "cusinfo");
            cus.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", cusCode).build();
            cus.open();
            if (cus.eof())
                return new DataSet().setError().setMessage(Lang.as("找不到该客户：") + cusCode);
            // Ties the chosen customer to the applicant corp before the card is created.
            cus.edit().setValue("VineCorp_", list.getString("CusCorpNo_")).post();
        }
        // as TAppSupInfo.createLink: CusCode_ / SupCode_ the two corps, DownCusCode_ the customer in this book
        DataSet card = CspServer.target(ApiLinkCard2.class).Append(handle,
                DataRow.of("CusCorpNo_", list.getString("CusCorpNo_"), "CusCode_", list.getString("CusCorpNo_"),
                        "SupCode_", handle.getCorpNo(), "DownCusCode_", cusCode, "Final_", true));
        // A failed card is returned as is, after any customer insert or VineCorp_ change above has
        // already been saved.
        if (card.isFail())
            return card;
        // The short name is set on both the current row and the head, so callers reading either
        // one find it.
        card.setValue("ShortName_", list.getString("ShortName_"));
        card.head().setValue("ShortName_", list.getString("ShortName_"));
        return card.setOk(); // the platform closes the application with the card
    }
}
