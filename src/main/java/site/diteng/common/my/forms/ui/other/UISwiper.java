/*
 * Renders the added images as a horizontally scrolling strip with snap points. Optionally it adds
 * a pair of buttons, placed right after the strip, that scroll it 300 pixels either way.
 */
package site.diteng.common.my.forms.ui.other;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

// Image slides scrolled sideways, optionally with previous/next buttons.
public class UISwiper extends UIComponent {
    private final List<String> images = new ArrayList<>();
    private boolean button;

    public UISwiper(UIComponent owner) {
        super(owner);
    }

    public UISwiper addImage(String url) {
        images.add(url);
        return this;
    }

    public UISwiper showButton() {
        button = true;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class='ui-swiper' style='display:flex;overflow-x:auto;scroll-snap-type:x mandatory'>");
        for (String img : images)
            html.print("<img style='scroll-snap-align:start;max-width:100%%' src=\"%s\"/>", escape(img));
        html.print("</div>");
        // The buttons find the strip as their container's previous sibling, so nothing may be
        // printed between the two divs.
        if (button)
            html.print("<div class='ui-swiper-buttons'><button type='button' onclick=\"this.parentNode.previousSibling.scrollBy(-300,0)\">&lt;</button>"
                    + "<button type='button' onclick=\"this.parentNode.previousSibling.scrollBy(300,0)\">&gt;</button></div>");
    }
}
