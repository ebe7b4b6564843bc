/*
 * Historical unit price query. execute reads search filters into a VuiForm backed by a per-user
 * memory buffer, passes the non-empty ones to the TAppPriceChange download service, and renders
 * old/new price pairs. Phones get a scrolling card list; other clients get a paged grid. Four user
 * options decide which price pairs appear. The toolbar links to creating a price adjustment
 * notice, to grid customization handled by setExecuteCustomGrid, and to export, which hands the
 * download service's id and export key to the export action.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.ShowBottomUP;
import site.diteng.common.admin.services.options.user.ShowInUP;
import site.diteng.common.admin.services.options.user.ShowOutUP;
import site.diteng.common.admin.services.options.user.ShowWholesaleUP;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.PdmServices;

@Webform(module = "Pdm", name = "历史单价查询", group = MenuGroupEnum.管理报表)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class TFrmPriceChange extends CustomForm {

    @Override
    public IPage execute() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.setPageTitle(Lang.as("历史单价查询"));

        var footer = jspPage.getFooter();
        footer.addButton(Lang.as("调价通知单"), "TFrmTranPY");

        // The buffer is keyed by user code and this form's name and is closed when the block ends.
        // It stores search values and the one-shot "msg" read at the end.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPriceChange")) {
            jspPage.addScriptFile("js/base/TFrmPriceChange.js");
            jspPage.addScriptCode(html -> {
                html.print("page_main();");
            });

            // Both dates default to today in the form's data row.
            var dataRow = new DataRow();
            dataRow.setValue("dateFrom", new FastDate());
            dataRow.setValue("dateTo", new FastDate());
            var search = new VuiForm(jspPage.getContent());
            search.strict(false);
            search.dataRow(dataRow);
            search.buffer(buff);

            var style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("searchText").autofocus(true));

            // On phones the extra filters start hidden; elsewhere the user can choose to show
            // them. Each layout uses its own template id.
            var display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(style.getDateRange(Lang.as("日期范围"), "dateFrom", "dateTo")).fixed(search);
            search.addBlock(style.getString(Lang.as("商品品牌"), "Brand_").dialog(DialogConfig.showBrandDialog())).display(display);
            search.addBlock(style.getString(Lang.as("商品类别"), "partClass").dialog("showProductClassDialog").readonly(true)).display(display);
            // The pattern requires six digits, a four-digit year followed by a two-digit month.
            search.addBlock(style.getString(Lang.as("上市年月"), "pushMonth").dialog(DialogConfig.showYMDialog()).pattern("\\d{4}\\d{2}")).display(display);
            search.loadConfig(this);

            search.readAll(getRequest(), "submit", "search");

            var brand = search.dataRow().getString("Brand_");
            // The class path is split on "->" into up to three levels. An empty value still gives
            // one empty element, so Class1_ is always sent, as "" when no class is chosen.
            var partClass = search.dataRow().getString("partClass").split("->");
            var searchText = search.dataRow().getString("searchText");
            var pushMonth = search.dataRow().getString("pushMonth");
            var dateFrom = new FastDate(search.dataRow().getString("dateFrom"));
            var dateTo = new FastDate(search.dataRow().getString("dateTo"));
            var showInUP = ShowInUP.val(this);
            var showOutUP = ShowOutUP.val(this);
            var showWholesaleUP = ShowWholesaleUP.val(this);
            var showBottomUP = ShowBottomUP.val(this);

            var headIn = new DataRow();
            headIn.setValue("dateFrom", dateFrom);
            // The day after dateTo is sent as the upper bound, so a range ending on the 10th goes
            // out with the 11th and records timed during the 10th fall before it.
            headIn.setValue("dateTo", dateTo.inc(Datetime.DateType.Day, 1));

            // Empty filters are left out of the request rather than sent as blanks.
            if (!"".equals(brand)) {
                headIn.setValue("Brand_", brand);
            }
            if (!"".equals(searchText)) {
                headIn.setValue("SearchText_", searchText);
            }
            if (!"".equals(pushMonth)) {
                headIn.setValue("PushMonth_", pushMonth);
            }
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }
            var svr = PdmServices.TAppPriceChange.download.callLocal(this, headIn);
            // On failure the page shows only the service message, with no list or toolbar.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = svr.dataOut();

            if (this.getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                var muti = new ScrollMutiPage();
                // Phones load 50 rows per scroll page.
                muti.setPageSize(50);
                chunk.setPage(muti);
                chunk.dataSet(dataOut).strict(false);
                // 块样式
                var blockStyle = chunk.defaultStyle();
                var chunkStyle = new SsrChunkStyleCommon();
                {
                    var block2 = new VuiBlock2101(chunk);
                    block2.slot0(blockStyle.getIt());
                    block2.slot1(chunkStyle.getDescSpecField(dataOut, "PartCode_").hideTitle());
                }
                // Each option that is nonzero adds one old/new pair. ShowBottomUP controls the
                // OutUP_ fields, labelled as factory price. ShowWholesaleUP controls OutUP2_, and
                // ShowOutUP controls the ListUP_ retail fields.
                if (showInUP != 0) {
                    {
                        var block1 = new VuiBlock2101(chunk);
                        block1.slot0(blockStyle.getRowString(Lang.as("旧进货价"), "OldInUP_"));
                        block1.slot1(blockStyle.getRowString(Lang.as("新进货价"), "NewInUP_"));
                    }
                }
                if (showBottomUP != 0) {
                    {
                        var block1 = new VuiBlock2101(chunk);
                        block1.slot0(blockStyle.getRowString(Lang.as("旧出厂价"), "OldOutUP_"));
                        block1.slot1(blockStyle.getRowString(Lang.as("新出厂价"), "NewOutUP_"));
                    }
                }
                if (showWholesaleUP != 0) {
                    {
                        var block1 = new VuiBlock2101(chunk);
                        block1.slot0(blockStyle.getRowString(Lang.as("旧批发价"), "OldOutUP2_"));
                        block1.slot1(blockStyle.getRowString(Lang.as("新批发价"), "NewOutUP2_"));
                    }
                }
                if (showOutUP != 0) {
                    {
                        var block1 = new VuiBlock2101(chunk);
                        block1.slot0(blockStyle.getRowString(Lang.as("旧零售价"), "OldListUP_"));
                        block1.slot1(blockStyle.getRowString(Lang.as("新零售价"), "NewListUP_"));
                    }
                }
                {
                    var block = new VuiBlock2101(chunk);
                    block.slot0(blockStyle.getRowString(Lang.as("品牌"), "Brand_"));
                    block.slot1(chunkStyle.getCustomRowString(Lang.as("类别"), "Class1_", () -> {
                        var s = dataOut.getString("Class1_");
                        if (!"".equals(dataOut.getString("Class2_"))) {
                            s += "-" + dataOut.getString("Class2_");
                        }
                        if (!"".equals(dataOut.getString("Class3_"))) {
                            s += "-" + dataOut.getString("Class3_");
                        }
                        return s;
                    }));
                }
                {
                    var block = new VuiBlock2101(chunk);
                    block.slot0(blockStyle.getRowString(Lang.as("单位"), "Unit_"));
                    block.slot1(chunkStyle.getUserField(Lang.as("更新人员"), "UpdateUser_", "UpdateName_").row());
                }
                {
                    var block = new VuiBlock1101(chunk);
                    block.slot0(blockStyle.getRowString(Lang.as("更新时间"), "UpdateDate_"));
                }
            } else {
                // Other clients get a flip-paged grid whose columns follow the same option rules
                // as the phone cards.
                var grid = new DataGrid(jspPage.getContent()).setDataSet(dataOut);
                var muti = new FlipMutiPage();
                grid.setPage(muti);
                {
                    new ItField(grid);
                }
                {
                    new StringField(grid, Lang.as("品牌"), "Brand_", 6);
                }
                {
                    new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                }
                if (showInUP != 0) {
                    // Prices are shown with four decimals.
                    new DoubleField(grid, Lang.as("旧进货价"), "OldInUP_", 4);
                    new DoubleField(grid, Lang.as("新进货价"), "NewInUP_", 4);
                }
                if (showBottomUP != 0) {
                    new DoubleField(grid, Lang.as("旧出厂价"), "OldOutUP_", 4);
                    new DoubleField(grid, Lang.as("新出厂价"), "NewOutUP_", 4);
                }
                if (showWholesaleUP != 0) {
                    new DoubleField(grid, Lang.as("旧批发价"), "OldOutUP2_", 4);
                    new DoubleField(grid, Lang.as("新批发价"), "NewOutUP2_", 4);
                }
                if (showOutUP != 0) {
                    new DoubleField(grid, Lang.as("旧零售价"), "OldListUP_", 4);
                    new DoubleField(grid, Lang.as("新零售价"), "NewListUP_", 4);
                }
                {
                    AbstractField col = new StringField(grid, Lang.as("类别"), "Class1_", 6);
                    col.createText((record, html) -> {
                        var s = record.getString("Class1_");
                        if (!"".equals(record.getString("Class2_"))) {
                            s += "-" + record.getString("Class2_");
                        }
                        if (!"".equals(record.getString("Class3_"))) {
                            s += "-" + record.getString("Class3_");
                        }
                        html.print(s);
                    });
                    var col2 = new UserField(grid, Lang.as("更新人员"), "UpdateUser_", "UpdateName_");
                    var col3 = new DateTimeField(grid, Lang.as("更新时间"), "UpdateDate_");

                    // Only category, update time and update user are handed to GridColumnsManager,
                    // in that order. The flag tells it whether the result has any rows.
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col);
                    items.add(col3);
                    items.add(col2);
                    var gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("TFrmPriceChange", items, grid.dataSet().size() > 0);
                }
            }
            var toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmPriceChange");

            var section2 = new UISheetUrl(toolbar);
            {
                var block = section2.addUrl();
                // The notice link is labelled with the searched date range and opens
                // TFrmTranPY.append.
                block.setName(String.format(Lang.as("生成%s至%s的调价通知单"), dateFrom, dateTo));
                block.setSite("TFrmTranPY.append");
            }
            // Grid customization is offered only off phones, since only the grid path uses
            // GridColumnsManager.
            if (!isPhone()) {
                var uir = section2.addUrl();
                uir.setName(Lang.as("表格自定义"));
                uir.setSite("TFrmPriceChange.setExecuteCustomGrid");
            }

            {
                var section = new UISheetExportUrl(toolbar);
                var uir = section.addUrl();
                uir.setName(Lang.as("导出到XLS文件"));
                // The export URL carries the download service's id and export key to
                // TFrmPriceChange.export.
                uir.setSite(String.format("%s?service=%s&exportKey=%s", "TFrmPriceChange.export", svr.id(), svr.getExportKey()));
            }
            // A stored message is shown once, then cleared in the buffer so it does not reappear
            // on the next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Opens the column customization page for this form's grid, posting back to this same action.
     */
    public IPage setExecuteCustomGrid() {
        var page = new CustomGridPage(this);
        page.setOwnerPage("TFrmPriceChange");
        page.setAction("TFrmPriceChange.setExecuteCustomGrid");
        page.call();
        return page;
    }

    /**
     * Exports to Excel through ExportExcelQueue under this form's name and export action.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmPriceChange", "TFrmPriceChange.export");
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
