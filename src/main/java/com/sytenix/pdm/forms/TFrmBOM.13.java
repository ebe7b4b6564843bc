package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import com.sytenix.pdm.services.TAppBOM;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.PdmServices;

@Webform(module = "TMake", name = "产品BOM表", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope("prototype")
public class TFrmBOM extends CustomForm implements ShoppingForm {

    /**
     * Lists self-made and outsourced parts that have no BOM. The filters also cover order number
     * and whether the quantity waiting to ship is non-zero.
     */
    public IPage searchNoBOM() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", Lang.as("产品BOM表"));
        header.setPageTitle(Lang.as("无BOM产品查询"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("无BOM产品查询，查询自制件和委外件并且没有BOM的记录"));
        section1.addLine(Lang.as("订单编号查询只对销售订单和生产订单编号有效"));

        var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.searchNoBOM");
        try {
            jspPage.addScriptCode((html) -> {
                html.println("trPosition();");
            });

            var form = jspPage.createSearch(buff);
            form.setAction("TFrmBOM.searchNoBOM");

            var fdSearchText = new StringField(form, Lang.as("商品搜索"), "SearchText_");
            fdSearchText.setAutofocus(true);
            new StringField(form, Lang.as("品名搜索"), "Desc_");
            new StringField(form, Lang.as("规格搜索"), "Spec_");
            var fdPartClass = new StringField(form, Lang.as("商品类别"), "partClass");
            fdPartClass.setPlaceholder(Lang.as("请点击选择大类"));
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");
            new StringField(form, Lang.as("订单编号"), "TBNo_");
            new BooleanField(form, Lang.as("待出货量不等于0"), "CheckOrdNum");
            var fdMaxRecord = new StringField(form, Lang.as("载入笔数"), "MaxRecord_");
            // The default of 500 is placed before readAll, so it applies whenever the form reads
            // no other value for this field.
            form.current().setValue(fdMaxRecord.getField(), 500);
            new ButtonField(form.getButtons(), Lang.as("查询"), "submit","search");

            form.readAll();

            // 分解商品类别
            var partClass = fdPartClass.getString().split("->");

            // 数据查询操作
            var svr = new LocalService(this, PdmServices.TAppBOM.searchNoBOM.id());
            // The form values are copied first, and the class levels split from partClass are then
            // added to the same head.
            DataRow head = svr.dataIn().head();
            // 记录表单的所有栏位值
            head.copyValues(form.current());
            // 记录商品栏别选值到表头
            if (partClass.length > 0) {
                head.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                head.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                head.setValue("Class3_", partClass[2]);
            }

            // If the service fails, the page carries only the service message, with no grid and no
            // export link.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            var dataOut = svr.dataOut();

            // 创建表格控件
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            var col2 = new StringField(grid, Lang.as("商品类别"), "Class1_", 6);
            col2.createText((rs, html) -> {
                // 取出商品类型，并把商品类别显示的字符改成"-"拼接
                String partClass1 = rs.getString("Class1_");
                // A level is appended only when it is non-empty. If Class2_ is empty but Class3_
                // is not, the result is "Class1-Class3".
                if (!"".equals(rs.getString("Class2_"))) {
                    partClass1 += "-" + rs.getString("Class2_");
                }
                if (!"".equals(rs.getString("Class3_"))) {
                    partClass1 += "-" + rs.getString("Class3_");
                }
                html.print(partClass1);
            });
            var col3 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
            var col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col4.setShortName("");
            var col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            var col6 = new StringField(grid, Lang.as("生产部门"), "DeptName_", 4);

            DoubleField col7 = new DoubleField(grid, Lang.as("待出货量"), "OrdNum_");

            // 导出excel表格
            var section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName(Lang.as("导出到Excel"));
            url.setSite("TFrmBOM.export");
            url.putParam("service", svr.service());
            // The export link carries this query's service and export key, so the export works
            // from the same query.
            url.putParam("exportKey", svr.getExportKey());

            // 手机版调整表格布局
            if (getClient().isPhone()) {
                // On phones the columns are regrouped into stacked lines. The quantity waiting to
                // ship gets a line of its own.
                grid.addLine().addItem(it, col4);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
            }

            // 如果有错误或提示讯息提示，加入标头
            String msg = jspPage.getValue(buff, "msg");
            // The buffered message is shown once and then cleared, so it does not come back on the
            // next load.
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
     * Same flow as searchNoBOM, but limited to unfinished sales orders. It has no order-number
     * filter, no waiting-to-ship filter and no quantity column.
     */
    public IPage searchNoBOMByNotFinishOD() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", Lang.as("产品BOM表"));
        header.setPageTitle(Lang.as("无BOM产品查询"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("无BOM产品查询，查询未完成销售订单中是自制件和委外件的并且没有BOM的记录"));

        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOM.searchNoBOMByNotFinishOD");
        try {
            jspPage.addScriptCode((html) -> {
                html.println("trPosition();");
            });

            var form = jspPage.createSearch(buff);
            form.setAction("TFrmBOM.searchNoBOMByNotFinishOD");

            var fdSearchText = new StringField(form, Lang.as("商品搜索"), "SearchText_");
            fdSearchText.setAutofocus(true);
            new StringField(form, Lang.as("品名搜索"), "Desc_");
            new StringField(form, Lang.as("规格搜索"), "Spec_");
            var fdPartClass = new StringField(form, Lang.as("商品类别"), "partClass");
            fdPartClass.setPlaceholder(Lang.as("请点击选择大类"));
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");

            var fdMaxRecord = new StringField(form, Lang.as("载入笔数"), "MaxRecord_");
            form.current().setValue(fdMaxRecord.getField(), 500);
            new ButtonField(form.getButtons(), Lang.as("查询"), "submit","search");

            form.readAll();

            // 分解商品类别
            var partClass = fdPartClass.getString().split("->");

            // 数据查询操作
            var svr = new LocalService(this, PdmServices.TAppBOM.searchNoBOMByNotFinishOD.id());
            DataRow head = svr.dataIn().head();
            // 记录表单的所有栏位值
            head.copyValues(form.current());
            // 记录商品栏别选值到表头
            if (partClass.length > 0) {
                head.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                head.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                head.setValue("Class3_", partClass[2]);
            }

            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            var dataOut = svr.dataOut();

            // 创建表格控件
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            var col2 = new StringField(grid, Lang.as("商品类别"), "Class1_", 6);
            col2.createText((rs, html) -> {
                // 取出商品类型，并把商品类别显示的字符改成"-"拼接
                String partClass1 = rs.getString("Class1_");
                if (!"".equals(rs.getString("Class2_"))) {
                    partClass1 += "-" + rs.getString("Class2_");
                }
                if (!"".equals(rs.getString("Class3_"))) {
                    partClass1 += "-" + rs.getString("Class3_");
                }
                html.print(partClass1);
            });
            var col3 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
            var col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col4.setShortName("");
            var col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            var col6 = new StringField(grid, Lang.as("生产部门"), "DeptName_", 4);

            // 导出excel表格
            var section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName(Lang.as("导出到Excel"));
            url.setSite("TFrmBOM.export");
            url.putParam("service", svr.service());
            url.putParam("exportKey", svr.getExportKey());

            // 手机版调整表格布局
            if (getClient().isPhone()) {
                // The phone layout here has three lines, because this grid has no quantity column.
                grid.addLine().addItem(it, col4);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }

            // 如果有错误或提示讯息提示，加入标头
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
     * Queues an Excel export under the searchNoBOM key.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmBOM.searchNoBOM", "TFrmBOM.searchNoBOM");
    }

    /**
     * Uses the same searchNoBOM key, but downloads the BOM detail through DownloadBOMH_L1.
     */
    public IPage batchExportBomDetail() throws WorkingException {
        return new ExportExcelQueue(this)
                .setDownloadService(PdmServices.TAppBOM.DownloadBOMH_L1)
                .export("TFrmBOM.searchNoBOM", "TFrmBOM.batchExportBomDetail");
    }

    /**
     * Queues an Excel export under the searchBooms key.
     */
    public IPage exportSearchBooms() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmBOM.searchBooms", "TFrmBOM.searchBooms");
    }

    /**
     * Runs the batch BOM import for the uploaded rows, then lists each returned order number as a
     * link to its modify page. A failed service call is thrown as a RuntimeException carrying the
     * service message, and nothing is added to the form.
     */
    private void bomExcelAppend(DataSet data, UIForm form) {
        var svr = PdmServices.TAppBOM.batchImportBom.callLocal(this, data);
        if (svr.isFail()) {
            throw new RuntimeException(svr.message());
        }

        StringBuilder str = new StringBuilder();
        String strTbNos = svr.dataOut().head().getString("TBNos");
        String tmp = "";
        if (!Utils.isEmpty(strTbNos)) {
            String[] tbNos = strTbNos.split(",");
            for (String tbNo : tbNos) {
                str.append(String.format("<a href='TFrmBOM.modify?tbNo=%s'>%s</a>", tbNo, tbNo)).append("，");
            }
            // Removes the trailing "，" after the last link. This only runs when TBNos is
            // non-empty, and splitting a non-empty string gives at least one number, so there is
            // always a separator to drop. For example, "A,B" becomes two links joined by one "，".
            tmp = str.toString().substring(0, str.toString().length() - 1);
        }
        new UIText(form).setText(String.format("<p>BOM导入完成，单号：<br/>%s</p>", tmp));
    }
}
