package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExport;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import com.sytenix.pdm.services.SvrPartBomMaterials;
import com.sytenix.pdm.services.TAppPartInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBStatus;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;

@Webform(module = "TMake", name = "产品BOM表", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope("prototype")
public class TFrmBOM extends CustomForm implements ShoppingForm {

    // 用料明细查询
    public IPage searchBooms() {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/ord/od/TFrmTranOD_searchMaterials.js");
        page.addScriptCode((html) -> html.println("page_main();"));

        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("用料明细查询"));

        // The buffer is per user and per form, and it is closed when the block ends.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.searchBooms")) {
            String partCode = page.getValue(buff, "PartCode_");

            // 取出完整品号名称
            ServiceSign handle = StockServices.TAppPartStock.download.callLocal(this,
                    DataRow.of("Code_", partCode, "operate", "modify"));
            // If the part lookup fails, the page returns with only the message and header, with no
            // search form or results.
            if (handle.isFail()) {
                return page.setMessage(handle.message());
            }
            DataSet dataSet = handle.dataOut();
            String descSpec = dataSet.getString("Desc_");
            // A non-empty spec is appended after a full-width comma, for example Desc_ "A" and
            // Spec_ "B" give "A，B". An empty spec leaves just the description.
            if (!"".equals(dataSet.getString("Spec_"))) {
                descSpec = String.format("%s，%s", descSpec, dataSet.getString("Spec_"));
            }
            // The name is kept in the per-user buffer for later requests. It is also set on the
            // current search row so the read-only code field shows it in this render.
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

            // The phone flag rides in the search row, so the query service receives it too. The
            // custom-grid link is desktop only because phones render a chunk, not a grid.
            if (this.getClient().isPhone()) {
                fecth.current().setValue("IsPhone_", true);
            } else {
                UISheetUrl urls = new UISheetUrl(toolbar);
                UrlRecord urlGridSize = urls.addUrl();
                urlGridSize.setName(Lang.as("表格自定义")).setSite("TFrmBOM.setBoomsCustomGrid");
            }

            // The button posts submit=search. That non-empty parameter is what triggers the
            // material query further down.
            new ButtonField(fecth.getButtons(), Lang.as("查询"), "submit", "search");
            fecth.readAll();

            DataSet dataOut = new DataSet();
            // On the first visit there is no submit parameter, so the page renders with an empty
            // dataOut and no export, print or create links.
            String submit = getRequest().getParameter("submit");
            if (!Utils.isEmpty(submit)) {
                dataOut = ((SvrPartBomMaterials) SpringBean.get(SvrPartBomMaterials.class))
                        .searchMaterials(this, fecth.current());
                if (dataOut.isFail()) {
                    page.setMessage(dataOut.message());
                    return page;
                }

                // The export key is built from the same search row, so the exported file repeats
                // the query just shown.
                ServiceExport export = new ServiceExport(this, fecth.current());
                export.setService(SvrPartBomMaterials.class.getSimpleName() + ".searchMaterials");
                UISheetExportUrl urls = new UISheetExportUrl(toolbar);
                UrlRecord url = urls.addUrl();
                url.setName(Lang.as("导出用料明细"));
                url.setSite("TFrmBOM.exportSearchBooms");
                url.putParam("service", export.getService());
                url.putParam("exportKey", export.getExportKey());
                // An empty result offers "create BOM" only for self-made or outsourced parts.
                // elseThrow raises if the part itself cannot be loaded.
                if (dataOut.eof()) {
                    DataSet partData = ((TAppPartInfo) SpringBean.get(TAppPartInfo.class)).download_PartInfo(
                            this, DataRow.of("Code_", partCode)).elseThrow();

                    if ((partData.getEnum("PartSource_", PartinfoEntity.PartSourceEnum.class) == PartinfoEntity.PartSourceEnum.自制件) ||
                            (partData.getEnum("PartSource_", PartinfoEntity.PartSourceEnum.class) == PartinfoEntity.PartSourceEnum.委外件)) {
                        page.getFooter().addButton(Lang.as("创建Bom"), "TFrmBOM.createBom?partCode=" + partCode);
                    }
                } else {
                    // The material-list button appears only when the service returned an order
                    // number in the head.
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
                // Phone results load 50 rows per scroll page.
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

                // When prices are hidden, the cost slot is dropped and MainMaterial_ gets a
                // single-slot row of its own.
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
                // Links to the existing BOM with its status icon. If there is none, it offers
                // creation only for self-made or outsourced parts. Otherwise the cell stays empty.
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

                // Same rule as the phone view: a link to the existing BOM, else a create link for
                // self-made or outsourced parts only.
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

                // The cost column exists only when the user's price setting is not upHide.
                if (upControl != UserPriceControlEnum.upHide) {
                    new DoubleField(grid, Lang.as("成本"), "CostUP_", 3);
                }
                BooleanField selectField = new BooleanField(grid, Lang.as("随单发货"), "Select_", 3);
                new StringField(grid, Lang.as("备注"), "Remark_", 15);

                // These columns are handed to the column manager so the user's saved layout can
                // apply to them.
                List<AbstractField> items = new ArrayList<>();
                items.add(unitField);
                items.add(loseRateField);
                items.add(fixedLossField);
                items.add(selectField);

                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // The key must match the owner page set in setBoomsCustomGrid, or saved layouts
                // will not load here.
                gcm.loadFromMongo("TFrmBOM.searchBooms", items, true);
            }

            // The message is shown once and then cleared from the buffer, so a reload does not
            // repeat it.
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
        // The owner page ties saved column settings to searchBooms, which loads them under the
        // same key.
        page.setOwnerPage("TFrmBOM.searchBooms");
        page.setAction("TFrmBOM.setBoomsCustomGrid");
        page.call();
        return page;
    }

    /**
     * Writes a ResultMessage straight to the response and returns null, so no page is rendered.
     */
    public String updateData_BOMHL1() throws IOException {
        ResultMessage rm = new ResultMessage();
        //传入进来的数据
        String val = this.getRequest().getParameter("data");
        DataSet dataIn = new DataSet();
        dataIn.setJson(val);
        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            tbNo = buff.getString("tbNo");
            // The order number comes from the buffer of the TFrmBOM.modify page, not from the
            // request. If that buffer holds no number, the error is written and no service is
            // called.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                this.getResponse().getWriter().print(rm);
                return null;
            }
        }
        FieldDefs defs = new FieldDefs();
        // Only these columns are copied from each posted row into the submitted body. Any other
        // field the client sends is dropped before ModifyBOMH_L1_body is called.
        for (String code : Arrays.asList("It_", "ProcCode_", "AssNum_", "BaseNum_", "LoseRate_", "FixedLoss_", "AxleNum_", "Genre_", "GenreName_", "Remark_", "MainMaterial_", "Select_", "AtCost_")) {
            defs.add(code);
        }
        DataSet ds = new DataSet();//临时DataSet 提交用
        // The order number travels in the head; each appended row carries one body line.
        ds.head().setValue("TBNo_", tbNo);

        // Rewinds so that fetch walks every posted row from the first one.
        dataIn.first();
        while (dataIn.fetch()) {
            ds.append();
            ds.copyRecord(dataIn.current(), defs);

            //将 MainMaterial_ 转成bool型
            String mainMaterial = ds.getString("MainMaterial_");
            // The grid may post MainMaterial_ as the display text "是"/"否", which maps to
            // true/false here. Any other value goes through getBoolean so it is still stored as a
            // boolean.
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

    public IPage deleteBody_BOMHL1() throws IOException {
        JspPageDialog page = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        // Shares the TFrmBOM.modify buffer with updateData_BOMHL1, so both act on the order last
        // opened there.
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
            }
        }
        rm.setResult(true);
        this.getResponse().getWriter().print(rm);
        return null;
    }
}
