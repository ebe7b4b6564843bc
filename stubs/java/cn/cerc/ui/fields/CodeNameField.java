// Stand-in for the outside framework cn.cerc.*: a code field with its name shown beside it (code in a hidden input).
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import jakarta.servlet.http.HttpServletRequest;

public class CodeNameField extends AbstractField {
    private String nameField;

    public CodeNameField(UIComponent owner, String name, String field) {
        super(owner, name, field);
        nameField = field + "_name";
    }

    public CodeNameField(UIComponent owner, String name, String field, int width) {
        this(owner, name, field);
        this.width = width;
    }

    public String getNameField() {
        return nameField;
    }

    public CodeNameField setNameField(String nameField) {
        this.nameField = nameField;
        return this;
    }

    @Override
    protected String dialogInputs() {
        return getId() + "," + getId() + "_name";
    }

    @Override
    public String getText() {
        var row = current();
        if (buildText == null && buildUrl == null && row != null && row.hasValue(nameField))
            return row.getString(nameField);
        return super.getText();
    }

    @Override
    protected void outputEditor(HtmlWriter html) {
        var row = current();
        String text = row == null ? "" : row.getString(nameField);
        html.print("<input type=\"hidden\" id=\"%s\" name=\"%s\" value=\"%s\"/>", escape(getId()), escape(field),
                escape(getString()));
        html.print("<input type=\"text\" id=\"%s\" name=\"%s\" value=\"%s\"", escape(getId() + "_name"),
                escape(nameField), escape(text.isEmpty() ? getString() : text));
        outputAttrs(html);
        html.print("/>");
    }

    @Override
    public void updateField(HttpServletRequest request, DataRow record) {
        super.updateField(request, record);
        if (request.getParameter(nameField) != null)
            record.setValue(nameField, request.getParameter(nameField));
    }
}
