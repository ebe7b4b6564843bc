package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.BuildRecord;
import cn.cerc.ui.other.UrlMenu;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.ShowBottomUP;
import site.diteng.common.admin.services.options.user.ShowInUP;
import site.diteng.common.admin.services.options.user.ShowOutUP;
import site.diteng.common.admin.services.options.user.ShowWholesaleUP;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.utils.ExternalUrl;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.other.CWCode_Recoder;

/**
 * Product information maintenance form: search panel, category links, the
 * result grid or phone chunks for the product list, and the toolbar actions.
 */
@Webform(module = "Pdm", name = "商品资料维护", group = MenuGroupEnum.日常操作)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class TFrmPartInfo extends CustomForm implements BuildRecord, IimportExcel {

    /**
     * Extension points that enabled plugins implement. Each hook runs for every plugin in list
     * order while the search form and toolbar are built.
     */
    public interface Plugin_TFrmPartInfo_execute extends Plugin {
        void execute_addParam(VuiForm search, SsrFormStyleDefault style);

        void execute_UISheetUrl(UISheetUrl section);

        boolean execute_section3();

        void execute_attachMenu(UISheetUrl section);

        void execute_attachPrint(UISheetUrl section);
    }

    private static final Logger log = LoggerFactory.getLogger(TFrmPartInfo.class);

    /**
     * Root product category code. It is the default objType and is also posted in form2 as PCode.
     */
    public final static String ObjPartType = "1003";

    @Autowired
    private ImageConfig imageConfig;

    @Override
    public IPage execute() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("商品资料维护"));
        var pluginList = PluginFactory.getPlugins(this, Plugin_TFrmPartInfo_execute.class);
        // 底部按钮
        UIFooter footer = jspPage.getFooter();
        // When the FrmPartPrinciple menu is ordered, adding a product goes through the principle
        // page, which returns to this form via resultUrl. Otherwise the form's own appendBySelf is
        // used.
        if (CusMenus.isOrderMenu(this, "FrmPartPrinciple")) {
            UrlRecord url = new UrlRecord();
            url.setSite("FrmPrincipleCreatePart.createPart");
            url.putParam("resultUrl", "TFrmPartInfo");
            footer.addButton(Lang.as("增加商品"), url.getUrl());
        } else {
            footer.addButton(Lang.as("增加商品"), "TFrmPartInfo.appendBySelf?classify=0");
        }
        // classify=1 creates a model, and classify=0 above creates an ordinary product.
        footer.addButton(Lang.as("增加型号"), "TFrmPartInfo.appendBySelf?classify=1");
        // Check-all targets the checkboxes named checkBoxName that the grid and the phone chunks
        // create for each product.
        footer.setCheckAllTargetId("checkBoxName");
        // 权限判断
        int hide = UserPriceControlEnum.upHide.ordinal();
        boolean showOutUP = ShowOutUP.val(this) != hide;
        boolean showWholesaleUP = ShowWholesaleUP.val(this) != hide;
        boolean showBottomUP = ShowBottomUP.val(this) != hide;
        boolean showInUP = ShowInUP.val(this) != hide;
        // The buffer is keyed by the user code and this form's name, so the category, page number
        // and message kept here are per user.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmPartInfo"})) {
            // Remembers the requested page; a missing or non-numeric pageno counts as page 1.
            buff.setValue("partInfoPage", Utils.strToIntDef(getRequest().getParameter("pageno"), 1));
            jspPage.addScriptFile("js/base/product/TFrmPartInfo.js");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("page_main();");
                html.println("setFocusSelect('searchText,desc,spec');");
            });
            // 搜索栏位
            String objType = buff.getString("objType");
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow searchData = new DataRow();
            // The category comes from the buffer first and falls back to the root code ObjPartType
            // when the buffer is empty.
            searchData.setValue("objType", Utils.isEmpty(objType) ? ObjPartType : objType);
            search.action("TFrmPartInfo").strict(false);
            search.dataRow(searchData);
            search.buffer(buff);
            int display; // 设置显示效果
            SsrFormStyleDefault style = search.defaultStyle();
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(style.getSearchTextButton().field("searchText").maxRecord("maxRecord").autofocus(true));
            search.addBlock(style.getString(Lang.as("品名搜索"), "desc").expand(true)).display(display);
            search.addBlock(style.getString(Lang.as("规格搜索"), "spec").expand(true)).display(display);
            search.addBlock(style.getString(Lang.as("商品品牌"), "brand")
                    .dialog(new String[]{DialogConfig.showBrandDialog()})
                    .placeholder(Lang.as("请点击获取品牌"))).display(display);
            search.addBlock(style.getString(Lang.as("商品类别"), "partClass")
                    .dialog(new String[]{"showProductClassDialog", "", "true"})
                    .placeholder(Lang.as("请点击选择大类")).readonly(true)
            ).display(display);

            // Both maps are filled from the same storage-code list, so the branch and default
            // warehouse pickers offer the same choices.
            List<CWCode_Recoder> stockCWList = getAllCW("");
            Map<String, String> fdCWMap = new HashMap<>();
            Map<String, String> fdWHMap = new HashMap<>();
            stockCWList.forEach(item -> {
                fdCWMap.put(item.getCode(), item.getName());
                fdWHMap.put(item.getCode(), item.getName());
            });
            search.addBlock(style.getString(Lang.as("分仓查询"), "CWCode").toMap(fdCWMap)).display(display);
            search.addBlock(style.getString(Lang.as("默认仓别"), "WHCode").toMap(fdWHMap)).display(display);
            search.addBlock(style.getString(Lang.as("商品进价"), "inUP")).display(display);
            search.addBlock(style.getString(Lang.as("售价范围"), "listUP").placeholder(Lang.as("起始售价 - 截止售价"))).display(display);
            search.addBlock(style.getString(Lang.as("商品图片"), "fileNum")
                    .toMap("", Lang.as("所有商品"))
                    .toMap("0", Lang.as("无图片"))
                    .toMap("1", Lang.as("有图片"))
            ).display(display);
            search.addBlock(style.getString(Lang.as("型号类别"), "Assortment")
                    .toMap("", Lang.as("请选择"))
                    .toMap("0", Lang.as("普通"))
                    .toMap("1", Lang.as("型号"))
                    .toMap("2", Lang.as("子项"))
            ).display(display);
            search.addBlock(style.getString(Lang.as("销售类别"), "SalesStatus")
                    .toMap("", Lang.as("所有类别"))
                    .toMap("0", Lang.as("普通"))
                    .toMap("1", Lang.as("新品"))
                    .toMap("2", Lang.as("热销"))
                    .toMap("3", Lang.as("特价"))
                    .toMap("4", Lang.as("经典"))
            ).display(display);
            // Set before readAll, so 500 is only the default and a submitted maxRecord overrides
            // it.
            searchData.setValue("maxRecord", 500);
            search.addBlock(style.getBoolean(Lang.as("库存不等于零"), "stock")).display(display);
            search.addBlock(style.getBoolean(Lang.as("商品下架"), "lowerShelf")).display(display);
            search.addBlock(style.getString(Lang.as("商品状态"), "used")
                    .toMap("", Lang.as("未停用"))
                    .toMap("2", Lang.as("已停用"))
            ).display(display);
            // The launch month must be six digits, year then month, for example 202401.
            search.addBlock(style.getString(Lang.as("上市年月"), "pushMonth")
                    .dialog(new String[]{DialogConfig.showYMDialog()})
                    .placeholder("yyyyMM").pattern("\\d{4}\\d{2}")).option("option", "2");
            search.addBlock(style.getString(Lang.as("账面库存"), "rangeStock")
                    .placeholder(Lang.as("起始库存 ~ 截止库存"))).option("option", "2");
            search.addBlock(style.getString(Lang.as("批发范围"), "outUP2")
                    .placeholder(Lang.as("起始批发 ~ 截止批发"))).option("option", "2");
            String objTypeField = "objType";
            // An explicit objType parameter overrides the buffered category and is saved back to
            // the buffer. A blank or whitespace-only value is ignored.
            String objType_re = getRequest().getParameter(objTypeField);
            if (objType_re != null && !"".equals(objType_re.trim())) {
                searchData.setValue(objTypeField, objType_re);
                buff.setValue(objTypeField, objType_re);
            }

            search.addBlock(style.getDateRange(Lang.as("建档日期"), "appDateFrom", "appDateTo").placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")).option("option", "2");
            search.addBlock(style.getDateRange(Lang.as("更新日期"), "updateDateFrom", "updateDateTo").placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")).option("option", "2");
            search.addBlock(style.getString(Lang.as("商品来源"), "partSource")
                    .toMap("", Lang.as("全部"))
                    .toMap("0", Lang.as("外购件"))
                    .toMap("1", Lang.as("自制件"))
                    .toMap("2", Lang.as("委外件"))
                    .toMap("3", Lang.as("客供件"))
            ).option("option", "2");
            search.addBlock(style.getString(Lang.as("是否打折"), "allowDiscount")
                    .toMap("", Lang.as("全部"))
                    .toMap("0", Lang.as("不允许打折"))
                    .toMap("1", Lang.as("允许打折"))
            ).option("option", "2");
            // The main supplier filter is always hidden by default, on phone and PC alike.
            String[] mDialogs = new String[]{DialogConfig.showSupDialog()};
            search.addBlock(style.getCodeName(Lang.as("主供应商"), "supCode", mDialogs)).display(ViewDisplay.默认隐藏.ordinal());
            // Plugin fields must be added before loadConfig and readAll so they are configured and
            // filled from the request like the built-in ones.
            pluginList.forEach(item -> item.execute_addParam(search, style));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");
            // 传递参数
            String desc = searchData.getString("desc");
            String spec = searchData.getString("spec");
            String brand = searchData.getString("brand");
            // The category picker value is split on "->" into up to three levels. For example,
            // "A->B->C" gives Class1_ "A", Class2_ "B" and Class3_ "C". An empty value still
            // yields one element "", so Class1_ is then sent as an empty string.
            String[] partClass =  searchData.getString("partClass").split("->");
            String searchText = searchData.getString("searchText");
            String cwCode = searchData.getString("CWCode");
            String whCode = searchData.getString("WHCode");
            String inUP = searchData.getString("inUP");
            // A zero or missing maximum falls back to 500 records.
            int maxRecord = searchData.getInt("maxRecord") == 0 ? 500 : searchData.getInt("maxRecord");
            String stock = searchData.getString("stock");
            String used = searchData.getString("used");
            String pushMonth = searchData.getString("pushMonth");
            objType = searchData.getString("objType");
            String appDateFrom = searchData.getString("appDateFrom");
            String appDateTo = searchData.getString("appDateTo");
            String updateDateFrom = searchData.getString("updateDateFrom");
            String updateDateTo = searchData.getString("updateDateTo");
            String supCode = searchData.getString("supCode");
            // 返回上级链接
            UrlMenu urlParent = null;
            // Category codes grow by four characters per level, so the parent is the code minus
            // its last four characters. For example, "10030001" links back to "1003". The root
            // code ObjPartType is only four characters long and gets no parent link.
            if (!"".equals(objType) && objType.length() > 4) {
                urlParent = new UrlMenu(null);
                urlParent.setName(Lang.as("返回上级"));
                urlParent.setUrl(String.format("TFrmPartInfo?objType=%s&submit=updateBuff", objType.substring(0, objType.length() - 4)));
            }
            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            // 传递参数
            DataRow head = new DataRow();
            head.setValue("MaxRecord_", maxRecord);
            head.setValue("ObjType_", objType);
            // Only when the OEM_214021 plugin is enabled is the operate flag sent to the download
            // service.
            if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                head.setValue("operate", true);
            }
            // Filters are sent only on a submit or a page change. A first plain visit instead asks
            // for the top-level products (PartViewTop_).
            if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                // Category links carry submit=updateBuff, which stores the chosen category in the
                // buffer so the next visit without parameters opens it again.
                if ("updateBuff".equals(submit))
                    buff.setValue(objTypeField, objType);
                head.setValue("Desc_", desc);
                head.setValue("Spec_", spec);
                // Only the stopped state "2" is sent; the empty "not stopped" choice sends no
                // Used_ filter.
                if (!"".equals(used) && "2".equals(used))
                    head.setValue("Used_", used);
                // "*" means "all" for brand, warehouse and storage codes, so it sends no filter.
                if (!"".equals(brand) && !"*".equals(brand))
                    head.setValue("Brand_", brand);
                if (partClass.length > 0)
                    head.setValue("Class1_", partClass[0]);
                if (partClass.length > 1)
                    head.setValue("Class2_", partClass[1]);
                if (partClass.length > 2)
                    head.setValue("Class3_", partClass[2]);
                if (!"".equals(cwCode) && !"*".equals(cwCode))
                    head.setValue("CWCode_", cwCode);
                if (!"".equals(whCode) && !"*".equals(whCode))
                    head.setValue("WHCode_", whCode);
                if (!"".equals(pushMonth))
                    head.setValue("PushMonth_", pushMonth);
                if (!"".equals(searchText))
                    head.setValue("SearchText_", searchText);
                if (!"".equals(supCode))
                    head.setValue("SupCode_", supCode);
                if (!"".equals(inUP))
                    head.setValue("InUP_", inUP);
                // The retail range needs both bounds separated by "-". For example, "10 - 20"
                // gives ListUP_From "10" and ListUP_To "20". A single value sends no range, and
                // any parts after the second are ignored.
                String[] list = searchData.getString("listUP").trim().split("-");
                if (list.length > 1) {
                    head.setValue("ListUP_From", list[0].trim());
                    head.setValue("ListUP_To", list[1].trim());
                }
                // Stock and wholesale ranges use "~" rather than "-". For example, "0 ~ 100" gives
                // Stock_From "0" and Stock_To "100". Input without a "~" adds no filter.
                String[] stocks = searchData.getString("rangeStock").trim().split("~");
                if (stocks.length > 1) {
                    head.setValue("Stock_From", stocks[0].trim());
                    head.setValue("Stock_To", stocks[1].trim());
                }
                String[] outUP2 = searchData.getString("outUP2").trim().split("~");
                if (outUP2.length > 1) {
                    head.setValue("OutUP2_From", outUP2[0].trim());
                    head.setValue("OutUP2_To", outUP2[1].trim());
                }
                // The stock checkbox is sent as Stock_ = 0, not as the checkbox value.
                if (!"".equals(stock))
                    head.setValue("Stock_", 0);
                if (!"".equals(appDateFrom))
                    head.setValue("AppDateFrom_", appDateFrom);
                if (!"".equals(appDateTo))
                    head.setValue("AppDateTo_", appDateTo);
                if (!"".equals(updateDateFrom))
                    head.setValue("UpdateDateFrom_", updateDateFrom);
                if (!"".equals(updateDateTo))
                    head.setValue("UpdateDateTo_", updateDateTo);
                // Only a checked off-shelf box is sent; unchecked sends nothing rather than false.
                if (searchData.getBoolean("lowerShelf"))
                    head.setValue("LowerShelf_", searchData.getBoolean("lowerShelf"));
                if (!"".equals(searchData.getString("fileNum")))
                    head.setValue("FileNum_", searchData.getString("fileNum"));
                if (!"".equals(searchData.getString("SalesStatus")))
                    head.setValue("SalesStatus_", searchData.getString("SalesStatus"));
                if (!"".equals(searchData.getString("Assortment")))
                    head.setValue("Assortment", searchData.getString("Assortment"));
                // These keys are sent whenever present, even when empty, unlike the "" checks
                // above.
                if (searchData.hasValue("isCodeOrder"))
                    head.setValue("isCodeOrder", searchData.getBoolean("isCodeOrder"));
                if (searchData.hasValue("partSource"))
                    head.setValue("PartSource_", searchData.getString("partSource"));
                if (searchData.hasValue("allowDiscount"))
                    head.setValue("AllowDiscount_", searchData.getString("allowDiscount"));
            } else {
                head.setValue("PartViewTop_", true); // 默认展开最上方1级商品
            }

            // 分类列表
            ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this, head);
            // On a service failure, the page shows only the message, without the category links,
            // list or toolbar.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            UIGroupBox levels = new UIGroupBox(jspPage.getContent());
            levels.setId("category");
            // 商品列表
            DataSet dataOut = svr.dataOut();
            // Category rows (IsType_) become navigation links and are deleted from the result, so
            // the grid or chunks below list only products.
            while (dataOut.fetch()) {
                if (dataOut.getBoolean("IsType_")) {
                    UrlMenu url = new UrlMenu(levels);
                    // The link text is the category description directly followed by its spec.
                    url.setName(dataOut.getString("Desc_") + dataOut.getString("Spec_"));
                    url.setUrl(String.format("TFrmPartInfo?objType=%s&submit=updateBuff", dataOut.getString("Code_")));
                    url.setCssStyle("padding-right:1.5em;");
                    dataOut.delete();
                }
            }
            // 返回上级
            if (urlParent != null) {
                levels.addComponent(urlParent);
            }
            // The fetch loop left the cursor at the end, so it is moved back to the first
            // remaining row before the rows are rendered.
            dataOut.first();
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            // Hidden fields that the page script fills in before it submits form2 for the batch
            // actions.
            form2.addHidden("PCode", ObjPartType);
            form2.addHidden("categoryTag", "part");
            form2.addHidden("type", "");
            form2.addHidden("code", "");
            form2.addHidden("class", "");
            form2.addHidden("service", "");
            form2.addHidden("exportKey", "");
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(form2);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                // 第一行
                var block8 = new VuiBlock310101(chunk);
                // The checkbox value is the product code, so batch actions receive the codes of
                // the checked rows.
                block8.slot0(chunkStyle.getCheckboxIt("checkBoxName", () -> dataOut.getString("Code_")));
                block8.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url17 = new UrlRecord();
                    url17.setSite("TFrmPartInfo.modify");
                    url17.putParam("partCode", dataOut.getString("Code_"));
                    return url17.getUrl();
                }));
                // 品名一行
                block8.slot1(chunkStyle2.getCustomString("", "descSpec", () -> {
                    // Desc_ and Spec_ are escaped before they are placed in the generated HTML.
                    String descSpec = escapeHtml(dataOut.getString("Desc_"));
                    String partCode = dataOut.getString("Code_");
                    String spec_ = escapeHtml(dataOut.getString("Spec_"));
                    String html = "";
                    if (!"".equals(spec_))
                        spec_ = String.format("<font style=\"color: #666666;\">%s</font>", spec_);
                    var appdate = dataOut.getDatetime("AppDate_");
                    FastDate now = new FastDate();
                    int days = now.subtract(Datetime.DateType.Day, appdate);
                    String colorCss = "oneMonth";
                    String title = String.format("建档日期小于一个月(%s)", appdate.toString());
                    // Age bands in days since AppDate_: up to 30 is oneMonth, 31 to 89 is
                    // threeMonth, 90 to 364 is overThreeMonth, and 365 or more is overOneYear.
                    // Exactly 30 days still counts as under a month.
                    if (days > 30 && days < 90) {
                        colorCss = "threeMonth";
                        title = String.format("建档日期一至三个月(%s)", appdate);
                    }
                    if (days >= 90 && days < 365) {
                        colorCss = "overThreeMonth";
                        title = String.format("建档日期三个月至1年(%s)", appdate);
                    }
                    if (days >= 365) {
                        colorCss = "overOneYear";
                        title = String.format("建档日期大于1年(%s)", appdate);
                    }
                    html += String.format("<em class=\"%s\" title='%s'>&nbsp;</em>", colorCss, title);
                    String readmeUrl = dataOut.getString("ReadmeUrl_");
                    if (!"".equals(readmeUrl)) {
                        ExternalUrl url17 = new ExternalUrl(readmeUrl);
                        html += String.format("<a href=\"%s\"><img src='%s'></a>", url17.getUrl(), imageConfig.TAOBAO());
                    }
                    UISpan lowerImg = null;
                    boolean lowerShelf = dataOut.getBoolean("LowerShelf_");
                    if (lowerShelf) {
                        lowerImg = new UISpan();
                        lowerImg.setRole("salesStatus");
                        lowerImg.setText(Lang.as("下架"));
                    }
                    int salesStatus = dataOut.getInt("SalesStatus_");
                    UISpan img = null;
                    // SalesStatus_ 1 to 4 get a label, matching the sales category choices in the
                    // search form; 0 gets none.
                    if (salesStatus > 0) {
                        img = new UISpan();
                        img.setRole("salesStatus");
                        if (salesStatus == 1) {
                            img.setText(Lang.as("新品"));
                        } else if (salesStatus == 2) {
                            img.setText(Lang.as("热销"));
                        } else if (salesStatus == 3) {
                            img.setText(Lang.as("特价"));
                        } else if (salesStatus == 4) {
                            img.setText(Lang.as("经典"));
                        }
                    }
                    UISpan classify = null;
                    // Classify_ 1 is labelled as a model and 2 as a sub-item; 0 or other values
                    // get no label.
                    if (dataOut.getInt("Classify_") > 0) {
                        classify = new UISpan();
                        classify.setRole("salesStatus");
                        if (dataOut.getInt("Classify_") == 1) {
                            classify.setText(Lang.as("型号"));
                        } else if (dataOut.getInt("Classify_") == 2) {
                            classify.setText(Lang.as("子项"));
                        }
                    }
                    UrlRecord url17 = new UrlRecord();
                    url17.setSite("PartInfo");
                    url17.setName(descSpec);
                    url17.putParam("code", partCode);
                    url17.setTarget("_blank");
                    html += String.format("<a href=\"%s\" >%s%s%s%s</a> %s", url17.getUrl(),
                            (lowerImg != null) ? lowerImg.toString() : "",
                            (img != null) ? img.toString() : "",
                            (classify != null) ? classify.toString() : "",
                            url17.getName(), spec_);
                    return html;
                }));
                // 第二行
                var block11 = new VuiBlock2101(chunk);
                block11.slot0(chunkStyle2.getPartClassField().row());
                block11.slot1(chunkStyle.getRowString(Lang.as("单位"), "Unit_"));
                if (showInUP) {
                    var block31 = new VuiBlock2101(chunk);
                    block31.slot0(chunkStyle2.getCustomRowString(Lang.as("进货价"), "InUP_", () -> {
                        // Model rows (Classify_ 1) show the stored price text unchanged. Other
                        // rows are formatted to at most four decimals; for example, 3.14159 shows
                        // as "3.1416" and 12.5 as "12.5".
                        if (dataOut.getInt("Classify_") == 1) {
                            return dataOut.getString("InUP_");
                        } else {
                            return Utils.formatFloat("#.####", dataOut.getDouble("InUP_"));
                        }
                    }));
                }
                // When both the factory and the wholesale price are visible, they share one row.
                // Otherwise the wholesale price gets a row of its own in the else branch.
                if (showBottomUP) {
                    var block31 = new VuiBlock2101(chunk);
                    block31.slot0(chunkStyle2.getCustomRowString(Lang.as("出厂价"), "OutUP_", () -> {
                        if (dataOut.getInt("Classify_") == 1) {
                            return dataOut.getString("OutUP_");
                        } else {
                            return Utils.formatFloat("#.####", dataOut.getDouble("OutUP_"));
                        }
                    }));
                    if (showWholesaleUP) {
                        block31.slot1(chunkStyle2.getCustomRowString(Lang.as("批发价"), "OutUP2_", () -> {
                            if (dataOut.getInt("Classify_") == 1) {
                                return dataOut.getString("OutUP2_");
                            } else {
                                return Utils.formatFloat("#.####", dataOut.getDouble("OutUP2_"));
                            }
                        }));
                    }
                } else {
                    if (showWholesaleUP) {
                        var block31 = new VuiBlock2101(chunk);
                        block31.slot0(chunkStyle2.getCustomRowString(Lang.as("批发价"), "OutUP2_", () -> {
                            if (dataOut.getInt("Classify_") == 1) {
                                return dataOut.getString("OutUP2_");
                            } else {
                                return Utils.formatFloat("#.####", dataOut.getDouble("OutUP2_"));
                            }
                        }));
                    }
                }
                if (showOutUP) {
                    var block41 = new VuiBlock2101(chunk);
                    block41.slot0(chunkStyle2.getCustomRowString(Lang.as("零售价"), "ListUP_", () -> {
                        if (dataOut.getInt("Classify_") == 1) {
                            return dataOut.getString("ListUP_");
                        } else {
                            return Utils.formatFloat("#.####", dataOut.getDouble("ListUP_"));
                        }
                    }));
                    block41.slot1(chunkStyle2.getCustomRowString(Lang.as("会员价"), "VipUP_", () -> {
                        if (dataOut.getInt("Classify_") == 1) {
                            return dataOut.getString("VipUP_");
                        } else {
                            return Utils.formatFloat("#.####", dataOut.getDouble("VipUP_"));
                        }
                    }));
                }
                // 第三行
                var block21 = new VuiBlock2101(chunk);
                block21.slot0(chunkStyle.getRowString(Lang.as("默认仓别"), "CWCode_"));
                block21.slot1(chunkStyle.getRowString(Lang.as("品牌"), "Brand_"));
            } else {
                DataGrid grid = jspPage.createGrid(form2, dataOut);
                AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
                select.createText((rs, html) -> html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>", rs.getString("Code_")));
                new ItField(grid);
                new StringField(grid, Lang.as("品牌"), "Brand_", 4);
                StringField col2 = new StringField(grid, Lang.as("商品类别"), "Class1_", 6);
                col2.createText((record, html) -> {
                    String partClass1 = record.getString("Class1_");
                    // Joins the non-empty category levels with "-"; for example, "A", "B" and ""
                    // gives "A-B".
                    if (!"".equals(record.getString("Class2_")))
                        partClass1 += "-" + record.getString("Class2_");
                    if (!"".equals(record.getString("Class3_")))
                        partClass1 += "-" + record.getString("Class3_");
                    html.print(escapeHtml(partClass1));
                });
                col2.setRole("partClass");
                StringField col11 = new StringField(grid, Lang.as("商品编号"), "Code_", 6);
                StringField col3 = new StringField(grid, Lang.as("品名规格"), "descSpec", 12);
                col3.setShortName("");
                col3.createText((record, html) -> {
                    String descSpec = escapeHtml(record.getString("Desc_"));
                    String partCode = record.getString("Code_");
                    String spec_ = escapeHtml(record.getString("Spec_"));
                    if (!"".equals(spec_))
                        spec_ = String.format("<font style=\"color: #666666;\">%s</font>", spec_);
                    var appdate = dataOut.getDatetime("AppDate_");
                    FastDate now = new FastDate();
                    int days = now.subtract(Datetime.DateType.Day, appdate);
                    String colorCss = "oneMonth";
                    String title = String.format("建档日期小于一个月(%s)", appdate.toString());
                    // Same age bands as the phone view: up to 30, 31 to 89, 90 to 364, and 365
                    // days or more.
                    if (days > 30 && days < 90) {
                        colorCss = "threeMonth";
                        title = String.format("建档日期一至三个月(%s)", appdate);
                    }
                    if (days >= 90 && days < 365) {
                        colorCss = "overThreeMonth";
                        title = String.format("建档日期三个月至1年(%s)", appdate);
                    }
                    if (days >= 365) {
                        colorCss = "overOneYear";
                        title = String.format("建档日期大于1年(%s)", appdate);
                    }
                    html.print("<em class=\"%s\" title='%s'>&nbsp;</em>", colorCss, title);
                    String readmeUrl = record.getString("ReadmeUrl_");
                    if (!"".equals(readmeUrl)) {
                        ExternalUrl url17 = new ExternalUrl(readmeUrl);
                        html.println("<a href=\"%s\"><img src='%s'></a>", url17.getUrl(), imageConfig.TAOBAO());
                    }
                    UISpan lowerImg = null;
                    boolean lowerShelf = record.getBoolean("LowerShelf_");
                    if (lowerShelf) {
                        lowerImg = new UISpan();
                        lowerImg.setRole("salesStatus");
                        lowerImg.setText(Lang.as("下架"));
                    }
                    int salesStatus = record.getInt("SalesStatus_");
                    UISpan img = null;
                    if (salesStatus > 0) {
                        img = new UISpan();
                        img.setRole("salesStatus");
                        if (salesStatus == 1) {
                            img.setText(Lang.as("新品"));
                        } else if (salesStatus == 2) {
                            img.setText(Lang.as("热销"));
                        } else if (salesStatus == 3) {
                            img.setText(Lang.as("特价"));
                        } else if (salesStatus == 4) {
                            img.setText(Lang.as("经典"));
                        }
                    }
                    UISpan classify = null;
                    if (record.getInt("Classify_") > 0) {
                        classify = new UISpan();
                        classify.setRole("salesStatus");
                        if (record.getInt("Classify_") == 1) {
                            classify.setText(Lang.as("型号"));
                        } else if (record.getInt("Classify_") == 2) {
                            classify.setText(Lang.as("子项"));
                        }
                    }
                    UrlRecord url17 = new UrlRecord();
                    url17.setSite("PartInfo");
                    url17.setName(descSpec);
                    url17.putParam("code", partCode);
                    url17.setTarget("_blank");
                    html.print("<a href=\"%s\" >%s%s%s%s</a> %s", url17.getUrl(),
                            (lowerImg != null) ? lowerImg.toString() : "",
                            (img != null) ? img.toString() : "",
                            (classify != null) ? classify.toString() : "",
                            url17.getName(), spec_);
                });
                StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 2);
                col4.setAlign("center");
                StringField col13 = new StringField(grid, Lang.as("英文名称"), "EnDescSpec", 8);
                col13.createText(((rs, html) -> {
                    // Shows "EnDesc_，EnSpec_" when there is an English spec, otherwise only
                    // EnDesc_.
                    if (!Utils.isEmpty(rs.getString("EnSpec_")))
                        html.print(escapeHtml(rs.getString("EnDesc_") + "，" + rs.getString("EnSpec_")));
                    else
                        html.print(escapeHtml(rs.getString("EnDesc_")));
                }));
                AbstractField col14 = null;
                if (showInUP) {
                    col14 = new StringField(grid, Lang.as("进货价"), "InUP_", 3).setAlign("right");
                    col14.createText(((rs, html) -> {
                        // As in the phone view, model rows print the raw price text and other rows
                        // print at most four decimals.
                        if (rs.getInt("Classify_") == 1) {
                            html.print(rs.getString("InUP_"));
                        } else {
                            html.print(Utils.formatFloat("#.####", rs.getDouble("InUP_")));
                        }
                    }));
                }

                AbstractField col5 = null;
                if (showBottomUP) {
                    col5 = new StringField(grid, Lang.as("出厂价"), "OutUP_", 3).setAlign("right");
                    col5.createText(((rs, html) -> {
                        if (rs.getInt("Classify_") == 1) {
                            html.print(rs.getString("OutUP_"));
                        } else {
                            html.print(Utils.formatFloat("#.####", rs.getDouble("OutUP_")));
                        }
                    }));
                }

                AbstractField col6 = null;
                if (showWholesaleUP) {
                    col6 = new StringField(grid, Lang.as("批发价"), "OutUP2_", 3).setAlign("right");
                    col6.createText(((rs, html) -> {
                        if (rs.getInt("Classify_") == 1) {
                            html.print(rs.getString("OutUP2_"));
                        } else {
                            html.print(Utils.formatFloat("#.####", rs.getDouble("OutUP2_")));
                        }
                    }));
                }
                AbstractField col7 = null;
                AbstractField col8 = null;
                if (showOutUP) {
                    col7 = new DoubleField(grid, Lang.as("零售价"), "ListUP_", 3);
                    col7.createText(((rs, html) -> {
                        if (rs.getInt("Classify_") == 1) {
                            html.print(rs.getString("ListUP_"));
                        } else {
                            html.print(Utils.formatFloat("#.####", rs.getDouble("ListUP_")));
                        }
                    }));
                    col8 = new DoubleField(grid, Lang.as("会员价"), "VipUP_", 3);
                    col8.createText(((rs, html) -> {
                        if (rs.getInt("Classify_") == 1) {
                            html.print(rs.getString("VipUP_"));
                        } else {
                            html.print(Utils.formatFloat("#.####", rs.getDouble("VipUP_")));
                        }
                    }));
                }
                StringField col9 = new StringField(grid, Lang.as("默认仓别"), "CWCode_", 4);
                StringField col12 = new StringField(grid, Lang.as("储位"), "DefaultCW_", 4);
                new DoubleField(grid, Lang.as("当前库存"), "Stock_", 3);
                DoubleField col10 = new DoubleField(grid, Lang.as("可用库存"), "AvaiStock_");
                StringField col15 = new StringField(grid, Lang.as("主供应商"), "SupName_", 4);
                AbstractField opera = new OperaField(grid).setShortName("");
                opera.setValue(Lang.as("内容"));
                opera.setField("opera1");
                opera.createUrl((record, url17) -> {
                    url17.setSite("TFrmPartInfo.modify");
                    url17.putParam("partCode", record.getString("Code_"));
                });
                // The second line of each grid row holds the remark. Its second cell spans every
                // master column but one, so it lines up behind the blank first cell.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "Remark_");
                // The user can show or hide these columns through GridColumnsManager with the
                // settings saved for this form. Price columns other than the purchase price are
                // not in the list.
                List<AbstractField> items = new ArrayList<>();
                items.add(col9);
                items.add(col10);
                items.add(col11);
                items.add(col12);
                items.add(col13);
                items.add(col15);
                if (col14 != null)
                    items.add(col14);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmPartInfo", items, true);

                // The remark line is recognised by its field list containing Remark_ and is hidden
                // for rows without a remark.
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().contains("Remark_"))
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }
            // A message from the service head is shown even when the list was loaded successfully.
            if (dataOut.head().exists("message")) {
                jspPage.setMessage(dataOut.head().getString("message"));
            }
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url1 = section2.addUrl();
            url1.setName(Lang.as("商品图片维护"));
            url1.setSite("TFrmPartImage");
            UrlRecord url2 = section2.addUrl();
            url2.setName(Lang.as("标准成本查询"));
            url2.setSite("TFrmProductCost");
            UrlRecord url3 = section2.addUrl();
            url3.setName(Lang.as("商品替换料维护"));
            url3.setSite("FrmPartReplace");
            UrlRecord url4 = section2.addUrl();
            url4.setName(Lang.as("表格自定义"));
            url4.setSite("TFrmPartInfo.setCustomGrid");
            section2.addUrl().setName(Lang.as("销售类型排序")).setSite("TFrmBatchPartSales.setSort");
            section2.addUrl().setSite("FrmMenuSyncSet")
                    .setName("菜单资料同步设置").putParam("menuCode", TFrmPartInfo.class.getSimpleName());
            
            pluginList.forEach(item -> item.execute_UISheetUrl(section2));
            
            // The print links below pass this export service and key, so printing covers the same
            // query result.
            ExportFile export = new ExportFile(svr.id(), svr.getExportKey());
            
            // 功能按钮
            UISheetUrl section3 = new UISheetUrl(toolbar);
            section3.setCaption(Lang.as("批次操作"));
            UrlRecord url5 = section3.addUrl();
            url5.setName(Lang.as("分类授权管控"));
            url5.setSite("javascript:switchAction('TFrmPartInfo.moveCategory')");
            UrlRecord url6 = section3.addUrl();
            url6.setName(Lang.as("修改商品类别"));
            url6.setSite("javascript:switchAction('TFrmPartInfo.modifyPartClassify')");

            // 由最后一个插件决定是否显示合并重复料号
            boolean ismergePartCode = true;
            // Each plugin overwrites the previous answer. With no plugins, the merge link is
            // shown.
            for (var item : pluginList) {
                ismergePartCode = item.execute_section3();
            }
            if (ismergePartCode) {
                UrlRecord url7 = section3.addUrl();
                url7.setName(Lang.as("合并重复料号"));
                url7.setSite("javascript:switchAction('TFrmPartInfo.mergeRepeatPartCode')");
            }
            pluginList.forEach(item -> item.execute_attachMenu(section3));
            
            UrlRecord url9 = section3.addUrl();
            url9.setName(Lang.as("停用料号"));
            url9.setSite("javascript:switchAction('TFrmPartInfo.batchUpdatePartUsed?used=2')");
            UrlRecord url13 = section3.addUrl();
            url13.setName(Lang.as("启用料号"));
            url13.setSite("javascript:switchAction('TFrmPartInfo.batchUpdatePartUsed?used=1')");
            UrlRecord url10 = section3.addUrl();
            // Passes the export key and service id of the current query to the page script.
            url10.setSite(String.format("javascript:maintainByServeice('%s','%s')", svr.getExportKey(), svr.id()));
            url10.setName(Lang.as("商品属性维护"));
            // 商品批次维护
            UrlRecord url11 = section3.addUrl();
            url11.setName(Lang.as("商品批次维护"));
            url11.setSite(String.format("javascript:batchUpdatePart('%s','%s')",svr.id(),svr.getExportKey()));

            // 导入打印
            UISheetUrl section4 = new UISheetUrl(toolbar);
            section4.setCaption(Lang.as("导入打印"));
            // 导入Excel 商品信息、型号信息
            UrlRecord url19 = section4.addUrl();
            url19.setSite("TFrmPartInfo.importExcel");
            url19.setName(Lang.as("导入商品资料"));
            url19.putParam("objType", objType);

            UrlRecord url16 = section4.addUrl();
            url16.setSite("FrmImpMarqueClassify");
            url16.setName(Lang.as("批次导入型号子项"));
            url16.putParam("objType", objType);
            
            pluginList.forEach(item -> item.execute_attachPrint(section4));
            
            UrlRecord x1 = new UrlRecord();
            x1.setSite(
                    "javascript:print('%s','%s','idCode1');", export.getService(), export.getKey());
            x1.setName(Lang.as("打印内部条码"));
            section4.addUrl(x1);
            UrlRecord x2 = new UrlRecord();
            x2.setSite(
                    "javascript:print('%s','%s','idCode2');", export.getService(), export.getKey());
            x2.setName(Lang.as("打印商品条码"));
            section4.addUrl(x2);
            UrlRecord x3 = new UrlRecord();
            x3.setSite(
                    "javascript:print('%s','%s','idCode3');", export.getService(), export.getKey());
            x3.setName(Lang.as("打印外箱条码"));
            section4.addUrl(x3);
            UrlRecord x4 = new UrlRecord();
            x4.setSite(
                    "javascript:print('%s','%s','idCode4');", export.getService(), export.getKey());
            x4.setName(Lang.as("打印旧条码"));
            section4.addUrl(x4);
            
            // 同步选中商品至云仓
            if (DitengCommon.checkCsmVerify(this))
                section3.addUrl().setName(Lang.as("同步选中商品至云仓")).setSite("TFrmPartInfo.csmSyncPart").putParam("Classify_", "1");

            if (CusMenus.isOrderMenu(this, "FrmLinkShop")) {
                UISheetUrl section = new UISheetUrl(toolbar);
                section.setCaption(Lang.as("电商专用"));
                // 导入线上店铺商品编码
                section.addUrl().setName(Lang.as("导入线上店铺商品编码")).setSite("TFrmPartInfo.importPartSyncExcel").putParam("objType", objType);
                section.addUrl().setName("导入线上店铺商品编码(新版)").setSite("TFrmPartInfo2.importExcel");
                section.addUrl().setName(Lang.as("线上店铺商品编码检查")).setSite("TFrmPartInfo.shopSyncManage");
            }
            // 导出
            UISheetExportUrl section5 = new UISheetExportUrl(toolbar);
            UrlRecord url20 = section5.addUrl();
            url20.setName(Lang.as("导出到文件"));
            url20.setSite("TFrmPartInfo.export");
            // The export links reuse this query's service id and export key, so the file matches
            // the listed filter.
            url20.putParam("service", svr.id());
            url20.putParam("exportKey", svr.getExportKey());
            
            UrlRecord url21 = section5.addUrl();
            url21.setName(Lang.as("导出电商平台商品模版"));
            url21.setSite("TFrmPartInfo.exportQimen");
            url21.putParam("service", svr.id());
            url21.putParam("exportKey", svr.getExportKey());

            // 显示缓存中的提示消息后清除
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Null becomes an empty string. The ampersand is replaced first, so the ampersands of the
     * entities added afterwards are not escaped again. The percent sign is doubled because escaped
     * text can reach html.print as its format string; for example, "50%" becomes "50%%" and prints
     * as "50%".
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;")
                .replace("%", "%%");
    }

}
