// Stand-in for the outside framework cn.cerc.*: base of every HTML piece, renders itself and its children.
package cn.cerc.ui.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.HtmlWriter;

public class UIComponent {
    private UIComponent owner;
    private final List<UIComponent> components = new ArrayList<>();
    private final Map<String, Object> props = new LinkedHashMap<>();
    private String id;
    private String rootLabel;
    private boolean visible = true;

    public UIComponent(UIComponent owner) {
        setOwner(owner);
    }

    public UIComponent setOwner(UIComponent owner) {
        if (this.owner != null)
            this.owner.components.remove(this);
        this.owner = owner;
        if (owner != null)
            owner.addComponent(this);
        return this;
    }

    public UIComponent getOwner() {
        return owner;
    }

    public void addComponent(UIComponent child) {
        if (!components.contains(child))
            components.add(child);
        child.owner = this;
    }

    public void remove(UIComponent child) {
        components.remove(child);
    }

    public List<UIComponent> getComponents() {
        return components;
    }

    public String getId() {
        return id;
    }

    public UIComponent setId(String id) {
        this.id = id;
        return this;
    }

    public String getRootLabel() {
        return rootLabel;
    }

    public UIComponent setRootLabel(String rootLabel) {
        this.rootLabel = rootLabel;
        return this;
    }

    public UIComponent setCssClass(String cssClass) {
        return setCssProperty("class", cssClass);
    }

    public UIComponent setCssStyle(String style) {
        return setCssProperty("style", style);
    }

    public UIComponent setCssProperty(String key, Object value) {
        if (value == null)
            props.remove(key);
        else
            props.put(key, value);
        return this;
    }

    public boolean isVisible() {
        return visible;
    }

    public UIComponent setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public void output(HtmlWriter html) {
        if (!visible)
            return;
        beginOutput(html);
        for (UIComponent child : new ArrayList<>(components))
            child.output(html);
        endOutput(html);
    }

    public void beginOutput(HtmlWriter html) {
        if (rootLabel == null)
            return;
        html.print("<" + rootLabel);
        outputPropertys(html);
        html.print(">");
    }

    public void outputPropertys(HtmlWriter html) {
        if (id != null)
            html.print(" id=\"" + escape(id) + "\"");
        props.forEach((k, v) -> {
            if (v instanceof Boolean b) {
                if (b)
                    html.print(" " + k);
            } else
                html.print(" " + k + "=\"" + escape(v.toString()) + "\"");
        });
    }

    public void endOutput(HtmlWriter html) {
        if (rootLabel != null)
            html.print("</" + rootLabel + ">");
    }

    @Override
    public String toString() {
        HtmlWriter html = new HtmlWriter();
        output(html);
        return html.toString();
    }

    public static String escape(Object text) {
        if (text == null)
            return "";
        return text.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
