// Stand-in for the central platform (CSP): link cards between a supplier corp and a customer corp (csp_link_card);
// a new card closes the pending applications (csp_apply_link) between the two.
package site.diteng.csp.stub;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.csp.api.ApiLinkCard;
import site.diteng.csp.api.ApiLinkCard2;

@Component
public class CspLinkCard implements ApiLinkCard, ApiLinkCard2 {
    private static final String TABLE = "csp_link_card";

    // asked by the supplier (SupCode_ = this corp): its red cards with its downstream corps (CusCode_)
    @Override
    public DataSet getRedLinkCard(IHandle handle, DataRow headIn) {
        return CspStore.find(handle, TABLE, "SupCorpNo_", handle.getCorpNo(), "Red_", true);
    }

    @Override
    public DataSet getGreenAndRedLink(IHandle handle, DataRow headIn) {
        // the supplier's cards (SupCode_ = the supplier corp; callers locate the customer corp in CusCode_)
        return CspStore.find(handle, TABLE, "SupCorpNo_", headIn.getString("SupCode_"));
    }

    @Override
    public DataSet getLinkByDownCusCode(IHandle handle, DataRow headIn) {
        // asked by the downstream corp itself: its cards with every supplier
        String cusCode = headIn.getString("CusCode_");
        return CspStore.find(handle, TABLE, "SupCorpNo_", handle.getCorpNo().equals(cusCode) ? null : handle.getCorpNo(),
                "CusCode_", cusCode);
    }

    @Override
    public DataSet getLinkCard(IHandle handle, DataRow headIn) {
        return CspStore.find(handle, TABLE, "SupCorpNo_", headIn.getString("SupCorpNo_"), "CusCorpNo_",
                headIn.getString("CusCorpNo_"));
    }

    @Override
    public DataSet getLinkInfo(IHandle handle, DataRow headIn) {
        // Check_: only the confirmed cards
        return CspStore.find(handle, TABLE, "CusCorpNo_", headIn.getString("CusCorpNo_"), "Final_",
                headIn.getBoolean("Check_") ? true : null);
    }

    // 申请互联卡：本帐套为供应方; from the customer side (CusCode_ = this corp, SupCode_ = the supplier corp) a
    // confirmed card as TAppSupInfo.createCorpNo asks
    @Override
    public DataSet Append(IHandle handle, DataRow headIn) {
        boolean cus = handle.getCorpNo().equals(headIn.getString("CusCode_"));
        DataRow row = DataRow.of("CardNo_", Utils.getGuid(), "SupCorpNo_",
                cus ? headIn.getString("SupCode_") : handle.getCorpNo(), "CusCorpNo_",
                cus ? handle.getCorpNo() : headIn.getString("CusCorpNo_"), "SupCode_", headIn.getString("SupCode_"),
                "CusCode_", headIn.getString("CusCode_"), "Final_", headIn.getBoolean("Final_"), "UpSupCode_",
                headIn.getString("UpSupCode_"), "DownCusCode_", headIn.getString("DownCusCode_"));
        DataSet ds = CspStore.insert(handle, TABLE, row);
        ds.head().setValue("CardNo_", row.getString("CardNo_"));
        MysqlQuery apply = new MysqlQuery(handle); // the pending applications between the two corps are done
        apply.add("select * from %s", "csp_apply_link");
        apply.addWhere().eq("SupCorpNo_", row.getString("SupCorpNo_")).eq("CusCorpNo_", row.getString("CusCorpNo_"))
                .eq("Status_", 0).build();
        apply.open();
        while (apply.fetch())
            apply.edit().setValue("Status_", 1).post();
        return ds;
    }
}
