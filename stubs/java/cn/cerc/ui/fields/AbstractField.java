// Stand-in for the outside framework cn.cerc.*: a field of a form (label and input) or a column of a list (cell text).
package cn.cerc.ui.fields;

import java.util.function.BiConsumer;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.DataSource;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import jakarta.servlet.http.HttpServletRequest;

public abstract class AbstractField extends UIComponent {
    protected String name;
    protected String field;
    protected String shortName;
    protected int width;
    protected String align;
    protected Boolean readonly;
    protected boolean hidden;
    protected boolean required;
    protected boolean showStar;
    protected boolean autofocus;
    protected String placeholder;
    protected String pattern;
    protected Dialog dialog;
    protected UIComponent mark;
    protected String onclick;
    protected String oninput;
    protected String role;
    protected String value;
    protected String inputType = "text";
    protected BiConsumer<DataRow, HtmlWriter> buildText;
    protected BiConsumer<DataRow, UrlRecord> buildUrl;
    protected Editor editor;

    public class Dialog {
        private final String name;
        private final String[] params;
        private String inputId;

        Dialog(String name, String[] params) {
            this.name = name;
            this.params = params;
        }

        public Dialog setInputId(String inputId) {
            this.inputId = inputId;
            return this;
        }

        // Script call, e.g. showProductDialog('code_,name_','12').
        public String script() {
            StringBuilder sb = new StringBuilder(name + "('" + (inputId != null ? inputId : dialogInputs()) + "'");
            for (String p : params)
                sb.append(",'").append(p).append("'");
            return sb.append(")").toString();
        }
    }

    public class Editor {
        private String onUpdate;
        // more fields of the row the input carries as data-<field> attributes
        private final java.util.List<String> dataField = new java.util.ArrayList<>();

        public java.util.List<String> getDataField() {
            return dataField;
        }

        public Editor setOnUpdate(String onUpdate) {
            this.onUpdate = onUpdate;
            return this;
        }
    }

    public AbstractField(UIComponent owner, String name, String field, int width) {
        super(owner);
        this.name = name;
        this.field = field;
        this.width = width;
    }

