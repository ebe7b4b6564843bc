package site.diteng.common.my.forms.ui;

import cn.cerc.ui.core.UIComponent;

// Name column of a linked corp: the name, with the linked corp's code beside it when there is one.
public class LinkBothField extends UserField {

    public LinkBothField(UIComponent owner, String name, String nameField, String corpField) {
        super(owner, name, nameField, corpField);
    }

    @Override
    protected String formatText(String value) {
        String corp = current() == null ? "" : current().getString(getNameField());
        return corp == null || corp.isEmpty() ? value : value + " (" + corp + ")";
    }
}
