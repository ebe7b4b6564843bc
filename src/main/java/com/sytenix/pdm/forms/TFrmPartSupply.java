/*
 * Serves the pages and AJAX calls for purchase quotation documents of type CD: a searchable list,
 * per-supplier quoted-item totals with drill-down detail, an edit page, saving of edited rows,
 * adding items from a product picker or an Excel import, deleting body rows, printing, exporting
 * and a price-change log. Each page builds its UI, calls a PdmServices or TradeServices service
 * with a DataRow or DataSet and renders the returned dataOut as a grid on PC or as cards on
 * phones. The per-user MemoryBuffer named "TFrmPartSupply.modify" carries the current document
 * number between the edit page and deleteBody, saveData, appendBody and importExcel. A new
 * document follows appendStep1, then the supplier picker, then appendHead, which redirects to
 * modify.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportColumn;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.excel.input.ImportNumberColumn;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.pdm.reports.TranSTD_CD24_A4_01_Report;
import com.sytenix.pdm.services.TAppPartSupply;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.TAppTBOptions;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.SupplyQuotationGrade;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.CustomModifyDocument;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.SupField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoField;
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
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.TradeServices;

/**
 * The first value of the Permission annotation is read back in execute to build the
 * PassportRecord, so that value controls both the "add document" button and the list export link.
 */
@Webform(module = "TPur", name = "采购报价单", group = MenuGroupEnum.日常操作)
@Permission(value = {"make.stdcost.material"})
@Component
@Scope("prototype")
public class TFrmPartSupply extends CustomForm implements ShoppingForm {
    // Injected currency helper, read only by appendHead to get the default currency; the local
    // doubles named currencyRate in other methods shadow it and hold a document's exchange rate.
    @Autowired
    public CurrencyRate currencyRate;

