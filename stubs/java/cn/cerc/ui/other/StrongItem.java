// Stand-in for the outside framework cn.cerc.*: a name with a bold value (totals lines).
package cn.cerc.ui.other;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Utils;
import cn.cerc.ui.core.UIComponent;

public class StrongItem extends UIComponent {
    private String name;
    private Object value;

    public StrongItem(UIComponent owner) {
        super(owner);
    }

    public StrongItem setName(String name) {
        this.name = name;
        return this;
    }

    public StrongItem setValue(Object value) {
        this.value = value;
        return this;
    }

    @Override
    public StrongItem setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        // a sum of doubles shows as the list's number columns show their decimal(18,4) values
        Object v = value instanceof Double d ? DataRow.asString(Utils.roundTo(d, -4)) : value;
        html.print("<span class=\"strong\">%s：<strong%s>%s</strong></span> ", escape(name),
                getId() != null ? " id=\"" + escape(getId()) + "\"" : "", escape(v));
    }
}
