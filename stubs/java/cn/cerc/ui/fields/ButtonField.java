// Stand-in for the outside framework cn.cerc.*: a submit button of a form; readAll tells which one was pressed.
package cn.cerc.ui.fields;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class ButtonField extends AbstractField {
    private String data;
    private String type = "submit";
    private String cssClassPhone;

    public ButtonField(UIComponent owner, String name, String field, String data) {
        super(owner, name, field);
        this.data = data;
    }

    public ButtonField(UIComponent owner, String name, String field) {
        this(owner, name, field, "");
    }

    public ButtonField() {
        this(null, null, null);
    }

    public String getData() {
        return data;
    }

    public ButtonField setData(String data) {
        this.data = data;
        return this;
    }

    @Override
    public ButtonField setName(String name) {
        super.setName(name);
        return this;
    }

    @Override
    public ButtonField setId(String id) {
        super.setId(id);
        if (field == null)
            field = id;
        return this;
    }

    public ButtonField setType(String type) {
        this.type = type;
        return this;
    }

    @Override
    public ButtonField setOnclick(String onclick) {
        super.setOnclick(onclick);
        return this;
    }

    public ButtonField setCSSClass_phone(String cssClass) {
        this.cssClassPhone = cssClass;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<button type=\"%s\"", type);
        if (field != null)
            html.print(" name=\"%s\" value=\"%s\"", escape(field), escape(data));
        if (super.getId() != null)
            html.print(" id=\"%s\"", escape(super.getId()));
        if (cssClassPhone != null)
            html.print(" class=\"%s\"", escape(cssClassPhone));
        if (onclick != null)
            html.print(" onclick=\"%s\"", escape(onclick));
        html.print(">%s</button>", escape(name));
    }
}
