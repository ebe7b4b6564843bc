// Stand-in for the outside framework cn.cerc.*: an HTML form (post) with hidden inputs; submitForm('id', value) in static/ui.js submits it.
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIForm extends UIComponent {
    private final java.util.Map<String, String> hiddens = new java.util.LinkedHashMap<>();

    public UIForm(UIComponent owner) {
        super(owner);
        setRootLabel("form");
        setCssProperty("method", "post");
    }

    @Override
    public UIForm setId(String id) {
        super.setId(id);
        return this;
    }

    public UIForm setAction(String action) {
        setCssProperty("action", action);
        return this;
    }

    public UIForm setEnctype(String enctype) {
        setCssProperty("enctype", enctype);
        return this;
    }

    public UIForm setRole(String role) {
        setCssProperty("role", role);
        return this;
    }

    public UIForm addHidden(String name, String value) {
        hiddens.put(name, value);
        return this;
    }

    @Override
    public void beginOutput(HtmlWriter html) {
        super.beginOutput(html);
        hiddens.forEach((k, v) -> html.print("<input type=\"hidden\" name=\"%s\" id=\"%s\" value=\"%s\"/>", escape(k),
                escape(k), escape(v)));
    }
}
