/*
 * Runs the screens and JSON actions for assembly change documents, which change a component's bill
 * of materials. execute lists documents. appendStep1 picks a component, and appendHead creates a
 * document for it. modify shows a document's head and lines and applies status buttons. Lines are
 * added through importMeterial (with replaceStep1 for replacements) or selectProduct, then saved
 * by appendMeterial or appendBody; saveData and deleteBody answer in-page JSON calls, while check
 * and showFlowRecord cover sign-off. The steps run as separate requests and share state only
 * through per-user MemoryBuffer entries named after pages, which carry tbNo, one-shot "msg" texts
 * and the material picked for a replacement.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.make.entity.ECNChangeBEntity;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBNoFieldNew;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;

/**
 * The Permission code is the same one execute checks through PassportRecord to decide whether to
 * offer the add button. Prototype scope makes Spring build a new instance each time the bean is
 * requested, so per-request state is not shared between users.
 */
@Webform(module = "Pdm", name = "料品组件变更单", group = MenuGroupEnum.其它工具)
@Permission("make.base.data")
@Component
@Scope("prototype")
public class FrmAssemblyChange extends CustomForm {

    /**
     * Builds the document list: a search form filled from request and buffer drives
     * SvrAssemblyChange.search, and the rows are shown as chunks on phones or as a grid elsewhere.
     * On a failed search it returns the page with only the service message.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("料品组件变更单"));

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("维护料品组件变更单，对料品组件材料清单进行变更处理"));

        UIFooter footer = jspPage.getFooter();
        // The add button leads to appendStep1, the first page of the create flow, and appears only
        // when the user's passport for make.base.data allows append.
        PassportRecord ps = new PassportRecord(this, "make.base.data");
        if (ps.isAppend())
            footer.addButton(Lang.as("增加"), "FrmAssemblyChange.appendStep1");

        jspPage.addCssFile("css/FrmMyWorkFlow.css");
        jspPage.addScriptCode(html -> html.print("trCheck();"));

        // The buffer name "FrmAssemblyChange" is also the one appendHead writes its failure "msg"
        // to, so that message surfaces at the bottom of this method after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAssemblyChange")) {

            // dataRow carries the starting values for the search: this month's date range, the
            // status filter value and a 500-row cap. readAll below reads the request into it, so a
            // submitted search takes their place.
            DataRow dataRow = new DataRow();
            // 默认查询本月
            dataRow.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            dataRow.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            dataRow.setValue("status_", "-2");
            dataRow.setValue("MaxRecord_", 500);
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.action(FrmAssemblyChange.class.getSimpleName());
            //默认隐藏
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(FrmAssemblyChange.class.getSimpleName() + "_execute_search");
            // Off the phone, the extra criteria use the "shown on choice" display mode and a
            // separate PC template id; on the phone they keep the hidden-by-default mode and the
            // phone template.
            if (!isPhone()) {
                //选择显示
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(FrmAssemblyChange.class.getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = search.defaultStyle();
            // One text box plus the MaxRecord_ cap; the record cap travels with the search row to
            // the service.
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            search.addBlock(style.getString(Lang.as("单据编号"), "tb_no_")).display(display);
            search.addBlock(style.getDateRange(Lang.as("单据日期"), "TBDate_From", "TBDate_To")
                    .required(true).placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")).display(display);

            FormStringField fdStatus = style.getString(Lang.as("单据状态"), "status_");
            // The status drop-down gets its choices from TBStatusEnum.statusMap, so the values
            // posted for status_ are that map's keys.
            fdStatus.toMap(TBStatusEnum.statusMap);
            search.addBlock(fdStatus).display(display);

            search.loadConfig(this);
            // strict(false) is set before readAll so the form can take a data row holding fields
            // that have no block, such as those the service or buffer adds.
            search.strict(false);
            search.readAll(getRequest(), "submit");

            // The whole search row, including dates, status, text and MaxRecord_, is the service
            // input.
            ServiceSign svr = PdmServices.SvrAssemblyChange.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // Kept final because the URL lambdas below capture it and read its current row while
            // the chunk or grid renders.
            final DataSet dataOut = svr.dataOut();

            //手机版使用
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                // The document number links to modify with tbNo taken from the row being rendered;
                // modify reads that parameter through its own buffer.
                block1.slot1(chunkStyle2.getTBNo(dataOut, "", "tb_no_", "status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmAssemblyChange.modify");
                    url.putParam("tbNo", dataOut.getString("tb_no_"));
                    return url.getUrl();
                }));

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                // An empty part_code_ yields an empty cell; otherwise the part code links to
                // PartInfo in a new tab, followed by the description and spec. All three parts go
                // through encodeHtml because they are placed in raw HTML.
                block5.slot0(chunkStyle2.getCustomString("", "part_code_", () -> {
                    if (Utils.isEmpty(dataOut.getString("part_code_"))) {
                        return "";
                    }
                    String desc = dataOut.getString("Desc_");
                    String spec = dataOut.getString("Spec_");
                    UrlRecord url = new UrlRecord();
                    url.setSite("PartInfo");
                    url.putParam("code", dataOut.getString("part_code_"));
                    url.setTarget("_blank");
                    return String.format("<a href=\"%s\" target=\"_blank\">%s</a> %s", encodeHtml(url.getUrl()),
                            encodeHtml(desc), encodeHtml(spec));
                }));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("变更日期"), "tb_date_"));
                block2.slot1(chunkStyle.getRowString(Lang.as("组件编号"), "src_code_"));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowString(Lang.as("备注"), "remark_"));
            } else {
                // The PC grid sits in a form with id form2, so page scripts can address it.
                UIForm form = new UIForm(jspPage.getContent());
                form.setId("form2");
                DataGrid grid = new DataGrid(form);
                grid.setDataSet(dataOut);

                new ItField(grid);

                // 单号
                AbstractField col1 = new TBNoFieldNew(grid, Lang.as("变更单号"), "tb_no_", "status_");
                // Each document number opens modify for that row's tb_no_.
                col1.createUrl((record, url) -> {
                    url.setSite("FrmAssemblyChange.modify");
                    url.putParam("tbNo", dataOut.getString("tb_no_"));
                });

                // 日期
                new DateField(grid, Lang.as("变更日期"), "tb_date_");

                // 组件编号
                new StringField(grid, Lang.as("组件编号"), "src_code_", 6);
                // 组件名称
                new DescSpecField(grid, Lang.as("组件名称"), "src_code_").setDescField("srcCodeName");
                // 备注
                new StringField(grid, Lang.as("备注"), "remark_", 10);

                AbstractGridLine line1 = grid.getLine(1);
                // 空白列
                new StringField(line1, "", "blank");
                // 签核进度
                new StringField(line1, Lang.as("签核进度"), "CheckRecord", 2)
                        .setReadonly(true);

                // Before each line is written, the callback hides it when its row's CheckRecord is
                // empty, so documents without sign-off progress show no extra row.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("CheckRecord"))));

                // The progress cell spans as many columns as the master line has fields; for the
                // six columns created above, the colspan would be 6.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }

            // "msg" is a one-shot text: it is shown once and then cleared in the buffer, so a
            // refresh does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows one document and handles its head buttons. It loads the document to pick the revoke
     * button, applies a clicked button, reloads so the page shows the stored status, and then
     * makes buttons, grid columns and footer actions depend on that status.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmAssemblyChange", Lang.as("料品组件变更单"));
        header.setPageTitle(Lang.as("内容"));

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("维护料品组件变更单内容"));

        // The buffer name "FrmAssemblyChange.modify" is shared with deleteBody and saveData, which
        // read tbNo from it, and with check, appendBody and appendMeterial, which leave "msg" for
        // this page.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmAssemblyChange.modify");

        try (buff) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without a tbNo from request or buffer there is nothing to load, so the page returns
            // with only an error message.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的变更单号！"));
                return jspPage;
            }

            // This first download serves only to read status_ for the revoke button; the page
            // content comes from the second download further down.
            ServiceSign svr = PdmServices.SvrAssemblyChange.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            UIFormHorizontal search = jspPage.createSearch(buff);
            jspPage.setSearchWaitingId(search.getId());
            search.setAction("FrmAssemblyChange.modify");
            search.setCssClass("modify");
            search.setId("search");
            search.setSearchTitle(Lang.as("单据内容"));

            // 单号、日期
            new StringField(search, Lang.as("变更单号"), "tb_no_").setReadonly(true);
            new DateField(search, Lang.as("单据日期"), "tb_date_").setReadonly(true);

            // 隐藏框
            new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
            new StringField(search, Lang.as("单别"), "TB_").setHidden(true);

            // 组件信息
            new StringField(search, Lang.as("组件编号"), "src_code_").setReadonly(true);
            new StringField(search, Lang.as("组件名称"), "srcCodeName").setReadonly(true);
            // 管理编号
            new StringField(search, Lang.as("管理编号"), "manage_no_");

            // 备注
            new StringField(search, Lang.as("备注"), "remark_");

            new UserField(search, Lang.as("更新人员"), "update_user_", "update_name_")
                    .setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "create_user_", "create_name_")
                    .setReadonly(true);

            // 保存
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            // Save is a plain button, so it does not submit the form; the script saveTran posts
            // the page data to saveData and gets JSON back.
            bt0.setType("button").setOnclick("saveTran('FrmAssemblyChange.saveData',this)");
            // 生效
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status",
                    TBStatusEnum.已生效.ordinal() + "");
            bt1.setOnclick("updateStatus()");
            // 作废
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status",
                    TBStatusEnum.已作废.ordinal() + "");
            // Void runs the cancelAlter script on the client instead of submitting the form
            // directly.
            bt2.setType("button").setOnclick("cancelAlter(this)");
            // 送签、撤销
            ButtonField bt3;
            // When the document is already sent for sign-off, revoke carries that status ordinal
            // and is handled by updateFlowHB below; otherwise it carries the not-effective ordinal
            // and goes through update_status like the other buttons.
            if (dataOut.head().getInt("status_") == TBStatusEnum.已送签.ordinal()) {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status",
                        TBStatusEnum.已送签.ordinal() + "");
                bt3.setOnclick("updateStatus()");
                bt3.setCSSClass_phone("revoke");
            } else {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status",
                        TBStatusEnum.未生效.ordinal() + "");
            }
            bt3.setCSSClass_phone("revoke");

            // 执行修改
            ButtonField submit = search.readAll();
            if (submit != null) {
                // The clicked button's data is a TBStatusEnum ordinal as text, set when the
                // buttons were built above.
                int updateStatus = Integer.parseInt(submit.getData());
                if (updateStatus == TBStatusEnum.已送签.ordinal()) {
                    // The sent-for-sign-off value only comes from the revoke button in its sent
                    // state, so this branch withdraws the sign-off.
                    ServiceSign svr2 = PdmServices.SvrAssemblyChange.updateFlowHB.callLocal(this,
                            DataRow.of("tb_no_", tbNo));
                    if (svr2.isFail()) {
                        jspPage.setMessage(
                                String.format(Lang.as("单据%s失败，原因%s"), submit.getName(), svr2.message()));
                    } else {
                        jspPage.setMessage(String.format(Lang.as("单据%s成功"), submit.getName()));
                        // This value is set on the first download, which the reload below
                        // replaces; the page then shows the status the service stores.
                        dataOut.head().setValue("Status_", 0);
                    }
                } else {
                    ServiceSign svr2 = PdmServices.SvrAssemblyChange.update_status.callLocal(this,
                            DataRow.of("status_", updateStatus, "tb_no_", tbNo));
                    if (svr2.isFail()) {
                        jspPage.setMessage(
                                String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.message()));
                    } else {
                        // A WorkFlow_ value in the reply is treated as the document being sent for
                        // sign-off. The message is kept in the buffer and the browser is
                        // redirected, so the new page shows the sign-off state and the message
                        // appears once.
                        if (svr2.dataOut().head().hasValue("WorkFlow_")) {
                            buff.setValue("msg", Lang.as("单据送签成功！"));
                            return new RedirectPage(this, "FrmAssemblyChange.modify").put("tbNo", tbNo);
                        } else {
                            jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                            dataOut.head().setValue("status_", updateStatus);
                        }
                    }
                }
            }

            // 重新读表格，防止状态丢失
            ServiceSign svr3 = PdmServices.SvrAssemblyChange.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr3.isFail()) {
                jspPage.setMessage(svr3.dataOut().message());
                return jspPage;
            } else {
                dataOut = svr3.dataOut();
            }
            search.setRecord(dataOut.head());

            int status = dataOut.head().getInt("status_");
            // Status_ takes its value from status_ of the reloaded head, and TB_ is always the UP
            // type name.
            search.current().setValue("Status_", status);
            search.current().setValue("TB_", TBType.UP.name());

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptCode(html -> {
                // page_main gets the stored status at load; initTran gets the auto-save interval
                // from the user's TranAutoSave option.
                html.println("page_main(%s);", status);
                html.println("initTran('%s');",
                        TranAutoSave.getSecond(this));
            });

            // Generated script: any status other than 0 makes inputs read-only and disables
            // selects and checkboxes. At status 0 it goes through the grid rows (rows without th
            // cells) and locks usage, ship-with-order and remark in rows whose hidden opera_type_
            // is 0.
            jspPage.addScriptFunction(html -> {
                html.println("function page_main(status) {");
                html.println("    if (status != 0) {");
                html.println("        $(\"form input\").attr(\"readonly\", true);");
                html.println("        $(\"form select\").attr(\"disabled\", true);");
                html.println("        $(\"[type='checkbox']\").attr(\"disabled\", true);");
                html.println("        $(\"content form:first-of-type span img\").remove();");
                html.println("    } else {");
                html.println("        $.each($(\".dbgrid tr\"), function() {");
                html.println("            if ($(this).find(\"th\").length == 0) {");
                html.println("                var row = new GridRow(this);");
                html.println("                if (row.get(\"opera_type_\") == 0) {");
                html.println(
                        "                    row.getCell(\"ass_num_\").find(\"input\").attr(\"readonly\", \"readonly\");");
                html.println(
                        "                    row.getCell(\"select_\").find(\"input\").attr(\"disabled\", \"disabled\");");
                html.println(
                        "                    row.getCell(\"remark_\").find(\"input\").attr(\"readonly\", \"readonly\");");
                html.println("                }");
                html.println("            }");
                html.println("        });");
                html.println("    }");
                html.println("}");
            });

            // 签核备注对话框html
            jspPage.appendContent(html -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                html.println("placeholder='在此输入签核备注' />");
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmAssemblyChange.check\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            // 流程提示
            UICustomPage acpage = DitengCommon.workFlowAltert(jspPage, buff);
            if (acpage != null)
                return acpage;

            // Not effective keeps save, effective and void and drops revoke. Every other status
            // drops those three, and voided also drops revoke. So an effective or sent document
            // shows only revoke. The button press above was already handled with the earlier
            // status.
            if (status == TBStatusEnum.未生效.ordinal()) {
                // 删除撤销按钮
                search.getButtons().remove(bt3);
            } else {
                // 非未生效状态存在更新，表格处理为只读，删除保存、生效、作废按钮
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == TBStatusEnum.已作废.ordinal()) {
                    // 已作废状态，删除撤销按钮
                    search.getButtons().remove(bt3);
                }
            }

            // This form wraps the grid and carries the hidden fields isAgree, flowRemark, flowIt
            // and flowTBNo, which check reads through the modify buffer when a sign-off is
            // submitted.
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmAssemblyChange.deleteBody");
            acform.addHidden("isAgree", "");
            acform.addHidden("flowRemark", "");
            acform.addHidden("flowIt", "");
            acform.addHidden("flowTBNo", "");
            // 表格信息
            DataGrid grid = jspPage.createGrid(acform, dataOut);
            // A page size of 10000 keeps the document's lines on one page, so the client script
            // sees the rows it saves or locks.
            grid.getPages().setPageSize(10000);

            StringField it = new StringField(grid, Lang.as("序"), "it_", 2);
            it.setAlign("center");
            it.setShortName("");

            // A width-0 column puts the raw opera_type_ value in each row, where page_main's
            // row.get("opera_type_") reads it.
            new StringField(grid, "opera_type_", "opera_type_", 0);
            // 操作类型
            StringField col0 = new StringField(grid, Lang.as("操作类型"), "opera_type", 5);
            col0.setAlign("center");
            // Shows the enum constant's name for the row's opera_type_, not the stored number.
            col0.createText((record, html) -> {
                ECNChangeBEntity.OperaTypeEnum operType = record.getEnum("opera_type_", ECNChangeBEntity.OperaTypeEnum.class);
                html.print(operType.name());
            });

            StringField col9 = new StringField(grid, Lang.as("商品编号"), "part_code_", 6);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
            col1.setShortName("");

            // 用量
            DoubleField col3 = new DoubleField(grid, Lang.as("用量"), "ass_num_", 2);
            // Usage, ship-with-order and remark can be edited only while the document is not
            // effective; page_main locks them further for rows with opera_type_ 0.
            col3.setReadonly(status != TBStatusEnum.未生效.ordinal());

            // 随单发货
            BooleanField col10 = new BooleanField(grid, Lang.as("随单发货"), "select_", 3);
            col10.setReadonly(status != TBStatusEnum.未生效.ordinal());

            // 备注
            StringField col8 = new StringField(grid, Lang.as("备注"), "remark_", 8);
            col8.setReadonly(status != TBStatusEnum.未生效.ordinal());

            // 删除按钮
            OperaField fdDelete = null;
            // Delete is offered only for not-effective documents; fdDelete stays null otherwise,
            // and the phone layout then gets a null item.
            if (status == TBStatusEnum.未生效.ordinal()) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete");
                fdDelete.setValue(Lang.as("删除"));
                fdDelete.setShortName("");
                fdDelete.createUrl((r, url) -> {
                    // Rows holding original data get no delete link.
                    if (r.getEnum("opera_type_", ECNChangeBEntity.OperaTypeEnum.class) == ECNChangeBEntity.OperaTypeEnum.原始数据) {
                        return;
                    }
                    // For it_ 3 and status s the link becomes
                    // javascript:deleteAlter('FrmAssemblyChange.deleteBody',3,'',()=>page_main(s)),
                    // so page_main runs again after the delete with the same status.
                    String str = String.format("%s,'',()=>page_main(%s)", r.getInt("it_"), status);
                    url.setSite(String.format("javascript:deleteAlter('FrmAssemblyChange.deleteBody',%s)", str));
                });
            }

            // On phones the fields are regrouped into three lines: sequence, name and delete; then
            // usage with ship-with-order; then remark with part code.
            if (getClient().isPhone()) {
                AbstractGridLine line1 = grid.addLine();
                line1.addItem(it, col1, fdDelete);
                AbstractGridLine line2 = grid.addLine();
                line2.addItem(col3, col10).setTable(true);
                AbstractGridLine line3 = grid.addLine();
                line3.addItem(col8, col9).setTable(true);
            }

            // 底栏按钮
            UIFooter footer = jspPage.getFooter();
            // Line-adding actions exist only while the document is not effective. Data change,
            // delete and replace go to importMeterial with the component code; add goes to
            // selectProduct.
            if (status == TBStatusEnum.未生效.ordinal()) {
                UrlRecord url = new UrlRecord();
                url.setSite("FrmAssemblyChange.importMeterial");
                url.putParam("code", dataOut.head().getString("src_code_"));
                url.putParam("tbNo", tbNo);
                url.putParam("operaType", String.valueOf(ECNChangeBEntity.OperaTypeEnum.数据变更.ordinal()));
                footer.addButton(Lang.as("数据变更"), url.getUrl());
                footer.addButton(Lang.as("新增材料"), String.format("FrmAssemblyChange.selectProduct?tbNo=%s&operaType=%s", tbNo,
                        ECNChangeBEntity.OperaTypeEnum.新增材料.ordinal()));
                // The same UrlRecord is reused, and each button's URL is taken right after
                // operaType is set again, so each button carries its own operation type.
                url.putParam("operaType", String.valueOf(ECNChangeBEntity.OperaTypeEnum.删除材料.ordinal()));
                footer.addButton(Lang.as("删除材料"), url.getUrl());
                url.putParam("operaType", String.valueOf(ECNChangeBEntity.OperaTypeEnum.替换材料.ordinal()));
                footer.addButton(Lang.as("替换材料"), url.getUrl());
            }

            // 流程信息
            if (status == TBStatusEnum.已送签.ordinal()) {
                UISheetUrl section2 = new UISheetUrl(toolBar);
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                String flowIt = this.getRequest().getParameter("flowIt");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acform,
                        "FrmAssemblyChange.check");
                section2.addUrl().setName(Lang.as("查看签核记录"))
                        .setSite(String.format(
                                "javascript:showIFrameDialog('料品组件变更单签核记录','FrmAssemblyChange.showFlowRecord?TBNo=%s')",
                                tbNo));
            }

            // One-shot message left by check, appendBody or appendMeterial, or by the redirect
            // above, cleared after being shown.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    // 第一步
    public IPage appendStep1() {
        // First step of creating a document: searches components in a date range through
        // SvrPartAssembly.search, and each row's choose link calls appendHead with the component
        // code_.
        UICustomPage jspPage = new UICustomPage(this);
        // 头区
        jspPage.addCssFile("css/FrmNewSearch.css");
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmAssemblyChange", Lang.as("料品组件变更单"));
        header.setPageTitle(Lang.as("选择产品"));

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("选择已有的料品组件，登记料品组件变更单"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmAssemblyChange.appendStep1")) {
            DataRow dataRow = new DataRow();
            dataRow.setValue("MaxRecord_", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            // The date range starts as the current month; readAll below reads request and buffer
            // on top of it.
            search.dataRow().setValue("start_date_", new FastDate().toMonthBof());
            search.dataRow().setValue("end_date_", new FastDate().toMonthEof().toFastDate());
            search.action("FrmAssemblyChange.appendStep1");
            search.strict(false);
            search.templateId(this.getClass().getSimpleName() + "appendStep1_search");

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getDateRange(Lang.as("日期"), "start_date_", "end_date_").required(true));
            // display(0) passes the first display mode by number, as the ordinal values do in
            // execute.
            search.addBlock(style.getString(Lang.as("查询条件"), "search_text_").autofocus(true)).display(0);
            search.addBlock(style.getNumber(Lang.as("载入笔数"), "MaxRecord_"));
            search.addBlock(style.getSubmitButton());

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            DataRow headIn = search.dataRow();

            // The whole search row, including dates, text and MaxRecord_, is the service input.
            ServiceSign svr = PdmServices.SvrPartAssembly.search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 手机版使用
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                VuiBlock310101 block3 = new VuiBlock310101(chunk);
                block3.slot0(chunkStyle.getIt());
                block3.slot1(chunkStyle2.getDescSpecField(dataOut, "code_").hideTitle());
                // The choose action builds its URL from the row being rendered, so each row
                // creates a document for its own code_.
                block3.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmAssemblyChange.appendHead").putParam("code", dataOut.getString("code_"));
                    return url.getUrl();
                }).text(Lang.as("选择")));

                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(chunkStyle.getString(Lang.as("组件编号"), "code_"));
                block11.slot1(chunkStyle.getRowString(Lang.as("组件名称"), "name_"));
            } else {
                // 表格信息
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                AbstractField opera = new OperaField(grid).setShortName("");
                // The link text is written raw and the URL is escaped, since the cell is printed
                // as HTML.
                opera.createText((r, html) -> {
                    String partCode = r.getString("code_");
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmAssemblyChange.appendHead").putParam("code", partCode);
                    html.print("<a href=\"%s\">选择</a>", encodeHtml(url.getUrl()));
                });
                new StringField(grid, Lang.as("商品编号"), "code_", 5);
                new DescSpecField(grid, Lang.as("组件名称"), "code_").setDescField("name_");
            }
        }
        return jspPage;
    }

    // 第二步
    public IPage appendHead() {
        // Second step: creates a document for the chosen component code and opens it in modify. On
        // failure the service message is left in the "FrmAssemblyChange" buffer and the browser
        // goes back to the list, where execute shows it.
        String code = this.getRequest().getParameter("code");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAssemblyChange")) {
            ServiceSign svr = PdmServices.SvrAssemblyChange.append.callLocal(this, DataRow.of("src_code_", code));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmAssemblyChange");
            }

            // The new document number comes from the service reply head and is the only parameter
            // modify needs.
            String tbNo = svr.dataOut().head().getString("tb_no_");
            return new RedirectPage(this, "FrmAssemblyChange.modify").put("tbNo", tbNo);
        }
    }

    // 删除一笔明细
    public IPage deleteBody() throws IOException, DataValidateException {
        // JSON action that removes one line, by it_, from the document whose tbNo the modify
        // buffer holds. stopRun raises DataValidateException when that tbNo is empty, and the
        // method's throws clause passes it to the caller. A service failure returns its message
        // with the result left unset.
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), this.getId() + ".modify")) {
            String tbNo = buff.getString("tbNo");
            DataValidateException.stopRun(Lang.as("缓存出错，找不到单号！"), "".equals(tbNo));

            // "it" is the line number the delete link passes from modify's grid.
            String it = this.getRequest().getParameter("it");
            ServiceSign svr = PdmServices.SvrAssemblyChange.deleteBody.callLocal(this,
                    DataRow.of("it_", it, "tb_no_", tbNo));
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("删除成功！"));
            }
            return jsonPage;
        }
    }

    /**
     * 选择需要添加的商品
     */
    public IPage selectProduct() {
        // Lists products for the add-material and replace-material flows. tbNo and operaType go
        // through this page's buffer, so a search submit keeps them, and they are posted as hidden
        // fields of form2 to appendBody with the checked codes.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmAssemblyChange.modify", Lang.as("变更单内容"));
        header.setPageTitle(Lang.as("选择商品"));

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("选择组件对应的组件清单，导入到变更单中"));

