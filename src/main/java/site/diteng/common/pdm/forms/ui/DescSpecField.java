/*
 * A string column that shows a part's description and specification from the current row in place
 * of its code. It falls back to the code value when there is no row or when both are empty.
 */
package site.diteng.common.pdm.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.StringField;

// Product column: shows description and specification of the part (code when both are missing).
public class DescSpecField extends StringField {
    private String descField = "Desc_";
    private String specField = "Spec_";

    public DescSpecField(UIComponent owner, String name, String codeField) {
        super(owner, name, codeField);
    }

    /**
     * This form shows only the given description field, since the spec field is turned off.
     */
    public DescSpecField(UIComponent owner, String name, String descSpecField, String codeField) {
        super(owner, name, codeField);
        this.descField = descSpecField;
        this.specField = null;
    }

    public DescSpecField setDescField(String descField) {
        this.descField = descField;
        return this;
    }

    public DescSpecField setSpecField(String specField) {
        this.specField = specField;
        return this;
    }

    /**
     * With desc "Bolt" and spec "M6" this gives "Bolt M6". An empty spec gives "Bolt", an empty
     * desc gives " M6", and both empty give the code value.
     */
    @Override
    protected String formatText(String value) {
        DataRow row = current();
        if (row == null)
            return value;
        String desc = descField == null ? "" : row.getString(descField);
        String spec = specField == null ? "" : row.getString(specField);
        if (desc.isEmpty() && spec.isEmpty())
            return value;
        return spec.isEmpty() ? desc : desc + " " + spec;
    }
}
