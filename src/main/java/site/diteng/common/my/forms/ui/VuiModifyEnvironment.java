package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.vcl.UIText;

// Trial page of the form's 修改 layout: names the form; the layouts are built in code here.
public class VuiModifyEnvironment {
    private final IForm form;

    public VuiModifyEnvironment(IForm form) {
        this.form = form;
    }

    public IPage getPage() {
        UICustomPage page = new UICustomPage(form);
        page.getHeader().setPageTitle(form.getName() + " - " + Lang.as("修改"));
        new UIText(page.getContent()).setText(Lang.as("本页面的布局由程序代码定义"));
        return page;
    }
}
