/*
 * Renders the product picking page for a shopping document type (tb): it builds a search form,
 * calls a configurable service to find products, and lists them in a grid with checkboxes and
 * footer buttons that post the chosen codes through page scripts. exec lays out the header,
 * scripts and search form inside one user form buffer, and when the search tab selects components
 * it hands off to getPartAssemblyPage, which runs a different service and grid. Both paths read
 * the current shopping record for tb to show its document number in the toolbar. Text written into
 * HTML or JavaScript passes through escapeHtml or escapeJs.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.AbstractPage;
import cn.cerc.ui.other.AliyunOssProcess;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIText;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.AvailableStockOption;
import site.diteng.common.admin.services.options.user.AddPartBySelectSort;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.other.UIInputText;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShoppingRecord;
import site.diteng.common.pdm.entity.PartAssemblyHEntity;
import site.diteng.common.pdm.utils.ExternalUrl;
import site.diteng.common.sign.PdmServices;

/**
 * Registered as a prototype Spring bean, so each lookup builds a new page object with its own
 * injected fields.
 */
@LastModified(name = "李华", date = "2024-03-07")
@Component
@Scope("prototype")
public class TWebGatherProducts extends SelectPage {
    private static final Logger log = LoggerFactory.getLogger(TWebGatherProducts.class);
    /**
     * Supplies the icon image placed before a product's readme link in the description column.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Returns the same jspPage on every path, with a message set when input or the service call
     * fails; only getPartAssemblyPage's branch returns early with its own grid.
     */
    @Override
    public AbstractPage exec(Object... args) throws TBNotSupportException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        // 菜单项
        setParam("formNo", "998");
        setParam("title", Lang.as("选择商品"));
        // With no menu path configured, a single default left menu entry to product maintenance is
        // shown instead.
        if (menuPath.size() == 0) {
            header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
        } else {
            for (String url : menuPath.keySet()) {
                header.addLeftMenu(url, menuPath.get(url));
            }
        }
        header.setPageTitle(Lang.as("选择商品料号"));
        setName(Lang.as("选择商品料号"));
        jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");

        // 启用自定义勾选排序
        if (AddPartBySelectSort.isOn(this)) {
            // Emitted only when the AddPartBySelectSort user option is on, so the script's custom
            // checkbox ordering stays off by default.
            jspPage.addScriptCode((html) -> html.println("initCheckBoxSort();"));
        }

