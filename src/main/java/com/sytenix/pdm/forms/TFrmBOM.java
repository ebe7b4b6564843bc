/*
 * Serves the product bill-of-materials pages for document type OM: the searchable list, head
 * editing, the material and process lists with their line editors, batch import, export, update
 * and append, upstream supplier sync, material replacement, formulas, printing and workflow
 * signing. Each public method is a page action reached by a URL of the form TFrmBOM.<method>. It
 * reads request values, calls service signatures locally, and renders grids or answers with JSON.
 * Actions share per-user MemoryBuffer entries keyed by page names, chiefly TFrmBOM.modify, which
 * carries tbNo, it, selectTag, BomType_, procCode and msg. A redirecting action leaves a msg that
 * the target page shows once and then clears.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.DataSetException;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceExport;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.excel.input.ImportNumberColumn;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.queue.AsyncServiceData;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.AliyunOssProcess;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISelect;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.pdm.entity.MaterialCalculate;
import com.sytenix.pdm.entity.ProcessDetailEntity;
import com.sytenix.pdm.services.SvrBOMCompareToBOM;
import com.sytenix.pdm.services.SvrMBOM;
import com.sytenix.pdm.services.SvrPartBomMaterials;
import com.sytenix.pdm.services.TAppBOM;
import com.sytenix.pdm.services.TAppPartInfo;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ITBConfig;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBStatus;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.DefaultProcCode;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.admin.services.options.corp.ProduceModeSelect;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.task.QueueCallRequest;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.custom.plugin.Plugin_TFrmBOM_modify;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.CustomModifyDocument;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.SupField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIDialogForm;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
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
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.entity.WorkStepEntity;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;

/**
 * Registers the form under module TMake behind the make.base.data permission. Prototype scope
 * makes Spring create a fresh instance on every lookup instead of sharing one. Implementing
 * ShoppingForm lets the product selection pages hand chosen items back through appendBody.
 */
