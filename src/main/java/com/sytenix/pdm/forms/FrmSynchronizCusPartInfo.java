/*
 * Runs a three-step web flow that copies a downstream customer's products into the current
 * company's stock. execute lists the linked downstream customers, and each row's select link opens
 * syncCusPart with that customer's code and corp number. syncCusPart lists the brands the customer
 * has authorized, with downloaded and not-downloaded counts and a checkbox per brand. Its footer
 * button posts the checked brands to appendMyStock, which queues an asynchronous CRM call and
 * redirects back. syncCusPart and appendMyStock open a per-user MemoryBuffer under the same key,
 * which carries the customer code, the corp number and a one-time message between them.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncServiceData;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.task.QueueCallRequest;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.MallServices;

/**
 * Registers the page in the TLink module's menu and requires the conn.base.manage permission;
 * prototype scope gives each lookup its own instance.
 */
@Webform(module = "TLink", name = "下游商品同步", group = MenuGroupEnum.选购菜单)
@Permission("conn.base.manage")
@Component
@Scope("prototype")
public class FrmSynchronizCusPartInfo extends CustomForm {

    /**
     * Entry page; on a failed service call or an empty customer list it returns only a message,
     * with no grid.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("选择下游客户"));

        ServiceSign svr = CrmServices.TAppCusShareBrand.GetCusList.callLocal(this);
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        // A result with no rows means no downstream customer is linked yet.
        if (dataOut.eof()) {
            jspPage.setMessage(Lang.as("很遗憾，您还没有与任何其它下游客户通过系统联接！"));
            return jspPage;
        }

        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        ItField it = new ItField(grid);
        CusField col1 = new CusField(grid, Lang.as("客户名称"), "Code_", "Name_");
        StringField col2 = new StringField(grid, Lang.as("企业编号"), "VineCorp_", 4);
        StringField col3 = new StringField(grid, Lang.as("主责人员"), "Contact_", 6);
        StringField col4 = new StringField(grid, Lang.as("手机"), "Mobile_", 6);
        StringField col5 = new StringField(grid, Lang.as("电话"), "Tel1_", 6);

        // 选择操作
        OperaField opera = new OperaField(grid);
        opera.setShortName("");
        opera.setValue(Lang.as("选择"));

        // Each row links to syncCusPart with its own customer, so a row with Code_ C001 and
        // VineCorp_ 123 yields cusCode=C001 and cusCorpNo=123 on the link.
        opera.createUrl((record, url) -> {
            url.setSite("FrmSynchronizCusPartInfo.syncCusPart");
            url.putParam("cusCode", record.getString("Code_"));
            url.putParam("cusCorpNo", record.getString("VineCorp_"));
        });

        // Only phone clients get these explicit lines: identity and the select link first, then
        // the other four fields two per line.
        if (this.getClient().isPhone()) {
            grid.addLine().addItem(it, col1, opera);
            grid.addLine().addItem(col2, col3).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
        }
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("请先选择下游客户再进行下游商品同步"));
        return jspPage;
    }

    /**
     * 同步下游商品中心
     *
     * @return 当前客户授权品牌的选择页面
     */
    public IPage syncCusPart() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // Left menu entry leads back to the customer list in execute.
        header.addLeftMenu("FrmSynchronizCusPartInfo", Lang.as("选择下游客户"));
        header.setPageTitle(Lang.as("下游商品同步"));

        UIFooter footer = jspPage.getFooter();
        // The footer button sends the checked rows to appendMyStock.
        footer.addButton(Lang.as("加入我的库存"), "javascript:submitAction('FrmSynchronizCusPartInfo.appendMyStock')");
        // Points the footer's check-all control at the checkbox id used by every brand row.
        footer.setCheckAllTargetId("checkBoxName");

