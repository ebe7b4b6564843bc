package site.diteng.common.my.forms.ui;

import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.mvc.AbstractPage;
import site.diteng.common.my.services.MyOss;

// A link whose name carries a count badge (e.g. number of attached files).
public class NumBadgeItem extends UrlRecord {
    private final String id;
    private final int num;

    public NumBadgeItem(String id, int num) {
        this.id = id;
        this.num = num;
    }

    // Link to the attachment page of a document, with the number of its files.
    public static UrlRecord get(AbstractPage page, String name, String site, String tbNo) {
        int num = new MyOss(page.getForm()).getFileLinkList(tbNo, true).size();
        return new NumBadgeItem(site.replace('.', '_'), num).setSite(site).putParam("tbNo", tbNo).setName(name);
    }

    public UrlRecord addScriptCode(AbstractPage page) {
        return this;
    }

    @Override
    public String getName() {
        String name = super.getName();
        return num > 0 ? String.format("%s <span class='badge' id='%s'>%d</span>", name, id, num) : name;
    }
}
