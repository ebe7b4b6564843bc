package site.diteng.common.crm.forms.ui;

import cn.cerc.ui.core.UIComponent;
import site.diteng.common.my.forms.ui.UserField;

// Customer column: shows the customer's name (code when the name is missing).
public class CusField extends UserField {

    public CusField(UIComponent owner, String name, String codeField, String nameField) {
        super(owner, name, codeField, nameField);
    }
}
