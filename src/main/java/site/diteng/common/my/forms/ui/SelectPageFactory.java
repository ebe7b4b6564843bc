package site.diteng.common.my.forms.ui;

import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IForm;

// Gets a picker page bean by its id and hands it the calling form's request, response and session.
public class SelectPageFactory {

    public static SelectPage get(IForm form, String beanId) {
        SelectPage page = Application.getBean(form, beanId);
        page.setRequest(form.getRequest());
        page.setResponse(form.getResponse());
        page.setId(beanId);
        return page;
    }
}
