package site.diteng.common.my.forms.ui;

import cn.cerc.mis.core.IForm;

// Page of the file and image upload screens.
public class Vine012Upload extends UICustomPage {

    public Vine012Upload(IForm form) {
        super(form);
        setBodyClass("upload");
    }
}
