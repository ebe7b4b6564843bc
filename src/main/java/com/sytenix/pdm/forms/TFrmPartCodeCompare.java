/*
 * Lets a user map their own part codes to the part codes of a linked upstream supplier, and copy
 * that supplier's product images onto their own part. execute lists the linked suppliers.
 * editComparison stores the chosen supplier in a per-user buffer and lists the user's own parts.
 * setUpComparison shows one own part beside the supplier's parts. setUp, delete and copySupImage
 * read the supplier code, part code and brand that those pages buffered, change the mapping or the
 * images, put a message under "msg" in the setUpComparison buffer, and redirect back so that page
 * shows it once. Because of this, editComparison must run before the later pages, since it is the
 * only place that saves the supplier code.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.AbstractPage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SupField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.forms.ui.PartClassField;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.MallServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.trade.api.ApiPartInfo;

/**
 * 上游商品对照
 */
@Webform(module = "TLink", name = "上游商品对照", group = MenuGroupEnum.管理报表)
@Permission("conn.base.manage")
@Component
@Scope("prototype")
public class TFrmPartCodeCompare extends CustomForm {

    /**
     * Entry page. It asks CRM for the suppliers linked to this company and shows them in a grid,
     * and each row has a link that passes the supplier's Code_ to editComparison. A failed call or
     * an empty result ends the page with a message instead of a grid.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("选择上游供应商"));

        // Adds these two browser-side calls to the page script; every listing page in this form
        // adds the same pair.
        jspPage.addScriptCode(html -> {
            html.print("clearNearHidden();");
            html.println("trPosition();");
        });

        //   获取上游供应商列表
        ServiceSign svr = CrmServices.TAppCusShareBrand.GetSupList.callLocal(this);
        // A failed supplier lookup returns the page with only the service message, so the grid
        // below is never built from a failed result.
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        if (dataOut.eof()) {
            jspPage.setMessage(Lang.as("很遗憾，您还没有与任何其它上游供应商通过系统联接！"));
            return jspPage;
        }

        //   上游供应商数据表
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        ItField it = new ItField(grid);
        SupField col1 = new SupField(grid, Lang.as("供应商名称"), "Code_", "Name_");
        StringField col2 = new StringField(grid, Lang.as("企业编号"), "VineCorp_", 4);
        StringField col3 = new StringField(grid, Lang.as("主责人员"), "Contact_", 6);
        StringField col4 = new StringField(grid, Lang.as("手机"), "Mobile_", 6);
        StringField col5 = new StringField(grid, Lang.as("电话"), "Tel1_", 6);
        // The select link sends the row's Code_ as supCode; editComparison saves it with
        // setSupCode for all later actions.
        OperaField opera = new OperaField(grid);
        opera.setShortName("");
        opera.setValue(Lang.as("选择"));
        opera.createUrl((record, url) -> {
            url.setSite("TFrmPartCodeCompare.editComparison");
            url.putParam("supCode", record.getString("Code_"));
        });
        //   构建手机版
        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col1, opera);
            grid.addLine().addItem(col2, col3).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
        }

        //   帮助
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("请先选择上游供应商再进行商品料号对照、编辑"));
        return jspPage;
    }

    //（编辑）本公司料号
    public IPage editComparison() throws SupNotFindException, DataValidateException {
        // Lists the user's own parts for the chosen supplier, filtered by the supplier's shared
        // brands, with a link per part to setUpComparison. Search values persist per user in a
        // MemoryBuffer keyed by this page name. A missing supplier code stops with a message.
        // Brand lookup and supplier resolution can throw DataValidateException or
        // SupNotFindException out of the method.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartCodeCompare", Lang.as("选择上游供应商"));
        header.setPageTitle(Lang.as("本公司料号"));

        // The buffer is keyed by user and page, so filter values and supCode survive between
        // requests to this page, for example after returning from setUpComparison.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartCodeCompare.editComparison")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.println("trPosition();");
            });

            // An empty supplier code ends here. A non-empty one is written to the separate SupCode
            // buffer, which is where setUpComparison, setUp, delete and copySupImage read it
            // through getSupCode.
            String supCode = jspPage.getValue(buff, "supCode");
            if ("".equals(supCode)) {
                jspPage.setMessage(Lang.as("供应商代码不允许为空！"));
                return jspPage;
            }
            setSupCode(supCode);

            //   搜索条件
            VuiForm search = new VuiForm(jspPage.getContent());
            // Defaults apply until the request or buffer supplies values: Used_ "-1" matches the
            // "未停用" option below, and MaxRecord_ caps the result at 500 rows.
            DataRow dataIn = new DataRow();
            dataIn.setValue("Used_", "-1");
            dataIn.setValue("MaxRecord_", 500);
            search.buffer(buff);
            search.dataRow(dataIn);
            search.strict(false);
            search.action("TFrmPartCodeCompare.editComparison");
            // Phones start with the extra filters hidden and desktops with them selectable. The
            // "_pc" suffix keeps phone and desktop form templates apart.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_editComparison_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_editComparison_search_pc");
            }
            SsrFormStyleDefault style = (SsrFormStyleDefault) search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_").autofocus(true));
            // Keys and labels of the brand map are the same brand names, and the LinkedHashMap
            // keeps the supplier's order and drops duplicates. The first brand is preselected. If
            // the supplier shares no brands the map stays empty and Brand_ is left unset.
            List<String> items = getSupBrand(supCode);
            Map<String, String> brandMap = new LinkedHashMap<>();
            if (items.size() > 0) {
                for (String item : items) {
                    brandMap.put(item, item);
                }
                //   默认选择第一个商品品牌
                search.dataRow().setValue("Brand_", items.get(0));
            }
            search.addBlock(style.getString(Lang.as("商品品牌"), "Brand_").toMap(brandMap))
                    .display(display);
            search.addBlock(style.getString(Lang.as("商品类别"), "PartClass_")
                    .dialog(DialogConfig.showProductClassDialog())
                    .readonly(true)
                    .placeholder(Lang.as("点击选择大类"))).display(display);
            search.addBlock(style.getString(Lang.as("商品图片"), "FileNum_")
                    .toMap("", Lang.as("所有商品"))
                    .toMap("0", Lang.as("无图片"))
                    .toMap("1", Lang.as("有图片"))).display(display);
            search.addBlock(style.getString(Lang.as("对照关系"), "Matching_")
                    .toMap("", Lang.as("所有对照"))
                    .toMap("0", Lang.as("无对照"))
                    .toMap("1", Lang.as("有对照"))).display(display);
            search.addBlock(style.getString(Lang.as("上游图片"), "SupFileNum_")
                    .toMap("", Lang.as("所有商品"))
                    .toMap("0", Lang.as("无图片"))
                    .toMap("1", Lang.as("有图片"))).display(display);
            search.addBlock(style.getString(Lang.as("使用状态"), "Used_")
                    .toMap("-1", Lang.as("未停用")).toMap("2", Lang.as("已停用")))
                    .display(display);
            // The saved form configuration is loaded first, then the submitted values are read, so
            // submitted filters replace the defaults set above.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // The detail query starts from the supplier's corp number resolved from supCode, then
            // takes every search field, including Brand_, Used_ and MaxRecord_.
            DataRow headIn = DataRow.of("SupCorpNo_", this.getSupCorpNo(supCode));
            headIn.copyValues(search.dataRow());
            // PartClass_ is a path split on "->" into up to three class levels. "A->B" sets
            // Class1_ "A" and Class2_ "B". An empty PartClass_ splits to one empty element, so
            // Class1_ is set to "".
            String[] partClass = search.dataRow().getString("PartClass_").split("->");
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            ServiceSign svr = PdmServices.TAppPartInfo.GetPartInfoDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            //   商品数据表
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("商品品牌"), "Brand_", 6);
            PartClassField col2 = new PartClassField(grid, Lang.as("商品类别"), "Class1_");
            DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col3.setShortName("");
            StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            col4.setAlign("center");
            DoubleField col5 = new DoubleField(grid, Lang.as("商品图片"), "FileNum_", 4);
            // The image count links to the image list only when FileNum_ is above zero. For 0 no
            // site is set, so the count shows without a target.
            col5.createUrl((record, url) -> {
                int fileNum = record.getInt("FileNum_");
                if (fileNum > 0) {
                    url.setSite("TFrmPartImage.listPartImages");
                    url.putParam("partCode", record.getString("PartCode_"));
                    url.setTarget("_blank");
                }
            });
            DoubleField col7 = new DoubleField(grid, Lang.as("上游商品图片"), "SupFileNum_", 6);
            RadioField colUsed = new RadioField(grid, Lang.as("状态"), "Used_", 3);
            // Three status labels are supplied; the third is wrapped in a red font tag so disabled
            // parts stand out.
            colUsed.add(Lang.as("未使用"), Lang.as("使用中"), String.format("<font color='red'>%s</font>", Lang.as("已停用")));
            StringField col6 = new StringField(grid, Lang.as("对照关系"), "SupPart_", 4);
            col6.setAlign("center");
            // Shows "有对照" when the row carries a non-empty SupPart_, and a blank cell when it does
            // not.
            col6.createText((record, html) -> {
                String supPart = record.getString("SupPart_");
                if (!"".equals(supPart)) {
                    html.println(Lang.as("有对照"));
                } else {
                    html.println("");
                }
            });
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue(Lang.as("编辑"));
            // The edit link carries the own part code, its brand and the current supplier code.
            // setUpComparison reads partCode and brand from the request or its own buffer.
            opera.createUrl((record, url) -> {
                url.setSite("TFrmPartCodeCompare.setUpComparison");
                url.putParam("partCode", record.getString("PartCode_"));
                url.putParam("brand", record.getString("Brand_"));
                url.putParam("supCode", supCode);
            });
            //   构建手机版
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3, opera);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col4, col7).setTable(true);
            }

            //   帮助
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("点击编辑进入料号对照修改页面"));
            //   执行导出到 Excel 操作
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName(Lang.as("导出到Excel")).setSite("TFrmPartCodeCompare.exportComparison");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // A pending message is shown once and then cleared from the buffer, so a later refresh
            // does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    //   导出数据页
    public IPage exportComparison() throws WorkingException {
        // Hands the export to ExportExcelQueue under this form's name and export action; nothing
        // is rendered here.
        return new ExportExcelQueue(this).export("TFrmPartCodeCompare", "TFrmPartCodeCompare.exportComparison");
    }

    //   设置料号对照
    public IPage setUpComparison() throws DataValidateException, SupNotFindException {
        // Shows one own part, the supplier's parts to map it to, and both parts' details in the
        // toolbar. It is reached either from editComparison, with partCode and brand, or with a
        // supPart request parameter, which is resolved to an own part code here. partCode, brand
        // and supPartCode end up in this page's buffer, which setUp, delete and copySupImage read.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartCodeCompare.setUpComparison")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.println("trPosition();");
            });
            //   表头搜索条件
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            dataIn.setValue("Used_", "-1");
            dataIn.setValue("MaxRecord_", 500);
            // The brand that arrived with the part becomes the initial Brand_ filter for the
            // supplier part list.
            String brand = jspPage.getValue(buff, "brand");
            dataIn.setValue("Brand_", brand);
            search.buffer(buff);
            search.dataRow(dataIn);
            search.strict(false);
            search.action("TFrmPartCodeCompare.setUpComparison");
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_setUpComparison_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_setUpComparison_search_pc");
            }
            SsrFormStyleDefault style = (SsrFormStyleDefault) search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_").autofocus(true));
            // supCode comes from the shared SupCode buffer written by editComparison, not from
            // this request.
            String supCode = getSupCode(jspPage);
            Map<String, String> brandMap = new LinkedHashMap<>();
            // The localized "所有品牌" entry is stored under the empty key, so choosing it clears the
            // brand filter. Every other brand maps to itself.
            for (String item : getSupBrand(supCode)) {
                brandMap.put(Lang.as("所有品牌").equals(item) ? "" : item, item);
            }
            search.addBlock(style.getString(Lang.as("商品品牌"), "Brand_").toMap(brandMap))
                    .display(display);
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            //   修改对照关系之后返回刷新
            String partCode = jspPage.getValue(buff, "partCode");
            //   从浏览上游商品页面进入时，按上游商品查找本公司料号
            String supPart = this.getRequest().getParameter("supPart");
            // When supPart is given, the first row of the supplier lookup supplies the own part
            // code and brand. Both are written to the buffer so the redirects from setUp, delete
            // and copySupImage see the same part. An empty Code_ means the supplier part has no
            // own stock part, and the page stops with that message.
            if (supPart != null && !"".equals(supPart)) {
                header.addLeftMenu("TFrmProSearch", Lang.as("浏览上游商品"));
                ServiceSign svr = CrmServices.TAppSupPartInfo.getSupPartList.callLocal(this,
                        DataRow.of("SupCode_", supCode, "SearchText_", supPart));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                partCode = dataOut.getString("Code_");
                brand = dataOut.getString("Brand_");
                buff.setValue("partCode", partCode);
                buff.setValue("brand", brand);
                if ("".equals(partCode)) {
                    jspPage.setMessage(String.format(Lang.as("商品【%s,%s】没有加入到我的库存！"), dataOut.getString("Desc_"), dataOut.getString("Spec_")));
                    return jspPage;
                }
            } else {
                // Without supPart the breadcrumb leads back through the supplier list and the own
                // part list instead.
                header.addLeftMenu("TFrmPartCodeCompare", Lang.as("上游供应商"));
                header.addLeftMenu("TFrmPartCodeCompare.editComparison", Lang.as("本公司料号"));
            }
            header.setPageTitle(Lang.as("设置对照关系"));

            // The supplier part query takes the supplier code, every search field and the
            // SetUpComparison flag, which is passed on to the service.
            DataRow headIn = new DataRow();
            headIn.setValue("SupCode_", supCode);
            headIn.copyValues(search.dataRow());
            headIn.setValue("SetUpComparison", true);

            ServiceSign svr = CrmServices.TAppSupPartInfo.getSupPartList.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            //   商品数据表
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("商品品牌"), "Brand_", 6);
            PartClassField col2 = new PartClassField(grid, Lang.as("商品类别"), "Class1_");
            StringField col3 = new StringField(grid, Lang.as("品名规格"), "descSpec", 12);
            col3.setShortName("");
            // Joins description and spec with a comma when spec is non-empty: "Bolt" and "M6" give
            // "Bolt,M6", and an empty spec leaves just "Bolt".
            col3.createText((record, html) -> {
                String desc = record.getString("Desc_");
                String spec = record.getString("Spec_");
                if (!"".equals(spec)) {
                    desc = desc + "," + spec;
                }
                html.println(desc);
            });
            StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            col4.setAlign("center");
            DoubleField col5 = new DoubleField(grid, Lang.as("商品图片"), "FileNum_", 4);
            StringField col6 = new StringField(grid, Lang.as("对照关系"), "PartCode_", 4);
            col6.setAlign("center");
            // The column is bound to PartCode_, but the text depends on CusPart_: "有对照" when the
            // supplier part is already mapped to an own part.
            col6.createText((record, html) -> {
                String localPart = record.getString("CusPart_");
                if (!"".equals(localPart)) {
                    html.println(Lang.as("有对照"));
                } else {
                    html.println("");
                }
            });
            StringField col7 = new StringField(grid, Lang.as("对照料号"), "CusPart_", 5);
            OperaField opera = new OperaField(grid);
            opera.setWidth(5);
            opera.setShortName("");
            opera.setValue(Lang.as("设置对照"));
            // The set link gets a target only for unmapped supplier rows, and it passes that row's
            // PartCode_ as supPartCode to setUp.
            opera.createUrl((record, url) -> {
                if (Utils.isEmpty(record.getString("CusPart_"))) {
                    url.setSite("TFrmPartCodeCompare.setUp");
                    url.putParam("supPartCode", record.getString("PartCode_"));
                }
            });
            //   构建手机版
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3, opera);
                grid.addLine().addItem(col1, col4).setTable(true);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            //  已设置的上游商品资料
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.setCaption(Lang.as("上游资料"));
            // The supplier short name is looked up in the cached SupInfoEntity batch by supCode.
            BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
            String supName = supList.getOrDefault(SupInfoEntity::getShortName_, supCode);
            section1.addLine(Lang.as("供应商简称：%s"), supName);

            // Own part details come from ApiPartInfo by partCode. A failed download ends the page
            // with its message, after the grid has already been built.
            DataSet dataOut2 = SpringBean.get(ApiPartInfo.class).download_PartInfo(this, DataRow.of("Code_", partCode));
            if (dataOut2.isFail()) {
                jspPage.setMessage(dataOut2.message());
                return jspPage;
            }
            // Class levels are joined with "-": Class1_ "A" and Class2_ "B" give "A-B", and adding
            // Class3_ "C" gives "A-B-C".
            String partClass2 = dataOut2.getString("Class1_");
            if (!"".equals(dataOut2.getString("Class2_"))) {
                partClass2 = String.format("%s-%s", dataOut2.getString("Class1_"), dataOut2.getString("Class2_"));
            }
            if (!"".equals(dataOut2.getString("Class3_"))) {
                partClass2 = String.format("%s-%s-%s", dataOut2.getString("Class1_"), dataOut2.getString("Class2_"), dataOut2.getString("Class3_"));
            }
            // Description and spec are joined with a full-width comma when spec is present.
            String descSpec2 = dataOut2.getString("Desc_");
            if (!"".equals(dataOut2.getString("Spec_"))) {
                descSpec2 = String.format("%s，%s", dataOut2.getString("Desc_"), dataOut2.getString("Spec_"));
            }
            UISheetHelp section2 = new UISheetHelp(toolbar);
            section2.setCaption(Lang.as("商品信息（我的）"));
            section2.addLine(Lang.as("商品品牌：") + dataOut2.getString("Brand_"));
            section2.addLine(Lang.as("商品料号：") + dataOut2.getString("Code_"));
            section2.addLine(Lang.as("商品类别：") + partClass2);
            section2.addLine(Lang.as("品名规格：") + descSpec2);
            section2.addLine(Lang.as("图片数量：%s"), dataOut2.getInt("FileNum_"));

            // Looks up the supplier part mapped to this own part and brand. An empty result means
            // no mapping, so only a notice is shown and no delete or image links are offered.
            DataSet dataOut3 = getSupPartInfo(supCode, brand, partCode);
            UISheetHelp section3 = new UISheetHelp(toolbar);
            section3.setCaption(Lang.as("商品信息（上游）"));
            if (dataOut3.eof()) {
                section3.addLine(String.format(Lang.as("没有找到与料号 %s 对照的上游商品资料！"), partCode));
            } else {
                String partClass3 = dataOut3.getString("Class1_");
                if (!"".equals(dataOut3.getString("Class2_"))) {
                    partClass3 = String.format("%s-%s", dataOut3.getString("Class1_"), dataOut3.getString("Class2_"));
                }
                if (!"".equals(dataOut3.getString("Class3_"))) {
                    partClass3 = String.format("%s-%s-%s", dataOut3.getString("Class1_"), dataOut3.getString("Class2_"), dataOut3.getString("Class3_"));
                }
                String descSpec3 = dataOut3.getString("Desc_");
                if (!"".equals(dataOut3.getString("Spec_"))) {
                    descSpec3 = String.format("%s，%s", dataOut3.getString("Desc_"), dataOut3.getString("Spec_"));
                }
                section3.addLine(Lang.as("商品品牌：") + dataOut3.getString("Brand_"));
                section3.addLine(Lang.as("商品料号：") + dataOut3.getString("PartCode_"));
                // Saves the mapped supplier part code; copySupImage reads it from this buffer.
                buff.setValue("supPartCode", dataOut3.getString("PartCode_"));
                section3.addLine(Lang.as("商品类别：") + partClass3);
                section3.addLine(Lang.as("品名规格：") + descSpec3);
                section3.addLine(Lang.as("图片数量：%s"), dataOut3.getInt("FileNum_"));

                //   删除对照关系
                UISheetUrl section4 = new UISheetUrl(toolbar);
                UrlRecord url = section4.addUrl();
                url.setSite("TFrmPartCodeCompare.delete");
                url.putParam("supPartCode", dataOut3.getString("PartCode_"));
                url.setName(Lang.as("删除对照"));

                UISheetUrl section5 = new UISheetUrl(toolbar);
                section5.setCaption(Lang.as("图片操作"));
                UrlRecord url2 = section5.addUrl();
                url2.setName(Lang.as("拷贝上游图片"));
                url2.setSite("TFrmPartCodeCompare.copySupImage");
                UrlRecord url3 = section5.addUrl();
                url3.setName(Lang.as("商品图片维护"));
                // Opens image maintenance in a new tab, pre-searched by the own part code.
                url3.setSite("TFrmPartImage");
                url3.putParam("SearchText_", partCode);
                url3.setTarget("_blank");
            }

            // Shows once and then clears the "msg" that setUp, delete or copySupImage left in this
            // page's buffer before redirecting here.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    //   执行料号对照设置
    public IPage setUp() {
        // Maps a supplier part to the buffered own part. The supplier part code comes from the
        // request and the own part code from the setUpComparison buffer. The dialog page is used
        // only to read values. Success and failure both redirect to setUpComparison with a message
        // in the shared "msg" slot.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartCodeCompare.setUpComparison")) {
            String supCode = getSupCode(jspPage);
            String supPartCode = this.getRequest().getParameter("supPartCode");
            String partCode = jspPage.getValue(buff, "partCode");
            ServiceSign svr = StockServices.TAppStockCWT.ModifyPartCodeCompare.callLocal(this,
                    DataRow.of("CorpNo", supCode, "PartCode", supPartCode, "CusPart", partCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartCodeCompare.setUpComparison");
            }
            buff.setValue("msg", String.format(Lang.as("商品料号[%s]已与上游料号[%s]成功建立对照关系！"), jspPage.getValue(buff, "partCode"), supPartCode));
        }
        return new RedirectPage(this, "TFrmPartCodeCompare.setUpComparison");
    }

    public IPage delete() {
        // Removes a mapping. The supplier part code comes from the delete link and the own part
        // code from the setUpComparison buffer. Like setUp, it reports through "msg" and redirects
        // back in every case.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartCodeCompare.setUpComparison")) {
            String supCode = getSupCode(jspPage);
            String supPartCode = this.getRequest().getParameter("supPartCode");
            String partCode = jspPage.getValue(buff, "partCode");
            ServiceSign svr = StockServices.TAppStockCWT.DeletePartCodeCompare.callLocal(this,
                    DataRow.of("SupCode_", supCode, "PartCode_", supPartCode, "CusPart_", partCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartCodeCompare.setUpComparison");
            }
            buff.setValue("msg", Lang.as("对照关系已删除！"));
        }
        return new RedirectPage(this, "TFrmPartCodeCompare.setUpComparison");
    }

    //   拷贝上游图片
    public IPage copySupImage() throws DataValidateException, SupNotFindException {
        // Replaces the own part's main and other images with links to the supplier's images of the
        // mapped part. Supplier code, supplier part code, own part code and brand must be
        // non-empty and the two parts must be mapped. Each failed check sets "msg" and redirects
        // to setUpComparison. The supplier corp number is resolved before the other checks, so an
        // unknown supplier throws out of the method.
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartCodeCompare.setUpComparison")) {
            String supCode = getSupCode(jspPage);
            if ("".equals(supCode)) {
                buff.setValue("msg", Lang.as("上游供应商代码不允许为空"));
                return (new RedirectPage(this, "TFrmPartCodeCompare.setUpComparison"));
            }
            String supCorpNo = getSupCorpNo(supCode);
            String supPartCode = jspPage.getValue(buff, "supPartCode");
            if ("".equals(supPartCode)) {
                buff.setValue("msg", Lang.as("上游商品编号不允许为空"));
                return (new RedirectPage(this, "TFrmPartCodeCompare.setUpComparison"));
            }
            String partCode = jspPage.getValue(buff, "partCode");
            if ("".equals(partCode)) {
                buff.setValue("msg", Lang.as("我的商品编号不允许为空"));
                return (new RedirectPage(this, "TFrmPartCodeCompare.setUpComparison"));
            }
            String brand = jspPage.getValue(buff, "brand");
            if ("".equals(brand)) {
                buff.setValue("msg", Lang.as("商品品牌不允许为空"));
                return (new RedirectPage(this, "TFrmPartCodeCompare.setUpComparison"));
            }
            //   判断上下游商品是否建立对照关系
            boolean is_link = this.doesLink(supCode, brand, partCode);
            if (!is_link) {
                buff.setValue("msg", Lang.as("上下游商品未建立对照关系，不能拷贝上游图片"));
                return (new RedirectPage(this, "TFrmPartCodeCompare.setUpComparison"));
            }
            // Any exception from reading the supplier's files, including the one raised when the
            // supplier part has no file links, becomes the redirect message.
            DataSet dataMongo;
            try {
                dataMongo = this.getSupMongo(supCorpNo, supPartCode);
            } catch (Exception e) {
                buff.setValue("msg", e.getMessage());
                return (new RedirectPage(this, "TFrmPartCodeCompare.setUpComparison"));
            }
            // With no main or other supplier images, the method returns before touching the own
            // part's images, using the same message text as the success path.
            if (dataMongo == null || dataMongo.eof()) {
                buff.setValue("msg", Lang.as("上游图片拷贝成功，您可以前往 商品图片维护  进行管理"));
                return (new RedirectPage(this, "TFrmPartCodeCompare.setUpComparison"));
            }
            //   先移除本商品原有的主图与其它图片
            MyOss myOss = new MyOss(this);
            DataSet partFile = myOss.getFileLinkList(partCode);
            // Only links whose key2_ is "mainImages" or "otherImages" are removed, and other file
            // links stay. Each removal lowers FileNum_ by 1, and a failed update stops the loop,
            // keeping the removals already made.
            while (partFile.fetch()) {
                String imageType = partFile.getString("key2_");
                if (!"mainImages".equals(imageType) && !"otherImages".equals(imageType)) {
                    continue;
                }
                myOss.deleteLink(partFile.getString("file_id_"), partCode, (item) -> {
                    item.key1(TFrmPartInfo.class.getSimpleName());
                    item.key2(imageType);
                });
                DataSet svr = SpringBean.get(ApiPartInfo.class).UpdateFileNum(this, DataRow.of("Code_", partCode, "Value_", -1));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return (new RedirectPage(this, "TFrmPartCodeCompare.setUpComparison"));
                }
            }

            // Resets the collected set's position before the fetch loop adds one link per supplier
            // image.
            dataMongo.first();
            while (dataMongo.fetch()) {
                // Each copied link gets key1 from TFrmPartInfo's simple name and key2 from the
                // supplier's image type, the same keys the removal loop above uses. Each copy
                // raises FileNum_ by 1. For example, 2 old images and 3 copied ones net +1.
                myOss.appendLink(dataMongo.getString("file_id_"), partCode, (item) -> {
                    item.key1(TFrmPartInfo.class.getSimpleName());
                    item.key2(dataMongo.getString("ImageType_"));
                    item.data0(partCode);
                });
                DataSet svr = SpringBean.get(ApiPartInfo.class).UpdateFileNum(this, DataRow.of("Code_", partCode, "Value_", 1));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return (new RedirectPage(this, "TFrmPartCodeCompare.setUpComparison"));
                }
            }
            // Records in the history who copied images, and between which own and supplier part
            // codes.
            String tempStr = String.format(Lang.as("%s 执行了拷贝上游图片操作，商品料号 %s ,上游料号 %s "), getSession().getUserName(), partCode, supPartCode);
            HistoryLevel.Year1.append(this, tempStr);
            buff.setValue("msg", Lang.as("上游图片拷贝成功，您可以前往 商品图片维护  进行管理"));
            return (new RedirectPage(this, "TFrmPartCodeCompare.setUpComparison"));
        }
    }

    /**
     * Fetches the supplier part mapped to the given own part and brand, resolving the supplier
     * corp number first. A failed call becomes DataValidateException. Both setUpComparison's
     * display and doesLink rely on this.
     */
    private DataSet getSupPartInfo(String supCode, String brand, String partCode) throws DataValidateException, SupNotFindException {
        ServiceSign svr = MallServices.TAppVineLink.Get_SupPartCodeDetail.callLocal(this, DataRow.of("SupCorpNo_", this.getSupCorpNo(supCode), "PartCode_", partCode, "Brand_", brand));
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        }
        return svr.dataOut();
    }

    /**
     * Lists the supplier's file links for its part and throws DataValidateException when there are
     * none at all. Only main and other images are copied into a new DataSet with ImageType_ and
     * file_id_, so the result can be empty even when links exist.
     */
    private DataSet getSupMongo(String supCorpNo, String supPartCode) throws DataValidateException {
        MyOss myOss = new MyOss(this);
        DataSet partFile = myOss.getFileLinkList(supCorpNo, supPartCode);
        DataValidateException.stopRun(String.format(Lang.as("上游料号 %s 没有按图片类型进行分类，无法拷贝"), supPartCode), partFile.eof());
        DataSet dataSet = new DataSet();
        while (partFile.fetch()) {
            String imageType = partFile.getString("key2_");
            String fileId = partFile.getString("file_id_");
            if ("mainImages".equals(imageType) || "otherImages".equals(imageType)) {
                dataSet.append();
                dataSet.setValue("ImageType_", partFile.getString("key2_"));
                dataSet.setValue("file_id_", fileId);
            }
        }
        return dataSet;
    }

    //   验证上下游商品是否已建立对照关系
    private boolean doesLink(String supCode, String brand, String partCode) throws DataValidateException, SupNotFindException {
        // A mapping exists when the supplier part lookup returns at least one row.
        DataSet dataSet = this.getSupPartInfo(supCode, brand, partCode);
        return !dataSet.eof();
    }

    //   获取上游 SupCorpNo 编码
    private String getSupCorpNo(String supCode) throws DataValidateException, SupNotFindException {
        // Resolves the supplier's corp number from this company's corp number and the supplier
        // code.
        return MySupCorpInfo.getSupCorpNo(this, this.getCorpNo(), supCode);
    }

    /**
     * Reads supCode from the dedicated SupCode buffer, which all actions of this form share per
     * user and which only setSupCode writes.
     */
    private String getSupCode(AbstractPage jspPage) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartCodeCompare.SupCode")) {
            return jspPage.getValue(buff, "supCode");
        }
    }

    /**
     * Refuses a null or empty code, so the shared buffer never receives an empty supplier code
     * from here.
     */
    private void setSupCode(String supCode) throws DataValidateException {
        if (supCode == null || "".equals(supCode)) {
            throw new DataValidateException(Lang.as("上游供应商代码不允许为空！"));
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartCodeCompare.SupCode")) {
            buff.setValue("supCode", supCode);
        }
    }

    //   获取上游商品的品牌
    private List<String> getSupBrand(String supCode) throws DataValidateException, SupNotFindException {
        // Calls the supplier's corp remotely with a RemoteToken, passing this company as
        // CusCorpNo_, and collects each returned Brand_ in order. A failed call throws
        // DataValidateException. Duplicates are kept here, and the callers' maps collapse them.
        List<String> items = new ArrayList<>();
        String supCorpNo = MySupCorpInfo.getSupCorpNo(this, this.getCorpNo(), supCode);

        // 获取供应商对于当前公司的共享品牌
        ServiceSign svr = CrmServices.TAppCusShareBrand.GetSupBrands.callRemote(new RemoteToken(this, supCorpNo),
                DataRow.of("CusCorpNo_", this.getCorpNo()));
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        }
        DataSet dataOut = svr.dataOut();
        while (dataOut.fetch()) {
            items.add(dataOut.getString("Brand_"));
        }
        return items;
    }

    /**
     * Dispatches the requested function id through the default handling of the base form.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
