/*
 * Renders a footer with, in order, an optional select-all checkbox, the operation area, the links
 * added by addButton, and then any child components. isEmpty reports whether buttons, checkbox
 * target and operation area are all empty; child components are not counted.
 */
package site.diteng.common.my.forms.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;

// Page footer: optional "select all" box, an operation area and the buttons (links).
public class UIFooter extends UIComponent {
    /**
     * Each entry is {caption, url}; output uses index 1 as the href and index 0 as the link text.
     */
    private final List<String[]> buttons = new ArrayList<>();
    /**
     * It is created without an owner, so it is rendered only by the explicit call inside the
     * operation span, not as a child.
     */
    private final UIComponent operation = new UIComponent(null);
    private String checkAllTargetId;

    public UIFooter(UIComponent owner) {
        super(owner);
    }

    public UIFooter addButton(String caption, String url) {
        buttons.add(new String[] { caption, url });
        return this;
    }

    public void setCheckAllTargetId(String checkAllTargetId) {
        this.checkAllTargetId = checkAllTargetId;
    }

    public UIComponent getOperation() {
        return operation;
    }

    public boolean isEmpty() {
        return buttons.isEmpty() && checkAllTargetId == null && operation.toString().isEmpty();
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<footer class='ui-footer'>");
        if (checkAllTargetId != null)
            html.print("<label><input type='checkbox' onclick=\"checkAll(this,'%s')\"/>%s</label> ", checkAllTargetId,
                    Lang.as("全选"));
        html.print("<span class='operation'>");
        operation.output(html);
        html.print("</span>");
        for (String[] b : buttons)
            html.print("<a class='button' href=\"%s\">%s</a>", b[1], b[0]);
        // Child components come after the buttons, still inside the footer.
        super.output(html);
        html.println("</footer>");
    }
}
