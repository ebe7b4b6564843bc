package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import com.sytenix.pdm.services.TAppBOM;
import java.util.function.Consumer;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.entity.WorkStepEntity;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;

@Webform(module = "TMake", name = "产品BOM表", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope("prototype")
public class TFrmBOM extends CustomForm implements ShoppingForm {

    /**
     * Lists production processes so the checked ones can be added to the current BOM's process
     * list; form2 posts them to bomHL2AppendBody.
     */
    public IPage selectProcCode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", Lang.as("产品BOM表"));
        header.addLeftMenu("TFrmBOM.modify", Lang.as("修改产品BOM表"));
        header.addLeftMenu("TFrmBOM.downloadBOMHL2", Lang.as("修改生产制程清单"));
        header.setPageTitle(Lang.as("选择生产制程"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkProcCode");
        footer.addButton(Lang.as("加入"), "javascript:submitForm('form2');");
        // This shares the buffer keyed TFrmBOM.modify, so a "msg" left by bomHL2AppendBody is
        // shown here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
                html.print("trPosition();");
            });

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmBOM.selectProcCode");
            StringField fdSearchText = new StringField(search, Lang.as("查询条件"), "SearchText_");
            fdSearchText.setAutofocus(true);
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            DataRow headIn = new DataRow();
            headIn.copyValues(search.current());
            headIn.setValue("Disable_", false);
            ServiceSign svr = PdmServices.TAppBOM.SearchBOMProcess.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("TFrmBOM.bomHL2AppendBody");

            DataGrid grid = jspPage.createGrid(form2, dataOut);
            AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
            // checkbox value format: code=procUP=makeUP=remark=deptCode
            fdSelect.createText((record, html) -> {
                String code = escapeHtml(record.getString("Code_"));
                double procUP = record.getDouble("ProcUP_");
                double makeUP = record.getDouble("MakeUP_");
                String remark = escapeHtml(record.getString("Remark_"));
                String deptCode = escapeHtml(record.getString("DeptCode_"));
                // Each field is escaped for the attribute, and the browser decodes the entities on
                // submit, so bomHL2AppendBody receives the raw text. The doubles print in Java's
                // default form, e.g. 1.5 or 0.0.
                html.print("<input type=\"checkbox\" name=\"chkProcCode\" id=\"%s\" value=\"%s=%s=%s=%s=%s\"/>", code,
                        code, procUP, makeUP, remark, deptCode);
            });

            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("制程代码"), "Code_", 6);
            col1.setShortName(Lang.as("代码"));
            StringField col2 = new StringField(grid, Lang.as("制程名称"), "Name_", 6);
            col2.setShortName(Lang.as("名称"));
            StringField col6 = new StringField(grid, Lang.as("部门名称"), "DeptName_", 6);
            AbstractField col3 = new DoubleField(grid, Lang.as("加工单价"), "ProcUP_", 4);
            AbstractField col4 = new DoubleField(grid, Lang.as("制费单价"), "MakeUP_", 4);
            AbstractField col5 = new StringField(grid, Lang.as("备注"), "Remark_", 12);
            // Only the phone layout groups the columns into lines.
            if (getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, it, col1, col2);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("添加生产制程到生产制程清单"));

            // A pending message is shown once and then cleared, so it does not reappear on the
            // next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Appends the checked processes as new lines of the BOM held in the buffer, then redirects
     * either to the process list or back to the selection page with a message.
     */
    public IPage bomHL2AppendBody() {
        JspPageDialog jspPage = new JspPageDialog(this);
        // This uses the same buffer as TFrmBOM.modify, which is where tbNo and BomType_ are read
        // from. The outcome is passed back through "msg" because the page is reached by redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            String[] procCodes = getRequest().getParameterValues("chkProcCode");

            // When no checkbox is ticked, the request has no chkProcCode parameter and
            // getParameterValues returns null.
            if (procCodes == null) {
                buff.setValue("msg", Lang.as("请先选择需要加入生产制程清单的生产制程！"));
                return new RedirectPage(this, "TFrmBOM.selectProcCode");
            }

            String tbNo = jspPage.getValue(buff, "tbNo");
            String bomType = jspPage.getValue(buff, "BomType_");

            ServiceSign svr1 = PdmServices.TAppBOM.DownloadBOMH_B.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmBOM.selectProcCode");
            }
            DataSet dataOut1 = svr1.dataOut();

            ServiceSign svr2 = PdmServices.TAppBOM.DownLoadBOMH_L2.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmBOM.selectProcCode");
            }

            DataSet dataOut2 = svr2.dataOut();
            DataSet dataIn = new DataSet();
            // dataIn starts as a copy of the existing lines plus the BOM head, so ModifyBOMH_L2
            // receives the old lines together with the appended ones.
            dataIn.appendDataSet(dataOut2);

            DataRow headIn = dataIn.head();
            headIn.copyValues(dataOut1.head());

            StringBuilder msg = new StringBuilder();
            for (String procCode : procCodes) {
                String[] arr = procCode.split("=");
                // A process code already listed under the same BomType_ is skipped and reported
                // rather than added a second time.
                if (dataOut2.locate("ProcCode_;BomType_", arr[0], bomType)) {
                    msg.append(String.format(Lang.as("生产制程代码 %s 已存在，不用重复增加！"), escapeHtml(arr[0])));
                } else {
                    dataIn.setRecNo(dataIn.size());
                    // The cursor is moved to the last row to read its It_, so the new line numbers
                    // on from it (last It_ 3 gives 4). With no rows the cursor is at eof and
                    // numbering starts at 1.
                    int it = dataIn.eof() ? 1 : dataIn.getInt("It_") + 1;

                    dataIn.append();
                    dataIn.setValue("ProcCode_", arr[0]);
                    dataIn.setValue("It_", it);
                    dataIn.setValue("BomType_", bomType);
                    dataIn.setValue("ProcUP_", arr[1]);
                    dataIn.setValue("MakeUP_", arr[2]);
                    // StandardTime_ is the sum of StdHour_ over the work steps of this process
                    // code, e.g. steps of 0.5 and 1.25 give 1.75; a code with no steps gives 0.
                    double total = EntityMany.open(this, WorkStepEntity.class,
                            (Consumer<SqlWhere>) where -> where.eq("ProcCode_", arr[0])).stream()
                            .mapToDouble(item -> item.getStdHour_()).sum();
                    dataIn.setValue("StandardTime_", total);

                    // String.split drops trailing empty strings, so an empty remark and
                    // department, as in "P01=1.5=0.0==", give only three elements; these length
                    // checks cover that.
                    dataIn.setValue("Remark_", arr.length > 3 ? arr[3] : "");
                    dataIn.setValue("DeptCode_", arr.length > 4 ? arr[4] : "");
                }
            }

            ServiceSign svr3 = PdmServices.TAppBOM.ModifyBOMH_L2.callLocal(this, dataIn);
            if (svr3.isFail()) {
                buff.setValue("msg", svr3.message());
                return new RedirectPage(this, "TFrmBOM.selectProcCode");
            }

            // The duplicate notices gathered above are appended to the success text, so skipped
            // codes are still reported after the redirect.
            buff.setValue("msg", Lang.as("添加成功！") + msg);
            return new RedirectPage(this, "TFrmBOM.downloadBOMHL2");
        }
    }

    // BOM批量更新材料
    public IPage batchUpdateBOMPart() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", Lang.as("产品BOM表"));
        header.setPageTitle(Lang.as("批次更新BOM材料"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("批次更新"), "javascript:submitForm('form2');");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOM.batchUpdateBOMPart")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmBOM.batchUpdateBOMPart");

            StringField fdOldPartCode = new StringField(search, Lang.as("旧料号"), "oldPartCode");
            fdOldPartCode.setRequired(true);
            fdOldPartCode.setDialog(DialogConfig.showProductDialog());
            fdOldPartCode.setPlaceholder(Lang.as("被替换料号"));

            StringField fdNewPartCode = new StringField(search, Lang.as("新料号"), "newPartCode");
            fdNewPartCode.setRequired(true);
            fdNewPartCode.setDialog(DialogConfig.showProductDialog());
            fdNewPartCode.setPlaceholder(Lang.as("替换料号（新料号）"));

            StringField fdSearchText = new StringField(search, Lang.as("商品查询"), "SearchText_");

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            String oldPartCode = fdOldPartCode.getString();
            String newPartCode = fdNewPartCode.getString();
            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");

            // Validation and the search run only on a submit or a paging request; a plain first
            // visit shows just the search form.
            if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                if ("".equals(oldPartCode)) {
                    jspPage.setMessage(Lang.as("被替换的料号不能为空，请输入需要被替换的料号！"));
                    return jspPage;
                } else if ("".equals(newPartCode)) {
                    jspPage.setMessage(Lang.as("替换料号不能为空，请输入替换料号！"));
                    return jspPage;
                } else if (oldPartCode.equals(newPartCode)) {
                    jspPage.setMessage(Lang.as("被替换的料号与替换料号不能相同！"));
                    return jspPage;
                }

                ServiceSign svr = PdmServices.TAppBOM.searchBOMHL1.callLocal(this,
                        DataRow.of("OldPartCode", oldPartCode, "SearchText_", fdSearchText.getString()));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                form2.setAction("TFrmBOM.updateBOMPart");

                DataGrid grid = jspPage.createGrid(form2, dataOut);
                AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
                fdSelect.createText((record, html) -> {
                    String tbNo = escapeHtml(record.getString("TBNo_"));
                    html.print("<input type=\"checkbox\" name=\"checkBoxName\" id=\"%s\" value=\"%s\"/>", tbNo, tbNo);
                });

                ItField it = new ItField(grid);
                TBNoField col1 = new TBNoField(grid, Lang.as("单据编号"), "TBNo_", "Status_");
                col1.setShortName("");
                col1.createUrl((record, url) -> {
                    url.setSite("TFrmBOM.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });

                DateField col2 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
                StringField col3 = new StringField(grid, Lang.as("适用产品"), "Products_", 12);
                CusField col4 = new CusField(grid, Lang.as("适用对象"), "CusCode_", "CusName");
                StringField col5 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                StringField col6 = new StringField(grid, Lang.as("版本编号"), "Ver_", 3);

                if (getClient().isPhone()) {
                    grid.addLine().addItem(fdSelect, it, col1);
                    grid.addLine().addItem(col2).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                    grid.addLine().addItem(col4, col6).setTable(true);
                    grid.addLine().addItem(col5).setTable(true);
                }
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("批次更新BOM使用材料"));
            section1.addLine(Lang.as("被替换的料号与替换料号不能相同！"));

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Replaces oldPartCode with newPartCode in each checked BOM and redirects back to the list
     * with a combined message.
     */
    public IPage updateBOMPart() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOM.batchUpdateBOMPart")) {
            // Both part codes come from the batchUpdateBOMPart buffer, i.e. the values of the last
            // search, not from form2.
            String oldPartCode = jspPage.getValue(buff, "oldPartCode");
            String newPartCode = jspPage.getValue(buff, "newPartCode");
            String[] tbNos = getRequest().getParameterValues("checkBoxName");

            if (tbNos == null || tbNos.length == 0) {
                buff.setValue("msg", Lang.as("请先选择需要批次替换材料的BOM表！"));
                // submit=true makes batchUpdateBOMPart rerun its search, so the list is shown
                // again together with the message.
                return new RedirectPage(this, "TFrmBOM.batchUpdateBOMPart?submit=true");
            } else {
                ServiceSign svr1 = StockServices.TAppPartStock.download.callLocal(this,
                        DataRow.of("Code_", newPartCode));
                if (svr1.isFail()) {
                    buff.setValue("msg", svr1.message());
                    return new RedirectPage(this, "TFrmBOM.batchUpdateBOMPart?submit=true");
                } else {
                    // An empty result means no product has the new code; otherwise the first row
                    // supplies the unit passed to each update.
                    if (svr1.dataOut().eof()) {
                        buff.setValue("msg",
                                String.format(Lang.as("不存在新料号 %s 这样的商品"), escapeHtml(newPartCode)));
                        return new RedirectPage(this, "TFrmBOM.batchUpdateBOMPart?submit=true");
                    } else {
                        String newUnit = svr1.dataOut().getString("Unit_");

                        StringBuilder msg = new StringBuilder();
                        // Each BOM is updated by its own call. A failure is recorded in the
                        // message and the loop goes on with the remaining BOMs.
                        for (String tbNo : tbNos) {
                            ServiceSign svr2 = PdmServices.TAppBOM.modifyBOMHL1.callLocal(this,
                                    DataRow.of("TBNo_", tbNo, "OldPartCode", oldPartCode, "NewPartCode",
                                            newPartCode, "NewUnit", newUnit));
                            if (svr2.isFail()) {
                                msg.append(svr2.message());
                            } else {
                                msg.append(String.format("BOM表 %s 使用材料 %s 已替换为 %s ！<br/>", escapeHtml(tbNo),
                                        escapeHtml(oldPartCode), escapeHtml(newPartCode)));
                            }
                        }
                        buff.setValue("msg", msg.toString());
                    }
                }
            }
        }
        return new RedirectPage(this, "TFrmBOM.batchUpdateBOMPart?submit=true");
    }

    /**
     * Null gives an empty string. "&" is replaced first so the entities added by the later
     * replacements are not escaped again.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
