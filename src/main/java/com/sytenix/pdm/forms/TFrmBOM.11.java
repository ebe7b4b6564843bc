package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import java.util.HashMap;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.PdmServices;

/**
 * Product BOM form covering batch editing and deletion of material lines, BOM export and batch BOM
 * generation. Prototype scope gives each lookup a new instance.
 */
@Webform(module = "TMake", name = "产品BOM表", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope("prototype")
public class TFrmBOM extends CustomForm implements ShoppingForm {

    @Autowired
    private ImageConfig imageConfig;

    /**
     * 批次更新材料清单
     */
    public IPage batchUpdateBOMPartList() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", Lang.as("产品BOM表"));
        header.setPageTitle(Lang.as("批次更新材料清单"));

        UIFooter footer = jspPage.getFooter();
        // This must match the checkbox name used in the grid and the parameter read by the update
        // and delete handlers.
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("批次更新"), "javascript:BOMPartList();");
        footer.addButton(Lang.as("批次删除"), "javascript:submitForm('form2','','TFrmBOM.deleteBOMPartList');");
        footer.addButton(Lang.as("更新单位"), "javascript:submitForm('form2','','TFrmBOM.batchUpdateUnit');");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.batchUpdateBOMPartList")) {
            jspPage.addScriptFile("js/base/product/bom/TFrmBOM_modifyBOMHL1_body.js");
            jspPage.addScriptCode(html -> html.print("trCheck();"));
            jspPage.appendContent(html -> {
                html.println("<div id='BOMPartList' style='display: none;'>");
                html.println("<div>");
                html.println("<input type='hidden' id='newProcCode' name='newProcCode'/>");
                html.println("制　　程：<input id='newProcName' name='newProcName'");
                html.println("readonly='readonly' placeholder='点击选择变更后的制程'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showBOMProcessDialogDialog('newProcCode,newProcName')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("用　　量：<input id='newAssNum' name='newAssNum' placeholder='请输入变更后的用量'/>　");
                html.println("</div>");
                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("底　　数：<input id='newBaseNum' name='newBaseNum' placeholder='请输入变更后的底数'/>　");
                html.println("</div>");
                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("损 耗 率 ： <input id='newLoseRate' name='newLoseRate' placeholder='请输入变更后的损耗率'/>　");
                html.println("</div>");
                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("固定损耗：<input id='newFixedLoss' name='newFixedLoss' placeholder='请输入变更后的固定损耗'/>　");
                html.println("</div>");
                // The axle count input exists only when the Customer_JiangShan plugin is enabled.
                // The grid column below uses the same check.
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    html.println("<div style=\"margin-bottom:0.5rem;\">");
                    html.println("轴　　数：<input id='newAxleNum' name='newAxleNum' placeholder='请输入变更后的轴数'/>　");
                    html.println("</div>");
                }
                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("备　　注：<input id='newRemark' name='newRemark' placeholder='请输入变更后的备注'/>　");
                html.println("</div>");
                html.println("<button onclick='BOMSubmit()'>确认</button>");
                html.println("</div>");
            });
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmBOM.batchUpdateBOMPartList");
            new StringField(search, Lang.as("材料查询"), "SearchText_");
            new StringField(search, Lang.as("成品查询"), "Products_");
            CodeNameField procName = new CodeNameField(search, Lang.as("制程查询"), "newProcCode").setNameField("procName");
            procName.setPlaceholder(Lang.as("请点击获取制程")).setReadonly(true);
            procName.setDialog("showBOMProcessDialogDialog");
            new OptionField(search, Lang.as("单位显示"), "UnitStatus")
                    .put("", Lang.as("全部"))
                    .put("false", Lang.as("不一致"))
                    .put("true", Lang.as("一致"));
            new DoubleField(search, Lang.as("载入笔数"), "MaxRecord_").setRequired(true);
            // The default load count is set before readAll, which reads the submitted search
            // values.
            search.current().setValue("MaxRecord_", 500);
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            DataSet dataOut = new DataSet();
            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            // The search runs only on an explicit submit or a page change. A first visit shows an
            // empty grid, and pageno keeps paging working without pressing the search button
            // again.
            if (!Utils.isEmpty(submit) || !Utils.isEmpty(pageno)) {
                ServiceSign svr = PdmServices.TAppBOM.searchBOMHL1Lsit.callLocal(this, search.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    // On a failed search the page returns early, without the grid, toolbar or
                    // buffered message.
                    return jspPage;
                } else {
                    dataOut = svr.dataOut();
                }
            }

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("TFrmBOM.updateBOMPartList");
            // These hidden fields are posted with the selected rows, and updateBOMPartList reads
            // them by these names. Per the help text, a field left empty is one the user does not
            // want changed.
            form2.addHidden("procCode", "");
            form2.addHidden("assNum", "");
            form2.addHidden("baseNum", "");
            form2.addHidden("loseRate", "");
            form2.addHidden("fixedLoss", "");
            form2.addHidden("axleNum", "");
            form2.addHidden("remark", "");
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            fdSelect.createText((ds, html) -> {
                String tbNo = ds.getString("TBNo_");
                String it1 = ds.getString("It_");
                // The value packs the bill number and line number as "TBNo`It". updateBOMPartList
                // and deleteBOMPartList split it on the backtick and read parts 0 and 1, so both
                // pieces must stay in this order.
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`%s\"/>", tbNo, it1);
            });
            ItField it = new ItField(grid);
            TBNoField col1 = new TBNoField(grid, Lang.as("单据编号"), "TBNo_", "Status_");
            col1.setShortName("");
            col1.createUrl((ds, url) -> {
                url.setSite("TFrmBOM.modify");
                url.putParam("tbNo", ds.getString("TBNo_"));
            });
            StringField col11 = new StringField(grid, Lang.as("单序"), "It_", 2);
            DateField col2 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            StringField col4 = new StringField(grid, Lang.as("适用产品"), "Products_", 12);
            StringField col5 = new StringField(grid, Lang.as("制程名称"), "procName", 5);
            DoubleField col6 = new DoubleField(grid, Lang.as("用量"), "AssNum_", 2);
            DoubleField col7 = new DoubleField(grid, Lang.as("底数"), "BaseNum_", 2);
            DoubleField col8 = new DoubleField(grid, Lang.as("损耗率"), "LoseRate_", 3);
            DoubleField col9 = new DoubleField(grid, Lang.as("固定损耗"), "FixedLoss_", 3);
            // This stays null unless the plugin is enabled. The phone layout adds it only under
            // the same check, so a null field is never placed.
            DoubleField col10 = null;
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                col10 = new DoubleField(grid, Lang.as("轴数"), "AxleNum_", 3);
            }
            AbstractField col12 = new StringField(grid, Lang.as("单位"), "Unit_", 4).createText((ds, html) -> {
                // The new unit is printed above the old one, separated by a bottom border.
                String oldUnit = String.format("<div>旧：%s</div>", ds.getString("OldUnit_"));
                String newUnit = String.format("<div  style='border-bottom: 1px solid #E1E2EB; margin-bottom: 5.25px; padding-bottom: 5.25px;'>新：%s</div>",
                        ds.getString("NewUnit_"));
                html.print(String.format("%s%s", newUnit, oldUnit));
            });

            // 备注
            OperaField opera = new OperaField(grid);
            opera.setWidth(3);
            opera.setField("opera2");
            opera.setValue(Lang.as("备注"));
            opera.setName(Lang.as("备注"));
            opera.setShortName("");
            // This toggles the remark row of the same record. Its id is built from the record
            // number, for example record 3 gives 'tr3_1'.
            opera.createUrl((ds, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", ds.dataSet().recNo())));

            // 备注行
            new StringField(grid.getLine(1), "", "blank");
            new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2);
            // The remark cell spans as many columns as the master line has fields, so it covers
            // the whole row.
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            // Phones get a stacked multi-line layout. Desktop keeps one row per record plus the
            // remark line.
            if (getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, it, col3);
                grid.addLine().addItem(col1, col11).setTable(true);
                grid.addLine().addItem(col4, col12).setTable(true);
                grid.addLine().addItem(col2, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    grid.addLine().addItem(col10).setTable(true);
                }
            } else {
                // 是否显示备注
                grid.setBeforeOutput(line2 -> line2.setVisible(!"".equals(line2.dataSet().getString("Remark_"))));
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("批次更新BOM材料清单"));
            section1.addLine(Lang.as("输入需要修改的材料料号，查询出所有材料清单使用了该材料的BOM表"));
            section1.addLine(Lang.as("选择需要修改的BOM表，点击批次更新，填入需要修改的字段，不需要修改不填"));

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                // The message is cleared once shown, so it appears on one page load only.
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 批次更新BOM材料清单
     */
    public IPage updateBOMPartList() {
        // This uses the same buffer key as batchUpdateBOMPartList, so the message stored here is
        // what that page shows after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.batchUpdateBOMPartList")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先选择需要批次修改的BOM表！"));
                // Passing submit=true makes the list page run its search again instead of showing
                // an empty grid.
                return new RedirectPage(this, "TFrmBOM.batchUpdateBOMPartList").put("submit", "true");
            }

            String procCode = getRequest().getParameter("procCode");
            String assNum = getRequest().getParameter("assNum");
            String baseNum = getRequest().getParameter("baseNum");
            String loseRate = getRequest().getParameter("loseRate");
            String fixedLoss = getRequest().getParameter("fixedLoss");
            String axleNum = getRequest().getParameter("axleNum");
            String remark = getRequest().getParameter("remark");

            DataSet dataSet = new DataSet();
            dataSet.head().setValue("ProcCode_", procCode);
            dataSet.head().setValue("AssNum_", assNum);
            dataSet.head().setValue("BaseNum_", baseNum);
            dataSet.head().setValue("LoseRate_", loseRate);
            dataSet.head().setValue("FixedLoss_", fixedLoss);
            dataSet.head().setValue("AxleNum_", axleNum);
            dataSet.head().setValue("Remark_", remark);
            // Each selected checkbox becomes one body row. The head carries the new values that
            // apply to every row.
            for (var item : items) {
                String[] arr = item.split("`");
                // append moves to the new record, so the following setValue calls fill that
                // record.
                dataSet.append();
                dataSet.setValue("TBNo_", arr[0]);
                dataSet.setValue("It_", arr[1]);
            }

            ServiceSign svr = PdmServices.TAppBOM.modifyBOMHL1List.callLocal(this, dataSet);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("批次修改材料清单成功!"));
            }
        }
        // The outcome message is already in the buffer, and submit=true re-runs the search so the
        // grid shows the changed rows.
        return new RedirectPage(this, "TFrmBOM.batchUpdateBOMPartList").put("submit", "true");
    }

    /**
     * 批次删除材料清单
     */
    public IPage deleteBOMPartList() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.batchUpdateBOMPartList")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先选择需要批次删除的BOM表！"));
                return new RedirectPage(this, "TFrmBOM.batchUpdateBOMPartList").put("submit", "true");
            }

            DataSet dataSet = new DataSet();
            for (var item : items) {
                String[] arr = item.split("`");
                // Only the bill number and line number are sent. The service decides which lines
                // to delete from these keys.
                dataSet.append().setValue("TBNo_", arr[0]).setValue("It_", arr[1]);
            }

            ServiceSign svr1 = PdmServices.TAppBOM.DeleteBOMPartList.callLocal(this, dataSet);
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
        }
        return new RedirectPage(this, "TFrmBOM.batchUpdateBOMPartList").put("submit", "true");
    }

    /**
     * BOM表导出
     */
    public IPage exportDetail() throws WorkingException {
        String tbNo = getRequest().getParameter("tbNo");
        if (Utils.isEmpty(tbNo)) {
            // The export is not queued without a bill number.
            throw new RuntimeException("tbNo is null");
        }

        // The first page name is passed with this export method's own name to the export queue.
        return new ExportExcelQueue(this, PdmServices.TAppBOM.DownloadBOMH_B).headIn("TBNo_", tbNo).export("TFrmBOM.modify",
                "TFrmBOM.exportDetail");
    }

    /**
     * 批量生成BOM
     */
    public IPage multipleBOM() throws WorkingException, TBNotSupportException {
        // The selection page builds the page. The script added next drives the move to nextStep.
        SelectPage gather = SelectPageFactory.get(this, "TFrmBOM.multipleBOM");
        UICustomPage jspPage = (UICustomPage) gather.execute();
        jspPage.addScriptFile("js/base/product/bom/TFrmBOM_modify-3.js");
        jspPage.addScriptCode(html -> html.println("initNextStep();"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.multipleBOM")) {
            // nextStep reads bomNo from this same buffer key, so the bill number must be held here
            // before the next step is called.
            String bomNo = jspPage.getValue(buff, "bomNo");
            if (Utils.isEmpty(bomNo)) {
                throw new WorkingException(Lang.as("BOM 单号不允许为空"));
            }
            // 清空选取的商品列表缓存
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            shop.delete(TBType.OM);
        }
        return jspPage;
    }

    public IPage nextStep() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.multipleBOM")) {
            JsonPage jsonPage = new JsonPage(this);
            String bomNo = buff.getString("bomNo");
            Map<String, Object> rm = new HashMap<>();
            // The result starts as not ok and is set to ok only after the service succeeds.
            rm.put("ok", false);
            // 从request中获取选取的商品列表
            String[] products = getRequest().getParameterValues("products");
            // With no products selected, a message is returned and no service is called.
            if (products == null || products.length == 0) {
                rm.put("msg", Lang.as("商品不允许为空！"));
                return jsonPage.setData(rm);
            }
            // 验证是否有重复的数据，如果有就跳过进行下一步
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", bomNo);
            for (var product : products) {
                // Duplicate product codes are dropped. For example, posting A, B, A gives two
                // rows, A and B.
                if (!dataIn.locate("PartCode_", product)) {
                    dataIn.append().setValue("PartCode_", product);
                }
            }
            String url;
            ServiceSign svr = PdmServices.TAppBOM.multipleBOM.callLocal(this, dataIn);
            if (svr.isFail()) {
                rm.put("msg", svr.message());
            } else {
                // The client uses this page name to continue after a successful generation.
                url = "TFrmBOM.getDownloadBOMHL1";
                rm.put("url", url);
                rm.put("ok", true);
                rm.put("msg", Lang.as("批量生成BOM成功！"));
            }
            // The service output is stored whatever the outcome, so on failure tbNoList holds the
            // failed call's output.
            buff.setValue("tbNoList", svr.dataOut().json());
            return jsonPage.setData(rm);
        }
    }
}
