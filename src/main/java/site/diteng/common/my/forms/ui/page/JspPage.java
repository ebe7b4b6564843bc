package site.diteng.common.my.forms.ui.page;

import cn.cerc.mis.core.IForm;
import site.diteng.common.my.forms.ui.UICustomPage;

// Plain page (the former template pages), rendered like UICustomPage.
public class JspPage extends UICustomPage {

    public JspPage(IForm form) {
        super(form);
    }
}
