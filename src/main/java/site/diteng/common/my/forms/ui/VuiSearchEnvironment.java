package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IForm;

// Trial page of the form's 查询 layout.
public class VuiSearchEnvironment extends VuiEnvironment {

    public VuiSearchEnvironment(IForm form) {
        super(form, Lang.as("查询"));
    }
}
