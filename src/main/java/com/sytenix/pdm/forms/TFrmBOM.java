package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.ProduceModeSelect;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.PdmServices;

@Webform(module = "TMake", name = "产品BOM表", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope("prototype")
public class TFrmBOM extends CustomForm implements ShoppingForm {


    /**
     * Extension points that plugins implement to add footer buttons, search fields, toolbar links
     * and a row selector to this page. Desktop uses execute_getCheckBox and phone uses
     * execute_getCheckBox_phone.
     */
    public interface Plugin_TFrmBOM_execute extends Plugin {
        void execute_addFooter(UIFooter footer);

        AbstractField execute_getCheckBox(DataGrid grid);

        void execute_addSheetUrl(IHandle handle, UISheetUrl section);

        void execute_addSearchColumn(VuiForm search, SsrFormStyleDefault style);

        void execute_getCheckBox_phone(DataSet dataSet, VuiBlock2101 block, SsrBlockStyleDefault style);
    }

    @Autowired
    private ImageConfig imageConfig;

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
        // The "增加单据" button appears only for users who may append under the same permission that
        // guards the form.
        PassportRecord ps = new PassportRecord(this, "make.base.data");
        if (ps.isAppend()) {
            footer.addButton(Lang.as("增加单据"), "TFrmBOM.appendHead");
        }

        // This list is fetched once and reused for footer buttons, search fields and toolbar
        // links. An empty list simply adds nothing.
        List<Plugin_TFrmBOM_execute> pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmBOM_execute.class);
        pluginsList.forEach((plugins) -> {
            plugins.execute_addFooter(footer);
        });

        // Search values are buffered per user under the "TFrmBOM" key, so they survive between
        // requests. The buffer is closed when this block ends, including on the early return after
        // a failed search.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // These are defaults only. readAll below overwrites any field the request supplies, so
            // they hold only on a first visit or when the form leaves a field blank.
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
            // The date range is given display 0, which the note above reads as not shown, on both
            // phone and desktop.
            search.addBlock(style.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")).display(0);
            search.addBlock(style.getCodeName(Lang.as("适用对象"), "CusCode_", new String[] { "showBOMObjDialog" })).display(display);
            search.addBlock(style.getString(Lang.as("适用材料"), "L1PartCode_"));
            SsrBlock statusBlock = search.addBlock(StatusField.get("Status_"));
            statusBlock.display(display);

            // The workflow flag for OM documents is read once. It controls the extra status
            // option, the third grid line, its row filter and its column span.
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                    .callLocal(this, DataRow.of("tb", TBType.OM.name()))
                    .getHeadOutElseThrow()
                    .getBoolean("WorkFlowEnabled_");
            //审批状态
            if (workFlowEnabled) {
                // Status option "2" is offered only when workflow signing is enabled for OM
                // documents.
                statusBlock.toMap("2", Lang.as("签核状态"));
            }
            search.addBlock(style.getString(Lang.as("商品类别"), "partClass")
                .dialog(new String[] { "showProductClassDialog" }).readonly(true)).display(display);
            if (ShowAllCus.isOn(this)) {
                search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog()))
                        .display(display);
            }
            search.addBlock(style.getString(Lang.as("管理编号"), "ManageNo_")).display(display);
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

            // The class path is split into up to three levels. For example "A->B->C" gives
            // Class1_=A, Class2_=B and Class3_=C. An empty value still gives one element, so
            // Class1_ is set to "". Levels past the third are ignored.
            String[] partClass = dataRow.getString("partClass").split("->");
            if (partClass.length > 0)
                dataRow.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                dataRow.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                dataRow.setValue("Class3_", partClass[2]);

            // 查询资料并展示的第”二“个窗口
            ServiceSign svr = PdmServices.TAppBOM.SearchBOM.callLocal(this, dataRow);
            // On failure only the message is shown. The grid, toolbar and export links are not
            // built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            // 编辑表格
            Optional<Plugin_TFrmBOM_execute> pluginsOne = PluginFactory.getPlugin(this, Plugin_TFrmBOM_execute.class);

            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(form2);
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                // A plugin, if present, fills the first slot itself. Otherwise the default
                // selector is used.
                pluginsOne.ifPresentOrElse(item -> {
                    item.execute_getCheckBox_phone(dataOut, block3, chunkStyle);
                }, () -> {
                    block3.slot0(chunkStyle.getIt());
                });

                // The link builder reads dataOut's current record, so it reflects whichever row is
                // being rendered.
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
                DataGrid grid = jspPage.createGrid(form2, dataOut);

                pluginsOne.ifPresent(item -> {
                    item.execute_getCheckBox(grid);
                });

                new ItField(grid);

                TBNoField col1 = new TBNoField(grid, Lang.as("单据编号"), "TBNo_", "Status_");
                col1.createUrl((record, url) -> {
                    url.setSite("TFrmBOM.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });

                new DateField(grid, Lang.as("单据日期"), "TBDate_");
                StringField col10 = new StringField(grid, Lang.as("产品料号"), "PartCodes", 12);

                // 【适用产品】的数据文本
                StringField col2 = new StringField(grid, Lang.as("适用产品"), "Products_", 12);
                // When ProductSite is 1, the product links to its part page and shows its spec.
                // Otherwise the stored Products_ text is shown. Every value is escaped before
                // printing.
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
                AbstractField col3 = new StringField(grid, Lang.as("操作"), "operate", 4).setAlign("center");
                col3.createText((record, html) -> {
                    // Rows without a PartCode_ get the label as plain text, because the detail
                    // page needs that code.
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

                // line3 is always created, but it gets cells only when workflow is enabled.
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
                // The last argument is true only when the search returned at least one row.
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

                // One less than the master line's field count, because the first cell of these
                // lines is the "blank" column.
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

            // In order-driven production mode, the products-without-BOM link goes to the variant
            // that searches unfinished orders.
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
            // These two print links appear only for this one corp number. Both submit form2 to
            // TFrmBOM.sendPrint and differ only in the class argument.
            if ("204017".equals(this.getCorpNo())) {
                UrlRecord url7 = section2.addUrl();
                url7.setName(Lang.as("打印产品部件"));
                url7.setSite("javascript:submitForm('form2','class1','TFrmBOM.sendPrint')");

                UrlRecord url8 = section2.addUrl();
                url8.setName(Lang.as("打印配件"));
                url8.setSite("javascript:submitForm('form2','class2','TFrmBOM.sendPrint')");
            }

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

            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url1 = section3.addUrl();
            url1.setName(Lang.as("批次导出BOM清单"));
            url1.setSite("TFrmBOM.batchExportBom");
            // Both export links carry this SearchBOM call's service id and export key, tying the
            // export to this search.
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
}
