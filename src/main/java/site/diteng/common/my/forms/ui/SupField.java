package site.diteng.common.my.forms.ui;

import cn.cerc.ui.core.UIComponent;

// Supplier column: shows the supplier's name (code when the name is missing).
public class SupField extends UserField {

    public SupField(UIComponent owner, String name, String codeField, String nameField) {
        super(owner, name, codeField, nameField);
    }
}
