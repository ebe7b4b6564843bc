/*
 * A string column for a source document number that can append the row's line value taken from
 * itField.
 */
package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.StringField;

// Source document column: number, or "number-line" when a line field is given.
public class TBLinkField extends StringField {
    private String itField;

    public TBLinkField(UIComponent owner, String name, String tbNoField) {
        super(owner, name, tbNoField);
    }

    public TBLinkField(UIComponent owner, String name, String tbNoField, String itField) {
        super(owner, name, tbNoField);
        this.itField = itField;
    }

    @Override
    protected String formatText(String value) {
        DataRow row = current();
        if (itField == null || row == null || value.isEmpty())
            return value;
        return value + "-" + row.getString(itField);
    }
}
