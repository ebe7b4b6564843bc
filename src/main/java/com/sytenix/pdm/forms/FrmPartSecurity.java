/*
 * Lets users search product security codes, delete selected ones, add historical shipment codes,
 * view a code's movement details and queue Excel exports. execute and detail read search fields
 * from the request and call a service only when the request has a non-empty submit or pageno
 * parameter. They render the result as stacked chunks on phones and as a grid on desktops, then
 * add an export link built from the service that just ran. deleteCode and execute share a per-user
 * MemoryBuffer named "FrmPartSecurity". deleteCode stores a result under "msg" and redirects to
 * the main page, and execute shows that message once and then clears it. appendHistory posts back
 * to itself and calls its service only when the request has a non-empty opera parameter.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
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
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.PdmServices;

/**
 * Registers the page in the Pdm module's menu and requires the base.product.manage permission for
 * every entry point. Prototype scope makes Spring build a new instance each time the bean is
 * looked up, so state set on one request's form does not carry into the next.
 */
@Webform(module = "Pdm", name = "商品防伪码登记", group = MenuGroupEnum.选购菜单)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmPartSecurity extends CustomForm {

    /**
     * A first visit without submit or pageno shows only the search form with its default dates.
     * Once a search runs, the same call adds the result list, the delete button and the Excel
     * link.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("商品防伪码登记"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("商品防伪码登记"));

        UISheetUrl section1 = new UISheetUrl(toolbar);
        // Both links point to other entry points of this same form: detail lists movement records
        // and appendHistory adds a single code.
        section1.addUrl().setName(Lang.as("进出明细")).setSite("FrmPartSecurity.detail");
        section1.addUrl().setName(Lang.as("新增历史出货防伪码")).setSite("FrmPartSecurity.appendHistory");

        UIFooter footer = jspPage.getFooter();
        // On phones the footer's check-all toggles the checkBoxName checkboxes, the same name the
        // chunk checkbox uses and deleteCode reads.
        if (this.getClient().isPhone()) {
            footer.setCheckAllTargetId("checkBoxName");
        }

        // The buffer key, built from the user code and "FrmPartSecurity", matches the one
        // deleteCode writes "msg" to. This is how a delete result reaches this page after the
        // redirect. Try-with-resources closes the buffer on every path, including the early return
        // on service failure.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartSecurity")) {
            // Queues a call to the page script function trCheck so it runs with the rendered page.
            jspPage.addScriptCode(html -> html.println("trCheck();"));

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(this.getClass().getSimpleName());
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();

            {
                search.addBlock(style.getSearchTextButton().field("SearchText_"));
                // display is fixed once per client type and then applied to every optional search
                // block below. Phones get the hidden-by-default mode (默认隐藏) and their own template
                // id. Desktops get the select-to-show mode (选择显示) and the "_pc" template.
                final int display;

                if (isPhone()) {
                    display = ViewDisplay.默认隐藏.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_execute_search");
                } else {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
                }

                // The date range is required, and its pattern accepts only four digits, two digits
                // and two digits joined by hyphens. The fixed(search) call keeps this block
                // outside the display setting used by the other fields.
                search.addBlock(style.getDateRange(Lang.as("日期"), "DateBegin_", "DateEnd_")
                        .placeholder("yyyy-MM-dd")
                        .pattern("\\d{4}-\\d{2}-\\d{2}")
                        .required(true))
                        .fixed(search);
                // The month start and today are placed in the row before readAll runs below.
                // readAll therefore starts from these defaults when it takes the submitted values.
                search.dataRow().setValue("DateBegin_", new FastDate().toMonthBof());//默认值
                search.dataRow().setValue("DateEnd_", new FastDate());

                search.addBlock(style.getString(Lang.as("防伪码"),
                        "SecurityCode_"))
                        .display(display);
                search.addBlock(style.getString(Lang.as("品名"),
                        "Desc_"))
                        .display(display);
                search.addBlock(style.getString(Lang.as("规格"),
                        "Spec_"))
                        .display(display);

                search.addBlock(style.getString(Lang.as("进货单号"),
                        "ABNo_"))
                        .display(display);

                search.addBlock(style.getString(Lang.as("销售单号"),
                        "BCNo_"))
                        .display(display);

                // A LinkedHashMap keeps insertion order, so the dropdown lists the all-statuses
                // entry (empty key) first and then codes 0 to 3. The label arrays given to the
                // result status fields later are indexed by these same numbers, so index 2 shows
                // 出库. Adding a status means changing all of these together.
                LinkedHashMap<String, String> statusMap = new LinkedHashMap<>();
                statusMap.put("", Lang.as("所有状态"));
                statusMap.put("0", Lang.as("未使用"));
                statusMap.put("1", Lang.as("在库"));
                statusMap.put("2", Lang.as("出库"));
                statusMap.put("3", Lang.as("已报废"));
                search.addBlock(style.getString(Lang.as("状态查询"), "Status_")
                        .toMap(statusMap))
                        .display(display);

                // The field is read-only, so a warehouse code can only be entered through the
                // part-stock dialog.
                search.addBlock(style.getString(Lang.as("仓别"),
                        "CWCode_")
                        .placeholder(Lang.as("请点击获取发货仓别"))
                        .readonly(true)
                        .dialog(new String[]{DialogConfig.showPartStockDialog()}))
                        .display(display);

                // The outer box code search field appears only when the corporation number equals
                // "212025". The phone chunk and desktop grid use the same check, so the searchable
                // column and the displayed column always appear together.
                if ("212025".equals(getCorpNo())) {
                    search.addBlock(style.getString(Lang.as("外箱箱码"),
                            "OutBoxCode_"))
                            .display(display);
                }

                // loadConfig runs first and readAll runs only after every block above has been
                // added, so each declared field is filled from the request.
                search.loadConfig(this);
                search.readAll(this.getRequest(), "submit", "search");
            }

            // A non-empty pageno also reruns the search, so paging through results re-queries with
            // the same field values instead of showing a blank form.
            String submit = this.getRequest().getParameter("submit");
            String pageno = this.getRequest().getParameter("pageno");
            if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                // The service receives every search value in its head row, including the dates,
                // status, warehouse and, when shown, the outer box code.
                LocalService svr = new LocalService(this, PdmServices.SvrPartSecurity.search.id());
                DataRow headIn = svr.dataIn().head();
                headIn.copyValues(search.dataRow());

                // When the search fails, the page returns before the delete button, results and
                // export link are added. It also returns before "msg" is read, so a stored delete
                // message stays in the buffer until a later request reaches the message step.
                if (!svr.exec()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                // The result list sits inside form2, which posts to deleteCode. The footer's
                // delete button submits this form, so only the checked checkBoxName values travel
                // with the request.
                UIForm acform = new UIForm(jspPage.getContent());
                acform.setId("form2");
                acform.setAction("FrmPartSecurity.deleteCode");
                footer.addButton(Lang.as("删除"), String.format("javascript:submitForm('%s')", acform.getId()));

                // Phones get one stacked chunk per record built from VuiBlock layouts, while
                // desktops get a column grid. Both show the same fields and status labels.
                if (this.getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(acform);
                    chunk.dataSet(dataOut);
                    chunk.strict(false);

                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                    {
                        VuiBlock310101 block = new VuiBlock310101(chunk);
                        // The checkbox value is the row's SecurityCode_, which is exactly what
                        // deleteCode turns into one service row per checked box.
                        block.slot0(chunkStyle.getCheckboxIt("checkBoxName", "SecurityCode_"));
                        // Shows name and specification derived from PartCode_ without a title, in
                        // the slot next to the checkbox.
                        block.slot1(chunkCommonStyle.getDescSpecField(dataOut, "PartCode_").hideTitle());
                    }

                    {
                        VuiBlock2101 block2 = new VuiBlock2101(chunk);
                        block2.slot0(chunkStyle.getRowString(Lang.as("单位"), "Unit_"));
                        block2.slot1(chunkStyle.getRowString(Lang.as("防伪码"), "SecurityCode_"));
                    }
                    if ("212025".equals(getCorpNo())) {
                        VuiBlock1101 block3 = new VuiBlock1101(chunk);
                        block3.slot0(chunkStyle.getRowString(Lang.as("外箱箱码"), "OutBoxCode_"));
                    }
                    {
                        VuiBlock2101 block4 = new VuiBlock2101(chunk);
                        block4.slot0(chunkStyle.getRowString(Lang.as("仓别"), "CWCode_"));
                        // Status_ is a number that picks a label by position in the array. For
                        // example, 0 shows 未使用 and 3 shows 已报废.
                        block4.slot1(chunkStyle.getRowNumber(Lang.as("状态"), "Status_")
                                .toList(new String[]{Lang.as("未使用"), Lang.as("在库"), Lang.as("出库"), Lang.as("已报废")}));
                    }
                    {
                        VuiBlock2201 block5 = new VuiBlock2201(chunk);
                        block5.slot0(chunkCommonStyle.getCustomString(Lang.as("进货"), "ABNo_",
                                () -> {
                                    String abNo = dataOut.getString("ABNo_");
                                    UIUrl url = new UIUrl(null);
                                    if (!"".equals(abNo)) {
                                        url.setSite("TFrmTranAB.modify");
                                        url.putParam("tbNo", abNo);
                                        url.setText(String.format("%s-%s", abNo, dataOut.getString("ABIt_")));
                                    }
                                    return url.toString();
                                }));
                        block5.slot1(chunkCommonStyle.getCustomString(Lang.as("出货"), "BCNo_",
                                () -> {
                                    String bcNo = dataOut.getString("BCNo_");
                                    UIUrl url = new UIUrl(null);
                                    if (!"".equals(bcNo)) {
                                        // Unlike the AB link, the target page is not fixed. The
                                        // slice returned by Utils.copy(bcNo, 1, 2) fills the %s in
                                        // "TFrmTran%s.modify", so the document number itself
                                        // decides which form opens.
                                        String tb = Utils.copy(bcNo, 1, 2);
                                        url.setSite("TFrmTran%s.modify", tb);
                                        url.putParam("tbNo", bcNo);
                                        url.setText(String.format("%s-%s", bcNo, dataOut.getString("BCIt_")));
                                    }
                                    return url.toString();
                                }));
                    }
                    {
                        VuiBlock2201 block6 = new VuiBlock2201(chunk);
                        block6.slot0(chunkCommonStyle.getCustomString(Lang.as("退回"), "BGNo_",
                                () -> {
                                    String bgNo = dataOut.getString("BGNo_");
                                    UIUrl url = new UIUrl(null);
                                    if (!"".equals(bgNo)) {
                                        url.setSite("TFrmTranBG.modify");
                                        url.putParam("tbNo", bgNo);
                                        url.setText(String.format("%s-%s", bgNo, dataOut.getString("BGIt_")));
                                    }
                                    return url.toString();
                                }));
                        block6.slot1(chunkCommonStyle.getCustomString(Lang.as("退货"), "AGNo_",
                                () -> {
                                    String agNo = dataOut.getString("AGNo_");
                                    UIUrl url = new UIUrl(null);
                                    if (!"".equals(agNo)) {
                                        // Takes its target page from a slice of the number itself,
                                        // the same way as the shipment link above.
                                        String tb = Utils.copy(agNo, 1, 2);
                                        url.setSite("TFrmTran%s.modify", tb);
                                        url.putParam("tbNo", agNo);
                                        url.setText(String.format("%s-%s", agNo, dataOut.getString("AGIt_")));
                                    }
                                    return url.toString();
                                }));
                    }
                    {
                        VuiBlock2201 block7 = new VuiBlock2201(chunk);
                        block7.slot0(chunkCommonStyle.getCustomString(Lang.as("调拨"), "AHNo_",
                                () -> {
                                    String ahNo = dataOut.getString("AHNo_");
                                    UIUrl url = new UIUrl(null);
                                    if (!"".equals(ahNo)) {
                                        url.setSite("TFrmTranAH.modify");
                                        url.putParam("tbNo", ahNo);
                                        url.setText(String.format("%s-%s", ahNo, dataOut.getString("AHIt_")));
                                    }
                                    return url.toString();
                                }));
                        block7.slot1(chunkCommonStyle.getCustomString(Lang.as("拆装"), "ALNo_",
                                () -> {
                                    String alNo = dataOut.getString("ALNo_");
                                    UIUrl url = new UIUrl(null);
                                    if (!"".equals(alNo)) {
                                        url.setSite("TFrmTranAL.modify");
                                        url.putParam("tbNo", alNo);
                                        url.setText(String.format("%s-%s", alNo, dataOut.getString("ALIt_")));
                                    }
                                    return url.toString();
                                }));
                    }
                    {
                        VuiBlock1201 block8 = new VuiBlock1201(chunk);
                        block8.slot0(chunkCommonStyle.getCustomString(Lang.as("报损"), "BRNo_",
                                () -> {
                                    String brNo = dataOut.getString("BRNo_");
                                    UIUrl url = new UIUrl(null);
                                    if (!"".equals(brNo)) {
                                        url.setSite("TFrmTranBR.modify");
                                        url.putParam("tbNo", brNo);
                                        url.setText(String.format("%s-%s", brNo, dataOut.getString("BRIt_")));
                                    }
                                    return url.toString();
                                }));
                    }
                } else {
                    // Desktop rows go into a grid built inside acform, so its checkboxes are
                    // submitted with form2 to deleteCode.
                    DataGrid grid = jspPage.createGrid(acform, dataOut);
                    // The checkbox posts under checkBoxName. setCustomValue replaces the submitted
                    // value with the row's SecurityCode_, matching what the phone checkbox sends.
                    // allowCheckedAll adds a select-all control, and setReadonly(false) keeps the
                    // boxes clickable.
                    new BooleanField(grid, Lang.as("选择"), "checkBoxName", 2).allowCheckedAll(true)
                            .setCustomValue(() -> dataOut.getString("SecurityCode_"))
                            .setReadonly(false);
                    new ItField(grid).setWidth(3);
                    DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                    col1.setWidth(8).setShortName("");
                    new StringField(grid, Lang.as("单位"), "Unit_", 3);
                    new StringField(grid, Lang.as("防伪码"), "SecurityCode_", 5);
                    // Adds the outer box code column under the same corporation-number check as
                    // the search field.
                    if ("212025".equals(getCorpNo())) {
                        new StringField(grid, Lang.as("外箱箱码"), "OutBoxCode_", 6);
                    }
                    new StringField(grid, Lang.as("仓别"), "CWCode_", 5);
                    AbstractField col5 = new StringField(grid, Lang.as("进货"), "ABNo_", 6);
                    // createText takes over cell rendering for this column. A non-empty receipt
                    // number becomes an anchor to its modify page, labelled number-line. An empty
                    // number prints an empty line, so the cell is blank rather than showing a
                    // link.
                    col5.createText((row, html) -> {
                        String abNo = row.getString("ABNo_");
                        if (!"".equals(abNo)) {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmTranAB.modify");
                            url.putParam("tbNo", abNo);
                            html.println("<a href=\"%s\">%s</a>", url.getUrl(), abNo + "-" + row.getString("ABIt_"));
                        } else {
                            html.println("");
                        }
                    });
                    AbstractField col6 = new StringField(grid, Lang.as("出货"), "BCNo_", 6);
                    col6.createText((row, html) -> {
                        String bcNo = row.getString("BCNo_");
                        if (!"".equals(bcNo)) {
                            // The target form name is built from the slice that Utils.copy takes
                            // from the number, as in the phone layout.
                            String tb = Utils.copy(bcNo, 1, 2);
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmTran%s.modify", tb);
                            url.putParam("tbNo", bcNo);
                            html.println("<a href=\"%s\">%s</a>", url.getUrl(), bcNo + "-" + row.getString("BCIt_"));
                        } else {
                            html.println("");
                        }
                    });
                    AbstractField col7 = new StringField(grid, Lang.as("退回"), "BGNo_", 6);
                    col7.createText((row, html) -> {
                        String bgNo = row.getString("BGNo_");
                        if (!"".equals(bgNo)) {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmTranBG.modify");
                            url.putParam("tbNo", bgNo);
                            html.println("<a href=\"%s\">%s</a>", url.getUrl(), bgNo + "-" + row.getString("BGIt_"));
                        } else {
                            html.println("");
                        }
                    });
                    AbstractField col8 = new StringField(grid, Lang.as("退货"), "AGNo_", 6);
                    col8.createText((row, html) -> {
                        String agNo = row.getString("AGNo_");
                        if (!"".equals(agNo)) {
                            // Builds the target page from a slice of the return number, the same
                            // way as the shipment column.
                            String tb = Utils.copy(agNo, 1, 2);
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmTran%s.modify", tb);
                            url.putParam("tbNo", agNo);
                            html.println("<a href=\"%s\">%s</a>", url.getUrl(), agNo + "-" + row.getString("AGIt_"));
                        } else {
                            html.println("");
                        }
                    });
                    AbstractField col10 = new StringField(grid, Lang.as("调拨"), "AHNo_", 6);
                    col10.createText((row, html) -> {
                        String ahNo = row.getString("AHNo_");
                        if (!"".equals(ahNo)) {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmTranAH.modify");
                            url.putParam("tbNo", ahNo);
                            html.println("<a href=\"%s\">%s</a>", url.getUrl(), ahNo + "-" + row.getString("AHIt_"));
                        } else {
                            html.println("");
                        }
                    });
                    AbstractField col12 = new StringField(grid, Lang.as("拆装"), "ALNo_", 6);
                    col12.createText((row, html) -> {
                        String alNo = row.getString("ALNo_");
                        if (!"".equals(alNo)) {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmTranAL.modify");
                            url.putParam("tbNo", alNo);
                            html.println("<a href=\"%s\">%s</a>", url.getUrl(), alNo + "-" + row.getString("ALIt_"));
                        } else {
                            html.println("");
                        }
                    });
                    AbstractField col11 = new StringField(grid, Lang.as("报损"), "BRNo_", 6);
                    col11.createText((row, html) -> {
                        String brNo = row.getString("BRNo_");
                        if (!"".equals(brNo)) {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmTranBR.modify");
                            url.putParam("tbNo", brNo);
                            html.println("<a href=\"%s\">%s</a>", url.getUrl(), brNo + "-" + row.getString("BRIt_"));
                        } else {
                            html.println("");
                        }
                    });
                    // Like the phone status field, the radio column maps Status_ to a label by its
                    // position in the array.
                    RadioField col9 = new RadioField(grid, Lang.as("状态"), "Status_", 3);
                    col9.add(new String[]{Lang.as("未使用"), Lang.as("在库"), Lang.as("出库"), Lang.as("已报废")});
                }

                // The export link is added only after a successful search. It carries the service
                // id and export key of the call just made, and exportExcel uses them to queue the
                // same query.
                UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                section2.addUrl().setName(Lang.as("导出到Excel")).setSite("FrmPartSecurity.exportExcel")
                        .putParam("service", svr.service())
                        .putParam("exportKey", svr.getExportKey());
            }
            // Shows a message left in the buffer, usually by deleteCode before its redirect. The
            // key is then reset to an empty string so the message appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export rather than rendering a page. The source route includes submit=true,
     * which satisfies the same condition execute checks before it runs its search. The last
     * argument names this method's own route.
     */
    public IPage exportExcel() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmPartSecurity?submit=true", "FrmPartSecurity",
                "FrmPartSecurity.exportExcel");
    }

    //打开页面
    public IPage appendHistory() {
        // Shows a form for registering one historical shipment security code and handles its own
        // post. Success clears both inputs so the next code can be entered, and failure keeps them
        // with the service message.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartSecurity?submit=true", Lang.as("商品防伪码登记"));
        header.setPageTitle(Lang.as("新增历史出货防伪码"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("在此新增历史出货防伪码"));

        // PartCode_ is read before the form exists so it can prefill the product field, for
        // example when the page is opened with a product code in the link.
        String partCode = this.getRequest().getParameter("PartCode_");

        UIFormVertical form1 = jspPage.createForm();
        UIFooter footer = jspPage.getFooter();
        // The save button and the Enter key both call submitForm with 'append'. The service call
        // below runs only when the request has a non-empty opera parameter, so simply opening the
        // page never saves anything.
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form1.getId()));
        // The keydown handler checks for key code 13, the Enter key, so pressing Enter in any
        // input of form1 submits it like the save button.
        jspPage.addScriptCode(html -> {
            // 支持在输入框中回车处理事件
            html.println("$('#%s input').on('keydown', function() {", form1.getId());
            html.println("    if(event.keyCode == 13) {");
            html.println("        submitForm('%s','append');", form1.getId());
            html.println("    }");
            html.println("});");
        });

        form1.setAction("FrmPartSecurity.appendHistory");
        AbstractField col1 = new StringField(form1, Lang.as("商品编号"), "PartCode_");
        col1.setRequired(true)
                .setPlaceholder(Lang.as("不能为空"))
                .setDialog(DialogConfig.showProductDialog()).setShowStar(true);
        col1.setValue(partCode);

        AbstractField col2 = new StringField(form1, Lang.as("防伪码"), "SecurityCode_");
        col2.setRequired(true)
                .setPlaceholder(Lang.as("不能为空")).setShowStar(true);

        // readAll fills the form from the request, so a failed save redisplays what the user
        // typed.
        form1.readAll();
        // Although the variable is named submit, the value comes from the opera parameter.
        String submit = this.getRequest().getParameter("opera");
        if (!Utils.isEmpty(submit)) {
            String securityCode = this.getRequest().getParameter("SecurityCode_");
            // Both values sent to the service come straight from request parameters rather than
            // from form1.current(). An empty product or code is passed through, and the result
            // depends on the service's checks.
            ServiceSign svr = PdmServices.SvrPartSecurity.appendHistory
                    .callLocal(this, DataRow.of(
                            "PartCode_", partCode, "SecurityCode_", securityCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
            } else {
                // Both fields are cleared only on success, and the next readAll-free render shows
                // empty inputs. On failure the typed values remain alongside the error message.
                form1.current().setValue(col1.getField(), "");
                form1.current().setValue(col2.getField(), "");
                jspPage.setMessage(Lang.as("添加成功！"));
            }
        }
        return jspPage;
    }

    //删除
    public IPage deleteCode() {
        // Deletes every checked code and returns to the main page. The outcome is passed through
        // the shared buffer, because a redirect cannot carry a page message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmPartSecurity")) {

            // getParameterValues returns every checked checkbox value. It returns null when none
            // were sent, and that case is treated like an empty array.
            String[] codes = this.getRequest().getParameterValues("checkBoxName");
            if (codes == null || codes.length == 0) {
                // With nothing selected, no service call is made and only a reminder is stored for
                // execute to show after the redirect.
                buff.setValue("msg", Lang.as("请选择要删除的记录"));
                return new RedirectPage(this, "FrmPartSecurity");
            }
            // Builds one dataset row per selected code. Three checked boxes send three rows, each
            // holding a single SecurityCode_.
            DataSet dataIn = new DataSet();
            for (String code : codes) {
                dataIn.append();
                dataIn.setValue("SecurityCode_", code);
            }
            ServiceSign svr = PdmServices.SvrPartSecurity.delete.callLocal(this, dataIn);

            // Stores either the success text or the service's own message. The result is reported
            // once for the whole batch, not per code.
            buff.setValue("msg", svr.isOk() ? Lang.as("删除成功") : svr.message());
        }
        // The redirect is created after the try block has closed the buffer holding the message.
        return new RedirectPage(this, "FrmPartSecurity");
    }

    //进出明细
    public IPage detail() {
        // Lists the documents that moved each security code. It uses a separate buffer key,
        // "FrmPartSecurity.detail", so its search values and messages do not mix with the main
        // page's.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartSecurity", Lang.as("商品防伪码登记"));
        header.setPageTitle(Lang.as("进出明细"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("进出明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartSecurity.detail")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmPartSecurity.detail");

            //搜索条件
            {
                DateField dateFrom = new DateField(search, Lang.as("起始日期"), "DateBegin_");
                dateFrom.setPlaceholder("yyyy-MM-dd");
                dateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
                dateFrom.setRequired(true);
                // The date defaults are placed in the search row before readAll, as on the main
                // page: from the first day of the month to today.
                search.current().setValue(dateFrom.getField(), new FastDate().toMonthBof());//默认值

                DateField dateTo = new DateField(search, Lang.as("截止日期"), "DateEnd_");
                dateTo.setPlaceholder("yyyy-MM-dd");
                dateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
                dateTo.setRequired(true);
                search.current().setValue(dateTo.getField(), new FastDate());//默认值

                new StringField(search, Lang.as("防伪码"), "SecurityCode_");
                new StringField(search, Lang.as("搜索条件"), "SearchText_");
                new StringField(search, Lang.as("品名"), "Desc_");
                new StringField(search, Lang.as("规格"), "Spec_");

                OptionField fdFinal = new OptionField(search, Lang.as("单据过账"), "Final_");
                fdFinal.put("true", Lang.as("已过账"));
                fdFinal.put("false", Lang.as("未过账"));
                // The posting filter starts as true, the option labelled 已过账.
                search.current().setValue(fdFinal.getField(), true);//默认值

                new StringField(search, Lang.as("单据编号"), "TBNo_");

                // Document types are two-letter codes. The empty key, shown first, is labelled as
                // all types.
                OptionField fdType = new OptionField(search, Lang.as("单据类型"), "TB_");
                fdType.put("", Lang.as("所有类型"));
                fdType.put("AB", Lang.as("采购进货"));
                fdType.put("BG", Lang.as("采购退回"));
                fdType.put("BC", Lang.as("销售出货"));
                fdType.put("AG", Lang.as("销售退货"));
                fdType.put("BE", Lang.as("零售出货"));
                fdType.put("AI", Lang.as("零售退货"));
                fdType.put("AH", Lang.as("库别调拨"));
                fdType.put("BR", Lang.as("库存报损"));
                fdType.put("AL", Lang.as("商品拆装"));

                OptionField fdStatus = new OptionField(search, Lang.as("状态查询"), "Status_");
                fdStatus.put("", Lang.as("所有状态"));
                fdStatus.put("0", Lang.as("未使用"));
                fdStatus.put("1", Lang.as("在库"));
                fdStatus.put("2", Lang.as("出库"));
                fdStatus.put("3", Lang.as("已报废"));

                // Read-only like the main page's field, so a warehouse is chosen only through the
                // part-stock dialog.
                StringField fdWHCode = new StringField(search,Lang.as("仓别"), "CWCode_");
                fdWHCode.setPlaceholder(Lang.as("请点击获取发货仓别")).setReadonly(true);
                fdWHCode.setDialog(DialogConfig.showPartStockDialog());

                // The query button posts submit=search, which makes the submit parameter non-empty
                // and triggers the service call below.
                new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            }

            search.readAll();

            String submit = this.getRequest().getParameter("submit");
            String pageNo = this.getRequest().getParameter("pageno");

            // Uses the same rule as execute: a non-empty submit or pageno runs the query, so
            // paging keeps the current filters.
            if ((submit != null && !"".equals(submit)) || (pageNo != null && !"".equals(pageNo))) {

                LocalService svr = new LocalService(this, PdmServices.SvrPartSecurity.detail.id());
                DataRow headIn = svr.dataIn().head();
                // Every search field, including Final_ and TB_, is copied into the service head
                // row.
                headIn.copyValues(search.current());

                if (!svr.exec()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();

                // Unlike the main list, this grid sits directly in the page content rather than in
                // a form, so the detail list has no selection or delete.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);

                DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setShortName("");

                StringField col2 = new StringField(grid, Lang.as("防伪码"), "SecurityCode_", 6);

                StringField col3 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);

                RadioField col4 = new RadioField(grid, Lang.as("状态"), "Status_", 4);
                col4.add(new String[]{Lang.as("未使用"), Lang.as("在库"), Lang.as("出库"), Lang.as("已报废")});
                // TBLinkField renders the document number together with its line number from It_.
                AbstractField col5 = new TBLinkField(grid, Lang.as("单据编号"), "TBNo_", "It_");

                StringField col6 = new StringField(grid, Lang.as("单据类型"), "TBName_", 4);

                DateField col7 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
                StringField col8 = new StringField(grid, Lang.as("往来对象"), "ObjName_", 4);
                StringField col9 = new StringField(grid, Lang.as("备注"), "Remark_", 8);

                // On phones the columns are regrouped into five lines: sequence with name, then
                // four pairs shown as small tables. Desktops keep the grid's default column
                // layout.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col1);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                }

                // The export link appears only after a successful query. It carries this query's
                // service and export key for exportDetailExcel.
                UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                section2.addUrl().setName(Lang.as("导出到Excel")).setSite("FrmPartSecurity.exportDetailExcel")
                        .putParam("service", svr.service())
                        .putParam("exportKey", svr.getExportKey());
            }
            // Shows and then clears any "msg" in this page's own buffer, so a message is shown
            // only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues the detail export. The source route includes submit=true, which detail requires
     * before it runs its query.
     */
    public IPage exportDetailExcel() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmPartSecurity.detail?submit=true", "FrmPartSecurity.detail",
                "FrmPartSecurity.exportDetailExcel");
    }

    /**
     * Defines no custom function codes and passes each one to callDefault.
     */
    @Override
    public String _call(String funcCode) throws Exception {

        return super.callDefault(funcCode);
    }
}
