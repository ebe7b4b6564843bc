package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;

import java.io.IOException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.custom.plugin.Plugin_TFrmBOM_modify;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.CustomModifyDocument;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.PdmServices;

@Permission("make.base.data")
@Component
@Scope("prototype")
@Webform(module = "TMake", name = "产品BOM表", group = MenuGroupEnum.基本设置)
public class TFrmBOM extends CustomForm implements ShoppingForm {

    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", Lang.as("产品BOM表"));
        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {
            @Override
            public void initScript(UIFormHorizontal search) {
                this.jspPage.addScriptFile("js/base/product/bom/TFrmBOM_modify-3.js");
                // The status read from the head drives the client script, so it must be set before
                // page_main runs.
                int status = search.current().getInt("Status_");
                this.jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                    html.println("clearNearHidden();");
                    html.println("trPosition();");
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });
            }

            @Override
            public void initHeadFields(UIFormHorizontal search) {
                StringField statusF = new StringField(search, Lang.as("单据状态"), "Status_");
                // Status_ is kept as a hidden field because the script reads it from the form.
                statusF.setHidden(true);

                StringField tbNo = new StringField(search, Lang.as("单据编号"), "TBNo_");
                tbNo.setReadonly(true);

                DateField tbDate = new DateField(search, Lang.as("单据日期"), "TBDate_");
                tbDate.setDialog(DialogConfig.showDateDialog());
                tbDate.setPlaceholder("yyyy-MM-dd")
                        .setPattern("\\d{4}-\\d{2}-\\d{2}")
                        .setRequired(true);

                CodeNameField cusField = new CodeNameField(search, Lang.as("适用对象"), "CusCode_");
                cusField.setNameField("CusName");
                // Read-only because the value must be picked through the dialog, which fills both
                // code and name.
                cusField.setReadonly(true);
                cusField.setDialog("showBOMObjDialog");
                cusField.setPlaceholder(Lang.as("点击选择获取对象"));

                new StringField(search, Lang.as("管理编号"), "ManageNo_");

                StringField verNo = new StringField(search, Lang.as("版本编号"), "Ver_");
                verNo.setReadonly(true);

                new StringField(search, Lang.as("备注"), "Remark_");

                UserField updateUser = new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName");
                updateUser.setReadonly(true);

                UserField appUser = new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName");
                appUser.setReadonly(true);

                new BooleanField(search,
                        Lang.as("更新商品基本档料品类别为制成品"), "UpdatePartLevel_");
            }

            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
                StringField item = new StringField(grid, Lang.as("序"), "It_", 2);
                item.setAlign("center");
                item.setShortName("");

                StringField partField = new StringField(grid, Lang.as("产品编码"), "PartCode_", 5);

                DescSpecField descSpec = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                descSpec.setShortName("");

                // The delete column and its links exist only at status 0; other statuses get a
                // read-only body.
                if (status == 0) {
                    grid.addComponent(fdDelete);
                    // Phone clients get the fields regrouped into lines; desktop uses the plain
                    // grid columns.
                    if (TFrmBOM.this.getClient().isPhone()) {
                        grid.addLine().addItem(item, partField, fdDelete);
                    }
                    // The It_ passed here is the value deleteBody_BOM looks up; it is the position
                    // number shown in the grid, which shifts after each delete.
                    fdDelete.createUrl((DataRow record, UrlRecord url) -> {
                        url.setSite(
                                String.format("javascript:deleteAlter('%s.deleteBody_BOM',%s)",
                                        getFormId(), record.getInt("It_")));
                    });
                } else {
                    if (TFrmBOM.this.getClient().isPhone()) {
                        grid.addLine().addItem(item, partField);
                    }
                }

                if (TFrmBOM.this.getClient().isPhone()) {
                    grid.addLine().addItem(descSpec).setTable(true);
                }
                // Returning null hands no delete field back to the caller.
                return null;
            }

            @Override
            public void initBottom(UIFooter footer, Integer status, DataSet dataSet) {
                String flowIt = getRequest().getParameter("flowIt");
                String tbNo = this.dataOut().head().getString("TBNo_");
                // New lines can be added only at status 0.
                if (status == 0) {
                    footer.addButton(Lang.as("增加"), "TFrmBOM.selectProduct?selectTag=BOM&tbNo=" + tbNo);
                }
                footer.addButton(Lang.as("材料清单"), "TFrmBOM.downloadBOMHL1?tbNo=" + tbNo);
                footer.addButton(Lang.as("制程清单"), "TFrmBOM.downloadBOMHL2?tbNo=" + tbNo);
                // Workflow buttons are shown only at status 2, and they post to the same check
                // endpoint as the remark dialog below.
                if (status == 2) {
                    WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, null, "TFrmBOM.check");
                }
            }

            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("维护产品BOM表"));
            }

            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                // Counts body lines, not quantities.
                new StrongItem(section).setName(Lang.as("商品合计"))
                        .setValue((double) dataOut.size());
            }

            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
                String tbNo = dataOut.head().getString("TBNo_");
                UISheetUrl section = new UISheetUrl(toolbar);
                {
                    UrlRecord urlRecord = section.addUrl();
                    urlRecord.setName(Lang.as("复制此BOM表为新BOM表"));
                    urlRecord.setSite("javascript:copyBOM('%s')", tbNo);
                }
                {
                    UrlRecord urlRecord = section.addUrl();
                    urlRecord.setName(Lang.as("复制BOM产生多个新的BOM"));
                    urlRecord.setSite("TFrmBOM.multipleBOM");
                    urlRecord.putParam("bomNo", dataOut.head().getString("TBNo_"));
                }

                int status = dataOut.head().getInt("Status_");
                if (status == 2) {
                    UrlRecord urlRecord = section.addUrl();
                    urlRecord.setName(Lang.as("查看签核记录"));
                    urlRecord.setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
                }
            }

            @Override
            public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {
                UrlRecord url = section.addUrl();
                url.setName(Lang.as("导出BOM表")).setSite("TFrmBOM.exportDetail").putParam("tbNo", tbNo);
            }

            @Override
            public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
                String status = head.getString("Status_");

                PassportRecord passport = new PassportRecord(this, "make.base.data");
                // Print links appear only for status "1", or when the make.base.data passport
                // check reports finished.
                if ("1".equals(status) || passport.isFinish()) {
                    UrlRecord urlRecord = section.addUrl();
                    urlRecord.setName(Lang.as("打印BOM表"));
                    urlRecord.setSite("TFrmBOM.exportPdf");
                    urlRecord.putParam("tbNo", tbNo);
                    urlRecord.setTarget("_blank");

                    section.addUrl().setSite("TFrmBOM.sendPrint2")
                            .setName(Lang.as("打印单据"))
                            .putParam("service", this.getServiceDownload())
                            .putParam("key", getServiceDownloadExportKey())
                            .putParam("tbNo", tbNo)
                            .putParam("status", String.valueOf(status))
                            .putParam("class", "TExportTranOM")
                            .putParam("printClassName", "TRptTranBOM3");

                    // The plugin may add its own links, but only inside this branch, so it is
                    // skipped when printing is not offered.
                    PluginFactory.getPlugin(this, Plugin_TFrmBOM_modify.class)
                            .ifPresent(item -> item.modify_addSheetUrl(this, section));
                }
            }

            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
                DataRow head = dataOut.head();
                String tbNo = head.getString("TBNo_");
                int status = head.getInt("Status_");
                // Keeps the shopping list in step with the document: while status is 0 it holds
                // the line count under this number, any other status removes the entry.
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                if (status == 0) {
                    shop.write(TBType.OM, tbNo, dataOut.size());
                } else {
                    shop.delete(TBType.OM, tbNo);
                }
                // BomType_ is cleared on every refresh, so a value set elsewhere does not carry
                // over to the next request for this form.
                buff.setValue("BomType_", "");
            }
        };
        // These service names must match the ones deleteBody_BOM calls directly, or the two paths
        // load and save different data.
        build.setFormId("TFrmBOM");
        build.setFormName(Lang.as("产品BOM表"));
        build.setServiceDownload("TAppBOM.DownloadBOMH_B");
        build.setServiceModify("TAppBOM.ModifyBOMH_B");
        build.setServiceUpdateStatus("TAppBOM.update_status");
        build.setServiceWorkFlowStatus("TAppBOM.updateFlowH_B");
        build.execute();

        // 签核备注 start
        jspPage.appendContent(html -> {
            // Hidden by default; the ids checkRemark and checkMsg are read by the check script, so
            // renaming them breaks submission.
            html.println("<div id='checkRemarkHtml' style='display: none;'>");
            html.println("<div style='margin-top: 2em;'>");
            html.println("签核备注：<input id='checkRemark' name='checkRemark'");
            html.println("placeholder='在此输入签核备注' />");
            html.println("</div>");
            html.println("<div style='margin: 1.5em;'>");
            html.println("<p style='color:red;' id='checkMsg'></p>");
            html.println("<button onclick='submitCheck(\"TFrmBOM.check\")'>确认</button>");
            html.println("</div>");
            html.println("</div>");
        });
        // 签核备注 end
        return jspPage;
    }

    public IPage deleteBody_BOM() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOM.modify")) {
            // The document number comes from the modify form's user buffer, not the request, so
            // this only works after TFrmBOM.modify has stored tbNo for the same user.
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");
            // The body is reloaded from the service rather than taken from the page, so unsaved
            // edits on the page are not part of what gets saved below.
            ServiceSign svr = PdmServices.TAppBOM.DownloadBOMH_B.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
                rm.setResult(false);
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr.dataOut();
            if (dataOut.locate("It_", it)) {
                // The whole document is saved back after the edit, so the line is removed only in
                // memory here; if no line has the posted It_, nothing is deleted but the lines are
                // still renumbered and saved.
                dataOut.delete();
            }
            // renumber the remaining lines
            dataOut.first();
            while (dataOut.fetch()) {
                dataOut.setValue("It_", dataOut.recNo());
            }
            ServiceSign svr2 = PdmServices.TAppBOM.ModifyBOMH_B
                    .callLocal(this, dataOut);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
            }
        }
        rm.setResult(true);
        getResponse().getWriter().print(rm);
        return null;
    }

    public IPage copyBOM() {
        String copyTBNo = getRequest().getParameter("copyTBNo");
        String partCode = getRequest().getParameter("partCode");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOM.modify")) {
            // Copies the BOM given by copyTBNo for the given part code; the new number comes back
            // in the result head.
            ServiceSign svr = PdmServices.TAppBOM.AppendBOM
                    .callLocal(this, DataRow.of("TBNo_", copyTBNo, "PartCode_", partCode));
            if (svr.isFail()) {
                // The message goes through the modify form's buffer because the response is a
                // redirect, not a page.
                buff.setValue("msg", svr.message());
                // On failure the redirect carries no tbNo, so the modify page opens without the
                // copied document.
                return new RedirectPage(this, "TFrmBOM.modify");
            }
            String newTBNo = svr.dataOut().head().getString("TBNo_");
            buff.setValue("msg", String.format(Lang.as("新BOM表 %s 复制完成！"), newTBNo));
            return new RedirectPage(this, "TFrmBOM.modify?tbNo=" + newTBNo);
        }
    }
}
