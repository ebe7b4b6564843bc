package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.AliyunOssProcess;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import java.util.LinkedHashMap;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBStatus;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.PdmServices;

/**
 * Prototype scope gives each lookup a new form instance, because the form carries per-request
 * state.
 */
@Scope("prototype")
@Webform(module = "TMake", name = "产品BOM表", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
public class TFrmBOM extends CustomForm implements ShoppingForm {

    /**
     * Builds the material list page of one BOM document: a read-only header, an editable line grid
     * in draft, totals, toolbar links and footer buttons.
     */
    public IPage downloadBOMHL1() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/base/product/bom/TFrmBOM_downloadBOMHL1.js");
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", Lang.as("产品BOM表"));
        header.addLeftMenu("TFrmBOM.modify", Lang.as("修改产品BOM表"));
        // The buffer is keyed by user code and "TFrmBOM.modify", so this page shares the document
        // number and message with the modify page; try-with-resources closes it when the method
        // returns.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without a document number in the request or the buffer, the page shows an error and
            // stops here.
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
                // An explicit BomType_ is written to the buffer so the chosen tab persists on
                // later requests. Without one, EBOM is only set on the search record and the
                // buffer is left unchanged.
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
                var field = new StringField(search, Lang.as("商品搜索"), "PartCode_");
                field.setCssProperty("data-unsave", "true");
            }

            {
                var field = new BooleanField(search, Lang.as("更新商品基本档料品类别为制成品"), "UpdatePartLevel_");
            }

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // This is a plain button that posts through saveTran to TFrmBOM.saveData. It is
            // removed again for non-draft documents.
            var button = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            button.setType("button").setOnclick("saveTran('TFrmBOM.saveData',this)");

            // readAll must run before the service call, because PartCode_ is read from the search
            // record filled by it.
            search.readAll();
            ServiceSign callRemote = PdmServices.TAppBOM.DownloadBOMH_L1.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "PartCode_", search.current().getString("PartCode_"),
                            "ShowAccessoryNum", true, "BomType_", bomType));
            // On failure the page shows only the service message, with no grid, totals or toolbar
            // links.
            if (callRemote.isFail()) {
                jspPage.setMessage(callRemote.dataOut().message());
                return jspPage;
            }

            var dataOut = callRemote.dataOut();
            search.setRecord(dataOut.head());
            int status = dataOut.head().getInt("Status_");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            // Status 0 is the draft, the only state where the grid is editable and the save button
            // is kept. Every other status gives a read-only view.
            if (status == 0) {
                header.setPageTitle(Lang.as("修改材料使用清单"));
            } else {
                // Every non-draft status except 2 is written back into the search record, which is
                // read later for page_main.
                if (status != 2)
                    search.current().setValue("Status_", status);
                header.setPageTitle(Lang.as("查看材料使用清单"));
                search.getButtons().remove(button);
                // Status -1 is not recorded in the shopping history. Other non-draft statuses
                // write the document number and row count under TBType.OM.
                if (status != -1) {
                    var shop = Application.getBean(this, ShoppingImpl.class);
                    shop.write(TBType.OM, tbNo, dataOut.size());
                }
            }
            // Without a production BOM there is nothing to switch to, so the EBOM/MBOM tabs are
            // removed even though bomType was set above.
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
                // Non-draft documents strip the images in the delete form through a script, since
                // those actions are not allowed.
                if (status != 0) {
                    jspPage.addScriptCode((html) -> html.println("$(\"%s img\").remove();", acform.getId()));
                }
            }

            DataGrid grid = jspPage.createGrid(acform, dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps every row on one page, so in-grid edits and the totals
            // cover the whole list.
            grid.getPages().setPageSize(10000);

            // The delete column is created without a grid and attached only in draft, so read-only
            // views never show it.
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
                // The sequence link passes the document number and the current It_ value so the
                // script can change this row's order.
                it.createText((record, html) -> {
                    String old_it = record.getString("It_");
                    html.print("<a onclick='modify_bomhl1_it(this,\"TFrmBOM.modify_bomhl1_it\",\"%s\",\"%s\")' href='#'>%s</a>", new Object[]{tbNo, old_it, old_it});
                }).setAlign("center");
            }
            // This code column has width 0. The process-name column passes this field name to
            // selectProcess, so both the code and the name are filled on selection.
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
            // One image processor is shared by every image cell in the grid.
            AliyunOssProcess process = new AliyunOssProcess();

            StringField imgUrl = new StringField(grid, Lang.as("材料图片"), "ImgUrl_", 5);
            imgUrl.createText((record, html)->{

                String url = record.getString("ImgUrl_");
                // Rows without an image URL get an empty cell rather than a broken image.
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
                // Edits to quantity, base, loss and ship-with-order call onGridEdit on the page.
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
            // The axle column exists only when the Customer_JiangShan plugin is enabled; otherwise
            // axleNum stays null. The phone layout below repeats the same check before using it,
            // and the two checks must stay in step or a null field is added to a line.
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
            AbstractField bomNoField = new StringField(grid, Lang.as("BOM单号"), "BomNo_", 5).createText((record, html) -> {
                String bomNo = record.getString("BomNo_");
                // An existing BOM number links to its own modify page and shows that BOM's status
                // image and name.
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
                opera2.createUrl((record, url) -> {
                    // The link toggles the row 'tr<recNo>_1', which is the remark line for that
                    // record, so the id must follow the dataset's record number.
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });
            }
            // 备注列
            new StringField(grid.getLine(1), "", "blank");
            StringField col19 = new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2);
            {
                col19.setReadonly(status != 0);
            }

            // Makes the remark cell span as many columns as the master line has fields. It must
            // run after every master column is added, or the remark row is narrower than the grid.
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            if (status == 0) {
                grid.addComponent(fdDelete);

                // Phone screens get stacked lines of paired fields instead of the wide master
                // line. In draft, the delete action is placed on the first of these lines.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, descSpec, opera, fdDelete);
                }
                // In draft, the delete link is set again here and points at
                // TFrmBOM.deleteBody_BOMHL1.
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
                // On desktop, the remark line is shown only for rows whose Remark_ is not empty.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                //由配置字段控制表格显示
                var gcm = new GridColumnsManager(this, grid);
                // The listed columns are shown or hidden by the saved column setting stored under
                // the key "TFrmBOM.downloadBOMHL1". That is also the key used by the table
                // customisation link in the toolbar.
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
                    // Loss rates are summed, not averaged: rows at 0.05 and 0.03 give a total of
                    // 0.08.
                    double totalLoseRate = 0;
                    double totalFixedLoss = 0;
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
                    // Sorting, Excel import, creating or removing the production BOM, and table
                    // customisation are offered only while the document is a draft.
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

                    // Material replacement, removing all components and updating units are offered
                    // in every status.
                    section.addUrl().setName(Lang.as("替换料维护"))
                            .setSite("TFrmBOM.materialReplace")
                            .putParam("tbNo", tbNo);

                    // This link carries no document number and asks for confirmation first.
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
                // Adding materials, and adding by specification when the FrmPartPrinciple menu is
                // ordered, are offered only in draft.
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

            // The message is shown once and then cleared in the buffer, so a reload does not
            // repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        }
        return jspPage;
    }
}
