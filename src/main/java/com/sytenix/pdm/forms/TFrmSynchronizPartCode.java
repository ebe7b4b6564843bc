/*
 * Lets a user pick an upstream supplier and brand and search that supplier's parts with upstream
 * prices shown beside local prices. The user can then tick rows and push the upstream prices into
 * local product data, or queue a background summary of price differences. All three actions share
 * one per-user MemoryBuffer named TFrmSynchronizPartCode. In it, execute stores the search result
 * as JSON under dataOut and shows then clears msg. synByCode reads dataOut back to build its
 * request, and it and generalizePart write msg before redirecting to execute. So synByCode can
 * only send rows that the most recent execute call stored in the buffer.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncServiceData;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.task.QueueCallRequest;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.MallServices;

/**
 * Listed as a daily-operation form of the TLink module and guarded by the conn.base.manage
 * permission. Prototype scope gives each lookup its own instance, so state on the form is not
 * shared between requests.
 */
@Webform(module = "TLink", name = "上游价格对照", group = MenuGroupEnum.日常操作)
@Permission("conn.base.manage")
@Component
@Scope("prototype")
public class TFrmSynchronizPartCode extends CustomForm {

    /**
     * A remote search runs only when the submit button was pressed or a pageno parameter is
     * present. Either way the result, possibly empty, is written to the buffer, which replaces
     * whatever an earlier search left there.
     */
    @Override
    public IPage execute() throws DataValidateException, SupNotFindException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("上游价格对照"));

        UIFooter footer = page.getFooter();
        // The footer's check-all targets the checkboxes named products, which both the phone
        // layout and the grid layout render with Code_ as value.
        footer.setCheckAllTargetId("products");
        UIToolbar toolbar = page.getToolBar(this);
        // 说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("为了更快的找出有价格差异的商品，请您先执行<b>差价汇总</b>");
        section1.addLine(Lang.as("差价汇总是按照当前的上游供应商和品牌进行汇总"));
        section1.addLine(Lang.as("如果上游商品价格为零，则不会同步到您的商品资料"));

        // The same buffer key is opened in synByCode and generalizePart, which is how the three
        // actions pass supCode, brand, dataOut and msg between requests; try-with-resources closes
        // it on every path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSynchronizPartCode")) {
            page.addScriptCode(html -> html.print("blockCheck();"));

            DataRow current = new DataRow();
            // Default record limit of 500, also used as the fallback when the submitted limit is
            // empty.
            current.setValue("MaxRecord_", 500);
            VuiForm search = new VuiForm(page.getContent());
            search.action("TFrmSynchronizPartCode");
            search.buffer(buff);
            search.dataRow(current);
            search.strict(false);
            // The difference-only checkbox starts hidden on phones; on other clients it becomes
            // user-selectable and the PC search template is used instead.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }

            // 搜索条件
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton()
                    .field("SearchText_")
                    .maxRecord("MaxRecord_")
                    .autofocus(true));

            // 当前绑定的供应商列表
            Map<String, String> supItemMap = new LinkedHashMap<>();
            ServiceSign svr = CrmServices.TAppCusShareBrand.GetSupList.callLocal(this);
            DataSet supItems = svr.dataOut();
            // Takes the default supplier from the dataset's current record, read before the fetch
            // loop walks the rows, so the supplier field has a value even on a first visit.
            current.setValue("supCode", supItems.getString("Code_"));
            while (supItems.fetch()) {
                supItemMap.put(supItems.getString("Code_"), supItems.getString("Name_"));
            }
            search.addBlock(style.getString(Lang.as("上游供应商"), "supCode")
                    .toMap(supItemMap)).display(ViewDisplay.强制显示.ordinal());

            // 供应商品牌
            String selSupCode = page.getValue(buff, "supCode");
            List<String> brands = getSupBrand(page,
                    Utils.isEmpty(selSupCode) ? search.dataRow().getString("supCode") : selSupCode);
            Map<String, String> brandsMap = new LinkedHashMap<>();
            // Brand names serve as both key and label, so the submitted brand value is the brand
            // name itself.
            for (String brand : brands)
                brandsMap.put(brand, brand);
            search.addBlock(style.getString(Lang.as("商品品牌"), "brand")
                    .toMap(brandsMap)).display(ViewDisplay.强制显示.ordinal());

            // 仅显示价格有差异的商品
            search.addBlock(style.getBoolean(Lang.as("仅显示价格有差异的商品"), "existsStock"))
                    .display(display);

            search.loadConfig(this);
            // Fills the form's row from the request (after loadConfig), and the returned flag,
            // held in button, decides below whether a search is run.
            boolean button = search.readAll(getRequest(), "submit");
            String supCode = search.dataRow().getString("supCode");
            String brand = search.dataRow().getString("brand");
            String searchText = search.dataRow().getString("SearchText_");
            String pageno = getRequest().getParameter("pageno");
            // An empty limit falls back to 500; otherwise the submitted number is used, e.g.
            // MaxRecord_=200 sends 200 to the service.
            int maxRecord = Utils.isEmpty(search.dataRow().getString("MaxRecord_")) ? 500 : search.dataRow().getInt("MaxRecord_");
            boolean discrepant = search.dataRow().getBoolean("existsStock");

            DataSet dataOut = new DataSet();
            // A non-empty pageno also triggers the search, so paging links and the redirect back
            // from synByCode re-fetch the data rather than showing an empty list.
            if (button || (pageno != null && !"".equals(pageno))) {
                // 从上游获取商品信息
                DataRow headIn = new DataRow();
                headIn.setValue("SupCode_", supCode);
                headIn.setValue("MaxRecord_", maxRecord);
                headIn.setValue("Brand_", brand);
                headIn.setValue("Discrepant_", discrepant);
                // The search text is only sent when it is not the empty string, leaving the
                // service unfiltered by text otherwise.
                if (!"".equals(searchText))
                    headIn.setValue("SearchText_", searchText);
                ServiceSign svr2 = MallServices.TAppVineLink.get_LinkPartInfo.callLocal(this, headIn);
                // On failure the service message is shown and dataOut stays empty, which is what
                // then gets stored in the buffer.
                if (svr2.isFail())
                    page.setMessage(svr2.message());
                else {
                    dataOut = svr2.dataOut();
                    if (dataOut.size() == 0)
                        page.setMessage(Lang.as("找不到符合条件的数据，请重新查询！"));
                }
            }
            // Stored even when empty, so a plain visit without searching clears the rows synByCode
            // could later find.
            buff.setValue("dataOut", dataOut.json());

            // form2 posts the ticked checkboxes to synByCode together with the current supplier
            // and page number, defaulting pageno to 1 so the redirect back always carries a page
            // and re-runs the search.
            UIForm form = new UIForm(page.getContent());
            form.setId("form2");
            form.addHidden("supCode", supCode);
            form.addHidden("pageno",
                    (pageno != null && !"".equals(pageno)) ? pageno : "1");
            form.setAction("TFrmSynchronizPartCode.synByCode"); // 同步选中商品到本地库

            // The sync button submits form2 through the page script, while the summary button
            // links to generalizePart.
            footer.addButton(Lang.as("执行同步"), String.format("javascript:submitForm('%s','modify')", form.getId()));
            footer.addButton(Lang.as("差价汇总"), "TFrmSynchronizPartCode.generalizePart");

            // 数据展示
            if (getClient().isPhone()) {
                // A separate local is needed because dataOut is reassigned above and so cannot be
                // captured by the checkbox lambda below.
                DataSet data = dataOut;
                VuiChunk chunk = new VuiChunk(form);
                chunk.dataSet(data);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon blockStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                // Each checkbox value is the row's Code_, the same key synByCode uses to locate
                // the row in the stored dataOut.
                block1.slot0(blockStyle.getCheckboxIt("products", () -> data.getString("Code_")));
                block1.slot1(blockStyle.getRowString(Lang.as("上游品名规格"), "DescSpec").hideTitle(true));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(blockStyle.getRowNumber(Lang.as("上游出厂价"), "InUP_"));
                block2.slot1(blockStyle.getRowNumber(Lang.as("上游批发价"), "OutUP_"));

                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(blockStyle.getRowNumber(Lang.as("统一售价"), "ListUP_"));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                // The local description field is built from the same dataset, taking Code_ as the
                // part key and CusDescSpec as the text.
                block4.slot0(blockStyle2.getDescSpecField(data, Lang.as("本地品名规格"), "descSpec", "Code_").descField("CusDescSpec").hideTitle());

                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                block5.slot0(blockStyle.getRowNumber(Lang.as("进货价"), "CusInUP_"));
                block5.slot1(blockStyle.getRowNumber(Lang.as("出厂价"), "CusOutUP_"));

                VuiBlock2101 block6 = new VuiBlock2101(chunk);
                block6.slot0(blockStyle.getRowNumber(Lang.as("批发价"), "CusOutUP2_"));
                block6.slot1(blockStyle.getRowNumber(Lang.as("零售价"), "CusListUP_"));

                VuiBlock2101 block10 = new VuiBlock2101(chunk);
                block10.slot0(blockStyle.getRowString(Lang.as("上游单位"), "Unit_"));
                block10.slot1(blockStyle.getRowString(Lang.as("本地单位"), "CusUnit_"));

                VuiBlock1101 block7 = new VuiBlock1101(chunk);
                block7.slot0(blockStyle.getRowString(Lang.as("上游类别"), "PartClass"));

                VuiBlock1101 block8 = new VuiBlock1101(chunk);
                block8.slot0(blockStyle.getRowString(Lang.as("本地类别"), "CusPartClass_"));

                VuiBlock1101 block9 = new VuiBlock1101(chunk);
                block9.slot0(blockStyle.getRowString(Lang.as("上游料号"), "PartCode_"));

                VuiBlock1101 block11 = new VuiBlock1101(chunk);
                block11.slot0(blockStyle.getRowString(Lang.as("本地料号"), "Code_"));

            } else {
                DataGrid grid = page.createGrid(form, dataOut);
                // With the default limit of 500 records every row fits on one page of 1000.
                grid.getPages().setPageSize(1000);
                {
                    // 行1
                    AbstractField select = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
                    // Same checkbox contract as the phone layout: name products, value Code_.
                    select.createText((record, html) -> {
                        html.print("<input type=\"checkbox\" name=\"products\" value=\"%s\"/>",
                                record.getString("Code_"));
                    });
                    new ItField(grid);
                    new StringField(grid, Lang.as("上游品名规格"), "DescSpec", 6).setShortName("");
                }
                new DoubleField(grid, Lang.as("上游出厂价"), "InUP_", 5);
                new DoubleField(grid, Lang.as("上游批发价"), "OutUP_", 5);
                new DoubleField(grid, Lang.as("统一售价"), "ListUP_", 4);
                // 差异比较
                DescSpecField col5 = new DescSpecField(grid, Lang.as("本地品名规格"), "Code_");
                col5.setDescField("CusDescSpec");
                new DoubleField(grid, Lang.as("进货价"), "CusInUP_", 3);
                new DoubleField(grid, Lang.as("出厂价"), "CusOutUP_", 3);
                new DoubleField(grid, Lang.as("批发价"), "CusOutUP2_", 3);
                new DoubleField(grid, Lang.as("零售价"), "CusListUP_", 3);

                // The second grid line holds class, part code and unit details and starts hidden;
                // each row's 展开 link toggles it by the id tr<recNo>_1, e.g. recNo 3 gives tr3_1.
                AbstractGridLine line1 = grid.getLine(1);
                line1.setVisible(false);
                // Leading empty cell so the detail cells line up under the main line's columns.
                new StringField(line1, "", "blank");
                new StringField(line1, "", "blank", 2).createText((record, html) -> {
                    html.print("上游类别：%s<br/>", record.getString("PartClass"));
                    html.print(Lang.as("本地类别：%s"), record.getString("CusPartClass_"));
                });
                new StringField(line1, "", "blank", 2).createText((record, html) -> {
                    html.print("上游料号：%s<br/>", record.getString("PartCode_"));
                    html.print(Lang.as("本地料号：%s"), record.getString("Code_"));
                });

                new StringField(line1, "", "blank", 2).createText((record, html) -> {
                    html.print("上游单位：%s<br/>", record.getString("Unit_"));
                    html.print(Lang.as("本地单位：%s"), record.getString("CusUnit_"));
                });
                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3);
                opera2.setField("opera2");
                opera2.setShortName("");
                opera2.createText((record, html) -> {
                    // The element id is built from the row's recNo so each link toggles only its
                    // own detail line.
                    String url = String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">展开</a>",
                            record.dataSet().recNo());
                    html.print(url);
                });
                // Widens the detail cells at indices 1, 2 and 3 to span 3, 2 and 6 columns of the
                // main line.
                line1.getCell(1).setColSpan(3);
                line1.getCell(2).setColSpan(2);
                line1.getCell(3).setColSpan(6);
            }
            // Shows a message left by synByCode or generalizePart once, then blanks it so a
            // refresh does not show it again.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }

        }

        return page;
    }

    /**
     * Sends the ticked rows' upstream prices to the sync service and always answers with a
     * redirect to execute, passing pageno and leaving the outcome in msg.
     */
    public IPage synByCode() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSynchronizPartCode")) {
            DataSet dataOut = new DataSet();
            // Restores the result the last execute call stored; without it no ticked code can be
            // located.
            dataOut.setJson(buff.getString("dataOut"));
            String[] products = getRequest().getParameterValues("products");
            String pageno = getRequest().getParameter("pageno");
            // No ticked rows: the reason is stored in msg and the user goes back to the same page
            // without calling the service.
            if (products == null || products.length == 0) {
                buff.setValue("msg", Lang.as("您未选中需同步的商品明细，请先选中商品！谢谢！"));
                return new RedirectPage(this, "TFrmSynchronizPartCode?pageno=" + pageno);
            }

            // The supplier comes through getValue with the buffer; form2 also posts it as a hidden
            // field.
            String supCode = jspPage.getValue(buff, "supCode");
            if (supCode == null || "".equals(supCode)) {
                buff.setValue("msg", Lang.as("上游代码为空，无法执行价格同步！"));
                return new RedirectPage(this, "TFrmSynchronizPartCode?pageno=" + pageno);
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("SupCode_", supCode);
            List<SynPriceMessage> items = new ArrayList<>();
            // locate moves the cursor onto the matched row, so the reads that follow take that
            // row's values; codes not present in the stored result are skipped without notice.
            for (String partCode : products) {
                if (dataOut.locate("Code_", partCode)) {
                    dataIn.append();
                    dataIn.setValue("Code_", dataOut.getString("Code_"));
                    dataIn.setValue("Brand_", dataOut.getString("Brand_"));
                    dataIn.setValue("InUP_", dataOut.getDouble("InUP_"));
                    dataIn.setValue("OutUP_", dataOut.getDouble("OutUP_"));
                    dataIn.setValue("OutUP2_", dataOut.getDouble("OutUP2_"));
                    dataIn.setValue("ListUP_", dataOut.getDouble("ListUP_"));
                    dataIn.setValue("VipUP_", dataOut.getDouble("VipUP_"));
                    dataIn.setValue("OutUpLevel_", dataOut.getInt("OutUpLevel_"));
                    dataIn.post();
                    items.add(new SynPriceMessage(new Datetime().getTime(), Lang.as("正在同步商品料号 "),
                            dataOut.getString("Code_")));
                }
            }

            // 同步上游商品价格到本地
            ServiceSign svr = MallServices.TAppVineLink.Syn_SupPriceByCode.callLocal(this, dataIn);
            // On failure the service's own message replaces the success text and the method
            // returns early.
            if (svr.isFail()) {
                items.add(new SynPriceMessage(new Datetime().getTime(), svr.message()));
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmSynchronizPartCode?pageno=" + pageno);
            } else
                items.add(new SynPriceMessage(new Datetime().getTime(), Lang.as("完成上游价格同步")));
            buff.setValue("msg", Lang.as("完成上游价格同步"));
            return new RedirectPage(this, "TFrmSynchronizPartCode?pageno=" + pageno);
        }
    }

    /**
     * Reached through the footer's 差价汇总 link. It queues the price-difference summary for the
     * supplier and brand obtained through the buffer instead of running it in this request, then
     * redirects without pageno, so execute shows only the message.
     */
    @SuppressWarnings("unused")
    public IPage generalizePart() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSynchronizPartCode")) {
            String supCode = jspPage.getValue(buff, "supCode");
            String brand = jspPage.getValue(buff, "brand");
            AsyncServiceData svr = new AsyncServiceData(this);
            // The task runs through the local queue with SupCode_ and Brand_ in its head, so this
            // request does not wait for its result.
            svr.setService(AdminServices.TAppTaskVineLink.generalizePart);
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("SupCode_", supCode);
            headIn.setValue("Brand_", brand);
            svr.setSubject(Lang.as("汇总差价商品"));
            SpringBean.get(QueueCallRequest.class).appendToLocal(svr);
            buff.setValue("msg", Lang.as("汇总申请已发送，服务器正在处理，处理完成后，系统会发消息给您"));
            return new RedirectPage(this, "TFrmSynchronizPartCode");
        }
    }

    // 获取供应商绑定的品牌列表
    private List<String> getSupBrand(UICustomPage jspPage, String supCode)
            throws DataValidateException, SupNotFindException {
        List<String> brandList = new ArrayList<>();
        // The supplier code is first mapped to that supplier's corporation number, and the brand
        // list is requested remotely under a token for that corporation with this corporation
        // passed as CusCorpNo_.
        String supCorpNo = MySupCorpInfo.getSupCorpNo(this, getCorpNo(), supCode);
        ServiceSign svr = CrmServices.TAppCusShareBrand.GetSupBrands.callRemote(new RemoteToken(this, supCorpNo),
                DataRow.of("CusCorpNo_", getCorpNo()));
        // A failure only sets the page message; the list is then built from whatever dataOut
        // holds.
        if (svr.isFail())
            jspPage.setMessage(svr.message());
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            brandList.add(ds.getString("Brand_"));
        }
        return brandList;
    }

    /**
     * Delegates the named function to the parent's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
