package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import com.sytenix.pdm.entity.MaterialCalculate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.sign.PdmServices;

@Webform(module = "TMake", name = "产品BOM表", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope("prototype")
public class TFrmBOM extends CustomForm implements ShoppingForm {

    @Autowired
    private ImageConfig imageConfig;

    // 批次增加BOM材料
    public IPage batchAppendBOMPartList() {

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", Lang.as("产品BOM表"));
        header.setPageTitle(Lang.as("批次增加材料"));

        // footer
        UIFooter footer = jspPage.getFooter();
        // Select-all acts on the checkboxes named checkBoxName. That name is also the parameter
        // batchAppend and batchAppendProc read the selected BOM numbers from.
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("增加材料"), "javascript:BOMPartList(true);");
        footer.addButton(Lang.as("增加制程"), "javascript:BOMProcList();");

        // Keyed per user, so search values and the one-time message are kept apart between users.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.batchAppendBOMPartList")) {
            // 增加顯示或隱藏增加材料信息或制程信息
            jspPage.addScriptFile("js/base/product/bom/TFrmBOM_modifyBOMHL1_body.js");
            jspPage.addScriptCode(html -> html.print("trCheck();"));

            jspPage.appendContent(html -> {
                html.println("<div id='BOMPartList' style='display: none;'>");
                html.println("<div>");
                html.println("<input type='hidden' id='newPartCode' name='newPartCode'/>");
                html.println("料　　号：<input id='newPartCodeName' name='newPartCodeName'");
                html.println("readonly='readonly' placeholder='点击选择料号'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showProductDialog('newPartCode,newPartCodeName')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");

                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("<input type='hidden' id='newProcCode' name='newProcCode'/>");
                html.println("制　　程：<input id='procName' name='procName'");
                html.println("readonly='readonly' placeholder='点击选择制程'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showBOMProcessDialogDialog('newProcCode,procName')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");

                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("用　　量：<input id='newAssNum' name='newAssNum' placeholder='请输入用量'/>　");
                html.println("</div>");

                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("底　　数：<input id='newBaseNum' name='newBaseNum' placeholder='请输入底数'/>　");
                html.println("</div>");

                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("损 耗 率 ： <input id='newLoseRate' name='newLoseRate' placeholder='请输入损耗率'/>　");
                html.println("</div>");

                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("固定损耗：<input id='newFixedLoss' name='newFixedLoss' placeholder='请输入固定损耗'/>　");
                html.println("</div>");
                // The axle number input is rendered only when this customer plugin is enabled for
                // the current user.
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    html.println("<div style=\"margin-bottom:0.5rem;\">");
                    html.println("轴　　数：<input id='newAxleNum' name='newAxleNum' placeholder='请输入轴数'/>　");
                    html.println("</div>");
                }
                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("备　　注：<input id='newRemark' name='newRemark' placeholder='请输入备注'/>　");
                html.println("</div>");

                html.println("<button onclick='BOMSubmit(true)'>确认</button>");
                html.println("</div>");
            });

            jspPage.appendContent(html -> {
                html.println("<div id='BOMProcList' style='display: none;'>");
                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("<input type='hidden' id='newProcCode1' name='newProcCode1'/>");
                html.println("制　　程：<input id='procName1' name='procName1'");
                html.println("readonly='readonly' placeholder='点击选择制程'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showBOMProcessDialogDialog('newProcCode1,procName1')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");

                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("加工单价：<input id='newProcUP' name='newProcUP' placeholder='不填默认取制程基本资料表单价'/>　");
                html.println("</div>");

                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("制费单价：<input id='newMakeUP' name='newMakeUP' placeholder='不填默认取制程基本资料表单价'/>　");
                html.println("</div>");

                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("备　　注：<input id='newRemark1' name='newRemark1' placeholder='不填默认取制程基本资料表备注'/>　");
                html.println("</div>");

                html.println("<button onclick='BOMProcSubmit()'>确认</button>");
                html.println("</div>");
            });

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction(TFrmBOM.class.getSimpleName() + ".batchAppendBOMPartList");

            StringField fdPartClass = new StringField(search, Lang.as("商品类别"), "PartClass_");
            fdPartClass.setPlaceholder(Lang.as("请点击选择大类"));
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");

            StringField products = new StringField(search, Lang.as("成品查询"), "Products_");

            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From_");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // Defaults the range to the current month, from its first day to its last day.
            search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().getDate());

            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To_");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().getDate());
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // 获取数据
            DataSet dataOut = new DataSet();
            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            // The first visit carries neither parameter, so it shows an empty grid without calling
            // the service. Checking pageno keeps paging working after the first query, and the
            // redirects from batchAppend and batchAppendProc send submit=true so the list is
            // queried again.
            if (!Utils.isEmpty(submit) || !Utils.isEmpty(pageno)) {
                // The date fields are always prefilled and required, so they never narrow the
                // query on their own. A product class or a product text must be given before the
                // service is called.
                if ("".equals(fdPartClass.getString()) && "".equals(products.getString())) {
                    jspPage.setMessage(Lang.as("查询条件不能全部为空！"));
                    // Returning early still closes the buffer through try-with-resources. Any
                    // pending msg is left in the buffer and shows on a later visit.
                    return jspPage;
                }
                ServiceSign svr = PdmServices.TAppBOM.searchAppendBOMB.callLocal(this, search.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                dataOut = svr.dataOut();
            }

            // These hidden field names must match the parameters read by batchAppend and
            // batchAppendProc. They are rendered empty, and the list of names is the same whether
            // or not the customer-only axle field is shown.
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.addHidden("partCode", "");
            form2.addHidden("procCode", "");
            form2.addHidden("assNum", "");
            form2.addHidden("baseNum", "");
            form2.addHidden("loseRate", "");
            form2.addHidden("fixedLoss", "");
            // Always posted. For customers without the axle input, AxleNum_ reaches the service
            // empty.
            form2.addHidden("axleNum", "");
            form2.addHidden("remark", "");
            form2.addHidden("procUP", "");
            form2.addHidden("makeUP", "");

            DataGrid grid = jspPage.createGrid(form2, dataOut);
            // 選擇欄位
            AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            fdSelect.createText(((record, html) -> {
                String tbNo = record.getString("TBNo_");
                // The checkbox value is the BOM number, which is what the batch actions post back.
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s\"/>", tbNo);
            }));

            ItField it = new ItField(grid);
            TBNoField col1 = new TBNoField(grid, Lang.as("单据编号"), "TBNo_", "Status_");
            col1.setShortName("");
            col1.createUrl(((record, url) -> {
                url.setSite("TFrmBOM.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            }));
            DateField col2 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            StringField col4 = new StringField(grid, Lang.as("适用产品"), "Products_", 12);
            // A layout is added only for phone clients. Other clients use the grid's default
            // column layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, it, col4);
                grid.addLine().addItem(col1, col2).setTable(true);
            }
            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("批次增加BOM材料清单，查询需要增加材料的成品"));
            section1.addLine(Lang.as("选择需要增加材料的BOM表，批次增加"));

            // The message is shown once and then cleared, so a reload does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 批次增加BOM材料
    public IPage batchAppend() {
        // Opens the same per-user buffer key as batchAppendBOMPartList, so the message written
        // here is shown by that page after the redirect and then cleared there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.batchAppendBOMPartList")) {
            // A missing or empty selection sends the user back with a message and calls no
            // service.
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先选择需要增加材料的BOM表！"));
                // submit=true makes the list page query again, so the grid is still filled after
                // the error message.
                return new RedirectPage(this, TFrmBOM.class.getSimpleName() + ".batchAppendBOMPartList").put("submit", "true");
            }

            String partCode = this.getRequest().getParameter("partCode");
            // A part code is the only required field for adding material. Quantity, base number,
            // loss values and remark are passed through as posted.
            if (Utils.isEmpty(partCode)) {
                buff.setValue("msg", Lang.as("料号不能为空！"));
                return new RedirectPage(this, TFrmBOM.class.getSimpleName() + ".batchAppendBOMPartList").put("submit", "true");
            }
            String procCode = this.getRequest().getParameter("procCode");
            String assNum = this.getRequest().getParameter("assNum");
            String baseNum = this.getRequest().getParameter("baseNum");
            String loseRate = this.getRequest().getParameter("loseRate");
            String fixedLoss = this.getRequest().getParameter("fixedLoss");
            String axleNum = this.getRequest().getParameter("axleNum");
            String remark = this.getRequest().getParameter("remark");

            DataSet dataSet = new DataSet();
            dataSet.head().setValue("PartCode_", partCode);
            dataSet.head().setValue("ProcCode_", procCode);
            dataSet.head().setValue("AssNum_", assNum);
            dataSet.head().setValue("BaseNum_", baseNum);
            dataSet.head().setValue("LoseRate_", loseRate);
            dataSet.head().setValue("FixedLoss_", fixedLoss);
            dataSet.head().setValue("AxleNum_", axleNum);
            dataSet.head().setValue("Remark_", remark);
            // Each selected BOM number becomes one detail row. The head values apply to every row,
            // so one submit adds the same part to all checked BOMs. Duplicate numbers are passed
            // on as they come.
            for (String item : items) {
                dataSet.append();
                dataSet.setValue("TBNo_", item);
            }
            ServiceSign svr = PdmServices.TAppBOM.batchAppendBOMPart.callLocal(this, dataSet);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("增加材料成功"));
            }
            return new RedirectPage(this, TFrmBOM.class.getSimpleName() + ".batchAppendBOMPartList").put("submit", "true");
        }
    }

    // 批次增加BOM制程
    public IPage batchAppendProc() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.batchAppendBOMPartList")) {
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先选择需要增加材料的BOM表！"));
                return new RedirectPage(this, TFrmBOM.class.getSimpleName() + ".batchAppendBOMPartList").put("submit", "true");
            }

            String procCode = this.getRequest().getParameter("procCode");
            // Only the process code is required here. Per the placeholders on the form, blank unit
            // prices and remark are meant to come from the process master data.
            if (Utils.isEmpty(procCode)) {
                buff.setValue("msg", Lang.as("制程不能为空！"));
                return new RedirectPage(this, TFrmBOM.class.getSimpleName() + ".batchAppendBOMPartList").put("submit", "true");
            }

            String procUP = this.getRequest().getParameter("procUP");
            String makeUP = this.getRequest().getParameter("makeUP");
            String remark = this.getRequest().getParameter("remark");

            DataSet dataSet = new DataSet();
            // The head holds values shared by all selected BOMs. The detail rows carry only the
            // BOM numbers.
            dataSet.head().setValue("ProcCode_", procCode);
            dataSet.head().setValue("ProcUP_", procUP);
            dataSet.head().setValue("MakeUP_", makeUP);
            dataSet.head().setValue("Remark_", remark);
            for (String item : items) {
                dataSet.append();
                dataSet.setValue("TBNo_", item);
            }
            // On failure the message is read from dataOut, unlike the page methods, which use
            // svr.message().
            ServiceSign svr = PdmServices.TAppBOM.batchAppendBOMProc.callLocal(this, dataSet);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("增加制程成功"));
            }
            return new RedirectPage(this, TFrmBOM.class.getSimpleName() + ".batchAppendBOMPartList").put("submit", "true");
        }
    }

    // 材料用量计算维护（定制）
    public IPage materialCal() {

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", Lang.as("产品BOM表"));
        header.setPageTitle(Lang.as("材料用量计算维护（定制）"));

        // footer
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加"), "TFrmBOM.appendFormula");

        // This buffer key is separate from the batch append pages, so search values and messages
        // are not mixed between the two screens.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.materialCal")) {
            // 查詢
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmBOM.materialCal");
            new StringField(search, Lang.as("制造工艺代码"), "code_");
            new StringField(search, Lang.as("制造工艺名称"), "name_");
            OptionField optionField = new OptionField(search, Lang.as("制造工艺类型"), "type_");
            // The empty value, listed as "all", leaves the type filter unset. The enum values are
            // added after it.
            optionField.put("", Lang.as("全部"));
            optionField.copyValues(MaterialCalculate.ProductTypeEnum.values());
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // Unlike batchAppendBOMPartList, this query runs on every visit, including the first
            // one with default search values.
            ServiceSign svr = PdmServices.TAppBOM.searchMaterialCal.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("制造工艺代码"), "code_", 4);
            StringField col2 = new StringField(grid, Lang.as("制造工艺名称"), "name_", 4);
            RadioField col3 = new RadioField(grid, Lang.as("制造工艺类型"), "type_", 4);
            col3.add(MaterialCalculate.ProductTypeEnum.values());
            StringField col4 = new StringField(grid, Lang.as("材料用量计算公式"), "formula_", 6);
            UserField col5 = new UserField(grid, Lang.as("建档人员"), "create_user_", "create_name_");
            StringField col6 = new StringField(grid, Lang.as("建档日期"), "create_date_", 6);
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.createUrl((record, url) -> {
                url.setSite("TFrmBOM.modifyFormula");
                // Rows are edited by UID_, not by code, so the link still targets the right row if
                // a code is changed.
                url.putParam("UID_", record.getString("UID_"));
            });
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

}