        // 载入表单
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), action)) {
            DataRow row = new DataRow();
            row.setValue("serviceCode", serviceCode);
            row.setValue("tb", tb);
            row.setValue("changeIt", isChangeIt());
            buff.setValue("serviceCode", serviceCode);

            // 增加调用端扩展机能
            if (args != null && args.length > 0) {
                StringBuilder strBuffer = new StringBuilder();
                for (Object arg : args)
                    strBuffer.append(arg).append("`");
                String p = strBuffer.toString();
                buff.setValue("params", p.substring(0, p.length() - 1));
                for (int i = 0; i < args.length; i += 2) {
                    row.setValue(args[i].toString(), args[i + 1]);
                }
            }

            // 侦测指定的购物车是否存在
            jspPage.addScriptCode((html) -> {
                boolean shopStatus = false;
                try {
                    ShoppingImpl shop1 = Application.getBean(this, ShoppingImpl.class);
                    shopStatus = shop1.read(TBType.ofElseThrow(tb)) != null;
                } catch (Exception e) {
                    log.warn(e.getMessage());
                }
                html.println("select_main(%b, '%s');", shopStatus, escapeJs(tb));
                html.println("clearNearHidden();");
                html.println("trCheck();");
                html.println("addShortcuts();");
                html.println("$('#num').click(function(){this.select();});");
                html.println("$('#num').prop('type','number');");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action(action).buffer(buff).dataRow(new DataRow()).strict(false);

            // Phones keep the optional search fields hidden by default and use the mobile
            // template; other clients switch to ViewDisplay.选择显示 and the _pc template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 带入的参数
            search.addBlock(formStyle.getHiddenField("auiParams", "auiParams"));
            // The caller's parameters row is stored as JSON in both the form row and the buffer,
            // so the hidden auiParams field carries it with each submit.
            search.dataRow().setValue("auiParams", row.json());
            search.buffer().setValue("auiParams", row.json());
            DataRow current = search.dataRow();

            // Default load limit of 500 rows; readAll may later replace it from the request, and
            // the search path rejects values above 50000.
            search.dataRow().setValue("MaxRecord_", 500);
            // 搜索页签
            if (showTabs) {
                // An empty stored tab falls back to the ordinal of 普通料品, so the ordinary product
                // search is the default.
                String searchTab = jspPage.getValue(buff, "searchTab");
                Map<String, String> map = new LinkedHashMap<>();
                map.put(String.valueOf(PartAssemblyHEntity.PartAssemblyTabEnum.普通料品.ordinal()), PartAssemblyHEntity.PartAssemblyTabEnum.普通料品.name());
                map.put(String.valueOf(PartAssemblyHEntity.PartAssemblyTabEnum.料品组件.ordinal()), PartAssemblyHEntity.PartAssemblyTabEnum.料品组件.name());
                // Builds the tab labels keyed by enum ordinal in insertion order, then passes them
                // through Lang.get for display.
                map = Lang.get(PartAssemblyHEntity.PartAssemblyTabEnum.class, map);
                current.setValue("searchTab", Utils.isEmpty(searchTab) ? PartAssemblyHEntity.PartAssemblyTabEnum.普通料品.ordinal() : searchTab);
                PartAssemblyHEntity.PartAssemblyTabEnum type = current.getEnum("searchTab", PartAssemblyHEntity.PartAssemblyTabEnum.class);
                // Choosing the component tab returns at once, so none of the product search
                // blocks, footer buttons or product grid below are built for it.
                if (type == PartAssemblyHEntity.PartAssemblyTabEnum.料品组件) {
                    search.addBlock(new SsrFormStyleExtends().getSearchTabs("searchTab", "search_text_")).toMap(map);
                    return getPartAssemblyPage(jspPage, search, buff);
                } else {
                    search.addBlock(new SsrFormStyleExtends().getSearchTabs("searchTab", "SearchText_", "MaxRecord_")).toMap(map);
                    // Date fields are hidden here but preset to the first and last day of the
                    // current month, so switching to the component tab starts with that range.
                    search.addBlock(formStyle.getHiddenField(Lang.as("起始时间"), "start_date_"));
                    current.setValue("start_date_", new FastDate().toMonthBof());
                    search.addBlock(formStyle.getHiddenField(Lang.as("截止时间"), "end_date_"));
                    current.setValue("end_date_", new FastDate().toMonthEof());
                    search.addBlock(formStyle.getHiddenField("search_text_", "search_text_"));
                }
            } else {
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("商品查询"), "SearchText_")
                        .autofocus(!isPhone()), "MaxRecord_"));
            }
            search.addBlock(formStyle.getString(Lang.as("商品品牌"), "Brand_")
                    .dialog(DialogConfig.showBrandDialog())
                    .placeholder(Lang.as("请点击选择商品品牌"))).display(display);
            search.addBlock(formStyle.getString(Lang.as("商品类别"), "PartClass_")
                    .dialog(DialogConfig.showProductClassDialog())
                    .placeholder(Lang.as("请点击选择大类")).readonly(true));
            search.addBlock(formStyle.getString(Lang.as("品名搜索"), "Desc_"));
            search.addBlock(formStyle.getString(Lang.as("规格搜索"), "Spec_"));
            if (showPrice)
                search.addBlock(formStyle.getString(Lang.as("售价范围"), "listUP")
                        .placeholder(Lang.as("起始售价 - 截止售价"))).display(display);
            search.addBlock(formStyle.getBoolean(Lang.as("库存不等于零"), "Stock_")).display(display);
            // Both BomLevel_ flags write the same field and default it to true; only the label
            // differs between the two options.
            if (showBomLevelSearch) {
                search.addBlock(formStyle.getBoolean(Lang.as("非制成品不显示"), "BomLevel_")).display(display);
                search.dataRow().setValue("BomLevel_", true);
            }
            if (showBomLevel) {
                search.addBlock(formStyle.getBoolean(Lang.as("制成品不显示"), "BomLevel_")).display(display);
                search.dataRow().setValue("BomLevel_", true);

            }

            // Called after all blocks are added, so the loaded configuration applies to the
            // complete form.
            search.loadConfig(this);

            // 底栏及操作
            UIFooter footer = jspPage.getFooter();
            footer.setCheckAllTargetId("chkPartCode");
            // The quantity box starts at 1 and sits in the footer operation area beside the
            // buttons.
            if (showInput) {
                new UIText(footer.getOperation()).setText("&nbsp;" + Lang.as("数量："));
                new UIInputText()
                        .setValue("1")
                        .setStyle("width:3em;")
                        .setOwner(footer.getOperation());
            }
            // The two booleans passed to postPartCode distinguish a normal add from the gift add
            // below, which passes true as its first argument.
            footer.addButton(Lang.as("添加"), String.format("javascript:postPartCode(false, false, '%s')", escapeJs(tb)));
            if (showBackButton)
                footer.addButton(Lang.as("添加并返回"), String.format("javascript:postPartCodeBack('%s','%s')", escapeJs(ownerPage), escapeJs(tb)));
            if (showSpare)
                footer.addButton(Lang.as("赠品"), String.format("javascript:postPartCode(true, false, '%s')", escapeJs(tb)));

            // The boolean result, together with a pageno request parameter, decides whether the
            // service is called; a first visit shows an empty grid.
            boolean button = search.readAll(getRequest(), "submit");
            String code = ""; // 客方料号
            // Scans args for the key CusCode_ and takes the value after it, which later adds
            // cusCode to each product detail link.
            if (args != null && args.length > 1) {
                for (int i = 0; i < args.length; i++) {
                    if ("CusCode_".equals(args[i])) {
                        code = (String) args[i + 1];
                        break;
                    }
                }
            }
            // Copied to a local that never changes, because the description lambda below needs an
            // effectively final variable.
            String cusCode = code;
            DataSet dataOut = new DataSet();
            boolean isGeneral = false;
            if (button || getRequest().getParameter("pageno") != null) {
                DataRow headIn = new DataRow();
                headIn.copyValues(search.dataRow());
                // The service request always asks with Classify_ 1, whatever the form held.
                headIn.setValue("Classify_", 1);
                if (showPrice) {
                    // A range such as "10-20" sets PriceFm 10 and PriceTo 20. A single value like
                    // "10" yields one part and sets no bounds, and a non-numeric side stops the
                    // search with a message.
                    String[] list = search.dataRow().getString("listUP").trim().split("-");
                    if (list.length > 1) {
                        if (!Utils.isNumeric(list[0].trim()) || !Utils.isNumeric(list[1].trim())) {
                            jspPage.setMessage(String.format(Lang.as("售价范围 %s 输入有误，请输入正确的售价范围！"), search.dataRow().getString("listUP")));
                            return jspPage;
                        }
                        headIn.setValue("PriceFm", list[0].trim());
                        headIn.setValue("PriceTo", list[1].trim());
                    }
                }
                // A class path "A->B->C" fills Class1_ A, Class2_ B and Class3_ C. The length
                // checks let a shorter path fill only the first levels.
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
                // 增加调用端扩展机能
                for (int i = 0; i < args.length; i += 2) {
                    headIn.setValue(args[i].toString(), args[i + 1]);
                }
                // 判断载入限制
                if (headIn.hasValue("MaxRecord_")) {
                    String maxRecord = headIn.getString("MaxRecord_");
                    if (!Utils.isNumeric(maxRecord)) {
                        return jspPage.setMessage(Lang.as("载入笔数，请输入数字"));
                    }
                    if (headIn.getInt("MaxRecord_") > 50000) {
                        return jspPage.setMessage(String.format(Lang.as("本次请求的记录数超出了系统最大笔数为 %d 的限制！"), 50000));
                    }
                }
                headIn.setValue("TB_", getTb());
                // The service is chosen by serviceCode, and headIn also carries the document type
                // in TB_.
                ServiceSign svr = new ServiceSign(serviceCode).callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                // A LendCorpNo_ value in the request marks a lend search, which later adds the
                // lend stock column to the grid.
                isGeneral = headIn.hasValue("LendCorpNo_");
                dataOut.appendDataSet(svr.dataOut());
                // The empty result message appears only for a submit, not when the user is just
                // paging.
                if (dataOut.size() == 0 && button) {
                    jspPage.setMessage(Lang.as("暂无该种类商品，请重新选择条件进行搜索！"));
                }
            }

            // Moves the result to its first row before it is handed to the grid.
            dataOut.first();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            grid.setDataSet(dataOut);
            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            select.setField("select");
            select.createText((record, html) -> {
                // Only Classify_ 0 rows get a selectable checkbox; classified rows carry their
                // code in a hidden span marked role partCode.
                if (record.getInt("Classify_") == 0)
                    html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s\"/>", escapeHtml(record.getString("Code_")));
                else
                    html.print("<span role='partCode' style='display: none;'>%s</span>", escapeHtml(record.getString("Code_")));
            });


            ItField it = new ItField(grid);
            if (isChangeIt()) {
                StringField newIt = new StringField(grid, Lang.as("排序"), "newIt_", 4);
                newIt.setReadonly(false);
                newIt.getEditor().setOnUpdate("changeNewIt()");
            }

            StringField col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 6);
            // The image column exists only when the company config enables part images; each image
            // is requested at width 200 and quality 80 and shown at 100 by 100.
            if (CorpConfig.showPartImage(this)) {
                AliyunOssProcess process = new AliyunOssProcess().setWidth(200).setQuality(80);
                StringField col17 = new StringField(grid, Lang.as("商品图片"), "ImgUrl_", 5);
                col17.createText((record, html) -> {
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
            }


            StringField col10 = new StringField(grid, Lang.as("商品编号"), "Code_", 5);
            StringField col2 = new StringField(grid, Lang.as("品名规格"), "descSpec", 12);
            col2.setShortName("");
            // Badges are prepended in turn, so the last one added shows first. A row that is off
            // shelf and has BomLevel_ above 0 reads 制, then 下架, then the description.
            col2.createText((record, html) -> {
                String readmeUrl = record.getString("ReadmeUrl_");
                if (!"".equals(readmeUrl)) {
                    ExternalUrl url = new ExternalUrl(readmeUrl);
                    html.println("<a href=\"%s\"><img src='%s'></a>", url.getUrl(), imageConfig.TAOBAO());
                }
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmTranSP.productDetail");
                url.putParam("partCode", record.getString("Code_"));
                url.putParam("tb", tb);
                // Links to the product detail page in a new window, passing tb and, when present,
                // the customer code found in args.
                if (!"".equals(cusCode))
                    url.putParam("cusCode", cusCode);
                url.setTarget("_blank");
                String desc = escapeHtml(record.getString("Desc_"));
                String spec = escapeHtml(record.getString("Spec_"));
                if (!"".equals(spec))
                    spec = String.format("<font style=\"color: #666666;\">%s</font>", spec);
                boolean lowerShelf = record.getBoolean("LowerShelf_");
                if (lowerShelf) {
                    desc = String.format("<span style='border: 1px solid red; color: red; padding: 0px 0.125em; margin-right: 0.25em;'>%s</span>%s", Lang.as("下架"), desc);
                }
                // 促销商品标记
                if (record.getInt("sales_") > 0 || !"".equals(record.getString("SPNo_")))
                    desc = String.format("<span style='border: 1px solid red; color: red; padding: 0px 0.125em; margin-right: 0.25em;'>%s</span>%s", Lang.as("促"), desc);
                // 销售状态标记
                if (record.getInt("SalesStatus_") > 0) {
                    StringBuilder salesStatus = new StringBuilder();
                    salesStatus.append("<span style='border: 1px solid red; color: red; ");
                    salesStatus.append("padding: 0px 0.125em; margin-right: 0.25em;'>");
                    // SalesStatus_ values 1 to 4 map to new, hot, special and classic; any other
                    // positive value leaves an empty badge.
                    if (record.getInt("SalesStatus_") == 1)
                        salesStatus.append(Lang.as("新品"));
                    else if (record.getInt("SalesStatus_") == 2)
                        salesStatus.append(Lang.as("热销"));
                    else if (record.getInt("SalesStatus_") == 3)
                        salesStatus.append(Lang.as("特价"));
                    else if (record.getInt("SalesStatus_") == 4)
                        salesStatus.append(Lang.as("经典"));
                    salesStatus.append("</span>");
                    desc = salesStatus.toString() + desc;
                }
                // 标记型号与子项
                if (record.getInt("Classify_") > 0) {
                    url.putParam("action", action);
                    StringBuilder classify = new StringBuilder();
                    classify.append("<span style='border: 1px solid red; color: red; ");
                    classify.append("padding: 0px 0.125em; margin-right: 0.25em;' ");
                    classify.append("onclick='return false;'>");
                    if (record.getInt("Classify_") == 1)
                        classify.append(Lang.as("型号"));
                    else if (record.getInt("Classify_") == 2)
                        classify.append(Lang.as("子项"));
                    classify.append("</span>");
                    desc = classify.toString() + desc;
                }
                if (record.getInt("BomLevel_") > 0) {
                    desc = String.format("<span style='border: 1px solid red; color: red; padding: 0px 0.125em; margin-right: 0.25em;'>%s</span>%s", Lang.as("制"), desc);
                }
                url.setName(desc);
                html.println("<a href=\"%s\" target=\"%s\">%s</a> %s", url.getUrl(), url.getTarget(), url.getName(), spec);
            });
            AbstractField col7 = new StringField(grid, Lang.as("单位"), "Unit_", 3);

            AbstractField col3;
            boolean avaiStockOption = AvailableStockOption.isOn(this);
            // The stock label reads as available stock only when both the page flag and the
            // company AvailableStockOption are on; the field is Stock_ either way.
            if (showAvaiSubject && avaiStockOption)
                col3 = new DoubleField(grid, Lang.as("可用库存"), "Stock_", 3);
            else
                col3 = new DoubleField(grid, Lang.as("库存量"), "Stock_", 3);

            AbstractField col9 = null;
            if (isGeneral)
                col9 = new DoubleField(grid, Lang.as("借调方库存"), "LendStock", 4);

            AbstractField col6 = null;
            if (showPrice)
                col6 = new StringField(grid, Lang.as("标准价"), "GoodUP_", 3).setAlign("right");

            AbstractField col4 = new StringField(grid, Lang.as("包装单位"), "Unit1_", 4);
            AbstractField col5 = new DoubleField(grid, Lang.as("包装量"), "Rate1_", 3);

            AbstractField col8 = null;
            if (CorpConfig.showPartDefaultCW(this))
                col8 = new StringField(grid, Lang.as("储位"), "DefaultCW_", 3);

            // Explicit grid lines are built only for phone clients, grouping several fields into
            // each table line.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(select, it, col2);
                grid.addLine().addItem(col1, col8).setTable(true);
                grid.addLine().addItem(col3, col7).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                if (showPrice)
                    grid.addLine().addItem(col6).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
            }

            // 帮助与单据信息
            UIToolbar toolbar = jspPage.getToolBar(this);
            // The standard help section is fetched under this page's name and its document link is
            // hidden.
            UISheetHelp sheetHelp = PageHelp.get(toolbar, "TWebGatherProducts");
            sheetHelp.setHideDocument(true);

            UISheetHelp section2 = new UISheetHelp(toolbar);
            section2.setCaption(Lang.as("订单信息"));
            section2.addLine(Lang.as("当前单别：%s"), tb);
            section2.setHideDocument(true);
            // 显示当前单号
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // Unlike the script lambda, an unsupported tb here throws TBNotSupportException out of
            // exec; with no shopping record, only the document type line is shown.
            ShoppingRecord record = shop.read(TBType.ofElseThrow(tb));
            if (record != null) {
                String tbNo = record.getTbNo();
                section2.addLine(Lang.as("当前单号：%s"), tbNo);
            }
            return jspPage;
        }
    }

    // 料品组件页签
    private AbstractPage getPartAssemblyPage(UICustomPage jspPage, VuiForm search, MemoryBuffer buff) throws TBNotSupportException {
        // Shows the component search: a required date range, the product search fields kept as
        // hidden values, and a grid whose select link opens the component append page. readAll's
        // result is ignored, so the service runs on every visit, with enable_ preset to true
        // before the request is read.
        SsrFormStyleDefault formStyle = search.defaultStyle();
        search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "start_date_", "end_date_")
                .required(true));
        search.addBlock(formStyle.getHiddenField(Lang.as("商品品牌"), "Brand_"));
        search.addBlock(formStyle.getHiddenField(Lang.as("商品类别"), "PartClass_"));
        search.addBlock(formStyle.getHiddenField(Lang.as("商品查询"), "SearchText_"));
        search.addBlock(formStyle.getHiddenField(Lang.as("规格搜索"), "Spec_"));
        search.addBlock(formStyle.getHiddenField(Lang.as("售价范围"), "listUP"));
        search.addBlock(formStyle.getHiddenField(Lang.as("载入笔数"), "MaxRecord_"));

        search.dataRow().setValue("enable_", true);
        search.loadConfig(this);
        search.readAll(getRequest(), "submit");

        // On failure the page comes back with the service message and no grid.
        ServiceSign svr = PdmServices.SvrPartAssembly.search.callLocal(this, search.dataRow());
        if (svr.isFail())
            return jspPage.setMessage(svr.message());

        DataSet dataOut = svr.dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

        ItField itField = new ItField(grid);
        StringField col1 = new StringField(grid, Lang.as("组件编号"), "code_", 4);
        StringField col2 = new StringField(grid, Lang.as("组件名称"), "name_", 4);
        StringField col3 = new StringField(grid, Lang.as("组件材料"), "material", 10);
        StringField col4 = new StringField(grid, Lang.as("备注"), "remark_", 6);

        OperaField optSelect = new OperaField(grid);
        optSelect.setValue(Lang.as("选择"));
        // Each row's select link opens the component append page with that row's code_.
        optSelect.createUrl((ds, opt) -> {
            // 跳转到组件追加明细
            opt.setSite("TFrmBOM.assemblyAppendBody")
                    .putParam("code", ds.getString("code_"));
        });

        // 帮助与单据信息
        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, "TWebGatherProducts");

        UISheetHelp section2 = new UISheetHelp(toolbar);
        section2.setCaption(Lang.as("订单信息"));
        section2.addLine(Lang.as("当前单别：%s"), tb);
        // 显示当前单号
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        // As in exec, an unsupported tb throws out of this method, and the document number line
        // appears only when a shopping record exists.
        ShoppingRecord record = shop.read(TBType.ofElseThrow(tb));
        if (record != null) {
            String tbNo = record.getTbNo();
            section2.addLine(Lang.as("当前单号：%s"), tbNo);
        }

        // A msg left in the buffer is shown once and then cleared, so a reload does not repeat it.
        String msg = buff.getString("msg");
        if (!Utils.isEmpty(msg)) {
            jspPage.setMessage(msg);
            buff.setValue("msg", "");
        }

        // As in exec, explicit grid lines are built only on phones.
        if (this.isPhone()) {
            grid.addLine().addItem(itField);
            grid.addLine().addItem(col1, col2).setTable(true);
            grid.addLine().addItem(col3, col4).setTable(true);
        }

        return jspPage;
    }

    /**
     * Passes funcCode straight to the superclass default dispatch and returns its result.
     */
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    /**
     * A null input gives "". The five HTML-significant characters become entities, e.g. a<b
     * becomes a&lt;b.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

    private static String escapeJs(Object value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            if (Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' || ch == '.')
                sb.append(ch);
            else
                sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }
}
