/*
 * Form field that edits an address as three inputs. The area path is bound to the field's own
 * column, and two more inputs are bound to the detail and "lon,lat" columns of the same record.
 * Rendering and request update walk the same pair of extra column names.
 */
package site.diteng.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import jakarta.servlet.http.HttpServletRequest;

// Address field: area path (levels joined with "\"), detail address and "lon,lat" position, three inputs.
public class SelectAddressField extends AbstractField {
    private final String detailField;
    private final String lonlatField;

    /**
     * departField becomes the field's own column. detailField and lonlatField also serve as the id
     * and request parameter name of their inputs.
     */
    public SelectAddressField(UIComponent owner, String name, String departField, String detailField,
            String lonlatField) {
        super(owner, name, departField);
        this.detailField = detailField;
        this.lonlatField = lonlatField;
    }

    @Override
    protected void outputEditor(HtmlWriter html) {
        // current() may be null; the two extra inputs then render with empty values.
        DataRow row = current();
        html.print("<input id=\"%s\" name=\"%s\" value=\"%s\" placeholder=\"%s\"/>", escape(getId()), escape(field),
                escape(getString()), Lang.as("省\\市\\区"));
        // Only the detail input gets a translated placeholder; the position input shows the
        // literal text lon,lat.
        for (String f : new String[] { detailField, lonlatField })
            html.print("<input id=\"%s\" name=\"%s\" value=\"%s\" placeholder=\"%s\"%s/>", escape(f), escape(f),
                    escape(row == null ? "" : row.getString(f)), f.equals(detailField) ? Lang.as("详细地址") : "lon,lat",
                    isReadonly() ? " readonly" : "");
    }

    @Override
    public void updateField(HttpServletRequest request, DataRow record) {
        // The parent writes the area column first. An extra column is then set only when its
        // parameter was posted, so a request without those inputs leaves the stored values as they
        // are.
        super.updateField(request, record);
        for (String f : new String[] { detailField, lonlatField })
            if (request.getParameter(f) != null)
                record.setValue(f, request.getParameter(f));
    }
}
