/*
 * build binds a vertical form to the requested line and then runs the hooks in the order
 * initFields, initScript, initRight. beforePost runs only when the form comes back submitted. A
 * failure of either service ends the build with that service's message shown on the page.
 */
package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIToolbar;

// Page template editing one body line (request "it") of the document kept in the formId.modify buffer: the
// saved document goes through serviceModify, then back to the modify page.
public abstract class BuildModifyRecord {

    /**
     * Called after initFields, so scripts can refer to fields already on the form.
     */
    public abstract void initScript(UIComponent document, UIFormVertical form);

    public abstract void initFields(UIFormVertical form, DataRow record);

    /**
     * Runs right before serviceModify with the whole downloaded dataset; it does nothing by
     * default.
     */
    public void beforePost(DataSet dataIn) {
    }

    public void initRight(UIToolbar toolbar) {
    }

    public IPage build(UICustomPage page, IForm form, String formId, String serviceDownload, String serviceModify) {
        String modify = formId + ".modify";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), modify)) {
            String tbNo = buff.getString("tbNo");
            String it = page.getValue(buff, "it");
            ServiceSign svr = new ServiceSign(serviceDownload).callLocal(form, DataRow.of("TBNo_", tbNo));
            if (svr.isFail())
                return page.setMessage(svr.message());
            DataSet dataSet = svr.dataOut();
            // An empty it becomes 0. With it = 3, the line whose It_ is 3 becomes current, and
            // that is the line the form edits.
            if (!dataSet.locate("It_", Integer.parseInt(it.isEmpty() ? "0" : it)))
                return page.setMessage(String.format(Lang.as("找不到单身序号 %s"), it));
            UIFormVertical edit = page.createForm();
            edit.setRecord(dataSet.current());
            initFields(edit, dataSet.current());
            initScript(page.getDocument(), edit);
            initRight(page.getToolBar());
            page.getFooter().addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", edit.getId()));
            // A non-null readAll result is taken as a submitted form; otherwise the page with the
            // form is returned below.
            if (edit.readAll() != null) {
                beforePost(dataSet);
                ServiceSign svr2 = new ServiceSign(serviceModify).callLocal(form, dataSet);
                if (svr2.isFail())
                    return page.setMessage(svr2.message());
                // Left in the modify buffer so the modify page shows it after the redirect;
                // CustomModifyDocument reads and clears msg there.
                buff.setValue("msg", Lang.as("修改成功"));
                return new RedirectPage(form, modify);
            }
        }
        return page;
    }
}
