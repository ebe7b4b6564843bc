/*
 * Serves a product list where users filter items, tick several with checkboxes and change their
 * sales type or off-shelf flag in bulk. It also serves pages to order items within a sales type,
 * either by hand or by spreadsheet import. execute builds the search form, turns the filters into
 * a header row for a stock download service, renders category links and then either a phone card
 * list or a desktop grid, and adds footer buttons that call page scripts with the form id.
 * updatePartSales, updateLowerShelf and importPartSalesExcel report their outcome through a "msg"
 * value in a per-user MemoryBuffer, which the page they redirect to shows once and then clears.
 * execute and both update actions share one buffer key, setSort and detail each use a key with a
 * suffix, and the import writes to the ".setSort" key.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.UrlMenu;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.ShowBottomUP;
import site.diteng.common.admin.services.options.user.ShowOutUP;
import site.diteng.common.admin.services.options.user.ShowWholesaleUP;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pdm.forms.Class1Record;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.utils.ExternalUrl;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.other.CWCode_Recoder;
import site.diteng.csp.api.ApiPartClass;
import site.diteng.csp.api.CspServer;

@Webform(module = "Pdm", name = "销售类型维护", group = MenuGroupEnum.选购菜单)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class TFrmBatchPartSales extends CustomForm {

    /**
     * Default object type, used when the user buffer holds none; it is also sent as the hidden
     * PCode field of the product form. The value is used as it stands and is not interpreted here.
     */
    public static final String ObjPartType = "1003";

    /**
     * Injected image settings; this form reads only the icon shown beside a product's readme link.
     */
    @Autowired
    private ImageConfig imageConfig;

    @Override
    public IPage execute() throws WorkingException {
        // Every path builds this page, and after a failed download the page is returned with just
        // the service message.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("销售类型维护"));
        UIFooter footer = jspPage.getFooter();

        // Ties the footer's check-all control to the checkboxes named checkBoxName, which both the
        // phone chunk and the desktop grid render, so select-all reaches every product row in
        // either layout.
        footer.setCheckAllTargetId("checkBoxName");

        // 权限控制ShowOutUP
        int hide = UserPriceControlEnum.upHide.ordinal();
        // Each flag is false only when the user's option equals the upHide ordinal; any other
        // option value shows that price.
        boolean showOutUP = ShowOutUP.val(this) != hide;
        boolean showWholesaleUP = ShowWholesaleUP.val(this) != hide;
        boolean showBottomUP = ShowBottomUP.val(this) != hide;

        // The buffer is keyed by user code and this class's simple name, and updatePartSales and
        // updateLowerShelf open the same key, so the "msg" they store is read near the end of this
        // method. try-with-resources closes it on every return, including the early return after a
        // failed download.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmBatchPartSales.class.getSimpleName())) {
            // strToIntDef stores 1 when pageno is absent or not a number, e.g. "abc" gives 1, so
            // the buffer always holds an integer page.
            buff.setValue("partInfoPage", Utils.strToIntDef(getRequest().getParameter("pageno"), 1));
            jspPage.addScriptFile("js/base/product/TFrmBatchPartSales-1.js");
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
                html.print("trPosition();");
                html.print("page_main();");
            });

            // 获取查询物件

            String objType = buff.getString("objType");
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow searchData = new DataRow();
            searchData.setValue("brand", "*");
            // Brand "*" is the "all brands" marker, which the header builder below skips, and 500
            // is the default record cap sent as MaxRecord_.
            searchData.setValue("maxRecord", 500);
            searchData.setValue("objType", Utils.isEmpty(objType) ? ObjPartType : objType);
            search.action(TFrmBatchPartSales.class.getSimpleName());
            search.strict(false);
            search.dataRow(searchData);
            search.buffer(buff);
            // 查询条件
            int display;

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("searchText").maxRecord("maxRecord").autofocus(true));
            // Phones use the hidden-by-default display mode and a phone template id, and desktops
            // use selective display and a "_pc" template id, so the two layouts keep separate
            // template ids.
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            // 品牌类别
            search.addBlock(style.getString(Lang.as("商品品牌"), "brand").dialog(DialogConfig.showBrandDialog()))
                    .display(display);
            // 产品类别
            search.addBlock(style.getString(Lang.as("商品类别"), "partClass").dialog("showProductClassDialog")
                    .readonly(true).placeholder(Lang.as("请点击选择大类"))).display(display);
            // 仓别
            FormStringField fdCWCode = style.getString(Lang.as("仓别查询"), "CWCode");
            // The option list starts with the empty-code "all warehouses" entry; getAllCW throws
            // WorkingException when the warehouse service fails, which ends execute before any
            // product is loaded.
            List<CWCode_Recoder> CWCode_list = getAllCW("");
            for (CWCode_Recoder list : CWCode_list) {
                fdCWCode.toMap(list.getCode(), list.getName());
            }
            search.addBlock(fdCWCode).display(display);
            //商品进价
            search.addBlock(style.getString(Lang.as("商品进价"), "inUP")).display(display);
            //售价范围
            search.addBlock(style.getString(Lang.as("售价范围"), "listUP").placeholder(Lang.as("起始售价 - 截止售价"))).display(display);
            // 商品图片
            search.addBlock(style.getString(Lang.as("商品图片"), "fileNum").toMap("", Lang.as("所有商品"))
                    .toMap("0", Lang.as("无图片")).toMap("1", Lang.as("有图片"))).display(display);
            // 销售类别
            SsrBlock salesStauts = search.addBlock(style.getString(Lang.as("销售类别"), "SalesStatus").toMap("", Lang.as("所有销售类别"))
                    .toMap("0", Lang.as("普通")).toMap("1", Lang.as("新品")).toMap("2", Lang.as("热销"))
                    .toMap("3", Lang.as("特价")).toMap("4", Lang.as("经典")));
            // Only for this one company number an extra status 5 option is offered; both renderers
            // below label status 5 as well.
            if ("194005".equals(this.getCorpNo())) {
                salesStauts.toMap("5", Lang.as("外发"));
            }
            salesStauts.display(display);

            // 库存不等于零
            search.addBlock(style.getBoolean(Lang.as("库存不等于零"), "stock")).display(display);
            // 商品下架
            search.addBlock(style.getBoolean(Lang.as("商品下架"), "lowerShelf")).display(display);

            // 商品状态
            search.addBlock(style.getString(Lang.as("商品状态"), "used").toMap("", Lang.as("未停用")).toMap("2", Lang.as("已停用"))).display(2);

            // 上市年月
            search.addBlock(style.getString(Lang.as("上市年月"), "pushMonth").pattern("\\d{4}\\d{2}").dialog(DialogConfig.showYMDialog())).display(2);

            // 账面库存
            search.addBlock(style.getString(Lang.as("账面库存"), "rangeStock").placeholder(Lang.as("起始库存 ~ 截止库存"))).display(2);

            // An objType in the request wins over the buffered one and is written back to the
            // buffer, so later visits without the parameter stay in the same category. Null, empty
            // or whitespace-only values are ignored.
            String objType_re = getRequest().getParameter("objType");
            if (objType_re != null && !"".equals(objType_re.trim())) {
                search.dataRow().setValue("objType", objType_re);
                buff.setValue("objType", objType_re);
            }
            // 建档日期范围
            search.addBlock(style.getDate(Lang.as("建档起始"), "appDateFrom").pattern("\\d{4}-\\d{2}-\\d{2}")).display(2);
            search.addBlock(style.getDate(Lang.as("建档截止"), "appDateTo").pattern("\\d{4}-\\d{2}-\\d{2}")).display(2);
            search.addBlock(style.getDate(Lang.as("更新起始"), "updateDateFrom").pattern("\\d{4}-\\d{2}-\\d{2}")).display(2);
            search.addBlock(style.getDate(Lang.as("更新截止"), "updateDateTo").pattern("\\d{4}-\\d{2}-\\d{2}")).display(2);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            String brand = search.dataRow().getString("brand");
            // partClass holds the class levels joined by "->", so "A->B->C" gives three parts. An
            // empty value still splits into one empty element, so in filtered requests Class1_ is
            // then sent as "".
            String[] partClass = search.dataRow().getString("partClass").split("->");
            String searchText = search.dataRow().getString("searchText");
            String cwCode = search.dataRow().getString("CWCode");
            String inUP = search.dataRow().getString("inUP");
            String stock = search.dataRow().getString("stock");
            String used = search.dataRow().getString("used");
            String pushMonth = search.dataRow().getString("pushMonth");
            // objType is read again so that the value sent to the service and used for the back
            // link reflects the request override made above.
            objType = search.dataRow().getString("objType");
            String appDateFrom = search.dataRow().getString("appDateFrom");
            String appDateTo = search.dataRow().getString("appDateTo");
            String updateDateFrom = search.dataRow().getString("updateDateFrom");
            String updateDateTo = search.dataRow().getString("updateDateTo");

            // 返回頁面連接
            UrlMenu urlParent = null;
            // The code treats the last four characters as one category level. A type longer than
            // four characters gets a back link to the type with those four removed, e.g. an
            // 8-character type links to its first 4. Types of four or fewer characters get no back
            // link.
            if (!"".equals(objType) && objType.length() > 4) {
                urlParent = new UrlMenu(null);
                urlParent.setName(Lang.as("返回上级"));
                urlParent.setUrl(String.format("TFrmBatchPartSales?objType=%s&submit=updateBuff",
                        objType.substring(0, objType.length() - 4)));
            }

            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            DataRow head = new DataRow();
            head.setValue("MaxRecord_", search.dataRow().getString("maxRecord"));
            head.setValue("ObjType_", objType);
            // A first visit with neither submit nor pageno sends only MaxRecord_, ObjType_ and
            // PartViewTop_, so no filter is applied. Any submit or paging request instead sends
            // each filter that holds a value.
            if ((submit == null || "".equals(submit)) && (pageno == null || "".equals(pageno))) {
                head.setValue("PartViewTop_", true);
            } else {
                // Category links carry submit=updateBuff, so picking one stores the chosen type
                // for later visits.
                if ("updateBuff".equals(submit)) {
                    buff.setValue("objType", objType);
                }
                // 是否是停用商品
                if (!"".equals(used) && "2".equals(used)) {
                    head.setValue("Used_", used);
                }
                // Both empty and "*" mean no brand filter.
                if (!"".equals(brand) && !"*".equals(brand)) {
                    head.setValue("Brand_", brand);
                }
                // 大类、中类、小类
                if (partClass.length > 0) {
                    head.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    head.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    head.setValue("Class3_", partClass[2]);
                }
                // 查询条件
                if (!"".equals(cwCode) && !"*".equals(cwCode)) {
                    head.setValue("CWCode_", cwCode);
                }
                // 上市年月
                if (!"".equals(pushMonth)) {
                    head.setValue("PushMonth_", pushMonth);
                }
                if (!"".equals(searchText)) {
                    head.setValue("SearchText_", searchText);
                }
                // 商品进价
                if (!"".equals(inUP)) {
                    head.setValue("InUP_", inUP);
                }
                // 售价范围(ListUP)
                String[] list = search.dataRow().getString("listUP").trim().split("-");
                if (list != null && list.length > 1) {
                    head.setValue("ListUP_From", list[0].trim());
                    head.setValue("ListUP_To", list[1].trim());
                }
                // 账面库存
                String[] stocks = search.dataRow().getString("rangeStock").trim().split("~");
                if (stocks != null && stocks.length > 1) {
                    head.setValue("Stock_From", stocks[0].trim());
                    head.setValue("Stock_To", stocks[1].trim());
                }
                // 库存不等于零
                if (!"".equals(stock)) {
                    // Stock_ is sent as 0 whenever the stock checkbox holds any non-empty value.
                    head.setValue("Stock_", 0);
                }
                // 建档日期
                if (!"".equals(appDateFrom)) {
                    head.setValue("AppDateFrom_", appDateFrom);
                }
                if (!"".equals(appDateTo)) {
                    head.setValue("AppDateTo_", appDateTo);
                }
                // 更新日期
                if (!"".equals(updateDateFrom)) {
                    head.setValue("UpdateDateFrom_", updateDateFrom);
                }
                if (!"".equals(updateDateTo)) {
                    head.setValue("UpdateDateTo_", updateDateTo);
                }
                // 查询待下架商品
                if (search.dataRow().getBoolean("lowerShelf")) {
                    head.setValue("LowerShelf_", search.dataRow().getBoolean("lowerShelf"));
                }
                // 查询商品是否有图片
                if (!"".equals(search.dataRow().getString("fileNum"))) {
                    head.setValue("FileNum_", search.dataRow().getString("fileNum"));
                }
                //查询商品的销售类别
                if (!"".equals(search.dataRow().getString("SalesStatus"))) {
                    head.setValue("SalesStatus_", search.dataRow().getString("SalesStatus"));
                }
            }
            // One call returns both category rows (IsType_ true) and product rows; on failure the
            // page ends with the service message.
            ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            UIGroupBox levels = new UIGroupBox(jspPage.getContent());
            levels.setId("category");
            DataSet dataOut = svr.dataOut();
            // Category rows become links that reload this page with their code and
            // submit=updateBuff. They are then deleted, so only product rows reach the card list
            // or the grid.
            while (dataOut.fetch()) {
                if (dataOut.getBoolean("IsType_")) {
                    UrlMenu url = new UrlMenu(levels);
                    url.setName(dataOut.getString("Desc_") + dataOut.getString("Spec_"));
                    url.setUrl(String.format("TFrmBatchPartSales?objType=%s&submit=updateBuff", dataOut.getString("Code_")));
                    url.setCssStyle("padding-right:1.5em;");

                    dataOut.delete();
                }
            }
            // The back link is added after the child category links, so it appears last in the
            // group box.
            if (urlParent != null) {
                levels.addComponent(urlParent);
            }
            // Rewinds the cursor that the loop moved past the rows, so rendering starts from the
            // first product.
            dataOut.first();

            UIForm productForm = new UIForm(jspPage.getContent());
            productForm.setId("form2");
            // Hidden fields sent along with form2 when the footer scripts submit the selection.
            productForm.addHidden("PCode", ObjPartType);
            productForm.addHidden("categoryTag", "part");

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(productForm);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon commonStyle = new SsrChunkStyleCommon();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                // The checkbox value is the product code of dataOut's current record; the update
                // actions receive these codes as the checkBoxName array.
                block1.slot0(chunkStyle.getCheckboxIt("checkBoxName", () -> {
                    return dataOut.getString("Code_");
                }));
                block1.slot1(commonStyle.getCustomString("", "Code_", () -> {
                    String desc = escapeHtml(dataOut.getString("Desc_"));
                    String partCode = dataOut.getString("Code_");
                    String spec = escapeHtml(dataOut.getString("Spec_"));
                    String html = "";
                    if (!"".equals(spec)) {
                        spec = String.format("<font style=\"color: #666666;\">%s</font>", spec);
                    }
                    // 标识商品建档日期
                    Datetime appdate = dataOut.getDatetime("AppDate_");
                    FastDate now = new FastDate();
                    int days = now.subtract(Datetime.DateType.Day, appdate);
                    String colorCss = "oneMonth";
                    String title = String.format(Lang.as("建档日期小于一个月(%s)"), appdate.toString());
                    if (days > 30 && days < 90) {
                        colorCss = "threeMonth";
                        title = String.format(Lang.as("建档日期一至三个月(%s)"), appdate);
                    }
                    if (days >= 90 && days < 365) {
                        colorCss = "overThreeMonth";
                        title = String.format(Lang.as("建档日期三个月至1年(%s)"), appdate);
                    }
                    if (days >= 365) {
                        colorCss = "overOneYear";
                        title = String.format(Lang.as("建档日期大于1年(%s)"), appdate);
                    }
                    html += String.format("<em class=\"%s\" title='%s'>&nbsp;</em>", colorCss, title);
                    String readmeUrl = dataOut.getString("ReadmeUrl_");
                    // A non-empty readme URL adds an icon link, wrapped by ExternalUrl, ahead of
                    // the product link.
                    if (!"".equals(readmeUrl)) {
                        ExternalUrl url1 = new ExternalUrl(readmeUrl);
                        html += String.format("<a href=\"%s\"><img src='%s'></a>", url1.getUrl(), imageConfig.TAOBAO());
                    }
                    // 下架标识
                    UISpan lowerImg = null;
                    boolean lowerShelf = dataOut.getBoolean("LowerShelf_");
                    // The off-shelf tag is placed before the sales status tag inside the link
                    // text.
                    if (lowerShelf) {
                        lowerImg = new UISpan();
                        lowerImg.setRole("salesStatus");
                        lowerImg.setText(Lang.as("下架"));
                    }
                    // 销售类型
                    int salesStatus = dataOut.getInt("SalesStatus_");
                    UISpan img = null;
                    // Status 0 or below adds no tag. A value above 5 creates a span that is given
                    // no text.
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
                        } else if (salesStatus == 5) {
                            img.setText(Lang.as("外发"));
                        }
                    }
                    // The link opens PartInfo for this code in a new tab. Its text is the
                    // HTML-escaped description, and the grey spec follows outside the link.
                    UrlRecord url1 = new UrlRecord();
                    url1.setSite("PartInfo");
                    url1.setName(desc);
                    url1.putParam("code", partCode);
                    url1.setTarget("_blank");
                    html += String.format("<a href=\"%s\" target=\"%s\">%s%s%s</a> %s", url1.getUrl(), url1.getTarget(),
                            lowerImg != null ? lowerImg.toString() : "", img != null ? img.toString() : "",
                            url1.getName(), spec);
                    return html;
                }));
                VuiBlock1101 block11 = new VuiBlock1101(chunk);
                block11.slot0(commonStyle.getPartClassField().row());

                //权限控制
                if (showBottomUP) {
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(commonStyle.getCustomRowString(Lang.as("出厂价"), "OutUP_", () -> {
                        // Rows with Classify_ 1 show the stored text unchanged; all other rows
                        // format the number with the pattern "#.####".
                        if (dataOut.getInt("Classify_") == 1) {
                            return String.format(dataOut.getString("OutUP_"));
                        }
                        return String.format(Utils.formatFloat("#.####", dataOut.getDouble("OutUP_")));
                    }));

                    if (showWholesaleUP) {
                        block2.slot1(commonStyle.getCustomRowString(Lang.as("批发价"), "OutUP2_", () -> {
                            if (dataOut.getInt("Classify_") == 1) {
                                return String.format(dataOut.getString("OutUP2_"));
                            }
                            return String.format(Utils.formatFloat("#.####", dataOut.getDouble("OutUP2_")));
                        }));
                    }

                } else if (showWholesaleUP) {
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(commonStyle.getCustomRowString(Lang.as("批发价"), "OutUP2_", () -> {
                        if (dataOut.getInt("Classify_") == 1) {
                            return String.format(dataOut.getString("OutUP2_"));
                        }
                        return String.format(Utils.formatFloat("#.####", dataOut.getDouble("OutUP2_")));
                    }));
                }

                // Retail and member price are both controlled by the single showOutUP flag and
                // share one row.
                if (showOutUP) {
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(commonStyle.getCustomRowString(Lang.as("零售价"), "ListUP_", () -> {
                        if (dataOut.getInt("Classify_") == 1) {
                            return String.format(dataOut.getString("ListUP_"));
                        }
                        return String.format(Utils.formatFloat("#.####", dataOut.getDouble("ListUP_")));
                    }));
                    block2.slot1(commonStyle.getCustomRowString(Lang.as("会员价"), "VipUP_", () -> {
                        if (dataOut.getInt("Classify_") == 1) {
                            return String.format(dataOut.getString("VipUP_"));
                        }
                        return String.format(Utils.formatFloat("#.####", dataOut.getDouble("VipUP_")));
                    }));
                }

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowString(Lang.as("默认仓别"), "CWCode_"));
                block3.slot1(chunkStyle.getRowString(Lang.as("品牌"), "Brand_"));
            } else {
                // The desktop layout renders the same product rows as a grid inside form2.
                DataGrid grid = jspPage.createGrid(productForm, dataOut);
                // 选择
                AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 3).setAlign("center")
                        .setShortName("");
                // Each row prints a checkbox named checkBoxName whose value is the escaped product
                // code; the footer's check-all targets this name.
                select.createText((row, html) -> {
                    html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                            escapeHtml(row.getString("Code_")));
                });
                new ItField(grid);
                new StringField(grid, Lang.as("品牌"), "Brand_", 4);
                AbstractField col2 = new StringField(grid, Lang.as("商品类别"), "Class1_", 6);
                // Joins the class levels with "-" and skips empty lower levels, e.g. A, "", C
                // gives "A-C" and A, B, "" gives "A-B".
                col2.createText((row, html) -> {
                    String partClass1 = row.getString("Class1_");
                    if (!"".equals(row.getString("Class2_"))) {
                        partClass1 += "-" + row.getString("Class2_");
                    }
                    if (!"".equals(row.getString("Class3_"))) {
                        partClass1 += "-" + row.getString("Class3_");
                    }
                    html.print(escapeHtml(partClass1));
                });
                col2.setRole("partClass");

                // Only for this company number a separate product code column appears before the
                // description column.
                if ("141011".equals(getCorpNo())) {
                    new StringField(grid, Lang.as("商品编号"), "Code_", 6);
                }
                StringField col3 = new StringField(grid, Lang.as("品名规格"), "Code_", 10);
                col3.setShortName("");
                // Builds the same tags, age marker and PartInfo link as the phone renderer, but
                // prints them straight into the cell.
                col3.createText((row, html) -> {
                    String desc = escapeHtml(row.getString("Desc_"));
                    String partCode = row.getString("Code_");
                    String spec = escapeHtml(row.getString("Spec_"));
                    if (!"".equals(spec)) {
                        spec = String.format("<font style=\"color: #666666;\">%s</font>", spec);
                    }
                    // 标识商品建档日期
                    Datetime appdate = dataOut.getDatetime("AppDate_");
                    FastDate now = new FastDate();
                    int days = now.subtract(Datetime.DateType.Day, appdate);
                    String colorCss = "oneMonth";
                    String title = String.format(Lang.as("建档日期小于一个月(%s)"), appdate.toString());
                    if (days > 30 && days < 90) {
                        colorCss = "threeMonth";
                        title = String.format(Lang.as("建档日期一至三个月(%s)"), appdate);
                    }
                    if (days >= 90 && days < 365) {
                        colorCss = "overThreeMonth";
                        title = String.format(Lang.as("建档日期三个月至1年(%s)"), appdate);
                    }
                    if (days >= 365) {
                        colorCss = "overOneYear";
                        title = String.format(Lang.as("建档日期大于1年(%s)"), appdate);
                    }
                    html.print("<em class=\"%s\" title='%s'>&nbsp;</em>", colorCss, title);
                    String readmeUrl = row.getString("ReadmeUrl_");
                    if (!"".equals(readmeUrl)) {
                        ExternalUrl url1 = new ExternalUrl(readmeUrl);
                        html.println("<a href=\"%s\"><img src='%s'></a>", url1.getUrl(), imageConfig.TAOBAO());
                    }
                    // 下架标识
                    UISpan lowerImg = null;
                    boolean lowerShelf = row.getBoolean("LowerShelf_");
                    if (lowerShelf) {
                        lowerImg = new UISpan();
                        lowerImg.setRole("salesStatus");
                        lowerImg.setText(Lang.as("下架"));
                    }
                    // 销售类型
                    int salesStatus = row.getInt("SalesStatus_");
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
                        } else if (salesStatus == 5) {
                            img.setText(Lang.as("外发"));
                        }
                    }
                    UrlRecord url1 = new UrlRecord();
                    url1.setSite("PartInfo");
                    url1.setName(desc);
                    url1.putParam("code", partCode);
                    url1.setTarget("_blank");
                    html.print("<a href=\"%s\" target=\"%s\">%s%s%s</a> %s", url1.getUrl(), url1.getTarget(),
                            lowerImg != null ? lowerImg.toString() : "", img != null ? img.toString() : "",
                            url1.getName(), spec);
                });
                new StringField(grid, Lang.as("单位"), "Unit_", 3).setAlign("center");
                AbstractField col5 = null;
                AbstractField col6 = null;
                // Price columns exist only when their flags allow; unused column variables stay
                // null.
                if (showBottomUP) {
                    col5 = new DoubleField(grid, Lang.as("出厂价"), "OutUP_", 3);
                    col5.createText((row, html) -> {
                        if (row.getInt("Classify_") == 1) {
                            html.print(row.getString("OutUP_"));
                        } else {
                            html.print(Utils.formatFloat("#.####", row.getDouble("OutUP_")));
                        }
                    });
                }

                if (showWholesaleUP) {
                    col6 = new DoubleField(grid, Lang.as("批发价"), "OutUP2_", 3);
                    col6.createText((row, html) -> {
                        if (row.getInt("Classify_") == 1) {
                            html.print(row.getString("OutUP2_"));
                        } else {
                            html.print(Utils.formatFloat("#.####", row.getDouble("OutUP2_")));
                        }
                    });
                }
                AbstractField col7 = null;
                AbstractField col8 = null;
                if (showOutUP) {
                    col7 = new DoubleField(grid, Lang.as("零售价"), "ListUP_", 3);
                    col7.createText((row, html) -> {
                        if (row.getInt("Classify_") == 1) {
                            html.print(row.getString("ListUP_"));
                        } else {
                            html.print(Utils.formatFloat("#.####", row.getDouble("ListUP_")));
                        }
                    });
                    col8 = new DoubleField(grid, Lang.as("会员价"), "VipUP_", 3);
                    col8.createText((row, html) -> {
                        if (row.getInt("Classify_") == 1) {
                            html.print(row.getString("VipUP_"));
                        } else {
                            html.print(Utils.formatFloat("#.####", row.getDouble("VipUP_")));
                        }
                    });
                }

                StringField col9 = new StringField(grid, Lang.as("默认仓别"), "CWCode_", 4);
                new DoubleField(grid, Lang.as("当前库存"), "Stock_", 3);
                List<AbstractField> items = new ArrayList<>();
                items.add(col9);
                // Loads column settings under this class's simple name, with the default warehouse
                // column as the only item passed in. setCustomGrid edits settings for the same
                // owner name.
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo(TFrmBatchPartSales.class.getSimpleName(), items, true);
            }

            // A message placed in the service's head, for example about the result count, is shown
            // on the page.
            if (dataOut.head().exists("message")) {
                jspPage.setMessage(dataOut.head().getString("message"));
            }
            // escapeJs turns a missing submit or pageno into the text "null", which the update
            // actions test for when choosing where to redirect. Only the sales button also
            // receives the company number.
            footer.addButton(Lang.as("修改销售类别"), String.format("javascript:updateSales('%s','%s','%s','%s')",
                    productForm.getId(), escapeJs(submit), escapeJs(pageno), getCorpNo()));
            footer.addButton(Lang.as("维护商品下架"), String.format("javascript:updateLowerShelf('%s','%s','%s')",
                    productForm.getId(), escapeJs(submit), escapeJs(pageno)));

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            // The colour legend matches the four age classes assigned by the renderers.
            section1.addLine(Lang.as("颜色说明 绿色：小于一个月、红色：一至三个月、深红色：三个月至1年、黑色：大于一年"));
            section1.addLine(Lang.as("售价范围和账面库存请按标准格式输入查询 起始范围 - 截止范围"));

            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmBatchPartSales.setCustomGrid");
            // One-shot message: a value left by an update action is shown and then cleared so that
            // it does not reappear on the next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Builds warehouse options with an "all warehouses" entry (empty code) first, followed by one
     * entry per row of the warehouse list service, using the code as both value and label. A
     * failed service call throws WorkingException.
     */
    public List<CWCode_Recoder> getAllCW(String CWCode) throws WorkingException {
        List<CWCode_Recoder> items = new ArrayList<CWCode_Recoder>();
        CWCode_Recoder item = new CWCode_Recoder("", Lang.as("所有仓别"));
        items.add(item);
        ServiceSign svr = StockServices.TAppStockCW.GetPartCWList.callLocal(this);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            item = new CWCode_Recoder(ds.getString("CWCode_"), ds.getString("CWCode_"));

            if (ds.getString("CWCode_").equals(CWCode)) {
                // The inner test repeats the outer comparison, so setSelected is called only for
                // the row matching CWCode and always receives true. Other rows never have
                // setSelected called.
                item.setSelected(item.getCode().equals(CWCode));
            }
            items.add(item);
        }
        return items;
    }

    /**
     * Static, so it needs an IHandle from the caller. It returns the top-level class names from
     * ApiPartClass after an "all classes" entry coded "*", with the name used as both code and
     * label and the matching name marked selected. A failed call throws WorkingException.
     */
    public static List<Class1Record> getClass1(IHandle handle, String class1) throws WorkingException {

        List<Class1Record> items = new ArrayList<Class1Record>();
        Class1Record item = new Class1Record("*", Lang.as("所有大类"));
        items.add(item);
        DataSet ds = CspServer.target(ApiPartClass.class).GetNameList(handle);
        if (ds.isFail()) {
            throw new WorkingException(ds.message());
        }
        while (ds.fetch()) {
            item = new Class1Record(ds.getString("Name_"), ds.getString("Name_"));

            if (ds.getString("Name_").equals(class1)) {
                item.setSelected(item.getCode().equals(class1));
            }
            items.add(item);
        }
        return items;
    }

    /**
     * Opens the shared column customisation page for this form's grid, posting back to this
     * method; the toolbar link in execute points here.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath(TFrmBatchPartSales.class.getSimpleName(), Lang.as("销售类型维护"));
        page.setOwnerPage(TFrmBatchPartSales.class.getSimpleName());
        page.setAction("TFrmBatchPartSales.setCustomGrid");
        page.call();
        return page;
    }

    // 多选批次设置商品销售类型
    public IPage updatePartSales() {
        // Uses the same buffer key as execute, so the "msg" set here is shown when execute next
        // runs.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmBatchPartSales.class.getSimpleName())) {
            // getParameterValues returns null when no box was ticked, which the branch below turns
            // into a prompt message.
            String[] items = getRequest().getParameterValues("checkBoxName");
            String salesStatus = getRequest().getParameter("salesStatus");
            // The sales type is checked before the selection, so with both missing the user sees
            // only the sales type message.
            if (salesStatus == null || "".equals(salesStatus)) {
                buff.setValue("msg", Lang.as("销售类型不允许为空！"));
                return new RedirectPage(this, TFrmBatchPartSales.class.getSimpleName());
            } else if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要修改销售类别的商品！"));
                return new RedirectPage(this, TFrmBatchPartSales.class.getSimpleName());
            } else {
                // All selected codes go to the service in one call, one input row each, all with
                // the same status; success or failure is reported through "msg".
                LocalService svr = new LocalService(this, PdmServices.TAppPartClass.updatePartSales.id());
                DataSet dataIn = svr.dataIn();
                for (String partCode : items) {
                    dataIn.append();
                    dataIn.setValue("SalesStatus_", salesStatus);
                    dataIn.setValue("PartCode_", partCode);
                }
                if (!svr.exec()) {
                    buff.setValue("msg", svr.message());
                } else {
                    buff.setValue("msg", Lang.as("批次设置商品销售类型成功！"));
                }
            }
            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            // Redirect rule: a missing parameter (Java null) or any real value such as "search" in
            // submit leads to page 1. If submit is the text "null" or empty, a real pageno such as
            // "3" reloads that page. If both are "null" or empty, the plain page opens.
            if (!"null".equals(submit) && !"".equals(submit)) {
                return new RedirectPage(this, String.format("TFrmBatchPartSales?pageno=1"));
            } else if (!"null".equals(pageno) && !"".equals(pageno)) {
                return new RedirectPage(this, String.format("TFrmBatchPartSales?pageno=%s", pageno));
            } else {
                return new RedirectPage(this, TFrmBatchPartSales.class.getSimpleName());
            }
        }
    }

    // 维护商品下架
    public IPage updateLowerShelf() {
        // Same buffer key and flow as updatePartSales, but only the selection is required.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmBatchPartSales.class.getSimpleName())) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            // The off-shelf value is passed to the service as received, so a missing parameter
            // arrives as null.
            String lowerShelf = getRequest().getParameter("lowerShelf");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要维护下架的商品！"));
                return new RedirectPage(this, TFrmBatchPartSales.class.getSimpleName());
            } else {
                LocalService svr = new LocalService(this, PdmServices.TAppPartClass.updateLowerShelf.id());
                DataSet dataIn = svr.dataIn();
                for (String partCode : items) {
                    dataIn.append();
                    dataIn.setValue("LowerShelf_", lowerShelf);
                    dataIn.setValue("PartCode_", partCode);
                }
                if (!svr.exec()) {
                    buff.setValue("msg", svr.message());
                } else {
                    buff.setValue("msg", Lang.as("批次维护商品下架成功！"));
                }
            }
            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            // Uses the same redirect rule as updatePartSales.
            if (!"null".equals(submit) && !"".equals(submit)) {
                return new RedirectPage(this, String.format("TFrmBatchPartSales?pageno=1"));
            } else if (!"null".equals(pageno) && !"".equals(pageno)) {
                return new RedirectPage(this, String.format("TFrmBatchPartSales?pageno=%s", pageno));
            } else {
                return new RedirectPage(this, TFrmBatchPartSales.class.getSimpleName());
            }
        }
    }

    // 销售类型内商品排序
    public IPage setSort() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
        header.setPageTitle(Lang.as("销售类型排序"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("可自行定义每种销售类型下商品的显示次序，在线订货会依此顺序显示每种类型的商品。"));

        // This buffer key ends in ".setSort", the same name importPartSalesExcel writes its
        // message to, so import results appear on this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmBatchPartSales.class.getSimpleName() + ".setSort")) {
            jspPage.addScriptFile("js/TFrmBatchPartSales_setSort.js");
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmBatchPartSales.setSort");
            StringField fdSearchText = new StringField(search, Lang.as("商品搜索"), "SearchText_");
            fdSearchText.setAutofocus(true);

            // 销售类别
            OptionField fdSalesStatus = new OptionField(search, Lang.as("销售类别"), "SalesStatus_");
            fdSalesStatus.put("1", Lang.as("新品"));
            fdSalesStatus.put("2", Lang.as("热销"));
            fdSalesStatus.put("3", Lang.as("特价"));
            fdSalesStatus.put("4", Lang.as("经典"));
            // Status "1" is placed in the search row before readAll, so a value read afterwards
            // can replace it.
            search.current().setValue(fdSalesStatus.getField(), "1");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // The whole search row, including SearchText_ and SalesStatus_, is the service input.
            ServiceSign svr = PdmServices.TAppPartClass.searchPartSales.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            StringField it = new StringField(grid, Lang.as("次序"), "It_", 3);
            StringField col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 4);
            RadioField col2 = new RadioField(grid, Lang.as("类型"), "SalesStatus_", 4);
            // Five labels are given in the same order as statuses 0 to 4 used elsewhere on this
            // form.
            col2.add(Lang.as("普通"), Lang.as("新品"), Lang.as("热销"), Lang.as("特价"), Lang.as("经典"));
            DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col3.setShortName("");
            StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 4);

            AbstractField opera = new OperaField(grid).setShortName("");
            opera.setValue(Lang.as("内容"));
            // Each row links to detail with its product code as partCode.
            opera.createUrl((row, url1) -> {
                url1.setSite("TFrmBatchPartSales.detail");
                url1.putParam("partCode", row.getString("PartCode_"));
            });

            // Phones get a three-line card layout; other clients use the grid's default columns.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3, opera);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }

            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName(Lang.as("批次维护商品次序"));
            // The batch link hands the query's service id and export key to a page script;
            // exportPartSales queues exports whose source page is this method.
            url.setSite(String.format("javascript:batchUpPartSales('%s','%s')", svr.id(), svr.getExportKey()));

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 编辑商品修改排序内容
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
        header.addLeftMenu("TFrmBatchPartSales.setSort", Lang.as("销售类型排序"));
        header.setPageTitle(Lang.as("修改次序"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmBatchPartSales.class.getSimpleName() + ".detail")) {

            // An empty product code stops the page with a message before any service call is made.
            String partCode = jspPage.getValue(buff, "partCode");
            if ("".equals(partCode)) {
                jspPage.setMessage(Lang.as("商品编号不允许为空！"));
                return jspPage;
            }

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmBatchPartSales.detail");
            search.setId("modify");

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", search.getId()));

            // 查询商品
            ServiceSign svr = (PdmServices.TAppPartClass.searchPartSales.callLocal(this, DataRow.of("PartCode_", partCode)));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            search.setRecord(dataOut.current());

            new StringField(search, Lang.as("商品编号"), "PartCode_").setReadonly(true);
            new StringField(search, Lang.as("品名"), "Desc_").setReadonly(true);
            new StringField(search, Lang.as("品名"), "Spec_").setReadonly(true);
            new StringField(search, Lang.as("次序"), "It_");
            // readAll runs after the fields are declared, so a posted It_ replaces the loaded
            // order before the save below.
            search.readAll();

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("修改商品次序"));

            String submit = getRequest().getParameter("opera");
            // The save runs only when the opera parameter is present. A failure returns the page
            // with the service message, while on success the buffered message below may replace
            // the success text.
            if (submit != null && !"".equals(submit)) {
                ServiceSign svr2 = PdmServices.TAppPartClass.updatePartSalesIt.callLocal(this, search.current());
                if (svr2.isFail()) {
                    jspPage.setMessage(svr2.message());
                    return jspPage;
                } else {
                    jspPage.setMessage(Lang.as("保存成功！"));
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

    // 导出销售类型排序
    public IPage exportPartSales() throws WorkingException {
        // Queues a spreadsheet export, naming setSort as the source page and this method as the
        // export action.
        return new ExportExcelQueue(this).export("TFrmBatchPartSales.setSort", "TFrmBatchPartSales.exportPartSales");
    }

    // 导入销售类型排序
    public IPage importPartSalesExcel() {
        UICustomPage jspPage = new UICustomPage(this);
        String msg = "";
        try {
            // Any failure while parsing or saving is caught below and becomes the message, so this
            // method always ends with a redirect.
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmBatchPartSales.importPartSalesExcel");
            imp.init(this);

            // Only a submission with importBatchPartFile set to "true" is processed; otherwise msg
            // stays empty and the redirect shows nothing.
            if ("true".equals(imp.dataSet().head().getString("importBatchPartFile"))) {
                DataSet dset = imp.dataSet();
                if (dset.eof()) {
                    msg = Lang.as("请先选择需要导入的文件！");
                } else {

                    while (dset.fetch()) {
                        // Each uploaded entry is read into its own dataset, and first() rewinds it
                        // before the rows are walked.
                        DataSet data = imp.readFileData(dset.current());
                        data.first();
                        while (data.fetch()) {
                            // Each row is saved separately and a failure does not stop the loop. A
                            // failure sets msg, and success writes the completion text only while
                            // msg is empty, so the final message is the last failure or, if no row
                            // failed, the completion text.
                            ServiceSign svr = PdmServices.TAppPartClass.updatePartSalesIt.callLocal(this, data.current());
                            if (svr.isFail()) {
                                msg = svr.message();
                            } else if ("".equals(msg)) {
                                msg = Lang.as("商品次序批次维护完成！");
                            }
                        }
                    }
                }
            }
        } catch (ColumnValidateException err) {
            // Row and column are zero-based in the exception, so row 0, column 2 is reported as
            // row 1, column 3.
            msg = String.format(Lang.as("第%d行第%d列：%s"), err.getRow() + 1, err.getCol() + 1, err.getMessage());
        } catch (Exception e) {
            // Exceptions without a message fall back to toString, so the user always sees some
            // text.
            msg = e.getMessage() != null ? e.getMessage() : e.toString();
        }

        // With the class's simple name this buffer name equals the key setSort opens, so setSort
        // shows this message after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBatchPartSales.setSort")) {
            // Each single quote is prefixed with a backslash, e.g. it's becomes it\'s.
            buff.setValue("msg", msg.replaceAll("'", "\\\\'"));
        }

        return new RedirectPage(this, "TFrmBatchPartSales.setSort");
    }

    /**
     * Delegates method dispatch to CustomForm's default handling.
     */
    public String _call(String method) throws Exception {
        return super.callDefault(method);
    }

    private static String escapeJs(String text) {
        String value = String.valueOf(text);
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Null becomes "", and the five characters & < > " ' become entities, e.g. <b> gives
     * &lt;b&gt;, so values are safe to place in element text and quoted attributes.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
