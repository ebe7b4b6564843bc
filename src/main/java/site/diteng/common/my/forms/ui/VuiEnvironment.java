package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.vcl.UIText;

// Trial page of one of the form's layouts (查询, 新增, 修改, 导出): names the form; the layouts are built in code here.
public abstract class VuiEnvironment {
    private final IForm form;
    private final String layout;

    protected VuiEnvironment(IForm form, String layout) {
        this.form = form;
        this.layout = layout;
    }

    public IPage getPage() {
        UICustomPage page = new UICustomPage(form);
        page.getHeader().setPageTitle(form.getName() + " - " + layout);
        new UIText(page.getContent()).setText(Lang.as("本页面的布局由程序代码定义"));
        return page;
    }
}
