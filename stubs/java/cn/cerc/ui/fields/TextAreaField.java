// Stand-in for the outside framework cn.cerc.*: a multi-line text field.
package cn.cerc.ui.fields;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class TextAreaField extends AbstractField {
    private int rows = 3;

    public TextAreaField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public TextAreaField setRows(int rows) {
        this.rows = rows;
        return this;
    }

    @Override
    protected void outputEditor(HtmlWriter html) {
        html.print("<textarea id=\"%s\" name=\"%s\" rows=\"%d\"", escape(getId()), escape(field), rows);
        outputAttrs(html);
        html.print(">%s</textarea>", escape(getString()));
    }
}