    // Builds the searchable list of quotation documents. Preset filters go into a DataRow, the
    // request and saved config replace them, and the search service's result is rendered as cards
    // on a phone or as a grid elsewhere. Help, links and export entries go on the toolbar after
    // that.
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("采购报价单"));
        UIFooter footer = jspPage.getFooter();
        // Append rights add the footer button that starts appendStep1; output rights later add the
        // list export link.
        PassportRecord ps = new PassportRecord(this,
                TFrmPartSupply.class.getAnnotation(Permission.class).value()[0]);
        if (ps.isAppend()) {
            footer.addButton(Lang.as("增加单据"), "TFrmPartSupply.appendStep1");
        }
        // The buffer keeps the user's last search for this page; appendHead also writes its
        // failure message into a buffer with this same name before redirecting back here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartSupply")) {
            /*********************** 执行查询功能 *********************************************************/

            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trPosition();");
            });

            // 准备预设查询资料
            var dataSet = new DataRow();
            // Default criteria: document numbers matching "CD*", today's date for both ends of the
            // range, Status_ "-2" and at most 500 rows. They apply only until the request or saved
            // config supplies other values.
            dataSet.setValue("TBNo_", "CD*");
            dataSet.setValue("TBDate_From", new FastDate());
            dataSet.setValue("TBDate_To", new FastDate());
            dataSet.setValue("Status_", "-2");
            dataSet.setValue("MaxRecord_", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataSet);
            search.strict(false);
            search.action("TFrmPartSupply");

            // Optional filters stay hidden on phones and can be toggled on PC, and each device
            // gets its own template id; the date range is forced visible on both.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            var style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));//添加搜索栏
            search.addBlock(style.getCodeName(Lang.as("供应商名称"), "SupCode_", DialogConfig.showSupDialog())).display(display);
            search.addBlock(style.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}")).display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getString(Lang.as("报价单号"), "TBNo_")).display(display);
            // The creator filter is offered only when the user option for showing all records is
            // on.
            boolean showAllCus = ShowAllCus.isOn(this);
            if (showAllCus) {
                search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog())).display(display);
            }
            search.addBlock(StatusField.get("Status_"));
            // LinkedHashMap keeps the options in insertion order: "" means all, "0" means not a
            // contract and "1" means contract.
            Map<String, String> contract = new LinkedHashMap<>();
            contract.put("", Lang.as("全部"));
            contract.put("0", Lang.as("否"));
            contract.put("1", Lang.as("是"));
            search.addBlock(style.getString(Lang.as("是否合同"), "IsContract_").toMap(contract));
            search.loadConfig(this);
            // readAll runs before TB_ is set, so the document type is always CD whatever the
            // request or stored config contains.
            search.readAll(this.getRequest(), "submit");
            search.dataRow().setValue("TB_", TBType.CD.name());
            // On failure the page returns with only the message and no grid, toolbar links or
            // export entry.
            ServiceSign handle = PdmServices.TAppPartSupply.Search_PartSupply.callLocal(this, search.dataRow());
            if (handle.isFail()) {
                jspPage.setMessage(handle.message());
                return jspPage;
            }
            // Plugins are looked up once; the same list adds grid or card content and later adds
            // toolbar menu links.
            var plugins = PluginFactory.getPlugins(this, Plugin_TFrmPartSupply_execute.class);
            DataSet dataOut = handle.dataOut();
            if (getClient().isPhone()) {
                //卡片式展示
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.defaultStyle();
                var chunkStyle2 = new SsrChunkStyleCommon();
                var block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getIt());
                // The link supplier reads dataOut's current record, so each card links to
                // TFrmPartSupply.modify with that row's TBNo_ as tbNo.
                block3.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmPartSupply.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                var block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString(Lang.as("单据日期"), "TBDate_"));
                block11.slot1(chunkStyle.getString(Lang.as("供应商简称"), "SupName_").url("_blank", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("SupInfo");
                    url.putParam("code", dataOut.getString("SupCode_"));
                    return url.getUrl();
                }));
                block11.slot2(chunkStyle.getString(Lang.as("管理编号"), "ManageNo_"));
                var block21 = new VuiBlock2101(chunk);
                block21.slot0(chunkStyle.getRowBoolean(Lang.as("是否合同"), "IsContract_"));
                block21.slot1(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
                // On phones plugins get a null grid and the chunk; on PC they get the grid and a
                // null chunk, so an implementation must check which one it received.
                plugins.forEach(plugin -> plugin.execute_attachGrid(null, chunk));
            } else {
                // 基于表格显示
                var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                var col1 = new TBNoField(grid, Lang.as("报价单号"), "TBNo_", "Status_");
                col1.createUrl((records, url1) -> {
                    url1.setSite("TFrmPartSupply.modify");
                    url1.putParam("tbNo", records.getString("TBNo_"));
                });
                new DateField(grid, Lang.as("单据日期"), "TBDate_");
                new SupField(grid, Lang.as("供应商简称"), "SupCode_", "SupName_");
                new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                new BooleanField(grid, Lang.as("是否合同"), "IsContract_", 3);
                // Plugin columns are attached before the remark column, so they show up between
                // the contract flag and the remark.
                plugins.forEach(plugin -> plugin.execute_attachGrid(grid, null));
                new StringField(grid, Lang.as("备注"), "Remark_", 6);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            var section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("用于向供应商采购建立的报价管理"));
            section1.addLine(Lang.as("要查询详细的商品报价，请点击下方【采购报价查询】"));
            var section = new UISheetUrl(toolbar);
            var url = section.addUrl();
            url.setName(Lang.as("采购报价查询"));
            url.setSite("TSchPartProc");
            section.addUrl().setName(Lang.as("采购报价明细变更查询")).setSite("TFrmPartSupply.supplyLog");
            plugins.forEach(item -> item.execute_attachMenu(section));
            // The export link passes the search handle's id and export key, so exportList can
            // reproduce the same result set.
            if (ps.isOutput()) {
                var section2 = new UISheetExportUrl(toolbar);
                var url1 = section2.addUrl();
                url1.setName(Lang.as("导出采购报价清单")).setSite("TFrmPartSupply.exportList");
                url1.putParam("service", handle.id());
                url1.putParam("exportKey", handle.getExportKey());
            }
        }
        return jspPage;
    }

    // Extension point for the list page. Implementers must supply toolbar links;
    // execute_attachGrid does nothing by default and receives either a grid or a chunk, with the
    // other argument null.
    public interface Plugin_TFrmPartSupply_execute extends Plugin {

        void execute_attachMenu(UISheetUrl section);

        default void execute_attachGrid(DataGrid grid, VuiChunk chunk) {
        }
    }

    // Extension point for the edit page: implementers add head fields, which appear before the
    // contract amount field.
    public interface Plugin_TFrmPartSupply_modify extends Plugin {

        void modify_addColumn(UIFormHorizontal form);
    }

    // Shows, per supplier, how many items it has quoted in total, quoted today and not quoted
    // today. A nonzero count links to quotePartDetail with type "sum", "today" or "unQuote" and
    // the supplier code.
    public IPage quotePartSum() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartSupply", Lang.as("采购报价单"));
        header.setPageTitle(Lang.as("报价商品汇总"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("供应商的报价商品数据"));

        // The buffer keeps the selected supplier filter between visits to this summary page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPartSupply.quotePartSum")) {

            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmPartSupply.quotePartSum").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_quotePartSum_search");
            var formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getCodeName(Lang.as("供应商名称"), "SupCode_", DialogConfig.showSupDialog()).placeholder(Lang.as("点击选择获取供应商"))));

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // The only criterion the form collects is SupCode_; an empty DataRow plus request
            // values make up the service input.
            var svr = PdmServices.TAppPartSupply.searchQuotePartSum.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = svr.dataOut();
            if (this.getClient().isPhone()) {
                // "0.####" prints at most four decimals and drops trailing zeros: a count of 12.0
                // shows as "12" and 3.14159 as "3.1416".
                var df = new DecimalFormat("0.####");
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.defaultStyle();
                var chunkStyle2 = new SsrChunkStyleCommon();
                var block = new VuiBlock2101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle.getRowString(Lang.as("供应商简称"), "SupName_")
                        .url("_blank", () -> {
                            var url = new UrlRecord();
                            url.setSite("SupInfo");
                            url.putParam("code", dataOut.getString("SupCode_"));
                            return url.getUrl();
                        }));
                var block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle2.getCustomString(Lang.as("总报价商品"), "SumQuotePart_", () -> {
                    String value;
                    // The link decision uses the integer value while the text uses the double: 0
                    // shows a plain "0", and 5 shows "5" wrapped in a link to the detail for type
                    // "sum".
                    if (dataOut.getInt("SumQuotePart_") > 0) {
                        UrlRecord urlRecord = new UrlRecord();
                        urlRecord.setSite("TFrmPartSupply.quotePartDetail");
                        urlRecord.putParam("type", "sum");
                        urlRecord.putParam("supCode", dataOut.getString("SupCode_"));
                        value = String.format("<a href=\"%s\">%s</a>", urlRecord.getUrl(),
                                df.format(new BigDecimal(dataOut.getDouble("SumQuotePart_"))));
                    } else {
                        value = df.format(new BigDecimal(dataOut.getDouble("SumQuotePart_")));
                    }
                    return value;
                }));
                block11.slot1(chunkStyle2.getCustomString(Lang.as("今日报价商品"), "TodayQuotePart_", () -> {
                    String value;
                    if (dataOut.getInt("TodayQuotePart_") > 0) {
                        UrlRecord urlRecord = new UrlRecord();
                        urlRecord.setSite("TFrmPartSupply.quotePartDetail");
                        urlRecord.putParam("type", "today");
                        urlRecord.putParam("supCode", dataOut.getString("SupCode_"));
                        value = String.format("<a href=\"%s\">%s</a>", urlRecord.getUrl(),
                                df.format(new BigDecimal(dataOut.getDouble("TodayQuotePart_"))));
                    } else {
                        value = df.format(new BigDecimal(dataOut.getDouble("TodayQuotePart_")));
                    }
                    return value;
                }));
                block11.slot2(chunkStyle2.getCustomString(Lang.as("今日未报价商品"), "UnQuotePart_", () -> {
                    String value;
                    if (dataOut.getInt("UnQuotePart_") > 0) {
                        UrlRecord urlRecord = new UrlRecord();
                        urlRecord.setSite("TFrmPartSupply.quotePartDetail");
                        urlRecord.putParam("type", "unQuote");
                        urlRecord.putParam("supCode", dataOut.getString("SupCode_"));
                        value = String.format("<a href=\"%s\">%s</a>", urlRecord.getUrl(),
                                df.format(new BigDecimal(dataOut.getDouble("UnQuotePart_"))));
                    } else {
                        value = df.format(new BigDecimal(dataOut.getDouble("UnQuotePart_")));
                    }
                    return value;
                }));
            } else {

                // 基于表格显示
                var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new SupField(grid, Lang.as("供应商简称"), "SupCode_", "SupName_");
                var col2 = new DoubleField(grid, Lang.as("总报价商品"), "SumQuotePart_",6);
                // When the count is 0 the callback sets no site on the url record, so that row
                // gets no drill-down target; the two columns below follow the same rule.
                col2.createUrl((records, urlRecord) -> {
                    if (records.getInt("SumQuotePart_") > 0) {
                        urlRecord.setSite("TFrmPartSupply.quotePartDetail");
                        urlRecord.putParam("type", "sum");
                        urlRecord.putParam("supCode", records.getString("SupCode_"));
                    }
                });
                var col3 = new DoubleField(grid, Lang.as("今日报价商品"), "TodayQuotePart_",6);
                col3.createUrl((records, urlRecord) -> {
                    if (records.getInt("TodayQuotePart_") > 0) {
                        urlRecord.setSite("TFrmPartSupply.quotePartDetail");
                        urlRecord.putParam("type", "today");
                        urlRecord.putParam("supCode", records.getString("SupCode_"));
                    }
                });
                var col4 = new DoubleField(grid, Lang.as("今日未报价商品"), "UnQuotePart_",6);
                col4.createUrl((records, urlRecord) -> {
                    if (records.getInt("UnQuotePart_") > 0) {
                        urlRecord.setSite("TFrmPartSupply.quotePartDetail");
                        urlRecord.putParam("type", "unQuote");
                        urlRecord.putParam("supCode", records.getString("SupCode_"));
                    }
                });
            }

        }
        return jspPage;
    }

    // Lists the quotation lines behind one summary figure. supCode and type are read through the
    // buffer, so the page can be reopened without query parameters, and the service returns the
    // supplier name in its head.
    public IPage quotePartDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartSupply", Lang.as("采购报价单"));
        header.addLeftMenu("TFrmPartSupply.quotePartSum", Lang.as("报价商品汇总表"));
        header.setPageTitle(Lang.as("报价商品汇总明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPartSupply.quotePartDetail")) {
            // getValue is given the buffer, so values passed in the request are kept for later
            // visits that come without parameters.
            String supCode = jspPage.getValue(buff, "supCode");
            String type = jspPage.getValue(buff, "type");
            var svr = PdmServices.TAppPartSupply.searchQuotePartDetail.callLocal(this,
                    DataRow.of("SupCode_", supCode, "Type_", type));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = svr.dataOut();
            section1.addLine(String.format(Lang.as("当前供应商：%s "), dataOut.head().getString("SupName_")));

            // Only "today" and "sum" have their own titles; any other type, an empty one included,
            // gets the not-quoted-today title. On a service failure the generic title set above
            // stays.
            if ("today".equals(type)) {
                header.setPageTitle(Lang.as("今日报价商品明细"));
            } else if ("sum".equals(type)) {
                header.setPageTitle(Lang.as("总报价商品明细"));
            } else {
                header.setPageTitle(Lang.as("今日未报价商品明细"));
            }

            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
            });

            if (this.getClient().isPhone()) {
                //卡片式展示
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.defaultStyle();
                var chunkStyle2 = new SsrChunkStyleCommon();
                var block = new VuiBlock2101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle2.getCustomRowString(Lang.as("单号"), "TBNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_")));
                var block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle2.getDescSpecField(dataOut, "PartCode_").row());
                var block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getRowString(Lang.as("单位"), "Unit_"));
                block1.slot1(chunkStyle.getRowNumber(Lang.as("报价"), "OriUP_"));
                var block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                // 基于表格显示
                var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new TBLinkField(grid, Lang.as("单号"), "TBNo_", "It_");
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                var col4 = new StringField(grid, Lang.as("单位"), "Unit_", 2);
                col4.setAlign("center");
                var col5 = new DoubleField(grid, Lang.as("报价"), "OriUP_", 4);
                col5.setAlign("center");

                // Second display line per record: a blank cell, then the remark spanning the
                // remaining columns. With the five master fields here (index, number, description,
                // unit, price) the span is 5 − 1 = 4, so the two cells cover the row.
                var line = grid.getLine(1);
                new StringField(line, "", "blank");
                new StringField(line, Lang.as("备注"), "Remark_", 8);
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // The remark line is hidden for records whose Remark_ is an empty string.
                grid.setBeforeOutput(line1 -> line1.setVisible(!"".equals(line1.dataSet().getString("Remark_"))));
            }
        }
        return jspPage;
    }

    // 修改采购报价单
    public IPage modify() throws WorkingException, DataValidateException {
        // Edit page for one quotation document. An anonymous CustomModifyDocument supplies the
        // head fields, body columns, totals, toolbar links, export and print entries and buffer
        // updates. The download, modify and update_status service names set at the end are what
        // build.execute uses to load and save the document.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartSupply", Lang.as("采购报价单"));
        header.setPageTitle(Lang.as("修改采购报价单"));
        // Both corp options are read once here and captured by the anonymous class; multiQuote
        // adds the packaging columns and total, and supGrage makes the batch-range columns visible
        // and editable.
        boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
        boolean supGrage = SupplyQuotationGrade.isOn(this);
        var build = new CustomModifyDocument(this, jspPage) {
            @Override
            public void initScript(UIFormHorizontal linearForm) {
                // The page script gets the document status so it can switch between editable and
                // read-only behaviour, plus the user's auto-save interval through initTran.
                jspPage.addScriptFile("js/make/cc/TFrmPartSupply_modify-2.js");
                int status = linearForm.current().getInt("Status_");
                jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                    html.println("clearNearHidden();");
                    html.println("trPosition();");
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });
            }

            @Override
            public void initHeadFields(UIFormHorizontal linearForm) {
                new CodeNameField(linearForm, Lang.as("供应商简称"), "SupCode_").setNameField("ShortName_")
                        .setReadonly(true);
                new StringField(linearForm, Lang.as("报价单号"), "TBNo_").setReadonly(true);
                new DateField(linearForm, Lang.as("单据日期"), "TBDate_").setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
                new StringField(linearForm, Lang.as("管理编号"), "ManageNo_");
                new StringField(linearForm, Lang.as("备注"), "Remark_");
                new DateField(linearForm, Lang.as("失效日期"), "EndDate_").setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");

                // With the currency-rate menu ordered, currency and rate are shown read-only.
                // Otherwise the rate field is hidden and the current row gets rate 1, so prices
                // derived as ExUP_ × rate equal the entered price.
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    new StringField(linearForm, Lang.as("币别"), "CurrencyCode_").setReadonly(true);
                    new DoubleField(linearForm, Lang.as("汇率"), "CurrencyRate_").setReadonly(true);
                } else {
                    new DoubleField(linearForm, Lang.as("汇率"), "CurrencyRate_").setHidden(true);
                    linearForm.current().setValue("CurrencyRate_", 1);
                }
                new UserField(linearForm, Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);
                new UserField(linearForm, Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);
                new BooleanField(linearForm, Lang.as("是否合同"), "IsContract_");
                PluginFactory.getPlugins(this, Plugin_TFrmPartSupply_modify.class)
                        .forEach(plugin -> plugin.modify_addColumn(linearForm));
                new DoubleField(linearForm, Lang.as("合同金额"), "ContractAmount_").setOninput("onThEdit(this)");
            }

            // Defines the body columns. Price, packaging price, batch and remark cells are
            // editable only while Status_ is 0 (draft). Phones get a fixed multi-line layout; PC
            // hands column layout to GridColumnsManager. Returns null.
            @Override
            public OperaField initBodyFields(DataGrid dataGrid, int status, OperaField opera) {
                // 囊括序号
                StringField item = new StringField(dataGrid, Lang.as("序"), "It_", 2);
                // An empty short name keeps the index column label empty in short-name layouts;
                // the description and operation columns do the same.
                item.setAlign("center");
                item.setShortName("");
                var partCode = new StringField(dataGrid, Lang.as("商品编号"), "PartCode_", 4);
                var descSpec = new DescSpecField(dataGrid, Lang.as("品名规格"), "PartCode_");
                descSpec.setShortName("");
                var unit = new StringField(dataGrid, Lang.as("单位"), "Unit_", 3);
                // 原币报价
                var oriUP = new DoubleField(dataGrid, Lang.as("原币报价"), "ExUP_", 4);
                // Editing the original-currency price calls the page script's onGridEdit, as the
                // packaging price does below.
                oriUP.setReadonly(status != 0);
                oriUP.getEditor().setOnUpdate("onGridEdit(this)");

                StringField boxUnit = null;
                DoubleField boxNum = null;
                DoubleField boxOriUP = null;
                // The packaging columns exist only with multi-unit quoting; otherwise the three
                // variables stay null and the phone layout never reads them.
                if (multiQuote) {
                    boxUnit = new StringField(dataGrid, Lang.as("包装单位"), "BoxUnit_", 3);
                    boxNum = new DoubleField(dataGrid, Lang.as("包装量"), "BoxNum_", 4);
                    boxOriUP = new DoubleField(dataGrid, Lang.as("包装报价"), "BoxExUP_", 4);
                    boxOriUP.getEditor().setOnUpdate("onGridEdit(this)");
                    boxOriUP.setReadonly(status != 0);
                }

                // 若启用订货成长数据，则显示多种批量
                var min = new DoubleField(dataGrid, Lang.as("最小批量"), "MinNum_", 0);
                // Batch columns always exist but have width 0 unless supGrage is on, when they
                // become 4 wide and editable for drafts.
                var max = new DoubleField(dataGrid, Lang.as("最大批量"), "MaxNum_", 0);
                if (supGrage) {
                    max.setReadonly(status != 0).setWidth(4);
                    min.setReadonly(status != 0).setWidth(4);
                }
                DoubleField orderQty = null;
                // The order-quantity column appears only on contract documents, based on the
                // downloaded head's IsContract_.
                if (dataOut().head().getBoolean("IsContract_")) {
                    orderQty = new DoubleField(dataGrid, Lang.as("订单数量"), "FinishNum_");
                }
                // The remark button calls displaySwitchID on the element id "tr<recNo>_1", e.g.
                // "tr3_1" for the third record, which shows or hides that record's remark line.
                var opera2 = new OperaField(dataGrid);
                opera2.setWidth(3).setField("opera2");
                opera2.setValue(Lang.as("备注")).setName(Lang.as("备注"));
                opera2.setShortName("");
                opera2.createUrl((dataSet, url) -> url.setSite(
                        String.format("javascript:displaySwitchID('tr%d_1')", dataSet.dataSet().recNo())));
                // The caller-supplied operation column is added only to drafts, so documents in
                // other states get no row-level operation.
                if (status == 0) {
                    dataGrid.addComponent(opera);
                }

                // Second line per record holds the remark; here the span equals the full master
                // field count, unlike the detail page, which subtracts one.
                var line = dataGrid.getLine(1);
                new StringField(line, "", "blank");
                var remark = new StringField(line, Lang.as("备注"), "Remark_", 6);
                remark.setReadonly(status != 0);
                line.getCell(1).setColSpan(dataGrid.getMasterLine().getFields().size());

                // Phones get stacked lines: index, description and, for drafts only, the operation
                // column; then unit with price; batch range, packaging fields and order quantity
                // only when enabled; the remark last.
                if (TFrmPartSupply.this.getClient().isPhone()) {
                    if (status == 0) {
                        dataGrid.addLine().addItem(item, descSpec, opera);
                    } else {
                        dataGrid.addLine().addItem(item, descSpec);
                    }
                    dataGrid.addLine().addItem(unit, oriUP).setTable(true);
                    if (supGrage) {
                        dataGrid.addLine().addItem(min, max).setTable(true);
                    }

                    if (multiQuote) {
                        dataGrid.addLine().addItem(boxUnit, boxNum).setTable(true);
                        dataGrid.addLine().addItem(boxOriUP).setTable(true);
                    }

                    if (!(orderQty == null)) {
                        dataGrid.addLine().addItem(orderQty).setTable(true);
                    }

                    dataGrid.addLine().addItem(remark).setTable(true);

                } else {
                    List<AbstractField> items = new ArrayList<>();
                    items.add(partCode);
                    // On PC the remark line is hidden when Remark_ is empty.
                    dataGrid.setBeforeOutput(dataLine -> dataLine.setVisible(!"".equals(dataLine.dataSet().getString("Remark_"))));
                    GridColumnsManager gcm = new GridColumnsManager(this, dataGrid);
                    // The layout key "TFrmPartSupply.modify" ties this grid to the layout that
                    // setCustomGrid edits; the last argument passes whether the document is a
                    // draft.
                    gcm.loadFromMongo(TFrmPartSupply.class.getSimpleName() + ".modify", items, status == 0);

                }
                return null;
            }

            // The add-items button appears only on drafts. It is hidden only for a contract
            // document of the one corp singled out by CustomerList; everywhere else drafts always
            // get it.
            @Override
            public void initBottom(UIFooter footer, Integer status, DataSet dataSet) {
                if (status == 0) {
                    if (!CustomerList.isCustomerZheTai(getCorpNo())
                            || !dataOut().head().getBoolean("IsContract_")) {
                        footer.addButton(Lang.as("增加"),
                                "TFrmPartSupply.selectProduct?tbNo=" + dataOut().head().getString("TBNo_"));
                    }
                }
            }

            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataSet) {
                var section1 = new UISheetHelp(toolbar);
                section1.addLine(Lang.as("维护采购报价单的内容"));
            }

            // Sums ExUP_ and BoxExUP_ over all body records: rows priced 2.5 and 1.5 give 4.0.
            // first() rewinds so fetch() walks every record. The packaging total is computed even
            // when multiQuote is off but shown only when it is on.
            @Override
            public void initDataTotal(UISheetLine section, DataSet dataSet) {
                double totalOriUP = 0d;
                double totalBoxOriUP = 0d;
                dataSet.first();
                while (dataSet.fetch()) {
                    totalOriUP += dataSet.getDouble("ExUP_");
                    totalBoxOriUP += dataSet.getDouble("BoxExUP_");
                }
                new StrongItem(section).setName(Lang.as("单价合计")).setValue(totalOriUP).setId("totalOriUP");
                if (multiQuote) {
                    new StrongItem(section).setName(Lang.as("包装单价合计")).setValue(totalBoxOriUP).setId("totalBoxOriUP");
                }
            }

            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataSet, MemoryBuffer buff) {
                int status = dataSet.head().getInt("Status_");
                // Batch import and the custom grid link are offered only for drafts; the custom
                // grid link is also left out on phones.
                if (status == 0) {
                    UISheetUrl section2 = new UISheetUrl(toolbar);
                    var url3 = section2.addUrl();
                    url3.setName(Lang.as("批次导入商品")).setSite("TFrmPartSupply.importExcel");

                    // 手机单据不允许设置自定义表格
                    if (!TFrmPartSupply.this.getClient().isPhone()) {
                        var url2 = section2.addUrl();
                        url2.setName(Lang.as("表格自定义")).setSite("TFrmPartSupply.setCustomGrid");
                    }
                }
            }

            // The Excel export link carries the download service and its export key, which the
            // export method's queue uses to rebuild the document data.
            @Override
            public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {
                var url2 = section.addUrl();
                url2.setName(Lang.as("导出到Excel")).setSite("TFrmPartSupply.export");
                url2.putParam("service", this.getServiceDownload()).putParam("exportKey", this.getServiceDownloadExportKey());
            }

            // These parameters are what sendPrint reads: status decides the draft checks, tbNo the
            // document, printClassName and type become a key/value pair in the print params, and
            // class becomes className.
            @Override
            public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
                var url2 = section.addUrl();
                url2.setName(Lang.as("打印采购报价单"));
                url2.setSite("TFrmPartSupply.sendPrint");
                url2.putParam("status", head.getString("Status_"));
                url2.putParam("tbNo", tbNo);
                url2.putParam("class", "TExportTranCD");
                url2.putParam("printClassName", "TRptTranCD");
                url2.putParam("type", "TranCD");
            }

            // Stores the supplier code in the buffer for later steps. It also keeps the shopping
            // record in step with the status: drafts record the number of body rows, any other
            // status removes the entry.
            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
                DataRow head = dataOut.head();
                buff.setValue("supCode", head.getString("SupCode_"));
                String tbNo = head.getString("TBNo_");
                int status = head.getInt("Status_");
                ShoppingImpl shopping = Application.getBean(this, ShoppingImpl.class);
                if (status == 0)
                    shopping.write(TBType.CD, tbNo, dataOut.size());
                else
                    shopping.delete(TBType.CD, tbNo);
            }
        };
        // These service ids define where the document is downloaded from, saved to and how its
        // status changes; saveData and excelModify call the same download and modify services
        // directly.
        build.setFormId("TFrmPartSupply");
        build.setFormName(Lang.as("采购报价单"));
        build.setServiceDownload("TAppPartSupply.download");
        build.setServiceModify("TAppPartSupply.modify");
        build.setServiceUpdateStatus("TAppPartSupply.update_status");
        build.execute();
        return jspPage;
    }

    // Opens the column-layout editor for the edit page's grid, with TFrmPartSupply.modify as the
    // owner page the editor belongs to.
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", Lang.as("进货管理"));
        page.addMenuPath("TFrmPartSupply", Lang.as("采购报价单"));
        page.addMenuPath("TFrmPartSupply.modify", Lang.as("修改采购报价单"));
        page.setOwnerPage("TFrmPartSupply.modify");
        page.setAction("TFrmPartSupply.setCustomGrid");
        page.call();
        return page;
    }

    // Queues an Excel export of a single document, tied to the edit page and this export action.
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmPartSupply.modify", "TFrmPartSupply.export");
    }

    // Queues an Excel export of the list, using the service id and export key that execute put on
    // the link.
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmPartSupply", "TFrmPartSupply.exportList");
    }

    // Writes a PDF of the document named by the tbNo request parameter straight to the response.
    // When the report service fails, the failure message is written as a PDF instead, so the
    // caller always receives a PDF.
    public void exportPdf_STD_CD24_A4_01()
            throws IOException, DocumentException, BeansException, DataValidateException, TBNoNotFindException {
        String tbNo = getRequest().getParameter("tbNo");
        DataSet dataOut = SpringBean.get(TAppPartSupply.class).getReportData(this, DataRow.of("TBNo_", tbNo));
        if (!dataOut.isFail()) {
            TranSTD_CD24_A4_01_Report export = new TranSTD_CD24_A4_01_Report(getResponse());
            export.export(dataOut);
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(dataOut.message());
        }
    }

    // Prepares a print job. For a draft it first applies two gates, and a refusal puts a message
    // in the edit page's buffer and redirects back to the edit page. Otherwise it fills the
    // FrmSendPrint buffer with the command, document, table and return URL and redirects there.
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmPartSupply.modify?tbNo=%s", tbNo);

            // Status arrives as text, so the draft check compares it with the string form of the
            // 未生效 ordinal.
            if (String.valueOf(TBStatusEnum.未生效.ordinal()).equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "TFrmPartSupply.modify")) {
                    // With report security on, drafts are never printable; otherwise the CD
                    // document type's AllowDraftPrint_ option decides.
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    } else {
                        DataSet dataOut = SpringBean.get(TAppTBOptions.class).GetAllowDraftPrint(this,
                                DataRow.of("TB_", TBType.CD.name()));
                        if (dataOut.isFail()) {
                            buff1.setValue("msg", dataOut.message());
                            return new RedirectPage(this, url);
                        }

                        if (!dataOut.head().getBoolean("AllowDraftPrint_")) {
                            buff1.setValue("msg", Lang.as("当前单别草稿单不允许打印"));
                            return new RedirectPage(this, url);
                        }
                    }
                }
            }

            // The keys written here are what FrmSendPrint reads; lastUrl brings the user back to
            // this document's edit page.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.CD.name());
            buff.setValue("tableName", "PartSupplyH");
            buff.setValue("lastUrl", url);

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The print class name becomes a JSON key whose value is the type, e.g. "TRptTranCD":
            // "TranCD" with the parameters set by initPrintReport.
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("type", getRequest().getParameter("type"));
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    // 删除单身
    public IPage deleteBody() throws IOException, DataValidateException, ServiceExecuteException {
        // AJAX handler that removes one body row identified by the it parameter and writes a
        // ResultMessage to the response. It returns null because the response body is already
        // written.
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();

        // The record object is opened and saved within the same try, so its resources close even
        // when the related-object cleanup throws.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartSupply.modify");
             var obj = new TFrmPartSupplyRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");
            // An empty document number from the buffer stops the request with a validation
            // exception before anything is opened.
            DataValidateException.stopRun(Lang.as("缓存出错，找不到采购报价单号！"), "".equals(tbNo));
            DataSet dsCD = obj.open(tbNo);
            // The related cleanup service runs before the local row is deleted; isOkElseThrow
            // aborts the whole request on failure, leaving the row in place.
            if (dsCD.locate("It_", it)) {
                var svr = PdmServices.SvrTranCO.clearObj
                        .callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it, "IsDelete_", true));
                svr.isOkElseThrow();
                dsCD.delete();
            }
            // 对数据进行处理
            if (!obj.modify()) {
                // modify runs even when no row matched it, so an unknown index still saves and
                // answers with the success message.
                rm.setMessage(obj.getMessage());
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("删除成功！"));
            }
        }
        getResponse().getWriter().print(rm);
        return null;
    }

    // AJAX save of the edit page. The posted JSON supplies the head values and the edited body
    // rows; they are merged into a fresh download of the document and saved through the modify
    // service. Any failure writes the message and returns before saving.
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet ds = new DataSet();
        ds.setJson(val);

        String tbNo = "";

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartSupply.modify")) {
            tbNo = buff.getString("tbNo");
            // The document number comes only from the buffer, never from the request, so the edit
            // page must have been opened first in this session.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                this.getResponse().getWriter().print(rm);
                return null;
            }
        }

        //读取数据
        var svr = new LocalService(this, PdmServices.TAppPartSupply.download.id());
        // Starting from the downloaded document keeps every field the client did not send at its
        // stored value.
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec()) {
            rm.setMessage(svr.message());
            getResponse().getWriter().print(rm);
            return null;
        }
        DataSet dataOut = svr.dataOut();
        dataOut.head().copyValues(ds.head());
        // IsContract_ is set again as a boolean so the flag is stored as true or false whatever
        // form the client sent it in.
        dataOut.head().setValue("IsContract_", ds.head().getBoolean("IsContract_"));

        // Rate and tax rate are read after the client head is copied in, so posted values for them
        // take effect.
        double currencyRate = dataOut.head().getDouble("CurrencyRate_");
        double taxRate = dataOut.head().getDouble("TaxRate_");

        FieldDefs defs = new FieldDefs();
        // 循环保存有效数据
        for (String code : List.of("It_", "ExUP_", "MinNum_", "MaxNum_", "Remark_", "TaxUP_", "BoxExUP_")) {
            // Only these seven fields are copied from each posted row; all other body fields keep
            // their downloaded values.
            defs.add(code);
        }
        ds.first();
        while (ds.fetch()) {
            // A non-numeric ExUP_ in any row ends the request before anything is saved.
            if (Utils.isNotNumeric(ds.getString("ExUP_"))) {
                rm.setMessage(
                        String.format(Lang.as("%s传入错误,请检查并输入数字"), ds.getString("ExUP_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            // Rows are matched by It_; an index missing from the downloaded body rejects the whole
            // save.
            if (!dataOut.locate("It_", ds.getInt("It_"))) {
                rm.setMessage(
                        String.format(Lang.as("找不到序号为 %s 的记录"), ds.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            dataOut.copyRecord(ds.current(), defs);
            // OriUP_ is ExUP_ converted with the head rate and rounded to four decimals: ExUP_
            // 12.5 at rate 6.8 gives 85. TaxUP_ is not recomputed in this loop; it keeps the
            // posted value.
            dataOut.setValue("OriUP_", Utils.formatFloat("0.####", dataOut.getDouble("ExUP_") * currencyRate));
            dataOut.setValue("BoxOriUP_", Utils.formatFloat("0.####", dataOut.getDouble("BoxExUP_") * currencyRate));
        }

        // When ds ends at eof, as when no body rows were posted, prices are recomputed for
        // dataOut's records instead. Here TaxUP_ is also derived: ExUP_ 10 at rate 7 gives OriUP_
        // 70, and with TaxRate_ 0.13 TaxUP_ becomes 79.1.
        if (ds.eof()) {
            while (dataOut.fetch()) {
                dataOut.setValue("OriUP_", Utils.formatFloat("0.####", dataOut.getDouble("ExUP_") * currencyRate));
                dataOut.setValue("BoxOriUP_", Utils.formatFloat("0.####", dataOut.getDouble("BoxExUP_") * currencyRate));
                dataOut.setValue("TaxUP_", Utils.formatFloat("0.####", dataOut.getDouble("OriUP_") * (1 + taxRate)));
            }
        }

        var svrModify = PdmServices.TAppPartSupply.modify.callLocal(this, dataOut);
        if (svrModify.isOk()) {
            // 勾选合同时刷新页面，以切换合同字段的显示
            if (CustomerList.isCustomerZheTai(this.getCorpNo())) {
                // For the corp singled out by CustomerList, saving a contract document answers
                // "reload" so the page reloads and the contract-only fields are shown.
                if (dataOut.head().getBoolean("IsContract_")) {
                    rm.setData("reload");
                }
            }
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        } else
            rm.setMessage(svrModify.message());
        getResponse().getWriter().print(rm);
        return null;
    }

    // First step of creating a document: configures the shared supplier picker to return to
    // appendHead with the list page as its previous page, then redirects to it.
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectSupInfo")) {
            buff.setValue("selectTarget", "TFrmPartSupply.appendHead");
            buff.setValue("proirPage", "TFrmPartSupply");
            buff.setValue("selectTitle", Lang.as("选择供应商"));
        }
        return new RedirectPage(this, "SelectSupInfo");
    }

    // Creates a draft CD head for the supplier in the code parameter and saves it; success
    // redirects to its edit page. Tax type and rate come from the supplier; an unknown supplier
    // raises SupNotFindException before anything is saved.
    public IPage appendHead() throws SupNotFindException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartSupply");
             var obj = new TFrmPartSupplyRecord(this)) {
            String supCode = getRequest().getParameter("code");
            // 获取头档资料
            DataRow head = obj.dataSet.head();
            // New documents start as drafts (Status_ 0), not final, dated today.
            head.setValue("TB_", TBType.CD.name());
            head.setValue("Status_", 0);
            head.setValue("SupCode_", supCode);
            head.setValue("Final_", false);
            head.setValue("TBDate_", new FastDate());
            // 获取供应商信息，供应商是否含税，默认币别，汇率
            var supInfo = EntityQuery.findOne(this, SupInfoEntity.class, supCode) //
                    .orElseThrow(() -> new SupNotFindException(supCode));

            head.setValue("TaxType_", supInfo.getTaxType_());
            head.setValue("TaxRate_", supInfo.getTaxRate_());
            // With the currency-rate menu ordered the supplier's currency is used; otherwise the
            // default currency from the injected helper.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                head.setValue("CurrencyCode_", supInfo.getCurrency_());
            } else {
                head.setValue("CurrencyCode_", currencyRate.getDefaultCurrency(this));
            }
            // The rate is the currency's newest rate and falls back to 1.0 when no currency row
            // exists for the code.
            head.setValue("CurrencyRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class,
                    head.getString("CurrencyCode_")).map(CurrencyHeadEntity::getNewRate_).orElse(1.0));

            // 保存单据
            if (!obj.append()) {
                // The failure message goes into the list page's buffer and the user is sent back
                // to the list.
                buff.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "TFrmPartSupply");
            } else {
                String tbNo = obj.dataSet.head().getString("TBNo_");
                return new RedirectPage(this, String.format("TFrmPartSupply.modify?tbNo=%s", tbNo));
            }
        }
    }

    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmPartSupply.selectProduct");
        // Reads the owner page's user buffer directly as a RedisRecord, picking up the supCode the
        // edit page stored, and uses it as the SupCode_ filter so only that supplier's products
        // are offered.
        RedisRecord buff = new RedisRecord(
                MemoryBuffer.buildKey(BufferType.getUserForm, new String[]{getUserCode(), gather.getOwnerPage()}));
        return gather.exec("SupCode_", buff.getString("supCode"));
    }

    // Receives the items chosen in the product picker and adds each one as a body row of the
    // document whose number is in the buffer, then saves once. The first failing item stops the
    // loop; rows added before it are never saved because modify is not reached. Any exception
    // becomes a message on the handle.
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPartSupply.modify");
             var obj = new TFrmPartSupplyRecord(this)) {

            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dsPatr = obj.open(tbNo);

            String supCode = dsPatr.head().getString("SupCode_");
            // Head tax type, tax rate and exchange rate are read once and used to price every
            // added row.
            int taxType = dsPatr.head().getInt("TaxType_");
            double taxRate = dsPatr.head().getDouble("TaxRate_");
            double currencyRate = dsPatr.head().getDouble("CurrencyRate_");

            // 供应商品是否分档
            boolean supGrade = SupplyQuotationGrade.isOn(this);
            // Each product is looked up with the document's supplier, so prices come from that
            // supplier's data.
            for (ShopRecord item : items) {
                String partCode = item.getPartCode();

                // 调用服务获取选择的商品信息
                ServiceSign svr = TradeServices.TAppTranDA.SelectProduct.callLocal(this,
                        DataRow.of("SupCode_", supCode, "PartCode_", partCode));
                if (svr.isFail()) {
                    sh.addMessage(svr.message());
                    return;
                }
                DataSet data = svr.dataOut();

                // 物料只能添加一笔
                if (!supGrade) {
                    // Without graded quotation a product may appear only once per document. With
                    // grading, duplicates are refused only on contract documents.
                    if (dsPatr.locate("PartCode_", partCode)) {
                        String msg = Lang.as("品名规格【%s,%s】的物料已在清单中");
                        sh.addMessage(String.format(msg, dsPatr.getString("Desc_"), dsPatr.getString("Spec_")));
                        return;
                    }
                }else {
                    // 开启合同管理，合同单身不允许存在同一料号多笔
                    boolean isContract = dsPatr.head().getBoolean("IsContract_");
                    if (isContract) {
                        if (dsPatr.locate("PartCode_", partCode)) {
                            String msg = Lang.as("开启合同管理，单身不允许同一料号添加多笔，商品【%s,%s】的已存在采购报价单中");
                            sh.addMessage(String.format(msg, dsPatr.getString("Desc_"), dsPatr.getString("Spec_")));
                            return;
                        }
                    }
                }

                // Prices for the new row: ExUP_ = OriUP_ / rate, rounded. With OriUP_ 100 and rate
                // 6.5, ExUP_ is 15.3846; with Rate1_ 12, BoxExUP_ = 100 / 6.5 × 12 = 184.6154.
                // BoxOriUP_ takes the unpacked OriUP_.
                dsPatr.append();
                dsPatr.copyRecord(data.current(), "Desc_", "Spec_", "Unit_");
                // The new row's index is its position after append: with three existing rows it
                // gets 4.
                dsPatr.setValue("It_", dsPatr.recNo());
                dsPatr.setValue("BoxNum_", data.getDouble("Rate1_"));
                // 本币报价
                dsPatr.setValue("OriUP_", data.getDouble("OriUP_"));
                // 原币报价
                dsPatr.setValue("ExUP_", Utils.formatFloat("0.####", data.getDouble("OriUP_") / currencyRate));
                // 包装单位
                dsPatr.setValue("BoxUnit_", data.getString("Unit1_"));
                // 包装本币报价
                dsPatr.setValue("BoxOriUP_", data.getDouble("OriUP_"));
                // 包装原币报价
                dsPatr.setValue("BoxExUP_", Utils.formatFloat("0.####", (data.getDouble("OriUP_") / currencyRate) * data.getDouble("Rate1_")));

                // Tax type 0 keeps TaxUP_ equal to OriUP_; any other type adds the tax rate, e.g.
                // 100 × 1.13 = 113.
                if (taxType == 0) {
                    dsPatr.setValue("TaxUP_", dsPatr.getDouble("OriUP_"));
                } else {
                    dsPatr.setValue("TaxUP_", Utils.formatFloat("0.####", dsPatr.getDouble("OriUP_") * (1 + taxRate)));
                }
                // 没有头档资讯，可以直接写入
                dsPatr.setValue("TBNo_", tbNo);
                dsPatr.setValue("PartCode_", partCode);
                dsPatr.setValue("Final_", false);
            }
            // One save covers all the appended rows; on success the shopping record gets the new
            // row count.
            if (!obj.modify()) {
                sh.addMessage(obj.getMessage());
                return;
            }

            sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
            sh.setResult(true);
            sh.setNum(dsPatr.size());

            // 更新购物车编号
            ShoppingImpl shopping = Application.getBean(this, ShoppingImpl.class);
            shopping.write(TBType.CD, tbNo, dsPatr.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    // Upload page for batch-importing body rows from Excel into the document in the buffer. It
    // builds the upload form, shapes the import template according to the corp options, and either
    // sends the template or imports each uploaded file through excelModify. Errors are printed
    // into the form.
    public IPage importExcel() throws IllegalArgumentException, SecurityException {
        var jspPage = new UICustomPage(this);
        var menus = jspPage.getHeader();
        menus.addLeftMenu("TFrmPartSupply", Lang.as("采购报价单"));
        menus.addLeftMenu("TFrmPartSupply.modify", Lang.as("修改采购报价单"));
        menus.setPageTitle(Lang.as("从Excel文件导入"));

        var toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("若excel文件数据较多，建议您分多次进行导入！"));
        // 页面结构创建
        var form = new UIForm(jspPage.getDocument().getContent());
        // Multipart encoding is required for the file input to upload the file.
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        // 页面操作栏
        var btn1 = new ButtonField(null, null, null);
        // The button ids become the exportTemplate and importFile flags read below.
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");
        var btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");

        // 数据处理
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartSupply.modify");) {
            // ImportExcel is shaped before any branch runs, so the downloadable template and the
            // import read the same columns.
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmPartSupply.importExcel");
            imp.init(this);
            // 若启用供应商品分档
            if (SupplyQuotationGrade.isOn(this)) {
                // Batch range columns are added only with graded quotation, and packaging price
                // only with multi-unit quoting.
                var minBox = new ImportNumberColumn();
                minBox.setCode("MinNum_");
                minBox.setName(Lang.as("最小批量"));
                var maxBox = new ImportNumberColumn();
                maxBox.setCode("MaxNum_");
                maxBox.setName(Lang.as("最大批量"));
                imp.getTemplate().getColumns().add(minBox);
                imp.getTemplate().getColumns().add(maxBox);
            }

            // 启用多单位报价
            if (EnableMultiUnitQuotePrice.isOn(this)) {
                var boxBox = new ImportNumberColumn();
                boxBox.setCode("BoxExUP_");
                boxBox.setName(Lang.as("包装报价"));
                imp.getTemplate().getColumns().add(boxBox);
            }

            // Removes the first TaxUP_ column from the template; the break right after remove
            // keeps the for-each loop from continuing over the modified list.
            for (ImportColumn item : imp.getTemplate().getColumns()) {
                if ("TaxUP_".equals(item.getCode())) {
                    imp.getTemplate().getColumns().remove(item);
                    break;
                }
            }

            // Downloading the template writes it to the response, so null is returned instead of a
            // page.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            } else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                // 导入逻辑
                var dataSrc = imp.dataSet();
                // An import request with no file records shows a prompt instead of importing.
                if (dataSrc.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                    return jspPage;
                }
                String tbNo = jspPage.getValue(buff, "tbNo");
                // Each uploaded file is read and saved separately, so files processed before a
                // failing one remain saved.
                while (dataSrc.fetch()) {
                    // 1.准备 Excel文件内容读取
                    DataSet dataSet = imp.readFileData(dataSrc.current());
                    // 2.调用服务处理 更新数据
                    excelModify(dataSet, tbNo);
                }
                // 3.提示操作成功，并跳转到修改页面
                buff.setValue("msg", Lang.as("批次导入商品修改成功！"));
                // The success message goes into the edit page's buffer, which the redirect then
                // opens.
                return new RedirectPage(this, "TFrmPartSupply.modify");
            }
        } catch (ColumnValidateException err) {
            // The column index is shown plus one: an error at column 2 is reported as column 3.
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format(Lang.as("第%d行第%d列：%s"), err.getRow(), err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    // Merges rows read from one Excel file into the document and saves through the modify service.
    // Each row must name a product the supplier can supply; it updates the existing line or
    // appends a new one and derives the prices from whichever of ExUP_, TaxUP_ and BoxExUP_ were
    // given. Any failure throws and nothing from this file is saved.
    private void excelModify(DataSet dataSet, String tbNo)
            throws PartNotFindException, WorkingException, DataValidateException {
        // 1.根据传入的单号，读出当前单据的资料，注意以下事项
        // 1.1）若是传入的单号仅有序号，品名，品号，原币报价。其它字段都需要进行更新。原币报价存在，税额不变
        // 1.2）若是传入的单号传入了含税单价；又是其它金额修改，那其他金额以含税单价为准进行换算
        // 1.3）以含税单价为准的
        ServiceSign svr1 = PdmServices.TAppPartSupply.download.callLocal(this,
                DataRow.of("TBNo_", tbNo));
        // A failed download stops the import before any row is read.
        if (svr1.isFail()) {
            throw new WorkingException(svr1.message());
        }
        DataRow head1 = svr1.dataOut().head();
        DataSet dataOut1 = svr1.dataOut();
        DataSet dataIn = new DataSet();
        // dataIn starts as a copy of the downloaded body, and the head is copied separately, so
        // the saved DataSet keeps every existing row.
        dataIn.appendDataSet(dataOut1);
        DataRow headIn = dataIn.head();
        headIn.copyValues(head1);

        // Tax and exchange rates come from the document head and apply to every imported row.
        var multiQuote = EnableMultiUnitQuotePrice.isOn(this);// 判断是否開啓多單位報價
        double taxRate = headIn.getDouble("TaxRate_");// 获取供应商商品资料的税率
        double currencyRate = headIn.getDouble("CurrencyRate_");// 获取币别汇率

        // 2.判断客户是否启用了 订货成长报价单（配置），若是启用了，只能继续增加笔数
        boolean isSupGrade = SupplyQuotationGrade.isOn(this);

        // first() rewinds so fetch() walks every imported row from the start.
        dataSet.first();
        // 3.依序读取传入的资料，然后按照商品编号找到该笔记录，没有则新增，有则进行更新
        while (dataSet.fetch()) {
            // 3.1）决定新增与更新
            if ("".equals(dataSet.getString("PartCode_"))) {
                // An empty product code aborts the whole file.
                throw new DataValidateException(Lang.as("商品编号不允许为空！"));
            }

            // 3.2）判断商品是否存在
            ServiceSign svr = TradeServices.TAppTranDA.SelectProduct.callLocal(this,
                    DataRow.of("SupCode_", head1.getString("SupCode_"),
                            "PartCode_", dataSet.getString("PartCode_")));
            // The product lookup uses the document's supplier; a failed call or an empty result
            // aborts the file.
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
            DataSet data = svr.dataOut();
            if (data.eof()) {
                throw new PartNotFindException(dataSet.getString("PartCode_"));
            }

            // 3.3）更新商品资讯
            // 3.3.1）若未开启订货成长报价，该供应商商品只能对应一笔记录，否则可以增加M笔记录
            if (isSupGrade || !dataIn.locate("PartCode_", dataSet.getString("PartCode_"))) {
                // With graded quotation every imported row is appended, even for a product already
                // present. Otherwise an existing line for the product is edited, since locate made
                // it current. New rows take their index from their position and their description,
                // spec and unit from the Excel row.
                dataIn.append();
                dataIn.setValue("It_", dataIn.recNo());
                dataIn.setValue("PartCode_", dataSet.getString("PartCode_"));
                dataIn.setValue("Desc_", dataSet.getString("Desc_"));
                dataIn.setValue("Spec_", dataSet.getString("Spec_"));
                dataIn.setValue("Unit_", dataSet.getString("Unit_"));
            } else {
                dataIn.edit();
            }
            dataIn.setValue("Remark_", dataSet.getString("Remark_"));
            // Imported or edited lines are always marked not final.
            dataIn.setValue("Final_", false);

            // 3.3.2）增加或更新报价信息
            double exUp = dataSet.getDouble("ExUP_");// 原币报价
            double taxUP = dataSet.getDouble("TaxUP_");// 原币含税单价
            // Price only: with rate 7 and tax 0.13, ExUP_ 10 gives OriUP_ 70 and TaxUP_ 79.1.
            // Tax-inclusive only: TaxUP_ 113 gives OriUP_ 113 / 1.13 = 100 and ExUP_ 113 / 7 /
            // 1.13 = 14.2857. Both or neither given: both are stored as entered and OriUP_ = ExUP_
            // × rate, unrounded.
            if (exUp != 0 && taxUP == 0) {
                dataIn.setValue("ExUP_", exUp);
                dataIn.setValue("OriUP_", Utils.formatFloat("0.####", exUp * currencyRate));
                dataIn.setValue("TaxUP_", Utils.formatFloat("0.####", exUp * currencyRate * (1 + taxRate)));
            } else if (taxUP != 0 && exUp == 0) {
                // 以含税单价为准
                dataIn.setValue("ExUP_", Utils.formatFloat("0.####", (taxUP / currencyRate) / (1 + taxRate)));
                dataIn.setValue("OriUP_", Utils.formatFloat("0.####", taxUP / (1 + taxRate)));
                dataIn.setValue("TaxUP_", taxUP);
            } else {
                dataIn.setValue("ExUP_", exUp);
                dataIn.setValue("OriUP_", exUp * currencyRate);
                dataIn.setValue("TaxUP_", taxUP);
            }

            // 3.3.2.1）启用了多单位报价
            if (multiQuote) {
                // A missing packaging ratio (Rate1_ 0) becomes 1, so the divisions below never
                // divide by zero.
                dataIn.setValue("BoxNum_", data.getDouble("Rate1_") == 0 ? 1 : data.getDouble("Rate1_"));
                dataIn.setValue("BoxUnit_", data.getString("Unit1_"));
                double boxExUP = dataSet.getDouble("BoxExUP_");
                // A packaging price overrides the prices above: BoxExUP_ 120 with BoxNum_ 12 and
                // rate 7 gives ExUP_ 10, OriUP_ and BoxOriUP_ 70, and TaxUP_ 10 × 7 × 1.13 = 79.1.
                if (boxExUP != 0) {
                    dataIn.setValue("BoxExUP_", boxExUP);
                    dataIn.setValue("OriUP_", (boxExUP / dataIn.getDouble("BoxNum_")) * currencyRate);
                    dataIn.setValue("BoxOriUP_", (boxExUP / dataIn.getDouble("BoxNum_")) * currencyRate);
                    dataIn.setValue("ExUP_", boxExUP / dataIn.getDouble("BoxNum_"));
                    dataIn.setValue("TaxUP_", dataIn.getDouble("ExUP_") * currencyRate * (1 + taxRate));
                } else {
                    // Without a packaging price it is derived from the unit price: OriUP_ 70 at
                    // rate 7 with BoxNum_ 12 gives BoxExUP_ 120.
                    dataIn.setValue("BoxExUP_", Utils.formatFloat("0.####",
                            (dataIn.getDouble("OriUP_") / currencyRate) * dataIn.getDouble("BoxNum_")));
                    dataIn.setValue("BoxOriUP_", dataIn.getDouble("OriUP_"));
                }
            }

            // 3.3.3）启用了订货成长报价
            if (dataSet.current().hasValue("MinNum_"))
                dataIn.setValue("MinNum_", dataSet.getDouble("MinNum_"));
            // Batch limits are written only when the cell holds a value, so rows without them
            // leave an existing line's limits unchanged.
            if (dataSet.current().hasValue("MaxNum_"))
                dataIn.setValue("MaxNum_", dataSet.getDouble("MaxNum_"));
        }

        // 4.调用服务保存
        ServiceSign svr2 = PdmServices.TAppPartSupply.modify.callLocal(this, dataIn);
        // The modify service saves the whole merged document once per file; its failure message is
        // rethrown to importExcel.
        if (svr2.isFail()) {
            throw new WorkingException(svr2.message());
        }
    }

    // Lists recorded changes of the ExUP_ price on CD documents within a date range, with old and
    // new values, the change note and who made it. Phones get a multi-line card layout instead of
    // one grid row.
    public IPage supplyLog() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartSupply", Lang.as("采购报价单"));
        header.setPageTitle(Lang.as("采购报价明细变更查询"));

        var toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar)
                .addLine(Lang.as("采购报价明细变更查询"));

        // The buffer keeps the last criteria for this log page between visits.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartSupply.supplyLog");) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmPartSupply.supplyLog").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_supplyLog_search");

            var formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "DateFrom_", "DateTo_").placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
            // Current-month defaults are set before loadConfig and readAll, so saved config or
            // request values replace them.
            search.dataRow().setValue("DateFrom_", new Datetime().toMonthBof().getDate()); // 设置查询日期预设值
            search.dataRow().setValue("DateTo_", new Datetime().toMonthEof().getDate());
            search.addBlock(formStyle.getString(Lang.as("单据编号"), "TBNo_").autofocus(true));
            search.addBlock(formStyle.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog())
                    .placeholder(Lang.as("请点击获取制单人员")));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // Field_ and TB_ are set after readAll, so the log always covers ExUP_ on CD documents
            // whatever the request sends.
            search.dataRow().setValue("Field_", "ExUP_");
            search.dataRow().setValue("TB_", TBType.CD.name());

            // 查询调用的服务
            var svr = TradeServices.TAppTranBC.searchSaleLog.callLocal(this, search.dataRow());
            // On failure only the message is shown and no grid is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            var grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
            var it = new ItField(grid);

            var col1 = new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
            var col2 = new DoubleField(grid, Lang.as("旧报价"), "OldValue_", 4);
            var col3 = new DoubleField(grid, Lang.as("新报价"), "NewValue_", 4);
            var col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            var col5 = new StringField(grid, Lang.as("变更说明"), "Log_", 12);
            var col6 = new UserField(grid, Lang.as("建档人员"), "AppUser_", "AppName_");
            var col7 = new StringField(grid, Lang.as("建档日期"), "AppDate_", 8);

            // The phone layout regroups the same columns into short lines; the PC grid keeps them
            // in creation order.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col4);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
            }

            return jspPage;
        }
    }

    // Hands the function code to the base class's default dispatch without any handling of its
    // own.
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