@Webform(module = "TMake", name = "产品BOM表", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope("prototype")
@SuppressWarnings("unused")
public class TFrmBOM extends CustomForm implements ShoppingForm {


    /**
     * Hooks that plugins supply for the list page built by execute. Every plugin returned by
     * getPlugins receives the footer, search-column and sheet-URL calls. Only the single plugin
     * returned by getPlugin receives the two checkbox calls, one for the desktop grid and one for
     * the phone block.
     */
    public interface Plugin_TFrmBOM_execute extends Plugin {
        void execute_addFooter(UIFooter footer);

        /**
         * execute passes the desktop grid here and ignores the returned field, so only what the
         * plugin itself adds to the grid appears.
         */
        AbstractField execute_getCheckBox(DataGrid grid);

        void execute_addSheetUrl(IHandle handle, UISheetUrl section);

        void execute_addSearchColumn(VuiForm search, SsrFormStyleDefault style);

        /**
         * Called on phones in place of the desktop checkbox hook; when no plugin exists, slot0
         * shows the plain row number instead.
         */
        void execute_getCheckBox_phone(DataSet dataSet, VuiBlock2101 block, SsrBlockStyleDefault style);
    }

    /**
     * Injected image settings, used here only for the search icon inside the hand-written dialog
     * markup of batchUpdateBOMPartList and batchAppendBOMPartList.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Builds the main BOM list. It has a search form, the SearchBOM result shown as stacked blocks
     * on phones or as a grid with sub-rows on desktops, and toolbars linking to every batch,
     * import and export action. A failed search returns early with the service message.
     */
    @Override
    public IPage execute() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmMyWorkFlow.css");

        // 页头
        {
            UIHeader header = jspPage.getHeader();
            header.setPageTitle(Lang.as("产品BOM表"));
        }

        // 页尾
        UIFooter footer = jspPage.getFooter();
        // Only users whose make.base.data passport allows appending see the button for appendHead,
        // which creates an empty head and opens it in modify.
        PassportRecord ps = new PassportRecord(this, "make.base.data");
        if (ps.isAppend()) {
            footer.addButton(Lang.as("增加单据"), "TFrmBOM.appendHead");
        }

        // Collects every enabled plugin once; the same list feeds the footer hook here and, later,
        // the search columns and the sheet URLs.
        List<Plugin_TFrmBOM_execute> pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmBOM_execute.class);
        pluginsList.forEach((plugins) -> {
            plugins.execute_addFooter(footer);
        });

        // The TFrmBOM buffer keeps the search values between visits. It also holds the msg that
        // appendHead, the batchStatus actions, sendPrint, check and createBom leave before
        // redirecting here. The buffer closes when the try block ends.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // Default search values that readAll below may replace with submitted ones: numbers
            // matching OM*, the first to last day of the current month, status filter -2 and at
            // most 500 records.
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBNo_", "OM*");
            dataRow.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            dataRow.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            dataRow.setValue("Status_", "-2");
            dataRow.setValue("MaxRecord_", 500);

            // 窗口的最上部分 form1
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.action(TFrmBOM.class.getSimpleName());

            // 0: 不显示 1：可选显示 2：必定显示
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(TFrmBOM.class.getSimpleName() + "_execute_search_phone");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(TFrmBOM.class.getSimpleName() + "_execute_search");
            }

            SsrFormStyleDefault style = search.defaultStyle();
            SsrFormStyleExtends style2 = new SsrFormStyleExtends();
            // 列一、第一行
            search.addBlock(style2.getCustomSearchButton(style.getString(Lang.as("适用产品"), "PartCode_").autofocus(true), "MaxRecord_"));
            search.addBlock(style.getString(Lang.as("单据编号"), "TBNo_"));
            // display(0) keeps the date range off the default layout on every client, while the
            // month defaults in the data row are still sent with the search.
            search.addBlock(style.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")).display(0);
            search.addBlock(style.getCodeName(Lang.as("适用对象"), "CusCode_", new String[] { "showBOMObjDialog" })).display(display);
            search.addBlock(style.getString(Lang.as("适用材料"), "L1PartCode_"));
            SsrBlock statusBlock = search.addBlock(StatusField.get("Status_"));
            statusBlock.display(display);

            // Asks the TB options service whether workflow is on for OM documents.
            // getHeadOutElseThrow throws when the call fails, so an options error aborts the page
            // instead of showing a message. The flag is reused for the status option, the
            // sign-opinion line and its visibility rule.
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                    .callLocal(this, DataRow.of("tb", TBType.OM.name()))
                    .getHeadOutElseThrow()
                    .getBoolean("WorkFlowEnabled_");
            //审批状态
            if (workFlowEnabled) {
                // With workflow on, status 2 becomes a selectable filter value labelled as the
                // sign state.
                statusBlock.toMap("2", Lang.as("签核状态"));
            }
            search.addBlock(style.getString(Lang.as("商品类别"), "partClass")
                .dialog(new String[] { "showProductClassDialog" }).readonly(true)).display(display);
            // The creator filter is added only when the user option to show all customers is on.
            if (ShowAllCus.isOn(this)) {
                search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog()))
                        .display(display);
            }
            search.addBlock(style.getString(Lang.as("管理编号"), "ManageNo_")).display(display);
            // The stock field is read-only, so only its dialog can fill it; the brand field allows
            // typing as well as the dialog.
            search.addBlock(style.getString(Lang.as("仓别查询"), "CWCode_").dialog(DialogConfig.showPartStockDialog()).readonly(true)).display(display);
            search.addBlock(style.getString(Lang.as("商品品牌"), "Brand_").dialog(DialogConfig.showBrandDialog())).display(display);

            //插件query
            for (Plugin_TFrmBOM_execute plugin : pluginsList) {
                plugin.execute_addSearchColumn(search, style);
            }

            search.loadConfig(this);
            // 固定了通过submit按钮提交
            search.strict(false);
            // 将所有URL及窗体传递的变量放在dataSet
            search.readAll(this.getRequest(), "submit");

            // Splits the class path picked in the class dialog into up to three levels: A->B->C
            // sets Class1_ A, Class2_ B and Class3_ C. An empty value still splits into one empty
            // element and so sets Class1_ to an empty string.
            String[] partClass = dataRow.getString("partClass").split("->");
            if (partClass.length > 0)
                dataRow.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                dataRow.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                dataRow.setValue("Class3_", partClass[2]);

            // 查询资料并展示的第”二“个窗口
            ServiceSign svr = PdmServices.TAppBOM.SearchBOM.callLocal(this, dataRow);
            // A failed search shows the service message and returns before the grid, the toolbar
            // and the pending msg are handled.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            // 编辑表格
            Optional<Plugin_TFrmBOM_execute> pluginsOne = PluginFactory.getPlugin(this, Plugin_TFrmBOM_execute.class);

            // Phone clients get stacked chunk blocks bound to dataOut; every other client gets the
            // grid built in the else branch.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(form2);
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                // When a plugin exists, it fills the first slot; otherwise slot0 shows the plain
                // row number.
                pluginsOne.ifPresentOrElse(item -> {
                    item.execute_getCheckBox_phone(dataOut, block3, chunkStyle);
                }, () -> {
                    block3.slot0(chunkStyle.getIt());
                });

                // The URL supplier is evaluated for each rendered record, so dataOut.getString
                // reads the current row and each number links to its own modify page.
                block3.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmBOM.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString(Lang.as("单据日期"), "TBDate_"));
                block11.slot1(chunkStyle.getString(Lang.as("版本编号"), "Ver_"));
                block11.slot2(chunkStyle.getNumber(Lang.as("印数"), "PrintTimes_"));

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle.getRowString(Lang.as("产品料号"), "PartCodes"));

                VuiBlock1101 block21 = new VuiBlock1101(chunk);
                block21.slot0(chunkStyle.getRowString(Lang.as("适用产品"), "Products_"));

                VuiBlock1101 block31 = new VuiBlock1101(chunk);
                block31.slot0(chunkStyle.getRowString(Lang.as("适用对象"), "CusName").url("_blank", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("CusCode_"));
                    return url.getUrl();
                }));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowString(Lang.as("管理编号"), "ManageNo_"));
            } else {
                // The desktop grid sits inside form2, which the print links and any plugin
                // checkboxes submit.
                DataGrid grid = jspPage.createGrid(form2, dataOut);

                pluginsOne.ifPresent(item -> {
                    item.execute_getCheckBox(grid);
                });

                new ItField(grid);

                // The number column shows the document status next to the number and links to
                // modify with the row's TBNo_.
                TBNoField col1 = new TBNoField(grid, Lang.as("单据编号"), "TBNo_", "Status_");
                col1.createUrl((record, url) -> {
                    url.setSite("TFrmBOM.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });

                new DateField(grid, Lang.as("单据日期"), "TBDate_");
                StringField col10 = new StringField(grid, Lang.as("产品料号"), "PartCodes", 12);

                // 【适用产品】的数据文本
                StringField col2 = new StringField(grid, Lang.as("适用产品"), "Products_", 12);
                // Rows with ProductSite 1 show a PartInfo link named by Desc_, followed by the
                // Spec_ text. Other rows print the Products_ summary. Every piece passes through
                // escapeHtml, so a description like a<b renders literally.
                col2.createText((record, html) -> {
                    if (record.getInt("ProductSite") == 1) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("PartInfo");
                        url.setName(record.getString("Desc_"));
                        url.putParam("code", record.getString("PartCode_"));

                        html.print("<a href=\"%s\" >%s</a> %s", escapeHtml(url.getUrl()), escapeHtml(url.getName()),
                                escapeHtml(record.getString("Spec_")));
                    } else {
                        html.print(escapeHtml(record.getString("Products_")));
                    }
                });

                new CusField(grid, Lang.as("适用对象"), "CusCode_", "CusName");
                new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                new StringField(grid, Lang.as("版本编号"), "Ver_", 3);
                new DoubleField(grid, Lang.as("印数"), "PrintTimes_");
                // The material-detail link to searchBooms appears only when the row has a
                // PartCode_; otherwise the label is printed as plain text.
                AbstractField col3 = new StringField(grid, Lang.as("操作"), "operate", 4).setAlign("center");
                col3.createText((record, html) -> {
                    if (!Utils.isEmpty(record.getString("PartCode_"))) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmBOM.searchBooms");
                        url.setName(Lang.as("用料明细"));
                        url.putParam("PartCode_", record.getString("PartCode_"));
                        html.print("<a href=\"%s\" >%s</a>", url.getUrl(), url.getName());
                    } else {
                        html.print(Lang.as("用料明细"));
                    }
                });

                UserField col8 = new UserField(grid, Lang.as("更新人员"), "UpdateUser_", "UpdateName");
                DateTimeField col9 = new DateTimeField(grid, Lang.as("更新时间"), "UpdateDate_", 7);

                // 备注
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "Remark_");
                // 签核进度
                AbstractGridLine line2 = grid.getLine(2);
                new StringField(line2, "", "blank");
                new StringField(line2, Lang.as("签核进度"), "CheckRecord_");
                // 签核意见
                AbstractGridLine line3 = grid.getLine(3);

                if (workFlowEnabled) {
                    new StringField(line3, "", "blank");
                    new StringField(line3, Lang.as("签核意见"), "check_remark_");
                }

                //1.根据当前公司配置进行页面元素隐藏或是存储
                List<AbstractField> items = new ArrayList<>();
                items.add(col8);
                items.add(col9);
                items.add(col10);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmBOM", items, (grid.dataSet().size() > 0));

                //2.根据数据进行页面元素隐藏或是存储
                grid.setBeforeOutput((line) -> {
                    if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    }
                    if (line.getFields().toString().contains("CheckRecord_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("CheckRecord_")));
                    } else if (workFlowEnabled && line.getFields().toString().contains("check_remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("check_remark_")));
                    }
                });

                // The value cell after the blank cell spans the remaining master columns; with 12
                // master fields it spans 11, so the sub-row lines up under the whole record.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                if (workFlowEnabled) {
                    line3.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                }
            }


            // toolbar
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("产品BOM表"));

            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url3 = section2.addUrl();
            url3.setName(Lang.as("无BOM产品查询"));

            // The no-BOM query link targets the unfinished-order variant when the order-driven
            // production mode is selected; otherwise it targets the general query.
            boolean isOrderProduceMode = ProduceModeSelect.isTrue(this);
            if (isOrderProduceMode) {
                url3.setSite("TFrmBOM.searchNoBOMByNotFinishOD");
            } else {
                url3.setSite("TFrmBOM.searchNoBOM");
            }
            section2.addUrl().setSite("FrmMenuSyncSet").setName("菜单资料同步设置").putParam("menuCode", "TFrmBOM");

            pluginsList.forEach((plugins) -> {
                plugins.execute_addSheetUrl(this, section2);
            });

            section2.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmBOM.setCustomGrid");

            if (CusMenus.isOrderMenu(this, "FrmTechnologicalProcess")) {
                section2.addUrl().setSite("FrmTechnologicalProcess").setName(Lang.as("产品工艺流程设置"));
            }
            // Only for the corporation number tested here, two extra links submit form2 to
            // sendPrint with opera class1 or class2, which sendPrint maps to TRptTranBOM and
            // TRptTranBOM2.
            if ("204017".equals(this.getCorpNo())) {
                UrlRecord url7 = section2.addUrl();
                url7.setName(Lang.as("打印产品部件"));
                url7.setSite("javascript:submitForm('form2','class1','TFrmBOM.sendPrint')");

                UrlRecord url8 = section2.addUrl();
                url8.setName(Lang.as("打印配件"));
                url8.setSite("javascript:submitForm('form2','class2','TFrmBOM.sendPrint')");
            }

            // Import and batch entry points. Each target action keeps its own buffer under a key
            // named after itself.
            UISheetUrl section = new UISheetUrl(toolbar);
            section.setCaption(Lang.as("导入数据"));
            UrlRecord url = section.addUrl();
            url.setName(Lang.as("批次更新BOM使用材料"));
            url.setSite("TFrmBOM.batchUpdateBOMPart");
            UrlRecord url4 = section.addUrl();
            url4.setName(Lang.as("批次更新材料清单"));
            url4.setSite("TFrmBOM.batchUpdateBOMPartList");
            UrlRecord url5 = section.addUrl();
            url5.setName(Lang.as("批次增加材料"));
            url5.setSite("TFrmBOM.batchAppendBOMPartList");
            UrlRecord url6 = section.addUrl();
            url6.setName(Lang.as("批次导入BOM"));
            url6.setSite("TFrmBOM.batchImportBom");
            section.addUrl().setName(Lang.as("BOM表对比")).setSite("TFrmBOM.compareToBOM");

            // Both export links carry the SearchBOM service id and export key, so batchExportBom
            // and batchExportBomDetail rebuild the list from the same query. The detail export
            // also sets DownloadBOMH_L1 as its download service.
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url1 = section3.addUrl();
            url1.setName(Lang.as("批次导出BOM清单"));
            url1.setSite("TFrmBOM.batchExportBom");
            url1.putParam("service", svr.id());
            url1.putParam("exportKey", svr.getExportKey());

            UrlRecord url7 = section3.addUrl();
            url7.setName(Lang.as("批次导出BOM明细"));
            url7.setSite("TFrmBOM.batchExportBomDetail");
            url7.putParam("service", svr.id());
            url7.putParam("exportKey", svr.getExportKey());

            // 显示上次操作的处理结果
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                // 并清除消息
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Escapes the five HTML-significant characters in one pass. For example, a<b&"c" becomes
     * a&lt;b&amp;&quot;c&quot;. Null gives "" and an empty string stays empty.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '&' -> sb.append("&amp;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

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
        // Choosing a supplier opens syncSupBOM with its code and the corporation number of the
        // linked company; syncBOM later reads that number from the syncSupBOM buffer.
        opera.createUrl((row, url) -> {
            url.setSite("TFrmBOM.syncSupBOM");
            url.putParam("supCode", row.getString("Code_"));
            url.putParam("supCorpNo", row.getString("VineCorp_"));
        });
        // Only phones get these grouped lines; desktops keep the columns in the order the fields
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
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("同步"), "javascript:submitForm('form2');");
        // The TFrmBOM.syncSupBOM buffer is shared with syncBOM, which reads supCorpNo from it and
        // leaves its result msg there before redirecting back.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.syncSupBOM")) {
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
            });
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmBOM.syncSupBOM");
            // The supplier's short name comes from a batch cache of SupInfoEntity looked up by
            // supCode. It is written into both the form row and the buffer, so the read-only field
            // keeps showing it.
            BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
            String supCode = jspPage.getValue(buff, "supCode");
            String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
            String supCorpNo = jspPage.getValue(buff, "supCorpNo");
            StringField fdSupName = new StringField(search, Lang.as("上游供应商"), "SupName");
            fdSupName.setReadonly(true);
            search.current().setValue(fdSupName.getField(), supName);
            search.getBuffer().setValue(fdSupName.getField(), supName);
            
            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // The date defaults cover the current month; readAll below replaces them with
            // submitted values.
            search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().getDate());
            
            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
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
            // The class path splits into Class1_ to Class3_ exactly as in execute, so an empty
            // class yields a single empty Class1_.
            String[] partClass = fdPartClass.getString().split("->");
            // 查上游BOM
            DataRow headIn = new DataRow();
            // The upstream corporation number goes into the query head together with every search
            // value.
            headIn.setValue("SupCorpNo_", supCorpNo);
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
            // searchSupUnDownloadBOM lists the upstream BOMs that match the filters and have not
            // yet been copied into this company.
            ServiceSign svr = PdmServices.TAppBOM.searchSupUnDownloadBOM
                    .callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            
            UIForm form2 = new UIForm(jspPage.getContent());
            // form2 posts the checked upstream numbers to syncBOM. Each checkbox carries one
            // TBNo_, and the footer check-all targets the same name.
            form2.setAction("TFrmBOM.syncBOM");
            form2.setId("form2");
            
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center")
                    .setShortName("");
            select.createText((row, html) -> {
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
            // Shows the message syncBOM stored before redirecting here, then clears it.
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
        // Two buffers are used. FrmSendPrint receives the print command, class, return page and
        // number list; TFrmBOM receives the warning when nothing is checked.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
                MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM")) {
            String[] checkBox = getRequest().getParameterValues("checkBoxName");
            if (checkBox == null || checkBox.length == 0) {
                buff1.setValue("msg", Lang.as("请先勾选需要打印的明细"));
                return new RedirectPage(this, "TFrmBOM");
            }
            String opera = getRequest().getParameter("opera");
            String printClassName = null;
            // opera class1 selects TRptTranBOM; any other value, class2 included, selects
            // TRptTranBOM2.
            if ("class1".equals(opera)) {
                printClassName = "TRptTranBOM";
            } else {
                printClassName = "TRptTranBOM2";
            }
            buff.setValue("command", "printFile");
            buff.setValue("printClassName", printClassName);
            buff.setValue("lastUrl", "TFrmBOM");
            // Joins the checked numbers with commas and drops the trailing one, so A and B become
            // "A,B". The empty check above guarantees there is a trailing comma to drop.
            StringBuilder tbNos = new StringBuilder();
            for (String s : checkBox) {
                tbNos.append(s).append(",");
            }
            buff.setValue("tbNo", tbNos.toString().substring(0, tbNos.toString().length() - 1));
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * 提交后台去同步上游BOM到本公司
     */
    public IPage syncBOM() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.syncSupBOM")) {
            // The checked values are upstream TBNo_ numbers despite the variable name. If none are
            // checked, the user is sent back with a warning.
            String[] brands = getRequest().getParameterValues("checkBoxName");
            if (brands == null || brands.length == 0) {
                buff.setValue("msg", Lang.as("请先选择需要同步的单号！"));
                return new RedirectPage(this, "TFrmBOM.syncSupBOM");
            }
            String supCorpNo = jspPage.getValue(buff, "supCorpNo");
            // Queues an asynchronous syncSupBOM task instead of copying now. SupCorpNo_ sits in
            // the head and each chosen number becomes one body row, so two checked numbers yield
            // two rows. The stored message tells the user the result will be reported later.
            AsyncServiceData app = new AsyncServiceData(this);
            app.setService(PdmServices.TAppTaskBOM.syncSupBOM);
            app.dataIn().head().setValue("SupCorpNo_", supCorpNo);
            DataSet dataIn = app.dataIn();
            for (String brand : brands) {
                dataIn.append();
                dataIn.setValue("TBNo_", brand);
                dataIn.post();
            }
            app.setSubject(Lang.as("同步上游产品BOM"));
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
        // Opens the shared column-customisation page. The owner page TFrmBOM matches the key
        // execute passes to GridColumnsManager.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", Lang.as("生产管理"));
        page.addMenuPath("TFrmBOM", Lang.as("产品BOM表"));
        page.setOwnerPage("TFrmBOM");
        page.setAction("TFrmBOM.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Reverts each checked BOM to status 0 one at a time through update_status. The loop stops at
     * the first failure, so earlier numbers stay changed and the message names only the failing
     * one. When every call succeeds, a completion message is stored instead.
     */
    public IPage batchStatus0() {
        String[] chk = getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM")) {
            if (chk == null) {
                buff.setValue("msg", Lang.as("您未选中需撤销的BOM，请选中后再撤销！"));
                return new RedirectPage(this, "TFrmBOM");
            } else {
                String msg = "";
                for (String tbNo : chk) {
                    LocalService svr = new LocalService(this, PdmServices.TAppBOM.update_status.id());
                    svr.dataIn().head().setValue("TBNo_", tbNo);
                    svr.dataIn().head().setValue("Status_", 0);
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
     * Same flow as batchStatus0 but sets status 1, stopping at the first failing number.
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
     * Same flow as batchStatus0 but sets status -1, stopping at the first failing number.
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
            // AppendBOMH_B needs no input. On failure its message goes to the TFrmBOM buffer shown
            // by execute; on success the new number opens in modify.
            ServiceSign svr = PdmServices.TAppBOM.AppendBOMH_B.callLocal(this);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmBOM");
            }
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "TFrmBOM.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Builds the BOM head editor through CustomModifyDocument, which calls the overridden hooks
     * below while rendering. The service names set before build.execute tell it how to download,
     * save, change status and update workflow status. A hidden sign-remark block is appended
     * afterwards for the workflow dialog.
     */
    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", Lang.as("产品BOM表"));
        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {
            @Override
            public void initScript(UIFormHorizontal search) {
                this.jspPage.addScriptFile("js/base/product/bom/TFrmBOM_modify-3.js");
                // The head status and the user's auto-save interval from TranAutoSave are passed
                // into the page script.
                int status = search.current().getInt("Status_");
                this.jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                    html.println("clearNearHidden();");
                    html.println("trPosition();");
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });
            }

            @Override
            public void initHeadFields(UIFormHorizontal search) {
                StringField statusF = new StringField(search, Lang.as("单据状态"), "Status_");
                statusF.setHidden(true);

                StringField tbNo = new StringField(search, Lang.as("单据编号"), "TBNo_");
                tbNo.setReadonly(true);

                DateField tbDate = new DateField(search, Lang.as("单据日期"), "TBDate_");
                tbDate.setDialog(DialogConfig.showDateDialog());
                tbDate.setPlaceholder("yyyy-MM-dd")
                        .setPattern("\\d{4}-\\d{2}-\\d{2}")
                        .setRequired(true);

                CodeNameField cusField = new CodeNameField(search, Lang.as("适用对象"), "CusCode_");
                cusField.setNameField("CusName");
                cusField.setReadonly(true);
                cusField.setDialog("showBOMObjDialog");
                cusField.setPlaceholder(Lang.as("点击选择获取对象"));

                new StringField(search, Lang.as("管理编号"), "ManageNo_");

                StringField verNo = new StringField(search, Lang.as("版本编号"), "Ver_");
                verNo.setReadonly(true);

                new StringField(search, Lang.as("备注"), "Remark_");

                UserField updateUser = new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName");
                updateUser.setReadonly(true);

                UserField appUser = new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName");
                appUser.setReadonly(true);

                // This check box is saved with the head; the line editors copy the head's
                // UpdatePartLevel_ into their own forms.
                new BooleanField(search,
                        Lang.as("更新商品基本档料品类别为制成品"), "UpdatePartLevel_");
            }

            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
                StringField item = new StringField(grid, Lang.as("序"), "It_", 2);
                item.setAlign("center");
                item.setShortName("");

                StringField partField = new StringField(grid, Lang.as("产品编码"), "PartCode_", 5);

                DescSpecField descSpec = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                descSpec.setShortName("");

                if (status == 0) {
                    grid.addComponent(fdDelete);
                    if (TFrmBOM.this.getClient().isPhone()) {
                        grid.addLine().addItem(item, partField, fdDelete);
                    }
                    fdDelete.createUrl((DataRow record, UrlRecord url) -> {
                        url.setSite(
                                String.format("javascript:deleteAlter('%s.deleteBody_BOM',%s)",
                                        getFormId(), record.getInt("It_")));
                    });
                } else {
                    if (TFrmBOM.this.getClient().isPhone()) {
                        grid.addLine().addItem(item, partField);
                    }
                }

                if (TFrmBOM.this.getClient().isPhone()) {
                    grid.addLine().addItem(descSpec).setTable(true);
                }
                return null;
            }

            @Override
            public void initBottom(UIFooter footer, Integer status, DataSet dataSet) {
                // Add appears only for drafts and opens selectProduct with selectTag BOM, which
                // routes chosen items to bomAppendBody. The material and process list buttons
                // always show. Status 2 adds the workflow buttons, which post to TFrmBOM.check
                // with the flowIt from the request.
                String flowIt = getRequest().getParameter("flowIt");
                String tbNo = this.dataOut().head().getString("TBNo_");
                if (status == 0) {
                    footer.addButton(Lang.as("增加"), "TFrmBOM.selectProduct?selectTag=BOM&tbNo=" + tbNo);
                }
                footer.addButton(Lang.as("材料清单"), "TFrmBOM.downloadBOMHL1?tbNo=" + tbNo);
                footer.addButton(Lang.as("制程清单"), "TFrmBOM.downloadBOMHL2?tbNo=" + tbNo);
                if (status == 2) {
                    WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, null, "TFrmBOM.check");
                }
            }

            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("维护产品BOM表"));
            }

            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                new StrongItem(section).setName(Lang.as("商品合计"))
                        .setValue((double) dataOut.size());
            }

            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
                String tbNo = dataOut.head().getString("TBNo_");
                UISheetUrl section = new UISheetUrl(toolbar);
                {
                    UrlRecord urlRecord = section.addUrl();
                    urlRecord.setName(Lang.as("复制此BOM表为新BOM表"));
                    urlRecord.setSite("javascript:copyBOM('%s')", tbNo);
                }
                {
                    UrlRecord urlRecord = section.addUrl();
                    urlRecord.setName(Lang.as("复制BOM产生多个新的BOM"));
                    urlRecord.setSite("TFrmBOM.multipleBOM");
                    urlRecord.putParam("bomNo", dataOut.head().getString("TBNo_"));
                }

                int status = dataOut.head().getInt("Status_");
                if (status == 2) {
                    UrlRecord urlRecord = section.addUrl();
                    urlRecord.setName(Lang.as("查看签核记录"));
                    urlRecord.setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
                }
            }

            @Override
            public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {
                UrlRecord url = section.addUrl();
                url.setName(Lang.as("导出BOM表")).setSite("TFrmBOM.exportDetail").putParam("tbNo", tbNo);
            }

            @Override
            public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
                String status = head.getString("Status_");

                PassportRecord passport = new PassportRecord(this, "make.base.data");
                if ("1".equals(status) || passport.isFinish()) {
                    UrlRecord urlRecord = section.addUrl();
                    urlRecord.setName(Lang.as("打印BOM表"));
                    urlRecord.setSite("TFrmBOM.exportPdf");
                    urlRecord.putParam("tbNo", tbNo);
                    urlRecord.setTarget("_blank");

                    section.addUrl().setSite("TFrmBOM.sendPrint2")
                            .setName(Lang.as("打印单据"))
                            .putParam("service", this.getServiceDownload())
                            .putParam("key", getServiceDownloadExportKey())
                            .putParam("tbNo", tbNo)
                            .putParam("status", String.valueOf(status))
                            .putParam("class", "TExportTranOM")
                            .putParam("printClassName", "TRptTranBOM3");

                    PluginFactory.getPlugin(this, Plugin_TFrmBOM_modify.class)
                            .ifPresent(item -> item.modify_addSheetUrl(this, section));
                }
            }

            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
                DataRow head = dataOut.head();
                String tbNo = head.getString("TBNo_");
                int status = head.getInt("Status_");
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                if (status == 0) {
                    shop.write(TBType.OM, tbNo, dataOut.size());
                } else {
                    shop.delete(TBType.OM, tbNo);
                }
                buff.setValue("BomType_", "");
            }
        };
        build.setFormId("TFrmBOM");
        build.setFormName(Lang.as("产品BOM表"));
        // These service names tell CustomModifyDocument which TAppBOM operations to call for
        // download, save, status change and workflow status.
        build.setServiceDownload("TAppBOM.DownloadBOMH_B");
        build.setServiceModify("TAppBOM.ModifyBOMH_B");
        build.setServiceUpdateStatus("TAppBOM.update_status");
        build.setServiceWorkFlowStatus("TAppBOM.updateFlowH_B");
        build.execute();

        // 签核备注 start
        jspPage.appendContent(html -> {
            html.println("<div id='checkRemarkHtml' style='display: none;'>");
            html.println("<div style='margin-top: 2em;'>");
            html.println("签核备注：<input id='checkRemark' name='checkRemark'");
            html.println("placeholder='在此输入签核备注' />");
            html.println("</div>");
            html.println("<div style='margin: 1.5em;'>");
            html.println("<p style='color:red;' id='checkMsg'></p>");
            html.println("<button onclick='submitCheck(\"TFrmBOM.check\")'>确认</button>");
            html.println("</div>");
            html.println("</div>");
        });
        // 签核备注 end
        return jspPage;
    }

    /**
     * Answers an asynchronous delete of one product line. It writes a ResultMessage to the
     * response and returns null, so no page is rendered. The body is downloaded, the line with the
     * posted It_ is removed, and the rest are renumbered before the whole set is saved.
     */
    public IPage deleteBody_BOM() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOM.modify")) {
            // tbNo comes from the TFrmBOM.modify buffer that modify fills, while it comes from the
            // request.
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");
            ServiceSign svr = PdmServices.TAppBOM.DownloadBOMH_B.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
                rm.setResult(false);
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr.dataOut();
            if (dataOut.locate("It_", it)) {
                dataOut.delete();
            }
            // renumber the remaining lines
            dataOut.first();
            while (dataOut.fetch()) {
                dataOut.setValue("It_", dataOut.recNo());
            }
            ServiceSign svr2 = PdmServices.TAppBOM.ModifyBOMH_B
                    .callLocal(this, dataOut);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
                rm.setResult(true);
            }
        }
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Copies BOM copyTBNo for product partCode through AppendBOM. A failure returns to modify with
     * the message; success stores a confirmation and opens the new number.
     */
    public IPage copyBOM() {
        String copyTBNo = getRequest().getParameter("copyTBNo");
        String partCode = getRequest().getParameter("partCode");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOM.modify")) {
            ServiceSign svr = PdmServices.TAppBOM.AppendBOM
                    .callLocal(this, DataRow.of("TBNo_", copyTBNo, "PartCode_", partCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmBOM.modify");
            }
            String newTBNo = svr.dataOut().head().getString("TBNo_");
            buff.setValue("msg", String.format(Lang.as("新BOM表 %s 复制完成！"), newTBNo));
            return new RedirectPage(this, "TFrmBOM.modify?tbNo=" + newTBNo);
        }
    }

    /**
     * Material list editor for the BOM held in the TFrmBOM.modify buffer. It shows the read-only
     * head, an optional EBOM/MBOM tab, the DownloadBOMH_L1 lines in an editable grid, totals and
     * toolbar actions. Unless the head status is 0, the fields are read-only and the Save button
     * is removed.
     */
    public IPage downloadBOMHL1() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/base/product/bom/TFrmBOM_downloadBOMHL1.js");
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", Lang.as("产品BOM表"));
        header.addLeftMenu("TFrmBOM.modify", Lang.as("修改产品BOM表"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            // An empty tbNo means no BOM was opened in modify first, so the page stops with a
            // message.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的材料使用清单单号！"));
                return jspPage;
            }
            UIFormHorizontal search = jspPage.createSearch(buff);
            {
                search.setAction("TFrmBOM.downloadBOMHL1");
                search.setCssClass("modify");
                search.setId("search");
                search.setSearchTitle(Lang.as("单据内容"));
                jspPage.setSearchWaitingId(search.getId());
            }
            // bomType: EBOM 标准BOM，MBOM 生产BOM
            String bomType = jspPage.getValue(buff, "BomType_");
            var bomTypes = new LinkedHashMap<String, String>();
            bomTypes.put("EBOM", Lang.as("标准BOM"));
            bomTypes.put("MBOM", Lang.as("生产BOM"));
            search.addTabs(bomTypes).setTabField("BomType_");
            {
                if (!Utils.isEmpty(bomType)) {
                    buff.setValue("BomType_", bomType);
                } else {
                    bomType = "EBOM";
                    search.current().setValue("BomType_", bomType);
                }
            }
            {
                var field = new StringField(search, Lang.as("单据编号"), "TBNo_");
                field.setReadonly(true);
            }
            {
                var field = new DateField(search, Lang.as("单据日期"), "TBDate_");
                field.setReadonly(true);
            }
            {
                var field = new CodeNameField(search, Lang.as("适用对象"), "CusCode_");
                field.setNameField("CusName");
                field.setReadonly(true);
            }
            {
                var field = new StringField(search, Lang.as("管理编号"), "ManageNo_");
                field.setReadonly(true);
            }
            {
                var field = new StringField(search, Lang.as("版本编号"), "Ver_");
                field.setReadonly(true);
            }
            {
                var field = new StringField(search, Lang.as("备注"), "Remark_");
                field.setReadonly(true);
            }
            {
                var field = new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName");
                field.setReadonly(true);
            }
            {
                var field = new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName");
                field.setReadonly(true);
            }
            {
                // Filters the lines by product and carries a data-unsave attribute for the page
                // script.
                var field = new StringField(search, Lang.as("商品搜索"), "PartCode_");
                field.setCssProperty("data-unsave", "true");
            }

            {
                var field = new BooleanField(search, Lang.as("更新商品基本档料品类别为制成品"), "UpdatePartLevel_");
            }

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // Save is a plain button that calls saveTran with TFrmBOM.saveData, which writes the
            // head fields. It is removed below when the document is not a draft.
            var button = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            button.setType("button").setOnclick("saveTran('TFrmBOM.saveData',this)");

            search.readAll();
            // Downloads the lines filtered by the product search and the chosen BOM type;
            // ShowAccessoryNum true is sent as well, and the grid has a PartAccessoryNum column.
            ServiceSign callRemote = PdmServices.TAppBOM.DownloadBOMH_L1.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "PartCode_", search.current().getString("PartCode_"),
                            "ShowAccessoryNum", true, "BomType_", bomType));
            if (callRemote.isFail()) {
                jspPage.setMessage(callRemote.dataOut().message());
                return jspPage;
            }

            var dataOut = callRemote.dataOut();
            // The form is rebound to the downloaded head, so the read-only fields show stored
            // values rather than buffered ones.
            search.setRecord(dataOut.head());
            // Status 0 edits and any other status views. Status 2 is not copied into the form row.
            // Every status except -1 records the document in the ShoppingImpl list with its line
            // count.
            int status = dataOut.head().getInt("Status_");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            if (status == 0) {
                header.setPageTitle(Lang.as("修改材料使用清单"));
            } else {
                if (status != 2)
                    search.current().setValue("Status_", status);
                header.setPageTitle(Lang.as("查看材料使用清单"));
                search.getButtons().remove(button);
                if (status != -1) {
                    var shop = Application.getBean(this, ShoppingImpl.class);
                    shop.write(TBType.OM, tbNo, dataOut.size());
                }
            }
            // Without a production BOM there is no second type to switch to, so the tabs are
            // removed.
            if (!dataOut.head().getBoolean("HasMBOM")) {
                // 不显示 Mbom / Bom 选择框
                search.clearTabs();
            }

            // 加载viewer组件
            jspPage.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
            jspPage.addSummerCssFile("css/viewer/viewer.min.css");
            jspPage.addScriptFile("js/base/product/bom/TFrmBOM_modifyBOMHL1-2.js");
            jspPage.addScriptCode((html) -> {
                html.println("page_main(%s);", search.current().getInt("Status_"));
                html.println("clearNearHidden();");
                html.println("trPosition();");
                String second = TranAutoSave.getSecond(this);
                html.println("initTran('%s');", second);
                html.println("unInit();");
                // 图片点击放大查看
                html.println("$('td[role=ImgUrl_] img').viewer({url: 'data-original'});");
            });

            // 表格
            UIForm acform = new UIForm(jspPage.getContent());
            {
                acform.setId("deleteBody");
                acform.setAction("TFrmBOM.deleteBody");
                if (status != 0) {
                    jspPage.addScriptCode((html) -> html.println("$(\"%s img\").remove();", acform.getId()));
                }
            }

            // A page size of 10000 keeps practically every line on one page.
            DataGrid grid = jspPage.createGrid(acform, dataOut);
            grid.setId("grid");
            grid.getPages().setPageSize(10000);

            // Delete column with no owner. It joins the grid only for drafts, where its URL is set
            // again to deleteBody_BOMHL1.
            OperaField fdDelete = new OperaField(null);
            {
                fdDelete.setWidth(3);
                fdDelete.setField("fdDelete");
                fdDelete.setValue(Lang.as("删除"));
                fdDelete.setShortName("");
                fdDelete.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:deleteAlter('TFrmBOM.deleteBody',%s)", record.getInt("It_")));
                });
            }

            StringField it = new StringField(grid, Lang.as("排序"), "It_", 2);
            {
                it.setAlign("center");
                it.setShortName("");
                // Clicking the sequence number calls modify_bomhl1_it through the page script with
                // this BOM number and the line's current It_.
                it.createText((record, html) -> {
                    String old_it = record.getString("It_");
                    html.print("<a onclick='modify_bomhl1_it(this,\"TFrmBOM.modify_bomhl1_it\",\"%s\",\"%s\")' href='#'>%s</a>", new Object[]{tbNo, old_it, old_it});
                }).setAlign("center");
            }
            // Width 0 keeps ProcCode_ in the row without showing it; the ProcName_ column passes
            // this field's name to selectProcess.
            AbstractField procCode = new StringField(grid, Lang.as("制程代码"), "ProcCode_", 0);
            {
                procCode.setReadonly(status != 0);
            }
            StringField col2 = new StringField(grid, Lang.as("领料制程"), "ProcName_", 4);
            {
                col2.setShortName(Lang.as("制程"));
                col2.setOnclick(String.format("selectProcess(this,'%s')", procCode.getField()));
                col2.setReadonly(status != 0);
            }

            StringField partCode = new StringField(grid, Lang.as("料号"), "PartCode_", 5);
            AliyunOssProcess process = new AliyunOssProcess();

            StringField imgUrl = new StringField(grid, Lang.as("材料图片"), "ImgUrl_", 5);
            // Lines with an ImgUrl_ render a 100 by 100 image through the image process object;
            // empty URLs print nothing.
            imgUrl.createText((record, html)->{

                String url = record.getString("ImgUrl_");
                if (!"".equals(url)) {
                    UIImage image = new UIImage();
                    image.setProcess(process);
                    image.setSrc(url).setWidth("100").setHeight("100");
                    image.output(html);
                } else {
                    html.print("");
                }
            });

            DescSpecField descSpec = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            descSpec.setShortName("");
            StringField unit = new StringField(grid, Lang.as("单位"), "Unit_", 2);
            DoubleField asNum = new DoubleField(grid, Lang.as("用量"), "AssNum_", 4);
            {
                // Quantity edits call onGridEdit in the page script, and the same hook is set on
                // base number, loss rate, fixed loss, axle count and ship-with-order.
                asNum.getEditor().setOnUpdate("onGridEdit()");
                asNum.setReadonly(status != 0);
            }
            DoubleField baseNum = new DoubleField(grid, Lang.as("底数"), "BaseNum_", 4);
            {
                baseNum.getEditor().setOnUpdate("onGridEdit()");
                baseNum.setReadonly(status != 0);
            }

            DoubleField loseRate = new DoubleField(grid, Lang.as("损耗率"), "LoseRate_", 4);
            {
                loseRate.getEditor().setOnUpdate("onGridEdit()");
                loseRate.setReadonly(status != 0);
            }

            DoubleField fixdLoss = new DoubleField(grid, Lang.as("固定损耗"), "FixedLoss_", 4);
            {
                fixdLoss.getEditor().setOnUpdate("onGridEdit()");
                fixdLoss.setReadonly(status != 0);
            }
            DoubleField axleNum = null;
            // The axle column exists only when that customer plugin is enabled. The phone layout
            // below checks the same flag before using axleNum, which stays null otherwise.
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                axleNum = new DoubleField(grid, Lang.as("轴数"), "AxleNum_", 4);
                {
                    axleNum.getEditor().setOnUpdate("onGridEdit()");
                    axleNum.setReadonly(status != 0);
                }
            }
            new StringField(grid, Lang.as("组件"), "Genre_", 4).setReadonly(status != 0);
            new StringField(grid, Lang.as("组件名称"), "GenreName_", 12);
            BooleanField mainMaterial =new BooleanField(grid, Lang.as("主材"), "MainMaterial_", 3);
            {
                mainMaterial.setReadonly(status != 0);
            }
            BooleanField atCost = new BooleanField(grid, Lang.as("仅算成本"), "AtCost_", 3);
            {
                atCost.setReadonly(status != 0);
            }
            StringField supName = new StringField(grid, Lang.as("主供应商"), "SupName_", 4);
            {
                supName.setReadonly(true);
            }
            RadioField partSouce = new RadioField(grid, Lang.as("商品来源"), "PartSource_", 4);
            {
                // Product source shows the PartSourceEnum label for the stored value.
                partSouce.add(PartinfoEntity.PartSourceEnum.values());
            }
            DoubleField fileNum = new DoubleField(grid, Lang.as("图片数量"), "FileNum_", 4);
            DoubleField partAccessoryNum = new DoubleField(grid, Lang.as("附件数量"), "PartAccessoryNum", 4);

            BooleanField select = new BooleanField(grid, Lang.as("随单发货"), "Select_", 3);
            {
                select.getEditor().setOnUpdate("onGridEdit()");
                select.setReadonly(status != 0);
            }

            String creatText = Lang.as("创建Bom");
            // Rows that already have a sub-BOM show a link to it with its status icon. Rows
            // without one whose PartSource_ is 自制件 or 委外件 get a createBom link. Other rows stay
            // empty.
            AbstractField bomNoField = new StringField(grid, Lang.as("BOM单号"), "BomNo_", 5).createText((record, html) -> {
                String bomNo = record.getString("BomNo_");
                if (Utils.isNotEmpty(bomNo)) {
                    TBStatus status2 = new TBStatus(record.getInt("Status_"));
                    html.print("<a href='TFrmBOM.modify?tbNo=%s' target='_black'>", new Object[]{bomNo});
                    html.print("<img src=\"%s\" title=\"%s\">", new Object[]{status2.getImage(), status2.getName()});
                    html.print(bomNo);
                    html.print("</a>");
                } else if (record.getEnum("PartSource_", PartinfoEntity.PartSourceEnum.class) == PartinfoEntity.PartSourceEnum.自制件 || record.getEnum("PartSource_", PartinfoEntity.PartSourceEnum.class) == PartinfoEntity.PartSourceEnum.委外件) {
                    html.print("<a href='TFrmBOM.createBom?partCode=%s' target='_black'>%s</a>", new Object[]{record.getString("PartCode_"), creatText});
                }
            }).setAlign("center");

            // Opens modifyBOMHL1Body for this line's number and It_.
            OperaField opera = new OperaField(grid);
            {
                opera.setName(Lang.as("查看"));
                opera.setShortName("");
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmBOM.modifyBOMHL1Body");
                    url.putParam("tbNo", record.getString("TBNo_"));
                    url.putParam("it", record.getString("It_"));
                });
            }

            OperaField opera2 = new OperaField(grid);
            {
                opera2.setWidth(3);
                opera2.setField("opera2");
                opera2.setValue(Lang.as("备注"));
                opera2.setName(Lang.as("备注"));
                opera2.setShortName("");
                // Toggles the remark sub-row of this record; the third record targets tr3_1.
                opera2.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });
            }
            // 备注列
            new StringField(grid.getLine(1), "", "blank");
            StringField col19 = new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2);
            {
                col19.setReadonly(status != 0);
            }

            // The remark cell after the blank spans as many columns as the master line has fields.
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            // Drafts get the delete column pointed at deleteBody_BOMHL1 with the line's It_; on
            // phones it sits in a header line as well.
            if (status == 0) {
                grid.addComponent(fdDelete);

                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, descSpec, opera, fdDelete);
                }
                fdDelete.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:deleteAlter('TFrmBOM.deleteBody_BOMHL1',%s)", record.getInt("It_")));
                });
            } else {
                if (getClient().isPhone())
                    grid.addLine().addItem(it, descSpec);
            }

            if (getClient().isPhone()) {
                grid.addLine().addItem(partCode, unit).setTable(true);
                grid.addLine().addItem(col2, asNum).setTable(true);
                grid.addLine().addItem(baseNum, loseRate).setTable(true);
                grid.addLine().addItem(fixdLoss, mainMaterial).setTable(true);
                grid.addLine().addItem(supName, partSouce).setTable(true);
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    grid.addLine().addItem(axleNum).setTable(true);
                }
                grid.addLine().addItem(select, atCost).setTable(true);
                grid.addLine().addItem(bomNoField).setTable(true);
                grid.addLine().addItem(col19).setTable(true);
            } else {
                // Desktops hide each remark sub-row whose Remark_ is empty. GridColumnsManager
                // shows or hides the listed optional columns from the settings stored for
                // TFrmBOM.downloadBOMHL1.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                //由配置字段控制表格显示
                var gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmBOM.downloadBOMHL1", List.of(fileNum, partAccessoryNum, atCost, select, imgUrl, bomNoField), true);
            }

            UIToolbar toolbar = jspPage.getToolBar();
            {
                // 添加帮助内容
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("维护产品BOM表_材料使用清单"));
                section.addLine(Lang.as("如若需要进行商品替换，请点击内容进行作业！"));
                String products = String.format(Lang.as("适用产品：%s"), dataOut.head().getString("Products_"));
                section.addLine(products);
            }

            {
                // 添加合计内容
                if (dataOut.size() > 0) {
                    UISheetLine section = new UISheetLine(toolbar);
                    section.setCaption(Lang.as("数据合计"));
                    double totalAssNum = 0;
                    double totalBaseNum = 0;
                    double totalLoseRate = 0;
                    double totalFixedLoss = 0;
                    // Sums the four quantity columns over every line; for example, AssNum_ 2 and 3
                    // give 5. Each total gets an id of its own.
                    for (dataOut.first(); dataOut.fetch(); ) {
                        totalAssNum += dataOut.getDouble("AssNum_");
                        totalBaseNum += dataOut.getDouble("BaseNum_");
                        totalLoseRate += dataOut.getDouble("LoseRate_");
                        totalFixedLoss += dataOut.getDouble("FixedLoss_");
                    }

                    new StrongItem(section).setName(Lang.as("用量")).setValue(totalAssNum).setId("totalAssNum");
                    new StrongItem(section).setName(Lang.as("底数")).setValue(totalBaseNum).setId("totalBaseNum");
                    new StrongItem(section).setName(Lang.as("损耗率")).setValue(totalLoseRate).setId("totalLoseRate");
                    new StrongItem(section).setName(Lang.as("固定损耗")).setValue(totalFixedLoss).setId("totalFixedLoss");
                }
            }

            {
                // 追加工具栏符
                UISheetUrl section = new UISheetUrl(toolbar);
                {
                    // 只有草稿才能进行编辑的动作
                    int headStatus = dataOut.head().getInt("Status_");
                    // Sorting, Excel import, creating or removing the production BOM, and grid
                    // customisation appear only for drafts. HasMBOM decides whether create or
                    // remove is offered.
                    if (headStatus == 0) {
                        // 按类别排序
                        section.addUrl().setSite("TFrmBOM.setSortByClass")
                                .setName(Lang.as("按类别及品名规格排序"))
                                .putParam("tbNo", tbNo);

                        // 从excel导入
                        section.addUrl().setSite("TFrmBOM.importExcel")
                                .setName(Lang.as("从excel导入"))
                                .putParam("tbNo", tbNo);
                        {
                            // 生产BOM
                            if (!dataOut.head().getBoolean("HasMBOM"))
                                section.addUrl().setSite("TFrmBOM.createMBOM")
                                        .setName(Lang.as("建立生产BOM"))
                                        .putParam("tbNo", tbNo);
                            else
                                section.addUrl().setSite("TFrmBOM.deleteMBOM")
                                        .setName(Lang.as("移除生产BOM"))
                                        .putParam("tbNo", tbNo);
                        }
                        if (!getClient().isPhone()) {
                            section.addUrl().setName(Lang.as("表格自定义"))
                                    .setSite("TFrmBOM.setDownloadBOMHL1CustomGrid");
                        }
                    }

                    // These three links show for every status; removeAssembly and updateUnit read
                    // the number from the buffer rather than from a parameter.
                    section.addUrl().setName(Lang.as("替换料维护"))
                            .setSite("TFrmBOM.materialReplace")
                            .putParam("tbNo", tbNo);

                    section.addUrl().setName(Lang.as("移除所有组件"))
                            .setSite("TFrmBOM.removeAssembly")
                            .setHintMsg(Lang.as("您确认要移除所有组件吗？"));

                    section.addUrl().setName(Lang.as("更新材料单位"))
                            .setSite("TFrmBOM.updateUnit")
                            .putParam("tbNo", tbNo);

                    if (status == 0) {
                        // 追加批次修改领料制程
                        section.addUrl().setName(Lang.as("批次修改领料制程"))
                                .setSite("TFrmBOM.batchUpdateProc")
                                .putParam("tbNo", tbNo);
                    }
                }
            }

            UIFooter footer = jspPage.getFooter();
            {
                // Drafts can add lines through selectProduct with selectTag BOMHL1. When the
                // principle menu is ordered, a second button creates parts by specification and
                // returns here with the same tag.
                if (status == 0) {
                    footer.addButton(Lang.as("增加"),
                            "TFrmBOM.selectProduct?selectTag=BOMHL1&tbNo=" + tbNo);
                    if (CusMenus.isOrderMenu(this, "FrmPartPrinciple")) {
                        final UrlRecord url = new UrlRecord();
                        url.setSite("FrmPrincipleCreatePart.createPart");
                        url.putParam("resultUrl", "TFrmBOM.downloadBOMHL1");
                        url.putParam("selectTag", "BOMHL1");
                        footer.addButton(Lang.as("根据规格"), url.getUrl());
                    }
                }
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        }
        return jspPage;
    }

    public IPage createMBOM() {
        // Creates the production BOM for the tbNo parameter. The result goes into the
        // TFrmBOM.modify buffer, which downloadBOMHL1 reads after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.modify")) {
            String tbNo = getRequest().getParameter("tbNo");

            DataSet data = SpringBean.get(SvrMBOM.class)
                    .create(this, DataRow.of("TBNo_", tbNo));
            if (data.isFail()) {
                buff.setValue("msg", data.message());
            } else {
                buff.setValue("msg", Lang.as("生产BOM创建完成！"));
            }
        }
        return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
    }

    /**
     * Removes the production BOM. On success BomType_ is cleared, so downloadBOMHL1 falls back to
     * the EBOM tab instead of the removed type.
     */
    public IPage deleteMBOM() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.modify")) {
            String tbNo = getRequest().getParameter("tbNo");

            DataSet data = SpringBean.get(SvrMBOM.class)
                    .delete(this, DataRow.of("TBNo_", tbNo));
            if (data.isFail()) {
                buff.setValue("msg", data.message());
            } else {
                buff.setValue("msg", Lang.as("生产BOM已移除！"));
                buff.setValue("BomType_", "");
            }
        }

        return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
    }

    public IPage setDownloadBOMHL1CustomGrid() {
        // Column settings page for the material list, keyed by the same owner name that
        // downloadBOMHL1 passes to GridColumnsManager.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TFrmBOM.downloadBOMHL1", Lang.as("材料使用清单"));
        page.setOwnerPage("TFrmBOM.downloadBOMHL1");
        page.setAction("TFrmBOM.setDownloadBOMHL1CustomGrid");
        page.call();
        return page;
    }

    /**
     * Moves a material line from old_it to new_it and answers with JSON. elseThrow turns a failed
     * call into an exception, and the isFail branch returns the message as a failed result.
     */
    public IPage modify_bomhl1_it() throws BeansException, DataSetException, DataQueryException {
        String tbNo = getRequest().getParameter("tbNo");
        String old_it = getRequest().getParameter("old_it");
        String new_it = getRequest().getParameter("new_it");
        DataSet svr = SpringBean.get(TAppBOM.class)
                .modify_bomhl1_it(this, (DataRow.of("TBNo_", tbNo,
                        "old_it_", old_it,
                        "new_it_", new_it)).toDataSet())
                .elseThrow();
        if (svr.isFail()) {
            return new JsonPage(this).setResultMessage(false, svr.message());
        }
        return new JsonPage(this).setResultMessage(true, Lang.as("保存成功"));
    }

    /**
     * Removes every component assignment from the BOM in the buffer; downloadBOMHL1 shows the
     * result message after the redirect.
     */
    public IPage removeAssembly() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.modify")) {
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("缓存出错，找不到要清除组件的BOM单单号！"));
                return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
            }

            ServiceSign svr = PdmServices.TAppBOM.removeAssembly.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("已将组件全部移除！"));
            }
        }

        return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
    }

    /**
     * Refreshes material units of the BOM in the buffer through updateUnit. A missing number and
     * the service result are reported the same way as in removeAssembly.
     */
    public IPage updateUnit() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.modify")) {
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("缓存出错，找不到要更新材料单位的BOM单单号！"));
                return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
            }

            ServiceSign svr = PdmServices.TAppBOM.updateUnit.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("材料单位已更新！"));
            }
        }

        return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
    }

    // 从 excel 导入材料清单
    public IPage importExcel() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", Lang.as("产品BOM表"));
        header.addLeftMenu("TFrmBOM.modify", Lang.as("修改BOM表"));
        header.addLeftMenu("TFrmBOM.downloadBOMHL1", Lang.as("材料使用清单"));
        header.setPageTitle(Lang.as("从Excel导入"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("注：若excel文件数据较多，建议您分多次进行导入！"));
        section.addLine(Lang.as("制程栏位填写名称即可！"));

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        // tbNo travels as a hidden field, so it comes back with the upload and is read from the
        // head of imp.dataSet().
        form.addHidden("tbNo", getRequest().getParameter("tbNo"));

        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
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
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmBOM.import");
            imp.init(this);
            // The axle column is added to the template only when the customer plugin is enabled,
            // so the template and the import columns agree.
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                ImportNumberColumn col1 = new ImportNumberColumn();
                col1.setCode("AxleNum_");
                col1.setName(Lang.as("轴数"));
                imp.getTemplate().getColumns().add(col1);
            }
            // exportTemplate writes the file to the response, so the method returns null instead
            // of a page.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            } else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();
                String tbNo = imp.dataSet().head().getString("tbNo");

                if (dataSet.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    // Each record of imp.dataSet() is read with readFileData and imported on its
                    // own. The first failure stops the loop through the exception excelAppend
                    // throws.
                    while (dataSet.fetch()) {
                        // 分表执行
                        DataSet data = imp.readFileData(dataSet.current());
                        excelAppend(data, form, tbNo);
                    }
                }
            }
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Sends one set of rows to importMaterial with the target number in the head. A failure throws
     * WorkingException, and each success adds a confirmation paragraph to the form.
     */
    private void excelAppend(DataSet data, UIForm form, String tbNo) throws WorkingException {
        data.head().setValue("TBNo_", tbNo);
        ServiceSign svr = PdmServices.TAppBOM.importMaterial.callLocal(this, data);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        new UIText(form).setText("<p>材料清单导入完成！</p>");
    }

    /**
     * Renumbers the material lines in the order getSortData returns and saves them with the ReSort
     * flag. A missing number shows a message on this page; a service failure redirects to
     * downloadBOMHL1 with the message.
     */
    public IPage setSortByClass() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format(Lang.as("缓存出错，找不到要修改的单号%s！"), tbNo));
                return jspPage;
            }

            LocalService svr1 = new LocalService(this, PdmServices.TAppBOM.getSortData.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
            }
            DataSet dataOut = svr1.dataOut();

            DataSet dataSort = new DataSet();
            dataOut.first();
            // Copies rows in their returned order and gives each its position as It_, so rows
            // arriving with It_ 5, 2, 9 are saved as 1, 2, 3.
            while (dataOut.fetch()) {
                dataSort.append();
                dataSort.copyRecord(dataOut.current());
                dataSort.setValue("It_", dataSort.recNo());
            }
            dataSort.head().copyValues(dataOut.head());
            // 重新排序标识
            dataSort.head().setValue("ReSort", "true");

            ServiceSign svr2 = PdmServices.TAppBOM.ModifyBOMH_L1.callLocal(this, dataSort);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", Lang.as("按类别及品名规格排序成功！"));
            }

            return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
        }
    }

    // 用料明细查询
    public IPage searchBooms() {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/ord/od/TFrmTranOD_searchMaterials.js");
        page.addScriptCode((html) -> html.println("page_main();"));

        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("用料明细查询"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.searchBooms")) {
            // PartCode_ comes from the request or the TFrmBOM.searchBooms buffer, as passed by the
            // list page's material-detail link.
            String partCode = page.getValue(buff, "PartCode_");

            // 取出完整品号名称
            ServiceSign handle = StockServices.TAppPartStock.download.callLocal(this,
                    DataRow.of("Code_", partCode, "operate", "modify"));
            if (handle.isFail()) {
                return page.setMessage(handle.message());
            }
            DataSet dataSet = handle.dataOut();
            // Description and spec join as "Desc，Spec", and an empty spec leaves the description
            // alone. The text is stored as PartCode__name so the code-name field can show it.
            String descSpec = dataSet.getString("Desc_");
            if (!"".equals(dataSet.getString("Spec_"))) {
                descSpec = String.format("%s，%s", descSpec, dataSet.getString("Spec_"));
            }
            buff.setValue("PartCode__name", descSpec);

            UIToolbar toolbar = page.getToolBar(this);
            UISheetHelp div = new UISheetHelp(toolbar);
            div.setCaption(Lang.as("基本资料"));
            div.addLine(Lang.as("商品编号：") + partCode);
            div.addLine(Lang.as("品名规格：") + descSpec);

            UIFormHorizontal fecth = page.createSearch(buff);
            fecth.current().setValue("PartCode__name", descSpec);
            fecth.setAction("TFrmBOM.searchBooms");

            CodeNameField fdPartCode = new CodeNameField(fecth, Lang.as("商品编号"), "PartCode_");
            fdPartCode.setDialog(DialogConfig.showProductDialog()).setReadonly(true);

            // Phones pass IsPhone_ in the query row; desktops get the grid customisation link
            // instead.
            if (this.getClient().isPhone()) {
                fecth.current().setValue("IsPhone_", true);
            } else {
                UISheetUrl urls = new UISheetUrl(toolbar);
                UrlRecord urlGridSize = urls.addUrl();
                urlGridSize.setName(Lang.as("表格自定义")).setSite("TFrmBOM.setBoomsCustomGrid");
            }

            new ButtonField(fecth.getButtons(), Lang.as("查询"), "submit", "search");
            fecth.readAll();

            DataSet dataOut = new DataSet();
            String submit = getRequest().getParameter("submit");
            if (!Utils.isEmpty(submit)) {
                dataOut = SpringBean.get(SvrPartBomMaterials.class)
                        .searchMaterials(this, fecth.current());
                if (dataOut.isFail()) {
                    page.setMessage(dataOut.message());
                    return page;
                }

                // The export link carries the searchMaterials service and export key from
                // ServiceExport; exportSearchBooms uses them to rerun the same query.
                ServiceExport export = new ServiceExport(this, fecth.current());
                export.setService(SvrPartBomMaterials.class.getSimpleName() + ".searchMaterials");
                UISheetExportUrl urls = new UISheetExportUrl(toolbar);
                UrlRecord url = urls.addUrl();
                url.setName(Lang.as("导出用料明细"));
                url.setSite("TFrmBOM.exportSearchBooms");
                url.putParam("service", export.getService());
                url.putParam("exportKey", export.getExportKey());
                // An empty result looks up the part, and 自制件 or 委外件 parts get a Create BOM button.
                // With results, a head TBNo_ gives a button to that BOM's material list.
                if (dataOut.eof()) {
                    DataSet partData = SpringBean.get(TAppPartInfo.class).download_PartInfo(
                            this, DataRow.of("Code_", partCode)).elseThrow();

                    if ((partData.getEnum("PartSource_", PartinfoEntity.PartSourceEnum.class) == PartinfoEntity.PartSourceEnum.自制件) ||
                            (partData.getEnum("PartSource_", PartinfoEntity.PartSourceEnum.class) == PartinfoEntity.PartSourceEnum.委外件)) {
                        page.getFooter().addButton(Lang.as("创建Bom"), "TFrmBOM.createBom?partCode=" + partCode);
                    }
                } else {
                    if (dataOut.head().hasValue("TBNo_")) {
                        page.getFooter().addButton(Lang.as("材料清单"),
                                "TFrmBOM.downloadBOMHL1?tbNo=" + dataOut.head().getString("TBNo_"));
                    }
                }

                UISheetUrl urls2 = new UISheetUrl(toolbar);
                urls2.setCaption(Lang.as("打印报表"));
                UrlRecord url2 = urls2.addUrl();
                url2.setName(Lang.as("材料明细"));
                url2.setSite("TFrmBOM.sendPrint3");
                url2.putParam("code", partCode);
            }

            // When the price display option is upHide, the cost column and block are left out on
            // both layouts.
            ReportOptions options = new ReportOptions(this);
            UserPriceControlEnum upControl = options.getShowInUP();
            String creatText = Lang.as("创建Bom");
            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataOut);
                // 供下方 lambda 使用的不可变引用
                DataSet chunkData = dataOut;
                chunk.strict(false);

                ScrollMutiPage instance = new ScrollMutiPage();
                instance.setPageSize(50);
                chunk.setPage(instance);

                SsrBlockStyleDefault block = chunk.defaultStyle();
                SsrChunkStyleCommon common = new SsrChunkStyleCommon();

                VuiBlock2101 $block2101 = new VuiBlock2101(chunk);
                $block2101.slot0(block.getIt());
                $block2101.slot1(block.getRowString(Lang.as("阶次"), "level"));

                VuiBlock1101 $block1101 = new VuiBlock1101(chunk);
                $block1101.slot0(block.getRowString(Lang.as("料号"), "PartCode_"));

                $block1101 = new VuiBlock1101(chunk);
                $block1101.slot0(common.getDescSpecField(dataOut, "PartCode_").row());

                VuiBlock2101 $block2101_2 = new VuiBlock2101(chunk);
                $block2101_2.slot0(block.getRowString(Lang.as("单位"), "Unit_"));
                $block2101_2.slot1(block.getRowString(Lang.as("领料制程"), "ProcName_"));

                VuiBlock2101 $block2101_3 = new VuiBlock2101(chunk);
                $block2101_3.slot0(block.getRowNumber(Lang.as("用量"), "AssNum_"));
                $block2101_3.slot1(block.getRowNumber(Lang.as("底数"), "BaseNum_"));

                VuiBlock2101 $block2101_4 = new VuiBlock2101(chunk);
                $block2101_4.slot0(block.getRowNumber(Lang.as("损耗率"), "LoseRate_"));
                $block2101_4.slot1(block.getRowNumber(Lang.as("固定损耗"), "FixedLoss_"));

                // Without cost, the main-material flag moves into a block of its own.
                if (upControl != UserPriceControlEnum.upHide) {
                    VuiBlock2101 $block2101_5 = new VuiBlock2101(chunk);
                    $block2101_5.slot0(block.getRowNumber(Lang.as("成本"), "CostUP_"));
                    $block2101_5.slot1(block.getRowBoolean(Lang.as("主材"), "MainMaterial_"));
                } else {
                    $block1101 = new VuiBlock1101(chunk);
                    $block1101.slot0(block.getRowBoolean(Lang.as("主材"), "MainMaterial_"));
                }

                VuiBlock2101 $block2101_6 = new VuiBlock2101(chunk);
                $block2101_6.slot0(block.getRowString(Lang.as("主供应商"), "SupName_"));
                // The supplier runs for each record and reads the current row of chunkData. It
                // yields a sub-BOM link with status icon, a createBom link for 自制件 or 委外件 parts,
                // or nothing.
                $block2101_6.slot1(common.getCustomRowString(Lang.as("BOM单号"), "BomNo_", () -> {
                    HtmlWriter html = new HtmlWriter();
                    String bomNo = chunkData.getString("BomNo_");
                    if (Utils.isNotEmpty(bomNo)) {
                        TBStatus status = new TBStatus(chunkData.getInt("Status_"));
                        html.print("<a href='TFrmBOM.modify?tbNo=%s'>", bomNo);
                        html.print("<img src=\"%s\" title=\"%s\">", status.getImage(), status.getName());
                        html.print(bomNo);
                        html.print("</a>");
                    } else if ((chunkData.getEnum("PartSource_", PartinfoEntity.PartSourceEnum.class) == PartinfoEntity.PartSourceEnum.自制件) ||
                            chunkData.getEnum("PartSource_", PartinfoEntity.PartSourceEnum.class) == PartinfoEntity.PartSourceEnum.委外件) {
                        html.print("<a href='TFrmBOM.createBom?partCode=%s'>%s</a>", chunkData.getString("PartCode_"),
                                creatText);
                    }
                    return html.toString();
                }));

                $block1101 = new VuiBlock1101(chunk);
                $block1101.slot0(block.getRowString(Lang.as("随单发货"), "Select_"));

                $block1101 = new VuiBlock1101(chunk);
                $block1101.slot0(block.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                DataGrid grid = page.createGrid(page.getContent(), dataOut);

                new ItField(grid);
                new StringField(grid, Lang.as("阶次"), "level", 2);
                new StringField(grid, Lang.as("领料制程"), "ProcName_", 3);
                new StringField(grid, Lang.as("料号"), "PartCode_", 4);
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                StringField unitField = new StringField(grid, Lang.as("单位"), "Unit_", 2);
                new DoubleField(grid, Lang.as("用量"), "AssNum_", 4);
                new DoubleField(grid, Lang.as("底数"), "BaseNum_", 4);

                DoubleField loseRateField = new DoubleField(grid, Lang.as("损耗率"), "LoseRate_", 4);
                DoubleField fixedLossField = new DoubleField(grid, Lang.as("固定损耗"), "FixedLoss_", 4);

                new BooleanField(grid, Lang.as("主材"), "MainMaterial_", 3);
                new StringField(grid, Lang.as("主供应商"), "SupName_", 4);

                new StringField(grid, Lang.as("BOM单号"), "BomNo_", 4).createText((ds, html) -> {
                    String bomNo = ds.getString("BomNo_");
                    if (Utils.isNotEmpty(bomNo)) {
                        TBStatus status = new TBStatus(ds.getInt("Status_"));
                        html.print("<a href='TFrmBOM.modify?tbNo=%s' target='_black'>", bomNo);
                        html.print("<img src=\"%s\" title=\"%s\">", status.getImage(), status.getName());
                        html.print(bomNo);
                        html.print("</a>");
                    } else if ((ds.getEnum("PartSource_", PartinfoEntity.PartSourceEnum.class) == PartinfoEntity.PartSourceEnum.自制件) ||
                            ds.getEnum("PartSource_", PartinfoEntity.PartSourceEnum.class) == PartinfoEntity.PartSourceEnum.委外件) {
                        html.print("<a href='TFrmBOM.createBom?partCode=%s' target='_black'>%s</a>",
                                ds.getString("PartCode_"), creatText);
                    }
                }).setAlign("center");

                if (upControl != UserPriceControlEnum.upHide) {
                    new DoubleField(grid, Lang.as("成本"), "CostUP_", 3);
                }
                BooleanField selectField = new BooleanField(grid, Lang.as("随单发货"), "Select_", 3);
                new StringField(grid, Lang.as("备注"), "Remark_", 15);

                // Unit, loss rate, fixed loss and ship-with-order are the columns
                // GridColumnsManager may hide for TFrmBOM.searchBooms.
                List<AbstractField> items = new ArrayList<>();
                items.add(unitField);
                items.add(loseRateField);
                items.add(fixedLossField);
                items.add(selectField);

                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmBOM.searchBooms", items, true);
            }

            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return page;
    }

    public IPage setBoomsCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", Lang.as("生产管理"));
        page.addMenuPath("TFrmBOM.searchBooms", Lang.as("用料明细查询"));
        page.setOwnerPage("TFrmBOM.searchBooms");
        page.setAction("TFrmBOM.setBoomsCustomGrid");
        page.call();
        return page;
    }

    /**
     * Saves material line edits posted as JSON in the data parameter, writes a ResultMessage to
     * the response and returns null. Only the listed fields are copied, so other posted fields are
     * not passed to ModifyBOMH_L1_body.
     */
    public String updateData_BOMHL1() throws IOException {
        ResultMessage rm = new ResultMessage();
        //传入进来的数据
        String val = this.getRequest().getParameter("data");
        DataSet dataIn = new DataSet();
        dataIn.setJson(val);
        String tbNo;
        // The target number comes from the TFrmBOM.modify buffer, not from the posted data; an
        // empty one answers with an error.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                this.getResponse().getWriter().print(rm);
                return null;
            }
        }
        FieldDefs defs = new FieldDefs();
        for (String code : Arrays.asList("It_", "ProcCode_", "AssNum_", "BaseNum_", "LoseRate_", "FixedLoss_", "AxleNum_", "Genre_", "GenreName_", "Remark_", "MainMaterial_", "Select_", "AtCost_")) {
            defs.add(code);
        }
        DataSet ds = new DataSet();//临时DataSet 提交用
        ds.head().setValue("TBNo_", tbNo);

        dataIn.first();
        while (dataIn.fetch()) {
            ds.append();
            ds.copyRecord(dataIn.current(), defs);

            //将 MainMaterial_ 转成bool型
            String mainMaterial = ds.getString("MainMaterial_");
            // Grid text 是 or 否 becomes true or false. Any other value goes through getBoolean, so
            // a posted true stays true.
            if ("是".equals(mainMaterial) || "否".equals(mainMaterial)) {
                ds.setValue("MainMaterial_", "是".equals(mainMaterial));
            } else {
                ds.setValue("MainMaterial_", ds.getBoolean("MainMaterial_"));
            }
        }
        ServiceSign callLocal = PdmServices.TAppBOM.ModifyBOMH_L1_body.callLocal(this, ds);
        if (callLocal.isOk()) {
            //更新资料
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
            rm.setData("reload");
        } else {
            rm.setMessage(callLocal.message());
        }
        this.getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Deletes one material line by posted It_ and saves the set, answering with a ResultMessage.
     * Unlike contentDeleteBody_BOMHL1, the remaining lines keep their numbers.
     */
    public IPage deleteBody_BOMHL1() throws IOException {
        JspPageDialog page = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            String tbNo = page.getValue(buff, "tbNo");
            String it = this.getRequest().getParameter("it");

            //download资料
            ServiceSign handle = PdmServices.TAppBOM.DownloadBOMH_L1.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (handle.isFail()) {
                rm.setMessage(handle.message());
                rm.setResult(false);
                this.getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = handle.dataOut();
            //查询it
            if (dataOut.locate("It_", it)) {
                dataOut.delete();
            }

            //保存
            ServiceSign callLocal = PdmServices.TAppBOM.ModifyBOMH_L1.callLocal(this, dataOut);
            if (callLocal.isFail()) {
                rm.setMessage(callLocal.message());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
                rm.setResult(true);
            }
        }
        this.getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Edits one material line in a vertical form. The line comes from the number and It_ held in
     * the TFrmBOM.modify buffer. When opera is posted, the form values are copied into that line
     * and the whole list is saved through ModifyBOMH_L1. Save and Delete appear only for drafts.
     */
    public IPage modifyBOMHL1Body() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", Lang.as("产品BOM表"));
        header.addLeftMenu("TFrmBOM.modify", Lang.as("修改产品BOM表"));
        header.addLeftMenu("TFrmBOM.downloadBOMHL1", Lang.as("修改材料使用清单"));
        header.setPageTitle(Lang.as("修改单身明细"));

        UIFooter footer = jspPage.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            UIFormVertical form = new UIFormVertical(jspPage.getContent());
            form.setAction("TFrmBOM.modifyBOMHL1Body");
            form.setId("modifyBOMHL1Body");

            // 取出要修改的单据编号
            String tbNo = jspPage.getValue(buff, "tbNo");
            // 下载要修改的單身資料
            DataRow headIn = new DataRow();
            headIn.setValue("TBNo_", tbNo);
            ServiceSign callLocal1 = PdmServices.TAppBOM.DownloadBOMH_L1.callLocal(this, headIn);
            if (callLocal1.isFail()) {
                jspPage.setMessage(callLocal1.message());
                return jspPage;
            }
            DataSet dataOut = callLocal1.dataOut();
            int status = dataOut.head().getInt("Status_");
            jspPage.addScriptFile("js/base/product/bom/TFrmBOM_modifyBOMHL1_body.js");
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status);
            });

            // 检查 it 参数
            String it = jspPage.getValue(buff, "it");
            if (it == null || "".equals(it)) {
                jspPage.setMessage(Lang.as("序不允许为空！"));
                return jspPage;
            }

            if (status == 0) {
                footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form.getId()));
                footer.addButton(Lang.as("删除"), "TFrmBOM.contentDeleteBody_BOMHL1?it=" + it);
            }
            dataOut.first();
            // When the It_ is found, the form starts from that line, and the head's
            // UpdatePartLevel_ then overrides the line's value.
            if (dataOut.locate("It_", it)) {
                form.setRecord(dataOut.current());
            }
            form.current().setValue("UpdatePartLevel_", dataOut.head().getBoolean("UpdatePartLevel_"));

            StringField partCode = new StringField(form, Lang.as("商品编号"), "PartCode_");
            partCode.setReadonly(true);

            // Description and spec are joined as "Desc，Spec", or shown as just the description
            // when spec is empty.
            new StringField(form, Lang.as("品名规格"), "descSpec").createText((rs, html) -> {
                String descSpec = rs.getString("Desc_");
                String spec = rs.getString("Spec_");
                if (!"".equals(spec)) {
                    descSpec += "，" + spec;
                }
                html.println(descSpec);
            }).setReadonly(true);

            new StringField(form, Lang.as("单位"), "Unit_").setReadonly(true);
            CodeNameField procName = new CodeNameField(form, Lang.as("制程名称"), "ProcCode_");
            procName.setNameField("ProcName_");
            procName.setDialog("showBOMProcessDialogDialog");
            procName.setReadonly(true);

            DoubleField ddlAssNum = new DoubleField(form, Lang.as("用量"), "AssNum_");
            ddlAssNum.setAutofocus(true);
            ddlAssNum.setOnclick("this.select()");

            DoubleField ddlBaseNum = new DoubleField(form, Lang.as("底数"), "BaseNum_");
            ddlBaseNum.setOnclick("this.select()");

            DoubleField ddlLoseRate = new DoubleField(form, Lang.as("损耗率"), "LoseRate_");
            ddlLoseRate.setOnclick("this.select()");

            DoubleField ddlFixedLoss = new DoubleField(form, Lang.as("固定损耗"), "FixedLoss_");
            ddlFixedLoss.setOnclick("this.select()");
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                DoubleField ddlAxleNum = new DoubleField(form, Lang.as("轴数"), "AxleNum_");
                ddlAxleNum.setOnclick("this.select()");
            }

            StringField edGenre = new StringField(form, Lang.as("组件"), "Genre_");
            edGenre.setOnclick("this.select()");

            BooleanField cbMainMaterial = new BooleanField(form, Lang.as("主材"), "MainMaterial_");

            new StringField(form, Lang.as("备注"), "Remark_");

            BooleanField chkItType = new BooleanField(form, Lang.as("更新商品基本档料品类别为制成品"),
                    "UpdatePartLevel_");

            CodeNameField edUpdateUser = new CodeNameField(form, Lang.as("更新人员"), "UpdateUser_");
            edUpdateUser.setNameField("UpdateName");
            edUpdateUser.setReadonly(true);

            StringField edUpdateDate = new StringField(form, Lang.as("更新日期"), "UpdateDate_");
            edUpdateDate.setReadonly(true);

            CodeNameField edAppUser = new CodeNameField(form, Lang.as("建档人员"), "AppUser_");
            edAppUser.setNameField("AppName");
            edAppUser.setReadonly(true);

            StringField edAppDate = new StringField(form, Lang.as("建档日期"), "AppDate_");
            edAppDate.setReadonly(true);
            form.readAll();

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp sheetHelp = new UISheetHelp(toolbar);
            sheetHelp.addLine(Lang.as("请依照实际情况填写 "));
            sheetHelp.addLine(Lang.as("一次只能替换一个商品"));
            // Except for status -1, a link opens selectProduct in replace mode with this line's
            // product code as replacePart.
            if (status != -1) {
                UISheetUrl urlSheet = new UISheetUrl(toolbar);
                UrlRecord chooseProduct = urlSheet.addUrl();
                chooseProduct.setName(Lang.as("商品替换"));
                chooseProduct.setSite("TFrmBOM.selectProduct");
                chooseProduct.putParam("selectTag", "replace");
                chooseProduct.putParam("replacePart", partCode.getString());
            }

            // opera is posted by the Save button. dataOut's cursor still sits on the located line,
            // so copyRecord overwrites that line before the head flags are set.
            String opera = getRequest().getParameter("opera");
            if (opera != null && !"".equals(opera)) {
                dataOut.copyRecord(form.current());
                dataOut.head().setValue("UpdatePartLevel_", chkItType.getBoolean());
                dataOut.head().setValue("MainMaterial_", cbMainMaterial.getBoolean());
                // 更新资料
                ServiceSign callLocal = PdmServices.TAppBOM.ModifyBOMH_L1.callLocal(this, dataOut);
                if (callLocal.isFail()) {
                    jspPage.setMessage(callLocal.message());
                } else {
                    jspPage.setMessage(Lang.as("保存成功!"));
                }
            }

        }

        return jspPage;
    }

    /**
     * Deletes the line named by the it parameter from the buffered BOM, renumbers the rest from 1
     * and saves. It then returns to downloadBOMHL1 with the result message.
     */
    public IPage contentDeleteBody_BOMHL1() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            // 取出传过来要修改的单据编号
            String tbNo = jspPage.getValue(buff, "tbNo");
            // 取出传过来要删除的序
            String it = getRequest().getParameter("it");
            DataRow head = new DataRow();
            head.setValue("TBNo_", tbNo);
            ServiceSign callLocal = PdmServices.TAppBOM.DownloadBOMH_L1.callLocal(this, head);
            if (callLocal.isFail()) {
                buff.setValue("msg", callLocal.message());
                return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
            }

            DataSet dataIn = callLocal.dataOut();
            if (dataIn.locate("It_", it)) {
                dataIn.delete();
            }
            // 更新序号
            dataIn.first();
            while (dataIn.fetch()) {
                dataIn.setValue("It_", dataIn.recNo());
            }
            ServiceSign callUpload = PdmServices.TAppBOM.ModifyBOMH_L1.callLocal(this, dataIn);
            if (callUpload.isFail()) {
                buff.setValue("msg", callUpload.message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
        }
        return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
    }

    /**
     * Process list editor that parallels downloadBOMHL1. It shows head fields, EBOM/MBOM tabs, the
     * DownLoadBOMH_L2 lines in an editable grid, and totals of the two unit prices. Only drafts
     * can edit, add or save.
     */
    public IPage downloadBOMHL2() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", Lang.as("产品BOM表"));
        header.addLeftMenu("TFrmBOM.modify", Lang.as("修改产品BOM表"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的材料使用清单单号！"));
                return jspPage;
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmBOM.downloadBOMHL2");
            search.setCssClass("modify");
            search.setId("search");
            search.setSearchTitle(Lang.as("单据内容"));
            jspPage.setSearchWaitingId(search.getId());

            String bomType = jspPage.getValue(buff, "BomType_");
            LinkedHashMap<String, String> items = new LinkedHashMap<>();
            items.put("EBOM", Lang.as("标准BOM"));
            items.put("MBOM", Lang.as("生产BOM"));
            search.addTabs(items).setTabField("BomType_");
            // A non-empty BomType_ is saved to the buffer and an empty one defaults to EBOM;
            // either way, the form row gets the chosen type.
            if (!Utils.isEmpty(bomType)) {
                buff.setValue("BomType_", bomType);
            } else {
                bomType = "EBOM";
            }
            search.current().setValue("BomType_", bomType);
            new StringField(search, Lang.as("单据编号"), "TBNo_").setReadonly(true);

            new DateField(search, Lang.as("单据日期"), "TBDate_").setReadonly(true);
            var edCusCode = new CodeNameField(search, Lang.as("适用对象"), "CusCode_");
            edCusCode.setNameField("CusName");
            edCusCode.setReadonly(true);

            new StringField(search, Lang.as("管理编号"), "ManageNo_").setReadonly(true);
            new StringField(search, Lang.as("版本编号"), "Ver_").setReadonly(true);
            new StringField(search, Lang.as("备注"), "Remark_").setReadonly(true);

            new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);

            new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);

            new BooleanField(search, Lang.as("更新商品基本档料品类别为制成品"), "UpdatePartLevel_");

            search.readAll();

            // 下载要修改的單身資料
            DataRow head = new DataRow();
            head.setValue("TBNo_", tbNo);
            head.setValue("BomType_", bomType);
            // The download is filtered by bomType, so each tab shows its own process lines.
            ServiceSign callLocal = PdmServices.TAppBOM.DownLoadBOMH_L2.callLocal(this, head);
            if (callLocal.isFail()) {
                jspPage.setMessage(callLocal.dataOut().message());
                return jspPage;
            }
            DataSet dataIn = callLocal.dataOut();
            // The form is rebound to the downloaded head so the read-only fields show stored
            // values.
            search.setRecord(dataIn.head());
            int status = dataIn.head().getInt("Status_");
            jspPage.addScriptFile("js/modifyDocument-7.js");

            if (status == 0) {
                header.setPageTitle(Lang.as("修改制程清单"));
            } else {
                if (status != 2)
                    search.current().setValue("Status_", status);
                header.setPageTitle(Lang.as("查看制程清单"));
                // 最近瀏覽 新增建檔紀錄
                if (status != -1) {
                    ShoppingImpl impl = Application.getBean(this, ShoppingImpl.class);
                    impl.write(TBType.OM, tbNo, dataIn.size());
                }
            }
            if (!dataIn.head().getBoolean("HasMBOM")) {
                search.clearTabs();
            }

            jspPage.addScriptFile("js/base/product/bom/TFrmBOM_modifyBOMHL2.js");
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status);
                html.println("clearNearHidden();");
                html.println("trPosition();");
            });

            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("TFrmBOM.deleteBody");

            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataIn);
            OperaField fdDelete = new OperaField(null);
            fdDelete.setWidth(3);
            fdDelete.setField("fdDelete");
            fdDelete.setValue(Lang.as("删除"));
            fdDelete.setShortName("");
            fdDelete.createUrl((rs, url) -> {
                url.setSite(String.format("javascript:deleteAlter('TFrmBOM.deleteBody',%s)", rs.getInt("It_")));
            });

            StringField it = new StringField(grid, Lang.as("次序"), "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            StringField proc = new StringField(grid, Lang.as("制程代码"), "ProcCode_", 5);
            StringField procName = new StringField(grid, Lang.as("制程名称"), "ProcName_", 6);
            StringField deptCode = new StringField(grid, Lang.as("部门代码"), "DeptCode_", 0);
            deptCode.setReadonly(status != 0);
            StringField edDeptName = new StringField(grid, Lang.as("默认部门"), "DeptName_", 6);
            edDeptName.setReadonly(status != 0);
            // The department editor also carries ProcCode_ and passes DeptCode_ to selectDept as
            // the target field.
            edDeptName.getEditor().getDataField().add("ProcCode_");
            edDeptName.setOnclick("selectDept(this,'DeptCode_')");

            DoubleField ddlProcUP = new DoubleField(grid, Lang.as("加工单价"), "ProcUP_", 4);
            ddlProcUP.getEditor().setOnUpdate("onGridEdit()");
            ddlProcUP.setReadonly(status != 0);

            DoubleField ddlMakeUP = new DoubleField(grid, Lang.as("制费单价"), "MakeUP_", 4);
            ddlMakeUP.getEditor().setOnUpdate("onGridEdit()");
            ddlMakeUP.setReadonly(status != 0);

            DoubleField ddlStandardTime = new DoubleField(grid, Lang.as("标准工时"), "StandardTime_", 4);
            ddlStandardTime.setReadonly(status != 0);

            DoubleField ddlLeadDay = new DoubleField(grid, Lang.as("生产前置天数"), "LeadDay_", 4);
            ddlLeadDay.setReadonly(status != 0);

            BooleanField cbEndProcess = new BooleanField(grid, Lang.as("尾制程"), "EndProcess_", 3);

            OperaField option = new OperaField(grid);
            option.setName(Lang.as("查看"));
            option.setShortName("");
            option.createUrl((rs, url) -> {
                url.setSite("TFrmBOM.modifyBOMHL2Body");
                url.putParam("tbNo", rs.getString("TBNo_"));
                url.putParam("it", rs.getString("It_"));
            });

            OperaField opDocument = new OperaField(grid);
            opDocument.setWidth(3);
            opDocument.setField("opera2");
            opDocument.setValue(Lang.as("备注"));
            opDocument.setName(Lang.as("备注"));
            opDocument.setShortName("");
            opDocument.createUrl((rs, url) -> {
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", rs.dataSet().recNo()));
            });

            new StringField(grid.getLine(1), "", "blank");
            new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2).setReadonly(status != 0);
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            if (status == 0) {
                grid.addComponent(fdDelete);
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, proc, option, fdDelete);
                }
                // Drafts point the delete column at deleteBody_BOMHL2 with the line's It_.
                fdDelete.createUrl((rs, url) -> {
                    url.setSite(String.format("javascript:deleteAlter('TFrmBOM.deleteBody_BOMHL2',%s)",
                            rs.getInt("It_")));
                });// 要删除的序号
            } else {
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, proc);
                }
            }
            if (getClient().isPhone()) {
                grid.addLine().addItem(procName, ddlProcUP).setTable(true);
                grid.addLine().addItem(ddlMakeUP, cbEndProcess).setTable(true);
            } else {
                // 以下用来自动显示或隐藏备注里的内容
                grid.setBeforeOutput(ds -> {
                    ds.setVisible(!"".equals(ds.dataSet().getString("Remark_")));
                });
            }

            UIFooter footer = jspPage.getFooter();
            // Add opens selectProcCode. Desktops also get Save, which posts grid changes to
            // updateData_BOMHL2.
            if (status == 0) {
                footer.addButton(Lang.as("增加"), "TFrmBOM.selectProcCode");
                if (!jspPage.getForm().getClient().isPhone()) {
                    footer.addButton(Lang.as("保存"), "javascript:updateData('TFrmBOM.updateData_BOMHL2')");
                }
            }

            UIToolbar toolbar = jspPage.getToolBar();
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine(Lang.as("维护产品BOM表_生产制程清单"));
            help.addLine(Lang.as("标准工时：以秒为单位"));

            UISheetLine line = new UISheetLine(toolbar);
            double totalProcUP = 0;
            double totalMakeUP = 0;
            // Totals cover every line; for example, ProcUP_ 1.5 and 2 give 3.5.
            dataIn.first();
            while (dataIn.fetch()) {
                totalProcUP += dataIn.getDouble("ProcUP_");
                totalMakeUP += dataIn.getDouble("MakeUP_");
            }
            new StrongItem(line).setName(Lang.as("加工单价")).setValue(totalProcUP).setId("totalProcUP");
            new StrongItem(line).setName(Lang.as("制费单价")).setValue(totalMakeUP).setId("totalMakeUP");
        }
        return jspPage;
    }

    /**
     * Saves process line edits posted as JSON and writes a ResultMessage to the response. Only
     * It_, the two prices, standard time, remark, department and lead days are copied.
     */
    public String updateData_BOMHL2() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.modify")) {
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                this.getResponse().getWriter().print(rm);
                return null;
            }
        }
        FieldDefs defs = new FieldDefs();
        for (String code : Arrays.asList("It_", "ProcUP_", "MakeUP_", "StandardTime_", "Remark_", "DeptCode_",
                "LeadDay_")) {
            defs.add(code);
        }
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TBNo_", tbNo);

        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            dataIn.copyRecord(dataSet.current(), defs);
        }
        ServiceSign svr = PdmServices.TAppBOM.ModifyBOMH_L2_body.callLocal(this, dataIn);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        } else {
            rm.setMessage(svr.message());
        }
        this.getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Deletes one process line and renumbers the rest by their old order. setSort on It_ turns the
     * remaining 3, 1, 4 into the order 1, 3, 4, which are saved as 1, 2, 3. The answer is written
     * straight to the response.
     */
    public void deleteBody_BOMHL2() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.modify")) {
            //获取单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            //取得当前记录的序号
            String it = this.getRequest().getParameter("it");
            ServiceSign svr1 = PdmServices.TAppBOM.DownLoadBOMH_L2.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(false);
                this.getResponse().getWriter().print(rm);
                return;
            }
            DataSet dataOut = svr1.dataOut();
            //判断该序号的记录是否存在，存在则删除
            if (dataOut.locate("It_", it)) {
                dataOut.delete();
            }
            dataOut.first();
            dataOut.setSort("It_");
            while (dataOut.fetch()) {
                dataOut.setValue("It_", dataOut.recNo());
            }
            ServiceSign svr2 = PdmServices.TAppBOM.ModifyBOMH_L2.callLocal(this, dataOut);
            if (svr2.isFail())
                rm.setMessage(svr2.message());
            else {
                rm.setMessage(Lang.as("删除成功！"));
                rm.setResult(true);
            }
        }
        this.getResponse().getWriter().print(rm);
    }

    /**
     * Edits one process line and its cost detail rows. The line's ProcCode_ is stored in the
     * buffer as procCode, which saveProcessData, deleteBodyProcessDetail and appendProcessDetail
     * read. The getOriUP action fills the processing price from the latest quote. The buffer is
     * closed in finally because it is not opened with try-with-resources.
     */
    public IPage modifyBOMHL2Body() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", Lang.as("产品BOM表"));
        header.addLeftMenu("TFrmBOM.modify", Lang.as("修改产品BOM表"));
		header.addLeftMenu("TFrmBOM.downloadBOMHL2",Lang.as("修改生产制程清单"));
        header.setPageTitle(Lang.as("修改单身明细"));
        UIFooter footer = jspPage.getFooter();
        //创建临时缓存空间
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.modify");
        try {
            //附加表体信息
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmBOM.modifyBOMHL2Body");
            search.setId("modifyBOMHL2Body");
            //获取主表中的单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            //判断是否存在表身信息
            ServiceSign svr1 = PdmServices.TAppBOM.DownLoadBOMH_L2.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();
            int status = dataOut.head().getInt("Status_");
            //引入 js 文件
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/base/product/bom/TFrmBOM_modifyBOMHL2_body.js");
            jspPage.addScriptCode(html -> html.println("page_main(%s);", status));
            //取得当前记录的序号
            String it = jspPage.getValue(buff, "it");
            if (it == null || "".equals(it)) {
                jspPage.setMessage(Lang.as("序不允许为空！"));
                return jspPage;
            }
            //根据主表状态启用按钮
            if(status == 0){
                // Drafts get Save, a phone or desktop script that calls saveProcessData, plus Add,
                // latest quote and Delete.
                if (this.isPhone()) {      //手机端布局
                    footer.addButton(Lang.as("保存"), "javascript:saveTran_phone('TFrmBOM.saveProcessData',this)");
                } else {
                    footer.addButton(Lang.as("保存"), "javascript:saveTran('TFrmBOM.saveProcessData',this)");
                }
                footer.addButton(Lang.as("增加"), "TFrmBOM.appendProcessDetail");
                footer.addButton(Lang.as("取最新报价"),String.format("javascript:submitForm('%s','getOriUP')", search.getId()));
                footer.addButton(Lang.as("删除"),"TFrmBOM.contentDeleteBody_BOMHL2?it=" + it); //删除当前页面的这一行记录
            }
            // 读取body信息
            dataOut.first();
            //判断该序号的记录是否存在
            if (dataOut.locate("It_", it)) {
                search.setRecord(dataOut.current());
            }
            search.current().setValue("UpdatePartLevel_", dataOut.head().getBoolean("UpdatePartLevel_"));
            StringField col1 = new StringField(search, Lang.as("制程名称"), "ProcName_");
            col1.setReadonly(true);
            StringField col2 = new StringField(search, Lang.as("次序"), "It_");
            col2.setOnclick("this.select()");
            CodeNameField col17 = new CodeNameField(search, Lang.as("默认部门"), "DeptCode_");
            col17.setNameField("DeptName_");
            col17.setReadonly(true);
            // The department dialog is limited by the ProcCode_ of the located line.
            col17.setDialog(DialogConfig.showProcDepartmentDialog(),
                    dataOut.getString("ProcCode_"));
            DoubleField col3 = new DoubleField(search, Lang.as("加工单价"), "ProcUP_", 4);
            col3.setOnclick("this.select()");
            col3.setAutofocus(true);
            DoubleField col4 = new DoubleField(search, Lang.as("制费单价"), "MakeUP_", 4);
			col4.setOnclick("this.select()");
            DoubleField col10 = new DoubleField(search, Lang.as("标准工时"), "StandardTime_", 4);
            col10.setOnclick("this.select()");
            new DoubleField(search, Lang.as("生产前置天数"), "LeadDay_");
            new StringField(search, Lang.as("备注"), "Remark_");
            new BooleanField(search, Lang.as("更新商品基本档料品类别为制成品"), "UpdatePartLevel_");
            CodeNameField col6 = new CodeNameField(search, Lang.as("更新人员"), "UpdateUser_");
            col6.setNameField("UpdateName");
            col6.setReadonly(true);
            StringField col7 = new StringField(search, Lang.as("更新日期"), "UpdateDate_");
            col7.setReadonly(true);
            CodeNameField col8 = new CodeNameField(search, Lang.as("建档人员"), "AppUser_");
            col8.setNameField("AppName");
            col8.setReadonly(true);
            StringField col9 = new StringField(search, Lang.as("建档日期"), "AppDate_");
            col9.setReadonly(true);

            //导入表身信息
            buff.setValue("procCode", dataOut.getString("ProcCode_"));
            search.readAll();


            StringField col11;
            DoubleField col12;
            StringField col13;
            AbstractField itField;
            AbstractField col15;
            AbstractField col14 = null;

            // Cost detail rows are keyed by BOM number and process code, so lines using the same
            // process share them.
            ServiceSign svr = PdmServices.SvrProcessDetail.download.callLocal(this,
                    DataRow.of("tb_no_", tbNo, "proc_code_", dataOut.getString("ProcCode_")));
            if (svr.isFail(jspPage::setMessage))
                return jspPage;
            DataSet dataOut2 = svr.dataOut();
            // Detail rows use it_ as the primary key, matching the lookups in the save and delete
            // actions.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut2).setPrimaryKey("it_");
            itField = new StringField(grid, Lang.as("序"), "it_", 2).setAlign("center").setShortName("");
            col11 = new StringField(grid, Lang.as("成本项目"), "name_", 5);
            col11.setReadonly(status != 0);
            col15 = new StringField(grid, Lang.as("单价类别"), "type_", 5);
            //将单价类别字段设置为下拉选，选项是制费成本或者加工成本
            ((StringField)col15).createText((ds, html) -> {
            	// Each row renders its own select with the row's type_ preselected; a change calls
            	// tableOnChanged.
            	UISelect select = new UISelect(null);
                select.setName("type_");
                // 当下拉菜单值变化时，调用tableOnChanged
                select.setCssProperty("onChange", "tableOnChanged(this)");
                select.setOptions(ProcessDetailEntity.ProcessDetailType.values());
                select.setSelected(ds.getString("type_"));
                html.print(select.toString());
            });
            col12 = new DoubleField(grid, Lang.as("单价"), "ori_up_", 5);
            col12.setReadonly(status != 0);
            col13 = new StringField(grid, Lang.as("备注"), "remark_", 10);
            col13.setReadonly(status != 0);
            // Delete links for detail rows exist only for drafts; col14 stays null otherwise.
            if (status == 0) {
                col14 = new OperaField(grid).setValue(Lang.as("删除")).setShortName("").createUrl((ds, url) ->
                        url.setSite(String.format("javascript:deleteAlter('TFrmBOM.deleteBodyProcessDetail',%s)", ds.getInt("it_"))));
            }
            String submit = this.getRequest().getParameter("opera");
            // getOriUP asks getProcUp for this process. A found price replaces ProcUP_ in the form
            // only, and nothing is saved. An empty answer explains that no price matched.
            if ("getOriUP".equals(submit)) {
                ServiceSign svr3 = PdmServices.TAppBOM.getProcUp.callLocal(this, DataRow.of("TBNo_", tbNo,"ProcCode_",dataOut.getString("ProcCode_")));
                if (svr3.isFail()) {
                    jspPage.setMessage(svr3.message());
                    return jspPage;
                }
                DataSet dataOut3 = svr3.dataOut();
                if (!dataOut3.eof()) {
                    //判断该序号的记录是否存在
                    if (dataOut.locate("It_", it)) {
                        search.current().setValue(col3.getField(), dataOut3.getDouble("OriUp_")); //OriUP_ 加工单价
                        jspPage.setMessage(Lang.as("加工单价更新成功!"));
                    }
                } else {
                    jspPage.setMessage(Lang.as("没有找到符合条件单价，无法更新！"));
                }

            }
            if (this.isPhone()) {      //手机端布局
                grid.addLine().addItem(itField, col11, col14);
                grid.addLine().addItem(col12,col13).setTable(true);
                grid.addLine().addItem(col15).setTable(true);
            }
            //导入上一个页面message的信息
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            //表体有关的备注信息的填写
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section0 = new UISheetHelp(toolbar);
            section0.addLine(Lang.as("请依照实际情况填写 "));
        } finally {
            buff.close();
        }
        return jspPage;
    }

    /**
     * Deletes the line named by the it parameter from the buffered BOM's process list, renumbers
     * the rest by old order, and returns to downloadBOMHL2 with the result.
     */
    public IPage contentDeleteBody_BOMHL2() {
        JspPageDialog jspPage = new JspPageDialog(this);
        //创建临时缓存空间
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.modify")) {
            //获取单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            //取得当前记录的序号
            String it = this.getRequest().getParameter("it");
            ServiceSign svr1 = PdmServices.TAppBOM.DownLoadBOMH_L2.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmBOM.downloadBOMHL2");
            }
            DataSet dataOut = svr1.dataOut();

            //判断该序号的记录是否存在，存在则删除
            if (dataOut.locate("It_", it)) {
                dataOut.delete();
            }
            dataOut.first();
            dataOut.setSort("It_");
            while (dataOut.fetch()){
                dataOut.setValue("It_",dataOut.recNo());
            }
            ServiceSign svr2 = PdmServices.TAppBOM.ModifyBOMH_L2.callLocal(this, dataOut);
            if (svr2.isFail())
                buff.setValue("msg", svr2.message());
            else
                buff.setValue("msg", Lang.as("删除成功！"));
        }
        return new RedirectPage(this, "TFrmBOM.downloadBOMHL2");
    }

    /**
     * Opens a product selection page configured by selectTag. The tag is taken from the request
     * and saved, or read back from the buffer on later requests. BOMHL1 and replace use the
     * TFrmBOM.selectBOMHL1 page, with BOMHL1 adding insert positions and tabs. BOMHL2 adds its
     * menu path to the default page. BOM and any other tag use the default page unchanged.
     */
    public IPage selectProduct() throws TBNotSupportException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.modify")) {
            SelectPage gather = SelectPageFactory.get(this, "TFrmBOM.selectProduct");
            //尝试获取引用页面传过来的值
            String selectTag = this.getRequest().getParameter("selectTag");
            //selectTag值存在，加入缓存
            if (selectTag == null || "".equals(selectTag)) {
                //若没有则尝试从缓存中读取
                selectTag = buff.getString("selectTag");
            } else {
                buff.setValue("selectTag", selectTag);
            }

            if ("BOMHL1".equals(selectTag)) {
                //选择按钮;1.选择Tabs符合的单号记录，各部门单笔散件清单和整合散件清单
                gather = SelectPageFactory.get(this, "TFrmBOM.selectBOMHL1");
                gather.getMenuPath().put("TFrmBOM.downloadBOMHL1", Lang.as("材料清单"));
                gather.setOwnerPage("TFrmBOM.downloadBOMHL1");
                gather.setAction("TFrmBOM.selectProduct");
                gather.setShowBackButton(true);
                gather.setChangeIt(true);
                gather.setShowTabs(true);
            } else if ("replace".equals(selectTag)) {
                //替代按钮：选择整合散件清单
                gather = SelectPageFactory.get(this, "TFrmBOM.selectBOMHL1");
                gather.getMenuPath().put("TFrmBOM.downloadBOMHL1", Lang.as("材料清单"));
                gather.setOwnerPage("TFrmBOM.downloadBOMHL1");
                gather.setAction("TFrmBOM.selectProduct");
                gather.setShowBackButton(true);
            } else if ("BOMHL2".equals(selectTag)) {
                gather.getMenuPath().put("TFrmBOM.downloadBOMHL2", Lang.as("制程清单"));
                //修改生产制程清单中的倒回按钮
                gather.setOwnerPage("TFrmBOM.downloadBOMHL2");
            }
            UICustomPage jspPage = (UICustomPage) gather.execute();
            // The returned value is unused. The call reads replacePart through getValue with the
            // TFrmBOM.modify buffer, the same key replacePartCode later reads it from.
            jspPage.getValue(buff, "replacePart");
            return jspPage;
        }
    }

    /**
     * ShoppingForm callback that the selection pages and createBom call with the chosen items. It
     * dispatches on the selectTag stored in the TFrmBOM.modify buffer: BOM adds products to the
     * head, BOMHL1 adds material lines of the buffered BomType_, and replace swaps one material.
     * Any exception becomes a message on the handle.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            String selectTag = jspPage.getValue(buff, "selectTag");
            String tbNo = jspPage.getValue(buff, "tbNo");
            String bomType = jspPage.getValue(buff, "BomType_");

            if ("BOM".equals(selectTag)) {
                bomAppendBody(sh, items, tbNo);
            }

            if ("BOMHL1".equals(selectTag)) {
                bomHL1AppendBody(sh, items, tbNo, bomType);
            }

            if ("replace".equals(selectTag)) {
                replacePartCode(jspPage, sh, items, tbNo, buff);
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Adds the chosen products to the head's product list, skipping codes already present, then
     * saves the full list through ModifyBOMH_B.
     */
    private void bomAppendBody(ShoppingHandle sh, List<ShopRecord> items, String tbNo) {
        // 载入原资料
        var svr1 = PdmServices.TAppBOM.DownloadBOMH_B.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr1.isFail()) {
            sh.addMessage(svr1.message());
            return;
        }

        DataSet dataOut = svr1.dataOut();
        DataSet dataIn = new DataSet();
        dataIn.appendDataSet(dataOut);
        DataRow headIn = dataIn.head();
        headIn.copyValues(dataOut.head());

        StringBuilder msg = new StringBuilder();
        for (ShopRecord item : items) {
            // A code may carry a backtick suffix, and only the part before it is the product code;
            // A01`3 gives A01.
            String[] part = item.getPartCode().split("`");
            String partCode = part[0];

            // 检查原资料中是否已经存在，不存在则添加
            if (dataOut.locate("PartCode_", partCode)) {
                msg.append(String.format(Lang.as("产品编号 %s 已存在，不用重复添加！"),
                        partCode));
                continue;
            }
            // Moving to the last record before append keeps the new row at the end; with three
            // existing rows, it gets It_ 4.
            dataIn.setRecNo(dataIn.size());
            dataIn.append();
            dataIn.setValue("CorpNo_", getCorpNo());
            dataIn.setValue("PartCode_", partCode);
            dataIn.setValue("It_", dataIn.recNo());
            dataIn.setValue("Final_", false);
        }

        // 修改返回数据
        var svr2 = PdmServices.TAppBOM.ModifyBOMH_B.callLocal(this, dataIn);
        if (svr2.isFail()) {
            sh.addMessage(svr2.message());
            return;
        }
        // The success message also lists skipped duplicates, and the shopping count and recorded
        // line count use the new total.
        sh.addMessage(Lang.as("添加成功!") + msg);
        sh.setResult(true);
        sh.setNum(dataIn.size());

        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        shop.write(TBType.OM, tbNo, dataIn.size());
    }

    /**
     * Adds chosen materials to the material list of the given BOM type. A backtick suffix on a
     * code gives an insert position; codes without one go to the end. An item is reported and
     * skipped when it is already a finished product of this BOM, or already exists with the
     * default process and type.
     */
    private void bomHL1AppendBody(ShoppingHandle sh, List<ShopRecord> items, String tbNo, String bomType) {
        // 载入原BOM资料
        var svr1 = PdmServices.TAppBOM.DownloadBOMH_L1.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr1.isFail()) {
            sh.addMessage(svr1.message());
            return;
        }

        DataRow headOut = svr1.dataOut().head();
        DataSet dataOut1 = svr1.dataOut();

        // 调用GetBOMBDetail获取带出的主件用量以及备注信息
        var svr2 = PdmServices.TAppBOM.GetBOMBDetail.callLocal(this, DataRow.of("TBNo_", tbNo));

        if (svr2.isFail()) {
            sh.addMessage(svr2.message());
            return;
        }

        DataSet dataOut2 = svr2.dataOut();
        DataSet dataIn2 = new DataSet();
        DataRow headIn = dataIn2.head();
        headIn.copyValues(headOut);
        String msg = "";
        // The default process comes from company settings and is used both for the duplicate check
        // and for the new lines.
        String defProcCode = DefaultProcCode.getSetup(this);

        //定义加工id，顺序
        DataSet data1 = new DataSet();
        DataSet notItData = new DataSet();
        for (ShopRecord item : items) {
            double num = item.getNum();//新增主件用量
            String[] part = item.getPartCode().split("`");
            String partCode = part[0];//新增料号
            int newIt = 0;//if值为0该商品新增在维护原有子件后
            if (part.length > 1) {//不为0该商品新增在某个商品后，选择新增商品根据当前位置顺延其后商品顺序
                newIt = Integer.parseInt(part[1]);
            }

            // msg is never reset inside the loop, so once one item is rejected, every later item
            // is skipped as well.
            if (dataOut2.locate("PartCode_", partCode)) {
                msg += String.format("商品 %s 已存在于产品BOM表成品中，无法增加！<br/>",
                        partCode);
            }
            //检查原资料中是否已经存在该商品该制程该类型，不存在则添加
            if (dataOut1.locate("PartCode_;ProcCode_;BomType_", partCode, defProcCode, bomType)) {
                msg += String.format(Lang.as("商品编号 %s 已存在相应制程 %s，不用重复添加！"),
                        partCode, defProcCode);
            }

            if (!"".equals(msg)) {
                continue;
            }

            //从商品库中读取该商品信息
            var svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, DataRow.of("PartCode_", partCode));
            if (svr.isFail()) {
                sh.addMessage(svr.message());
                return;
            }

            DataSet data = svr.dataOut();
            DataRow row = new DataRow();
            row.setValue("CorpNo_", this.getCorpNo());
            row.setValue("TBNo_", tbNo);
            row.setValue("ProcCode_", defProcCode);
            row.setValue("PartCode_", partCode);
            row.setValue("BomType_", bomType);
            // New lines take the selection quantity as AssNum_, base number 1, no loss or axle
            // count, the product's unit, the default process and the chosen type.
            row.setValue("AssNum_", num);
            row.setValue("BaseNum_", 1);
            row.setValue("LoseRate_", 0);
            row.setValue("FixedLoss_", 0);
            row.setValue("AxleNum_", 0);
            row.setValue("Unit_", data.getString("Unit_"));
            row.setValue("Final_", false);
            row.setValue("AppUser_", getUserCode());
            row.setValue("AppDate_", new Datetime());
            row.setValue("UpdateUser_", getUserCode());
            row.setValue("UpdateDate_", new Datetime());
            row.setValue("newIt_", newIt);

            if (newIt == 0) { //添加到末尾的
                notItData.append().copyRecord(row);
            } else { //拿出来单独处理
                data1.append().copyRecord(row);
            }
        }

        //对newIt_进行排序
        data1.setSort("newIt_");
        while (data1.fetch()) {
            int newIt = data1.getInt("newIt_");
            // When dataOut1 reports eof, the row is numbered by its place in data1 instead of
            // shifting others.
            if (dataOut1.eof()) {
                data1.setValue("It_", data1.recNo());
                dataOut1.append().copyRecord(data1.current());
            } else {
                //把当前位置之后It顺延
                dataOut1.first();
                while (dataOut1.fetch()) {
                    if (newIt <= dataOut1.getInt("It_")) {
                        dataOut1.setValue("It_", dataOut1.getInt("It_") + 1);
                    }
                }
                //在指定位置插入指定商品
                data1.setValue("It_", newIt);
                dataOut1.append().copyRecord(data1.current());
            }
        }
        //把id为0的排到后面去
        while (notItData.fetch()) {
            notItData.setValue("It_", dataOut1.size() + 1);
            dataOut1.append().copyRecord(notItData.current());
        }
        // 修改返回数据
        var svr3 = PdmServices.TAppBOM.ModifyBOMH_L1.callLocal(this, dataOut1);

        if (svr3.isFail()) {
            sh.addMessage(svr3.message());
            return;
        }

        // With any rejection, the message lists the reasons and the result stays unset, even
        // though the save above already ran.
        if (!"".equals(msg)) {
            sh.addMessage(msg);
        } else {
            sh.addMessage(Lang.as("添加成功！"));
            sh.setResult(true);
            sh.setNum(dataOut1.size());
        }
    }

    /**
     * Replaces the material replacePart in the given BOM with the single chosen product. The new
     * product may not be one of the BOM's finished products, and its unit comes from the stock
     * product record. The line and the head are flagged ReplacePart before ModifyBOMH_L1 saves the
     * full list. replaceStuff also calls this with the multiple-BOM buffer.
     */
    private void replacePartCode(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items, String tbNo, MemoryBuffer buff) {
        //读入被替换的商品编号
        String replacePart = jspPage.getValue(buff, "replacePart");
        // Exactly one item is required; choosing two products returns at once with a message.
        if (items.size() != 1) {
            sh.addMessage(Lang.as("请您一次只选择一个商品进行替换！"));
            return;
        }

        // 载入原BOM资料
        var svr1 = PdmServices.TAppBOM.DownloadBOMH_L1.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr1.isFail()) {
            sh.addMessage(svr1.message());
            return;
        }

        DataRow headOut1 = svr1.dataOut().head();
        DataSet dataOut1 = svr1.dataOut();

        // 调用GetBOMBDetail获取带出的主件用量以及备注信息
        var svr2 = PdmServices.TAppBOM.GetBOMBDetail.callLocal(this, DataRow.of("TBNo_", tbNo));

        if (svr2.isFail()) {
            sh.addMessage(svr2.message());
            return;
        }

        DataSet dataOut2 = svr2.dataOut();
        DataSet dataIn = new DataSet();
        dataIn.appendDataSet(dataOut1);
        DataRow headIn = dataIn.head();
        headIn.copyValues(headOut1);

        String msg = "";
        String newPartCode = "";
        for (ShopRecord item : items) {
            String[] part = item.getPartCode().split("`");
            newPartCode = part[0];

            if (dataOut2.locate("PartCode_", newPartCode)) {
                msg += String.format("商品 %s 已存在于产品BOM表成品中，无法替换！<br/>",
                        newPartCode);
            }
            //原资料中存在被替换的商品，则修改
            if ("".equals(msg) && dataIn.locate("PartCode_", replacePart)) {
                //从商品库中读取该商品信息
                var svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, DataRow.of("PartCode_", newPartCode));
                if (svr.isFail()) {
                    sh.addMessage(svr.message());
                    return;
                }
                DataSet data = svr.dataOut();
                dataIn.setValue("PartCode_", newPartCode);
                dataIn.setValue("Unit_", data.getString("Unit_"));
                dataIn.setValue("UpdateDate_", new Datetime());
                dataIn.setValue("UpdateUser_", this.getUserCode());
                dataIn.setValue("ReplacePart", "true");
            }
        }

        if (!"".equals(msg)) {
            sh.addMessage(msg);
        } else {
            dataIn.head().setValue("ReplacePart", true);
            // 修改返回数据
            var svr3 = PdmServices.TAppBOM.ModifyBOMH_L1.callLocal(this, dataIn);
            if (svr3.isFail()) {
                sh.addMessage(svr3.message());
            } else {
                sh.setResult(true);
                sh.addMessage(String.format(Lang.as("商品 %s 已成功替换为商品 %s ！"), replacePart, newPartCode));
            }
        }
    }

    /**
     * Appends every component of the assembly named by the code parameter to the end of the
     * buffered BOM's material list, using the default process. Any duplicate or finished-product
     * conflict sends the user back to selectProduct with the reasons, and nothing is saved.
     */
    public IPage assemblyAppendBody() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.selectProduct")) {
            String tbNo = buff.getString("tbNo");

            // 获取生产BOM底层资料
            var svr1 = PdmServices.TAppBOM.DownloadBOMH_L1.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
            }

            DataRow headOut = svr1.dataOut().head();
            DataSet dataOut1 = svr1.dataOut();

            // 调用GetBOMBDetail获取带出的主件用量以及备注信息
            var svr2 = PdmServices.TAppBOM.GetBOMBDetail.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
            }

            DataSet dataOut2 = svr2.dataOut();
            DataSet dataIn2 = new DataSet();
            DataRow headIn = dataIn2.head();
            headIn.copyValues(headOut);
            String msg = "";
            String defProcCode = DefaultProcCode.getSetup(this);
            DataSet notItData = new DataSet();

            String code = getRequest().getParameter("code");
            var svr4 = PdmServices.SvrPartAssembly.download.callLocal(this, DataRow.of(
                    "code_", code));
            if (svr4.isFail()) {
                buff.setValue("msg", svr4.message());
                return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
            }
            DataSet dataOut = svr4.dataOut();

            while (dataOut.fetch()) {
                double num = dataOut.getDouble("ass_num_");
                String partCode = dataOut.getString("part_code_");

                if (dataOut2.locate("PartCode_", partCode)) {
                    msg += String.format("商品 %s 已存在于产品BOM表成品中，无法增加！<br/>", partCode);
                }
                // Unlike bomHL1AppendBody, this duplicate check ignores BomType_, and the new rows
                // carry no BomType_.
                if (dataOut1.locate("PartCode_;ProcCode_", partCode, defProcCode)) {
                    msg += String.format(Lang.as("商品编号 %s 已存在相应制程 %s，不用重复添加！"), partCode, defProcCode);
                }

                if (!"".equals(msg)) {
                    continue;
                }

                var svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, DataRow.of("PartCode_", partCode));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
                }
                DataSet data = svr.dataOut();
                DataRow row = new DataRow();
                row.setValue("CorpNo_", this.getCorpNo());
                row.setValue("TBNo_", tbNo);
                row.setValue("ProcCode_", defProcCode);
                row.setValue("PartCode_", partCode);
                row.setValue("AssNum_", num);
                row.setValue("Select_", dataOut.getBoolean("select_"));
                row.setValue("BaseNum_", 1);
                row.setValue("LoseRate_", 0);
                row.setValue("FixedLoss_", 0);
                row.setValue("AxleNum_", 0);
                row.setValue("Unit_", data.getString("Unit_"));
                row.setValue("Final_", false);
                row.setValue("AppUser_", getUserCode());
                row.setValue("AppDate_", new Datetime());
                row.setValue("UpdateUser_", getUserCode());
                row.setValue("UpdateDate_", new Datetime());
                // Genre_ is the assembly code from the service head, so every added line records
                // the assembly it came from; Select_ and Remark_ come from the component row.
                row.setValue("Genre_", dataOut.head().getString("code_"));
                row.setValue("Remark_", dataOut.getString("remark_"));
                row.setValue("newIt_", 0);
                notItData.append().copyRecord(row);
            }

            if (!Utils.isEmpty(msg)) {
                buff2.setValue("msg", msg);
                return new RedirectPage(this, "TFrmBOM.selectProduct");
            }

            // Lines are numbered after the current last one; with 4 existing lines, the new ones
            // get 5, 6 and so on.
            while (notItData.fetch()) {
                notItData.setValue("It_", dataOut1.size() + 1);
                dataOut1.append().copyRecord(notItData.current());
            }

            var svr3 = PdmServices.TAppBOM.ModifyBOMH_L1.callLocal(this, dataOut1);
            buff.setValue("msg", svr3.isFail() ? svr3.message() : Lang.as("添加成功"));
            return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
        }
    }

    /**
     * Lists enabled processes that match the search text, with checkboxes; form2 posts the chosen
     * ones to bomHL2AppendBody.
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
                // Each value packs the process data so bomHL2AppendBody needs no second lookup, as
                // in P01=12.5=3.0=note=D1. The code, remark and department are escaped for the
                // attribute.
                String code = escapeHtml(record.getString("Code_"));
                double procUP = record.getDouble("ProcUP_");
                double makeUP = record.getDouble("MakeUP_");
                String remark = escapeHtml(record.getString("Remark_"));
                String deptCode = escapeHtml(record.getString("DeptCode_"));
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
            if (getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, it, col1, col2);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("添加生产制程到生产制程清单"));

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Adds the checked processes to the buffered BOM's process list for the buffered BomType_.
     * Processes already present with that type are reported and skipped. Each new line is numbered
     * one past the current last line and gets the standard time summed from its work steps.
     */
    public IPage bomHL2AppendBody() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            String[] procCodes = getRequest().getParameterValues("chkProcCode");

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
            dataIn.appendDataSet(dataOut2);

            DataRow headIn = dataIn.head();
            headIn.copyValues(dataOut1.head());

            StringBuilder msg = new StringBuilder();
            for (String procCode : procCodes) {
                // arr holds the code, processing price and making price, optionally followed by
                // remark and department, in the order selectProcCode packed them.
                String[] arr = procCode.split("=");
                if (dataOut2.locate("ProcCode_;BomType_", arr[0], bomType)) {
                    msg.append(String.format(Lang.as("生产制程代码 %s 已存在，不用重复增加！"), escapeHtml(arr[0])));
                } else {
                    // Moving to the last record gives the next number: a last It_ of 4 yields 5,
                    // and an empty list yields 1.
                    dataIn.setRecNo(dataIn.size());
                    int it = dataIn.eof() ? 1 : dataIn.getInt("It_") + 1;

                    dataIn.append();
                    dataIn.setValue("ProcCode_", arr[0]);
                    dataIn.setValue("It_", it);
                    dataIn.setValue("BomType_", bomType);
                    dataIn.setValue("ProcUP_", arr[1]);
                    dataIn.setValue("MakeUP_", arr[2]);
                    // Standard time is the sum of StdHour_ over every WorkStepEntity of the
                    // process; steps of 30 and 45 give 75.
                    double total = EntityMany.open(this, WorkStepEntity.class,
                            (Consumer<SqlWhere>) where -> where.eq("ProcCode_", arr[0])).stream()
                            .mapToDouble(item -> item.getStdHour_()).sum();
                    dataIn.setValue("StandardTime_", total);

                    dataIn.setValue("Remark_", arr.length > 3 ? arr[3] : "");
                    dataIn.setValue("DeptCode_", arr.length > 4 ? arr[4] : "");
                }
            }

            ServiceSign svr3 = PdmServices.TAppBOM.ModifyBOMH_L2.callLocal(this, dataIn);
            if (svr3.isFail()) {
                buff.setValue("msg", svr3.message());
                return new RedirectPage(this, "TFrmBOM.selectProcCode");
            }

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

            // Paging also counts as a query request, so later pages repeat the same validation and
            // search.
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

                // searchBOMHL1 receives the old code as OldPartCode together with the optional
                // text filter.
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
     * Replaces the old material with the new one in each checked BOM. The new code must exist in
     * stock data, whose Unit_ becomes the new unit. Each BOM is processed even after an earlier
     * failure, and the combined message is shown on the search page.
     */
    public IPage updateBOMPart() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOM.batchUpdateBOMPart")) {
            // Both codes come from the TFrmBOM.batchUpdateBOMPart buffer where the search form
            // left them.
            String oldPartCode = jspPage.getValue(buff, "oldPartCode");
            String newPartCode = jspPage.getValue(buff, "newPartCode");
            String[] tbNos = getRequest().getParameterValues("checkBoxName");

            if (tbNos == null || tbNos.length == 0) {
                buff.setValue("msg", Lang.as("请先选择需要批次替换材料的BOM表！"));
                // submit=true makes the search page repeat its query when the user returns.
                return new RedirectPage(this, "TFrmBOM.batchUpdateBOMPart?submit=true");
            } else {
                ServiceSign svr1 = StockServices.TAppPartStock.download.callLocal(this,
                        DataRow.of("Code_", newPartCode));
                if (svr1.isFail()) {
                    buff.setValue("msg", svr1.message());
                    return new RedirectPage(this, "TFrmBOM.batchUpdateBOMPart?submit=true");
                } else {
                    if (svr1.dataOut().eof()) {
                        buff.setValue("msg",
                                String.format(Lang.as("不存在新料号 %s 这样的商品"), escapeHtml(newPartCode)));
                        return new RedirectPage(this, "TFrmBOM.batchUpdateBOMPart?submit=true");
                    } else {
                        String newUnit = svr1.dataOut().getString("Unit_");

                        StringBuilder msg = new StringBuilder();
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
     * 批次更新材料清单
     */
    public IPage batchUpdateBOMPartList() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", Lang.as("产品BOM表"));
        header.setPageTitle(Lang.as("批次更新材料清单"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("批次更新"), "javascript:BOMPartList();");
        footer.addButton(Lang.as("批次删除"), "javascript:submitForm('form2','','TFrmBOM.deleteBOMPartList');");
        footer.addButton(Lang.as("更新单位"), "javascript:submitForm('form2','','TFrmBOM.batchUpdateUnit');");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.batchUpdateBOMPartList")) {
            jspPage.addScriptFile("js/base/product/bom/TFrmBOM_modifyBOMHL1_body.js");
            jspPage.addScriptCode(html -> html.print("trCheck();"));
            // Dialog markup outside form2. Its inputs use new-prefixed names, while
            // updateBOMPartList reads the plain hidden fields procCode to remark that form2
            // declares below.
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
            // Unit filter: empty means all lines, false means lines whose units differ, and true
            // means lines whose units match.
            new OptionField(search, Lang.as("单位显示"), "UnitStatus")
                    .put("", Lang.as("全部"))
                    .put("false", Lang.as("不一致"))
                    .put("true", Lang.as("一致"));
            new DoubleField(search, Lang.as("载入笔数"), "MaxRecord_").setRequired(true);
            search.current().setValue("MaxRecord_", 500);
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            DataSet dataOut = new DataSet();
            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            if (!Utils.isEmpty(submit) || !Utils.isEmpty(pageno)) {
                ServiceSign svr = PdmServices.TAppBOM.searchBOMHL1Lsit.callLocal(this, search.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                } else {
                    dataOut = svr.dataOut();
                }
            }

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("TFrmBOM.updateBOMPartList");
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
                // Each checkbox carries the BOM number and line as TBNo`It, such as OM01`3, which
                // the batch actions split apart.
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
            DoubleField col10 = null;
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                col10 = new DoubleField(grid, Lang.as("轴数"), "AxleNum_", 3);
            }
            // Shows the new unit above the old one, separated by a border.
            AbstractField col12 = new StringField(grid, Lang.as("单位"), "Unit_", 4).createText((ds, html) -> {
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
            opera.createUrl((ds, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", ds.dataSet().recNo())));

            // 备注行
            new StringField(grid.getLine(1), "", "blank");
            new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2);
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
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
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 批次更新BOM材料清单
     */
    public IPage updateBOMPartList() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.batchUpdateBOMPartList")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先选择需要批次修改的BOM表！"));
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
            for (var item : items) {
                // Splitting at the backtick turns OM01`3 into TBNo_ OM01 and It_ 3.
                String[] arr = item.split("`");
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
            throw new RuntimeException("tbNo is null");
        }

        return new ExportExcelQueue(this, PdmServices.TAppBOM.DownloadBOMH_B).headIn("TBNo_", tbNo).export("TFrmBOM.modify",
                "TFrmBOM.exportDetail");
    }

    /**
     * 批量生成BOM
     */
    public IPage multipleBOM() throws WorkingException, TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmBOM.multipleBOM");
        UICustomPage jspPage = (UICustomPage) gather.execute();
        jspPage.addScriptFile("js/base/product/bom/TFrmBOM_modify-3.js");
        jspPage.addScriptCode(html -> html.println("initNextStep();"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.multipleBOM")) {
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

    /**
     * Creates BOMs copied from bomNo for the posted products and answers with JSON holding ok and
     * msg, plus the getDownloadBOMHL1 URL on success. The service result is stored as tbNoList for
     * batchDownloadBOMHL1.
     */
    public IPage nextStep() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.multipleBOM")) {
            JsonPage jsonPage = new JsonPage(this);
            String bomNo = buff.getString("bomNo");
            Map<String, Object> rm = new HashMap<>();
            rm.put("ok", false);
            // 从request中获取选取的商品列表
            String[] products = getRequest().getParameterValues("products");
            if (products == null || products.length == 0) {
                rm.put("msg", Lang.as("商品不允许为空！"));
                return jsonPage.setData(rm);
            }
            // 验证是否有重复的数据，如果有就跳过进行下一步
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", bomNo);
            for (var product : products) {
                // Duplicates are dropped before the call; products A, B, A give rows A and B.
                if (!dataIn.locate("PartCode_", product)) {
                    dataIn.append().setValue("PartCode_", product);
                }
            }
            String url;
            ServiceSign svr = PdmServices.TAppBOM.multipleBOM.callLocal(this, dataIn);
            if (svr.isFail()) {
                rm.put("msg", svr.message());
            } else {
                url = "TFrmBOM.getDownloadBOMHL1";
                rm.put("url", url);
                rm.put("ok", true);
                rm.put("msg", Lang.as("批量生成BOM成功！"));
            }
            // tbNoList is written after a failure too, holding whatever the failed call returned.
            buff.setValue("tbNoList", svr.dataOut().json());
            return jsonPage.setData(rm);
        }
    }

    // 批量导入BOM的插件：可替换导入页面，或为导入模板追加列
    public interface Plugin_TFrmBOM_batchImportBom extends Plugin {
        IPage batchImportBom_getPage(TFrmBOM form);

        void batchImportBom_addCol(ImportExcel imp);
    }

    /**
     * Shows the source BOM's material lines. Each line's difference link opens batchDownloadBOMHL1
     * for that It_ across the generated BOMs.
     */
    public IPage getDownloadBOMHL1() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", Lang.as("产品BOM表"));
        header.setPageTitle(Lang.as("材料清单"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.multipleBOM")) {
            String tbNo = jspPage.getValue(buff, "bomNo");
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
            col3.getEditor().setOnUpdate("onGridEdit()");
            DoubleField col4 = new DoubleField(grid, Lang.as("底数"), "BaseNum_", 4);
            col4.getEditor().setOnUpdate("onGridEdit()");
            DoubleField col5 = new DoubleField(grid, Lang.as("损耗率"), "LoseRate_", 4);
            col5.getEditor().setOnUpdate("onGridEdit()");
            DoubleField col7 = new DoubleField(grid, Lang.as("固定损耗"), "FixedLoss_", 4);
            col7.getEditor().setOnUpdate("onGridEdit()");
            DoubleField col8 = null;
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                col8 = new DoubleField(grid, Lang.as("轴数"), "AxleNum_");
                col8.getEditor().setOnUpdate("onGridEdit()");
            }
            OperaField opera = new OperaField(grid);
            opera.setValue(Lang.as("差异"));
            opera.setShortName("");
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

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows one source line across all BOMs created by nextStep, for in-place edits saved by
     * batchSaveData or a replacement through selectStuff.
     */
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
        footer.addButton(Lang.as("保存"), "javascript:updateData('TFrmBOM.batchSaveData')");

        // 脚本文件
        jspPage.addScriptFile("js/modifyDocument-7.js");
        jspPage.addScriptFile("js/base/product/bom/TFrmBOM_modify-3.js");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.multipleBOM")) {
            String oldIt = jspPage.getValue(buff, "it");
            if ("".equals(oldIt)) {
                jspPage.setMessage(Lang.as("商品编号不允许为空！"));
                return jspPage;
            }

            // 表头
            DataSet tbNoList = new DataSet();
            // The generated numbers stored by nextStep become the request dataset, with the chosen
            // It_ placed in its head.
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
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Opens the product selection for replacing a material in one generated BOM. replacePart and
     * replacetbNo are read through getValue with the TFrmBOM.multipleBOM buffer that replaceStuff
     * reads.
     */
    public IPage selectStuff() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmBOM.selectStuff");
        UICustomPage jspPage = (UICustomPage) gather.execute();

        // 解析按扭url上传递的参数
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.multipleBOM")) {
            jspPage.getValue(buff, "replacePart");
            jspPage.getValue(buff, "replacetbNo");
        }

        jspPage.addScriptFile("js/base/product/bom/TFrmBOM_modify-3.js");
        jspPage.addScriptCode(html -> html.println("initReplaceStuff();"));
        return jspPage;
    }

    /**
     * Replaces the buffered material in the buffered generated BOM with the selected product by
     * reusing replacePartCode, then answers with JSON. The return URL is added only on success.
     */
    public IPage replaceStuff() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.multipleBOM")) {
            // 获取选择的单头选择商品返回的参数
            String partCode = getRequest().getParameter("products");

            Map<String, Object> rm = new HashMap<>();
            rm.put("ok", false);

            // 修改品号
            JspPageDialog dialog = new JspPageDialog(this);
            ShoppingHandle sh = new ShoppingHandle();
            List<ShopRecord> items = new ArrayList<>();
            // The quantity 0.0 is not read by replacePartCode, which uses only the code.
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

    /**
     * Saves head fields posted as JSON by the material list's Save button: they are copied over
     * the downloaded head, which is then saved with ModifyBOMH_B.
     */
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

            DataSet dataOut = headSvr.dataOut();
            dataOut.head().copyValues(dataSet.head());

            // UpdatePartLevel_ is taken from hasValue on the posted head rather than from the
            // posted value itself.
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

    /**
     * Saves the edited rows of batchDownloadBOMHL1 through batchModifyBOMH_L1. Only the number,
     * line, the editable quantities and the remark are copied.
     */
    public IPage batchSaveData() {
        ResultMessage rm = new ResultMessage();
        // 获取表头
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        DataSet headIn = new DataSet();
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

    /**
     * Streams a BOM PDF. When the detail call succeeds, TranBOMReport renders it; otherwise
     * ExportPdf writes the service message as the PDF. Returns null because the response is
     * written directly.
     */
    public IPage exportPdf() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");

        LocalService svr = new LocalService(this, PdmServices.TAppRptBomDetail.GetBOMReportDetail.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBOMReport export = new TranBOMReport(this, getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        return null;
    }

    /**
     * Queues the list export; execute's link supplies the service and exportKey that identify the
     * query.
     */
    public IPage batchExportBom() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmBOM", "TFrmBOM.batchExportBom");
    }

    /**
     * Batch BOM import. The first plugin that returns a page replaces this page entirely.
     * Otherwise the standard upload form is used, plugins may add template columns, and each
     * uploaded record is imported through bomExcelAppend.
     */
    public IPage batchImportBom() throws IllegalArgumentException, SecurityException {

        List<Plugin_TFrmBOM_batchImportBom> plugins = PluginFactory.getPlugins(this,
                Plugin_TFrmBOM_batchImportBom.class);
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
            // Each plugin may add template columns before the template is exported or the file is
            // read.
            plugins.forEach(item -> item.batchImportBom_addCol(imp));

            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            } else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();
                if (dataSet.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    while (dataSet.fetch()) {
                        DataSet data = imp.readFileData(dataSet.current());
                        // 把excel数据append到form
                        bomExcelAppend(data, form);
                    }
                }
            }
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Lists products without a BOM for the given filters. The query runs on every visit with the
     * form values and the split class path, and the buffer is closed in finally.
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
            // The default limit is 500 records, replaced by any submitted value.
            form.current().setValue(fdMaxRecord.getField(), 500);
            new ButtonField(form.getButtons(), Lang.as("查询"), "submit","search");

            form.readAll();

            // 分解商品类别
            var partClass = fdPartClass.getString().split("->");

            // 数据查询操作
            var svr = new LocalService(this, PdmServices.TAppBOM.searchNoBOM.id());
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
            // The class column joins the non-empty levels with '-'; A, B and an empty third level
            // give A-B.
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

            DoubleField col7 = new DoubleField(grid, Lang.as("待出货量"), "OrdNum_");

            // 导出excel表格
            var section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName(Lang.as("导出到Excel"));
            url.setSite("TFrmBOM.export");
            // The export link carries this service and key, and the export action queues it under
            // TFrmBOM.searchNoBOM.
            url.putParam("service", svr.service());
            url.putParam("exportKey", svr.getExportKey());

            // 手机版调整表格布局
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col4);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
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
     * Same as searchNoBOM but through searchNoBOMByNotFinishOD, without the order-number and
     * pending-quantity filters and without the pending quantity column.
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
     * Export target for the no-BOM pages' links.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmBOM.searchNoBOM", "TFrmBOM.searchNoBOM");
    }

    /**
     * Detail export of the list, with DownloadBOMH_L1 set as the download service for each
     * document.
     */
    public IPage batchExportBomDetail() throws WorkingException {
        return new ExportExcelQueue(this)
                .setDownloadService(PdmServices.TAppBOM.DownloadBOMH_L1)
                .export("TFrmBOM.searchNoBOM", "TFrmBOM.batchExportBomDetail");
    }

    public IPage exportSearchBooms() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmBOM.searchBooms", "TFrmBOM.searchBooms");
    }

    /**
     * Imports one set of rows through batchImportBom; a failure throws a RuntimeException, which
     * batchImportBom shows. The created numbers arrive comma-separated in TBNos and become modify
     * links; A,B gives links A，B once the last separator is dropped.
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
            tmp = str.toString().substring(0, str.toString().length() - 1);
        }
        new UIText(form).setText(String.format("<p>BOM导入完成，单号：<br/>%s</p>", tmp));
    }

    // 批次增加BOM材料
    public IPage batchAppendBOMPartList() {

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", Lang.as("产品BOM表"));
        header.setPageTitle(Lang.as("批次增加材料"));

        // footer
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("增加材料"), "javascript:BOMPartList(true);");
        footer.addButton(Lang.as("增加制程"), "javascript:BOMProcList();");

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
            if (!Utils.isEmpty(submit) || !Utils.isEmpty(pageno)) {
                // The query is refused when both class and product are empty.
                if ("".equals(fdPartClass.getString()) && "".equals(products.getString())) {
                    jspPage.setMessage(Lang.as("查询条件不能全部为空！"));
                    return jspPage;
                }
                ServiceSign svr = PdmServices.TAppBOM.searchAppendBOMB.callLocal(this, search.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                dataOut = svr.dataOut();
            }

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.addHidden("partCode", "");
            form2.addHidden("procCode", "");
            form2.addHidden("assNum", "");
            form2.addHidden("baseNum", "");
            form2.addHidden("loseRate", "");
            form2.addHidden("fixedLoss", "");
            form2.addHidden("axleNum", "");
            form2.addHidden("remark", "");
            form2.addHidden("procUP", "");
            form2.addHidden("makeUP", "");

            DataGrid grid = jspPage.createGrid(form2, dataOut);
            // 選擇欄位
            AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            fdSelect.createText(((record, html) -> {
                String tbNo = record.getString("TBNo_");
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
            if (getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, it, col4);
                grid.addLine().addItem(col1, col2).setTable(true);
            }
            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("批次增加BOM材料清单，查询需要增加材料的成品"));
            section1.addLine(Lang.as("选择需要增加材料的BOM表，批次增加"));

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
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.batchAppendBOMPartList")) {
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先选择需要增加材料的BOM表！"));
                return new RedirectPage(this, TFrmBOM.class.getSimpleName() + ".batchAppendBOMPartList").put("submit", "true");
            }

            String partCode = this.getRequest().getParameter("partCode");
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
            if (Utils.isEmpty(procCode)) {
                buff.setValue("msg", Lang.as("制程不能为空！"));
                return new RedirectPage(this, TFrmBOM.class.getSimpleName() + ".batchAppendBOMPartList").put("submit", "true");
            }

            String procUP = this.getRequest().getParameter("procUP");
            String makeUP = this.getRequest().getParameter("makeUP");
            String remark = this.getRequest().getParameter("remark");

            DataSet dataSet = new DataSet();
            dataSet.head().setValue("ProcCode_", procCode);
            dataSet.head().setValue("ProcUP_", procUP);
            dataSet.head().setValue("MakeUP_", makeUP);
            dataSet.head().setValue("Remark_", remark);
            for (String item : items) {
                dataSet.append();
                dataSet.setValue("TBNo_", item);
            }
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

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.materialCal")) {
            // 查詢
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmBOM.materialCal");
            new StringField(search, Lang.as("制造工艺代码"), "code_");
            new StringField(search, Lang.as("制造工艺名称"), "name_");
            OptionField optionField = new OptionField(search, Lang.as("制造工艺类型"), "type_");
            optionField.put("", Lang.as("全部"));
            optionField.copyValues(MaterialCalculate.ProductTypeEnum.values());
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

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

    /**
     * Adds a formula when opera is posted. On success, the returned code_ is shown and the form is
     * cleared for the next entry.
     */
    public IPage appendFormula() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", Lang.as("产品BOM表"));
        header.addLeftMenu("TFrmBOM.materialCal", Lang.as("材料用量计算维护（定制）"));
        header.setPageTitle(Lang.as("新增材料用量计算公式"));

        UIFormVertical form = new UIFormVertical(jspPage.getContent());
        form.setAction("TFrmBOM.appendFormula");
        form.setId("append");

        // 表单底部栏
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:" +
                String.format("submitForm('%s')", form.getId()));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("制造工艺代码是唯一的，请勿填写重复的代码。"));
        section.addLine(Lang.as("制造工艺名称 + 工艺类型是唯一的，请勿填写重复的类型名称。"));
        section.addLine(Lang.as("计算公式规则：L代表长，W代表宽，H代表高。"));
        section.addLine("例如：(长 + 宽) x 2 ÷ 1.2 => (L + W) * 2 / 1.2 ");

        StringField pdField = new StringField(form, Lang.as("制造工艺代码"), "code_");
        pdField.setPlaceholder(Lang.as("若为空，系统将自动生成"));

        AbstractField nameField = new StringField(form, Lang.as("制造工艺名称"), "name_").setPlaceholder(Lang.as("制程名称不允许为空"));
        nameField.setRequired(true);

        OptionField typeField = new OptionField(form, Lang.as("制造工艺类型"), "type_");
        typeField.setRequired(true);
        typeField.copyValues(MaterialCalculate.ProductTypeEnum.values());

        StringField fmField = new StringField(form, Lang.as("计算公式"), "formula_");
        fmField.setRequired(true);
        fmField.setPlaceholder(Lang.as("计算公式不允许为空"));

        form.readAll();

        String submit = getRequest().getParameter("opera");
        if (submit != null && !"".equals(submit)) {
            ServiceSign svr = PdmServices.TAppBOM.appendFormula.callLocal(this, form.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            jspPage.setMessage(String.format(Lang.as("计算公式【%s】添加成功！"), dataOut.getString("code_")));
            form.current().clear();
        }
        return jspPage;
    }

    /**
     * Edits the formula whose UID_ comes from the request or buffer; a missing UID_ sends the user
     * back to materialCal. The form starts from the stored record, and readAll overlays submitted
     * values. A successful save redirects here with a message.
     */
    public IPage modifyFormula() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", Lang.as("产品BOM表"));
        header.addLeftMenu("TFrmBOM.materialCal", Lang.as("材料用量计算维护（定制）"));
        header.setPageTitle(Lang.as("修改材料用量计算公式"));

        // 表单工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("制造工艺代码是唯一的，请勿填写重复的代码，若不填则系统自动生成"));
        section.addLine(Lang.as("制造工艺名称 + 工艺类型是唯一的，请勿填写重复的类型名称。"));
        section.addLine(Lang.as("计算公式规则：L代表长，W代表宽，H代表高。"));
        section.addLine("例如：(长 + 宽) x 2 ÷ 1.2 => (L + W) * 2 / 1.2 ");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.modifyFormula");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.materialCal")) {
            String uid = jspPage.getValue(buff, "UID_");
            if (Utils.isEmpty(uid)) {
                buff1.setValue("msg", Lang.as("缓存失效，请刷新页面！"));
                return new RedirectPage(this, "TFrmBOM.materialCal");
            }

            // elseThrow raises the service error instead of showing it on the page.
            DataSet dataOut = PdmServices.TAppBOM.searchMaterialCal.callLocal(this, DataRow.of("UID_", uid)).elseThrow();

            UIFormVertical form = new UIFormVertical(jspPage.getContent());
            form.setAction("TFrmBOM.modifyFormula");
            form.setId("modify");
            form.current().copyValues(dataOut.current());

            // 表单底部栏
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), "javascript:" +
                    String.format("submitForm('%s')", form.getId()));

            // 表单工具栏
            UISheetUrl section1 = new UISheetUrl(toolbar);
            UrlRecord url1 = section1.addUrl();
            url1.setName(Lang.as("删除计算公式"));
            url1.setSite("TFrmBOM.deleteFormula");

            StringField pdField = new StringField(form, Lang.as("制造工艺代码"), "code_");
            pdField.setRequired(true);

            new StringField(form, Lang.as("制造工艺名称"), "name_");

            OptionField typeField = new OptionField(form, Lang.as("制造工艺类型"), "type_");
            typeField.setRequired(true);
            typeField.copyValues(MaterialCalculate.ProductTypeEnum.values());

            StringField fmField = new StringField(form, Lang.as("计算公式"), "formula_");
            fmField.setRequired(true);

            form.readAll();

            String submit = getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                // UID_ is taken from the stored record before saving.
                form.current().setValue("UID_", dataOut.getInt("UID_"));
                ServiceSign svr = PdmServices.TAppBOM.modifyFormula.callLocal(this, form.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet data = svr.dataOut();
                buff.setValue("msg", Lang.as("修改成功"));
                buff.setValue("UID_", data.getString("UID_"));
                return new RedirectPage(this, "TFrmBOM.modifyFormula");
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Deletes the formula with the buffered UID_. A failure returns to modifyFormula with the
     * message; success goes to materialCal.
     */
    public IPage deleteFormula() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.modifyFormula");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.materialCal")) {
            String uid = jspPage.getValue(buff, "UID_");
            if (Utils.isEmpty(uid)) {
                jspPage.setMessage(Lang.as("制造工艺代码不允许为空"));
                return jspPage;
            }

            ServiceSign svr = PdmServices.TAppBOM.deleteFormula.callLocal(this, DataRow.of("UID_", uid));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmBOM.modifyFormula");
            }
            buff1.setValue("msg", Lang.as("删除成功"));
        }
        return new RedirectPage(this, "TFrmBOM.materialCal");
    }

    // 送打印队列
    public IPage sendPrint2() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.modify")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmBOM.modify?tbNo=%s", tbNo);

            String printClassName = getRequest().getParameter("printClassName");
            if (Utils.isEmpty(printClassName)) {
                buff1.setValue("msg", Lang.as("打印类别为空，请重新点击对应的打印链接进行打印"));
                return new RedirectPage(this, url);
            }

            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", printClassName);
            buff.setValue("tb", TBType.OM.name());
            buff.setValue("tableName", "BOMH");
            buff.setValue("lastUrl", url);

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The print class name itself becomes a key with an empty value; TRptTranBOM3 gives
            // "TRptTranBOM3":"".
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("tbNo", tbNo);
            params.put("status", status);
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    // 送打印队列
    public IPage sendPrint3() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint")) {
            String code = getRequest().getParameter("code");
            buff.setValue("tbNo", code);
            buff.setValue("printClassName", "TRptTranBOM4");
            buff.setValue("lastUrl", "TFrmBOM.searchBooms");
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Submits a workflow sign decision. A refusal (isAgree 0) needs a remark, and an empty or
     * literal "null" number returns to the list. With electronic signatures on, reuse needs a
     * duration and approval needs a signature. Success flags work_flow_ in the modify buffer and
     * reopens the document.
     */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.modify");
             MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");

            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, String.format("TFrmBOM.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            if (Utils.isEmpty(tbNo) || "null".equals(tbNo)) {
                buffS.setValue("msg", Lang.as("单据编号为空，无法执行此操作，请重新点击单号进入"));
                return new RedirectPage(this, "TFrmBOM");
            }

            DataSet dataIn = new DataSet();
            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);

            // 启用工作流电子签名服务
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("TFrmBOM.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }

                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("TFrmBOM.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }

                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            // The check call receives the decision in the head and the document line in one body
            // row.
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmBOM.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "TFrmBOM.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Shows the workflow record for the TBNo parameter in a page with its header hidden; an empty
     * head means there is no record.
     */
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        jspPage.addScriptCode(html -> html.print("$('header').hide();"));
        String tbNo = getRequest().getParameter("TBNo");
        if (tbNo != null && !"".equals(tbNo)) {
            ServiceSign svr = TradeServices.SvrMyWorkFlow.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataRow cdsTranH = svr.dataOut().head();
            if (cdsTranH.size() == 0) {
                jspPage.setMessage(Lang.as("暂无签核记录"));
                return jspPage;
            }

            UISheetLine section = new UISheetLine(jspPage.getContent());
            section.setCaption(Lang.as("签核信息"));

            UIComponent line1 = new UIComponent(section);
            new UIText(line1).setText(String.format(Lang.as("单据编号：%s"), encodeHtml(tbNo)));

            UIComponent line2 = new UIComponent(section);
            new UIText(line2).setText(String.format("%s", encodeHtml(cdsTranH.getString("Subject_"))));

            UIComponent line3 = new UIComponent(section);
            new UIText(line3).setText(String.format(Lang.as("备注：%s"), encodeHtml(cdsTranH.getString("Remark_"))));

            UIComponent line4 = new UIComponent(section);
            new UIText(line4).setText("<hr>" + Lang.as("签核记录："));
            new UIText(line4).setText(cdsTranH.getString("Remark"));
            new UIText(line4).setText("<hr>");
            return jspPage;
        } else {
            jspPage.setMessage(Lang.as("调用错误，必须传入单据编号！"));
            return jspPage;
        }
    }

    /**
     * Escapes like escapeHtml but keeps null as null. Ampersands are replaced first so the
     * entities added afterwards stay intact: a<b becomes a&lt;b, while replacing & last would give
     * a&amp;lt;b.
     */
    private static String encodeHtml(String text) {
        if (text == null)
            return null;
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    // 所需buff： tbNo 单据编号
    public IPage materialReplace() {
        // Lists the material replacements of one BOM, with links to modifyMaterialReplace; Add
        // starts appendStep1 with the number.
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.setPageTitle(Lang.as("替换料维护"));
        header.addLeftMenu("TFrmBOM.downloadBOMHL1", Lang.as("查看材料使用清单"));

        var footer = jspPage.getFooter();
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.materialReplace")) {
            var tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                return jspPage.setMessage(Lang.as("缓存出错，找不到单据编号"));
            }
            footer.addButton(Lang.as("增加"), String.format("%s.appendStep1?tbNo=%s", TFrmBOM.class.getSimpleName(), tbNo));

            var svr = PdmServices.SvrMaterialReplace.search.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            var dataOut = svr.dataOut();

            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var itField = new ItField(grid);
            var col1 = new StringField(grid, Lang.as("材料料号"), "part_code_", 6);
            var col2 = new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
            var col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            var col3 = new StringField(grid, Lang.as("替换材料料号"), "repart_code_", 6);
            var col4 = new DescSpecField(grid, Lang.as("品名规格"), "reDescSpec", "repart_code_");
            col4.setDescField("ReDesc_");
            col4.setSpecField("ReSpec_");
            var col6 = new StringField(grid, Lang.as("单位"), "ReUnit_", 3);
            var col7 = new StringField(grid, Lang.as("备注"), "remark_", 8);
            var col8 = new BooleanField(grid, Lang.as("状态"), "enable_", 2).setBooleanText(Lang.as("启用"), Lang.as("停用"));
            var col9 = new OperaField(grid).setShortName("").setValue(Lang.as("内容")).createUrl((ds, url) -> url.setSite("TFrmBOM.modifyMaterialReplace").putParam("uid", ds.getString("UID_")));

            var msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            if (isPhone()) {
                grid.addLine().addItem(itField, col9).setTable(true);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col5, col3).setTable(true);
                grid.addLine().addItem(col4, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * First step of adding a replacement. It lists the BOM's material lines with stock, optionally
     * filtered by product, and passes the chosen code to appendStep2.
     */
    public IPage appendStep1() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.setPageTitle(Lang.as("选择BOM表材料"));
        header.addLeftMenu("TFrmBOM.materialReplace", Lang.as("替换料维护"));

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.appendStep1")) {
            var tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                return jspPage.setMessage(Lang.as("缓存出错，找不到单据编号"));
            }

            var search = jspPage.createSearch(buff);
            new StringField(search, Lang.as("商品搜索"), "PartCode_");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            var svr = PdmServices.TAppBOM.DownloadBOMH_L1.callLocal(this, DataRow.of("TBNo_", tbNo, "PartCode_", search.current().getString("PartCode_")));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            var dataOut = svr.dataOut();

            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var itField = new ItField(grid);
            var col1 = new StringField(grid, Lang.as("商品料号"), "PartCode_", 6);
            var col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            var col4 = new DoubleField(grid, Lang.as("库存量"), "CurStock_");
            var col3 = new OperaField(grid).setShortName("").setValue(Lang.as("选择")).createUrl((ds, url) ->
                    url.setSite("TFrmBOM.appendStep2").putParam("tbNo", tbNo).putParam("code", ds.getString("PartCode_")));

            if (isPhone()) {
                grid.addLine().addItem(itField, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4);
            }
        }
        return jspPage;
    }

    /**
     * Prepares SelectProduct_byPage to return to appendMaterialReplace, stores the number and
     * original code for that action, and then opens the selector.
     */
    public IPage appendStep2() {
        // 向SelectProduct_byPage传递信息
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectProduct_byPage")) {
            buff.setValue("selectTarget", "TFrmBOM.appendMaterialReplace");
            buff.setValue("selectTitle", Lang.as("选择替换商品"));
            buff.setValue("proirPage", "TFrmBOM.appendStep1");
        }
        // 向自身传递信息
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.appendMaterialReplace")) {
            buff.setValue("tbNo",  getRequest().getParameter("tbNo"));
            buff.setValue("code",  getRequest().getParameter("code"));
        }
        return new RedirectPage(this, "SelectProduct_byPage");
    }

    // 所需buff：tbNo 单据编号，code 材料料号
    // 所需parameter：partCode 替换料料号
    public IPage appendMaterialReplace() {
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.appendMaterialReplace");
             var buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectProduct_byPage");
             var buff3 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modifyMaterialReplace")) {
            var tbNo = buff.getString("tbNo");
            var partCode = buff.getString("code");
            // partCode is the replacement chosen in the selector; the original code comes from the
            // buffer that appendStep2 filled.
            var rePartCode = getRequest().getParameter("partCode");

            var svr = PdmServices.SvrMaterialReplace.append.callLocal(this, DataRow.of("tb_no_", tbNo, "part_code_", partCode, "repart_code_", rePartCode));
            if (svr.isFail()) {
                buff2.setValue("msg", svr.message());
                return new RedirectPage(this, "SelectProduct_byPage");
            }
            var headOut = svr.dataOut().head();
            buff3.setValue("msg", Lang.as("新增成功"));
            // The selector's buffer is cleared only on success, so after a failure the selector
            // shows the message.
            buff2.clear();
            return new RedirectPage(this, String.format("%s?uid=%s", "TFrmBOM.modifyMaterialReplace", headOut.getString("UID_")));
        }
    }

    // 所需参数 uid
    public IPage modifyMaterialReplace() {
        // Edits one replacement by uid. readAll returns a non-empty value only on submit; the form
        // is then saved through modify and the page redirects back here with a message.
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.setPageTitle(Lang.as("修改"));
        header.addLeftMenu("TFrmBOM.materialReplace", Lang.as("替换料维护"));

        var footer = jspPage.getFooter();
        var toolBar = jspPage.getToolBar();

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modifyMaterialReplace")) {
            var uid = jspPage.getValue(buff, "uid");
            if (Utils.isEmpty(uid)) {
                return jspPage.setMessage(Lang.as("缓存出错，找不到uid"));
            }

            var svr = PdmServices.SvrMaterialReplace.download.callLocal(this, DataRow.of("UID_", uid));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            var headOut = svr.dataOut().head();

            var section = new UISheetHelp(toolBar);
            section.addLine(Lang.as("建档人员：%s"), headOut.getString("create_name_"));
            section.addLine(Lang.as("建档日期：%s"), headOut.getString("create_time_"));
            section.addLine(Lang.as("更新人员：%s"), headOut.getString("update_name_"));
            section.addLine(Lang.as("更新日期：%s"), headOut.getString("update_time_"));

            var form = jspPage.createForm();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form.getId()));
            form.setRecord(headOut);
            new StringField(form, "", "UID_").setHidden(true);
            new StringField(form, Lang.as("单据编号"), "tb_no_").setReadonly(true);
            var fdPartCode = new CodeNameField(form, Lang.as("材料名称"), "part_code_");
            fdPartCode.setDialog(DialogConfig.showProductDialog()).setReadonly(true);
            fdPartCode.setNameField("part_name_");
            var fdRePartCode = new CodeNameField(form, Lang.as("替换材料名称"), "repart_code_");
            fdRePartCode.setDialog(DialogConfig.showProductDialog()).setReadonly(true);
            fdRePartCode.setNameField("repart_name_");
            new StringField(form, Lang.as("备注"), "remark_");
            new BooleanField(form, Lang.as("启用否"), "enable_");

            if (!Utils.isEmpty(form.readAll())) {
                var svr2 = PdmServices.SvrMaterialReplace.modify.callLocal(this, form.current());
                if (svr2.isFail()) {
                    return jspPage.setMessage(svr2.message());
                }
                buff.setValue("msg", Lang.as("修改成功"));
                return new RedirectPage(this, "TFrmBOM.modifyMaterialReplace");
            } else {
                var msg = buff.getString("msg");
                if (!Utils.isEmpty(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    /**
     * Refreshes the units of the checked material lines through batchUpdateUnit, using the same
     * TBNo`It values as the other batch actions.
     */
    public IPage batchUpdateUnit() {
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.batchUpdateBOMPartList")) {
            var items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先选择需要批次更新的BOM表！"));
                return new RedirectPage(this, "TFrmBOM.batchUpdateBOMPartList").put("submit", "true");
            }

            DataSet dataSet = new DataSet();
            for (var item : items) {
                var arr = item.split("`");
                dataSet.append().setValue("TBNo_", arr[0]).setValue("It_", arr[1]);
            }

            var svr1 = PdmServices.TAppBOM.batchUpdateUnit.callLocal(this, dataSet);
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
            } else {
                buff.setValue("msg", Lang.as("更新成功！"));
            }
        }
        return new RedirectPage(this, "TFrmBOM.batchUpdateBOMPartList").put("submit", "true");
    }

    //BOM表比较
    public IPage compareToBOM() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.setPageTitle(Lang.as("BOM表对比"));
        header.addLeftMenu(TFrmBOM.class.getSimpleName(), Lang.as("产品BOM表"));

        var toolBar = jspPage.getToolBar();
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.compareToBOM")) {
            var search = jspPage.createSearch(buff);
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            map.put("0", Lang.as("BOM差异对比表"));
            map.put("1", Lang.as("B料品无此项"));
            map.put("2", Lang.as("A料品无此项"));
            map.put("3", Lang.as("料品A-BOM展开"));
            map.put("4", Lang.as("料品B-BOM展开"));
            search.addTabs(map);
            var typeValue = jspPage.getValue(buff, "searchTab");
            // A missing tab defaults to 0.
            search.current().setValue("searchTab", Utils.isEmpty(typeValue) ? "0" : typeValue);
            var type = search.current().getInt("searchTab");

            var fdPartCode1 = new CodeNameField(search, Lang.as("商品A"), "partCode1");
            fdPartCode1.setDialog(DialogConfig.showProductDialog());
            var fdPartCode2 = new CodeNameField(search, Lang.as("商品B"), "partCode2");
            fdPartCode2.setDialog(DialogConfig.showProductDialog());
            new OptionField(search, Lang.as("展开阶次"), "type")
                    .put("1", Lang.as("仅展开到下阶")).put("2", Lang.as("对比到底阶"));
            new BooleanField(search, Lang.as("过滤相同结果"), "filterTheSame");
            search.current().setValue("filterTheSame", true);

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            var submit = search.readAll();

            DataSet dataOut = new DataSet();
            if (submit != null) {
                // filterTheSame is normalised to a boolean before the call.
                search.current().setValue("filterTheSame", search.current().getBoolean("filterTheSame"));
                var svr = PdmServices.TAppBOM.compareToBOM.callLocal(this, search.current());
                if (svr.isFail()) {
                    return jspPage.setMessage(svr.message());
                }
                dataOut = svr.dataOut();
            }

            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var itField = new ItField(grid);

            if (type == 0) {
                var col1 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);
                var col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                var col3 = new StringField(grid, Lang.as("制程"), "ProcName_", 5);
                var col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                var col5 = new DoubleField(grid, Lang.as("A产品用量"), "AssNum1_");
                var col6 = new DoubleField(grid, Lang.as("B产品用量"), "AssNum2_");
                var col7 = new RadioField(grid, Lang.as("比较结果"), "Result_", 5);
                col7.add(SvrBOMCompareToBOM.ResultType.values());
                var col8 = new RadioField(grid, Lang.as("商品来源"), "PartSource_", 4);
                col8.add(PartinfoEntity.PartSourceEnum.values());
                if (isPhone()) {
                    grid.addLine().addItem(itField, col1);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8).setTable(true);
                }
            } else {
                var col1 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);
                var col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                var col3 = new StringField(grid, Lang.as("制程"), "ProcName_", 5);
                var col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                var col5 = new DoubleField(grid, Lang.as("产品用量"), type == 1 || type == 3 ? "AssNum1_" : "AssNum2_");
                var col6 = new RadioField(grid, Lang.as("商品来源"), "PartSource_", 4);
                col6.add(PartinfoEntity.PartSourceEnum.values());
                if (isPhone()) {
                    grid.addLine().addItem(itField, col1);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6).setTable(true);
                }
            }

            if (submit != null) {
                var section = new UISheetHelp(toolBar);
                section.setCaption(Lang.as("操作说明"));
                section.addLine(Lang.as("A料号：%s"), search.current().getString("partCode1"));
                section.addLine(Lang.as("B料号：%s"), search.current().getString("partCode2"));
            }
        }
        return jspPage;
    }

    /**
     * Saves a process line and its cost detail rows posted as JSON: the head holds the line
     * fields, and the rows hold detail rows keyed by it_. The line is checked and saved first,
     * then every posted detail row must exist. Errors print a ResultMessage and return null;
     * success returns it as a JsonPage.
     */
    public IPage saveProcessData() throws IOException {
        ResultMessage rm = new ResultMessage();
        // 获取表体数据
        var val = getRequest().getParameter("data");
        // 读取表体数据
        DataSet dataSet = new DataSet();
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
            if (it != newIt) {
                if (dataOut.locate("It_", newIt)) {
                    rm.setMessage(Lang.as("此单序已存在，无法保存！"));
                    getResponse().getWriter().print(rm);
                    return null;
                }
            }
            // 更新单头数据
            if (dataOut.locate("It_", it)) {
                // The posted head overwrites the located original line.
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
            var fields = new String[]{"name_", "type_", "ori_up_", "remark_"};
            while (dataSet.fetch()) {
                // Every posted detail row must match an existing it_; the process line above is
                // already saved when this check fails.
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
            buff.close();
        }
        return new JsonPage(this).setData(rm);
    }

    /**
     * Deletes one cost detail row by it_ for the buffered number and process, then saves the rest
     * without renumbering. The answer is always written as a ResultMessage.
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
     * Appends an empty cost detail row numbered after the current rows (three rows give it_ 4),
     * then returns to modifyBOMHL2Body with the result.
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
     * Creates a BOM head for partCode, adds that product to it, then opens its material list. tbNo
     * and selectTag BOM are set and the buffer is posted before appendBody, so the buffer
     * appendBody opens on the same key can read them.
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
     * Lets users change the issuing process of checked material lines. A type column appears when
     * any line has a BomType_. The dialog form and form2 both post to batchProc.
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
            if (!dataOut.eof()) {
                while (dataOut.fetch()) {
                    if (!Utils.isEmpty(dataOut.getString("BomType_"))) {
                        showType = true;
                        // 将bom类型转换
                        String bomType = dataOut.getString("BomType_");
                        // EBOM shows as 标准BOM; any other non-empty type shows as 生产BOM.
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
            form2.addHidden("procCode", "");
            form2.setId("form2");
            // Desc：表体数据
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            CustomField select = new CustomField(grid, Lang.as("选择"), 2);
            select.setShortName("").setAlign("center").createText((dataSet, output) -> {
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
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, select);
                if (col1 != null) {
                    grid.addLine().addItem(col1, col2).setTable(true);
                } else {
                    grid.addLine().addItem(col2).setTable(true);
                }
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
                grid.addLine().addItem(col11, col12).setTable(true);
                grid.addLine().addItem(col13, col14).setTable(true);
                grid.addLine().addItem(col15, col16).setTable(true);
            }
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
     * Validates the number, the new process and at least one checked line, then calls
     * updateBatchProc directly with one it_ row per line. An exception's message becomes the
     * result shown after the redirect.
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
            for (String it : its) {
                // createDataRow adds one body row per checked line.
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
     * Delegates to the base form's callDefault.
     */
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
