package site.diteng.common.my.forms.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.DataSource;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.vcl.UIForm;
import jakarta.servlet.http.HttpServletRequest;
import site.diteng.common.my.forms.ui.UICustomPage;

// Form over one record: its fields show the record's values and readAll() reads the submitted values back.
public class UIDataForm extends UIForm implements DataSource {
    private DataRow record = new DataRow();
    private final UIComponent buttons = new UIComponent(null).setRootLabel("div").setCssClass("buttons");
    private String searchTitle;

    public UIDataForm(UIComponent owner) {
        super(owner);
        UICustomPage page = page();
        setId("uiform" + (page == null ? Integer.toHexString(hashCode()) : page.nextFormNo()));
    }

    @Override
    public DataRow current() {
        return record;
    }

    public UIDataForm setRecord(DataRow record) {
        this.record = record;
        return this;
    }

    public UIComponent getButtons() {
        return buttons;
    }

    public UIDataForm setSearchTitle(String searchTitle) {
        this.searchTitle = searchTitle;
        return this;
    }

    private UICustomPage page() {
        for (UIComponent c = this; c != null; c = c.getOwner())
            if (c instanceof UICustomPage.UIDocument doc)
                return doc.getPage();
        return null;
    }

    protected HttpServletRequest getRequest() {
        UICustomPage page = page();
        return page == null ? null : page.getForm().getRequest();
    }

    // The pressed button (null when none): its field param carries its data value.
    protected ButtonField pressed(HttpServletRequest request) {
        for (UIComponent c : buttons.getComponents())
            if (c instanceof ButtonField b && b.getData() != null && b.getData().equals(request.getParameter(b.getField())))
                return b;
        return null;
    }

    // What was submitted (pressed button's value, else the opera value submitForm sends), null when not submitted;
    // a submitted form's values are copied into the record.
    protected String readRequest() {
        HttpServletRequest request = getRequest();
        if (request == null)
            return null;
        ButtonField button = pressed(request);
        String result = button != null ? button.getData() : request.getParameter("opera");
        if (result == null)
            result = request.getParameter("submit");
        // on first display only the hidden and read-only fields the record lacks take the query values they carry
        // back on submit
        boolean all = result != null && !result.isEmpty();
        for (AbstractField f : fields(this, new ArrayList<>()))
            if (!(f instanceof ButtonField) && (all || (f.isHidden() || f.isReadonly()) && !record.exists(f.getField())))
                f.updateField(request, record);
        return result;
    }

    // the fields inside owner, at any depth
    protected static List<AbstractField> fields(UIComponent owner, List<AbstractField> list) {
        for (UIComponent c : owner.getComponents()) {
            if (c instanceof AbstractField f)
                list.add(f);
            fields(c, list);
        }
        return list;
    }

    @Override
    public void beginOutput(HtmlWriter html) {
        super.beginOutput(html);
        if (searchTitle != null)
            html.print("<div class='search-title'>%s</div>", searchTitle);
    }

    @Override
    public void endOutput(HtmlWriter html) {
        buttons.output(html);
        super.endOutput(html);
    }
}
