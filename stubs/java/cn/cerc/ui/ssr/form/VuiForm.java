// Stand-in for the outside framework cn.cerc.*: a search or edit form made of blocks, bound to a record and a buffer.
package cn.cerc.ui.ssr.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.FormServlet;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.DataSource;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.core.SsrTemplate;
import jakarta.servlet.http.HttpServletRequest;

public class VuiForm extends UIComponent implements DataSource {
    private DataRow dataRow = new DataRow();
    private MemoryBuffer buffer;
    private final List<SsrBlock> blocks = new ArrayList<>();
    private final SsrTemplate template = new SsrTemplate();
    private final Set<String> columns = new LinkedHashSet<>();
    private final Map<String, Consumer<SsrBlock>> onGetHtml = new HashMap<>();
    private final UIComponent buttons = new UIComponent(null);
    private String submitName = "submit";
    private String submitValue = "search";
    private String searchTitle;

    public VuiForm(UIComponent owner) {
        super(owner);
        setId("form1");
        buttons.setOwner(this);
    }

    public VuiForm buffer(MemoryBuffer buffer) {
        this.buffer = buffer;
        return this;
    }

    public MemoryBuffer buffer() {
        return buffer;
    }

    public MemoryBuffer getBuffer() {
        return buffer;
    }

    public VuiForm dataRow(DataRow dataRow) {
        this.dataRow = dataRow;
        return this;
    }

    public DataRow dataRow() {
        return dataRow;
    }

    @Override
    public DataRow current() {
        return dataRow;
    }

    public VuiForm setRecord(DataRow dataRow) {
        return dataRow(dataRow);
    }

    public VuiForm strict(boolean strict) {
        return this;
    }

    public VuiForm templateId(String templateId) {
        return this;
    }

    public VuiForm loadConfig(IHandle handle) {
        return this;
    }

    public SsrFormStyleDefault defaultStyle() {
        return new SsrFormStyleDefault();
    }

    public <T extends SsrBlock> T addBlock(T block) {
        blocks.add(block);
        if (block.title() != null)
            template.items().put(block.title(), block);
        // a sent value is in the record once its block is added: a page may read it before readAll
        if (FormServlet.request() != null)
            block.readRequest(FormServlet.request(), dataRow);
        return block;
    }

    public SsrTemplate template() {
        return template;
    }

    public VuiForm addColumn(String... names) {
        columns.addAll(List.of(names));
        return this;
    }

    public VuiForm onGetHtml(String name, Consumer<SsrBlock> event) {
        onGetHtml.put(name, event);
        return this;
    }

    public VuiForm action(String action) {
        setCssProperty("action", action);
        return this;
    }

    public VuiForm setAction(String action) {
        return action(action);
    }

    @Override
    public VuiForm setId(String id) {
        super.setId(id);
        return this;
    }

    public VuiForm setSearchTitle(String searchTitle) {
        this.searchTitle = searchTitle;
        return this;
    }

    public VuiForm setRole(String role) {
        setCssProperty("role", role);
        return this;
    }

    public UIComponent getButtons() {
        return buttons;
    }

    // Reads the sent values into the record and the buffer; values not sent come from the buffer (a form
    // posted by its button or by submitForm also sends unchecked boxes as false). Returns whether submitName was sent.
    public boolean readAll(HttpServletRequest request, String submitName, String... submitValue) {
        this.submitName = submitName;
        if (submitValue.length > 0)
            this.submitValue = submitValue[0];
        boolean submitted = request.getParameter(submitName) != null;
        boolean posted = submitted || request.getParameter("opera") != null;
        for (SsrBlock block : blocks) {
            block.posted = posted;
            block.readRequest(request, dataRow);
            for (String f : block.fields()) {
                if (request.getParameter(f) != null || (posted && dataRow.getValue(f) != null)) {
                    if (buffer != null)
                        buffer.setValue(f, dataRow.getString(f));
                } else if (buffer != null && !dataRow.hasValue(f) && buffer.exists(f))
                    dataRow.setValue(f, buffer.getValue(f));
            }
        }
        if (posted)
            for (UIComponent c : getComponents())
                if (c instanceof AbstractField f)
                    f.updateField(request, dataRow);
        return submitted;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<form method=\"post\" class=\"vuiForm\"");
        outputPropertys(html);
        html.print(">");
        if (searchTitle != null)
            html.print("<div class=\"title\">%s</div>", escape(searchTitle));
        html.print("<ul>");
        List<SsrBlock> list = new ArrayList<>();
        for (String name : columns)
            if (template.items().containsKey(name))
                list.add(template.items().get(name));
        for (SsrBlock block : blocks)
            if (!list.contains(block))
                list.add(block);
        // The submit button goes after the fields.
        list.sort((a, b) -> Boolean.compare("submit".equals(a.kind()), "submit".equals(b.kind())));
        // A block gets its data from the onGetHtml event of its name in template().items().
        template.items().forEach((name, block) -> {
            if (onGetHtml.containsKey(name) && list.contains(block))
                onGetHtml.get(name).accept(block);
        });
        boolean hidden = false;
        for (SsrBlock block : list) {
            hidden |= block.display() == 0 && !"hidden".equals(block.kind());
            block.submitName = submitName;
            block.submitValue = submitValue;
            block.outputForm(html, dataRow);
        }
        if (hidden)
            html.print("<li class=\"more\"><a href=\"javascript:void(0)\" onclick=\"toggleMore(this)\">更多条件 ▾</a></li>");
        html.print("</ul>");
        for (UIComponent c : getComponents())
            if (c != buttons)
                c.output(html);
        if (!buttons.getComponents().isEmpty()) {
            html.print("<div class=\"buttons\">");
            buttons.output(html);
            html.print("</div>");
        }
        html.print("</form>");
    }
}
