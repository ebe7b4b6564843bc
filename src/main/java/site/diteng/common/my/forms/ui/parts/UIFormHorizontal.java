package site.diteng.common.my.forms.ui.parts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import jakarta.servlet.http.HttpServletRequest;

// Search form: fields side by side; with a buffer the typed values are remembered between visits.
public class UIFormHorizontal extends UIDataForm {
    private MemoryBuffer buffer;
    private UIComponent expender;
    private Tabs tabs;

    // Tabs above the search fields: clicking one sets the tab field and submits the search.
    public class Tabs extends UIComponent {
        private final Map<String, String> items;
        private String tabField = "searchTab";

        public Tabs(Map<String, String> items) {
            super(null);
            this.items = items;
        }

        public Tabs setTabField(String tabField) {
            this.tabField = tabField;
            return this;
        }

        @Override
        public void output(HtmlWriter html) {
            String value = current().getString(tabField);
            String id = UIFormHorizontal.this.getId();
            html.print("<div class='tabs'><input type='hidden' name='%s' value='%s'/>", tabField, escape(value));
            items.forEach((k, v) -> html.print(
                    "<a class='%s' href=\"javascript:document.getElementById('%s').elements['%s'].value='%s';submitForm('%s','search')\">%s</a>",
                    k.equals(value) ? "tab active" : "tab", id, tabField, k, id, v));
            html.print("</div>");
        }
    }

    public UIFormHorizontal(UIComponent owner) {
        super(owner);
        setCssClass("ui-form-horizontal");
    }

    public MemoryBuffer getBuffer() {
        return buffer;
    }

    public void setBuffer(MemoryBuffer buffer) {
        this.buffer = buffer;
    }

    public Tabs addTabs(Map<String, String> items) {
        tabs = new Tabs(items);
        return tabs;
    }

    public void clearTabs() {
        tabs = null;
    }

    // A side panel shown beside the search fields.
    public void setLevelSide(UIComponent side) {
        side.setOwner(this);
    }

    @Override
    public void beginOutput(HtmlWriter html) {
        super.beginOutput(html);
        if (tabs != null)
            tabs.output(html);
    }

    // Area for the fields shown on demand.
    public UIComponent getExpender() {
        if (expender == null)
            expender = new UIComponent(this).setRootLabel("div").setCssClass("expender");
        return expender;
    }

    // The pressed button (null when not submitted); with a buffer the values are kept in it, or read back from it.
    public ButtonField readAll() {
        String submitted = readRequest();
        HttpServletRequest request = getRequest();
        ButtonField result = request == null ? null : pressed(request);
        for (UIComponent c : getButtons().getComponents())
            if (result == null && submitted != null && c instanceof ButtonField b && submitted.equals(b.getData()))
                result = b;
        if (buffer == null)
            return result;
        DataRow row = current();
        List<AbstractField> list = fields(this, new ArrayList<>());
        // a link's submit=true carries none of the fields: the search runs on the remembered values
        boolean replay = submitted != null && list.stream()
                .noneMatch(f -> f.getField() != null && request.getParameter(f.getField()) != null);
        for (AbstractField field : list) {
            String code = field.getField();
            if (code == null)
                continue;
            if (submitted == null && request != null && request.getParameter(code) != null)
                field.updateField(request, row); // a link's parameter fills the search as a submit does
            if (submitted != null && !replay || request != null && request.getParameter(code) != null)
                buffer.setValue(code, row.getString(code));
            else if (!buffer.getString(code).isEmpty() && row.getString(code).isEmpty())
                row.setValue(code, buffer.getString(code));
        }
        return result;
    }
}
