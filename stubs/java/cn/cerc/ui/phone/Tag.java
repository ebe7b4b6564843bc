// Stand-in for the outside framework cn.cerc.*: a plain HTML element of the phone blocks (input, button, image) with the attributes callers set.
package cn.cerc.ui.phone;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class Tag extends UIComponent {
    private String text;

    public Tag(UIComponent owner, String tag) {
        super(owner);
        setRootLabel(tag);
    }

    public Tag setText(String text) {
        this.text = text;
        return this;
    }

    public Tag setName(String name) {
        return attr("name", name);
    }

    public Tag setValue(String value) {
        return attr("value", value);
    }

    public Tag setType(String type) {
        return attr("type", type);
    }

    public Tag setPlaceholder(String placeholder) {
        return attr("placeholder", placeholder);
    }

    public Tag setAutofocus(boolean autofocus) {
        return attr("autofocus", autofocus);
    }

    public Tag setOnclick(String onclick) {
        return attr("onclick", onclick);
    }

    public Tag setOninput(String oninput) {
        return attr("oninput", oninput);
    }

    public Tag setSrc(String src) {
        return attr("src", src);
    }

    @Override
    public Tag setId(String id) {
        super.setId(id);
        return this;
    }

    private Tag attr(String key, Object value) {
        setCssProperty(key, value);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        if (text != null)
            html.print(text);
        if (!"input".equals(getRootLabel()) && !"img".equals(getRootLabel()))
            endOutput(html);
    }
}
