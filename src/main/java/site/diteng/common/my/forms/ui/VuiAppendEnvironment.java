package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IForm;

// Trial page of the form's 新增 layout.
public class VuiAppendEnvironment extends VuiEnvironment {

    public VuiAppendEnvironment(IForm form) {
        super(form, Lang.as("新增"));
    }
}
