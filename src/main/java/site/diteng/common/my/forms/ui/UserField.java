package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.StringField;

// User code field or column: shows the user's name from the name field when the record has it.
public class UserField extends StringField {
    private String nameField;

    public UserField(UIComponent owner, String name, String codeField, String nameField) {
        super(owner, name, codeField);
        this.nameField = nameField;
    }

    public UserField setNameField(String nameField) {
        this.nameField = nameField;
        return this;
    }

    public String getNameField() {
        return nameField;
    }

    @Override
    protected String formatText(String value) {
        DataRow row = current();
        String text = row == null || nameField == null ? "" : row.getString(nameField);
        return text == null || text.isEmpty() ? value : text;
    }
}
