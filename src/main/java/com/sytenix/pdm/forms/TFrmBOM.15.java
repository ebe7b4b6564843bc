package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.vcl.UIText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sytenix.pdm.entity.MaterialCalculate;
import com.sytenix.pdm.services.TAppBOM;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TMake", name = "产品BOM表", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope("prototype")
public class TFrmBOM extends CustomForm implements ShoppingForm {

    public IPage appendFormula() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", Lang.as("产品BOM表"));
        header.addLeftMenu("TFrmBOM.materialCal", Lang.as("材料用量计算维护（定制）"));
        header.setPageTitle(Lang.as("新增材料用量计算公式"));

        UIFormVertical form = new UIFormVertical(jspPage.getContent());
        form.setAction("TFrmBOM.appendFormula");
        form.setId("append");

        // 表单底部栏
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:" +
                String.format("submitForm('%s')", form.getId()));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("制造工艺代码是唯一的，请勿填写重复的代码。"));
        section.addLine(Lang.as("制造工艺名称 + 工艺类型是唯一的，请勿填写重复的类型名称。"));
        section.addLine(Lang.as("计算公式规则：L代表长，W代表宽，H代表高。"));
        section.addLine("例如：(长 + 宽) x 2 ÷ 1.2 => (L + W) * 2 / 1.2 ");

        StringField pdField = new StringField(form, Lang.as("制造工艺代码"), "code_");
        pdField.setPlaceholder(Lang.as("若为空，系统将自动生成"));

        AbstractField nameField = new StringField(form, Lang.as("制造工艺名称"), "name_").setPlaceholder(Lang.as("制程名称不允许为空"));
        nameField.setRequired(true);

        OptionField typeField = new OptionField(form, Lang.as("制造工艺类型"), "type_");
        typeField.setRequired(true);
        typeField.copyValues(MaterialCalculate.ProductTypeEnum.values());

        StringField fmField = new StringField(form, Lang.as("计算公式"), "formula_");
        fmField.setRequired(true);
        fmField.setPlaceholder(Lang.as("计算公式不允许为空"));

        form.readAll();

        String submit = getRequest().getParameter("opera");
        if (submit != null && !"".equals(submit)) {
            ServiceSign svr = PdmServices.TAppBOM.appendFormula.callLocal(this, form.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            jspPage.setMessage(String.format(Lang.as("计算公式【%s】添加成功！"), dataOut.getString("code_")));
            form.current().clear();
        }
        return jspPage;
    }

    public IPage modifyFormula() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", Lang.as("产品BOM表"));
        header.addLeftMenu("TFrmBOM.materialCal", Lang.as("材料用量计算维护（定制）"));
        header.setPageTitle(Lang.as("修改材料用量计算公式"));

        // 表单工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("制造工艺代码是唯一的，请勿填写重复的代码，若不填则系统自动生成"));
        section.addLine(Lang.as("制造工艺名称 + 工艺类型是唯一的，请勿填写重复的类型名称。"));
        section.addLine(Lang.as("计算公式规则：L代表长，W代表宽，H代表高。"));
        section.addLine("例如：(长 + 宽) x 2 ÷ 1.2 => (L + W) * 2 / 1.2 ");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.modifyFormula");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.materialCal")) {
            String uid = jspPage.getValue(buff, "UID_");
            if (Utils.isEmpty(uid)) {
                buff1.setValue("msg", Lang.as("缓存失效，请刷新页面！"));
                return new RedirectPage(this, "TFrmBOM.materialCal");
            }

            DataSet dataOut = PdmServices.TAppBOM.searchMaterialCal.callLocal(this, DataRow.of("UID_", uid)).elseThrow();

            UIFormVertical form = new UIFormVertical(jspPage.getContent());
            form.setAction("TFrmBOM.modifyFormula");
            form.setId("modify");
            form.current().copyValues(dataOut.current());

            // 表单底部栏
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), "javascript:" +
                    String.format("submitForm('%s')", form.getId()));

            // 表单工具栏
            UISheetUrl section1 = new UISheetUrl(toolbar);
            UrlRecord url1 = section1.addUrl();
            url1.setName(Lang.as("删除计算公式"));
            url1.setSite("TFrmBOM.deleteFormula");

            StringField pdField = new StringField(form, Lang.as("制造工艺代码"), "code_");
            pdField.setRequired(true);

            new StringField(form, Lang.as("制造工艺名称"), "name_");

            OptionField typeField = new OptionField(form, Lang.as("制造工艺类型"), "type_");
            typeField.setRequired(true);
            typeField.copyValues(MaterialCalculate.ProductTypeEnum.values());

            StringField fmField = new StringField(form, Lang.as("计算公式"), "formula_");
            fmField.setRequired(true);

            form.readAll();

            String submit = getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                form.current().setValue("UID_", dataOut.getInt("UID_"));
                ServiceSign svr = PdmServices.TAppBOM.modifyFormula.callLocal(this, form.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet data = svr.dataOut();
                buff.setValue("msg", Lang.as("修改成功"));
                buff.setValue("UID_", data.getString("UID_"));
                return new RedirectPage(this, "TFrmBOM.modifyFormula");
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    public IPage deleteFormula() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.modifyFormula");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.materialCal")) {
            String uid = jspPage.getValue(buff, "UID_");
            if (Utils.isEmpty(uid)) {
                jspPage.setMessage(Lang.as("制造工艺代码不允许为空"));
                return jspPage;
            }

            ServiceSign svr = PdmServices.TAppBOM.deleteFormula.callLocal(this, DataRow.of("UID_", uid));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmBOM.modifyFormula");
            }
            buff1.setValue("msg", Lang.as("删除成功"));
        }
        return new RedirectPage(this, "TFrmBOM.materialCal");
    }

    // 送打印队列
    public IPage sendPrint2() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.modify")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmBOM.modify?tbNo=%s", tbNo);

            String printClassName = getRequest().getParameter("printClassName");
            if (Utils.isEmpty(printClassName)) {
                buff1.setValue("msg", Lang.as("打印类别为空，请重新点击对应的打印链接进行打印"));
                return new RedirectPage(this, url);
            }

            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", printClassName);
            buff.setValue("tb", TBType.OM.name());
            buff.setValue("tableName", "BOMH");
            buff.setValue("lastUrl", url);

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("tbNo", tbNo);
            params.put("status", status);
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    // 送打印队列
    public IPage sendPrint3() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint")) {
            String code = getRequest().getParameter("code");
            buff.setValue("tbNo", code);
            buff.setValue("printClassName", "TRptTranBOM4");
            buff.setValue("lastUrl", "TFrmBOM.searchBooms");
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.modify");
             MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");

            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, String.format("TFrmBOM.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            if (Utils.isEmpty(tbNo) || "null".equals(tbNo)) {
                buffS.setValue("msg", Lang.as("单据编号为空，无法执行此操作，请重新点击单号进入"));
                return new RedirectPage(this, "TFrmBOM");
            }

            DataSet dataIn = new DataSet();
            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);

            // 启用工作流电子签名服务
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("TFrmBOM.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }

                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("TFrmBOM.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }

                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmBOM.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "TFrmBOM.modify?tbNo=" + tbNo);
        }
    }

    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        jspPage.addScriptCode(html -> html.print("$('header').hide();"));
        String tbNo = getRequest().getParameter("TBNo");
        if (tbNo != null && !"".equals(tbNo)) {
            ServiceSign svr = TradeServices.SvrMyWorkFlow.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataRow cdsTranH = svr.dataOut().head();
            if (cdsTranH.size() == 0) {
                jspPage.setMessage(Lang.as("暂无签核记录"));
                return jspPage;
            }

            UISheetLine section = new UISheetLine(jspPage.getContent());
            section.setCaption(Lang.as("签核信息"));

            UIComponent line1 = new UIComponent(section);
            new UIText(line1).setText(String.format(Lang.as("单据编号：%s"), encodeHtml(tbNo)));

            UIComponent line2 = new UIComponent(section);
            new UIText(line2).setText(String.format("%s", encodeHtml(cdsTranH.getString("Subject_"))));

            UIComponent line3 = new UIComponent(section);
            new UIText(line3).setText(String.format(Lang.as("备注：%s"), encodeHtml(cdsTranH.getString("Remark_"))));

            UIComponent line4 = new UIComponent(section);
            new UIText(line4).setText("<hr>" + Lang.as("签核记录："));
            new UIText(line4).setText(cdsTranH.getString("Remark"));
            new UIText(line4).setText("<hr>");
            return jspPage;
        } else {
            jspPage.setMessage(Lang.as("调用错误，必须传入单据编号！"));
            return jspPage;
        }
    }

    private static String encodeHtml(String text) {
        if (text == null)
            return null;
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

}
