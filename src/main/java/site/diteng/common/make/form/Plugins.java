/*
 * Adds a batch-print link for a document into a form's UISheetUrl section.
 */
package site.diteng.common.make.form;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IForm;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;

public class Plugins {
    // 已生效单据加上批量打印链接（FrmSendPrint）
    public static void attachPrint(IForm form, UISheetUrl section, String tbNo, String printClass, String status,
            String page) {
        var url = section.addUrl().setName(Lang.as("批量打印")).setSite("FrmSendPrint");
        // page is prefixed with the form id, so form FrmA with page modify sends FrmA.modify.
        // printClassName is added only when printClass is non-null.
        url.putParam("tbNo", tbNo).putParam("status", status).putParam("page", form.getId() + "." + page);
        if (printClass != null)
            url.putParam("printClassName", printClass);
    }
}
