// Stand-in for the central platform (CSP): link cards between a supplier corp and a customer corp (csp_link_card).
package site.diteng.csp.stub;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import site.diteng.csp.api.ApiLinkCard;
import site.diteng.csp.api.ApiLinkCard2;

@Component
public class CspLinkCard implements ApiLinkCard, ApiLinkCard2 {
    private static final String TABLE = "csp_link_card";

    @Override
    public DataSet getRedLinkCard(IHandle handle, DataRow headIn) {
        return CspStore.find(handle, TABLE, "CusCorpNo_", handle.getCorpNo(), "SupCode_", headIn.getString("SupCode_"),
                "Red_", true);
    }

    @Override
    public DataSet getGreenAndRedLink(IHandle handle, DataRow headIn) {
        return CspStore.find(handle, TABLE, "CusCorpNo_", handle.getCorpNo(), "SupCode_", headIn.getString("SupCode_"));
    }

    @Override
    public DataSet getLinkByDownCusCode(IHandle handle, DataRow headIn) {
        return CspStore.find(handle, TABLE, "SupCorpNo_", handle.getCorpNo(), "CusCode_", headIn.getString("CusCode_"));
    }

    @Override
    public DataSet getLinkCard(IHandle handle, DataRow headIn) {
        return CspStore.find(handle, TABLE, "SupCorpNo_", headIn.getString("SupCorpNo_"), "CusCorpNo_",
                headIn.getString("CusCorpNo_"));
    }

    @Override
    public DataSet getLinkInfo(IHandle handle, DataRow headIn) {
        DataSet ds = CspStore.find(handle, TABLE, "CusCorpNo_", headIn.getString("CusCorpNo_"));
        if (headIn.getBoolean("Check_") && ds.eof())
            ds.setError().setMessage(Lang.as("没有找到互联卡"));
        return ds;
    }

    // 申请互联卡：本帐套为供应方
    @Override
    public DataSet Append(IHandle handle, DataRow headIn) {
        DataRow row = DataRow.of("CardNo_", Utils.getGuid(), "SupCorpNo_", handle.getCorpNo(), "CusCorpNo_",
                headIn.getString("CusCorpNo_"), "SupCode_", headIn.getString("SupCode_"), "CusCode_",
                headIn.getString("CusCode_"), "Final_", false);
        return CspStore.insert(handle, TABLE, row);
    }
}
