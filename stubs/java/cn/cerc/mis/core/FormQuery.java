// Stand-in for the outside framework cn.cerc.*: runs another page's method ("Form.method") on this request; a redirect comes back as "redirect:<url>".
package cn.cerc.mis.core;

import java.lang.reflect.InvocationTargetException;

public class FormQuery {
    public static String call(IForm owner, String formId) throws Exception {
        int dot = formId.indexOf('.');
        String beanId = dot < 0 ? formId : formId.substring(0, dot);
        IForm form = (IForm) Application.getBean(owner, beanId);
        form.setRequest(owner.getRequest());
        form.setResponse(owner.getResponse());
        form.setId(beanId);
        Object result;
        try {
            result = form.getClass().getMethod(dot < 0 ? "execute" : formId.substring(dot + 1)).invoke(form);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ex ? ex : e;
        }
        if (result instanceof RedirectPage rp)
            return "redirect:" + rp.getUrl();
        return result instanceof IPage page ? page.execute() : (String) result;
    }
}
