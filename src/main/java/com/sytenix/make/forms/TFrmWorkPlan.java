/*
 * A form action that takes a comma-separated list of work plan numbers from the request. For each
 * one, it calls the local TAppTranBA.createByWorkPlan service and collects the returned
 * requisition numbers. It stores either a summary or an error message as msg in the user's form
 * buffer under redirectPage, then redirects there. Processing stops at the first failure, and the
 * numbers already created are kept in the message.
 */
package com.sytenix.make.forms;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Permission;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.sign.ManufactureServices;

// Work plans (派工单): re-creates their requisitions (BA) from the BOM, then goes back to the calling page.
@Permission("make.base.data")
@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class TFrmWorkPlan extends CustomForm {

    // wkNos (comma-separated) get one new draft requisition each; the result goes into redirectPage's msg
    public IPage searchBOMByProcess() {
        String wkNos = getRequest().getParameter("wkNos");
        String redirectPage = getRequest().getParameter("redirectPage");
        // Without both parameters there is no page to return to, so the message is shown on a
        // plain page instead.
        if (Utils.isEmpty(wkNos) || Utils.isEmpty(redirectPage))
            return new UICustomPage(this).setMessage(Lang.as("调用错误，派工单号及返回页面不允许为空！"));
        // The buffer is keyed by user and redirectPage, so the target page can read msg under the
        // same key. Try-with-resources closes it on every return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), redirectPage)) {
            List<String> tbNos = new ArrayList<>();
            for (String wkNo : wkNos.split(",")) {
                var svr = ManufactureServices.TAppTranBA.createByWorkPlan.callLocal(this, DataRow.of("WKNo_", wkNo));
                // On failure, msg is the service message, prefixed with any requisitions already
                // made. For example, plans A,B,C failing at C report the numbers for A and B
                // followed by C's error; the requisitions for A and B remain.
                if (svr.isFail(msg -> buff.setValue("msg", tbNos.isEmpty() ? msg
                        : String.format(Lang.as("已重新生成领料单 %s"), String.join(",", tbNos)) + "; " + msg)))
                    return new RedirectPage(this, redirectPage);
                tbNos.add(svr.dataOut().head().getString("TBNo_"));
            }
            buff.setValue("msg", String.format(Lang.as("已重新生成领料单 %s"), String.join(",", tbNos)));
            return new RedirectPage(this, redirectPage);
        }
    }
}
