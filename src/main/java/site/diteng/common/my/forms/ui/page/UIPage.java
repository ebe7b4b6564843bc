package site.diteng.common.my.forms.ui.page;

import cn.cerc.mis.core.IForm;
import cn.cerc.ui.mvc.AbstractPage;

// Base of the program's HTML pages.
public abstract class UIPage extends AbstractPage {

    public UIPage(IForm form) {
        super(form);
    }
}
