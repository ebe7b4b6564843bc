/*
 * Wraps its child components in an aside element, so the sheets added to it render one after
 * another inside the tool bar.
 */
package site.diteng.common.my.forms.ui.parts;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

// Right-hand tool bar holding the help, link and export sheets.
public class UIToolbar extends UIComponent {

    public UIToolbar(UIComponent owner) {
        super(owner);
    }

    /**
     * Returns the first UISheetHelp among the children; when there is none, it builds a new one
     * owned by this tool bar.
     */
    public UISheetHelp getSheetHelp() {
        for (UIComponent c : getComponents())
            if (c instanceof UISheetHelp help)
                return help;
        return new UISheetHelp(this);
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<aside class='ui-toolbar'>");
        super.output(html);
        html.println("</aside>");
    }
}
