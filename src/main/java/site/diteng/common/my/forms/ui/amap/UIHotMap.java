/*
 * Renders a box showing a centre position and an empty list. At construction it registers page
 * script that fetches the data URL and appends each entry of the JSON's list, or of data.list, as
 * one list item holding that entry's JSON text.
 */
package site.diteng.common.my.forms.ui.amap;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;
import site.diteng.common.my.forms.ui.UICustomPage;

// Positions read as JSON ({list:[…]}) from a page of the form, listed around a centre position (no map service here).
public class UIHotMap extends UIComponent {
    private final String dataUrl;
    private String position = "";

    public UIHotMap(UICustomPage page, UIComponent owner, String dataUrl) {
        super(owner);
        this.dataUrl = dataUrl;
        // Missing list keys fall back to an empty array, so a response without a list adds no
        // items.
        page.addScriptCode(html -> html.println(
                "fetch('%s').then(r => r.json()).then(d => { var ul = document.getElementById('hotMapList');"
                        + " (d.list || (d.data && d.data.list) || []).forEach(p => { var li = document.createElement('li');"
                        + " li.textContent = JSON.stringify(p); ul.appendChild(li); }); });",
                dataUrl));
    }

    public UIHotMap setPosition(String position) {
        this.position = position;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        // The position is read only here, so setPosition must be called before output; it is
        // escaped.
        html.print("<div class='ui-hotmap' data-url=\"%s\"><p>%s %s</p><ul id='hotMapList'></ul></div>", escape(dataUrl),
                Lang.as("中心位置"), escape(position));
    }
}
