/*
 * Collects a caption, text lines and links in the order they are added, then renders them as a
 * section with a heading and a list, followed by any child components. The shown subclasses only
 * supply the caption.
 */
package site.diteng.common.my.forms.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

// A titled box of the tool bar: text lines, links and any child components.
public abstract class UISheet extends UIComponent {
    /**
     * Holds Strings and UrlRecords mixed, in insertion order. Output tells them apart by type, so
     * anything that is not a UrlRecord is printed as a text line.
     */
    private final List<Object> items = new ArrayList<>();
    private String caption;
    /**
     * When true, output skips the text lines but still prints the links.
     */
    private boolean hideDocument;

    public UISheet(UIComponent owner, String caption) {
        super(owner);
        this.caption = caption;
    }

    public UISheet setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    public UISheet addLine(String text) {
        items.add(text);
        return this;
    }

    /**
     * Formats at once and stores the result, e.g. addLine("%d rows", 3) stores "3 rows".
     */
    public UISheet addLine(String format, Object... args) {
        items.add(String.format(format, args));
        return this;
    }

    /**
     * Returns the new record so the caller fills in its name and address afterwards. Output reads
     * it only at render time, so later edits still show.
     */
    public UrlRecord addUrl() {
        UrlRecord url = new UrlRecord();
        items.add(url);
        return url;
    }

    public UrlRecord addUrl(UrlRecord url) {
        items.add(url);
        return url;
    }

    public void setHideDocument(boolean hideDocument) {
        this.hideDocument = hideDocument;
    }

    @Override
    public void output(HtmlWriter html) {
        // The simple class name becomes a CSS class, e.g. a UISheetHelp renders with class
        // 'ui-sheet UISheetHelp'.
        html.print("<section class='ui-sheet %s'><h4>%s</h4><ul>", getClass().getSimpleName(), caption);
        for (Object item : items) {
            // A link gets its target and confirm attributes only when those values are non-null;
            // otherwise empty strings leave them out.
            if (item instanceof UrlRecord url)
                html.print("<li><a href=\"%s\"%s%s>%s</a></li>", url.getUrl(),
                        url.getTarget() == null ? "" : " target='" + url.getTarget() + "'",
                        url.getHintMsg() == null ? "" : " onclick=\"return confirm('" + url.getHintMsg() + "')\"",
                        url.getName());
            else if (!hideDocument)
                html.print("<li>%s</li>", item);
        }
        html.print("</ul>");
        // Child components render after the list, inside the same section.
        super.output(html);
        html.println("</section>");
    }
}