    public AbstractField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }

    public String getName() {
        return name;
    }

    public AbstractField setName(String name) {
        this.name = name;
        return this;
    }

    public String getField() {
        return field;
    }

    public AbstractField setField(String field) {
        this.field = field;
        return this;
    }

    @Override
    public String getId() {
        return super.getId() != null ? super.getId() : field;
    }

    public int getWidth() {
        return width;
    }

    public AbstractField setWidth(int width) {
        this.width = width;
        return this;
    }

    public String getShortName() {
        return shortName != null ? shortName : name;
    }

    public AbstractField setShortName(String shortName) {
        this.shortName = shortName;
        return this;
    }

    public String getAlign() {
        return align;
    }

    public AbstractField setAlign(String align) {
        this.align = align;
        return this;
    }

    public boolean isReadonly() {
        if (readonly != null)
            return readonly;
        DataSource ds = DataSource.of(getOwner());
        return ds != null && ds.isReadonly();
    }

    public AbstractField setReadonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    public boolean isHidden() {
        return hidden;
    }

    public AbstractField setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public AbstractField setRequired(boolean required) {
        this.required = required;
        return this;
    }

    public AbstractField setShowStar(boolean showStar) {
        this.showStar = showStar;
        return this;
    }

    public AbstractField setAutofocus(boolean autofocus) {
        this.autofocus = autofocus;
        return this;
    }

    public AbstractField setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public AbstractField setPattern(String pattern) {
        this.pattern = pattern;
        return this;
    }

    public AbstractField setDialog(String dialog, String... params) {
        this.dialog = dialog == null ? null : new Dialog(dialog, params);
        return this;
    }

    protected String dialogInputs() {
        return getId();
    }

    public Dialog getDialog() {
        return dialog;
    }

    public AbstractField setMark(String mark) {
        return setMark(new cn.cerc.ui.vcl.UIText().setText(escape(mark)));
    }

    public AbstractField setMark(UIComponent mark) {
        this.mark = mark;
        return this;
    }

    public AbstractField setHtmType(String inputType) {
        this.inputType = inputType;
        return this;
    }

    public AbstractField setOnclick(String onclick) {
        this.onclick = onclick;
        return this;
    }

    public AbstractField setOninput(String oninput) {
        this.oninput = oninput;
        return this;
    }

    public AbstractField setRole(String role) {
        this.role = role;
        return this;
    }

    public String getValue() {
        return value;
    }

    public AbstractField setValue(String value) {
        this.value = value;
        return this;
    }

    public AbstractField createText(BiConsumer<DataRow, HtmlWriter> buildText) {
        this.buildText = buildText;
        return this;
    }

    public AbstractField createUrl(BiConsumer<DataRow, UrlRecord> buildUrl) {
        this.buildUrl = buildUrl;
        return this;
    }

    public Editor getEditor() {
        if (editor == null)
            editor = new Editor();
        return editor;
    }

    public DataRow current() {
        DataSource ds = DataSource.of(getOwner());
        return ds == null ? null : ds.current();
    }

    // Raw value of this field in the current record, or the default value.
    public String getString() {
        DataRow row = current();
        if (row != null && field != null && row.getValue(field) != null)
            return row.getString(field);
        return value == null ? "" : value;
    }

    public String getString(String field) {
        DataRow row = current();
        return row == null ? "" : row.getString(field);
    }

    public double getDouble() {
        try {
            return Double.parseDouble(getString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getInt(int def) {
        try {
            return (int) Double.parseDouble(getString());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public String getHeadText() {
        return escape(getShortName()).replace("&lt;br/&gt;", "<br/>"); // a title may break its line
    }

    // Display text of a list cell for the current record, as HTML: services and pages put links and marks into
    // values (SvrECNChange's "opera" links, the "&nbsp;"-joined CheckRecord), so the value is not escaped.
    public String getText() {
        DataRow row = current();
        UrlRecord url = buildUrl != null && row != null ? new UrlRecord() : null;
        if (url != null) // the link is built first: it may set the column's text for this row
            buildUrl.accept(row, url);
        HtmlWriter html = new HtmlWriter();
        if (buildText != null && row != null)
            buildText.accept(row, html);
        else
            html.print(formatText(getString()));
        if (url != null && !url.getUrl().isEmpty()) { // no site: plain text
            String target = url.getTarget() != null ? " target=\"" + escape(url.getTarget()) + "\"" : "";
            String text = url.getName() != null ? escape(url.getName()) : html.toString();
            if (url.getHintMsg() != null) // the link asks before it goes
                target += " onclick=\"return confirm('" + escape(url.getHintMsg().replace("'", "\\'")) + "')\"";
            return String.format("<a href=\"%s\"%s>%s</a>", escape(url.getUrl()), target, text);
        }
        return html.toString();
    }

    protected String formatText(String value) {
        return value;
    }

    // One cell of a list: text, or an input when the column has an editor.
    public void outputCell(HtmlWriter html) {
        if ((editor != null || readonly != null) && !isReadonly()) {
            html.print("<input name=\"%s\" value=\"%s\"", escape(field), escape(getString()));
            if (editor != null && editor.onUpdate != null)
                html.print(" onchange=\"%s\"", escape(editor.onUpdate));
            if (editor != null)
                editor.dataField.forEach(f -> html.print(" data-%s=\"%s\"", f, escape(getString(f))));
            outputAttrs(html);
            html.print("/>");
        } else
            html.print(getText());
    }

    // A form line: label and editor.
    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        if (hidden) { // a hidden field's value is what createText writes, if it has one
            html.print("<input type=\"hidden\" name=\"%s\" id=\"%s\" value=\"%s\"/>", escape(field), escape(getId()),
                    buildText != null ? escape(getText()) : escape(getString()));
            return;
        }
        html.print("<div class=\"field\"");
        if (role != null)
            html.print(" role=\"%s\"", escape(role));
        html.print("><label for=\"%s\">%s%s</label>", escape(getId()), escape(name == null ? "" : name),
                showStar || required ? "<span class=\"star\">*</span>" : "");
        if (buildText != null)
            html.print("<span class=\"text\">%s</span>", getText());
        else
            outputEditor(html);
        // A field the page sets read-only (and a read-only code field) is filled by its picker only.
        if (dialog != null && (!isReadonly() || readonly != null || this instanceof CodeNameField))
            html.print("<span class=\"dialog\" onclick=\"%s\">…</span>", escape(dialog.script()));
        if (mark != null) {
            html.print("<div class=\"mark\">");
            mark.output(html);
            html.print("</div>");
        }
        html.print("</div>");
    }

    protected void outputEditor(HtmlWriter html) {
        html.print("<input type=\"%s\" id=\"%s\" name=\"%s\" value=\"%s\"", inputType, escape(getId()), escape(field),
                escape(getString()));
        outputAttrs(html);
        html.print("/>");
    }

    protected void outputAttrs(HtmlWriter html) {
        if (placeholder != null)
            html.print(" placeholder=\"%s\"", escape(placeholder));
        if (pattern != null)
            html.print(" pattern=\"%s\"", escape(pattern));
        if (onclick != null)
            html.print(" onclick=\"%s\"", escape(onclick));
        if (oninput != null)
            html.print(" oninput=\"%s\"", escape(oninput));
        if (required)
            html.print(" required");
        if (autofocus)
            html.print(" autofocus");
        if (isReadonly())
            html.print(" readonly");
    }

    // Reads this field's submitted value into the record.
    public void updateField(HttpServletRequest request, DataRow record) {
        String v = request.getParameter(field);
        if (v != null && field != null)
            record.setValue(field, v);
    }
}
