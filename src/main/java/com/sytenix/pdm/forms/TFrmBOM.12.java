package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.PdmServices;

@Webform(module = "TMake", name = "产品BOM表", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope("prototype")
public class TFrmBOM extends CustomForm implements ShoppingForm {

    // 批量导入BOM的插件：可替换导入页面，或为导入模板追加列
    public interface Plugin_TFrmBOM_batchImportBom extends Plugin {
        IPage batchImportBom_getPage(TFrmBOM form);

        void batchImportBom_addCol(ImportExcel imp);
    }

    public IPage getDownloadBOMHL1() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", Lang.as("产品BOM表"));
        header.setPageTitle(Lang.as("材料清单"));
        // This buffer key is shared with batchDownloadBOMHL1, selectStuff and replaceStuff. Values
        // stored here, such as it, tbNoList and replacetbNo, carry from one page to the next.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.multipleBOM")) {
            String tbNo = jspPage.getValue(buff, "bomNo");
            // An empty document number stops the page before any service call.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("单号不允许为空！"));
                return jspPage;
            }
            ServiceSign svr = PdmServices.TAppBOM.DownloadBOMH_L1.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 表身成份列表
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            StringField col6 = new StringField(grid, Lang.as("单位"), "Unit_", 2);
            new StringField(grid, Lang.as("制程代码"), "ProcCode_", 4);
            StringField col2 = new StringField(grid, Lang.as("制程名称"), "ProcName_", 4);
            DoubleField col3 = new DoubleField(grid, Lang.as("用量"), "AssNum_", 4);
            // Every editable quantity column fires onGridEdit() on change, so new editable columns
            // need the same hook.
            col3.getEditor().setOnUpdate("onGridEdit()");
            DoubleField col4 = new DoubleField(grid, Lang.as("底数"), "BaseNum_", 4);
            col4.getEditor().setOnUpdate("onGridEdit()");
            DoubleField col5 = new DoubleField(grid, Lang.as("损耗率"), "LoseRate_", 4);
            col5.getEditor().setOnUpdate("onGridEdit()");
            DoubleField col7 = new DoubleField(grid, Lang.as("固定损耗"), "FixedLoss_", 4);
            col7.getEditor().setOnUpdate("onGridEdit()");
            // col8 stays null unless the JiangShan customer plugin is enabled. The phone layout
            // repeats the same check before using it.
            DoubleField col8 = null;
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                col8 = new DoubleField(grid, Lang.as("轴数"), "AxleNum_");
                col8.getEditor().setOnUpdate("onGridEdit()");
            }
            OperaField opera = new OperaField(grid);
            opera.setValue(Lang.as("差异"));
            opera.setShortName("");
            // The difference link passes the line number, which batchDownloadBOMHL1 reads back as
            // it.
            opera.createUrl((record, url) -> {
                url.setSite("TFrmBOM.batchDownloadBOMHL1");
                url.putParam("it", record.getString("It_"));
            });
            // 手机端布局
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col6, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col7).setTable(true);
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    grid.addLine().addItem(col8).setTable(true);
                }
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            {
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("材料清单"));
            }

            // The stored message is cleared after it is shown, so it appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage batchDownloadBOMHL1() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", Lang.as("产品BOM表"));
        header.addLeftMenu("TFrmBOM.getDownloadBOMHL1", Lang.as("材料清单"));
        header.setPageTitle(Lang.as("差异材料清单"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("差异材料清单"));
        }

        // 自定义的页尾工具栏
        UIFooter footer = jspPage.getFooter();
        // The save button posts the edited grid to batchSaveData.
        footer.addButton(Lang.as("保存"), "javascript:updateData('TFrmBOM.batchSaveData')");

        // 脚本文件
        jspPage.addScriptFile("js/modifyDocument-7.js");
        jspPage.addScriptFile("js/base/product/bom/TFrmBOM_modify-3.js");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.multipleBOM")) {
            String oldIt = jspPage.getValue(buff, "it");
            // An empty line number stops the page before the service call.
            if ("".equals(oldIt)) {
                jspPage.setMessage(Lang.as("商品编号不允许为空！"));
                return jspPage;
            }

            // 表头
            DataSet tbNoList = new DataSet();
            tbNoList.setJson(buff.getString("tbNoList"));
            tbNoList.head().setValue("It_", oldIt);

            // 表身
            ServiceSign svr = PdmServices.TAppBOM.batchDownloadBOMH_L1.callLocal(this, tbNoList);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            DescSpecField col7 = new DescSpecField(grid, Lang.as("成品品名规格"), "PartCode1_");
            col7.setShortName("");
            col7.setDescField("Desc1_");
            col7.setSpecField("Spec1_");
            // Zero width hides the column, but TBNo_ stays in each row. The replace link and
            // batchSaveData both key on it.
            new TBLinkField(grid, Lang.as("单号"), "TBNo_").setWidth(0);
            StringField it = new StringField(grid, Lang.as("次序"), "It_", 3);
            it.setAlign("center");
            it.setShortName("");
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            StringField col6 = new StringField(grid, Lang.as("单位"), "Unit_", 2);
            StringField col2 = new StringField(grid, Lang.as("制程名称"), "ProcName_", 4);
            DoubleField col3 = new DoubleField(grid, Lang.as("用量"), "AssNum_", 3);
            col3.setReadonly(false);
            DoubleField col4 = new DoubleField(grid, Lang.as("底数"), "BaseNum_", 3);
            col4.setReadonly(false);
            DoubleField col5 = new DoubleField(grid, Lang.as("损耗率"), "LoseRate_", 3);
            col5.setReadonly(false);
            DoubleField col9 = new DoubleField(grid, Lang.as("固定损耗"), "FixedLoss_", 3);
            col9.setReadonly(false);
            // col10 stays null unless the JiangShan customer plugin is enabled. The phone layout
            // repeats the same check before using it.
            DoubleField col10 = null;
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                col10 = new DoubleField(grid, Lang.as("轴数"), "AxleNum_", 3);
                col10.setReadonly(false);
            }
            StringField col8 = new StringField(grid, Lang.as("备注"), "Remark_", 8);
            col8.setReadonly(false);
            OperaField opera = new OperaField(grid);
            opera.setValue(Lang.as("替换"));
            opera.setShortName("");
            opera.createUrl((record, url) -> {
                url.setSite("TFrmBOM.selectStuff");
                url.putParam("replacetbNo", record.getString("TBNo_"));
                url.putParam("replacePart", record.getString("PartCode_"));
            });
            // 手机端布局
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col6, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col9).setTable(true);

                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    grid.addLine().addItem(col10).setTable(true);
                }
            }

            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("差异材料清单"));
            // The stored message is cleared after it is shown, so it appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage selectStuff() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmBOM.selectStuff");
        UICustomPage jspPage = (UICustomPage) gather.execute();

        // 解析按扭url上传递的参数
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.multipleBOM")) {
            // The return values are discarded. These calls only move the replacePart and
            // replacetbNo URL parameters into the shared TFrmBOM.multipleBOM buffer, where
            // replaceStuff later reads replacetbNo.
            jspPage.getValue(buff, "replacePart");
            jspPage.getValue(buff, "replacetbNo");
        }

        jspPage.addScriptFile("js/base/product/bom/TFrmBOM_modify-3.js");
        jspPage.addScriptCode(html -> html.println("initReplaceStuff();"));
        return jspPage;
    }

    public IPage replaceStuff() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.multipleBOM")) {
            // 获取选择的单头选择商品返回的参数
            String partCode = getRequest().getParameter("products");

            Map<String, Object> rm = new HashMap<>();
            // ok starts false, and url is set only on success, so the client navigates back to the
            // difference list only after a successful replacement.
            rm.put("ok", false);

            // 修改品号
            JspPageDialog dialog = new JspPageDialog(this);
            ShoppingHandle sh = new ShoppingHandle();
            List<ShopRecord> items = new ArrayList<>();
            // The single selected part code is wrapped as a one-item list.
            items.add(new ShopRecord(partCode, 0.0, false));

            this.replacePartCode(dialog, sh, items, buff.getString("replacetbNo"), buff);
            if (sh.isResult()) {
                rm.put("url", "TFrmBOM.batchDownloadBOMHL1");
                rm.put("ok", sh.isResult());
            }
            rm.put("msg", sh.getMsg());
            return new JsonPage(this).setData(rm);
        }
    }

    public IPage saveData() {
        ResultMessage rm = new ResultMessage();
        // 获取表头
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            String tbNo = buff.getString("tbNo");
            ServiceSign headSvr = PdmServices.TAppBOM.DownloadBOMH_B.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (headSvr.isFail()) {
                rm.setMessage(headSvr.message());
                return new JsonPage(this).setData(rm);
            }

            // The posted head is copied over the stored head first, then UpdatePartLevel_ is
            // overwritten, so the service always receives a boolean that is true only when the
            // posted head carries a value for it.
            DataSet dataOut = headSvr.dataOut();
            dataOut.head().copyValues(dataSet.head());

            dataOut.head().setValue("UpdatePartLevel_", dataSet.head().hasValue("UpdatePartLevel_"));

            ServiceSign modifySvr = PdmServices.TAppBOM.ModifyBOMH_B.callLocal(this, dataOut);
            if (modifySvr.isFail()) {
                rm.setMessage(modifySvr.message());
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            }
        }
        return new JsonPage(this).setData(rm);
    }

    public IPage batchSaveData() {
        ResultMessage rm = new ResultMessage();
        // 获取表头
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        DataSet headIn = new DataSet();
        // Only these fields are forwarded for each row. Display columns such as descriptions and
        // process names are dropped. AxleNum_ is listed even when its column was not added.
        while (dataSet.fetch()) {
            headIn.append().copyRecord(dataSet.current(),
                    "TBNo_",
                    "It_",
                    "AssNum_",
                    "BaseNum_",
                    "LoseRate_",
                    "FixedLoss_",
                    "AxleNum_",
                    "Remark_");
        }

        ServiceSign svr = PdmServices.TAppBOM.batchModifyBOMH_L1.callLocal(this, headIn);
        if (svr.isFail()) {
            rm.setMessage(svr.message());
        } else {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        }
        return new JsonPage(this).setData(rm);
    }

    public IPage exportPdf() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");

        LocalService svr = new LocalService(this, PdmServices.TAppRptBomDetail.GetBOMReportDetail.id());
        // On failure the service message is exported as a PDF instead, so the download always
        // yields a document.
        if (svr.exec("TBNo_", tbNo)) {
            TranBOMReport export = new TranBOMReport(this, getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        // Null is returned because the PDF, or the error text rendered as a PDF, is written
        // straight into the response.
        return null;
    }

    public IPage batchExportBom() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmBOM", "TFrmBOM.batchExportBom");
    }

    public IPage batchImportBom() throws IllegalArgumentException, SecurityException {

        List<Plugin_TFrmBOM_batchImportBom> plugins = PluginFactory.getPlugins(this,
                Plugin_TFrmBOM_batchImportBom.class);
        // The first plugin that returns a page replaces this whole import page. Plugins returning
        // null fall through to the default form.
        if (!plugins.isEmpty()) {
            for (Plugin_TFrmBOM_batchImportBom plugin : plugins) {
                IPage page = plugin.batchImportBom_getPage(this);
                if (page != null)
                    return page;
            }
        }

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", Lang.as("产品BOM表"));
        header.setPageTitle(Lang.as("导入BOM表"));

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");

        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");

        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("下载excel模板填写BOM表数据后导入"));
        }

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");

        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });

        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmBOM.batchImportBom");
            imp.init(this);
            // Plugins add their columns after init and before the template export or file read, so
            // both the downloaded template and the parsing include them.
            plugins.forEach(item -> item.batchImportBom_addCol(imp));

            // Each button posts its id with the value "true", and that value shows up as a head
            // field. This tells a template download apart from an import.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                // The template has already been written to the response, so no page is returned.
                return null;
            } else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();
                // An import request with no rows means no file was chosen.
                if (dataSet.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    // Each uploaded file row is parsed separately and appended to the form, so one
                    // request can show several files.
                    while (dataSet.fetch()) {
                        DataSet data = imp.readFileData(dataSet.current());
                        // 把excel数据append到form
                        bomExcelAppend(data, form);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while reading the upload is shown inside the form rather than aborting
            // the page.
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

}
