package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IForm;

// Trial page of the form's 导出 layout.
public class VuiXlsEnvironment extends VuiEnvironment {

    public VuiXlsEnvironment(IForm form) {
        super(form, Lang.as("导出"));
    }
}
