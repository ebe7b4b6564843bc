/*
 * Renders a section whose heading holds the caption and, when a link with a name has been set up,
 * that link. Each child component then renders inside its own div.
 */
package site.diteng.common.my.forms.ui.parts;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.other.UrlMenu;

// A titled card of the page content with an optional link beside the title.
public class UISheetCard extends UIComponent {
    private String caption = "";
    private UrlMenu url;

    public UISheetCard(UIComponent owner) {
        super(owner);
    }

    public UISheetCard setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    /**
     * Creates the link on first call, so the heading shows a link only after a caller asks for it
     * and gives it a name.
     */
    public UrlMenu getUrl() {
        if (url == null)
            url = new UrlMenu(null);
        return url;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<section class='ui-sheet-card'><h4>%s", caption);
        if (url != null && url.getName() != null)
            url.output(html);
        html.print("</h4>");
        // Children are rendered here rather than through super.output, so that each one gets its
        // own div wrapper.
        for (UIComponent c : getComponents()) {
            html.print("<div>");
            c.output(html);
            html.print("</div>");
        }
        html.println("</section>");
    }
}
