package site.diteng.common.my.forms.ui;

import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.security.SecurityPolice;

// Base of the program's forms: corp, user, session, device and method calls come from AbstractForm.
public abstract class CustomForm extends AbstractForm {

    // the user holds every right ("*")
    public boolean isSuperUser() {
        return SecurityPolice.check(this, "*");
    }
}
