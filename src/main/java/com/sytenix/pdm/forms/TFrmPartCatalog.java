/*
 * Serves a product catalog search page and a shopping cart built on top of it. execute reads
 * search fields that persist per user in a MemoryBuffer, turns them into a query head for the
 * stock download service, drops IsType_ rows, maps the rest to EasyDetail_Recoder cards and swaps
 * in OSS main images. appendBody merges picked parts into the cart returned by the
 * getShoppingDetail service and saves it through modify. detail, detail_phone and saveData show
 * and edit that cart. execute, execute_phone, detail, detail_phone and a successful appendBody
 * record the cart row count through ShoppingImpl under TBType.PC and catalogTBNo.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.IAppConfig;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.MutiGrid;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.UINoData;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.phone.Block402;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.AdminTools;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.IndustryList;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.options.user.LatelyODCusInfo;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIVersionReact;
import site.diteng.common.my.forms.ui.config.AuiConfig;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.other.UIInputText;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.entity.EasyDetail_Recoder;
import site.diteng.common.pdm.forms.Class1Record;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.other.CWCode_Recoder;
import site.diteng.csp.api.ApiPartClass;
import site.diteng.csp.api.CspServer;

/**
 * Prototype scope makes Spring build a new form instance each time the bean is requested, so
 * request-bound state is not shared between callers.
 */
