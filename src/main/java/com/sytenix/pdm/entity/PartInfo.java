/*
 * Renders a read-only product summary page for the part code given in the "code" request
 * parameter. The stock download service is called first and must return exactly one row. Its head
 * flags and fields then drive a series of sheet cards: basic data, sales and purchase totals for
 * the current month (each shown only with its permission), prices, balance quantities and the main
 * image. The two private helpers fetch those monthly totals into record objects and return an
 * unfilled record when the call fails or yields anything but one row. If the download, the
 * template search or the balance call fails, the page returns early with only the cards built so
 * far plus the error message.
 */
package com.sytenix.pdm.entity;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.OperatorData;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.mvc.AbstractPage;
import cn.cerc.ui.other.UrlMenu;
import cn.cerc.ui.vcl.UIText;

import com.sytenix.pdm.services.TAppPartInfo;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetCard;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.sign.CustomServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "my", name = "商品基本资料", group = MenuGroupEnum.其它工具)
@Permission("users")
@Component
@Scope("prototype")
public class PartInfo extends CustomForm {

    /**
     * Each card is attached to the document content when it is constructed, so the order of
     * statements below is the order on screen. Any early return keeps the cards already built and
     * adds the message.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/sheetCard.css");

        UIHeader header = jspPage.getHeader();
        // Only phone clients get a back entry, and it steps one page back in browser history.
        if (getClient().isPhone()) {
            header.addLeftMenu("javascript: history.go(-1);", Lang.as("返回"));
        }

        UIToolbar toolbar = jspPage.getToolBar(this);

        String referer = getRequest().getHeader("referer");
        if (referer == null || "".equals(referer)) {
            referer = "FrmDefault";
        }
        header.setPageTitle(Lang.as("商品基本资料"));
        // 加载 css 样式
        jspPage.addCssFile("css/sheetCard.css");
        // 加载相关操作步骤
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("可点击商品资料每个模块的相关链接进行查看"));
        // A null and an empty code are treated the same: the page stops with a prompt before any
        // service is called.
        String partCode = getRequest().getParameter("code");
        if (partCode == null || "".equals(partCode)) {
            // 若缺少查询关键字，则要求重新输入
            jspPage.setMessage(Lang.as("找不到您的商品编号，请重新查询！"));
            return jspPage;
        }
        // The form reads only the first row of the result. Zero rows and two or more rows both
        // give the "not found" message. A failed call shows the service's own message instead.
        var svr = StockServices.TAppPartStock.download.callLocal(this,
                DataRow.of("Code_", partCode, "operate", "partInfo", "searchAll", true));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        if (dataOut.size() != 1) {
            // The code comes straight from the request and is placed in page text, so it goes
            // through escapeHtml.
            jspPage.setMessage(String.format(Lang.as("没有找到编号为 %s 的商品！"), escapeHtml(partCode)));
            return jspPage;
        }

        // 是否为托管商品
        boolean isEntrust = dataOut.current().hasValue("EntrustCode_");
        // A product counts as entrusted when the row has any value in EntrustCode_. That flag
        // picks the maintenance form below and adds the entrusting customer line.
        UISheetCard section1 = new UISheetCard(jspPage.getDocument().getContent());
        section1.setCaption(Lang.as("基本资料"));
        // Without update rights on base.product.manage the card has no modify link and the header
        // gets no maintenance menu. Entrusted items go to FrmCusPartInfo.modify with partCode and
        // EntrustCode_; all other items go to TFrmPartInfo.modify with partCode only.
        boolean allowModify = SecurityPolice.check(this, "base.product.manage", "update");
        if (allowModify) {//检查是否有修改权限，有就显示修改链接
            UrlRecord url = new UrlRecord();
            if (isEntrust) {
                header.addLeftMenu("FrmCusPartInfo", Lang.as("客户的商品维护"));
                url.setSite("FrmCusPartInfo.modify").putParam("partCode", partCode).putParam("EntrustCode_", dataOut.getString("EntrustCode_"));
                section1.getUrl().setName(Lang.as("修改")).setUrl(url.getUrl());
            } else {
                header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
                url.setSite("TFrmPartInfo.modify").putParam("partCode", partCode);
                section1.getUrl().setName(Lang.as("修改")).setUrl(url.getUrl());
            }
        }
        if (isEntrust) {
            String estName = dataOut.getString("EntrustName_");
            new UIText(section1).setText(String.format(Lang.as("托管客户：%s"), escapeHtml(estName)));
        }

        new UIText(section1).setText(String.format(Lang.as("商品编号：%s"), escapeHtml(partCode)));
        // Spec_ is joined with a full-width comma only when it is non-empty. For example, Desc_
        // "Bolt" with Spec_ "M6" gives "Bolt，M6", and with an empty Spec_ gives "Bolt".
        String descSpec = dataOut.getString("Desc_");
        if (!"".equals(dataOut.getString("Spec_"))) {
            descSpec += "，" + dataOut.getString("Spec_");
        }
        new UIText(section1).setText(String.format(Lang.as("品名规格：%s"), escapeHtml(descSpec)));// 品名+规格
        // The English name and spec follow the same joining rule as the Chinese pair above.
        String enDescSpec = dataOut.getString("EnDesc_");
        if (!"".equals(dataOut.getString("EnSpec_"))) {
            enDescSpec += "，" + dataOut.getString("EnSpec_");
        }
        new UIText(section1).setText(String.format(Lang.as("英文品名规格：%s"), escapeHtml(enDescSpec)));// 品名+规格
        //计量单位
        new UIText(section1).setText(String.format(Lang.as("计量单位：%s，当前库存：%s"), dataOut.getString("Unit_"), dataOut.getDouble("Stock_")));

        // 专属模板链接
        if ("184009".equals(getCorpNo())) {
            // This template lookup runs only for the one company number compared above. A failed
            // lookup ends the page, so the sales, price, balance and image cards are not built.
            var svr184009 = CustomServices.Svr184009Template.search.callLocal(this, DataRow.of("PartCode_", partCode));
            if (svr184009.isFail()) {
                jspPage.setMessage(svr184009.message());
                return jspPage;
            }
            DataSet dataSet184009 = svr184009.dataOut();
            if (!dataSet184009.eof()) {
                // Only the first row of the search is used. TemplateType_ 1 and 2 select their own
                // forms, and any other value falls through to the third template.
                int type = dataSet184009.getInt("TemplateType_");
                UrlRecord url = new UrlRecord();
                if (type == 1) {
                    url.setSite("Frm184009DripTemplate.modify");
                    url.setName(Lang.as("水滴轮模板"));
                } else if (type == 2) {
                    url.setSite("Frm184009SpinTemplate.modify");
                    url.setName(Lang.as("纺车轮模板"));
                } else {
                    url.setSite("Frm184009OxyTemplate.modify");
                    url.setName(Lang.as("氧气泵模板"));
                }

                url.putParam("uid", dataSet184009.getString("UID_"));
                new UIText(section1).setText(String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), url.getName()));
            }
        }

        boolean hasBOM = false;
        // BOM links need both BomLevel_ above zero and a non-empty BomNo in the dataset head. Only
        // when both hold is hasBOM set, and the cost-estimate link in the price card depends on
        // it.
        if (dataOut.getInt("BomLevel_") > 0) {
            String bomNo = dataOut.head().getString("BomNo");
            if (!"".equals(bomNo)) {
                // 生成成品BOM报表连结
                UrlRecord url = new UrlRecord();
                url.setName(Lang.as("产品BOM表"));
                url.setSite("TFrmBOM.modify");
                url.putParam("tbNo", bomNo);
                new UIText(section1).setText(String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), url.getName()));
                // 生成(用料明细)报表连结
                UrlRecord ur2 = new UrlRecord();
                ur2.setName(Lang.as("用料明细"));
                ur2.setSite("TFrmBOM.searchBooms");
                ur2.putParam("PartCode_", partCode);
                ur2.putParam("submit", "true");
                new UIText(section1).setText(String.format("<a href=\"%s\" target=\"_blank\">%s</a>", ur2.getUrl(), ur2.getName()));
                hasBOM = true;
            }
        }

        // 产品进、销、存情况
        if (SecurityPolice.check(this, new OperatorData("acc.ar.manage"))) {
            PartOrdRecord itemOrd = getOrdInfo(jspPage, partCode);
            UISheetCard section2 = new UISheetCard(jspPage.getDocument().getContent());
            section2.setCaption(Lang.as("销货记录"));
            // 单品销售分析
            UrlRecord url = new UrlRecord();
            url.setSite("TSchProductAnalysis").putParam("SearchText_", partCode)
                    .putParam("submit", "true");
            section2.getUrl().setName(Lang.as("单品销售分析")).setUrl(url.getUrl());
            new UIText(section2).setText(String.format(Lang.as("本月销售量：%s，金额：%s"), itemOrd.getTbcNum(), itemOrd.getTbcOriAmount()));
            new UIText(section2).setText(String.format(Lang.as("本月销售退货量：%s，金额：%s"), itemOrd.getTagNum(), itemOrd.getTagOriAmount()));
            new UIText(section2).setText(String.format(Lang.as("本月零售量：%s，金额：%s"), itemOrd.getTbeNum(), itemOrd.getTbeOriAmount()));
            new UIText(section2).setText(String.format(Lang.as("本月零售退货量：%s，金额：%s"), itemOrd.getTaiNum(), itemOrd.getTaiOriAmount()));
        }
        // The purchase card needs acc.ap.manage and, like the sales card, renders from an unfilled
        // record when getPurInfo fails.
        if (SecurityPolice.check(this, new OperatorData("acc.ap.manage"))) {
            PartPurRecord itemPur = getPurInfo(jspPage, partCode);
            UISheetCard section3 = new UISheetCard(jspPage.getDocument().getContent());
            section3.setCaption(Lang.as("进货记录"));
            new UIText(section3).setText(String.format(Lang.as("本月进货量：%s，金额：%s"), itemPur.getTinNum(), itemPur.getTinOriAmount()));
            new UIText(section3).setText(String.format(Lang.as("本月退货量：%s，金额：%s"), itemPur.getToutNum(), itemPur.getToutOriAmount()));
            new UIText(section3).setText(String.format(Lang.as("本月盘亏量：%s，金额：%s"), itemPur.getTaeNum(), itemPur.getTaeOriAmount()));

            // Scm进出库记录
            if ("224005".equals(getCorpNo())) {
                // The stock in/out link carries no query parameters. The part code and the first
                // and last dates of the current month are written into this user's form buffer for
                // TSchScmStockInOut, and the try-with-resources closes that buffer before the link
                // is added.
                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                        "TSchScmStockInOut")) {
                    //赋值 SearchText_ 品号
                    buff.setValue("SearchText_", partCode);
                    //赋值 TBDate_From TBDate_To
                    buff.setValue("TBDate_From", new FastDate().toMonthBof().getDate());
                    buff.setValue("TBDate_To", new FastDate().toMonthEof().getDate());
                }
                UrlRecord url = new UrlRecord();
                url.setName(Lang.as("进出库查询"));
                url.setSite("TSchScmStockInOut");
                new UIText(section3).setText(String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), url.getName()));
            }

        }

        // The price card is always built, with the change-history link. Which price lines appear
        // is decided by the show* flags the download service put in the dataset head.
        UISheetCard section4 = new UISheetCard(jspPage.getDocument().getContent());
        section4.setCaption(Lang.as("价格资料"));
        // 价格查询
        UrlMenu url5 = section4.getUrl();
        url5.setName(Lang.as("单价变更历史"));
        UrlRecord urlRecord = new UrlRecord();
        urlRecord.setSite("TFrmPriceChange").putParam("searchText", partCode);
        url5.setUrl(urlRecord.getUrl());
        DataRow headOut = dataOut.head();
        boolean showInUP = headOut.getBoolean("showInUP");
        if (showInUP) {
            new UIText(section4).setText(String.format(Lang.as("进货价：%s"), dataOut.getString("InUP_")));

        }

        boolean showBottomUP = headOut.getBoolean("showBottomUP");
        if (showBottomUP) {
            new UIText(section4).setText(String.format(Lang.as("出厂价：%s"), dataOut.getString("OutUP_")));
        }

        boolean showWholesaleUP = headOut.getBoolean("showWholesaleUP");
        if (showWholesaleUP) {
            new UIText(section4).setText(String.format(Lang.as("批发价：%s"), dataOut.getString("OutUP2_")));
        }

        boolean showOutUP = headOut.getBoolean("showOutUP");
        if (showOutUP) {
            new UIText(section4).setText(String.format(Lang.as("零售价：%s"), dataOut.getString("ListUP_")));
            // The single showOutUP flag controls both the retail price and the member price.
            new UIText(section4).setText(String.format(Lang.as("会员价：%s"), dataOut.getString("VipUP_")));
        }
        // The standard cost link uses the year-month one month before now, made by stepping the
        // current Datetime back one month.
        if (dataOut.getInt("BomLevel_") > 0) {
            UrlRecord url = new UrlRecord();
            url.setSite("TWebStandardCost.expandBOM");
            url.putParam("partCode", partCode);
            url.putParam("ym", new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());
            new UIText(section4).setText(String.format("<a href=\"%s\">%s</a>%s", url.getUrl(), Lang.as("标准成本"),
                    Lang.as("（按商品资料进货价计算材料成本）")));
            // This link is written as a raw string rather than through UrlRecord, so partCode is
            // URL-encoded here as UTF-8 by hand.
            if (hasBOM) {
                new UIText(section4).setText(String.format("<a href=\"FrmTranCO.appendHead?part_code_=%s&opera=append&redirectPage=FrmTranCO.importBOM\">%s</a>%s",
                        URLEncoder.encode(partCode, StandardCharsets.UTF_8), Lang.as("成本估价"), Lang.as("（取对应材料供应商的报价，没有则取最新采购单价）")));
            }
        }
        // A failure of the balance service ends the page before the image card, so no image is
        // shown.
        ServiceSign svr1 = TradeServices.TAppODToBOMDA.getBalanceNumDetail.callLocal(this,
                DataRow.of("PartCode_", partCode));
        if (svr1.isFail()) {
            jspPage.setMessage(svr1.message());
            return jspPage;
        }
        DataSet dataOut1 = svr1.dataOut();
        // The balance card appears only when the service returns at least one row, and it reads
        // that first row. Quantities use the pattern "#.####", which keeps at most four decimal
        // places.
        if (!dataOut1.eof()) {
            UISheetCard section5 = new UISheetCard(jspPage.getDocument().getContent());
            section5.setCaption(Lang.as("平衡量明细"));
            // 平衡量明细链接
            UrlRecord url = new UrlRecord();
            url.setSite("PartInfoMRP").putParam("code", partCode);
            section5.getUrl().setName(Lang.as("明细")).setUrl(url.getUrl());
            new UIText(section5).setText(String.format(Lang.as("当前库存：%s，可用库存：%s"), Utils.formatFloat("#.####", dataOut1.getDouble("Stock_")), Utils.formatFloat("#.####", dataOut1.getDouble("AvaiStock_"))));
            new UIText(section5).setText(String.format(Lang.as("待进货量：%s，待生产量：%s；"), Utils.formatFloat("#.####", dataOut1.getDouble("PurNum_")), Utils.formatFloat("#.####", dataOut1.getDouble("MakeNum_"))));
            new UIText(section5).setText(String.format(Lang.as("待出货量：%s：待领料量：%s"), Utils.formatFloat("#.####", dataOut1.getDouble("OrdNum_")), Utils.formatFloat("#.####", dataOut1.getDouble("PlanNum_"))));
            new UIText(section5).setText(String.format(Lang.as("平衡量：%s"), Utils.formatFloat("#.####", dataOut1.getDouble("BalanceNum_"))));
            new UIText(section5).setText(String.format(Lang.as("销售单草稿：%s，领料单草稿：%s"), Utils.formatFloat("#.####", dataOut1.getDouble("BCNum")), Utils.formatFloat("#.####", dataOut1.getDouble("BANum"))));
            url = new UrlRecord();
            url.setSite("TFrmPartStock.stockNumLog").putParam("partCode", partCode);
            new UIText(section5).setText(String.format("<a href=\"%s\">%s</a>", url.getUrl(), Lang.as("库存修改日志")));
        }
        // 商品相關圖片
        UISheetCard section6 = new UISheetCard(jspPage.getDocument().getContent());
        section6.setCaption(Lang.as("商品图片"));
        // When Marque_ is filled it replaces partCode for the rest of the method. The image
        // management link and the file lookup therefore use Marque_, while all earlier cards have
        // already used the original code.
        if (!"".equals(dataOut.getString("Marque_"))) {// Marque_如果为空，显示商品编号
            partCode = dataOut.getString("Marque_");
        }

        UrlRecord url = new UrlRecord();
        url.setSite("TFrmPartImage.listPartImages").putParam("partCode", partCode);
        section6.getUrl().setName(Lang.as("图片管理")).setUrl(url.getUrl());

        // 取得文件下载服务地址
        String style = "style=\"max-width:90%;max-height:10em\"";
        String imgUrl = "";
        MyOss myOss = new MyOss(this);
        // Rows are scanned until the first one whose key2_ is "mainImages", and only that file's
        // URL is used. If there is no such row, or no URL is returned, imgUrl stays empty and the
        // card holds just its management link.
        DataSet partFile = myOss.getFileLinkList(partCode);
        while (partFile.fetch()) {
            if ("mainImages".equals(partFile.getString("key2_"))) {
                Optional<String> fileUrl = myOss.getUrl(partFile.getString("file_id_"), null);
                imgUrl = fileUrl.orElse("");
                break;
            }
        }

        if (!"".equals(imgUrl)) {
            // The regex "\\+" escapes the plus sign, and each "+" becomes %2B so that a query
            // string does not read it as a space.
            if (imgUrl.contains("+")) {
                imgUrl = imgUrl.replaceAll("\\+", "%2B");
            }
            new UIText(section6).setText(String.format("<img src=\"%s\" %s/>", imgUrl, style));
        }

        return jspPage;
    }

    /**
     * The window runs from the first to the last day of the current month. On failure the page
     * message is set and the new empty record is returned, and a result with anything but exactly
     * one row also returns it unfilled.
     */
    private PartOrdRecord getOrdInfo(AbstractPage jspPage, String partCode) {
        PartOrdRecord itemOrd = new PartOrdRecord();
        String TBDate_From = new Datetime().toMonthBof().toString();
        String TBDate_To = new Datetime().toMonthEof().toString();
        var svr = PdmServices.TAppPartInfo.getOrdInfo.callLocal(this,
                DataRow.of("Code_", partCode, "TBDate_From", TBDate_From, "TBDate_To", TBDate_To));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return itemOrd;
        }
        DataSet dataOut = svr.dataOut();
        if (dataOut.size() != 1) {
            return itemOrd;  // 无销售记录
        }
        itemOrd.setTbcNum(dataOut.getDouble("TBCNum_"));
        itemOrd.setTbcOriAmount(dataOut.getDouble("TBCOriAmount_"));
        itemOrd.setTagNum(dataOut.getDouble("TAGNum_"));
        itemOrd.setTagOriAmount(dataOut.getDouble("TAGOriAmount_"));
        itemOrd.setTbeNum(dataOut.getDouble("TBENum_"));
        itemOrd.setTbeOriAmount(dataOut.getDouble("TBEOriAmount_"));
        itemOrd.setTaiNum(dataOut.getDouble("TAINum_"));
        itemOrd.setTaiOriAmount(dataOut.getDouble("TAIOriAmount_"));
        return itemOrd;
    }

    /**
     * The purchase totals come from the TAppPartInfo bean obtained through SpringBean, not from a
     * service sign. The returned DataSet carries the failure state and message itself. The month
     * window and the one-row rule are the same as in getOrdInfo.
     */
    private PartPurRecord getPurInfo(AbstractPage jspPage, String partCode) {
        PartPurRecord itemPur = new PartPurRecord();
        String TBDate_From = new Datetime().toMonthBof().toString();
        String TBDate_To = new Datetime().toMonthEof().toString();
        TAppPartInfo obj = SpringBean.get(TAppPartInfo.class);
        DataSet dataOut = obj.getPurInfo(this,
                DataRow.of("Code_", partCode, "TBDate_From", TBDate_From, "TBDate_To", TBDate_To));
        if (dataOut.isFail()) {
            jspPage.setMessage(dataOut.message());
            return itemPur;
        }
        if (dataOut.size() != 1) {
            return itemPur;  // 无进货记录
        }
        itemPur.setTinNum(dataOut.getDouble("TInNum_"));
        itemPur.setTinOriAmount(dataOut.getDouble("TInOriAmount_"));
        itemPur.setToutNum(dataOut.getDouble("TOutNum_"));
        itemPur.setToutOriAmount(dataOut.getDouble("TOutOriAmount_"));
        itemPur.setTaeNum(dataOut.getDouble("TAENum_"));
        itemPur.setTaeOriAmount(dataOut.getDouble("TAEOriAmount_"));
        return itemPur;
    }

    /**
     * "&" is replaced first so the ampersands in the entities added later are not escaped a second
     * time. For example, "<a&b>" becomes "&lt;a&amp;b&gt;". A null input is returned as null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Every function code is handed to the default dispatcher of the parent form.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
