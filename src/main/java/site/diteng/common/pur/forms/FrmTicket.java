/*
 * Handles the copy step of document copy and paste: it reads the doc type and number from the
 * request, checks both, stores them as the current user's ticket through TicketFactory, and
 * answers with a JSON result message.
 */
package site.diteng.common.pur.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.security.Permission;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.pur.services.TicketFactory;

// 复制此单到内存 of a document page (script saveTicket): tb, tbNo become the user's ticket that 粘贴 copies from.
@Component
@Scope("prototype")
@Permission("users")
public class FrmTicket extends CustomForm {

    public IPage save() {
        String tb = getRequest().getParameter("tb");
        String tbNo = getRequest().getParameter("tbNo");
        // If either value is blank, the page returns a failure message here and stores nothing.
        if (Utils.isEmpty(tb) || Utils.isEmpty(tbNo))
            return new JsonPage(this).setResultMessage(false, Lang.as("单别及单号不允许为空"));
        // Replaces any ticket the user stored earlier, so the next paste uses this document.
        TicketFactory.save(this, tb, tbNo);
        return new JsonPage(this).setResultMessage(true, String.format(Lang.as("单据 %s 已复制到内存"), tbNo));
    }
}
