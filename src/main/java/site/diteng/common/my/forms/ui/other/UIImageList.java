/*
 * Renders a heading and one figure per added image, in add order, with a delete-link caption on
 * each image that was given a delete URL.
 */
package site.diteng.common.my.forms.ui.other;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;

// A titled row of images, each with its delete link.
public class UIImageList extends UIComponent {
    private final String title;
    /**
     * Each entry is {imageUrl, deleteUrl}; deleteUrl is null when the one-argument add was used.
     */
    private final List<String[]> images = new ArrayList<>();

    public UIImageList(UIComponent owner, String title) {
        super(owner);
        this.title = title;
    }

    public UIImageList add(String imageUrl, String deleteUrl) {
        images.add(new String[] { imageUrl, deleteUrl });
        return this;
    }

    public UIImageList add(String imageUrl) {
        return add(imageUrl, null);
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class='ui-image-list'><h4>%s</h4>", title);
        for (String[] img : images) {
            html.print("<figure><img src=\"%s\"/>", escape(img[0]));
            // A null delete URL leaves the figure without a caption, so an image added with
            // add(url) shows no delete link.
            if (img[1] != null)
                html.print("<figcaption><a href=\"%s\">%s</a></figcaption>", escape(img[1]), Lang.as("删除"));
            html.print("</figure>");
        }
        html.println("</div>");
    }
}
