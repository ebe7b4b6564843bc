/*
 * Web form for part assemblies: each is a header (code, name, remark, enabled flag) with material
 * lines (part code, usage, ship-with-order flag, remark). The form covers listing, creation,
 * editing, line add and delete, copying and Excel import, and every read or write goes through
 * `PdmServices.SvrPartAssembly`. `execute` lists assemblies, `appendHead` creates one and
 * redirects to `modify`, and the edit page posts its JSON to `saveData`. `selectPart` hands off to
 * the product selector, which returns the chosen codes to `appendBody`. Per-user `MemoryBuffer`s
 * named "FrmPartAssembly", "FrmPartAssembly.modify" and "SelectProduct_byPage.selectPart" share
 * state between requests: the assembly `code` and a one-shot `msg` shown after redirects.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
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
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.ImportFileEntity;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.excel.ImportExcelPage;
import site.diteng.common.admin.other.excel.ImportResult;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;

@Webform(module = "Pdm", name = "料品组件管理", group = MenuGroupEnum.日常操作)
@Permission("make.base.data")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FrmPartAssembly extends CustomForm implements IimportExcel {

    /**
     * Builds the list page: a search bar, then either phone cards or a desktop grid over the rows
     * returned by the search service.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加"), "FrmPartAssembly.appendHead");

        // 添加工具条内容
        UIToolbar toolBar = jspPage.getToolBar();
        // 帮助
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("料品组件用于管理成品或半成品的组成材料，可以用于BOM表材料清单的导入"));
        // 更多操作
        UISheetUrl section1 = new UISheetUrl(toolBar);
        section1.addUrl().setName(Lang.as("批次导入")).setSite("FrmPartAssembly.importExcel");

        // 缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartAssembly")) {
            // 查询栏
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);

            // 查询栏设计
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("search_text_"));
            // Both the date range and the status blocks use this display mode, so on phones they
            // start hidden and on desktop they become selectable.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            search.addBlock(style.getDateRange(Lang.as("日期"), "start_date_", "end_date_").required(true)).display(display);
            // Defaults cover the current month, from its first day to its last; they are set
            // before `readAll`, which fills the row from the request afterwards.
            search.dataRow().setValue("start_date_", new FastDate().toMonthBof());
            search.dataRow().setValue("end_date_", new FastDate().toMonthEof().toFastDate());

            // The status values are strings: "" means all, and "true"/"false" filter enabled or
            // disabled assemblies.
            search.addBlock(style.getString(Lang.as("状态"), "enable_")
                    .toMap("", Lang.as("全部"))
                    .toMap("true", Lang.as("启用"))
                    .toMap("false", Lang.as("停用"))
            ).display(display);

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit", "search");

            // The whole search row, with `search_text_`, both dates and `enable_`, is the
            // service's filter; a failure replaces the list with the error message.
            ServiceSign svr = PdmServices.SvrPartAssembly.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            // The message is shown once and then blanked in the buffer, so it does not come back
            // on the next refresh.
            var msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            if (this.isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.defaultStyle();
                {
                    var block = new VuiBlock310101(chunk);
                    block.slot0(chunkStyle.getIt());
                    // The lambda reads `code_` from `dataOut`'s current record each time it runs,
                    // so every card's link depends on the data set being positioned on that card's
                    // row.
                    block.slot2(chunkStyle.getOpera(() -> {
                        var url = new UrlRecord();
                        url.setSite("FrmPartAssembly.modify").putParam("code", dataOut.getString("code_"));
                        return url.getUrl();
                    }));
                }
                {
                    var block = new VuiBlock2101(chunk);
                    block.slot0(chunkStyle.getRowString(Lang.as("组件编号"), "code_"));
                    block.slot1(chunkStyle.getRowString(Lang.as("组件名称"), "name_"));
                }
                {
                    var block = new VuiBlock2101(chunk);
                    block.slot0(chunkStyle.getRowBoolean(Lang.as("状态"), "enable_")
                            .trueText(Lang.as("已启用"))
                            .falseText(Lang.as("已停用"))
                    );
                    block.slot1(chunkStyle.getRowString(Lang.as("备注"), "remark_"));
                }
                {
                    var block = new VuiBlock1101(chunk);
                    block.slot0(chunkStyle.getRowString(Lang.as("建档时间"), "create_time_"));
                }
            } else {
                // 表格显示
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, Lang.as("组件编号"), "code_", 4);
                new StringField(grid, Lang.as("组件名称"), "name_", 10);
                new BooleanField(grid, Lang.as("状态"), "enable_", 2).setBooleanText(Lang.as("已启用"), Lang.as("已停用"));
                new StringField(grid, Lang.as("备注"), "remark_", 6);
                new DateTimeField(grid, Lang.as("建档时间"), "create_time_", 5);
                // Each row's link opens the edit page for that row's `code_`.
                new OperaField(grid).setValue(Lang.as("内容")).createUrl((ds, url) ->
                        url.setSite("FrmPartAssembly.modify").putParam("code", ds.getString("code_")));
            }
        }
        return jspPage;
    }

    /**
     * Creates a header in one of two ways: the user fills the form and submits with opera=append,
     * or a `partCode` request parameter creates it straight away without the form.
     */
    public IPage appendHead() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("增加"));
        header.addLeftMenu("FrmPartAssembly", Lang.as("料品组件管理"));
        UIFooter footer = jspPage.getFooter();
        var partCode = getRequest().getParameter("partCode");

        // 缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartAssembly.appendHead")) {
            // 查询栏
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setSearchTitle(Lang.as("内容"));
            new StringField(search, Lang.as("组件代码"), "code_");
            new StringField(search, Lang.as("组件名称"), "name_").setRequired(true);
            new StringField(search, Lang.as("备注"), "remark_");
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", search.getId()));

            search.readAll();
            var submit = this.getRequest().getParameter("opera");
            // Any non-empty `partCode` triggers creation on a plain GET, even when no save was
            // submitted.
            if ("append".equals(submit) || Utils.isNotEmpty(partCode)) {
                var code = this.getRequest().getParameter("code_");
                var name = this.getRequest().getParameter("name_");
                var remark = this.getRequest().getParameter("remark_");

                // With a part code, the code is replaced by the part code and the name is built
                // from the part's stock record: desc "Bolt" and spec "M8" give "Bolt,M8", and an
                // empty spec gives "Bolt". The remark still comes from the request.
                if (Utils.isNotEmpty(partCode)) {
                    var svr2 = StockServices.TAppPartStock.download
                            .callLocal(this, DataRow.of("Code_", partCode));
                    // `isFail` is given `setMessage`, so the stock service's error is shown on
                    // this page before it returns.
                    if (svr2.isFail(jspPage::setMessage)) {
                        return jspPage;
                    }
                    var desc = svr2.dataOut().getString("Desc_");
                    var spec = svr2.dataOut().getString("Spec_");
                    code = partCode;
                    name = Utils.isEmpty(spec) ? desc : String.join(",", desc, spec);
                }
                ServiceSign svr = PdmServices.SvrPartAssembly.appendHead.callLocal(this,
                        DataRow.of("code_", code, "name_", name, "remark_", remark));
                if (svr.isFail()) {
                    return jspPage.setMessage(svr.message());
                }
                DataSet dataOut = svr.dataOut();
                // The redirect uses `code_` from the service's reply head rather than the
                // submitted value.
                return new RedirectPage(this, String.format("FrmPartAssembly.modify?code=%s", dataOut.head().getString("code_")));
            }
            return jspPage;
        }
    }

    /**
     * Edit page for one assembly: a header form, a help box with audit fields, and a grid of
     * material lines that has a hidden remark line under each row.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("修改"));
        header.addLeftMenu("FrmPartAssembly", Lang.as("料品组件管理"));
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolBar = jspPage.getToolBar();
        jspPage.addScriptFile("js/base/product/FrmPartAssembly.js");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmPartAssembly.modify")) {
            // The code is read through `getValue` with the modify buffer, and `appendBody` later
            // reads `code` from that same buffer; an empty code ends here with an error.
            String code = jspPage.getValue(buff, "code");
            if (Utils.isEmpty(code)) {
                return jspPage.setMessage(Lang.as("缓存出错，找不到要修改的组件编号"));
            }

            ServiceSign svr = PdmServices.SvrPartAssembly.download.callLocal(this, DataRow.of("code_", code));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            // An enabled assembly is locked: name, remark, usage, ship flag and line remarks
            // become read-only, delete links and part selection are left out, and a Change button
            // to `FrmAssemblyChange.appendHead` replaces Save.
            var enable = dataOut.head().getBoolean("enable_");
            {
                UISheetHelp section = new UISheetHelp(toolBar);
                section.addLine(String.format(Lang.as("建档人员：%s"), dataOut.head().getString("create_name_")));
                section.addLine(String.format(Lang.as("建档时间：%s"), dataOut.head().getString("create_time_")));
                section.addLine(String.format(Lang.as("更新人员：%s"), dataOut.head().getString("update_name_")));
                section.addLine(String.format(Lang.as("更新时间：%s"), dataOut.head().getString("update_time_")));
            }
            {
                UIFormHorizontal search = jspPage.createSearch(buff);
                search.setSearchTitle(Lang.as("内容"));
                search.setRecord(dataOut.head());
                new StringField(search, Lang.as("组件编码"), "code_").setReadonly(true);
                new StringField(search, Lang.as("组件名称"), "name_").setReadonly(enable);
                new StringField(search, Lang.as("备注"), "remark_").setReadonly(enable);
                new BooleanField(search, Lang.as("启用否"), "enable_");
                if (enable) {
                    ButtonField bt = new ButtonField(search.getButtons(), Lang.as("变更"), "status", "change");
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmAssemblyChange.appendHead");
                    url.putParam("code", code);
                    bt.setType("button").setOnclick(String.format("redirectPage(null,'%s')", url.getUrl()));
                } else {
                    ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
                    // Both save handlers post to `saveData`, which answers with a `ResultMessage`
                    // rather than a page.
                    if (getClient().isPhone()) {
                        bt0.setType("button").setOnclick("saveTran_phone('FrmPartAssembly.saveData',this)");
                    } else {
                        bt0.setType("button").setOnclick("saveTran('FrmPartAssembly.saveData',this)");
                    }
                }

                search.readAll();
            }
            {
                jspPage.addScriptFile("js/modifyDocument-7.js");
                // Starts the client auto-save with the user's interval; typing in a line's
                // `remark_` also fires the input event on the form's `remark_` field, so the
                // form's input handlers run too.
                jspPage.addScriptCode(html -> {
                    html.print("initTran('%s');", TranAutoSave.getSecond(this));

                    html.print("$('table [name=\"remark_\"]').on(\"input\", function() {");
                    html.print("$(\"form [name='remark_']\").trigger(\"input\");");
                    html.print("})");
                });

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                ItField itField = new ItField(grid);

                StringField col8 = new StringField(grid, Lang.as("料号"), "part_code_", 6);
                var col1 = new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
                col1.setDescField("desc_");
                col1.setSpecField("spec_");
                DoubleField col2 = new DoubleField(grid, Lang.as("用量"), "ass_num_");
                col2.setReadonly(enable);
                var col10 = new BooleanField(grid, Lang.as("随单发货"), "select_", 3);
                col10.setReadonly(enable);

                UserField col4 = new UserField(grid, Lang.as("建档人员"), "create_user_", "create_name_");
                DateTimeField col5 = new DateTimeField(grid, Lang.as("建档时间"), "create_time_", 4);
                UserField col6 = new UserField(grid, Lang.as("更新人员"), "update_user_", "update_name_");
                DateTimeField col7 = new DateTimeField(grid, Lang.as("更新时间"), "update_time_", 4);

                StringField col9;
                var opera2 = new OperaField(grid);
                {
                    // 备注显示
                    opera2.setField("opera2").setValue(Lang.as("备注"));
                    opera2.setName(Lang.as("备注")).setShortName("");
                    // Each row's remark link toggles element `tr<recNo>_1`, the second line of
                    // that record; the third record, for example, toggles tr3_1.
                    opera2.createUrl((record, url) ->
                            url.setSite(String.format("javascript:displaySwitchID('tr%d_1')",
                                    record.dataSet().recNo())));

                    AbstractGridLine line = grid.getLine(1);

                    new StringField(line, "", "_blank");
                    col9 = new StringField(line, Lang.as("备注"), "remark_", 2);
                    col9.setReadonly(enable);
                    // The remark cell spans the master line's field count plus one, so it
                    // stretches across the row below its record.
                    line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() + 1);
                }

                AbstractField col3 = null;
                if (!enable) {
                    // The delete link carries the assembly code and the line's part code, and
                    // shows a confirmation naming the part before it goes to `deleteBody`.
                    col3 = new OperaField(grid).setValue(Lang.as("删除")).createUrl((ds, url) -> {
                        String partCode = ds.getString("part_code_");
                        url.setSite("FrmPartAssembly.deleteBody").putParam("code", code).putParam("partCode", partCode)
                                .setHintMsg(String.format(Lang.as("您确定要删除商品编号 %s 的明细项吗?"), partCode));
                    });
                }
                if (!enable) {
                    footer.addButton(Lang.as("选择商品"), "FrmPartAssembly.selectPart");
                }

                UISheetUrl section = new UISheetUrl(toolBar);
                // Calls the client `copyAssembly` function with this code; the server side of
                // copying is `copyAssembly` below.
                section.addUrl().setSite("javascript:copyAssembly('%s')", code).setName(Lang.as("复制此组件为新料品组件"));

                var msg = buff.getString("msg");
                if (!Utils.isEmpty(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }

                // The phone layout regroups the columns into stacked lines; `col3` is null for
                // enabled assemblies, and `addItem` receives that null as is.
                if (this.isPhone()) {
                    if (col3 != null)
                        col3.setName("");
                    grid.addLine().addItem(itField, col1, col3);
                    grid.addLine().addItem(col2, col4).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                    grid.addLine().addItem(col9, col10).setTable(true);
                } else {
                    // On desktop a record's remark line is hidden when its `remark_` is the empty
                    // string.
                    grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("remark_"))));
                }
            }
            return jspPage;
        }
    }

    // 保存资料回数据库
    public IPage saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");

        // 原始资料
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // When the posted head has no `enable_` value, it is saved as false.
        if (!dataSet.head().hasValue("enable_")) {
            dataSet.head().setValue("enable_", false);
        }

        // 查询是否存在
        String code = dataSet.head().getString("code_");
        // Only an empty string is rejected here; the service is not called.
        if ("".equals(code)) {
            rm.setMessage(Lang.as("组件编码不能为空"));
            this.getResponse().getWriter().print(rm);
            return null;
        }

        // The stored assembly is loaded first and the posted data is laid over it, so fields and
        // lines the client did not send keep their stored values.
        ServiceSign svr = PdmServices.SvrPartAssembly.download.callLocal(this, DataRow.of("code_", code));
        if (svr.isFail()) {
            rm.setMessage(svr.message());
            this.getResponse().getWriter().print(rm);
            return null;
        }
        DataSet dataOut = svr.dataOut();

        dataOut.head().copyValues(dataSet.head());
        // Each posted line is matched on `part_code_` and copied onto the stored line. One unknown
        // part, say "X9" when only A1 and A2 exist, stops the whole save before the service runs
        // and reports X9.
        while (dataSet.fetch()) {
            // 获取料品代号
            if (dataOut.locate("part_code_", dataSet.getString("part_code_"))) {
                dataOut.copyRecord(dataSet.current());
            } else {
                rm.setMessage(String.format(Lang.as("找不到料号为 %s 的记录"), dataSet.getString("part_code_")));
                this.getResponse().getWriter().print(rm);
                return null;
            }
        }

        // 提交服务保存资料 // 更新表头、表身数据至数据库
        ServiceSign svr2 = PdmServices.SvrPartAssembly.modify.callLocal(this, dataOut);
        if (svr2.isOk()) {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
            // The data value "reload" is the result handed back to the client script.
            rm.setData("reload");
        } else {
            rm.setMessage(svr2.message());
        }
        this.getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Sets the selector's title, the page to go back to and the target to submit to; the buffer
     * closes before the redirect, so the selector reads these values.
     */
    public IPage selectPart() {
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "SelectProduct_byPage.selectPart")) {
            buff.setValue("selectTitle", Lang.as("选择商品"));
            buff.setValue("proirPage", "FrmPartAssembly.modify");
            buff.setValue("selectTarget", "FrmPartAssembly.appendBody");
        }
        return new RedirectPage(this, "SelectProduct_byPage.selectPart");
    }

    /**
     * Messages are written to the buffer of whichever page the redirect opens: the list when the
     * assembly code is missing, the selector when nothing was picked or the service failed, and
     * the modify page on success.
     */
    public IPage appendBody() {
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "SelectProduct_byPage.selectPart"); var buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmPartAssembly.class.getSimpleName() + ".modify"); var buff3 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmPartAssembly.class.getSimpleName())) {

            String[] partCodes = getRequest().getParameterValues("checkBoxName");
            String code = buff2.getString("code");            //组件编码

            if (Utils.isEmpty(code)) {
                buff3.setValue("msg", Lang.as("缓存出错，找不到要修改的组件编号"));
                return new RedirectPage(this, "FrmPartAssembly");
            }

            // The selector submits its ticked boxes as the repeated `checkBoxName` parameter; when
            // no box was ticked, the user goes back to the selector.
            if (Utils.isEmpty(partCodes)) {
                buff.setValue("msg", Lang.as("请先选择要增加的商品"));
                return new RedirectPage(this, "SelectProduct_byPage.selectPart");
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("code_", code);
            // Ticking A001 and A002 gives one head with `code_` and two body rows, each with one
            // `part_code_`.
            for (String partCode : partCodes) {
                dataIn.append().setValue("part_code_", partCode);
            }
            ServiceSign svr = PdmServices.SvrPartAssembly.appendBody.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "SelectProduct_byPage.selectPart");
            }
            buff2.setValue("msg", Lang.as("添加成功"));
            return new RedirectPage(this, String.format(FrmPartAssembly.class.getSimpleName() + ".modify?code=%s", code));
        }
    }

    /**
     * Removes one material line. The result or error is put in the modify buffer, and the user
     * returns to the edit page, with the code in the URL when it is known.
     */
    public IPage deleteBody() {
        try (var buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                FrmPartAssembly.class.getSimpleName() + ".modify")) {
            String code = getRequest().getParameter("code");
            if (Utils.isEmpty(code)) {
                buff.setValue("msg", Lang.as("组件编码不允许为空"));
                return new RedirectPage(this, FrmPartAssembly.class.getSimpleName() + ".modify");
            }

            String partCode = getRequest().getParameter("partCode");
            if (Utils.isEmpty(partCode)) {
                buff.setValue("msg", Lang.as("商品编号不允许为空"));
                return new RedirectPage(this, String.format("FrmPartAssembly.modify?code=%s", code));
            }

            ServiceSign svr = PdmServices.SvrPartAssembly.deleteBody.callLocal(this, DataRow.of("code_", code, "part_code_", partCode));

            // Both success and failure go back to the same edit page; only the message differs.
            buff.setValue("msg", svr.isFail() ? svr.message() : Lang.as("删除成功"));
            return new RedirectPage(this, String.format("FrmPartAssembly.modify?code=%s", code));
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    @Override
    public IPage importExcel() throws Exception {
        ImportExcelPage importPage = new ImportExcelPage(this);
        importPage.setMenuCode(this.getId());
        importPage.setFuncCode("importExcel");
        importPage.addColumn("code_", Lang.as("组件编码"));
        importPage.addColumn("name1_", Lang.as("组件品名*"));
        importPage.addColumn("name2_", Lang.as("组件规格"));
        importPage.addColumn("part_code_", Lang.as("材料料号*"));
        importPage.addColumn("desc_", Lang.as("材料品名"));
        importPage.addColumn("spec_", Lang.as("材料规格"));
        importPage.addColumn("ass_num_", Lang.as("用量*"));
        importPage.addColumn("remark_", Lang.as("备注"));
        return importPage.show();
    }

    @Override
    public void importBefore(IHandle handle) {
    }

    @Override
    public ImportResult importExecute(IHandle handle, DataRow headIn) {
        try {
            ServiceSign callLocal = PdmServices.SvrPartAssembly.importExcel.callLocal(handle, headIn);
            DataRow headOut = callLocal.getHeadOutElseThrow();
            return ImportResult.succeed(headOut.getInt("UID_"), Lang.as("导入成功"));
        } catch (Exception e) {
            return ImportResult.fail(e.getMessage());
        }
    }

    @Override
    public void importAfter(IHandle handle, DataSet importData, ImportFileEntity importFile, ResultMessage resultMessage) {

    }

    /**
     * Copies the assembly `copyCode` to the given `partCode`. On failure the user goes back to the
     * source assembly with the error; on success the new assembly opens, using the code from the
     * service's reply head.
     */
    public IPage copyAssembly() {
        var copyCode = this.getRequest().getParameter("copyCode");
        var partCode = this.getRequest().getParameter("partCode");
        try (var buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmPartAssembly.class.getSimpleName() + ".modify")) {
            var svr = PdmServices.SvrPartAssembly.copy.callLocal(this,
                    DataRow.of("code_", copyCode, "part_code_", partCode));
            if (svr.isFail()) {
                buff2.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmPartAssembly.modify").put("code", copyCode);
            }
            buff2.setValue("msg", Lang.as("复制成功"));
            return new RedirectPage(this, "FrmPartAssembly.modify").put("code", svr.dataOut().head().getString("code_"));
        }
    }
}