        // try-with-resources closes the buffer on every return path below, including the early
        // message returns.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSynchronizCusPartInfo.syncCusPart")) {
            jspPage.addScriptFile("js/base/product/b2b/FrmSynchronizPartInfo.js");
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("blockCheck();");
            });

            // Customer code and corp number are read through the buffer that appendMyStock later
            // reads them back from.
            String cusCode = jspPage.getValue(buff, "cusCode");
            String cusCorpNo = jspPage.getValue(buff, "cusCorpNo");
            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            // An empty code stops the page before the brand service is called.
            if ("".equals(cusCode)) {
                jspPage.setMessage(Lang.as("客户代码不允许为空！"));
                return jspPage;
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("可选择授权品牌，将下游未加入本公司库存的商品加入我的库存"));
            // The help line shows the customer's short name from the batch cache for cusCode,
            // followed by the code in parentheses.
            section1.addLine(String.format(Lang.as("当前下游客户：%s(%s)"),
                    cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode), cusCode));

            // Asks the mall service for per-brand product counts for this customer, keyed by both
            // code and corp number.
            ServiceSign svr = MallServices.TAppVineLink.searchPartCountByCusBrand.callLocal(this, DataRow.of("CusCode_", cusCode, "CusCorpNo_", cusCorpNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // No rows means the customer has authorized no brand, so there is nothing to sync.
            if (dataOut.eof()) {
                jspPage.setMessage(Lang.as("该下游还未授权任何品牌，无法进行下游商品同步！"));
                return jspPage;
            }

            // The grid sits inside a form so that the checkboxes live within it.
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form");
            DataGrid grid = jspPage.createGrid(form, dataOut);
            AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
            // Every row uses the same checkbox name, so the request carries one escaped Brand_
            // value per checked row as a parameter array.
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                        UIComponent.escape(record.getString("Brand_")));
            });
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("商品品牌"), "Brand_", 4);
            DoubleField col2 = new DoubleField(grid, Lang.as("已下载笔数"), "DownloadCount", 4);
            DoubleField col3 = new DoubleField(grid, Lang.as("未下载笔数"), "UnDownloadCount", 4);
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
            }

            // 显示缓存中的提示信息
            String msg = jspPage.getValue(buff, "msg");
            // The message is shown once and then cleared in the buffer, so reloading the page does
            // not repeat it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 将选中品牌的下游商品提交到异步队列加入我的库存
     *
     * @return 返回同步页面
     */
    public IPage appendMyStock() {
        // The dialog page serves here only to read buffer values; both exits are redirects.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSynchronizCusPartInfo.syncCusPart")) {
            // The servlet API returns null when no checkbox was checked, hence both the null and
            // the empty tests.
            String[] brands = getRequest().getParameterValues("checkBoxName");
            if (brands == null || brands.length == 0) {
                buff.setValue("msg", Lang.as("请先选择需要同步的品牌！"));
                // The warning travels through the buffer and appears when syncCusPart shows its
                // stored message.
                return new RedirectPage(this, "FrmSynchronizCusPartInfo.syncCusPart");
            }

            // These values come from the buffer that syncCusPart filled for the customer being
            // viewed.
            String cusCode = jspPage.getValue(buff, "cusCode");
            String cusCorpNo = jspPage.getValue(buff, "cusCorpNo");

            AsyncServiceData app = new AsyncServiceData(this);
            app.setService(CrmServices.TAppSyncCus.appendFromCus);
            // The head holds the customer, and the body gets one row per brand.
            app.dataIn().head().setValue("CusCode_", cusCode);
            app.dataIn().head().setValue("CusCorpNo_", cusCorpNo);

            DataSet dataIn = app.dataIn();
            // Brands are appended in request order; a brand that appears twice gives two rows.
            for (String brand : brands) {
                dataIn.append();
                dataIn.setValue("Brand_", brand);
                dataIn.post();
            }
            app.setSubject(Lang.as("同步下游商品"));
            // Queues the call instead of running it now; the user is told the result will come as
            // a later message.
            SpringBean.get(QueueCallRequest.class).appendToLocal(app);
            // This confirmation is shown by syncCusPart after the redirect.
            buff.setValue("msg", Lang.as("您的同步申请已发送成功，服务器正在处理中，处理完成后，系统会发消息给您，谢谢！"));
            return new RedirectPage(this, "FrmSynchronizCusPartInfo.syncCusPart");
        }
    }

    /**
     * Hands the requested function id to the base class's default dispatcher.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
