package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncServiceData;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import com.sytenix.pdm.services.TAppBOM;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.task.QueueCallRequest;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SupField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.PdmServices;

@Webform(module = "TMake", name = "产品BOM表", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope("prototype")
@SuppressWarnings("unused")
public class TFrmBOM extends CustomForm implements ShoppingForm {

    /**
     * 选择上游供应商进行跨公司Bom同步
     */
    public IPage selectSup() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", Lang.as("产品BOM表"));
        header.setPageTitle(Lang.as("选择上游供应商"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("请先选择上游供应商再进行上游商品BOM同步"));

        // 查用户连接商
        ServiceSign svr = CrmServices.TAppCusShareBrand.GetSupList
                .callLocal(this, DataRow.of("Filter", true));
        // A failed lookup or an empty result returns before any grid is built.
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        if (dataOut.eof()) {
            jspPage.setMessage(Lang.as("很遗憾，您还没有与任何其它上游供应商通过系统联接！"));
            return jspPage;
        }
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        ItField it = new ItField(grid);
        SupField col1 = new SupField(grid, Lang.as("供应商名称"), "Code_", "Name_");
        StringField col2 = new StringField(grid, Lang.as("企业编号"), "VineCorp_", 4);
        StringField col3 = new StringField(grid, Lang.as("主责人员"), "Contact_", 6);
        StringField col4 = new StringField(grid, Lang.as("手机"), "Mobile_", 6);
        StringField col5 = new StringField(grid, Lang.as("电话"), "Tel1_", 6);
        OperaField opera = new OperaField(grid);
        opera.setShortName("");
        opera.setValue(Lang.as("选择"));
        opera.createUrl((row, url) -> {
            url.setSite("TFrmBOM.syncSupBOM");
            url.putParam("supCode", row.getString("Code_"));
            // Both values travel to syncSupBOM: supCode is used for the name lookup and supCorpNo
            // for the BOM query.
            url.putParam("supCorpNo", row.getString("VineCorp_"));
        });
        // Line layout is applied only on phones. Other clients show the columns in the order they
        // were created.
        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col1, opera);
            grid.addLine().addItem(col2, col3).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
        }
        return jspPage;
    }

    /**
     * 同步上游商品BOM到本公司
     */
    public IPage syncSupBOM() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", Lang.as("产品BOM表"));
        header.addLeftMenu("TFrmBOM.selectSup", Lang.as("选择上游供应商"));
        header.setPageTitle(Lang.as("商品BOM同步"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查询上游还未同步到本公司的产品BOM表"));
        UIFooter footer = jspPage.getFooter();
        // The footer "check all" toggles every checkBoxName row checkbox.
        footer.setCheckAllTargetId("checkBoxName");
        // Submits form2 to syncBOM with the checked TBNo_ values.
        footer.addButton(Lang.as("同步"), "javascript:submitForm('form2');");
        // This buffer key is shared with syncBOM, which leaves its result "msg" here and redirects
        // back, so this page shows and clears it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.syncSupBOM")) {
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
            });
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmBOM.syncSupBOM");
            BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
            String supCode = jspPage.getValue(buff, "supCode");
            String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
            String supCorpNo = jspPage.getValue(buff, "supCorpNo");
            StringField fdSupName = new StringField(search, Lang.as("上游供应商"), "SupName");
            fdSupName.setReadonly(true);
            // The supplier name comes from supCode, not from user input. It is written to both the
            // row and the buffer so the read-only field keeps showing it.
            search.current().setValue(fdSupName.getField(), supName);
            search.getBuffer().setValue(fdSupName.getField(), supName);
            
            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Defaults to the first day of the current month. It is set before search.readAll(),
            // so submitted values can replace it.
            search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().getDate());
            
            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Defaults to the last day of the current month.
            search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().getDate());
            
            StringField fdPartCode = new StringField(search, Lang.as("适用产品"), "PartCode_");
            fdPartCode.setAutofocus(true);
            StringField fdBrand = new StringField(search, Lang.as("商品品牌"), "Brand_");
            fdBrand.setDialog(DialogConfig.showBrandDialog());
            fdBrand.setPlaceholder(Lang.as("请点击获取品牌"));
            StringField fdPartClass = new StringField(search, Lang.as("商品类别"), "partClass");
            fdPartClass.setDialog("showProductClassDialog");
            fdPartClass.setPlaceholder(Lang.as("请点击选择获取大类"));
            fdPartClass.setReadonly(true);
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();
            // A class path such as "A->B" gives Class1_ = A and Class2_ = B; only the first three
            // levels are used. An empty selection still splits to one empty element, so Class1_ is
            // then set to an empty string.
            String[] partClass = fdPartClass.getString().split("->");
            // 查上游BOM
            DataRow headIn = new DataRow();
            headIn.setValue("SupCorpNo_", supCorpNo);
            // SupCorpNo_ is set before the search values are copied in, so a search field named
            // SupCorpNo_ would overwrite the chosen supplier.
            headIn.copyValues(search.current());
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }
            // Only the upstream BOMs not yet downloaded to this company are returned, so a synced
            // BOM drops out of this list.
            ServiceSign svr = PdmServices.TAppBOM.searchSupUnDownloadBOM
                    .callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setAction("TFrmBOM.syncBOM");
            form2.setId("form2");
            
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center")
                    .setShortName("");
            select.createText((row, html) -> {
                // Each row's value is its TBNo_, and the name checkBoxName must match the footer's
                // check-all target and the parameter that syncBOM reads.
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                        row.getString("TBNo_"));
            });
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("单据编号"), "TBNo_", 5);
            col1.setShortName("");
            DateField col2 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            StringField col3 = new StringField(grid, Lang.as("适用产品"), "Products_", 12);
            StringField col4 = new StringField(grid, Lang.as("适用客户"), "CusName", 5);
            StringField col5 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
            StringField col6 = new StringField(grid, Lang.as("版本编号"), "Ver_", 3);
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col3);
            }
            // The message is shown once and then cleared, so a refresh does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }
    
    /**
     * 转到FrmSendPrint页面打印所勾选的单据
     */
    public IPage sendPrint() {
        // The FrmSendPrint buffer carries the print command for the target page, and the TFrmBOM
        // buffer carries only the error message for the main list.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
                MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM")) {
            String[] checkBox = getRequest().getParameterValues("checkBoxName");
            if (checkBox == null || checkBox.length == 0) {
                buff1.setValue("msg", Lang.as("请先勾选需要打印的明细"));
                return new RedirectPage(this, "TFrmBOM");
            }
            String opera = getRequest().getParameter("opera");
            String printClassName = null;
            // Any other value, including a missing parameter, prints with TRptTranBOM2.
            if ("class1".equals(opera)) {
                printClassName = "TRptTranBOM";
            } else {
                printClassName = "TRptTranBOM2";
            }
            buff.setValue("command", "printFile");
            buff.setValue("printClassName", printClassName);
            buff.setValue("lastUrl", "TFrmBOM");
            StringBuilder tbNos = new StringBuilder();
            for (String s : checkBox) {
                tbNos.append(s).append(",");
            }
            // Drops the trailing comma: ["A1", "B2"] gives "A1,B2". checkBox is known to be
            // non-empty here, so the substring never goes negative.
            buff.setValue("tbNo", tbNos.toString().substring(0, tbNos.toString().length() - 1));
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * 提交后台去同步上游BOM到本公司
     */
    public IPage syncBOM() {
        JspPageDialog jspPage = new JspPageDialog(this);
        // The same buffer key as syncSupBOM, so supCorpNo chosen there is read here and the result
        // message is shown after the redirect back.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.syncSupBOM")) {
            String[] brands = getRequest().getParameterValues("checkBoxName");
            if (brands == null || brands.length == 0) {
                buff.setValue("msg", Lang.as("请先选择需要同步的单号！"));
                return new RedirectPage(this, "TFrmBOM.syncSupBOM");
            }
            String supCorpNo = jspPage.getValue(buff, "supCorpNo");
            AsyncServiceData app = new AsyncServiceData(this);
            app.setService(PdmServices.TAppTaskBOM.syncSupBOM);
            app.dataIn().head().setValue("SupCorpNo_", supCorpNo);
            DataSet dataIn = app.dataIn();
            // Each checked TBNo_ becomes one body row, and the head carries the single supplier
            // company for all of them.
            for (String brand : brands) {
                dataIn.append();
                dataIn.setValue("TBNo_", brand);
                dataIn.post();
            }
            app.setSubject(Lang.as("同步上游产品BOM"));
            // The sync runs later from the queue, so this request only reports that it was
            // submitted; the outcome arrives as a system message.
            SpringBean.get(QueueCallRequest.class).appendToLocal(app);
            buff.setValue("msg", Lang.as("您的同步申请已发送成功，服务器正在处理中，处理完成后，"
                    + "系统会发消息给您，谢谢！"));
            return new RedirectPage(this, "TFrmBOM.syncSupBOM");
        }
    }

    /**
     * 构建自定义列配置主页
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", Lang.as("生产管理"));
        page.addMenuPath("TFrmBOM", Lang.as("产品BOM表"));
        // Custom column settings built here belong to the TFrmBOM list page.
        page.setOwnerPage("TFrmBOM");
        page.setAction("TFrmBOM.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Sets the checked BOMs to Status_ 0 (the revoke action) one by one.
     */
    public IPage batchStatus0() {
        String[] chk = getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM")) {
            // Only a missing parameter is treated as "nothing selected".
            if (chk == null) {
                buff.setValue("msg", Lang.as("您未选中需撤销的BOM，请选中后再撤销！"));
                return new RedirectPage(this, "TFrmBOM");
            } else {
                String msg = "";
                for (String tbNo : chk) {
                    LocalService svr = new LocalService(this, PdmServices.TAppBOM.update_status.id());
                    svr.dataIn().head().setValue("TBNo_", tbNo);
                    svr.dataIn().head().setValue("Status_", 0);
                    // Stops at the first failure. Earlier numbers stay updated, and the message
                    // names only the failing one.
                    if (!svr.exec()) {
                        msg = tbNo + Lang.as("撤销失败，原因：") + svr.message();
                        break;
                    }
                }
                buff.setValue("msg", "".equals(msg) ? Lang.as("批次撤销完成！") : msg);
                return new RedirectPage(this, "TFrmBOM");
            }
        }
    }

    /**
     * Sets the checked BOMs to Status_ 1 (the activate action). It stops at the first failure like
     * batchStatus0.
     */
    public IPage batchStatus1() {
        String[] chk = getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM")) {
            if (chk == null) {
                buff.setValue("msg", Lang.as("您未选中需生效的BOM，请选中后再生效！"));
                return new RedirectPage(this, "TFrmBOM");
            } else {
                String msg = "";
                for (String tbNo : chk) {
                    LocalService svr = new LocalService(this, PdmServices.TAppBOM.update_status.id());
                    svr.dataIn().head().setValue("TBNo_", tbNo);
                    svr.dataIn().head().setValue("Status_", 1);
                    if (!svr.exec()) {
                        msg = tbNo + Lang.as("生效失败，原因：") + svr.message();
                        break;
                    }
                }
                buff.setValue("msg", "".equals(msg) ? Lang.as("批次生效完成！") : msg);
                return new RedirectPage(this, "TFrmBOM");
            }
        }
    }

    /**
     * Sets the checked BOMs to Status_ -1 (the void action). It stops at the first failure like
     * batchStatus0.
     */
    public IPage batchStatus3() {
        String[] chk = getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM")) {
            if (chk == null) {
                buff.setValue("msg", Lang.as("您未选中需作废的BOM，请选中后再作废！"));
                return new RedirectPage(this, "TFrmBOM");
            } else {
                String msg = "";
                for (String tbNo : chk) {
                    LocalService svr = new LocalService(this, PdmServices.TAppBOM.update_status.id());
                    svr.dataIn().head().setValue("TBNo_", tbNo);
                    svr.dataIn().head().setValue("Status_", -1);
                    if (!svr.exec()) {
                        msg = tbNo + Lang.as("作废失败，原因：") + svr.message();
                        break;
                    }
                }
                buff.setValue("msg", "".equals(msg) ? Lang.as("批次作废完成！") : msg);
                return new RedirectPage(this, "TFrmBOM");
            }
        }
    }

    /**
     * 新增BOM单头，成功后转到修改页面
     */
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM")) {
            // On failure the message is left for the main TFrmBOM page. On success the new TBNo_
            // opens straight into the modify page.
            ServiceSign svr = PdmServices.TAppBOM.AppendBOMH_B.callLocal(this);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmBOM");
            }
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "TFrmBOM.modify?tbNo=" + tbNo);
        }
    }
}
