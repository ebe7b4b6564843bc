package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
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
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.BuildRecord;
import cn.cerc.ui.other.UrlMenu;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.CsmAccessEntity;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.excel.IimportExcel;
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
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.utils.ExternalUrl;
import site.diteng.common.sign.CsmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.other.CWCode_Recoder;

/**
 * Form for the part list and cloud warehouse sync. Prototype scope makes Spring create a new
 * instance for each lookup.
 */
@Webform(module = "Pdm", name = "商品资料维护", group = MenuGroupEnum.日常操作)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class TFrmPartInfo extends CustomForm implements BuildRecord, IimportExcel {

    @Autowired
    private ImageConfig imageConfig;

    // 同步商品到云仓界面
    public IPage csmSyncPart() throws WorkingException, DataQueryException {
        // Page for choosing parts and syncing them to a cloud warehouse. It reads the search form
        // and builds the condition row. It lists parts through the local stock service, then asks
        // the chosen cloud warehouse which of them are already synced.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("同步选中商品至云仓"));
        UIFooter footer = jspPage.getFooter();
        // Both buttons first ask for a cloud warehouse. The chosen row is then submitted with
        // form2 to syncPartToCsm.
        footer.addButton(Lang.as("同步商品"), "javascript:showCsmCorpNoDialog('',(row)=>submitFinish('TFrmPartInfo.syncPartToCsm','form2',row));");
        footer.addButton(Lang.as("修改商品"), "javascript:showCsmCorpNoDialog('',(row)=>submitFinish('TFrmPartInfo.syncPartToCsm','form2',row));");
        footer.setCheckAllTargetId("checkBoxName");
        // A price column is built only when the user's option for it differs from the upHide
        // ordinal. When it is hidden, its field variable stays null.
        int hide = UserPriceControlEnum.upHide.ordinal();
        boolean showOutUP = ShowOutUP.val(this) != hide;
        boolean showWholesaleUP = ShowWholesaleUP.val(this) != hide;
        boolean showBottomUP = ShowBottomUP.val(this) != hide;
        // One buffer per user for this form. It holds the page number, the objType level and the
        // one-shot message, and is closed when the method returns.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            buff.setValue("partInfoPage", Utils.strToIntDef(getRequest().getParameter("pageno"), 1));
            jspPage.addScriptFile("js/base/product/TFrmPartInfo.js");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("page_main();");
                html.println("setFocusSelect('searchText,desc,spec');");
            });
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmPartInfo.csmSyncPart?Classify_=1");

            CodeNameField fdCsm = new CodeNameField(search, Lang.as("云仓企业"), "csmCorpNo");
            fdCsm.setPlaceholder(Lang.as("请点击选择云仓企业"));
            fdCsm.setReadonly(true).setShowStar(true);
            fdCsm.setDialog("showCsmCorpNoDialog");

            StringField fdSearchText = new StringField(search, Lang.as("商品搜索"), "searchText");
            fdSearchText.setAutofocus(true);
            StringField fdDesc = new StringField(search, Lang.as("品名搜索"), "desc");
            StringField fdSpec = new StringField(search, Lang.as("规格搜索"), "spec");
            StringField fdBrand = new StringField(search, Lang.as("商品品牌"), "brand");
            fdBrand.setDialog(DialogConfig.showBrandDialog());
            fdBrand.setPlaceholder(Lang.as("请点击获取品牌"));
            StringField fdPartClass = new StringField(search, Lang.as("商品类别"), "partClass");
            fdPartClass.setPlaceholder(Lang.as("请点击选择大类"));
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");
            OptionField fdCWCode = new OptionField(search, Lang.as("分仓查询"), "CWCode");
            // One warehouse list feeds both the search warehouse and the default warehouse option.
            List<CWCode_Recoder> stockCWList = getAllCW("");
            stockCWList.forEach(item -> {
                fdCWCode.put(item.getCode(), item.getName());
            });
            OptionField fdWHCode = new OptionField(search, Lang.as("默认仓别"), "WHCode");
            stockCWList.forEach(item -> {
                fdWHCode.put(item.getCode(), item.getName());
            });
            StringField fdInUP = new StringField(search, Lang.as("商品进价"), "inUP");
            StringField fdListUP = new StringField(search, Lang.as("售价范围"), "listUP");
            fdListUP.setPlaceholder(Lang.as("起始售价 - 截止售价"));
            OptionField fdFileNum = new OptionField(search, Lang.as("商品图片"), "fileNum");
            fdFileNum.put("", Lang.as("所有商品"));
            fdFileNum.put("0", Lang.as("无图片"));
            fdFileNum.put("1", Lang.as("有图片"));
            OptionField fdAssortment = new OptionField(search, Lang.as("型号类别"), "Assortment");
            fdAssortment.put("", Lang.as("请选择"));
            fdAssortment.put("0", Lang.as("普通"));
            fdAssortment.put("1", Lang.as("型号"));
            OptionField fdSalesStatus = new OptionField(search, Lang.as("销售类别"), "SalesStatus");
            fdSalesStatus.put("", Lang.as("所有类别"));
            fdSalesStatus.put("0", Lang.as("普通"));
            fdSalesStatus.put("1", Lang.as("新品"));
            fdSalesStatus.put("2", Lang.as("热销"));
            fdSalesStatus.put("3", Lang.as("特价"));
            fdSalesStatus.put("4", Lang.as("经典"));
            StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "maxRecord");
            // 默认载入笔数
            search.current().setValue(fdMaxRecord.getField(), 500);
            OptionField fdSynced = new OptionField(search, Lang.as("同步状态"), "Synced");
            fdSynced.put("", Lang.as("全部"));
            fdSynced.put("1", Lang.as("已同步"));
            fdSynced.put("2", Lang.as("未同步"));
            // The list opens filtered to parts not yet synced.
            search.current().setValue(fdSynced.getField(), "2");

            BooleanField fdStock = new BooleanField(search, Lang.as("库存不等于零"), "stock");
            new ExpendField(search, Lang.as("其他条件"), "other");
            OptionField fdUsed = new OptionField(search.getExpender(), Lang.as("商品状态"), "used");
            fdUsed.put("", Lang.as("未停用"));
            fdUsed.put("2", Lang.as("已停用"));
            BooleanField fdLowerShelf = new BooleanField(search.getExpender(), Lang.as("商品下架"), "lowerShelf");
            StringField fdPushMonth = new StringField(search.getExpender(), Lang.as("上市年月"), "pushMonth");
            fdPushMonth.setPlaceholder("yyyyMM");
            fdPushMonth.setPattern("\\d{4}\\d{2}");
            fdPushMonth.setDialog(DialogConfig.showYMDialog());
            StringField fdRangeStock = new StringField(search.getExpender(), Lang.as("账面库存"), "rangeStock");
            fdRangeStock.setPlaceholder(Lang.as("起始库存 ~ 截止库存"));
            StringField fdOutUP2 = new StringField(search.getExpender(), Lang.as("批发范围"), "outUP2");
            fdOutUP2.setPlaceholder(Lang.as("起始批发 ~ 截止批发"));

            StringField fdObjType = new StringField(search, Lang.as("商品分类"), "objType");
            fdObjType.setHidden(true);
            String objType_re = getRequest().getParameter(fdObjType.getField());
            // A blank objType falls back to the root "1003". A supplied one is also written to the
            // buffer, so the level is kept when the page is reopened.
            if (objType_re == null || "".equals(objType_re.trim())) {
                search.current().setValue(fdObjType.getField(), "1003");
            } else {
                search.current().setValue(fdObjType.getField(), objType_re);
                search.getBuffer().setValue(fdObjType.getField(), objType_re);
            }
            StringField fdAppDateFrom = new StringField(search.getExpender(), Lang.as("建档起始"), "appDateFrom");
            fdAppDateFrom.setPlaceholder("yyyy-MM-dd");
            fdAppDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdAppDateFrom.setDialog(DialogConfig.showDateDialog());
            StringField fdAppDateTo = new StringField(search.getExpender(), Lang.as("建档截止"), "appDateTo");
            fdAppDateTo.setPlaceholder("yyyy-MM-dd");
            fdAppDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdAppDateTo.setDialog(DialogConfig.showDateDialog());

            StringField fdUpdateDateFrom = new StringField(search.getExpender(), Lang.as("更新起始"), "updateDateFrom");
            fdUpdateDateFrom.setPlaceholder("yyyy-MM-dd");
            fdUpdateDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdUpdateDateFrom.setDialog(DialogConfig.showDateDialog());
            StringField fdUpdateDateTo = new StringField(search.getExpender(), Lang.as("更新截止"), "updateDateTo");
            fdUpdateDateTo.setPlaceholder("yyyy-MM-dd");
            fdUpdateDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdUpdateDateTo.setDialog(DialogConfig.showDateDialog());
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            search.readAll();
            String desc = fdDesc.getString();
            String spec = fdSpec.getString();
            String brand = fdBrand.getString();
            // The class path arrives as "A->B->C" and fills Class1_, Class2_ and Class3_ in order.
            // An empty field still splits into one empty element, so Class1_ is always sent.
            String[] partClass = fdPartClass.getString().split("->");
            String searchText = fdSearchText.getString();
            String cwCode = fdCWCode.getString();
            String whCode = fdWHCode.getString();
            String inUP = fdInUP.getString();
            // 获取载入笔数，默认为500
            int maxRecord = fdMaxRecord.getInt(500);
            String stock = fdStock.getString();
            String used = fdUsed.getString();
            String pushMonth = fdPushMonth.getString();
            String objType = fdObjType.getString();
            String appDateFrom = fdAppDateFrom.getString();
            String appDateTo = fdAppDateTo.getString();
            String updateDateFrom = fdUpdateDateFrom.getString();
            String updateDateTo = fdUpdateDateTo.getString();
            String csmCorpNo = Objects.nonNull(fdCsm) ? fdCsm.getString() : "";
            String synced = fdSynced.getString();

            UrlMenu urlParent = null;
            // objType codes grow by four characters per level. A code longer than four gets a back
            // link to its parent, for example "10030001" links to "1003". The root "1003" gets no
            // link.
            if (!"".equals(objType) && objType.length() > 4) {
                urlParent = new UrlMenu(null);
                urlParent.setName(Lang.as("返回上级"));
                urlParent.setUrl(String.format("TFrmPartInfo?objType=%s&submit=updateBuff", objType.substring(0, objType.length() - 4)));
            }

            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            // 查询条件
            DataRow head = new DataRow();
            head.setValue("MaxRecord_", maxRecord);
            head.setValue("ObjType_", objType);
            // On a first visit, with neither submit nor pageno in the request, only the top-level
            // flag is sent and every other filter on the form is ignored.
            if ((submit == null || "".equals(submit)) && (pageno == null || "".equals(pageno))) {
                head.setValue("PartViewTop_", true);
            } else {
                // The category links and the back link submit updateBuff, which remembers the
                // chosen level in the buffer.
                if ("updateBuff".equals(submit)) {
                    buff.setValue(fdObjType.getField(), objType);
                }
                head.setValue("Desc_", desc);
                head.setValue("Spec_", spec);
                if (!"".equals(used) && "2".equals(used)) {
                    head.setValue("Used_", used);
                }
                // 品牌查询
                if (!"".equals(brand) && !"*".equals(brand)) {
                    head.setValue("Brand_", brand);
                }
                // 商品类别查询
                if (partClass.length > 0) {
                    head.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    head.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    head.setValue("Class3_", partClass[2]);
                }
                // 仓别查询
                if (!"".equals(cwCode) && !"*".equals(cwCode)) {
                    head.setValue("CWCode_", cwCode);
                }
                // 默认仓别查询
                if (!"".equals(whCode) && !"*".equals(whCode)) {
                    head.setValue("WHCode_", whCode);
                }
                // 上市月份
                if (!"".equals(pushMonth)) {
                    head.setValue("PushMonth_", pushMonth);
                }
                // 商品搜索
                if (!"".equals(searchText)) {
                    head.setValue("SearchText_", searchText);
                }
                // 商品进价
                if (!"".equals(inUP)) {
                    head.setValue("InUP_", inUP);
                }

                // 售价范围
                String[] list = fdListUP.getString().trim().split("-");
                if (list.length > 1) {
                    head.setValue("ListUP_From", list[0].trim());
                    head.setValue("ListUP_To", list[1].trim());
                }
                // 账面库存
                String[] stocks = fdRangeStock.getString().trim().split("~");
                if (stocks.length > 1) {
                    head.setValue("Stock_From", stocks[0].trim());
                    head.setValue("Stock_To", stocks[1].trim());
                }

                // 批发范围
                String[] outUP2 = fdOutUP2.getString().trim().split("~");
                if (outUP2.length > 1) {
                    head.setValue("OutUP2_From", outUP2[0].trim());
                    head.setValue("OutUP2_To", outUP2[1].trim());
                }
                // 抓取库存不等于0
                if (!"".equals(stock)) {
                    // The checkbox only adds the Stock_ key with 0. It is sent whenever the box is
                    // ticked.
                    head.setValue("Stock_", 0);
                }
                if (!"".equals(appDateFrom)) {
                    head.setValue("AppDateFrom_", appDateFrom);
                }
                if (!"".equals(appDateTo)) {
                    head.setValue("AppDateTo_", appDateTo);
                }
                if (!"".equals(updateDateFrom)) {
                    head.setValue("UpdateDateFrom_", updateDateFrom);
                }
                if (!"".equals(updateDateTo)) {
                    head.setValue("UpdateDateTo_", updateDateTo);
                }
                //下架商品是否显示
                if (fdLowerShelf.getBoolean()) {
                    head.setValue("LowerShelf_", fdLowerShelf.getBoolean());
                }

                if (!"".equals(fdFileNum.getString())) {
                    head.setValue("FileNum_", fdFileNum.getString());
                }

                if (!"".equals(fdSalesStatus.getString())) {
                    head.setValue("SalesStatus_", fdSalesStatus.getString());
                }

                if (!"".equals(fdAssortment.getString())) {
                    head.setValue("Assortment", fdAssortment.getString());
                }

                if (!"".equals(csmCorpNo)) {
                    head.setValue("csmCorpNo", csmCorpNo);
                }
            }

            ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this, head);
            // If the local download fails, only its message is shown. No grid or category box is
            // built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            // A cloud warehouse must be chosen before anything is listed. Without one, the local
            // result is cleared and the grid renders empty with a prompt. With one, there must be
            // an approved access record for it, or a DataQueryException ends the request.
            if (!Utils.isBlank(head.getString("csmCorpNo"))) {
                CsmAccessEntity csmAcc = EntityOne.open(this, CsmAccessEntity.class,
                        (SqlWhere where) -> {
                            where.eq("csm_corp_no_", head.getString("csmCorpNo"));
                            where.eq("status_", CsmAccessEntity.AccessStatus.通过.ordinal());
                        }).isEmptyThrow(() -> new DataQueryException(Lang.as("您当前未接入云仓，请联系相关人员"))
                ).get();
                RemoteToken config = new RemoteToken(this, csmAcc.getCsm_corp_no_());
                svr.dataOut().head().setValue("synced", synced);
                svr.dataOut().head().setValue("net_corp_", getCorpNo());
                // The local download result becomes the input of the remote check. The synced
                // filter and this company's corp number travel in its head, and svr is replaced by
                // the remote reply, so the grid shows the cloud warehouse's view of each part.
                svr = CsmServices.SvrPartStock.checkSyncPart.callRemote(config, svr.dataOut());
            } else {
                svr.dataOut().clear();
                jspPage.setMessage(Lang.as("请先选择云仓企业！"));
            }

            DataSet dataOut = svr.dataOut();
            UIGroupBox levels = new UIGroupBox(jspPage);
            levels.setId("category");
            search.setLevelSide(levels);
            while (dataOut.fetch()) {
                if (dataOut.getBoolean("IsType_")) {
                    UrlMenu url = new UrlMenu(levels);
                    url.setName(dataOut.getString("Desc_") + dataOut.getString("Spec_"));
                    url.setUrl(String.format("TFrmPartInfo?objType=%s&submit=updateBuff", dataOut.getString("Code_")));
                    url.setCssStyle("padding-right:1.5em;");
                    // Rows flagged IsType_ are categories, not parts. Each one becomes a link in
                    // the side category box and is then deleted, so the grid below lists parts
                    // only.
                    dataOut.delete();
                }
            }
            if (urlParent != null) {
                levels.addComponent(urlParent);
            }
            // Rewind the cursor after the delete loop. The grid renders from the current position,
            // and after the loop that position is past the last row.
            dataOut.first();
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            form.addHidden("PCode", "1003");
            form.addHidden("categoryTag", "part");
            form.addHidden("type", "");
            form.addHidden("code", "");
            form.addHidden("class", "");
            form.addHidden("service", "");
            form.addHidden("exportKey", "");
            DataGrid grid = jspPage.createGrid(form, dataOut);
            // 建立自定义列
            AbstractField select = null;
            select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
            select.createText((dataSet1, html) -> {
                // The value is the part code, and the name matches the footer's check-all target.
                // The checked codes are what form2 submits for syncing.
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>", escapeHtml(dataSet1.getString("Code_")));
            });
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 4);
            AbstractField col2 = new StringField(grid, Lang.as("商品类别"), "Class1_", 6);
            col2.createText((record2, html) -> {
                String partClass1 = record2.getString("Class1_");
                if (!"".equals(record2.getString("Class2_"))) {
                    partClass1 += "-" + record2.getString("Class2_");
                }
                if (!"".equals(record2.getString("Class3_"))) {
                    partClass1 += "-" + record2.getString("Class3_");
                }
                html.print(escapeHtml(partClass1));
            });
            col2.setRole("partClass");
            StringField col11 = new StringField(grid, Lang.as("商品编号"), "Code_", 6);
            StringField col3 = new StringField(grid, Lang.as("品名规格"), "descSpec", 12);
            col3.setShortName("");
            col3.createText((record2, html) -> {
                String descSpec = escapeHtml(record2.getString("Desc_"));
                String partCode = record2.getString("Code_");
                String spec_ = record2.getString("Spec_");
                if (!"".equals(spec_)) {
                    spec_ = String.format("<font style=\"color: #666666;\">%s</font>", escapeHtml(spec_));
                }
                Datetime appdate = dataOut.getDatetime("AppDate_");
                FastDate now = new FastDate();
                // Days since the part was created. They choose the colour class and tooltip of the
                // age marker: under a month, one to three months, three months to a year, or over
                // a year.
                int days = now.subtract(Datetime.DateType.Day, appdate);
                String colorCss = "oneMonth";
                String title = String.format("建档日期小于一个月(%s)", appdate.toString());
                if (days > 30 && days < 90) {
                    colorCss = "threeMonth";
                    title = String.format("建档日期一至三个月(%s)", appdate);
                }
                if (days > 90 && days < 365) {
                    colorCss = "overThreeMonth";
                    title = String.format("建档日期三个月至1年(%s)", appdate);
                }
                if (days > 365) {
                    colorCss = "overOneYear";
                    title = String.format("建档日期大于1年(%s)", appdate);
                }
                html.print("<em class=\"%s\" title='%s'>&nbsp;</em>", colorCss, title);
                String readmeUrl = record2.getString("ReadmeUrl_");
                if (!"".equals(readmeUrl)) {
                    ExternalUrl url = new ExternalUrl(readmeUrl);
                    html.println("<a href=\"%s\"><img src='%s'></a>", url.getUrl(), imageConfig.TAOBAO());
                }
                UISpan lowerImg = null;
                boolean lowerShelf = record2.getBoolean("LowerShelf_");
                if (lowerShelf) {
                    lowerImg = new UISpan();
                    lowerImg.setRole("salesStatus");
                    lowerImg.setText(Lang.as("下架"));
                }
                // Sales status codes 1 to 4 match the options of the search field.
                int salesStatus = record2.getInt("SalesStatus_");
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
                if (record2.getInt("Classify_") > 0) {
                    classify = new UISpan();
                    classify.setRole("salesStatus");
                    if (record2.getInt("Classify_") == 1) {
                        classify.setText(Lang.as("型号"));
                    } else if (record2.getInt("Classify_") == 2) {
                        classify.setText(Lang.as("子项"));
                    }
                }
                UrlRecord url = new UrlRecord();
                url.setSite("PartInfo");
                url.setName(descSpec);
                url.putParam("code", partCode);
                url.setTarget("_blank");
                // Badges come before the name in a fixed order: off shelf, sales status, then
                // model or child item. The grey spec follows the link.
                html.print("<a href=\"%s\" target=\"%s\">%s%s%s%s</a> %s", url.getUrl(), url.getTarget(), lowerImg != null ? lowerImg.toString() : "", img != null ? img.toString() : "", classify != null ? classify.toString() : "", url.getName(), spec_);
            });
            StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 2);
            col4.setAlign("center");
            StringField col13 = new StringField(grid, Lang.as("英文名称"), "EnDescSpec", 8);
            col13.createText((record2, html) -> {
                if (!Utils.isEmpty(record2.getString("EnSpec_"))) {
                    html.print(escapeHtml(record2.getString("EnDesc_") + "，" + record2.getString("EnSpec_")));
                } else {
                    html.print(escapeHtml(record2.getString("EnDesc_")));
                }
            });
            AbstractField col5 = null;
            AbstractField col6 = null;
            if (showBottomUP) {
                col5 = new StringField(grid, Lang.as("出厂价"), "OutUP_", 3).setAlign("right");
                col5.createText((record2, html) -> {
                    // Model items (Classify_ 1) print the stored text as is. Others are formatted
                    // to at most four decimals, for example 3.14159 shows as "3.1416" and 12.5 as
                    // "12.5". The same rule applies to the other price columns.
                    if (record2.getInt("Classify_") == 1) {
                        html.print(record2.getString("OutUP_"));
                    } else {
                        html.print(Utils.formatFloat("#.####", record2.getDouble("OutUP_")));
                    }
                });
            }
            if (showWholesaleUP) {
                col6 = new StringField(grid, Lang.as("批发价"), "OutUP2_", 3).setAlign("right");
                col6.createText((record2, html) -> {
                    if (record2.getInt("Classify_") == 1) {
                        html.print(record2.getString("OutUP2_"));
                    } else {
                        html.print(Utils.formatFloat("#.####", record2.getDouble("OutUP2_")));
                    }
                });
            }
            AbstractField col7 = null;
            AbstractField col8 = null;
            if (showOutUP) {
                col7 = new DoubleField(grid, Lang.as("零售价"), "ListUP_", 3);
                col7.createText((record2, html) -> {
                    if (record2.getInt("Classify_") == 1) {
                        html.print(record2.getString("ListUP_"));
                    } else {
                        html.print(Utils.formatFloat("#.####", record2.getDouble("ListUP_")));
                    }
                });
                col8 = new DoubleField(grid, Lang.as("会员价"), "VipUP_", 3);
                col8.createText((record2, html) -> {
                    if (record2.getInt("Classify_") == 1) {
                        html.print(record2.getString("VipUP_"));
                    } else {
                        html.print(Utils.formatFloat("#.####", record2.getDouble("VipUP_")));
                    }
                });
            }
            StringField col9 = new StringField(grid, Lang.as("默认仓别"), "CWCode_", 4);
            StringField col12 = new StringField(grid, Lang.as("储位"), "DefaultCW_", 4);
            new DoubleField(grid, Lang.as("当前库存"), "Stock_", 3);
            DoubleField col10 = new DoubleField(grid, Lang.as("可用库存"), "AvaiStock_");
            new StringField(grid, Lang.as("同步否"), "syncPart", 3);
            AbstractField opera = new OperaField(grid).setShortName("");
            opera.setValue(Lang.as("内容"));
            opera.setField("opera1");
            opera.createUrl((record2, url) -> {
                url.setSite("TFrmPartInfo.modify");
                url.putParam("partCode", record2.getString("Code_"));
            });
            AbstractGridLine line = grid.getLine(1);
            new StringField(line, "", "blank");
            new StringField(line, Lang.as("备注"), "Remark_");
            // Phones get stacked lines with fixed fields. Desktops get the single master line,
            // whose optional columns go through GridColumnsManager.
            if (getClient().isPhone()) {
                grid.addLine()
                        .addItem(new AbstractField[]{select, it, col3, opera});
                grid.addLine()
                        .addItem(new AbstractField[]{col2, col4})
                        .setTable(true);
                grid.addLine()
                        .addItem(new AbstractField[]{col5, col6})
                        .setTable(true);
                grid.addLine()
                        .addItem(new AbstractField[]{col7, col8})
                        .setTable(true);
                grid.addLine()
                        .addItem(new AbstractField[]{col9, col1})
                        .setTable(true);
            } else {
                List<AbstractField> items = new ArrayList<>();
                items.add(col9);
                items.add(col10);
                items.add(col11);
                items.add(col12);
                items.add(col13);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmPartInfo", items, true);
                // The remark line is hidden on rows whose Remark_ is empty.
                grid.setBeforeOutput(line2 -> {
                    if (line2.getFields().toString().contains("Remark_")) {
                        line2.setVisible(!"".equals(line2.dataSet().getString("Remark_")));
                    }
                });
                // Let the remark span every master column except the first, so it lines up beneath
                // the row.
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine(Lang.as("同步商品按钮可将商品同步至云仓"));
            help.addLine(Lang.as("修改商品按钮则将商品资料信息更新至云仓"));

            if (dataOut.head().exists("message")) {
                jspPage.setMessage(dataOut.head().getString("message"));
            }

            // The buffered message is shown once and then cleared. Because it is set after the
            // service message, it takes precedence when both exist.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Escapes text for HTML output, with null giving "". The ampersand is replaced first so the
     * entities added afterwards are not escaped again, for example "a<b" becomes "a&lt;b".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
