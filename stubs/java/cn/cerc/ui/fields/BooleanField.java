// Stand-in for the outside framework cn.cerc.*: a yes/no field (check box) or column (true/false text).
package cn.cerc.ui.fields;

import java.util.function.Supplier;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import jakarta.servlet.http.HttpServletRequest;

public class BooleanField extends AbstractField {
    private String trueText = "是";
    private String falseText = "否";
    private boolean checkedAll;
    private Supplier<String> customValue;

    public BooleanField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public BooleanField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public BooleanField setBooleanText(String trueText, String falseText) {
        this.trueText = trueText;
        this.falseText = falseText;
        return this;
    }

    public BooleanField setFalseText(String falseText) {
        this.falseText = falseText;
        return this;
    }

    // A check-all box in the list head.
    public BooleanField allowCheckedAll(boolean checkedAll) {
        this.checkedAll = checkedAll;
        return this;
    }

    // Value a list check box submits for its row.
    public BooleanField setCustomValue(Supplier<String> customValue) {
        this.customValue = customValue;
        return this;
    }

    @Override
    public String getHeadText() {
        if (!checkedAll)
            return super.getHeadText();
        return String.format("<input type=\"checkbox\" onclick=\"checkAll(this,'%s')\"/>%s", escape(field),
                escape(getShortName()));
    }

    @Override
    public void outputCell(HtmlWriter html) {
        if (isReadonly() || buildText != null)
            html.print(getText());
        else
            html.print("<input type=\"checkbox\" name=\"%s\" value=\"%s\"%s/>", escape(field),
                    escape(customValue != null ? customValue.get() : "1"), getBoolean() ? " checked" : "");
    }

    public boolean getBoolean() {
        String v = getString();
        return "true".equalsIgnoreCase(v) || "1".equals(v) || "on".equals(v);
    }

    @Override
    protected String formatText(String value) {
        return getBoolean() ? trueText : falseText;
    }

    @Override
    protected void outputEditor(HtmlWriter html) {
        html.print("<input type=\"checkbox\" id=\"%s\" name=\"%s\" value=\"1\"%s%s%s/>", escape(getId()),
                escape(field), getBoolean() ? " checked" : "", isReadonly() ? " disabled" : "",
                onclick != null ? " onclick=\"" + escape(onclick) + "\"" : "");
    }

    // An unticked box clears a true value; over no value it adds none, so it is no search criterion.
    @Override
    public void updateField(HttpServletRequest request, DataRow record) {
        if (!isReadonly() && (request.getParameter(field) != null || record.getBoolean(field)))
            record.setValue(field, request.getParameter(field) != null);
    }
}
