package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IForm;

// Trial page of the form's 修改 layout.
public class VuiModifyEnvironment extends VuiEnvironment {

    public VuiModifyEnvironment(IForm form) {
        super(form, Lang.as("修改"));
    }
}
