// Stand-in for the outside framework cn.cerc.*: a form line that shows or hides the lines after it.
package cn.cerc.ui.fields;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class ExpendField extends AbstractField {

    public ExpendField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    // A link that shows or hides the form lines after it.
    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"field expend\"><a href=\"javascript:void(0)\" onclick=\"toggleExpend(this)\">%s ▾</a></div>",
                escape(name));
    }
}
