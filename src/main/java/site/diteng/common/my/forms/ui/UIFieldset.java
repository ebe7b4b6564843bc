/*
 * Renders a fieldset element whose legend carries the title; components passed to addLine are
 * reparented into it, so they are output as its children.
 */
package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

// A fieldset with a legend; addLine puts a component in it.
public class UIFieldset extends UIComponent {
    private String title = "";

    public UIFieldset(UIComponent owner) {
        super(owner);
        setRootLabel("fieldset");
    }

    public UIFieldset setTitle(String title) {
        this.title = title;
        return this;
    }

    public UIFieldset addLine(UIComponent line) {
        // Reparenting is all addLine does; the line is output as one of this fieldset's children,
        // not by this method.
        line.setOwner(this);
        return this;
    }

    @Override
    public void beginOutput(HtmlWriter html) {
        // The legend must follow the opening tag, so super.beginOutput has to run first.
        super.beginOutput(html);
        html.print("<legend>%s</legend>", title);
    }
}
