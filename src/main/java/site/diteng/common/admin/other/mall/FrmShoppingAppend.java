/*
 * Handles the add request from the shopping page. The tb parameter selects a document form through
 * ShoppingConfig, and every ticked part code becomes a ShopRecord with the same quantity and spare
 * flag. The records then go to that form's appendBody together with a fresh ShoppingHandle. The
 * form bean receives this request and response first, and the JSON reply carries the handle's
 * result, message and num.
 */
package site.diteng.common.admin.other.mall;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import site.diteng.common.admin.other.TBRecord;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;

// 选购页的「添加」：勾选的料号（chkPartCode）、数量（num）、赠品（spare）交给单别 tb 的单据页的 appendBody，回覆 JSON
@Component
@Scope("prototype")
public class FrmShoppingAppend extends CustomForm {
    @Override
    public IPage execute() throws Exception {
        String tb = getRequest().getParameter("tb");
        // A missing tb is looked up as an empty code, which has no entry, so it is reported as
        // unsupported.
        TBRecord record = ShoppingConfig.get(tb == null ? "" : tb);
        String[] codes = getRequest().getParameterValues("chkPartCode");
        if (record == null || codes == null || codes.length == 0)
            return new JsonPage(this).setResultMessage(false,
                    record == null ? String.format(Lang.as("不支持的单别：%s"), tb) : Lang.as("请先勾选商品"));
        // A missing or unparsable num falls back to 1 for every selected part.
        double num = 1;
        try {
            num = Double.parseDouble(getRequest().getParameter("num"));
        } catch (NullPointerException | NumberFormatException e) {
        }
        // Only the exact text "true" marks the items as spare.
        boolean spare = "true".equals(getRequest().getParameter("spare"));
        List<ShopRecord> items = new ArrayList<>();
        for (String code : codes)
            items.add(new ShopRecord(code, num, spare));
        IForm owner = Application.getBean(this, record.getForm());
        if (owner == null) // the document page of this type is not part of this program
            return new JsonPage(this).setResultMessage(false, String.format(Lang.as("不支持的单别：%s"), tb));
        owner.setRequest(getRequest());
        owner.setResponse(getResponse());
        ShoppingHandle sh = new ShoppingHandle();
        ((ShoppingForm) owner).appendBody(new JspPageDialog(owner), sh, items);
        return new JsonPage(this).setResultMessage(sh.isResult(), sh.getMsg()).put("num", sh.getNum());
    }
}
