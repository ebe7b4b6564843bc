/*
 * Lists the pending link applications returned by the CSP ApiApplyLink service and lets the user
 * agree to each one. Phones get a card layout and other clients get a grid. Each row's agree link
 * is routed by the IsSup column. Rows whose IsSup is "true" go through selectCusCode: it stores
 * the card number and redirects to the SelectCusInfo customer picker, which then targets
 * agreeApplySup. All other rows go straight to agreeApply. Both agree actions call SvrApplyLink,
 * write a result message into the per-user "FrmLinkApplyList" memory buffer and redirect back to
 * execute, which shows that message once and then clears it.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.SvrApplyLink;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.csp.api.ApiApplyLink;
import site.diteng.csp.api.CspServer;

@Webform(module = "TLink", name = "互联申请列表", group = MenuGroupEnum.日常操作)
@Permission("conn.sup.manage")
@Component
@Scope("prototype")
public class FrmLinkApplyList extends CustomForm {

    /**
     * Spring-injected service that performs both agree operations; the form itself is
     * prototype-scoped.
     */
    @Autowired
    private SvrApplyLink svrApplyLink;

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("互联申请列表"));
        // The buffer stays open for the whole render because the saved "msg" is read at the end,
        // and try-with-resources closes it on every return, including the early failure return.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmLinkApplyList")) {
            ApiApplyLink api = CspServer.target(ApiApplyLink.class);
            DataSet dataOut = api.getApplyList(this);
            // On a service failure the page shows only the error, skipping the layout, the toolbar
            // and any buffered message.
            if (dataOut.isFail()) {
                jspPage.setMessage(dataOut.message());
                return jspPage;
            }
            // An empty list still renders the layout and toolbar below; only this notice is added.
            if (dataOut.size() == 0) {
                jspPage.setMessage(Lang.as("当前没有互联申请！"));
            }
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                // 初始化
                SsrBlockStyleDefault style4 = chunk.defaultStyle();
                SsrChunkStyleCommon style5 = new SsrChunkStyleCommon();
                // 企业编号
                new VuiBlock310101(chunk).slot0(style4.getIt())
                        .slot1(style4.getRowString(Lang.as("企业编号"), "CorpNo_"))
                        .slot2(style5.getCustomString("", "opera", () -> {
                            UrlRecord url = new UrlRecord();
                            // IsSup is compared as the string "true": a downstream applicant is
                            // sent to selectCusCode to pick a customer first, and any other value
                            // goes straight to agreeApply; both pass CardNo_ as cardNo.
                            String isSup = dataOut.getString("IsSup");
                            if ("true".equals(isSup)) {
                                url.setSite("FrmLinkApplyList.selectCusCode");
                                url.putParam("cardNo", dataOut.getString("CardNo_"));
                            } else {
                                url.setSite("FrmLinkApplyList.agreeApply");
                                url.putParam("cardNo", dataOut.getString("CardNo_"));
                            }
                            return String.format("<a href=\"%s\">同意</a>", url.getUrl());
                        }));
                // 系统版本、申请类型
                new VuiBlock2101(chunk)
                        .slot0(style4.getRowNumber(Lang.as("系统版本"), "CorpNoType")
                                .toList(new String[]{Lang.as("服务商"), Lang.as("专业版"), Lang.as("标准版"), Lang.as("基础版"), Lang.as("旗舰版"), Lang.as("普及版")}))
                        .slot1(style5.getCustomRowString(Lang.as("申请类型"), "IsSup", () -> dataOut.getBoolean("IsSup") ? Lang.as("下游") : Lang.as("上游")));
                // 企业简称
                new VuiBlock1101(chunk).slot0(style4.getRowString(Lang.as("企业简称"), "ShortName_"));
                // 备注
                new VuiBlock1101(chunk).slot0(style5.getCustomRowString(Lang.as("备注"), "msg", () -> Lang.as("申请与您进行互联，是否同意？")));
                // 同意并生成客户资料
                new VuiBlock1101(chunk).slot0(style5.getCustomString("", "opera2", () -> {
                    // The second link exists only for IsSup "true" rows; every other row gets an
                    // empty string, so it has no second action.
                    String isSup = dataOut.getString("IsSup");
                    if ("true".equals(isSup)) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmLinkApplyList.agreeApplySup");
                        url.putParam("cardNo", dataOut.getString("CardNo_"));
                        return String.format("<a href=\"%s\">同意并生成客户资料</a>", url.getUrl());
                    } else {
                        return "";
                    }
                }));
            } else {
                // 列表
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, Lang.as("企业编号"), "CorpNo_", 4);
                // Labelled like the phone layout: true reads 下游 (downstream) and false reads 上游
                // (upstream).
                BooleanField col6 = new BooleanField(grid, Lang.as("申请类型"), "IsSup", 4);
                col6.setBooleanText(Lang.as("下游"), Lang.as("上游"));
                col6.setShortName("");
                new StringField(grid, Lang.as("企业简称"), "ShortName_", 6);
                AbstractField col4 = new StringField(grid, Lang.as("联系人"), "Contact_", 6);
                // Shows contact and phone joined by a slash, so contact "A" with phone "555"
                // prints "A/555".
                col4.createText((ds, html) -> html.print(String.format("%s/%s",
                        ds.getString("Contact_"), ds.getString("Tel_"))));
                // Uses the same six labels in the same order as the phone layout's toList, so the
                // two lists must be changed together.
                RadioField col2 = new RadioField(grid, Lang.as("系统版本"), "CorpNoType", 4);
                col2.add(new String[]{Lang.as("服务商"), Lang.as("专业版"), Lang.as("标准版"), Lang.as("基础版"), Lang.as("旗舰版"), Lang.as("普及版")});
                col2.setAlign("center");
                AbstractField col5 = new StringField(grid, Lang.as("备注"), "msg", 8);
                // Ignores any msg value in the row and prints a fixed prompt asking whether to
                // accept the link.
                col5.createText((ds, html) -> html.print(Lang.as("申请与您进行互联，是否同意？")));
                // 操作
                var opera = new OperaField(grid);
                opera.setWidth(3);
                opera.setShortName("");
                opera.setValue(Lang.as("同意"));
                // Same routing as the phone layout's first link: "true" goes to the customer
                // picker, anything else to agreeApply.
                opera.createUrl((ds, url) -> {
                    String isSup = ds.getString("IsSup");
                    if ("true".equals(isSup)) {
                        url.setSite("FrmLinkApplyList.selectCusCode");
                        url.putParam("cardNo", ds.getString("CardNo_"));
                    } else {
                        url.setSite("FrmLinkApplyList.agreeApply");
                        url.putParam("cardNo", ds.getString("CardNo_"));
                    }
                });
                var opera2 = new OperaField(grid);
                opera2.setWidth(3);
                opera2.setShortName("");
                opera2.createUrl((ds, url) -> {
                    // For rows whose IsSup is not "true" the URL is left unset.
                    String isSup = ds.getString("IsSup");
                    if ("true".equals(isSup)) {
                        opera2.setValue(Lang.as("同意并生成客户资料"));
                        url.setSite("FrmLinkApplyList.agreeApplySup");
                        url.putParam("cardNo", ds.getString("CardNo_"));
                    }
                });
            }
            // 工具栏说明
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("互联申请列表"));
            // 返回消息
            String msg;
            // A message left by agreeApply or agreeApplySup survives their redirect and is shown
            // here, then blanked so that a reload does not repeat it.
            if (!"".equals((msg = jspPage.getValue(buff, "msg")))) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * 下游选择客户后同意互联
     */
    public IPage selectCusCode() {
        // 当前页面数据存缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmLinkApplyList")) {
            // The card number is saved because agreeApplySup is reached later from the customer
            // picker, and it reads cardNo back from this buffer.
            buff.setValue("cardNo", getRequest().getParameter("cardNo"));
        }
        // 选择客户页面参数
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectCusInfo")) {
            // These keys configure SelectCusInfo: after a customer is chosen it goes to
            // agreeApplySup, and proirPage names the page to return to.
            buff.setValue("selectTarget", "FrmLinkApplyList.agreeApplySup");
            buff.setValue("proirPage", "FrmLinkApplyList");
            buff.setValue("selectTitle", Lang.as("选择客户"));
        }
        return new RedirectPage(this, "SelectCusInfo");
    }

    /**
     * 上游同意互联
     */
    public IPage agreeApply() {
        // 获取申请传过来的卡号，上游互联不生成资料直接同意即可
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmLinkApplyList")) {
            String cardNo = getRequest().getParameter("cardNo");
            // Only the card number is sent, since an upstream agreement creates no customer data;
            // ShortName_ is read straight from the result for the confirmation text.
            var svr = svrApplyLink.agreeApply(this, DataRow.of("CardNo_", cardNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                var msg = String.format(Lang.as("您已同意【%s】的互联申请！"), svr.getString("ShortName_"));
                buff.setValue("msg", msg);
            }
            // Redirecting, rather than rendering here, makes execute reload the list and show the
            // buffered msg.
            return new RedirectPage(this, "FrmLinkApplyList");
        }
    }

    /**
     * 下游同意互联
     */
    public IPage agreeApplySup() {
        // 获取缓存中的卡号、客户代码
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmLinkApplyList")) {
            UICustomPage jspPage = new UICustomPage(this);
            // cardNo comes from the link or the one saved by selectCusCode; code is the customer
            // picked in SelectCusInfo, dropped once used so that it never reaches another application.
            String cusCode = jspPage.getValue(buff, "code");
            buff.setValue("code", "");
            String cardNo = jspPage.getValue(buff, "cardNo");
            // The chosen customer code is sent as DownCusCode_ together with CardNo_; here the
            // applicant's short name comes from the result's head.
            var svr = svrApplyLink.agreeApplySup(this, DataRow.of("DownCusCode_", cusCode, "CardNo_", cardNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                var msg = String.format(Lang.as("您已同意【%s】的互联申请！"), svr.head().getString("ShortName_"));
                buff.setValue("msg", msg);
            }
            return new RedirectPage(this, "FrmLinkApplyList");
        }
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