        UIFooter footer = jspPage.getFooter();
        // The footer's check-all targets checkBoxName, the same name the row checkboxes below use
        // and appendBody reads.
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("添加"), "javascript:submitForm('form2')");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmAssemblyChange.selectProduct")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String operaType = jspPage.getValue(buff, "operaType");

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmAssemblyChange.selectProduct");
            jspPage.addScriptCode(html -> html.print("trCheck();"));

            // 品牌、大类
            StringField fdBrand = new StringField(search, Lang.as("商品品牌"), "Brand_");
            fdBrand.setDialog(DialogConfig.showBrandDialog());
            fdBrand.setPlaceholder(Lang.as("请点击选择商品品牌"));

            StringField fdPartClass = new StringField(search, Lang.as("商品类别"), "PartClass_");
            fdPartClass.setPlaceholder(Lang.as("请点击选择大类"));
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");

            AbstractField fdSearchText = new StringField(search, Lang.as("商品查询"), "SearchText_");
            fdSearchText.setAutofocus(!this.isPhone());

            // 品名规格
            new StringField(search, Lang.as("品名搜索"), "Desc_");
            new StringField(search, Lang.as("规格搜索"), "Spec_");

            // 半成品
            BooleanField fdBomLevel = new BooleanField(search, Lang.as("制成品不显示"), "BomLevel_");
            // BomLevel_ starts as true and MaxRecord_ as 500 before readAll runs, so these are
            // defaults for the first load.
            search.current().setValue(fdBomLevel.getField(), true);

            // 最大笔数
            StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);

            // 查询
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            DataRow headIn = search.current();

            // 拆分商品类别
            String[] partClass = fdPartClass.getString().split("->");
            if (partClass.length > 0)
                headIn.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                headIn.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                headIn.setValue("Class3_", partClass[2]);

            // The search row, with the split class levels added, is the input to SelectProduct.
            ServiceSign svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, headIn);

            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            final DataSet dataOut = svr.dataOut();
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("FrmAssemblyChange.appendBody");
            form2.addHidden("tbNo", tbNo);
            form2.addHidden("operaType", operaType);

            DataGrid grid = jspPage.createGrid(form2, dataOut);

            ItField it = new ItField(grid);
            AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            // Each checkbox posts the row's Code_, which appendBody turns into change lines.
            fdSelect.createText((record, html) -> {
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s\"/>",
                        encodeHtml(record.getString("Code_")));
            });

            StringField col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 4);
            StringField col2 = new StringField(grid, Lang.as("商品类别"), "Class1_", 6);
            // The category cell joins the non-empty levels with "-"; Class1_ "A", Class2_ "" and
            // Class3_ "C" show as "A-C".
            col2.createText((record, html) -> {
                String partClass1 = record.getString("Class1_");
                if (!"".equals(record.getString("Class2_"))) {
                    partClass1 = partClass1 + "-" + record.getString("Class2_");
                }
                if (!"".equals(record.getString("Class3_"))) {
                    partClass1 = partClass1 + "-" + record.getString("Class3_");
                }
                html.print(encodeHtml(partClass1));
            });

            StringField col5 = new StringField(grid, Lang.as("商品编号"), "Code_", 5);
            DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "Code_");
            col3.setShortName("");
            StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);

            if (getClient().isPhone()) {
                AbstractGridLine line1 = grid.addLine();
                line1.addItem(it, fdSelect, col3);
                AbstractGridLine line2 = grid.addLine();
                line2.addItem(col1, col4).setTable(true);
                AbstractGridLine line3 = grid.addLine();
                line3.addItem(col2, col5).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Saves the products checked in selectProduct as lines through appendMeterial. For a
     * replacement it pairs them with the original material that replaceStep1 stored in the
     * selectProduct buffer. Each rejection leaves "msg" in that buffer and goes back to
     * selectProduct; success leaves a message in the modify buffer and opens modify.
     */
    public IPage appendBody() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAssemblyChange.selectProduct");
             MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAssemblyChange.modify")) {
            String tbNo = this.getRequest().getParameter("tbNo");
            String operaType = this.getRequest().getParameter("operaType");

            // MeterialCode, code and, further down, partCode are only present after replaceStep1
            // has stored them in this buffer.
            String meterialCode = buff.getString("MeterialCode");
            String code = buff.getString("code");

            String[] items = this.getRequest().getParameterValues("checkBoxName");
            // A replacement needs the original material from replaceStep1 and exactly one checked
            // product; zero or two checked boxes both go back.
            if (operaType.equals(String.valueOf(ECNChangeBEntity.OperaTypeEnum.替换材料.ordinal()))) {
                if (Utils.isEmpty(meterialCode)) {
                    buff.setValue("msg", Lang.as("替换材料时，原始材料不允许为空！"));
                    return new RedirectPage(this, "FrmAssemblyChange.selectProduct")
                            .put("tbNo", tbNo)
                            .put("operaType", operaType);
                }
                if (items == null || items.length != 1) {
                    buff.setValue("msg", Lang.as("进行材料替换时，请选择一个替换材料"));
                    return new RedirectPage(this, "FrmAssemblyChange.selectProduct")
                            .put("tbNo", tbNo)
                            .put("operaType", operaType);
                }
            }

            // For other operation types any number of checked products is accepted, but none is
            // rejected.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选商品明细"));
                return new RedirectPage(this, "FrmAssemblyChange.selectProduct")
                        .put("tbNo", tbNo)
                        .put("operaType", operaType);
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("tb_no_", tbNo);
            dataIn.head().setValue("part_code_", buff.getString("partCode"));
            dataIn.head().setValue("assembly_code_", code);
            dataIn.head().setValue("opera_type_", operaType);
            // One row per checked code. In a replacement, original "A" with checked "B" gives one
            // row, Code_ A and ReplaceCode_ B; in an add, checked X and Y give two rows with Code_
            // X and Y.
            for (String item : items) {
                dataIn.append();
                if (operaType.equals(String.valueOf(ECNChangeBEntity.OperaTypeEnum.替换材料.ordinal()))) {
                    dataIn.setValue("Code_", meterialCode);
                    dataIn.setValue("ReplaceCode_", item);
                } else {
                    dataIn.setValue("Code_", item);
                }
            }

            ServiceSign svr = PdmServices.SvrAssemblyChange.appendMeterial.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmAssemblyChange.selectProduct")
                        .put("tbNo", tbNo)
                        .put("operaType", operaType);
            }

            buffM.setValue("msg", Lang.as("添加成功！"));
            return new RedirectPage(this, "FrmAssemblyChange.modify")
                    .put("tbNo", tbNo);
        }
    }

    /**
     * Middle step of a replacement: takes the single material checked in importMeterial and stores
     * it, with partCode and code, in the selectProduct buffer, where appendBody reads it. Then it
     * opens selectProduct to pick the replacement. Any count other than one goes back to
     * importMeterial with a message in that page's buffer.
     */
    public IPage replaceStep1() {
        String tbNo = this.getRequest().getParameter("tbNo");
        String operaType = this.getRequest().getParameter("operaType");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAssemblyChange.selectProduct");
             MemoryBuffer buffI = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAssemblyChange.importMeterial")) {
            String partCode = this.getRequest().getParameter("partCode");
            String code = this.getRequest().getParameter("code");
            String[] items = this.getRequest().getParameterValues("checkBoxName");

            if (items == null || items.length != 1) {
                buffI.setValue("msg", Lang.as("进行材料替换时，请选择一个材料进行替换"));
                return new RedirectPage(this, "FrmAssemblyChange.importMeterial")
                        .put("tbNo", tbNo)
                        .put("partCode", partCode)
                        .put("operaType", operaType);
            }
            // The buffer is written only after the one-item check, so a rejected pick leaves the
            // earlier stored material as it was.
            buff.setValue("MeterialCode", items[0]);
            buff.setValue("partCode", partCode);
            buff.setValue("code", code);
        }
        return new RedirectPage(this, "FrmAssemblyChange.selectProduct")
                .put("tbNo", tbNo)
                .put("operaType", operaType);
    }

    /**
     * 导入材料
     */
    public IPage importMeterial() {
        // Lists the component's current materials for data change, delete and replace. The footer
        // button depends on operaType: a replacement submits form2 to replaceStep1, and other
        // types submit it to appendMeterial.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmAssemblyChange.modify", Lang.as("变更单内容"));
        header.setPageTitle(Lang.as("选择组件料品"));
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("选择组件对应的料品，导入到变更单中"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmAssemblyChange.importMeterial")) {
            // code, tbNo and operaType are read through this page's buffer, so a search submit
            // that only posts the search field keeps them.
            String code = jspPage.getValue(buff, "code");
            String tbNo = jspPage.getValue(buff, "tbNo");
            String operaType = jspPage.getValue(buff, "operaType");

            if (operaType.equals(String.valueOf(ECNChangeBEntity.OperaTypeEnum.替换材料.ordinal()))) {
                footer.addButton(Lang.as("下一步"), "javascript:submitForm('form2', '', 'FrmAssemblyChange.replaceStep1')");
            } else {
                footer.addButton(Lang.as("添加"), "javascript:submitForm('form2')");
            }

            // 搜索栏
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmAssemblyChange.importMeterial");
            jspPage.addScriptCode(html -> html.print("trCheck();"));
            StringField fdSearchText = new StringField(search, Lang.as("查询条件"), "search_text_");
            fdSearchText.setAutofocus(true);
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();
            DataRow headIn = search.current();
            // The component code is added to the search row so searchMeterial lists that
            // component's materials.
            headIn.setValue("code", code);

            ServiceSign svr = PdmServices.SvrAssemblyChange.searchMeterial.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            final DataSet dataOut = svr.dataOut();

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("FrmAssemblyChange.appendMeterial");
            form2.addHidden("tbNo", tbNo);
            form2.addHidden("code", code);
            form2.addHidden("operaType", operaType);

            // 表格信息
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            ItField it = new ItField(grid);
            // 复选框
            AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            // Checkboxes post part_code_, the material code that appendMeterial or replaceStep1
            // reads as checkBoxName.
            fdSelect.createText((record, html) -> {
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s\"/>",
                        encodeHtml(record.getString("part_code_")));
            });

            StringField col8 = new StringField(grid, Lang.as("料号"), "part_code_", 6);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
            col1.setDescField("desc_");
            col1.setSpecField("spec_");

            // 用量
            DoubleField col2 = new DoubleField(grid, Lang.as("用量"), "ass_num_");

            // 随单发货
            BooleanField col10 = new BooleanField(grid, Lang.as("随单发货"), "select_", 3);

            if (getClient().isPhone()) {
                AbstractGridLine line1 = grid.addLine();
                line1.addItem(it, col1, fdSelect);
                AbstractGridLine line2 = grid.addLine();
                line2.addItem(col2, col8).setTable(true);
                AbstractGridLine line3 = grid.addLine();
                line3.addItem(col10).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Saves the materials checked in importMeterial as lines, one Code_ row per checked box, with
     * the document number, component code and operation type in the head. It calls the same
     * service as appendBody; on success it leaves a message in the modify buffer and opens modify.
     */
    public IPage appendMeterial() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAssemblyChange.importMeterial");
             MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAssemblyChange.modify")) {
            String tbNo = this.getRequest().getParameter("tbNo");
            String code = this.getRequest().getParameter("code");
            String operaType = this.getRequest().getParameter("operaType");

            String[] items = this.getRequest().getParameterValues("checkBoxName");
            // With nothing checked, the message goes to the importMeterial buffer and the browser
            // goes back there with tbNo and code.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选需要变更的材料"));
                return new RedirectPage(this, "FrmAssemblyChange.importMeterial")
                        .put("tbNo", tbNo)
                        .put("code", code);
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("tb_no_", tbNo);
            dataIn.head().setValue("assembly_code_", code);
            dataIn.head().setValue("opera_type_", operaType);
            for (String item : items) {
                dataIn.append();
                dataIn.setValue("Code_", item);
            }

            ServiceSign svr = PdmServices.SvrAssemblyChange.appendMeterial.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmAssemblyChange.importMeterial")
                        .put("tbNo", tbNo)
                        .put("partCode", code);
            }

            buffM.setValue("msg", Lang.as("添加成功！"));
            return new RedirectPage(this, "FrmAssemblyChange.modify")
                    .put("tbNo", tbNo);
        }
    }

    // 保存主表、子表数据
    public IPage saveData() {
        // JSON action for the save button. The "data" parameter is a DataSet JSON from the page;
        // it is merged with the stored document and sent to the save service. The result flag is
        // set only when the service succeeds.
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);

        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet().setJson(val);

        String target = this.getId() + ".modify";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), target)) {
            // tbNo comes from the modify buffer, not from the posted data, so the save applies to
            // the document that page last opened.
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                return jsonPage;
            }

            // 先重新读表格
            ServiceSign svr1 = PdmServices.SvrAssemblyChange.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            // isFail gets a callback that copies the failure message into rm, so the JSON reply
            // carries it.
            if (svr1.isFail(msg -> rm.setMessage(msg))) {
                return jsonPage;
            }

            DataSet dataOut = svr1.dataOut();
            DataSet dataIn = new DataSet();
            // Head values are the stored head overlaid by the posted head, so fields the page did
            // not send keep their stored values.
            dataIn.head().copyValues(dataOut.head());
            dataIn.head().copyValues(dataSet.head());
            // Only these line fields are passed to save; any other posted column is dropped.
            String[] defs = {"it_", "ass_num_", "select_", "remark_"};

            dataSet.first();
            while (dataSet.fetch()) {
                if (!dataOut.locate("it_", dataSet.getInt("it_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("it_")));
                    return jsonPage;
                }
                dataIn.append().copyRecord(dataSet.current(), defs);
            }

            ServiceSign svr = PdmServices.SvrAssemblyChange.save.callLocal(this, dataIn);
            if (!svr.isFail(msg -> rm.setMessage(msg))) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            }

            return jsonPage;
        }
    }

    // 流程处理
    public IPage check() {
        // Submits a sign-off decision for a sent document. The values come through the modify
        // buffer from acform's hidden fields, and the result goes to SvrMyWorkFlow.check. Any
        // rejection or failure leaves "msg" in that buffer and returns to modify with tbNo and
        // flowIt so the same step stays open.
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmAssemblyChange.modify")) {
            String remark = jspPage.getValue(buff, "flowRemark");
            String isAgree = jspPage.getValue(buff, "isAgree");
            String tbNo = jspPage.getValue(buff, "flowTBNo");
            String it = jspPage.getValue(buff, "flowIt");

            // isAgree "0" is a refusal, and a refusal needs a remark.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, String.format("FrmAssemblyChange.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            DataSet dataIn = new DataSet();
            DataRow headIn = dataIn.head();
            // Any value other than "0", including an empty one, counts as agreement.
            headIn.setValue("IsAgree_", !"0".equals(isAgree));
            headIn.setValue("CheckRemark_", remark);
            // TB_ is the first two characters of the document number; "AB123" gives "AB".
            headIn.setValue("TB_", tbNo.substring(0, 2));

            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);

            // When the corporate sign-signature option is on, reuse of a signature needs a number
            // of days, and isAgree "1" needs a signature. The four values are then added to the
            // head.
            if (EnableWorkFlowSign.isOn(this)) {
                // 检测是否需要签名
                String expirationTime = this.getRequest().getParameter("expirationTime");
                String isReuse = this.getRequest().getParameter("isReuse");
                String sign = this.getRequest().getParameter("Signature_");
                String choose = this.getRequest().getParameter("choose");
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("FrmAssemblyChange.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("FrmAssemblyChange.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            ServiceSign svr = TradeServices.SvrMyWorkFlow.check
                    .callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("FrmAssemblyChange.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // work_flow_ is left in the modify buffer, which modify passes to
            // DitengCommon.workFlowAltert; the redirect leaves out flowIt.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "FrmAssemblyChange.modify?tbNo=" + tbNo);
        }
    }

    public IPage showFlowRecord() {
        // Dialog content that shows sign-off details for the document in TBNo. modify opens it in
        // an iframe, which is why the page header is hidden by script.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        jspPage.addScriptCode(html -> html.print("$('header').hide();"));

        String tbNo = getRequest().getParameter("TBNo");

        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入单据编号！"));
            return jspPage;
        }
        LocalService svr = new LocalService(this, TradeServices.SvrMyWorkFlow.download.id());
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataRow cdsTranH = svr.dataOut().head();
        // A head with no fields means the workflow service returned no record for this number.
        if (cdsTranH.size() == 0) {
            jspPage.setMessage(Lang.as("暂无签核记录"));
            return jspPage;
        }

        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption(Lang.as("签核信息"));

        UIComponent line1 = new UIComponent(section);
        new UIText(line1).setText(String.format(Lang.as("单据编号：%s"), encodeHtml(tbNo)));

        UIComponent line2 = new UIComponent(section);
        new UIText(line2).setText(String.format("%s", encodeHtml(cdsTranH.getString("Subject_"))));

        UIComponent line3 = new UIComponent(section);
        new UIText(line3).setText(String.format(Lang.as("备注：%s"), encodeHtml(cdsTranH.getString("Remark_"))));

        UIComponent line4 = new UIComponent(section);
        // The Remark value holding the sign-off records is written as is, without encodeHtml,
        // between two rules.
        new UIText(line4).setText("<hr>" + Lang.as("签核记录："));
        new UIText(line4).setText(cdsTranH.getString("Remark"));
        new UIText(line4).setText("<hr>");
        return jspPage;
    }

    /**
     * Forwards the requested function id to the base form's callDefault and returns its result.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Escapes text for HTML output and returns "" for null. "&" is replaced first so the entities
     * added by the later replacements are not escaped again. For example, `a<"b"` becomes
     * `a&lt;&quot;b&quot;`. If "&" were handled last, "&lt;" would turn into "&amp;lt;".
     */
    private static String encodeHtml(String text) {
        if (text == null)
            return "";
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
