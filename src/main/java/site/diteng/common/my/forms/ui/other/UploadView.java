/*
 * A data form set to multipart encoding that holds a memory buffer for its caller and prints an
 * optional tip after the form; readAll exposes the inherited request reading.
 */
package site.diteng.common.my.forms.ui.other;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import site.diteng.common.my.forms.ui.parts.UIDataForm;

// File upload form (multipart) with an optional tip line.
public class UploadView extends UIDataForm {
    private final MemoryBuffer buffer;
    private String tips;

    public UploadView(UIComponent owner, MemoryBuffer buffer) {
        super(owner);
        this.buffer = buffer;
        setEnctype("multipart/form-data");
    }

    public MemoryBuffer getBuffer() {
        return buffer;
    }

    public UploadView setTips(String tips) {
        this.tips = tips;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        // The tip is printed after the whole form's output, so it sits below the form.
        super.output(html);
        if (tips != null)
            html.print("<p class='tips'>%s</p>", tips);
    }

    public String readAll() {
        // Returns the submitted action, or null when no request is reachable, and copies submitted
        // values into the record.
        return readRequest();
    }
}
