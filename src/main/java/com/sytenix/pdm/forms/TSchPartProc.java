/*
 * Builds a purchase quotation query page: a search form whose values live in a per-user memory
 * buffer, a call to the local quotation detail service, and the results shown either as a
 * scrolling card list on phones or as a paged grid elsewhere. The search and service call must
 * finish first, because the export link added to the toolbar afterwards carries that call's id and
 * export key. That link leads to export(), which hands the work to an Excel export queue. A
 * message stored in the buffer under "msg" is shown once and then cleared.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.admin.services.options.corp.SupplyQuotationGrade;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.SupField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.PdmServices;

@Webform(module = "TPur", name = "采购报价查询", group = MenuGroupEnum.管理报表)
@Permission("make.stdcost.material")
@Component
@Scope("prototype")
public class TSchPartProc extends CustomForm {

    /**
     * Builds the header and help, reads the search form, queries the service and renders the
     * results. If the query fails it returns early with only the error message.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartSupply", Lang.as("采购报价单"));
        header.setPageTitle(Lang.as("采购报价查询"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("采购报价单查询。"));
        }

        // The buffer is keyed by the user code and this form's name, so each user has separate
        // stored values for this page. Try-with-resources closes it on both the normal return and
        // the early return after a failed query.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchPartProc")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
            });
            VuiForm search = new VuiForm(jspPage.getContent());
            // The form is bound to the buffer opened above and starts from an empty row, which the
            // defaults below fill in.
            search.action("TSchPartProc").buffer(buff).dataRow(new DataRow()).strict(false);
            // Phones keep the "default hidden" display and the base template id. Other clients
            // switch to "selectable display" and a template id ending in "_pc", such as
            // "TSchPartProc_execute_search_pc". The optional search blocks below use this display
            // value.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            var formStyle = search.defaultStyle();
            // 快捷搜索按钮
            var ssrFormStyleExtends = new SsrFormStyleExtends();
            search.addBlock(ssrFormStyleExtends.getCustomSearchButton(
                    formStyle.getString(Lang.as("商品查询"), "PartCode_").autofocus(true)));

            // 日期范围
            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").required(true)
            );
            // The default range runs from the first day of the current month to today. These
            // defaults are set before loadConfig and readAll, which run later.
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof());
            search.dataRow().setValue("TBDate_To", new FastDate());

            // 选择读取供应商名称
            search.addBlock(formStyle.getCodeName(Lang.as("供应商名称"), "SupCode_", new String[]{DialogConfig.showSupDialog()})
                    .placeholder(Lang.as("点击选择获取供应商名称")))
                    .display(display);

            // 选择读取制单人员
            search.addBlock(formStyle.getCodeName(Lang.as("制单人员"), "AppUser_", new String[]{DialogConfig.showUserDialog()})
                    .placeholder(Lang.as("点击选择获取打单人员")))
                    .display(display);

            // 报价状态
            search.addBlock(StatusField.get("Status_"));
            // The default status is set here, before the request is read.
            search.dataRow().setValue("Status_", "-2");

            // 报价单号
            search.addBlock(formStyle.getString(Lang.as("报价单号"), "TBNo_")).display(display);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // TB_ is set after readAll, so whatever the request sends, the query always targets
            // the CD document type.
            search.dataRow().setValue("TB_", TBType.CD.name());
            // The whole search row goes to the service, including the date range, supplier,
            // creator, status, document number and TB_.
            ServiceSign svr = PdmServices.TAppPartSupply.Search_PartSupplyBDetail.callLocal(this, search.dataRow());
            // On failure only the message is shown. No result view or export link is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Read once and used by both layouts to decide whether the packaging fields appear.
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
            // 显示内容
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                // The phone list loads 50 records per scroll page.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                chunk.dataSet(dataOut).strict(false);

                // 定义样式
                var style = chunk.defaultStyle();
                var styleCommon = new SsrChunkStyleCommon();
                // Each VuiBlock2101 holds two slots. The later blocks use ratio(2, 1) to weight
                // the first slot against the second.
                new VuiBlock2101(chunk)
                        .slot0(style.getIt())
                        .slot1(styleCommon.getDescSpecField(dataOut, "PartCode_").hideTitle());
                new VuiBlock2101(chunk)
                        .slot0(
                                styleCommon.getTBLinkField(Lang.as("单号-序："), "TBNo_", "It_")
                        )
                        .slot1(
                                style.getRowString(Lang.as("单位"), "Unit_")
                        ).ratio(2, 1);

                new VuiBlock2101(chunk)
                        .slot0(
                                styleCommon.getSup(Lang.as("供应商名称："), "SupCode_", "SupName_")
                        ).slot1(
                                style.getRowBoolean(Lang.as("确认否"), "Final_")
                        ).ratio(2, 1);

                new VuiBlock2101(chunk)
                        .slot0(
                                style.getRowNumber(Lang.as("母币报价"), "OriUP_")
                        ).slot1(
                                style.getRowNumber(Lang.as("原币报价"), "ExUP_")
                        ).ratio(2, 1);
                new VuiBlock2101(chunk)
                        .slot0(
                                style.getRowString(Lang.as("币别"), "CurrencyCode_")
                        ).slot1(
                                style.getRowNumber(Lang.as("汇率"), "CurrencyRate_")
                        ).ratio(2, 1);
                // Packaging unit, quantity and prices appear only when multi-unit quoting is
                // switched on.
                if (multiQuote) {
                    new VuiBlock2101(chunk)
                            .slot0(
                                    style.getRowString(Lang.as("包装单位"), "BoxUnit_")
                            ).slot1(
                                    style.getRowNumber(Lang.as("包装原币"), "BoxExUP_")
                            ).ratio(2, 1);
                    new VuiBlock2101(chunk)
                            .slot0(
                                    style.getRowNumber(Lang.as("包装量"), "BoxNum_")
                            ).slot1(
                                    style.getRowNumber(Lang.as("包装母币"), "BoxOriUP_")
                            ).ratio(2, 1);
                }
                // The remark goes last, in a single-slot block.
                var block9 = new VuiBlock1101(chunk);
                block9.slot0(style.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());

                // This is the row number column, with an empty short name.
                var field = new ItField(grid);
                field.setShortName("");

                var block1 = new TBLinkField(grid, Lang.as("单号-序"), "TBNo_", "It_");

                var block2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                block2.setShortName("");

                var block3 = new SupField(grid, Lang.as("供应商名称"), "SupCode_", "SupName_");

                var block4 = new StringField(grid, Lang.as("单位"), "Unit_", 2);
                block4.setAlign("center");
                var block5 = new DoubleField(grid, Lang.as("原币报价"), "ExUP_", 4);
                var block6 = new DoubleField(grid, Lang.as("母币报价"), "OriUP_", 4);

                var block7 = new StringField(grid, Lang.as("币别"), "CurrencyCode_", 3);
                var block8 = new DoubleField(grid, Lang.as("汇率"), "CurrencyRate_", 3);

                var block9 = new BooleanField(grid, Lang.as("确认否"), "Final_");
                block9.setAlign("center");

                // Both batch columns are created with width 0. The grading option below widens
                // them to 4.
                var block10 = new DoubleField(grid, Lang.as("最小批量"), "MinNum_", 0);
                var block11 = new DoubleField(grid, Lang.as("最大批量"), "MaxNum_", 0);

                // 启用报价分级时显示批量列
                if (SupplyQuotationGrade.isOn(this)) {
                    block10.setWidth(4);
                    block11.setWidth(4);
                }
                if (multiQuote) {
                    // Creating a field attaches it to the grid, so these packaging columns appear
                    // even though the variables are never read.
                    var block12 = new StringField(grid, Lang.as("包装单位"), "BoxUnit_", 3);
                    block12.setAlign("center");
                    var block13 = new DoubleField(grid, Lang.as("包装量"), "BoxNum_", 4);
                    var block14 = new DoubleField(grid, Lang.as("包装原币"), "BoxExUP_", 4);
                    var block15 = new DoubleField(grid, Lang.as("包装母币"), "BoxOriUP_", 4);
                }

                // Each record gets a second grid line for its remark. The blank field takes the
                // first cell, and the remark cell spans the rest of the master line. For example,
                // 12 master fields give a span of 11, and 16 with packaging give 15.
                AbstractGridLine line = grid.getLine(1);
                var block17 = new StringField(line, "", "blank");

                var block18 = new StringField(line, Lang.as("备注"), "Remark_", 8);
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // The remark line is hidden for any record whose Remark_ is an empty string.
                grid.setBeforeOutput(gridLine -> {
                    DataSet gridDataSet = gridLine.dataSet();
                    gridLine.setVisible(!"".equals(gridDataSet.getString("Remark_")));
                });
            }

            // 导出
            {
                // 导出按钮
                UISheetExportUrl section = new UISheetExportUrl(toolbar);
                // 自定义导出URL
                var url = section.addUrl();
                // The link calls this form's export route with the service id and export key from
                // the query above. It is added only when the query succeeded.
                url.setName(Lang.as("导出到Excel"));
                url.setSite("TSchPartProc.export");
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());
            }

            // 显示缓存中的提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Delegates to the Excel export queue, passing this form's name and the same export route that
     * the toolbar link uses.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchPartProc", "TSchPartProc.export");
    }

    /**
     * Every function code goes to the base class's default dispatch, with no cases specific to
     * this form.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
