/*
 * Shows, edits and deletes the custom exchange points (Integral_) and remark of one part. execute
 * confirms the part exists through the part info API, shows its code, class, name and spec, and
 * loads any saved points through the SvrSetPartPoint download service into a vertical form. When
 * the request carries an opera parameter, execute saves the posted values instead and redirects to
 * itself. execute and delete share the per-user FrmSetPartPoint buffer, through which a status
 * message survives one redirect and is then cleared.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.StringField;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.PdmServices;
import site.diteng.trade.api.ApiPartInfo;

@Webform(module = "Pdm", name = "商品兑换积分设置", group = MenuGroupEnum.基本设置)
@Permission(value = "base.product.manage")
@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class FrmSetPartPoint extends CustomForm {
    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSetPartPoint")) {
            // partCode and class1 are resolved through the page with this buffer. The redirects
            // below pass partCode again as a parameter.
            String partCode = page.getValue(buff, "partCode");
            String class1 = page.getValue(buff, "class1");

            // 检查商品代码的有效性
            DataSet dataOut = SpringBean.get(ApiPartInfo.class)
                    .download_PartInfo(this, DataRow.of("Code_", partCode));
            // If the part lookup fails, the page stops with a "does not exist" message and none of
            // the form is built.
            if (dataOut.isFail()) {
                page.setMessage(String.format(Lang.as("商品编号 %s不存在"), partCode));
                return page;
            }

            // 设定详细的页头说明
            UIToolbar toolbar = page.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("设置商品兑换积分"));
            section.addLine(Lang.as("当前料号：%s"), partCode);
            section.addLine(Lang.as("商品大类：%s"), class1);
            section.addLine(Lang.as("商品品名：%s"), dataOut.getString("Desc_"));
            section.addLine(Lang.as("商品规格：%s"), dataOut.getString("Spec_"));

            // 设定操作区的按钮
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.setCaption(Lang.as("操作"));
            // The delete link carries the part code as a parameter because delete reads it from
            // the request, not from the buffer.
            section2.addUrl().setName(Lang.as("删除自定义积分"))
                    .setSite("FrmSetPartPoint.delete")
                    .putParam("partCode", partCode);

            // 获取自定义信息
            LocalService svr = new LocalService(this, PdmServices.SvrSetPartPoint.download.id());
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("PartCode_", partCode);
            if (!svr.exec()) {
                page.setMessage(svr.message());
                return page;
            }

            // The download result sits in the head row. An empty head means no custom points are
            // saved yet.
            DataRow record = svr.dataOut().head();

            UIFormVertical form1 = page.createForm();
            form1.setAction("FrmSetPartPoint");

            // 设定页脚按钮
            UIFooter footer = page.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form1.getId()));

            new StringField(form1, Lang.as("商品编码"), "PartCode_").setHidden(true);
            form1.current().setValue("PartCode_", partCode);
            new StringField(form1, Lang.as("兑换积分"), "Integral_");
            new StringField(form1, Lang.as("备注"), "Remark_");

            // Saved values replace the defaults. Otherwise the form keeps only the part code, with
            // points and remark left blank.
            if (record.size() > 0) {
                form1.current().setValue("PartCode_", record.getString("PartCode_"));
                form1.current().setValue("Integral_", record.getString("Integral_"));
                form1.current().setValue("Remark_", record.getString("Remark_"));
            }

            // A non-empty opera parameter switches execute into save mode. In that case the
            // display built above is discarded, because save ends in either an error page or a
            // redirect.
            String submit = getRequest().getParameter("opera");
            if (!Utils.isEmpty(submit)) {
                LocalService saveSvr = new LocalService(this, PdmServices.SvrSetPartPoint.save.id());
                // The saved values come straight from the request parameters Integral_ and
                // Remark_, not from form1's row.
                String integral = getRequest().getParameter("Integral_");
                String remark = getRequest().getParameter("Remark_");
                DataRow headIn1 = saveSvr.dataIn().head();
                headIn1.setValue("PartCode_", partCode);
                headIn1.setValue("Integral_", integral);
                headIn1.setValue("Remark_", remark);

                if (!saveSvr.exec()) {
                    page.setMessage(saveSvr.message());
                    return page;
                }
                buff.setValue("msg", Lang.as("保存成功！"));
                // Redirecting after a successful save means a browser refresh reloads the page
                // instead of repeating the save. The message is left in the buffer for the next
                // execute.
                return new RedirectPage(this, "FrmSetPartPoint").put("partCode", partCode);
            }

            // 消息组件帮助
            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Deletes the part's custom points and redirects to execute with the part code; execute then
     * shows the result message.
     */
    public IPage delete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSetPartPoint")) {

            String partCode = getRequest().getParameter("partCode");
            LocalService svr = new LocalService(this, PdmServices.SvrSetPartPoint.delete.id());
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("PartCode_", partCode);
            // The success text is the default and is replaced by the service's message when the
            // call fails.
            String msg = Lang.as("删除成功");

            if (!svr.exec()) {
                msg = svr.message();
            }
            buff.setValue("msg", msg);
            return new RedirectPage(this, "FrmSetPartPoint").put("partCode", partCode);
        }
    }

    /**
     * Dispatches the requested function code through the base form's default handling.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
