package site.diteng.common.my.forms.ui;

import cn.cerc.mis.core.AbstractForm;

// Base of the program's forms: corp, user, session, device and method calls come from AbstractForm.
public abstract class CustomForm extends AbstractForm {

}
