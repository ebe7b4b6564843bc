package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import com.sytenix.pdm.services.TAppBOM;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIDialogForm;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.PdmServices;

@Webform(module = "TMake", name = "产品BOM表", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope("prototype")
public class TFrmBOM extends CustomForm implements ShoppingForm {

    /**
     * Saves the header of the BOM order kept in the "TFrmBOM.modify" buffer, then the edited
     * process detail rows. Each failure prints the message straight to the response and returns
     * null, so only success goes through JsonPage.
     */
    public IPage saveProcessData() throws IOException {
        ResultMessage rm = new ResultMessage();
        // 获取表体数据
        var val = getRequest().getParameter("data");
        // 读取表体数据
        DataSet dataSet = new DataSet();
        // The posted "data" JSON carries the header (It_, UpdatePartLevel_) and one body row per
        // detail line, keyed by it_.
        dataSet.setJson(val);
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify");
        try {
            String tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
            // 下载 bom 单头数据
            var svr1 = PdmServices.TAppBOM.DownLoadBOMH_L2.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            // 取出原单序
            int it = buff.getInt("it");
            // 判断单序有无修改
            int newIt = dataSet.head().getInt("It_");
            if (newIt <= 0) {
                rm.setMessage(Lang.as("单序不能小于等于0"));
                getResponse().getWriter().print(rm);
                return null;
            }
            // The duplicate check runs only when the number changed, because locating the
            // unchanged number would find the row itself.
            if (it != newIt) {
                if (dataOut.locate("It_", newIt)) {
                    rm.setMessage(Lang.as("此单序已存在，无法保存！"));
                    getResponse().getWriter().print(rm);
                    return null;
                }
            }
            // 更新单头数据
            if (dataOut.locate("It_", it)) {
                dataOut.copyRecord(dataSet.head());
            }
            // 设置是否更新阶层
            dataOut.head().setValue("UpdatePartLevel_", dataSet.head().getBoolean("UpdatePartLevel_"));
            var svr2 = PdmServices.TAppBOM.ModifyBOMH_L2.callLocal(this, dataOut);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            // 下载工序明细
            var svr = PdmServices.SvrProcessDetail.download.callLocal(this,
                    DataRow.of("tb_no_", tbNo, "proc_code_", buff.getString("procCode")));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut2 = svr.dataOut();
            // Only these columns are taken from the client. Every other detail column keeps the
            // value that was downloaded.
            var fields = new String[]{"name_", "ori_up_", "remark_"};
            // Any posted it_ that the download lacks stops the loop before SvrProcessDetail.modify
            // is called, so no detail row is written.
            while (dataSet.fetch()) {
                if (!dataOut2.locate("it_", dataSet.getInt("it_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("it_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut2.copyRecord(dataSet.current(), fields);
            }
            var svr3 = PdmServices.SvrProcessDetail.modify.callLocal(this, dataOut2);
            if (svr3.isFail()) {
                rm.setMessage(svr3.message());
                getResponse().getWriter().print(rm);
                return null;
            } else {
                rm.setMessage(Lang.as("保存成功"));
                rm.setResult(true);
                rm.setData("reload");
            }
        } finally {
            // The buffer is closed on every path, including the early null returns.
            buff.close();
        }
        return new JsonPage(this).setData(rm);
    }

    /**
     * Deletes one detail row chosen by the "it" request parameter. Both success and failure are
     * printed directly and return null.
     */
    public IPage deleteBodyProcessDetail() throws IOException {
        ResultMessage rm = new ResultMessage();
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify");
        try {
            String tbNo = buff.getString("tbNo");
            String procCode = buff.getString("procCode");
            String it = getRequest().getParameter("it");
            // 下载工序明细
            var svr = PdmServices.SvrProcessDetail.download.callLocal(this,
                    DataRow.of("tb_no_", tbNo, "proc_code_", procCode));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr.dataOut();
            // If no row has that number, the unchanged set is still sent to modify and "删除成功" is
            // reported.
            if (dataOut.locate("it_", it)) {
                dataOut.delete();
            }
            var svr2 = PdmServices.SvrProcessDetail.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
                getResponse().getWriter().print(rm);
                return null;
            } else {
                rm.setMessage(Lang.as("删除成功"));
                rm.setResult(true);
                rm.setData("reload");
                getResponse().getWriter().print(rm);
                return null;
            }
        } finally {
            buff.close();
        }
    }

    /**
     * Appends a blank detail row and redirects back to the body page. Outcome messages travel
     * through the buffer's "msg" key, not the response.
     */
    public IPage appendProcessDetail() {
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify");
        try {
            String tbNo = buff.getString("tbNo");
            String procCode = buff.getString("procCode");
            // 下载工序明细
            var svr = PdmServices.SvrProcessDetail.download.callLocal(this,
                    DataRow.of("tb_no_", tbNo, "proc_code_", procCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmBOM.modifyBOMHL2Body");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.append();
            dataOut.setValue("tb_no_", tbNo);
            dataOut.setValue("proc_code_", procCode);
            // The new row is numbered from its record position. For example, with 3 downloaded
            // rows the appended row has recNo 4, so it_ = 4.
            dataOut.setValue("it_", dataOut.recNo());
            dataOut.setValue("name_", "");
            dataOut.setValue("ori_up_", 0);
            dataOut.setValue("remark_", "");
            var svr2 = PdmServices.SvrProcessDetail.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmBOM.modifyBOMHL2Body");
            } else {
                buff.setValue("msg", Lang.as("添加成功"));
                return new RedirectPage(this, "TFrmBOM.modifyBOMHL2Body");
            }
        } finally {
            buff.close();
        }
    }

    /**
     * Creates an empty BOM order and adds partCode as its first material. Two buffers are used:
     * errors go to "TFrmBOM" for the list page, and the new order number and success message go to
     * "TFrmBOM.modify" for the edit page.
     */
    public IPage createBom() {
        String partCode = getRequest().getParameter("partCode");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM");
                MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            // 创建 bom 单
            var svr = PdmServices.TAppBOM.AppendBOMH_B.callLocal(this);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmBOM");
            }
            // 取得新建的 bom 单号
            String tbNo = svr.dataOut().head().getString("TBNo_");
            // 显示单号
            buff2.setValue("tbNo", tbNo);
            // 选中页面
            buff2.setValue("selectTag", "BOM");
            // 保存入内存
            buff2.post();
            JspPageDialog page = new JspPageDialog(this);
            ShoppingHandle sh = new ShoppingHandle();
            List<ShopRecord> items = new ArrayList<>();
            // 选中 料号
            items.add(new ShopRecord(partCode, 1.0D, false));
            this.appendBody(page, sh, items);
            // When appendBody fails, nothing here removes the order already created by
            // AppendBOMH_B.
            if (!sh.isResult()) {
                buff.setValue("msg", sh.getMsg());
                return new RedirectPage(this, "TFrmBOM");
            } else {
                buff2.setValue("msg", Lang.as("Bom创建成功"));
                return new RedirectPage(this, "TFrmBOM.downloadBOMHL1").put("tbNo", tbNo);
            }
        }
    }

    /**
     * Builds the page that changes the picking process for checked BOM rows. The changes are
     * submitted to batchProc.
     */
    public IPage batchUpdateProc() throws CusNotFindException {
        final UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM.downloadBOMHL1", Lang.as("修改材料使用清单"));
        header.setPageTitle(Lang.as("批次修改领料制程"));

        UIToolbar right = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(right);
        section.addLine(Lang.as("批次修改领料制程"));

        // 底部按钮栏
        UIFooter footer = jspPage.getFooter();
        // This must match the name "it" of the row checkboxes below, and batchProc reads the
        // checked values under that same name.
        footer.setCheckAllTargetId("it");
        footer.addButton(Lang.as("更新制程"), "javascript:batchUpdateProc();");

        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.modify");
        try {
            jspPage.addScriptFile("js/base/product/bom/TFrmBOM_modify-3.js");
            jspPage.addScriptCode(html -> html.print("trCheck();"));
            jspPage.addScriptCode(
                    html -> html.print("$('#ProcCode_').on('input change', function() {$('#updateNewProcCode').val($(this).val());})"));
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage(Lang.as("单据编号为空，请重新进入此页面！"));
                return jspPage;
            }
            // Desc: 领料制程选择表单
            UIDialogForm procForm = new UIDialogForm(jspPage.getContent());
            procForm.setAction("TFrmBOM.batchProc");
            procForm.setId("batchProc");
            // Desc: 领料制程选择框
            new CodeNameField(procForm, Lang.as("领料制程"), "procCode")
                    .setNameField("procName")
                    .setDialog(DialogConfig.showBOMProcessDialogDialog());

            // Desc: 下载BOM数据
            var svr = PdmServices.TAppBOM.DownloadBOMH_L1.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Desc: 判断bom单中是否存在bom类型以决定后续是否展示类型列，对类型进行转换
            boolean showType = false;
            // Rows are only read here. Any non-empty BomType_ other than "EBOM" is shown as 生产BOM,
            // and showType turns true once any row has a type.
            if (!dataOut.eof()) {
                while (dataOut.fetch()) {
                    if (!Utils.isEmpty(dataOut.getString("BomType_"))) {
                        showType = true;
                        // 将bom类型转换
                        String bomType = dataOut.getString("BomType_");
                        if (bomType.equals("EBOM")) {
                            dataOut.setValue("bomTypeName", "标准BOM");
                        } else {
                            dataOut.setValue("bomTypeName", "生产BOM");
                        }
                    }
                }
            }

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setAction("TFrmBOM.batchProc");
            form2.addHidden("tbNo", tbNo);
            // batchProc reads "procCode" from this form and redirects back with a message when it
            // is empty.
            form2.addHidden("procCode", "");
            form2.setId("form2");
            // Desc：表体数据
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            CustomField select = new CustomField(grid, Lang.as("选择"), 2);
            select.setShortName("").setAlign("center").createText((dataSet, output) -> {
                // Each checkbox submits the row's It_, so checking rows 2 and 5 posts it=2&it=5.
                output.print(String.format("<input type=\"checkbox\" name=\"it\" value=\"%s\" />", dataSet.getInt("It_")));
            });
            StringField it = new StringField(grid, Lang.as("序"), "It_", 3);
            it.setShortName("");

            // 存在bom类型时显示类型名称列
            StringField col1 = null;
            if (showType) {
                col1 = new StringField(grid, Lang.as("BOM类型"), "bomTypeName", 3);
            }

            StringField col2 = new StringField(grid, Lang.as("领料制程"), "ProcName_", 4);

            StringField col3 = new StringField(grid, Lang.as("料号"), "PartCode_", 5);

            DescSpecField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            StringField col5 = new StringField(grid, Lang.as("单位"), "Unit_", 2);
            DoubleField col6 = new DoubleField(grid, Lang.as("用量"), "AssNum_", 4);
            DoubleField col7 = new DoubleField(grid, Lang.as("底数"), "BaseNum_", 4);
            DoubleField col8 = new DoubleField(grid, Lang.as("损耗率"), "LoseRate_", 4);
            DoubleField col9 = new DoubleField(grid, Lang.as("固定损耗"), "FixedLoss_", 4);
            AbstractField col10 = new DoubleField(grid, Lang.as("轴数"), "AxleNum_", 4).setReadonly(true);
            AbstractField col11 = new StringField(grid, Lang.as("组件"), "Genre_", 4).setReadonly(true);
            StringField col12 = new StringField(grid, Lang.as("组件名称"), "GenreName_", 12);

            BooleanField col13 = new BooleanField(grid, Lang.as("主材"), "MainMaterial_", 3);
            BooleanField col14 = new BooleanField(grid, Lang.as("仅算成本"), "AtCost_", 3);
            StringField col15 = new StringField(grid, Lang.as("主供应商"), "SupName_", 4);
            RadioField col16 = new RadioField(grid, Lang.as("商品来源"), "PartSource_", 4)
                    .add(PartinfoEntity.PartSourceEnum.values());
            // The phone layout pairs columns two per line. On other clients the grid keeps its
            // default column layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, select);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
                grid.addLine().addItem(col11, col12).setTable(true);
                grid.addLine().addItem(col13, col14).setTable(true);
                grid.addLine().addItem(col15, col16).setTable(true);
            }
            // The message is shown once and then cleared, so a reload does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        } finally {
            buff.close();
        }
    }

    /**
     * Applies the chosen process code to every checked row through TAppBOM.updateBatchProc. The
     * order number, process code and at least one checked row are all required.
     */
    public IPage batchProc() {
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.modify");
        try {
            String tbNo = getRequest().getParameter("tbNo");
            String newProcCode = getRequest().getParameter("procCode");
            String[] its = getRequest().getParameterValues("it");
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", "单号不允许为空");
                return new RedirectPage(this, "TFrmBOM.batchUpdateProc");
            }
            if (Utils.isEmpty(newProcCode)) {
                buff.setValue("msg", "修改领料制程不允许为空");
                return new RedirectPage(this, "TFrmBOM.batchUpdateProc");
            }
            if (Utils.isEmpty(its)) {
                buff.setValue("msg", "请勾选要修改的领料制程");
                return new RedirectPage(this, "TFrmBOM.batchUpdateProc");
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("tbNo_", tbNo).setValue("newProcCode_", newProcCode);
            // Each checked row number becomes one body row with it_. The head carries tbNo_ and
            // newProcCode_.
            for (String it : its) {
                dataIn.createDataRow().setValue("it_", it);
            }
            try {
                TAppBOM tAppBOM = SpringBean.get(TAppBOM.class);
                tAppBOM.updateBatchProc(this, dataIn);
                buff.setValue("msg", Lang.as("修改成功！"));
            } catch (Exception e) {
                buff.setValue("msg", e.getMessage());
            }
            return new RedirectPage(this, "TFrmBOM.batchUpdateProc");
        } finally {
            buff.close();
        }
    }

    /**
     * Delegates dispatch of funcCode to the default handling in CustomForm.
     */
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    /**
     * Plugin hooks for adding footer buttons, the row checkbox, sheet links and search columns to
     * this form's pages.
     */
    public interface Plugin_TFrmBOM_execute extends Plugin {
        public void execute_addFooter(UIFooter footer);

        public AbstractField execute_getCheckBox(DataGrid grid);

        public void execute_addSheetUrl(IHandle handle, UISheetUrl sheetUrl);

        public void execute_addSearchColumn(VuiForm form, SsrFormStyleDefault styleDefault);

        public void execute_getCheckBox_phone(DataSet ds, VuiBlock2101 block2101, SsrBlockStyleDefault styleDefault);
    }

    /**
     * Plugin hooks that supply the batch-import page and add its Excel columns.
     */
    public interface Plugin_TFrmBOM_batchImportBom extends Plugin {
        public IPage batchImportBom_getPage(TFrmBOM form);

        public void batchImportBom_addCol(ImportExcel importExcel);
    }
}