@Webform(module = "Pdm", name = "商品目录查询", group = MenuGroupEnum.基本设置)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class TFrmPartCatalog extends CustomForm implements ShoppingForm {
    @Autowired
    private ImageConfig imageConfig;
    @Autowired
    private AuiConfig auiConfig;
    @Autowired
    private OurInfoList ourInfoList;
    @Autowired
    private IndustryList industryList;

    /**
     * Fixed cart document number used in every ShoppingImpl.write call in this form and in the
     * confirmation message of appendBody.
     */
    private final String catalogTBNo = "PC0000";

    /**
     * Desktop catalog search. When both the submit and pageno parameters are empty or absent, only
     * pinned items are requested (PartViewTop_). Otherwise the search fields become filters. A
     * failed download returns the page early with its message. Any exception, including a
     * WorkingException from getAllCW, is caught at the end and shown as the page message.
     */
    @Override
    public IPage execute() {
        // 创建交互页面
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmPartCatalog.css");
        jspPage.addScriptFile("js/jui.vine/Vine008-7.js");
        jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
        jspPage.addScriptCode(html -> {
            // Stops a click on a card's checkbox from bubbling to the card handler below, which
            // would toggle the same box a second time and undo the click.
            html.println("$(document).on('click', '.shopCard input', function(e){");
            html.println("e.stopPropagation();");
            html.println("});");

            // Clicking anywhere else on a card toggles its checkbox, so the whole card acts as the
            // selection target.
            html.println("$(document).on('click', '.shopCard', function(){");
            html.println(
                    "$(this).find('input').prop('checked')?$(this).find('input').removeAttr('checked'):$(this).find('input').prop('checked', 'checked');");
            html.println("});");

            html.println("page_init();");

            // 点击查询时标记加载状态
            html.println("$(document).on('click', '#form1 button[name=\"submit\"]', function(){");
            html.println("$('#rollingLoad').attr('role', 'true');");
            html.println("});");
        });

        // The buffer key is the user code plus "TFrmPartCatalog.execute", so search values are
        // kept per user across requests and paging. try-with-resources closes the buffer when the
        // page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), TFrmPartCatalog.class.getSimpleName() + ".execute" })) {
            // Expiry value is 60 * 60 * 6 = 21600.
            buff.setExpires(60 * 60 * 6L);
            // Stores the requested page number and falls back to 1 when pageno is missing or not
            // an integer.
            buff.setValue("partInfoPage", Utils.strToIntDef(getRequest().getParameter("pageno"), 1));
            // 查询
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setBuffer(buff);
            search.setAction(TFrmPartCatalog.class.getSimpleName());
            // 查询条件

            StringField fdBrand = new StringField(search, Lang.as("商品品牌"), "brand");
            fdBrand.setDialog(DialogConfig.showBrandDialog());
            fdBrand.setPlaceholder(Lang.as("请点击获取品牌"));
            // Brand starts as "*". The query step treats "*" and the empty string the same way, so
            // no Brand_ filter is sent.
            search.current().setValue(fdBrand.getField(), "*");

            // 类别
            StringField fdPartClass = new StringField(search, Lang.as("商品类别"), "partClass");
            fdPartClass.setPlaceholder(Lang.as("请点击选择大类"));
            fdPartClass.setReadonly(true);
            // Read-only field that is filled through the class dialog. Its value is a path joined
            // by "->" and is split into up to three class levels below.
            fdPartClass.setDialog("showProductClassDialog");

            // 搜索
            StringField fdSearchText = new StringField(search, Lang.as("商品搜索"), "searchText");
            fdSearchText.setAutofocus(true);

            //“仓别”查询功能
            OptionField fdCWCode = new OptionField(search, Lang.as("仓别查询"), "CWCode");
            // An empty code matches no warehouse entry as a selection. On desktop the first option
            // has an empty code, which the query step reads as no warehouse filter.
            List<CWCode_Recoder> CWCode_list = getAllCW("");
            for (site.diteng.common.stock.other.CWCode_Recoder object : CWCode_list) {
                fdCWCode.put(object.getCode(), object.getName());
            }

            //“进价”查询功能
            StringField fdInUP = new StringField(search, Lang.as("商品进价"), "inUP");

            //“售价范围”查询功能
            StringField fdListUP = new StringField(search, Lang.as("售价范围"), "listUP");
            fdListUP.setPlaceholder(Lang.as("起始售价 - 截止售价"));

            //“载入笔数”查询功能
            StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "maxRecord");
            // The default load limit is 500. getInt(500) below uses the same value when the field
            // is blank or not numeric.
            search.current().setValue(fdMaxRecord.getField(), 500);

            //“库存不等于零”查询功能
            BooleanField fdStock = new BooleanField(search, Lang.as("库存不等于零"), "stock");

            // 查询按钮
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            getRequest().setAttribute("search", search);
            // The fields are read after readAll, so the values below reflect what was loaded into
            // the search form.
            search.readAll();

            // 其它搜索条件
            String brand = fdBrand.getString();
            // "A->B" splits into ["A","B"] and fills only Class1_ and Class2_. An empty field
            // still gives a one-element array [""], so Class1_ is sent as an empty string.
            String[] partClass = fdPartClass.getString().split("->");
            String searchText = fdSearchText.getString();
            String cwCode = fdCWCode.getString();
            String inUP = fdInUP.getString();
            int maxRecord = fdMaxRecord.getInt(500);
            String stock = fdStock.getString();

            // 接口处理
            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            DataRow head = new DataRow();
            // Classify_ is always set to 1 in the head, for both the pinned view and filtered
            // searches.
            head.setValue("MaxRecord_", maxRecord);
            head.setValue("Classify_", 1);

            jspPage.getValue(buff, "pattern");
            jspPage.getValue(buff, "salesStatus");
            jspPage.getValue(buff, "brand");
            jspPage.getValue(buff, "searchBox");
            jspPage.getValue(buff, "partClass");

            // A paging request carries pageno, so it takes the filtered branch even without
            // submit. Only a bare first visit gets the pinned-item view.
            if ((submit == null || "".equals(submit)) &&
                    (pageno == null || "".equals(pageno))) {
                head.setValue("PartViewTop_", true);
            } else {
                if (!"".equals(brand) && !"*".equals(brand))
                    head.setValue("Brand_", brand);
                if (partClass.length > 0) {
                    head.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    head.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    head.setValue("Class3_", partClass[2]);
                }
                // The desktop "all warehouses" option has an empty code, and "*" is also skipped,
                // so neither one sends CWCode_.
                if (!"".equals(cwCode) && !"*".equals(cwCode))
                    head.setValue("CWCode_", cwCode);
                if (!"".equals(searchText))
                    head.setValue("SearchText_", searchText);
                if (!"".equals(inUP)) {
                    head.setValue("InUP_", inUP);
                }
                // "10 - 20" splits at "-" into "10 " and " 20", which trim to 10 and 20. A single
                // value such as "10" gives one element and sets neither bound. "10-20-30" uses
                // only the first two parts, and "-5" sends an empty From.
                String[] list = fdListUP.getString().trim().split("-");
                if (list != null && list.length > 1) {
                    head.setValue("ListUP_From", list[0].trim());
                    head.setValue("ListUP_To", list[1].trim());
                }
                // A checked box sends Stock_ = 0. The checkbox value itself is not forwarded.
                if (!"".equals(stock))
                    head.setValue("Stock_", 0);

                // The message is parked in the buffer. Near the end of execute it is shown once
                // and then cleared.
                buff.setValue("msg", Lang.as("查询成功"));
            }

            ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this, head);
            if (svr.isFail()) {// 查询错误
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 过滤掉作为分类使用的记录
            while (dataOut.fetch()) {
                if (dataOut.getBoolean("IsType_"))
                    dataOut.delete();
            }
            // Rewinds after the filtering pass so MutiGrid maps the remaining rows from the first
            // one.
            dataOut.first();

            DataRow headRow = dataOut.head();
            EasyDetail_Recoder outInfo = new EasyDetail_Recoder();
            // OutUPLevel_ comes from the dataset head rather than a row and is exposed to the rest
            // of the request as attribute item1.
            outInfo.setOutUpLevel(headRow.getInt("OutUPLevel_"));
            getRequest().setAttribute("item1", outInfo);
            jspPage.setMessage(headRow.getString("message"));

            // map returns the number of mapped rows. Zero picks the message by submit: when submit
            // is null it reports that no pinned items are set, otherwise that no items match.
            MutiGrid<EasyDetail_Recoder> items = new MutiGrid<>(dataOut);
            if (items.map(getRequest(), EasyDetail_Recoder.class, (obj, row) -> {
                EasyDetail_Recoder item = (EasyDetail_Recoder) obj;
                item.setPartCode(row.getString("Code_"));
                item.setDesc(row.getString("Desc_"));
                item.setSpec(row.getString("Spec_"));
                item.setOriup(row.getString("OriUP_"));
                // GoodUP is set to the localized "unauthorised" text. The card builder compares
                // against the same Lang.as text to decide whether the purchase price is shown.
                item.setGoodUP(Lang.as("未授权"));
                item.setOutup2(row.getString("OutUP2_"));
                item.setListup(row.getString("ListUP_"));
                item.setStock(row.getString("Stock_"));
                item.setBrand(row.getString("Brand_"));
                item.setClass1(row.getString("Class1_"));
                item.setClass2(row.getString("Class2_"));
                item.setClass3(row.getString("Class3_"));
                item.setUnit(row.getString("Unit_"));
                item.setUnit1(row.getString("Unit1_"));
                item.setBoxNum(row.getString("Rate1_"));
                item.setImgUrl(row.getString("ImgUrl_"));
                item.setReadmeurl(row.getString("ReadmeUrl_"));
                // SalesStatus_ 1 to 4 map one each to new, hot, special and classic. Any other
                // value sets none of these flags.
                item.setNewProductImg(row.getInt("SalesStatus_") == 1);
                item.setHeatSale(row.getInt("SalesStatus_") == 2);
                item.setSpecialOffer(row.getInt("SalesStatus_") == 3);
                item.setClassic(row.getInt("SalesStatus_") == 4);
                // Any non-empty TBNo_ marks the item as promoted.
                item.setPromotion(!"".equals(row.getString("TBNo_")));
                item.setClassify(row.getInt("Classify_"));
            }, true) == 0) {
                jspPage.setMessage(submit == null ? Lang.as("暂未设置置顶商品！") : Lang.as("暂无该种类商品，请重新选择条件进行搜索！"));
            }

            // 获取oss图片地址
            MyOss myOss = new MyOss(this);
            for (EasyDetail_Recoder item : items.getList()) {
                DataSet partFile = myOss.getFileLinkList(item.getPartCode());
                while (partFile.fetch()) {
                    if ("mainImages".equals(partFile.getString("key2_"))) {
                        // 调用接口
                        Optional<String> imgUrl = myOss.getUrl(partFile.getString("file_id_"), null);
                        imgUrl.ifPresent(item::setImgUrl);
                        break;
                    }
                }
            }

            UIDiv scrollArea = new UIDiv(jspPage.getContent());
            scrollArea.setCssClass("scrollArea");

            // The hidden pageno starts at 1. Because execute treats a non-empty pageno as a
            // search, any request that posts it applies the filters instead of the pinned view.
            UIInput pageNo = new UIInput(scrollArea);
            pageNo.setInputType("hidden");
            pageNo.setName("pageno").setValue("1");

            UIDiv shopCardList = new UIDiv(scrollArea);
            shopCardList.setCssClass("shopCardList");
            // 开始显示商品
            for (EasyDetail_Recoder item : items.getList()) {
                // 外层
                UIDiv shopCard = new UIDiv(shopCardList);
                shopCard.setCssClass("shopCard");
                // 产品图
                UIUrl shopCardImageA = new UIUrl(shopCard);
                shopCardImageA.setCssClass("shopCardImageA");

                // The image links to the product detail with the part code and tb=PC, and opens it
                // in the window named PartInfo.
                shopCardImageA.setHref(String.format("TFrmTranSP.productDetail?partCode=%s&tb=%s", item.getPartCode(),
                        TBType.PC.name()));
                shopCardImageA.setTarget("PartInfo");
                UIImage shopCardImage = new UIImage(shopCardImageA);
                // An empty image URL falls back to the configured default block image.
                if (item.getImgUrl().isEmpty()) {
                    shopCardImage.setSrc(imageConfig.BLOCK301_LEFT());
                } else {
                    shopCardImage.setSrc(item.getImgUrl());
                }

                UIDiv shopCardText = new UIDiv(shopCard);
                // 第一行(新品、特价、热销)
                UIDiv line1 = new UIDiv(shopCardText);
                if (item.isNewProductImg()) {
                    new UISpan(line1).setText(Lang.as("新品")).setCssClass("spanBorder");
                }
                if (item.isSpecialOffer()) {
                    new UISpan(line1).setText(Lang.as("特价")).setCssClass("spanBorder");
                }
                if (item.isHeatSale()) {
                    new UISpan(line1).setText(Lang.as("热销")).setCssClass("spanBorder");
                }
                if (item.isClassic()) {
                    new UISpan(line1).setText(Lang.as("经典")).setCssClass("spanBorder");
                }
                if (item.isLowerShelf()) {
                    new UISpan(line1).setText(Lang.as("下架")).setCssClass("spanBorder");
                }
                // Classify_ 1 rows get a model tag. They also get no checkbox and show only the
                // unit instead of stock further down.
                if (item.getClassify() == 1) {
                    new UISpan(line1).setText(Lang.as("型号")).setCssClass("spanBorder");
                }
                new UISpan(line1).setText("%s,%s", item.getDesc(), item.getSpec())
                        .setUrl(String.format("PartInfo?code=%s", item.getPartCode()));

                // 第二行(进货价，零售价)
                UIDiv line2 = new UIDiv(shopCardText);
                // The purchase price is shown only when GoodUP differs from the "unauthorised"
                // text set during mapping.
                if (!Lang.as("未授权").equals(item.getGoodUP())) {
                    new UISpan(line2).setText(Lang.as("进货价：%s "), item.getOriup());
                }
                new UISpan(line2).setText(Lang.as("零售价：%s%s"), item.getListup(), "<br>");
                // 仅普通商品显示复选框
                if (item.getClassify() == 0) {
                    // 进价为0时不显示复选框
                    if (!"0.0".equals(item.getOriup()) && !"0".equals(item.getOriup())) {
                        UIInput input2 = new UIInput(line2);
                        input2.setName("chkPartCode").setId(item.getPartCode());
                        // role is "it" plus the card's position, for example it0 for the first
                        // card. indexOf scans the list for each card.
                        input2.setValue(item.getPartCode()).setCssProperty("role", "it" + items.getList().indexOf(item));
                        input2.setInputType("checkbox");
                        // 当进货价为0时不让选中
                        if ("0".equals(item.getOriup())) {
                            input2.setCssProperty("disabled", "disabled");
                        }
                    }
                }

                // 最后一行 网店链接、促销、对照、库存
                UIDiv line3 = new UIDiv(shopCardText);

                if (!item.getReadmeurl().isEmpty()) {
                    UIUrl taobaoHrf = new UIUrl(line3);
                    // jsText escapes the URL so it stays inside the quoted openIE argument within
                    // the onclick attribute.
                    taobaoHrf.setHref("javascript:void(0)").setOnclick(String.format("openIE(\"%s\")", jsText(item.getReadmeurl())));
                    // 淘宝链接
                    new UIImage(taobaoHrf).setSrc(imageConfig.TAOBAO()).setCssClass("Icon").setCssProperty("title",
                            Lang.as("网店商品地址"));
                }

                // 增加促销标识
                if (item.isSales()) {
                    new UIImage(line3).setSrc("jui/phone/block401_003.png").setCssClass("Icon").setCssProperty("title",
                            Lang.as("促销"));
                }
                // 完成对照
                if (item.getCollate()) {
                    new UIImage(line3).setSrc(imageConfig.PART_LINK()).setCssClass("Icon").setCssProperty("title",
                            Lang.as("完成对照"));
                }
                // 库存量
                if (!item.getStock().isEmpty()) {
                    if (item.getClassify() != 1) {
                        new UISpan(line3).setText(Lang.as("库存量：%s，%s"), item.getStock(), item.getUnit());
                    } else {
                        new UISpan(line3).setText(Lang.as("单位：%s"), item.getUnit());
                    }
                }
            }
            UIFooter footer = jspPage.getFooter();
            // Footer controls appear only when there are cards. Check-all targets the chkPartCode
            // boxes, the quantity box defaults to 1, and Add posts with tb PC.
            if (items.getList().size() > 0) {
                footer.setCheckAllTargetId("chkPartCode");
                new UIText(footer).setText(" 数量: ");
                new UIInputText().setValue("1").setStyle("width:3em;").setOwner(footer);
                footer.addButton(Lang.as("添加"),
                        String.format("javascript:postPartCode(false, false, '%s')", TBType.PC.name()));
            }

            // 侧边栏
            UIToolbar toolbar = jspPage.getToolBar();
            new UISheetHelp(toolbar).addLine(Lang.as("商品目录(默认查询置顶商品)"));
            jspPage.put("rightSide", toolbar);

            // 获取购物车信息
            ServiceSign svr1 = PdmServices.TAppPartCatalog.getShoppingDetail.callLocal(this);
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
            }
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // Records the cart row count under TBType.PC and catalogTBNo.
            shop.write(TBType.PC, catalogTBNo, svr1.dataOut().size());

            // Shows the parked search message once and clears it, so a later reload does not
            // repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        } catch (Exception e) {
            jspPage.setMessage(e.getMessage());
        }

        return jspPage;
    }

    /**
     * Phone catalog. It records the cart count and then hands one DataRow of parameters
     * (industryName, tb, userCode, homePage, and optionally cusCode and cusName) to the React
     * component auiConfig.TFrmPartCatalog.
     */
    @Override
    public IPage execute_phone() throws WorkingException {
        UICustomPage page = new UICustomPage(this);
        page.disableAside();
        // 获取购物车信息
        ServiceSign svr = PdmServices.TAppPartCatalog.getShoppingDetail.callLocal(this);
        if (svr.isFail()) {
            page.setMessage(svr.message());
        }
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        shop.write(TBType.PC, catalogTBNo, svr.dataOut().size());

        // 引用新版react
        UIVersionReact react = new UIVersionReact(page.getContent(), "fullContent");
        String industryCode = ourInfoList.getIndustryCode(this.getCorpNo());

        // 行业、单别、用户与首页等页面参数
        DataRow dataRow = DataRow.of("industryName", industryList.getName(industryCode),
                "tb", TBType.PC.name(), "userCode", getUserCode(), "homePage", Application.getBean(IAppConfig.class).getDefaultPage());


        // Uses the most recently chosen customer. If loading its details fails, the page returns
        // with the message before the React component is added.
        String cusCode = SpringBean.get(LatelyODCusInfo.class).getValue(this);
        if (Utils.isNotEmpty(cusCode)) {
            dataRow.setValue("cusCode", cusCode);
            ServiceSign svr2 = CrmServices.TAppCusInfo.Download.callLocal(this,
                    DataRow.of("Code_", cusCode));
            if (svr2.isFail()) {
                return page.setMessage(svr2.message());
            }
            dataRow.setValue("cusName", svr2.dataOut().getString("ShortName_"));

            // 指定帐套：生成订单时直接带入最近选择的客户，购物车为空时不允许生成
            if (CustomerList.CustomerJiangShanList().contains(getCorpNo())) {
                page.addScriptFunction(html -> {
                    html.print("function appendOD() {");
                    html.print("if($('.shopNums').text() > 0) {");
                    html.print("location.href = 'TFrmTranOD.appendHead?code=%s&shopping=true';", cusCode);
                    html.print("} else{");
                    html.print("showMsg('未添加产品，不允许生成订单！');");
                    html.print("}");
                    html.print("}");
                });
                page.addScriptCode(
                        html -> html.print("$('.site a').eq(1).attr('href', 'javascript:appendOD()')"));
            }
        }
        react.addReact(auiConfig.TFrmPartCatalog, dataRow);

        return page;
    }

    /**
     * Builds warehouse options, using each code from GetPartCWList as both code and label.
     * Non-phone clients get a leading entry with an empty code for all warehouses. Throws
     * WorkingException when the service fails.
     */
    public List<CWCode_Recoder> getAllCW(String cwCode) throws WorkingException {
        List<CWCode_Recoder> items = new ArrayList<>();

        // 在进入此界面时默认查询所有仓别
        CWCode_Recoder item = null;
        // 判断是否为手机版界面，手机版时不显示所有仓别选项
        if (!this.getClient().isPhone()) {
            item = new CWCode_Recoder("", Lang.as("所有仓别"));
            items.add(item);
        }
        ServiceSign svr = StockServices.TAppStockCW.GetPartCWList.callLocal(this);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            item = new CWCode_Recoder(ds.getString("CWCode_"), ds.getString("CWCode_"));
            // setSelected receives the same comparison, so only the entry matching cwCode is
            // marked, and it is marked true.
            if (ds.getString("CWCode_").equals(cwCode)) {//将传参的cwCode设置为已选中
                item.setSelected(item.getCode().equals(cwCode));
            }
            items.add(item);
        }
        return items;
    }

    // 获取大类列表
    public static List<Class1Record> getClass1(IHandle handle, String class1)
            throws WorkingException {
        List<Class1Record> items = new ArrayList<>();
        Class1Record item = new Class1Record("*", Lang.as("所有大类"));
        items.add(item);
        DataSet ds = CspServer.target(ApiPartClass.class).GetNameList(handle);
        if (ds.isFail())
            throw new WorkingException(ds.message());
        while (ds.fetch()) {
            item = new Class1Record(ds.getString("Name_"), ds.getString("Name_"));
            if (ds.getString("Name_").equals(class1)) {//将传参的class1设置为已选中
                item.setSelected(item.getCode().equals(class1));
            }
            items.add(item);
        }
        return items;
    }

    /**
     * Configures a CustomGridPage owned by TFrmPartInfo that posts to TFrmPartInfo.setCustomGrid,
     * runs call(), and returns the page.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TFrmPartInfo", Lang.as("商品资料维护"));
        page.setOwnerPage("TFrmPartInfo");
        page.setAction("TFrmPartInfo.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Merges picked parts into the server cart. A row is matched on both PartCode_ and IsFree_, so
     * the same part as a gift and as a normal item stays in two rows. If any part lookup fails,
     * the method returns before modify, and nothing from this batch is saved.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh,
                           List<ShopRecord> items) {
        // 读取当前购物车
        ServiceSign svr1 = PdmServices.TAppPartCatalog.getShoppingDetail.callLocal(this);
        if (svr1.isFail()) {
            sh.addMessage(svr1.message());
            return;
        }
        DataSet shop = svr1.dataOut();

        for (ShopRecord item : items) {
            String partCode = item.getPartCode();
            double num = item.getNum();
            boolean spareStatus = item.isSpare();

            // 获取商品信息
            ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this,
                    DataRow.of("Code_", partCode));
            if (svr.isFail()) {
                sh.addMessage(String.format(Lang.as("商品料号 %s 查询不到"), partCode));
                return;
            }

            DataSet dataOut = svr.dataOut();
            // Box-sold parts arrive as box counts. With BoxSales_ true and BoxNum_ 12, num 2
            // becomes 24 units in Num_.
            double rate1 = dataOut.getDouble("BoxNum_");
            if (dataOut.getBoolean("BoxSales_")) {// 是否以件为单位
                num *= rate1;
            }
            if (shop.locate("PartCode_;IsFree_", partCode, spareStatus)) {
                // 购物车中已经存在相同的项次，追加数量
                shop.setValue("Num_", shop.getDouble("Num_") + num);
                // 是否赠品
                shop.setValue("SpareNum_", spareStatus ? shop.getDouble("Num_") : 0);
            } else {// 购物车中不存在相同的项次，添加一笔新的数据
                // New lines start with GoodUP_ and OriUP_ both set to ListUP_ and a discount of 1.
                shop.append();
                shop.copyRecord(dataOut.current(), "Desc_", "Spec_", "Unit_", "Unit1_", "UPControl_",
                        "BoxSales_", "CWCode_");
                shop.setValue("GoodUP_", dataOut.getDouble("ListUP_"));
                shop.setValue("OriUP_", dataOut.getDouble("ListUP_"));
                shop.setValue("Discount_", 1);
                // 购物车的数据单位为小包，需要根据件数表进行转换
                shop.setValue("Num_", num);
                shop.setValue("Rate1_", dataOut.getDouble("BoxNum_"));
                // 是否赠品
                shop.setValue("SpareNum_", spareStatus ? shop.getDouble("Num_") : 0);
                // 是否为赠品
                shop.setValue("IsFree_", shop.getDouble("SpareNum_") > 0);
                shop.setValue("PartCode_", partCode);
                shop.setValue("CurStock_", dataOut.getDouble("Stock_"));
            }
            // 重新计算金额
            if (shop.getBoolean("IsFree_")) {
                shop.setValue("OriAmount_", 0);
            } else {
                shop.setValue("OriAmount_", shop.getDouble("OriUP_") * shop.getDouble("Num_"));
            }
            // A zero pack size becomes 1 so the Num1_ division works. Num_ 24 with Rate1_ 12 gives
            // Num1_ 2.
            if (shop.getDouble("Rate1_") == 0) {
                shop.setValue("Rate1_", 1);
            }
            shop.setValue("Num1_", shop.getDouble("Num_") / shop.getDouble("Rate1_"));

        }
        // 修改购物车信息
        ServiceSign svr2 = PdmServices.TAppPartCatalog.modify.callLocal(this, shop);
        if (svr2.isFail()) {
            sh.addMessage(svr2.message());
            return;
        }
        sh.addMessage(String.format(Lang.as("已添加商品至订单 %s"), catalogTBNo));
        sh.setResult(true);
        sh.setNum(shop.size());

        ShoppingImpl shopping = Application.getBean(this, ShoppingImpl.class);
        shopping.write(TBType.PC, catalogTBNo, shop.size());
    }

    /**
     * Desktop cart editor. Save posts the grid through updateData to saveData. Its buffer key
     * ".detail" is shared with detail_phone, so both read and clear the same msg.
     */
    public IPage detail() {
        // 创建交互界面
        UICustomPage jspPage = new UICustomPage(this);
        // 交互界面上部菜单区位置
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartCatalog", Lang.as("商品目录"));
        header.setPageTitle(Lang.as("购物车明细"));
        // 交互界面下部确认按钮区位置
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:updateData('TFrmPartCatalog.saveData')");
        footer.addButton(Lang.as("生成销售订单"), "TFrmTranOD.appendStep1?shopping=true");
        footer.addButton(Lang.as("生成销售单"), "TFrmTranBC.appendStep1?shopping=true");
        jspPage.addScriptFile("js/modifyDocument-7.js");
        jspPage.addScriptFile("js/base/product/TFrmPartCatalog.js");
        jspPage.addCssFile("css/product-li-phone.css");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), TFrmPartCatalog.class.getSimpleName() + ".detail" })) {

            LocalService svr1 = new LocalService(this, PdmServices.TAppPartCatalog.getShoppingDetail.id());
            if (!svr1.exec()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }

            // 用于获取整笔数据表的合计数据
            DataSet dataOut = svr1.dataOut();
            // Totals Num_ and OriAmount_ over every cart row for the sidebar before the grid is
            // built.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "OriAmount_");
            sum.run();

            // 获取oss图片地址
            MyOss myOss = new MyOss(this);
            for (DataRow item : dataOut) {
                DataSet partFile = myOss.getFileLinkList(item.getString("PartCode_"));
                while (partFile.fetch()) {
                    if ("mainImages".equals(partFile.getString("key2_"))) {
                        // 调用接口
                        Optional<String> imgUrl = myOss.getUrl(partFile.getString("file_id_"), null);
                        imgUrl.ifPresent(url -> item.setValue("ImgUrl_", url));
                        break;
                    }
                }
            }
            // Rewinds after the image pass so the grid starts at the first row.
            dataOut.first();

            // 创建数据表格
            DataGrid grid = new DataGrid(jspPage.getContent());
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps carts of up to 10000 rows on a single page.
            grid.getPages().setPageSize(10000);

            // 序号字段
            new ItField(grid);

            // 顺序字段
            new StringField(grid, "", "UID_", 0);

            // 增加图片字段
            StringField col17 = new StringField(grid, Lang.as("商品图片"), "ImgUrl_", 5);
            col17.createText(((record, html) -> {
                String url = record.getString("ImgUrl_");
                if (!"".equals(url)) {
                    UIImage image = new UIImage();
                    image.setSrc(url);
                    image.setWidth("100");
                    image.setHeight("100");
                    image.output(html);
                } else {
                    html.print("");
                }
            }));

            // 产品名，规格
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");

            StringField col2 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
            col2.setOnclick("selectCWCode(this)");
            // The warehouse editor also carries PartCode_, so selectCWCode knows which part it is
            // choosing for.
            col2.getEditor().getDataField().add("PartCode_");

            // 包装量
            new DoubleField(grid, Lang.as("包装量"), "Rate1_", 3);

            // 件数
            DoubleField col3 = new DoubleField(grid, Lang.as("件数"), "Num1_", 3);
            // Only pack count, quantity and gift flag are editable. Each edit triggers onGridEdit,
            // while prices and amounts stay read-only.
            col3.getEditor().setOnUpdate("onGridEdit()");
            col3.setReadonly(false);

            // 数量
            DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
            col4.getEditor().setOnUpdate("onGridEdit()");
            col4.setReadonly(false);

            // 标准价格
            new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 3);

            // 折数
            new DoubleField(grid, Lang.as("折数"), "Discount_", 3);

            // 单价
            new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);

            // 金额
            new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);

            // 是否赠品
            BooleanField col5 = new BooleanField(grid, Lang.as("赠品"), "IsFree_", 3);
            col5.getEditor().setOnUpdate("onGridEdit()");
            col5.setReadonly(false);

            // 放到交互页面中
            jspPage.add("grid", grid);

            // 侧边栏
            UIToolbar toolbar = jspPage.getToolBar(this);

            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("若购物车商品数量为0，表示您不需要该商品，系统会自动删除数量为0的商品"));

            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.setCaption(Lang.as("相关操作"));
            section2.addUrl().setName(Lang.as("商品目录")).setSite("TFrmPartCatalog");

            UISheetLine section3 = new UISheetLine(toolbar);
            section3.setCaption(Lang.as("数据合计"));
            // Totals are passed with precision -2, the same setting used for amounts in the rest
            // of the cart.
            new StrongItem(section3).setName(Lang.as("总数量")).setValue(sum.getDouble("Num_", -2)).setId("totalNum");
            new StrongItem(section3).setName(Lang.as("总金额")).setValue(sum.getDouble("OriAmount_", -2))
                    .setId("totalAmount");

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            shop.write(TBType.PC, catalogTBNo, dataOut.size());
        }
        return jspPage;
    }

    /**
     * Phone cart editor. It needs a tbNo parked in the shared ".detail" buffer. Without it the
     * page shows an error and stops. Each cart row is rendered as a Block402 with quantity and
     * price inputs.
     */
    public IPage detail_phone() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmPartCatalog.css");
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartCatalog", Lang.as("商品目录"));
        header.setPageTitle(Lang.as("购物车明细"));
        // 交互界面下部确认按钮区位置
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:saveShopping()");
        footer.addButton(Lang.as("生成销售订单"), "TFrmPartCatalog.createOrder?tb=OD");
        footer.addButton(Lang.as("生成销售单"), "TFrmPartCatalog.createOrder?tb=BC");
        jspPage.addScriptFile("js/base/product/TFrmPartCatalog.js");
        jspPage.addCssFile("css/product-li-phone.css");

        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("若购物车商品数量为0，表示您不需要该商品，系统会自动删除数量为0的商品"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), TFrmPartCatalog.class.getSimpleName() + ".detail" })) {

            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的在线采购单单号！"));
                return jspPage;
            }

            LocalService svr1 = new LocalService(this, PdmServices.TAppPartCatalog.getShoppingDetail.id());
            if (!svr1.exec()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            // 用于获取整笔数据表的合计数据
            DataSet dataOut = svr1.dataOut();
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "OriAmount_");
            sum.run();

            // 默认图片
            String bookImg = AdminTools.getBookImage(this, this.getCorpNo(), imageConfig.BLOCK301_LEFT());
            // 获取oss图片地址
            MyOss myOss = new MyOss(this);
            for (DataRow item : dataOut) {
                item.setValue("ImgUrl_", bookImg);
                DataSet partFile = myOss.getFileLinkList(item.getString("PartCode_"));
                while (partFile.fetch()) {
                    if ("mainImages".equals(partFile.getString("key2_"))) {
                        // 调用接口
                        Optional<String> imgUrl = myOss.getUrl(partFile.getString("file_id_"), null);
                        imgUrl.ifPresent(url -> item.setValue("ImgUrl_", url));
                        break;
                    }
                }
            }

            jspPage.put("dataset", dataOut);
            jspPage.put("tbNo", tbNo);
            UIDiv shopContent = new UIDiv(jspPage.getContent()).setCssClass("shop");

            // 隐藏域 保存单号
            UIInputText input = new UIInputText();
            input.setStyle("display: none;").setValue(tbNo).setId("tbNo");
            jspPage.getContent().addComponent(input);

            UIGroupBox box = new UIGroupBox(shopContent);
            box.setId("Board1");
            // An empty cart shows a link back to the catalog instead of totals.
            if (dataOut.eof()) {
                new UINoData(box).setText(String.format(Lang.as("当前购物车为空，您可以点击 %s 前往进行选购！"),
                        new UIUrl(null).setHref("TFrmPartCatalog").setText(Lang.as("商品目录")).toString()));
            } else {
                UIDiv shopInfo = new UIDiv(shopContent).setCssClass("shopInfo");

                new UISpan(shopInfo)
                        .setText(String.format(Lang.as("总数量：<span id='totalNum'>%s</span>，"), sum.getDouble("Num_", -2)));
                new UISpan(shopInfo).setText(String
                        .format(Lang.as("合计：<span class='amountBox'>￥<em id='totalAmount'>%s</em></span>"),
                                sum.getDouble("OriAmount_", -2)));
            }

            // Rewinds before building the blocks so that each cart row gets exactly one block.
            dataOut.first();
            for (Iterator<?> iterator = dataOut.iterator(); iterator.hasNext();) {
                DataRow record = (DataRow) iterator.next();
                String partCode = record.getString("PartCode_");

                // 块内数据
                Block402 block402 = new Block402(box);

                String flag = "";
                // A promotion number takes precedence over box sales. A box-sales row instead gets
                // JSON such as {"rate1":"12.0"} for Rate1_ 12.
                if (!"".equals(record.getString("SPNo_"))) {
                    String spNo = record.getString("SPNo_");
                    block402.setRole(spNo);
                    block402.setDataName("sales");
                    UISpan spImg = null;
                    spImg = new UISpan();
                    spImg.setRole("sales");
                    spImg.setText(Lang.as("促销"));
                    flag = spImg.toString();
                } else if (record.getBoolean("BoxSales_")) {
                    block402.setRole("boxSales");
                    block402.setDataName("boxsales");
                    block402.setDataJson(String.format("{\"rate1\":\"%s\"}", record.getDouble("Rate1_")));
                }
                // 赠品标识
                if (record.getDouble("SpareNum_") > 0) {
                    UISpan img = null;
                    img = new UISpan();
                    img.setRole("spare");
                    img.setText(Lang.as("赠"));
                    flag += img.toString();
                }
                block402.setTitle(String.format("%s %s,%s", flag, record.getString("Desc_"), record.getString("Spec_")));
                if (record.hasValue("ImgUrl_")) {
                    block402.getProduct().setSrc(record.getString("ImgUrl_"));
                }

                UrlRecord spUrl = new UrlRecord();
                spUrl.setSite("TFrmTranSP.productDetail");
                spUrl.putParam("partCode", partCode);
                spUrl.putParam("tb", TBType.PC.name());
                block402.getProduct().setOnclick("location.href='" + spUrl.getUrl() + "'");
                block402.getInput().setName("num");
                block402.getInput().setValue(record.getString("Num_"));
                block402.getInput().setOninput("count(this)");
                // The quantity input id is UID_, which ties the client edits back to the cart row.
                // The plus and minus buttons call count with 1 and -1.
                block402.getInput().setId(record.getString("UID_"));
                block402.getAdd().setOnclick("count(this,1)");
                block402.getDiff().setOnclick("count(this,-1)");
                String describe = Lang.as("售价：");
                // Gift rows show a fixed price of 0. Other rows get an editable OriUP_ input shown
                // with precision -2 that calls calcAmount.
                if (record.getDouble("SpareNum_") > 0) {
                    describe += "0";
                } else {
                    describe += String.format("<input type='number' name='OriUP_' value='%s' oninput='calcAmount()' />",
                            record.getDouble("OriUP_", -2));
                }
                block402.getDescribe().setText(describe);
                block402.getRemark().setText(String.format(Lang.as("库存: %s"), record.getDouble("Stock_", -2)));
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            shop.write(TBType.PC, catalogTBNo, dataOut.size());
        }
        return jspPage;
    }

    /**
     * Applies posted grid edits to the server cart and writes a ResultMessage straight to the
     * response, returning null. Any posted UID_ not found in the cart aborts with an error before
     * anything is saved.
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        // 获取购物车信息
        LocalService svr1 = new LocalService(this, PdmServices.TAppPartCatalog.getShoppingDetail.id());
        if (!svr1.exec()) {
            rm.setMessage(svr1.message());
            getResponse().getWriter().print(rm);
            return null;
        }
        DataSet dataOut = svr1.dataOut();

        FieldDefs defs = new FieldDefs();
        // Only these six fields are copied from each posted row. OriUP_ is copied separately, and
        // only when the row carries it.
        for (String code : Arrays.asList("UID_", "Num_", "OriAmount_", "IsFree_", "Rate1_", "Remark_"))
            defs.add(code);

        // 以服务端购物车中的数据UID为准来更新
        dataSet.first();
        while (dataSet.fetch()) {
            if (!dataOut.locate("UID_", dataSet.getInt("UID_"))) {
                rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("UID_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            // 若记录的数量为0，则从购物车中删除该商品
            if (dataSet.getDouble("Num_") == 0) {
                dataOut.delete();
                continue;
            }
            // 更新服务端购物车的数据
            dataOut.copyRecord(dataSet.current(), defs);
            if (dataSet.current().hasValue("OriUP_")) {
                dataOut.setValue("OriUP_", dataSet.getDouble("OriUP_"));
            }
            if (dataOut.getDouble("Rate1_") == 0) {
                dataOut.setValue("Rate1_", 1);
            }
            dataOut.setValue("Num1_", dataOut.getDouble("Num_") / dataOut.getDouble("Rate1_"));
            // The copied OriAmount_ is always recomputed. A gift line is set to SpareNum_ = Num_
            // with amount 0. Other lines get Num_ * OriUP_ rounded with roundTo(..., -2), so 3 *
            // 2.5 gives 7.5.
            if (dataOut.getBoolean("IsFree_")) { // 赠品时将行金额置0
                dataOut.setValue("SpareNum_", dataOut.getDouble("Num_"));
                dataOut.setValue("OriAmount_", 0);
            } else {// 其它商品则进行行金额计算
                dataOut.setValue("SpareNum_", 0);
                dataOut.setValue("OriAmount_",
                        Utils.roundTo(dataOut.getDouble("Num_") * dataOut.getDouble("OriUP_"), -2));
            }

        }
        // 写入服务端购物车
        ServiceSign svr = PdmServices.TAppPartCatalog.modify.callLocal(this, dataOut);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        } else {
            rm.setMessage(svr.message());
        }

        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Opens the React order form auiConfig.FrmDeptOrderAppend, passing tb exactly as received (OD
     * or BC from the detail_phone buttons) and the user code.
     */
    public IPage createOrder() {
        UICustomPage page = new UICustomPage(this);

        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmPartCatalog.detail", Lang.as("购物车明细"));

        String tb = this.getRequest().getParameter("tb");

        header.setPageTitle(Lang.as("填写订单信息"));


        // 引用新版react
        UIVersionReact react = new UIVersionReact(page.getContent(), "fullContent");
        react.addReact(auiConfig.FrmDeptOrderAppend, DataRow.of("tb", tb,"userCode", getUserCode()));
        return page;
    }

    /**
     * Backslash is escaped first so the backslashes added by later replacements are not doubled.
     * Quotes, angle brackets and ampersand become \x escapes, so a"b turns into a\x22b and stays
     * inside a JavaScript string within an HTML attribute.
     */
    private static String jsText(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\x22").replace("'", "\\x27")
                .replace("<", "\\x3c").replace(">", "\\x3e").replace("&", "\\x26")
                .replace("\r", "\\r").replace("\n", "\\n");
    }

    /**
     * Routes every function id to the superclass callDefault.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
