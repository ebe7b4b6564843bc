/*
 * Renders a supplier's detail page from the code request parameter. The page calls the supplier
 * download service and requires exactly one row back. It then builds cards for basic data, for
 * monthly trade statistics (only with acc.ap.manage) and for the linked account set. getPurInfo
 * gathers the statistics by calling the current-month purchase service and then the payables
 * service, and fills a PurInfoRecord. A one-time message left in the user's "SupInfo" buffer is
 * shown and cleared at the end.
 */
package com.sytenix.sup.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.OperatorData;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.mvc.AbstractPage;
import cn.cerc.ui.other.UrlMenu;
import cn.cerc.ui.vcl.UIText;

import com.sytenix.sup.services.PurInfoRecord;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetCard;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.ScmServices;

@Webform(module = "my", name = "供应商资料维护", group = MenuGroupEnum.其它工具)
@Permission("purchase.base.manage")
@Component
@Scope("prototype")
public class SupInfo extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/sheetCard.css");

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSupInfo", Lang.as("供应商资料维护"));
        if (getClient().isPhone())
            header.addLeftMenu("javascript: history.go(-1);", Lang.as("返回"));

        String refer = getRequest().getHeader("referer");
        if ((refer == null) || ("".equals(refer)))
            refer = "FrmDefault";

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("供应商基本资料"));

        header.setPageTitle(Lang.as("供应商基本资料"));
        String supCode = getRequest().getParameter("code");
        // Without a code there is nothing to look up, so the page returns with only an error
        // message.
        if ((supCode == null) || ("".equals(supCode))) {
            jspPage.setMessage(Lang.as("供应商代码不允许为空！"));
            return jspPage;
        }
        //供应商详细信息
        ServiceSign svr = ScmServices.TAppSupInfo.Download.callLocal(this,
                DataRow.of("Code_", supCode));
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        // Both zero rows and more than one row are treated as "not found".
        if (dataOut.size() != 1) {
            jspPage.setMessage(String.format(Lang.as("找不到供应商【%s】的资料，请确认是否存在！"), supCode));
            return jspPage;
        }

        // 基本资料
        UISheetCard item1 = new UISheetCard(jspPage.getDocument().getContent());
        item1.setCaption(Lang.as("基本资料"));
        // Suppliers whose SupType_ is 3 get no modify link; all others link to TFrmSupInfo.modify
        // for this code.
        if (dataOut.getInt("SupType_") != 3)
            item1.getUrl().setName(Lang.as("修改")).setUrl(String.format("TFrmSupInfo.modify?code=%s", supCode));
        new UIText(item1).setText(String.format(Lang.as("供应商简称：%s"), dataOut.getString("ShortName_")));
        new UIText(item1).setText(String.format(Lang.as("供应商全称：%s"), dataOut.getString("Name_")));
        new UIText(item1).setText(String.format(Lang.as("联系人：%s"), dataOut.getString("Contact_")));
        PassportRecord ps = new PassportRecord(this, "purchase.base.manage");
        if (ps.isExecute())
            new UIText(item1).setText(String.format(Lang.as("手机：%s"), dataOut.getString("Mobile_")));

        // 交易统计
        if (SecurityPolice.check(this, new OperatorData("acc.ap.manage"))) {
            // If either service call fails, getPurInfo has already put that message on the page,
            // and the card shows whatever fields the record holds.
            PurInfoRecord itemPur = getPurInfo(jspPage, supCode);

            UISheetCard item2 = new UISheetCard(jspPage.getDocument().getContent());
            item2.setCaption(Lang.as("交易统计"));
            item2.getUrl().setName(Lang.as("查看采购对账单")).setUrl(String.format("TFrmCheckAP?supCode=%s", supCode));
            new UIText(item2)
                    .setText(String.format(Lang.as("本月进货总笔数：%s,总金额：%s"), itemPur.gettInNum(), itemPur.gettInOriAmount()));
            new UIText(item2)
                    .setText(String.format(Lang.as("本月退货总笔数：%s,总金额：%s"), itemPur.gettOutNum(), itemPur.gettOutOriAmount()));
            new UIText(item2).setText(String.format(Lang.as("应付账款余额：%s"), itemPur.getEndAmount()));
        }

        // 系统帐套
        UISheetCard item3 = new UISheetCard(jspPage.getDocument().getContent());
        item3.setCaption(Lang.as("系统帐套"));
        new UIText(item3).setText(
                String.format(Lang.as("是否已开通帐套：%s"), Utils.isEmpty(dataOut.getString("VineCorp_")) ? Lang.as("否") : Lang.as("是")));
        String vineCorp = dataOut.getString("VineCorp_");
        // The account number and the analysis and product links appear only for suppliers with a
        // linked account set.
        if (!"".equals(vineCorp)) {
            new UIText(item3).setText(String.format(Lang.as("帐套编号：%s"), vineCorp));
            UIComponent line3 = new UIComponent(item3);
            UIComponent line4 = new UIComponent(item3);
            new UrlMenu(line3).setName(Lang.as("进销存分析")).setUrl(String.format("TSchInOutBalanceAnalysis?supCode=%s", supCode));
            new UrlMenu(line4).setName(Lang.as("浏览该供应商商品")).setUrl(String.format("TFrmProSearch?supCode=%s", supCode));
        }

        // 取出且清空记录在缓存中的提示信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "SupInfo")) {
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * The two service calls run in order: a failure or a non-single result from the purchase query
     * returns early, so the payables balance is then never fetched.
     */
    public PurInfoRecord getPurInfo(AbstractPage jspPage, String supCode) {
        PurInfoRecord itemPur = new PurInfoRecord();

        // 取采购数据
        String TBDate_From = new Datetime().toMonthBof().toString();
        String TBDate_To = new Datetime().toMonthEof().toString();
        DataRow dataIn1 = new DataRow();
        dataIn1.setValue("TBDate_From", TBDate_From);
        dataIn1.setValue("TBDate_To", TBDate_To);
        dataIn1.setValue("SupCode_", supCode);
        ServiceSign svr1 = ScmServices.TAppSupInfo.getPurInfo.callLocal(this, dataIn1);
        if (svr1.isFail()) {
            jspPage.setMessage(svr1.dataOut().message());
            return itemPur;
        }
        DataSet dataOut1 = svr1.dataOut();
        if (dataOut1.size() != 1)
            return itemPur;

        itemPur.settInNum(dataOut1.getInt("TInNum_"));
        itemPur.settInOriAmount(dataOut1.getDouble("TInOriAmount_"));
        itemPur.settOutNum(dataOut1.getInt("TOutNum_"));
        itemPur.settOutOriAmount(dataOut1.getDouble("TOutOriAmount_"));

        // 取应付款数据
        String YMFrom = new Datetime().getYearMonth();
        String YMTo = new Datetime().getYearMonth();
        DataRow dataIn2 = new DataRow();
        dataIn2.setValue("TB_", TBType.AP.name());
        dataIn2.setValue("YMFrom_", YMFrom);
        dataIn2.setValue("YMTo_", YMTo);
        dataIn2.setValue("SupCode_", supCode);
        ServiceSign svr2 = FinanceServices.TAppTranAP.getAPInfo.callLocal(this, dataIn2);
        if (svr2.isFail()) {
            jspPage.setMessage(svr2.dataOut().message());
            return itemPur;
        }
        DataSet dataOut2 = svr2.dataOut();
        if (dataOut2.size() != 1)
            return itemPur;

        itemPur.setEndAmount(dataOut2.getDouble("EndAmount_"));
        return itemPur;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
