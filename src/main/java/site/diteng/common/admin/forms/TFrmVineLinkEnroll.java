/*
 * A single detail view of one link card. execute and detail both fetch every link card where this
 * corp is the customer, then locate the requested cardNo among them. The card's fields and both
 * corps' short names are shown as a table, with a link back to the supplier it belongs to.
 */
package site.diteng.common.admin.forms;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.core.UIComponent;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.csp.api.ApiLinkCard;
import site.diteng.csp.api.CspServer;

// 互联登记: .detail?cardNo= shows one link card of this corp as the customer (TFrmSupInfo.createCorpNo lands here
// with the card it built for the upstream corp it created from a supplier).
@Component
@Scope("prototype")
@Permission("users")
public class TFrmVineLinkEnroll extends CustomForm {
    /**
     * Supplies the short names of the upstream corp and of this corp for the table.
     */
    @Autowired
    private OurInfoList ourInfoList;

    @Override
    public IPage execute() throws Exception {
        return detail();
    }

    public IPage detail() throws Exception {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle(Lang.as("互联关系卡"));
        page.addMenuPath("TFrmSupInfo", Lang.as("供应商资料维护"));
        String cardNo = getRequest().getParameter("cardNo");
        // All of this corp's cards are fetched and searched locally, not just the requested one.
        DataSet cards = CspServer.target(ApiLinkCard.class).getLinkInfo(this, DataRow.of("CusCorpNo_", getCorpNo()));
        // A missing, empty or unknown cardNo gives a message; a successful locate moves the
        // cursor, so current() below is the found card.
        if (cardNo == null || cardNo.isEmpty() || !cards.locate("CardNo_", cardNo))
            return page.setMessage(String.format(Lang.as("互联卡 %s 不存在"), cardNo == null ? "" : cardNo));
        DataRow card = cards.current();
        String supCorpNo = card.getString("SupCorpNo_");
        // Each entry is a label and value pair; only the values are escaped when printed.
        String[][] lines = { { Lang.as("互联卡号"), cardNo },
                { Lang.as("上游帐套"), supCorpNo + " " + ourInfoList.getShortName(supCorpNo) },
                { Lang.as("下游帐套"), getCorpNo() + " " + ourInfoList.getShortName(getCorpNo()) },
                { Lang.as("供应商代码"), card.getString("UpSupCode_") },
                { Lang.as("上游的客户代码"), card.getString("DownCusCode_") },
                { Lang.as("状态"), card.getBoolean("Final_") ? Lang.as("已生效") : Lang.as("未生效") } };
        page.appendContent(html -> {
            html.print("<table class='dbgrid'>");
            for (String[] line : lines)
                html.print("<tr><th>%s</th><td>%s</td></tr>", line[0], UIComponent.escape(line[1]));
            // The back link opens the supplier whose code the card stores in UpSupCode_.
            html.print("</table><p><a href='TFrmSupInfo.modify?code=%s'>%s</a></p>",
                    UIComponent.escape(card.getString("UpSupCode_")), Lang.as("返回供应商资料"));
        });
        return page;
    }
}
