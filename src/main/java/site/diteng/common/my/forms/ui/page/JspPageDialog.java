package site.diteng.common.my.forms.ui.page;

import cn.cerc.mis.core.IForm;
import site.diteng.common.my.forms.ui.UICustomPage;

// Picker or dialog page: a page of its own whose header links back to where it came from.
public class JspPageDialog extends UICustomPage {

    public JspPageDialog(IForm form) {
        super(form);
        setBodyClass("dialog");
    }
}
