package site.diteng.common.my.forms.ui.parts;

import cn.cerc.ui.core.UIComponent;

// Edit form with one field a line (label above the input on phones).
public class UIFormVertical extends UIDataForm {

    public UIFormVertical(UIComponent owner) {
        super(owner);
        setCssClass("ui-form-vertical");
    }

    public String readAll() {
        return readRequest();
    }
}
