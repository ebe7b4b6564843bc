/*
 * Lets a user pick an upstream supplier linked to their company and pull that supplier's goods
 * data into their own records. execute lists the linked suppliers, and each row links to
 * syncSupPart with a supCode. syncSupPart lists the brands that supplier has granted, with
 * download counts, and its footer buttons post the checked brands to syncSupImage, syncMarque,
 * updateProperty or appendMyStock. Those handlers queue background work and redirect back. They
 * share a per-user memory buffer named after syncSupPart, which carries supCode and a one-shot
 * "msg" that syncSupPart shows once and then clears. syncHistoryShop keeps its own buffer and
 * searches past sale orders from the supplier so chosen parts can be imported at once.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;
import cn.cerc.db.queue.sqlmq.SqlmqGroupData;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncServiceData;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.forms.QueueGroupPage;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.task.QueueCallRequest;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.common.link.task.QueueSyncSupPart;
import site.diteng.common.link.task.SyncSupPartData;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SupField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.page.JspPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.MallServices;
import site.diteng.common.sign.ScmServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.trade.api.ApiPartInfo;

@Webform(module = "TLink", name = "上游商品同步", group = MenuGroupEnum.选购菜单)
@Permission("conn.base.manage")
@Component
@Scope("prototype")
public class FrmSynchronizPartInfo extends CustomForm {
    /**
     * Used only to check whether this user's "sync upstream goods" message group is still running,
     * so syncSupPart can show its progress instead of the brand list.
     */
    @Autowired
    private SqlmqContainer sqlmqContainer;

    @Override
    public IPage execute() {
        // Entry page: builds a grid of linked suppliers, or returns early with just a message when
        // the lookup fails or finds none.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("选择上游供应商"));
        // The service reports its own failure text, which is shown as the page message in place of
        // the grid.
        ServiceSign svr = CrmServices.TAppCusShareBrand.GetSupList.callLocal(this);
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        // 没有联接的上游供应商时给出提示
        if (dataOut.eof()) {
            jspPage.setMessage(Lang.as("很遗憾，您还没有与任何其它上游供应商通过系统联接！"));
            return jspPage;
        }

        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        ItField it = new ItField(grid);
        SupField col1 = new SupField(grid, Lang.as("供应商名称"), "Code_", "Name_");
        StringField col2 = new StringField(grid, Lang.as("企业编号"), "VineCorp_", 4);
        StringField col3 = new StringField(grid, Lang.as("主责人员"), "Contact_", 6);
        StringField col4 = new StringField(grid, Lang.as("手机"), "Mobile_", 6);
        StringField col5 = new StringField(grid, Lang.as("电话"), "Tel1_", 6);
        OperaField opera = new OperaField(grid);
        opera.setShortName("");
        opera.setValue(Lang.as("选择"));
        // Each row's select link carries that supplier's Code_ as supCode, which syncSupPart reads
        // to decide whose brands to show.
        opera.createUrl((record, url) -> {
            url.setSite("FrmSynchronizPartInfo.syncSupPart");
            url.putParam("supCode", record.getString("Code_"));
        });
        // The multi-line phone layout is built only for phone clients; other clients keep the
        // columns in the order they were created.
        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col1, opera);
            grid.addLine().addItem(col2, col3).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
        }
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("请先选择上游供应商再进行上游商品同步"));
        return jspPage;
    }

    /**
     * 同步上游商品
     */
    public IPage syncSupPart() throws DataValidateException, SupNotFindException {
        // The header and footer are set up before the in-progress check, so QueueGroupPage also
        // gets a page that already has its navigation and buttons.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSynchronizPartInfo", Lang.as("选择上游供应商"));
        header.setPageTitle(Lang.as("上游商品同步"));
        UIFooter footer = jspPage.getFooter();
        // Check-all works on the checkboxes named checkBoxName that the brand grid below renders,
        // one per brand.
        footer.setCheckAllTargetId("checkBoxName");
        // Each button posts the form to one action handler; all of them read the checked
        // checkBoxName values as brand names.
        footer.addButton(Lang.as("加入我的库存"), "javascript:submitAction('FrmSynchronizPartInfo.appendMyStock')");
        footer.addButton(Lang.as("同步上游图片"), "javascript:submitAction('FrmSynchronizPartInfo.syncSupImage');");
        // The model and property buttons appear only when the company config turns on syncing
        // supplier classification.
        if (CorpConfig.enableSyncSupClassify(this)) {
            footer.addButton(Lang.as("同步型号商品"), "javascript:submitAction('FrmSynchronizPartInfo.syncMarque');");
            footer.addButton(Lang.as("更新子项属性"), "javascript:submitAction('FrmSynchronizPartInfo.updateProperty');");
        }

        // This name must match the MessageGroup name built in appendMyStock; for user code "U01"
        // both give the translated title followed by "(U01)", so a running append job is found
        // here.
        String project = String.format("%s(%s)", Lang.as("同步上游商品"), this.getUserCode());
        Optional<SqlmqGroupData> groupRecordOpt = sqlmqContainer.inProgress(project);
        if (groupRecordOpt.isPresent()) {
            // While that group is running, its progress page replaces the brand list, so no new
            // actions are offered until it ends.
            return SpringBean.get(QueueGroupPage.class).execute(jspPage, groupRecordOpt.get());
        }

        // Opening the buffer with try-with-resources closes it when the request ends. The action
        // handlers open the same key to read supCode and to leave "msg" for this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSynchronizPartInfo.syncSupPart")) {
            jspPage.addScriptFile("js/base/product/b2b/FrmSynchronizPartInfo.js");
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("blockCheck();");
                html.println("trCheck();");
            });

            // supCode is read through the buffer, so it is found after a redirect back from an
            // action handler that carries no supCode in its URL. Empty means no supplier was
            // chosen.
            String supCode = jspPage.getValue(buff, "supCode");
            // Batch cache of supplier entities, used below only to look up the short name shown in
            // the help text.
            BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
            if ("".equals(supCode)) {
                jspPage.setMessage(Lang.as("供应商代码不允许为空！"));
                return jspPage;
            }

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("可选择授权品牌，将上游未加入本公司库存的商品加入我的库存"));
            section1.addLine(
                    String.format(Lang.as("当前上游供应商：%s(%s)"), supList.getOrDefault(SupInfoEntity::getShortName_, supCode),
                            supCode));
            section1.addLine(Lang.as("同步储位用于同步上游商品储位信息到下游，请慎用！！！"));
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName(Lang.as("同步储位")).setSite("FrmSynchronizPartInfo.syncCWCode");
            // supCode goes in the URL because syncHistoryShop reads its own buffer, not this one.
            String url = String.format("FrmSynchronizPartInfo.syncHistoryShop?supCode=%s", supCode);
            section2.addUrl().setName(Lang.as("同步上游历史销售单")).setSite(url);

            // Maps the supplier code to the supplier's company number, which the brand-count
            // service needs along with this company's number.
            String supCorpNo = MySupCorpInfo.getSupCorpNo(this, getCorpNo(), supCode);
            ServiceSign svr = MallServices.TAppVineLink.searchPartCountByBrand.callLocal(this,
                    DataRow.of("SupCorpNo_", supCorpNo, "CusCorpNo_", getCorpNo()));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 上游未授权任何品牌时给出提示
            if (dataOut.eof()) {
                jspPage.setMessage(Lang.as("该上游还未授权任何品牌，无法进行上游商品同步！"));
                return jspPage;
            }

            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form");
            DataGrid grid = jspPage.createGrid(form, dataOut);
            // The checkbox value is the escaped brand name. The action handlers get it back as a
            // request value, so it must be the exact Brand_ string.
            AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center")
                    .setShortName("");
            select.createText((record, html) -> {
                String format = "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>";
                html.print(format, UIComponent.escape(record.getString("Brand_")));
            });
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("商品品牌"), "Brand_", 4);
            DoubleField col2 = new DoubleField(grid, Lang.as("已下载笔数"), "DownloadCount", 4);
            DoubleField col3 = new DoubleField(grid, Lang.as("未下载笔数"), "UnDownloadCount", 4);

            // As in execute, the phone-only layout groups the checkbox, row number and brand on
            // one line and the counts on a second.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
            }
            // One-shot message: handlers store "msg" and then redirect here. It is shown once and
            // reset to empty so a refresh does not show it again.
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 同步上游商品图片
     */
    public IPage syncSupImage() {
        // Queues the image sync for the checked brands and reports back through syncSupPart's
        // buffer.
        JspPageDialog jspPage = new JspPageDialog(this);
        // Opens syncSupPart's buffer, not one of its own, so it can read the chosen supCode and
        // leave the result message for that page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSynchronizPartInfo.syncSupPart")) {
            // With no brand checked, nothing is queued; the warning is stored and the user goes
            // back to the brand list.
            String[] brands = getRequest().getParameterValues("checkBoxName");
            if (brands == null || brands.length == 0) {
                buff.setValue("msg", Lang.as("请先选择需要同步的品牌！"));
                return new RedirectPage(this, "FrmSynchronizPartInfo.syncSupPart");
            }
            String supCode = jspPage.getValue(buff, "supCode");

            // Request shape: the head holds SupCode_ and the body has one row per checked brand in
            // request order. Duplicate values, if posted, become duplicate rows.
            AsyncServiceData app = new AsyncServiceData(this);
            app.setService(ScmServices.TAppSyncSupImage.execute);
            app.dataIn().head().setValue("SupCode_", supCode);
            DataSet dataIn = app.dataIn();
            for (String brand : brands) {
                dataIn.append();
                dataIn.setValue("Brand_", brand);
                dataIn.post();
            }
            app.setSubject(Lang.as("同步上游商品图片"));

            // The call is queued, not run inline. The message says the result arrives later as a
            // system message, so this handler cannot report success or failure of the sync itself.
            SpringBean.get(QueueCallRequest.class).appendToLocal(app);
            buff.setValue("msg",
                    Lang.as("您的同步申请已发送成功，服务器正在处理中，处理完成后，系统会发消息给您，谢谢！"));
            // Redirecting, not rendering here, lets syncSupPart show the stored message and keeps
            // a refresh from posting the request again.
            return new RedirectPage(this, "FrmSynchronizPartInfo.syncSupPart");
        }
    }

    /**
     * 同步型号信息
     */
    public IPage syncMarque() {
        // Same flow as syncSupImage, but queues the supplier model sync service under its own
        // subject.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSynchronizPartInfo.syncSupPart")) {
            // An empty selection stores a warning and redirects without queueing anything.
            String[] brands = getRequest().getParameterValues("checkBoxName");
            if (brands == null || brands.length == 0) {
                buff.setValue("msg", Lang.as("请先选择需要同步的品牌！"));
                return new RedirectPage(this, "FrmSynchronizPartInfo.syncSupPart");
            }
            String supCode = jspPage.getValue(buff, "supCode");

            // Head carries SupCode_ and each checked brand becomes one body row for the model sync
            // service.
            AsyncServiceData app = new AsyncServiceData(this);
            app.setService(ScmServices.TAppSyncSupMarque.execute);
            app.dataIn().head().setValue("SupCode_", supCode);
            DataSet dataIn = app.dataIn();
            for (String brand : brands) {
                dataIn.append();
                dataIn.setValue("Brand_", brand);
                dataIn.post();
            }
            app.setSubject(Lang.as("同步上游型号"));

            // Queued for background processing; the stored message only confirms that the request
            // was sent.
            SpringBean.get(QueueCallRequest.class).appendToLocal(app);
            buff.setValue("msg",
                    Lang.as("您的同步申请已发送成功，服务器正在处理中，处理完成后，系统会发消息给您，谢谢！"));
            return new RedirectPage(this, "FrmSynchronizPartInfo.syncSupPart");
        }
    }

    /**
     * 更新子项属性
     */
    public IPage updateProperty() {
        // Same flow as syncSupImage, but queues the service that updates child-item properties for
        // the checked brands.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSynchronizPartInfo.syncSupPart")) {
            // Without a checked brand, only a warning is stored before the redirect.
            String[] brands = getRequest().getParameterValues("checkBoxName");
            if (brands == null || brands.length == 0) {
                buff.setValue("msg", Lang.as("请先选择需要同步的品牌！"));
                return new RedirectPage(this, "FrmSynchronizPartInfo.syncSupPart");
            }
            String supCode = jspPage.getValue(buff, "supCode");

            // Head SupCode_ plus one Brand_ row per checked brand, as in the other queued
            // handlers.
            AsyncServiceData app = new AsyncServiceData(this);
            app.setService(ScmServices.TAppSyncSupProperty.execute);
            app.dataIn().head().setValue("SupCode_", supCode);
            DataSet dataIn = app.dataIn();
            for (String brand : brands) {
                dataIn.append();
                dataIn.setValue("Brand_", brand);
                dataIn.post();
            }
            app.setSubject(Lang.as("更新子项属性"));

            // Only the queueing is confirmed here; the property update itself runs later.
            SpringBean.get(QueueCallRequest.class).appendToLocal(app);
            buff.setValue("msg",
                    Lang.as("您的同步申请已发送成功，服务器正在处理中，处理完成后，系统会发消息给您，谢谢！"));
            return new RedirectPage(this, "FrmSynchronizPartInfo.syncSupPart");
        }
    }

    /**
     * 加入我的库存
     */
    public IPage appendMyStock() {
        // Unlike the other action handlers, this one builds a message group with one queue item
        // per brand and stores no confirmation message. While the group runs, syncSupPart shows
        // its progress page.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSynchronizPartInfo.syncSupPart")) {
            // An empty selection still gets a warning and a redirect, and no group is created.
            String[] brands = getRequest().getParameterValues("checkBoxName");
            if (brands == null || brands.length == 0) {
                buff.setValue("msg", Lang.as("请先选择需要同步的品牌！"));
                return new RedirectPage(this, "FrmSynchronizPartInfo.syncSupPart");
            }
            String supCode = jspPage.getValue(buff, "supCode");

            // The group name is built the same way as the project name checked in syncSupPart; if
            // the two differ, the progress page would no longer appear.
            MessageGroup group = new MessageGroup(this,
                    String.format("%s(%s)", Lang.as("同步上游商品"), this.getUserCode()));
            QueueSyncSupPart queue = SpringBean.get(QueueSyncSupPart.class);
            for (String brand : brands) {
                // Each item carries the supplier code and one brand, so a choice of three brands
                // gives three queue items.
                SyncSupPartData data = new SyncSupPartData();
                data.setSupCode(supCode);
                data.setBrand(brand);
                // Each brand's item is added and followed by next(); start() is called only after
                // every brand has been added.
                group.addItem(queue.getToLocal(this, data));
                group.next();
            }
            group.start();
            return new RedirectPage(this, "FrmSynchronizPartInfo.syncSupPart");
        }
    }

    /**
     * 同步上游商品储位
     */
    public IPage syncCWCode() {
        // Queues the storage-location sync for the whole supplier; it takes no brand selection,
        // only supCode.
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSynchronizPartInfo.syncSupPart")) {
            String supCode = jspPage.getValue(buff, "supCode");
            // Empty supCode means no supplier has been chosen in this buffer yet, so nothing is
            // queued.
            if ("".equals(supCode)) {
                buff.setValue("msg", Lang.as("供应商代码不允许为空"));
                return new RedirectPage(this, "FrmSynchronizPartInfo.syncSupPart");
            }

            // Corp number and user code are set on the request explicitly, along with SupCode_ in
            // the head.
            AsyncServiceData svr = new AsyncServiceData(this);
            svr.setSubject(Lang.as("同步上游储位"));
            svr.setCorpNo(this.getCorpNo());
            svr.setUserCode(this.getUserCode());
            svr.setService(AdminServices.TAppTaskVineLink.syncCWCode);
            svr.dataIn().head().setValue("SupCode_", supCode);
            SpringBean.get(QueueCallRequest.class).appendToLocal(svr);
            // The stored message is shown by syncSupPart after the redirect below.
            buff.setValue("msg", Lang.as("您的同步上游储位请求已经发出，服务器正在处理中，处理完成后，系统会自动发送消息给您"));
        }
        // The redirect is returned after the try block, so the buffer is closed before the browser
        // goes back.
        return new RedirectPage(this, "FrmSynchronizPartInfo.syncSupPart");
    }

    /**
     * 同步上游历史销售单
     */
    public IPage syncHistoryShop() {
        // Searches the supplier's past sale order lines and lets the user import chosen parts. The
        // same URL handles both the search and the "pushToCW" post.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSynchronizPartInfo", Lang.as("选择上游供应商"));
        header.addLeftMenu("FrmSynchronizPartInfo.syncSupPart", Lang.as("上游商品同步"));
        header.setPageTitle(Lang.as("同步上游历史销售单"));
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("同步上游历史销售单商品"));

        // Uses its own buffer key, so search values and messages here stay apart from syncSupPart.
        // supCode comes from the link's URL parameter.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSynchronizPartInfo.syncHistoryShop")) {
            jspPage.addScriptCode(html -> {
                html.print("blockCheck();");
            });

            String supCode = jspPage.getValue(buff, "supCode");
            // The search form posts back to this page and is bound to the buffer, so its values
            // can be kept between visits.
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmSynchronizPartInfo.syncHistoryShop");
            search.strict(false);
            search.buffer(buff);

            // Default date range is the current month, for example the first to the last day of
            // March when run in March. These defaults are set before the request values are read.
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            dataRow.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            search.dataRow(dataRow);

            // The state filter is hidden by default on phones and optional on other clients, and
            // each gets its own template id for the saved search layout.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_syncHistoryShop_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_syncHistoryShop_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock((new SsrFormStyleExtends()).getCustomSearchButton(
                    formStyle.getString(Lang.as("单据编号"), "TBNo_").autofocus(true)));
            search.addBlock(formStyle
                    .getDateRange(Lang.as("单号起止"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}"))
                    .display(ViewDisplay.强制显示.ordinal());
            // State filter values: empty for all, "0" for matched and "1" for not matched, as
            // passed on to the search service.
            search.addBlock(formStyle.getString(Lang.as("对照状态"), "state").toMap("", Lang.as("全部"))
                    .toMap("0", Lang.as("已对照"))
                    .toMap("1", Lang.as("未对照"))).display(display);
            // The saved layout is loaded first, then readAll fills the data row from the request,
            // keyed on the "submit" field.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // 业务逻辑处理
            DataRow headIn = new DataRow();
            // The service gets every search value plus SupCode_, which the form itself does not
            // hold.
            headIn.copyValues(search.dataRow());
            headIn.setValue("SupCode_", supCode);
            ServiceSign svr = TradeServices.TAppTranBC.Search_Super_BC_Detiles.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            AbstractField select = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName(
                    "");
            select.createText((record, html) -> {
                // The checkbox value packs four fields with backticks as
                // SupPart_`PartCode_`TBNo_`It_, for example "A1`P9`BC001`3". The import below uses
                // only the first field.
                String format = "<input type=\"checkbox\" id=\"supPart\" name=\"supPart\" value=\"%s`%s`%s`%s\"/>";
                html.print(format, record.getString("SupPart_"),
                        record.getString("PartCode_"), record.getString("TBNo_"),
                        record.getInt("It_"));
            });
            ItField it = new ItField(grid);
            StringField col8 = new StringField(grid, Lang.as("单号"), "TBNo_", 4);
            StringField col9 = new StringField(grid, Lang.as("单序"), "It_", 3);
            StringField col1 = new StringField(grid, Lang.as("品名规格"), "descSpec", 12);
            col1.setShortName("").createText((record, html) -> {
                // Shows "desc,spec" when a spec exists, otherwise only the description.
                if (!"".equals(record.getString("Spec_"))) {
                    html.println(record.getString("Desc_") + "," + record.getString("Spec_"));
                } else {
                    html.println(record.getString("Desc_"));
                }
            });
            StringField col2 = new StringField(grid, Lang.as("对照关系"), "", 5);
            col2.setAlign("center");
            col2.createText((record, html) -> {
                String supPartCode = record.getString("SupPart_");
                String partCode = record.getString("PartCode_");
                String name;
                // A line counts as unmatched when either the supplier part code or the own part
                // code is empty.
                if ("".equals(supPartCode) || "".equals(partCode)) {
                    name = "<font color=\"red\">未对照</font>";

                } else {
                    name = Lang.as("已对照");
                }
                html.print(name);
            });
            DoubleField col3 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
            DoubleField col4 = new DoubleField(grid, Lang.as("赠数"), "SpareNum_", 3);
            DoubleField col5 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
            DoubleField col6 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);
            DateField col7 = new DateField(grid, Lang.as("单据时间"), "TBDate_");
            if (getClient().isPhone()) {
                // The no-data notice is added only on phones; other clients get just the empty
                // grid.
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }
            // 底部工具栏
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("加入库存"), "javascript:submitForm('form2','pushToCW')");
            footer.setCheckAllTargetId("supPart");
            // "opera" is set by the footer button's submitForm call; on a plain search it is not
            // "pushToCW", so no import happens.
            String submit = getRequest().getParameter("opera");
            if ("pushToCW".equals(submit)) {
                String[] partCodes = getRequest().getParameterValues("supPart");
                // No ticked line stores a warning and redirects to this page, where the message is
                // then shown.
                if (partCodes == null || partCodes.length == 0) {
                    buff.setValue("msg", Lang.as("请选择要处理的上游商品！"));
                    return new RedirectPage(this, "FrmSynchronizPartInfo.syncHistoryShop");
                }
                DataSet dataIn = new DataSet();
                dataIn.head().setValue("SupCode_", supCode);
                for (String supPart : partCodes) {
                    // Only arr[0], the supplier part code, becomes a Code_ row; a value without a
                    // backtick is used whole. Lines that share a supplier part are not merged.
                    String[] arr = supPart.split("`");
                    dataIn.append();
                    dataIn.setValue("Code_", arr[0]);
                }
                DataSet svr1 = SpringBean.get(ApiPartInfo.class).AppendFromSup(this, dataIn);
                // On success the message is stored and the page redirects, so a refresh does not
                // import again. On failure the error is stored and shown directly by the block
                // below.
                if (!svr1.isFail()) {
                    buff.setValue("msg", Lang.as("上游商品资料已成功导入！"));
                    return new RedirectPage(this, "FrmSynchronizPartInfo.syncHistoryShop");
                } else {
                    buff.setValue("msg", svr1.message());
                }
            }
            // Shows any stored message once, then clears it, in the same way syncSupPart does.
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
