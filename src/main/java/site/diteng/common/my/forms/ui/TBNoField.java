/*
 * A string column that appends a status mark to the document number, read from statusField of the
 * current row.
 */
package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.StringField;

// Document number column, marked with the document's status (draft or voided).
public class TBNoField extends StringField {
    private final String statusField;

    public TBNoField(UIComponent owner, String name, String tbNoField, String statusField) {
        super(owner, name, tbNoField);
        this.statusField = statusField;
    }

    @Override
    protected String formatText(String value) {
        DataRow row = current();
        // With no current row the status counts as 1, so no mark is added.
        int status = row == null ? 1 : row.getInt(statusField);
        // Only 0 and -1 add a mark; for example, "X1" at status 0 becomes "X1 (草稿)", and any other
        // status leaves the value unchanged.
        if (status == 0)
            return value + " " + Lang.as("(草稿)");
        if (status == -1)
            return value + " " + Lang.as("(作废)");
        return value;
    }
}
