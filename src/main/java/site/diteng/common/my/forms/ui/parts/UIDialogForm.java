package site.diteng.common.my.forms.ui.parts;

import cn.cerc.ui.core.UIComponent;

// A small form shown as a dialog box over the page.
public class UIDialogForm extends UIDataForm {

    public UIDialogForm(UIComponent owner) {
        super(owner);
        setCssClass("ui-dialog-form");
    }

    public String readAll() {
        return readRequest();
    }
}
