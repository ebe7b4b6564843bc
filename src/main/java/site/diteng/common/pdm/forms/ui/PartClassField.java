/*
 * Formats a product category column: the field's own text, then a hyphen and each non-empty
 * Class2_ and Class3_ value from the current row, in that order.
 */
package site.diteng.common.pdm.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.StringField;

// Product category column: Class1_ joined with Class2_ and Class3_ when present.
public class PartClassField extends StringField {

    public PartClassField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public PartClassField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    @Override
    protected String formatText(String value) {
        // With no current row there is nothing to join, so the raw text comes back. Example: value
        // A, Class2_ B and Class3_ empty give A-B; with Class3_ C as well the result is A-B-C.
        DataRow row = current();
        if (row == null)
            return value;
        StringBuilder sb = new StringBuilder(value);
        for (String f : new String[] { "Class2_", "Class3_" }) {
            String v = row.getString(f);
            if (v != null && !v.isEmpty())
                sb.append("-").append(v);
        }
        return sb.toString();
    }
}
