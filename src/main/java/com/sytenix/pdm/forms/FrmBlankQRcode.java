/*
 * Web form for managing batches of blank item QR codes: listing the batches, adding a batch,
 * browsing the codes of one batch and exporting them to Excel. execute lists batches through the
 * SvrBlankQRcode search service, and each count cell links to detail with the batch lot number and
 * a status filter. appendBody sends a quantity and remark to the append service, writes the
 * outcome to a per-user MemoryBuffer keyed by the class simple name, then redirects to the list,
 * which shows that message once and clears it. detail and exportExcel share a second buffer keyed
 * "FrmBlankQRcode.detail" in the same way, so a failed export check comes back as a message on the
 * detail page.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.BlankQRcodeSite;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.PdmServices;

/**
 * Access needs the base.product.manage permission; prototype scope gives each lookup from the
 * Spring container its own form instance, so per-request state never leaks between users.
 */
@Webform(module = "Pdm", name = "料品空白二维码管理", group = MenuGroupEnum.选购菜单)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmBlankQRcode extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolBar = jspPage.getToolBar();

        // 列印 help
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("料品空白二维码管理"));

        // 打上 js 文件，用来弹出对话框
        jspPage.addScriptFile("js/pdm/FrmBlankQRcode.js");
        // Hidden dialog markup that the script above shows for adding a batch; its inputs carry
        // the ids total_num_ and remark_, and its button calls the client-side submitBody().
        jspPage.appendContent(html -> {
            // 对话框HTML
            html.print("<div id='appendBody' style='display: none;'>");
            html.print("<div>");
            html.print("数量：<input type='number' id='total_num_' name='total_num_'/>");
            html.print("</div>");
            html.print("<div>");
            html.print("备注：<input type='text' id='remark_' name='remark_'/>");
            html.print("</div>");
            html.print("<div style='margin: 0.5em;'>");
            html.print("<button onclick='submitBody()'>确认</button>");
            html.print("</div>");
            html.print("</div>");
        });

        //添加
        footer.addButton(Lang.as("增加"), "javascript:appendBody();");

        // This buffer key (user code plus "FrmBlankQRcode") is the same one appendBody writes its
        // result message to, which is how that message reaches this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmBlankQRcode.class.getSimpleName())) {
            DataRow dataRow = new DataRow();
            // Defaults before the request is read: at most 500 records, and the QR code site from
            // the corporate option, shown read-only in the search block.
            dataRow.setValue("maxRecord_", 500);
            dataRow.setValue("site_", BlankQRcodeSite.getSite(this));

            VuiForm form = new VuiForm(jspPage.getContent());
            form.buffer(buff);
            form.dataRow(dataRow);
            form.templateId(FrmBlankQRcode.class.getSimpleName() + "execute_search");
            form.action(FrmBlankQRcode.class.getSimpleName());
            form.strict(false);

            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString(Lang.as("二维码网址"), "site_").readonly(true),
                    "maxRecord_"));

            // Config must load and readAll must copy request and buffered values into dataRow
            // before the search call below, because the service receives dataRow itself as its
            // filter.
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");

            ServiceSign svr = PdmServices.SvrBlankQRcode.search.callLocal(this, dataRow);
            // On a failed search, the page carries only the service message and no grid.
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 渲染数据
            ItField itField = new ItField(grid);
            // 生成时间
            DateTimeField col1 = new DateTimeField(grid, Lang.as("生成时间"), "create_time_");
            // 总数量
            AbstractField col2 = new DoubleField(grid, Lang.as("总数量"), "total_num_", 4).createUrl((ds, url) -> {
                url.setSite("FrmBlankQRcode.detail");
                url.putParam("lotNo", dataOut.getString("lot_no_"));
                url.putParam("status", "");
            });
            // 已使用
            AbstractField col3 = new DoubleField(grid, Lang.as("已使用"), "used_num_", 4).createUrl((ds, url) -> {
                url.setSite("FrmBlankQRcode.detail");
                url.putParam("lotNo", dataOut.getString("lot_no_"));
                url.putParam("status", "-1");
            });
            // 未使用
            AbstractField col4 = new DoubleField(grid, Lang.as("未使用"), "unused_num_", 4).createUrl((ds, url) -> {
                url.setSite("FrmBlankQRcode.detail");
                url.putParam("lotNo", dataOut.getString("lot_no_"));
                url.putParam("status", "0");
            });
            // 备注
            StringField col5 = new StringField(grid, Lang.as("备注"), "remark_", 6);

            // On phones the six cells are regrouped into three table rows of two cells each; other
            // devices keep the grid's default layout.
            if (this.isPhone()) {
                grid.addLine().addItem(itField,col1).setTable(true);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4,col5).setTable(true);
            }

            // Show-once message: it is displayed, then overwritten with an empty string so a later
            // refresh does not repeat it.
            String msg = buff.getString("msg");
            if(Utils.isNotEmpty(msg)){
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }


        return jspPage;
    }

    /**
     * Takes totalNum and remark straight from the request as strings and passes them unchanged to
     * the append service; it renders nothing itself.
     */
    public IPage appendBody() {
        // 数量
        String totalNum = getRequest().getParameter("totalNum");
        // 备注
        String remark = getRequest().getParameter("remark");

        // 写入消息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmBlankQRcode.class.getSimpleName())) {
            ServiceSign svr = PdmServices.SvrBlankQRcode.appendBody.callLocal(this,
                    DataRow.of("total_num_", totalNum, "remark_", remark));
                // Either the service's failure text or a success notice goes into the list page's
                // buffer, so the redirect below shows the outcome there.
                buff.setValue("msg", svr.isFail() ? svr.message() : Lang.as("新增成功"));
            // The redirect is returned inside the try block, so the buffer holding the message is
            // closed only after the value has been set.
            return new RedirectPage(this, "FrmBlankQRcode");
        }
    }

    @SuppressWarnings({"SpellCheckingInspection"})
    public IPage detail() {
        // Lists the individual codes of a batch, with links to every document that moved each
        // code.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("详情"));
        header.addLeftMenu("FrmBlankQRcode", Lang.as("料品空白二维码管理"));

        UIToolbar toolBar = jspPage.getToolBar();

        // Separate buffer key from the list page; exportExcel writes its error message under this
        // same key.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmBlankQRcode.detail")) {

            // 查询栏位
            UIFormHorizontal search = jspPage.createSearch(buff);
            new StringField(search, Lang.as("二维码网址"), "site").setReadonly(true);
            // The site value is written into the search row before readAll, so it is present when
            // the row is sent to the service.
            search.current().setValue("site", BlankQRcodeSite.getSite(this));
            new StringField(search, Lang.as("批号"), "lotNo");
            // 状态
            new OptionField(search, Lang.as("状态"), "status")
                    .put("", Lang.as("全部"))
                    .put("-1", Lang.as("已使用"))
                    .put("0", Lang.as("未使用"));
            new ButtonField(search.getButtons(), Lang.as("查询"), "search", "submit");
            // readAll fills search.current() from the request (site, lotNo, status), and that row
            // is the filter for searchByLotNo.
            search.readAll();

            ServiceSign svr = PdmServices.SvrPartSecurity.searchByLotNo.callLocal(this, search.current());
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 渲染
            ItField itField = new ItField(grid);
            // 批号
            StringField col1 = new StringField(grid, Lang.as("批号"), "LotNo_", 4);
            // 品名
            DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            // 库存单位
            StringField col3 = new StringField(grid, Lang.as("单位"), "Unit_", 2);
            // 防伪码
            StringField col4 = new StringField(grid, Lang.as("防伪码"), "SecurityCode_", 4);
            // 仓位
            StringField col5 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
            // 进货
            AbstractField col6 = new StringField(grid, Lang.as("进货"), "ABNo_", 6);
            // Each document column follows the same rule: an empty number prints an empty cell;
            // otherwise it links to that document's modify page with tbNo, labelled number-line,
            // for example "X-3" when the line item is 3.
            col6.createText((dataRow0, html) -> {
                String abNo = dataRow0.getString("ABNo_");
                if (!"".equals(abNo)) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranAB.modify");
                    url.putParam("tbNo", abNo);
                    html.println("<a href=\"%s\">%s</a>", url.getUrl(), abNo + "-" + dataRow0.getString("ABIt_"));
                } else {
                    html.println("");
                }
            });
            // 出货
            AbstractField col7 = new StringField(grid, Lang.as("出货"), "BCNo_", 6);
            col7.createText((dataRow0, html) -> {
                String bcNo = dataRow0.getString("BCNo_");
                if (!"".equals(bcNo)) {
                    // Two characters from the start of the number (Utils.copy counts from 1)
                    // choose the target form, so a number that begins with "BE" would open
                    // TFrmTranBE.modify; that is why the shipment column builds its site name from
                    // a pattern.
                    String tb = Utils.copy(bcNo, 1, 2);
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTran%s.modify", tb);
                    url.putParam("tbNo", bcNo);
                    html.println("<a href=\"%s\">%s</a>", url.getUrl(), bcNo + "-" + dataRow0.getString("BCIt_"));
                } else {
                    html.println("");
                }
            });
            // 退回
            AbstractField col8 = new StringField(grid, Lang.as("退回"), "BGNo_", 6);
            col8.createText((dataRow0, html) -> {
                String bgNo = dataRow0.getString("BGNo_");
                if (!"".equals(bgNo)) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranBG.modify");
                    url.putParam("tbNo", bgNo);
                    html.println("<a href=\"%s\">%s</a>", url.getUrl(), bgNo + "-" + dataRow0.getString("BGIt_"));
                } else {
                    html.println("");
                }
            });
            // 退货
            AbstractField col9 = new StringField(grid, Lang.as("退货"), "AGNo_", 6);
            col9.createText((dataRow0, html) -> {
                String agNo = dataRow0.getString("AGNo_");
                if (!"".equals(agNo)) {
                    // Same prefix rule as the shipment column: the first two characters of the
                    // return number pick the TFrmTran form to open.
                    String tb = Utils.copy(agNo, 1, 2);
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTran%s.modify", tb);
                    url.putParam("tbNo", agNo);
                    html.println("<a href=\"%s\">%s</a>", url.getUrl(), agNo + "-" + dataRow0.getString("AGIt_"));
                } else {
                    html.println("");
                }
            });
            // 调拨
            AbstractField col10 = new StringField(grid, Lang.as("调拨"), "AHNo_", 6);
            col10.createText((dataRow0, html) -> {
                String ahNo = dataRow0.getString("AHNo_");
                if (!"".equals(ahNo)) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranAH.modify");
                    url.putParam("tbNo", ahNo);
                    html.println("<a href=\"%s\">%s</a>", url.getUrl(), ahNo + "-" + dataRow0.getString("AHIt_"));
                } else {
                    html.println("");
                }
            });
            // 拆装
            AbstractField col12 = new StringField(grid, Lang.as("拆装"), "ALNo_", 6);
            col12.createText((dataRow0, html) -> {
                String alNo = dataRow0.getString("ALNo_");
                if (!"".equals(alNo)) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranAL.modify");
                    url.putParam("tbNo", alNo);
                    html.println("<a href=\"%s\">%s</a>", url.getUrl(), alNo + "-" + dataRow0.getString("ALIt_"));
                } else {
                    html.println("");
                }
            });
            // 报损
            AbstractField col11 = new StringField(grid, Lang.as("报损"), "BRNo_", 6);
            col11.createText((dataRow0, html) -> {
                String brNo = dataRow0.getString("BRNo_");
                if (!"".equals(brNo)) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranBR.modify");
                    url.putParam("tbNo", brNo);
                    html.println("<a href=\"%s\">%s</a>", url.getUrl(), brNo + "-" + dataRow0.getString("BRIt_"));
                } else {
                    html.println("");
                }
            });
            // 状态
            RadioField col13 = new RadioField(grid, Lang.as("状态"), "Status_", 3);
            // Labels for Status_ are given in this order: unused, in stock, out of stock,
            // scrapped.
            col13.add(Lang.as("未使用"), Lang.as("在库"), Lang.as("出库"), Lang.as("已报废"));

            UISheetExportUrl section = new UISheetExportUrl(toolBar);
            // The export link carries the id and export key of the search that was just run, so
            // the export can reproduce the rows shown here.
            section.addUrl().setName(Lang.as("导出Excel")).setSite("FrmBlankQRcode.exportExcel").putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // The phone layout puts the ItField, lot number and description on one line, then
            // pairs the remaining columns into table rows and gives the status a line of its own.
            if (isPhone()) {
                grid.addLine().addItem(itField,col1,col2);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5,col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
                grid.addLine().addItem(col11, col12).setTable(true);
                grid.addLine().addItem(col13);
            }

            // Show-once message for this page, normally the empty-site notice left by exportExcel.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Exports only when a QR code site is configured, since the exported rows depend on it.
     */
    public IPage exportExcel() throws WorkingException {
        // 二维码网址
        String site = BlankQRcodeSite.getSite(this);
        // 请输入二维码Site地址
        if (Utils.isEmpty(site)) {
            // With no site set, the notice is written to the detail page's buffer and the user is
            // sent back there instead of receiving a file.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "FrmBlankQRcode.detail")) {
                buff.setValue("msg", Lang.as("料品空白二维码跳转网址为空，请先去系统参数设置"));
                return new RedirectPage(this, "FrmBlankQRcode.detail");
                
            }
        }
        // The export is queued with an isExport header and points at the detail listing as its
        // source and this method as the export entry.
        return new ExportExcelQueue(this)
                .headIn("isExport", true).export("FrmBlankQRcode.detail", "FrmBlankQRcode.exportExcel");
    }

    /**
     * Every function id is passed to the base class's default dispatch; the form adds no custom
     * routing.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
