// Stand-in for the outside framework cn.cerc.*: base of the HTML pages a form returns (message, buffered request values).
package cn.cerc.ui.mvc;

import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;

public abstract class AbstractPage extends UIComponent implements IPage {
    private final IForm form;

    public AbstractPage(IForm form) {
        super(null);
        this.form = form;
    }

    @Override
    public IForm getForm() {
        return form;
    }

    public abstract AbstractPage setMessage(String message);

    // The request value of key when sent (kept in the buffer), otherwise the buffered one.
    public String getValue(MemoryBuffer buff, String key) {
        String value = form.getRequest().getParameter(key);
        if (value != null) {
            buff.setValue(key, value);
            return value;
        }
        return buff.getString(key);
    }
}
