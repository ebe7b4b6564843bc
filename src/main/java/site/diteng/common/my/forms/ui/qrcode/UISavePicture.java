/*
 * Renders a button whose inline script finds the first img inside the element matching the
 * selector and downloads its src as a PNG named after the picture name. The defaults are the whole
 * body and "picture".
 */
package site.diteng.common.my.forms.ui.qrcode;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;

// Button saving the first image inside the selected element as a file named by the picture name.
public class UISavePicture extends UIComponent {
    private String pictureName = "picture";
    private String selector = "body";

    public UISavePicture(UIComponent owner) {
        super(owner);
    }

    public UISavePicture setPictureName(String pictureName) {
        this.pictureName = pictureName;
        return this;
    }

    public UISavePicture setSelector(String selector) {
        this.selector = selector;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        // Selector and name are escaped before going into the script. The browser saves the file
        // as the name plus .png, e.g. "order" saves as order.png.
        html.print("<button type='button' onclick=\"var i=document.querySelector('%s img');var a=document.createElement('a');"
                + "a.href=i.src;a.download='%s.png';a.click();\">%s</button>", escape(selector), escape(pictureName),
                Lang.as("保存图片"));
    }
}
