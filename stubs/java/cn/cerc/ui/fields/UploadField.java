// Stand-in for the outside framework cn.cerc.*: a file upload input.
package cn.cerc.ui.fields;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UploadField extends AbstractField {
    private boolean multiple;

    public UploadField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public UploadField(UIComponent owner, String name, Enum<?> field) {
        this(owner, name, field.name());
    }

    public UploadField setMultiple(boolean multiple) {
        this.multiple = multiple;
        return this;
    }

    @Override
    protected void outputEditor(HtmlWriter html) {
        html.print("<input type=\"file\" id=\"%s\" name=\"%s\"%s/>", escape(getId()), escape(field),
                multiple ? " multiple" : "");
    }
}
