/*
 * Builds a product-search page where users pick products in a grid and assign one storage location
 * (储位) to all of them in a single batch. execute turns the search form's values into a head row
 * and calls the TAppPartStock.download service. From the result it makes category rows into
 * navigation links and shows the remaining product rows in a grid with checkboxes.
 * updatePartDefaultCW receives the checked codes and the new location and calls the matching
 * update service. It writes the outcome to the per-user buffer key "msg" and redirects back;
 * execute later shows that message once and clears it. setCustomGrid opens the column editor whose
 * saved layout execute loads for non-phone clients.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.UrlMenu;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.UserPriceControlEnum;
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
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.Class1Record;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.utils.ExternalUrl;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.other.CWCode_Recoder;
import site.diteng.csp.api.ApiPartClass;
import site.diteng.csp.api.CspServer;

/**
 * 商品储位设置
 */
@Webform(module = "Pdm", name = "商品储位维护", group = MenuGroupEnum.基本设置)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmBatchPartDefaultCW extends CustomForm {

    /**
     * Used as the objType when the request gives none, and posted as the hidden "PCode" field of
     * the grid form.
     */
    public static final String ObjPartType = "1003";

    /**
     * The order matters: read request and buffer, run the search, strip category rows out of the
     * result, then build the grid and toolbar from the remaining rows.
     */
    @Override
    public IPage execute() throws Exception {

        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("商品储位维护"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");

        // 价格管控
        int hide = UserPriceControlEnum.upHide.ordinal();
        // Each price option is hidden only when its value equals the ordinal of upHide; these
        // flags later decide whether the price columns are created at all.
        boolean showOutUP = ShowOutUP.val(this) != hide;
        boolean showWholesaleUP = ShowWholesaleUP.val(this) != hide;
        boolean showBottomUP = ShowBottomUP.val(this) != hide;

        ImageConfig imageConfig = SpringBean.get(ImageConfig.class);

        // Keyed by user code and form name, so updatePartDefaultCW opens the same buffer to pass
        // "msg" back here; try-with-resources closes it on every return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmBatchPartDefaultCW")) {

            // A missing or non-numeric pageno is stored as page 1.
            buff.setValue("partInfoPage",
                    Utils.strToIntDef(this.getRequest().getParameter("pageno"), 1));

            jspPage.addScriptFile("js/base/product/FrmBatchPartDefaultCW.js");
            // These calls run on page load and rely on functions from the script file added just
            // above.
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("clearNearHidden();");
                html.println("page_main();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action("FrmBatchPartDefaultCW").buffer(buff).dataRow(dataIn).strict(false);

            // Secondary filters are hidden by default on phones and selectable on PC, and each
            // client gets its own template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();

            // Defaults applied before the request is read: brand "*" later means no brand filter,
            // and 500 caps the rows.
            dataIn.setValue("brand", "*").setValue("maxRecord", 500);
            // 按钮
            search.addBlock(new SsrFormStyleExtends() //
                    .getCustomSearchButton(formStyle
                            .getString(Lang.as("商品搜索"), "searchText")
                            .autofocus(true), "maxRecord"));
            // 查询条件 - 商品品牌
            search.addBlock(formStyle
                    .getString(Lang.as("商品品牌"), "brand")
                    .dialog(new String[] {DialogConfig.showBrandDialog()})
                    .placeholder(Lang.as("请点击获取品牌")));
            search.addBlock(formStyle
                    .getString(Lang.as("商品类别"), "partClass")
                    .dialog(new String[] {DialogConfig.showProductClassDialog()})
                    .placeholder(Lang.as("请点击选择大类")) //
                    .readonly(true));
            // 查询条件 - 分仓
            LinkedHashMap<String, String> CWCodeMap = new LinkedHashMap<>();
            // The first entry from getAllCW has code "", so the exists check stores "" as the
            // default CWCode. Example: codes ["", "A", "B"] give CWCode "", meaning all
            // warehouses.
            List<CWCode_Recoder> CWCode_list = this.getAllCW();
            for (CWCode_Recoder cwRecord : CWCode_list) {
                CWCodeMap.put(cwRecord.getCode(), cwRecord.getName());
                if (!dataIn.exists("CWCode")) {
                    dataIn.setValue("CWCode", cwRecord.getCode());
                }
            }
            search.addBlock(formStyle
                    .getString(Lang.as("分仓查询"), "CWCode") //
                    .toMap(CWCodeMap))
                    .display(display);
            // 查询条件-销售类别
            search.addBlock(formStyle
                    .getString(Lang.as("销售类别"), "SalesStatus") //
                    .toMap("", Lang.as("所有类别"))
                    .toMap("0", Lang.as("普通"))
                    .toMap("1", Lang.as("新品"))
                    .toMap("2", Lang.as("热销"))
                    .toMap("3", Lang.as("特价"))
                    .toMap("4", Lang.as("经典"))) //
                    .display(display);
            // 已停用
            search.addBlock(formStyle
                    .getString(Lang.as("商品状态"), "used") //
                    .toMap("", Lang.as("未停用"))
                    .toMap("2", Lang.as("已停用"))) //
                    .display(display);
            // 商品储位
            search.addBlock( //
                    formStyle.getString(Lang.as("商品储位"), "DefaultCW_") //
            ).display(display);
            // 库存不等于零
            search.addBlock( //
                    formStyle.getBoolean(Lang.as("库存不等于零"), "stock") //
            ).display(display);
            // 商品下架
            search.addBlock( //
                    formStyle.getBoolean(Lang.as("商品下架"), "lowerShelf") //
            ).display(display);
            // 分类隐藏字段
            search.addBlock(formStyle.getHiddenField(Lang.as("商品分类"), "objType"));
            // A non-blank objType from the request wins and is also kept in the buffer; otherwise
            // the default part type is used.
            String objType_re = this.getRequest().getParameter("objType");
            if (objType_re != null && !"".equals(objType_re.trim())) {
                dataIn.setValue("objType", objType_re);
                search.buffer().setValue("objType", objType_re);
            } else {
                dataIn.setValue("objType", ObjPartType);
            }
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            DataRow dataRow = search.dataRow();
            // 商品品牌
            String brand = dataRow.getString("brand");
            // Levels are split on "->"; e.g. "A->B->C" gives three parts. An empty value still
            // yields one empty element, so Class1_ is then sent as "".
            String[] partClass = dataRow.getString("partClass").split("->");
            // 分仓查询条件
            String cwCode = dataRow.getString("CWCode");
            String searchText = dataRow.getString("searchText");
            // 最大条数
            int maxRecord = Utils.isEmpty(dataRow.getString("maxRecord")) ? 500 : dataRow.getInt("maxRecord");
            // 不等于零的库存
            String stock = dataRow.getString("stock");
            String used = dataRow.getString("used");
            String defaultCW = dataRow.getString("DefaultCW_");
            // 返回上级分类
            String objType = dataRow.getString("objType");
            UrlMenu urlParent = null;
            // Codes longer than 4 characters get a back link whose objType drops the last 4
            // characters; e.g. "10030001" links to "1003".
            if (!"".equals(objType) && objType.length() > 4) {
                urlParent = new UrlMenu(null);
                urlParent.setName(Lang.as("返回上级"));
                urlParent.setUrl(String.format("TFrmBatchPartSales?objType=%s&submit=updateBuff",
                        objType.substring(0, objType.length() - 4)));
            }
            String submit = this.getRequest().getParameter("submit");
            String pageno = this.getRequest().getParameter("pageno");
            // The head row is the whole query sent to the download service; the filter keys are
            // added only when the user has searched or paged.
            DataRow head = new DataRow();
            head.setValue("MaxRecord_", maxRecord);
            head.setValue("ObjType_", objType);
            head.setValue("Classify_", -1);
            // A submit or pageno parameter marks a real search; without either (first visit) only
            // pinned products are requested through PartViewTop_.
            if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                // The value "updateBuff", used by the category links, remembers the chosen objType
                // in the buffer.
                if ("updateBuff".equals(submit)) {
                    buff.setValue("objType", objType);
                }
                // 已停用
                if (!"".equals(used) && "2".equals(used)) {
                    head.setValue("Used_", used);
                }
                // 查看品牌
                if (!"".equals(brand) && !"*".equals(brand)) {
                    head.setValue("Brand_", brand);
                }
                // 查看分仓
                if (!"".equals(cwCode) && !"*".equals(cwCode)) {
                    head.setValue("CWCode_", cwCode);
                }
                // 查看商品类别
                if (partClass.length > 0)
                    head.setValue("Class1_", partClass[0]);
                if (partClass.length > 1)
                    head.setValue("Class2_", partClass[1]);
                if (partClass.length > 2)
                    head.setValue("Class3_", partClass[2]);
                // 商品储位查询
                if (!"".equals(defaultCW)) {
                    head.setValue("DefaultCW_", defaultCW);
                }
                // 搜索商品
                if (!"".equals(searchText)) {
                    head.setValue("SearchText_", searchText);
                }
                // 库存不等于零
                if (!"".equals(stock)) {
                    // Any non-empty checkbox value sends Stock_ as 0, not the checkbox text
                    // itself.
                    head.setValue("Stock_", 0);
                }
                // 商品下架
                if (dataRow.getBoolean("lowerShelf")) {
                    head.setValue("LowerShelf_", dataRow.getBoolean("lowerShelf"));
                }
                // 商品销售类别
                if (!"".equals(dataRow.getString("SalesStatus"))) {
                    head.setValue("SalesStatus_", dataRow.getString("SalesStatus"));
                }
            } else {
                // 首次进入，只查看置顶商品
                head.setValue("PartViewTop_", true);
            }
            // 根据条件获取商品数据
            ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this, head);
            // On failure the page shows only the service message, with no category links or grid.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            UIGroupBox levels = new UIGroupBox(jspPage.getContent());
            levels.setId("category");
            DataSet dataOut = svr.dataOut();
            // Rows flagged IsType_ become category links and are deleted from dataOut. This leaves
            // only product rows for the grid.
            while (dataOut.fetch()) {
                // 显示分类目录
                if (dataOut.getBoolean("IsType_")) {
                    UrlMenu url = new UrlMenu(levels);
                    url.setName(dataOut.getString("Desc_") + dataOut.getString("Spec_"));
                    url.setUrl(String.format("TFrmBatchPartSales?objType=%s&submit=updateBuff",
                            dataOut.getString("Code_")));
                    url.setCssStyle("padding-right:1.5em;");
                    dataOut.delete();
                }
            }
            if (urlParent != null)
                levels.addComponent(urlParent);

            // 显示商品信息
            dataOut.first();
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            form.addHidden("PCode", ObjPartType);
            form.addHidden("categoryTag", "part");
            // 获取GRID
            DataGrid grid = jspPage.createGrid(form, dataOut);
            // 单选框
            AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 3).setAlign("center")
                    .setShortName("");
            // The checkbox name must match the footer's check-all target and the parameter read by
            // updatePartDefaultCW; its value is the part code.
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                        record.getString("Code_"));
            });
            // 项次
            ItField itCol = new ItField(grid);
            // 品牌
            StringField brandCol = new StringField(grid, Lang.as("品牌"), "Brand_", 4);

            // 商品类别
            AbstractField classCol = new StringField(grid, Lang.as("商品类别"), "Class1_", 6);
            // Non-empty lower levels are joined with "-"; e.g. Class1_ "A", Class2_ "B", Class3_
            // "" prints "A-B".
            classCol.createText(((record, html) -> {
                String partClass1 = record.getString("Class1_");
                if (!"".equals(record.getString("Class2_")))
                    partClass1 += "-" + record.getString("Class2_");
                if (!"".equals(record.getString("Class3_")))
                    partClass1 += "-" + record.getString("Class3_");
                html.print(partClass1);
            }));
            classCol.setRole("partClass");

            // 代号
            if ("141011".equals(getCorpNo())) {
                new StringField(grid, Lang.as("商品编号"), "Code_", 6);
            }
            // 品名规格
            StringField nameCol = new StringField(grid, Lang.as("品名规格"), "Code_", 12);
            nameCol.setShortName("");
            nameCol.createText((record, html) -> {
                String desc = record.getString("Desc_");
                String partCode = record.getString("Code_");
                String spec = record.getString("Spec_");
                if (!"".equals(spec))
                    spec = String.format("<font style=\"color: #666666;\">%s</font>", spec);

                // Days since AppDate_ pick a CSS class: up to 30 gives oneMonth, 31–89 threeMonth,
                // 90–364 overThreeMonth, 365 and more overOneYear. Example: 45 days gives
                // threeMonth. The help line in the toolbar explains the resulting colours.
                Datetime appdate = dataOut.getDatetime("AppDate_");
                FastDate now = new FastDate(); //今天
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
                //商品说明文档
                String readmeUrl = record.getString("ReadmeUrl_");
                // A readme link with an image is printed only when ReadmeUrl_ is non-empty.
                if (!"".equals(readmeUrl)) {
                    ExternalUrl readmeLink = new ExternalUrl(readmeUrl);
                    html.println("<a href=\"%s\"><img src='%s'></a>", readmeLink.getUrl(), imageConfig.TAOBAO());
                }
                //商品销售状态
                int salesStatus = record.getInt("SalesStatus_");
                UISpan img = null;
                // Statuses 1–4 get a text label; a value above 4 gives a span with no text, and 0
                // or less gives none.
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
                //生成商品链接
                UrlRecord partUrl = new UrlRecord();
                partUrl.setSite("PartInfo");
                partUrl.setName(desc);
                partUrl.putParam("code", partCode);
                partUrl.setTarget("_blank");
                // The output is the link containing the optional status label before the name,
                // followed by the styled spec.
                html.print("<a href=\"%s\" target=\"%s\">%s%s</a> %s",
                        partUrl.getUrl(),
                        partUrl.getTarget(),
                        img != null ? img.toString() : "",
                        partUrl.getName(),
                        spec);
            });

            // 单位
            new StringField(grid, Lang.as("单位"), "Unit_", 2).setAlign("center");
            // The price columns stay null when their option hides them, and the phone layout below
            // then passes those nulls to addItem.
            AbstractField bottomUpCol = null;
            AbstractField wholesaleUpCol = null;
            // 出厂价
            if (showBottomUP) {
                bottomUpCol = new DoubleField(grid, Lang.as("出厂价"), "OutUP_", 3);
            }

            // 批发价
            if (showWholesaleUP) {
                wholesaleUpCol = new DoubleField(grid, Lang.as("批发价"), "OutUP2_", 3);
            }
            AbstractField outUpCol = null;
            AbstractField vipUpCol = null;
            // 零售价
            if (showOutUP) {
                outUpCol = new DoubleField(grid, Lang.as("零售价"), "ListUP_", 3);
                // 会员价
                vipUpCol = new DoubleField(grid, Lang.as("会员价"), "VipUP_", 3);
            }
            // 单仓
            StringField cwCodeCol = new StringField(grid, Lang.as("默认仓别"), "CWCode_", 4);
            // 商品储位
            StringField defaultCwCol = new StringField(grid, Lang.as("储位"), "DefaultCW_", 4);
            // 库存
            new DoubleField(grid, Lang.as("当前库存"), "Stock_", 3);
            // This column is created without a width argument, unlike the other columns.
            DoubleField availStockCol = new DoubleField(grid, Lang.as("可用库存"), "AvaiStock_");
            // Phones get a fixed row-by-row layout. Other clients load the column layout saved
            // under this form's name, the same owner page that setCustomGrid edits.
            if (this.getClient().isPhone()) {
                // 手机端固定布局，不能设置列
                grid.addLine().addItem(select, itCol, nameCol);
                grid.addLine().addItem(classCol).setTable(true);
                grid.addLine().addItem(bottomUpCol, wholesaleUpCol).setTable(true);
                grid.addLine().addItem(outUpCol, vipUpCol).setTable(true);
                grid.addLine().addItem(cwCodeCol, brandCol).setTable(true);
                grid.addLine().addItem(defaultCwCol).setTable(true);
            } else {
                List<AbstractField> items = new ArrayList<AbstractField>();
                items.add(cwCodeCol);
                items.add(availStockCol);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("FrmBatchPartDefaultCW", items, true);
            }
            // The service can return a notice in the result head, and it is shown above the grid.
            if (dataOut.head().exists("message")) {
                jspPage.setMessage(dataOut.head().getString("message"));
            }
            // 按钮功能
            footer.addButton(Lang.as("修改商品储位"), String.format("javascript:updateDefaultCW('%s','%s','%s')", form.getId(),
                    escapeJsString(String.valueOf(submit)), escapeJsString(String.valueOf(pageno))));

            // 下拉菜单
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp helpSection = new UISheetHelp(toolbar);
            helpSection.addLine(Lang.as("颜色说明 绿色：小于一个月、红色：一至三个月、深红色：三个月至1年、黑色：大于一年"));
            helpSection.addLine(Lang.as("售价范围和账面库存请按标准格式输入查询 起始范围 - 截止范围"));
            // 表格自定义
            UISheetUrl urlSection = new UISheetUrl(toolbar);
            urlSection.addUrl().setName(Lang.as("表格自定义"))
                    .setSite("FrmBatchPartDefaultCW.setCustomGrid");
            // 根据消息值判断是否显示消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Returns an "*" entry for all classes first, then one entry per Name_ using the name as both
     * code and label. An entry is marked selected only when its name equals class1, and a failed
     * API call becomes a WorkingException.
     */
    public static List<Class1Record> getClass1(IHandle handle, String class1) throws WorkingException {
        List<Class1Record> items = new ArrayList<>();
        Class1Record item = new Class1Record("*", Lang.as("所有大类"));
        items.add(item);

        ApiPartClass api = CspServer.target(ApiPartClass.class);
        DataSet ds = api.GetNameList(handle);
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
     * The location is checked before the selection. Each failed check stores a message in the
     * shared buffer and redirects to the list without calling the service.
     */
    public IPage updatePartDefaultCW() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmBatchPartDefaultCW")) {
            // 获取传入的值
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            String defaultCW = this.getRequest().getParameter("defaultCW");
            if(defaultCW == null || "".equals(defaultCW)) {
                buff.setValue("msg", Lang.as("商品储位不允许为空！"));
                return new RedirectPage(this, "FrmBatchPartDefaultCW");
            }
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要修改储位的商品！"));
                return new RedirectPage(this, "FrmBatchPartDefaultCW");
            }
            // 调用商品更新储位的微服务
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.updatePartDefaultCW.id());
            DataSet dataIn = svr.dataIn();
            for (String partCode : items) {
                dataIn.append();
                dataIn.setValue("DefaultCW_", defaultCW);
                dataIn.setValue("PartCode_", partCode);
            }
            String msg;
            // The result message goes to "msg" on both failure and success so that execute shows
            // it after the redirect.
            if (!svr.exec()) {
                //塞入自定义报错信息
                msg = svr.message();
                buff.setValue("msg", msg);
            } else {
                msg = Lang.as("批次设置商品储位成功！");
                buff.setValue("msg", msg);
            }
            String submit = this.getRequest().getParameter("submit");
            String pageno = this.getRequest().getParameter("pageno");
            // A non-empty submit returns to page 1, otherwise a non-empty pageno is kept. The text
            // "null" sent by execute skips both branches, but an entirely missing submit (Java
            // null) passes both checks and takes the first branch.
            if (!"null".equals(submit) && !"".equals(submit)) {
                return new RedirectPage(this, "FrmBatchPartDefaultCW?pageno=1");
            } else if (!"null".equals(pageno) && !"".equals(pageno)) {
                return new RedirectPage(this, String.format("FrmBatchPartDefaultCW?pageno=%s", pageno));
            }
            return new RedirectPage(this, "FrmBatchPartDefaultCW");
        }
    }

    /**
     * Opens the column editor for this form's grid; the form name set as owner page is the key
     * execute loads the layout from.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmBatchPartDefaultCW", Lang.as("商品储位维护"));
        page.setOwnerPage("FrmBatchPartDefaultCW");
        page.setAction("FrmBatchPartDefaultCW.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Starts with an "" entry labelled as all warehouses, then adds each CWCode_ as both code and
     * label. A WorkingException is thrown if the warehouse service fails.
     */
    private List<CWCode_Recoder> getAllCW() throws WorkingException {
        List<CWCode_Recoder> items = new ArrayList<CWCode_Recoder>();
        CWCode_Recoder item = new CWCode_Recoder("", Lang.as("所有仓别"));
        items.add(item);
        //查询所有单仓
        ServiceSign svr = StockServices.TAppStockCW.GetPartCWList.callLocal(this);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            item = new CWCode_Recoder(ds.getString("CWCode_"), ds.getString("CWCode_"));
            // Only a row whose CWCode_ is empty is marked selected.
            if ("".equals(ds.getString("CWCode_"))) {
                item.setSelected("".equals(item.getCode()));
            }
            items.add(item);
        }
        return items;
    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9'))
                sb.append(ch);
            else
                sb.append("\\u").append(String.format("%04x", (int) ch));
        }
        return sb.toString();
    }

    /**
     * Sends function ids such as updatePartDefaultCW and setCustomGrid to the parent's default
     * dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
