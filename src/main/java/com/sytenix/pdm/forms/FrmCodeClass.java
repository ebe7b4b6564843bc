/*
 * Maintains code classes, and for each class a material list whose rows name a part with a
 * process, usage, base number, loss rate, main-material flag and remark. Every action works
 * through the SvrCodeClass local services and passes state between requests in per-user memory
 * buffers named after actions. The list page's buffer holds one-shot messages. The
 * "FrmCodeClass.modify" buffer holds the current class code and its messages. The
 * "FrmCodeClass.downloadCodeClassList" buffer holds the class code, the select tag and the part to
 * replace, which the material-list pages and the selection callback share. Most list edits
 * download the whole material list, change it in memory and send head plus all rows back through
 * modifyCodeClass; the Excel import uses importMaterial instead.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.io.IOException;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.DefaultProcCode;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;

/**
 * Prototype scope gives each request its own instance of this form, and the Permission annotation
 * gates all of its actions. Implementing ShoppingForm lets the product selector hand the chosen
 * parts back through appendBody.
 */
@SuppressWarnings("unused")
@Webform(module = "Pdm", group = MenuGroupEnum.基本设置, name = "编码类别维护")
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmCodeClass extends CustomForm implements ShoppingForm {

    /**
     * Lists code classes: it builds a search form, sends the form's row to the search service and
     * renders the result as stacked cards on phones or as a grid elsewhere. Each row links to
     * modify and to the material list by its class code.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        // 工具列
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("编码类别维护"));
        // 页底
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加"), "FrmCodeClass.append");

        // The list page reads this buffer, and delete writes its success message into it before
        // redirecting here, so the message appears once at the bottom of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmCodeClass")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // MaxRecord_ starts at 500 and is bound to the search button block, so the user can
            // change the row cap that is sent to the search service.
            dataIn.setValue("MaxRecord_", 500);
            search.action("FrmCodeClass") //
                    .buffer(buff) //
                    .dataRow(dataIn) //
                    .strict(false);
            // On phones the code and name filters start hidden. On other clients they become
            // selectable, and each layout gets its own template id, so the two search forms are
            // configured apart.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton()//
                    .field("SearchText_") //
                    .maxRecord("MaxRecord_"));
            search.addBlock(formStyle//
                    .getString(Lang.as("大类代码"), "Code_")) //
                    .display(display);
            search.addBlock(formStyle.getString(Lang.as("大类名称"), //
                    "Name_")) //
                    .display(display);
            // Saved configuration is loaded first. readAll then fills the form row from the
            // request, keyed on the "submit" field, and search.dataRow() is exactly what the
            // service receives.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            ServiceSign svr = PdmServices.SvrCodeClass.search.callLocal(this, search.dataRow());
            // On failure only the service message is shown: no results are rendered and any
            // buffered message stays unread.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon ssrChunkStyleCommon = new SsrChunkStyleCommon();

                VuiBlock310101 block = new VuiBlock310101(chunk);
                block.slot0(blockStyle.getIt());
                block.slot1(blockStyle.getRowString(Lang.as("大类名称"), "Name_"));
                // The operation slot is built from dataOut's current record, so both links carry
                // the code of the row being rendered. Both pass it as "code": one to the material
                // list and one to modify.
                block.slot2(ssrChunkStyleCommon.getCustomHideTitle(Lang.as("操作"), "_opera_", () -> {
                    UIUrl url = new UIUrl().setText(Lang.as("材料清单"));
                    url.setSite("FrmCodeClass.downloadCodeClassList");
                    url.putParam("code", dataOut.getString("Code_"));
                    UIUrl modifyUrl = new UIUrl().setText(Lang.as("内容"));
                    modifyUrl.setSite("FrmCodeClass.modify");
                    modifyUrl.putParam("code", dataOut.getString("Code_"));
                    return String.format("%s&nbsp;&nbsp;%s", url, modifyUrl);
                }));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(blockStyle.getRowString(Lang.as("大类代码"), "Code_"));
                // Final_ is shown as confirmed or unconfirmed text rather than a checkbox value.
                // The grid branch below uses the same wording.
                block2.slot1(blockStyle.getRowBoolean(Lang.as("确认否"), "Final_").trueText(Lang.as("已确认"))
                        .falseText(Lang.as("未确认")));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(blockStyle.getRowString(Lang.as("最大长度"), "MaxLength_"));
                block3.slot1(blockStyle.getRowString(Lang.as("流水号长度"), "FlowLen_"));
            } else {
                // The desktop grid shows the same five values as the phone cards, plus two link
                // columns.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, Lang.as("大类代码"), "Code_", 6);
                new StringField(grid, Lang.as("大类名称"), "Name_", 6);
                new StringField(grid, Lang.as("最大长度"), "MaxLength_", 6);
                new StringField(grid, Lang.as("流水号长度"), "FlowLen_", 6);
                AbstractField col5 = new BooleanField(grid, Lang.as("确认否"), "Final_", 4);
                ((BooleanField) col5).setBooleanText(Lang.as("已确认"), Lang.as("未确认"));
                // The view column sends the row's Code_ to modify, which resolves the code through
                // its own buffer.
                AbstractField col6 = new OperaField(grid).setShortName("").setName(Lang.as("查看"));
                ((OperaField) col6).createUrl((rs, url) -> {
                    url.setSite("FrmCodeClass.modify").putParam("code", rs.getString("Code_"));
                });
                AbstractField col7 = new OperaField(grid).setShortName("").setName(Lang.as("清单信息"));
                ((OperaField) col7).setValue(Lang.as("材料清单"));
                ((OperaField) col7).createUrl((rs, url) -> {
                    url.setSite("FrmCodeClass.downloadCodeClassList").putParam("code", rs.getString("Code_"));
                });
            }

            // This is a message left by another action before it redirected here. Clearing it
            // after display keeps a page refresh from showing it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Adds a code class. A request without an "opera" parameter only renders the empty form. The
     * footer button posts form1 back to this same action, and once "opera" is present the form row
     * is sent to the append service.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        // 添加HEADER
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCodeClass", Lang.as("编码类别维护"));
        header.setPageTitle(Lang.as("增加"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("新增编码大类"));
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), // text
                "javascript:submitForm('form1', '1', 'FrmCodeClass.append')");

        UIFormVertical form = jspPage.createForm();
        form.setId("form1");
        form.setAction("FrmCodeClass.append");
        new StringField(form, Lang.as("大类代码"), "Code_");
        new StringField(form, Lang.as("大类名称"), "Name_");
        new StringField(form, Lang.as("最大长度"), "MaxLength_");
        new StringField(form, Lang.as("流水号长度"), "FlowLen_");
        // readAll copies the posted values into the form, so form.current() holds what the user
        // typed on the submit pass.
        form.readAll();

        String submit = getRequest().getParameter("opera");
        if (submit != null) {
            ServiceSign svr = PdmServices.SvrCodeClass.append.callLocal(this, form.current());
            // On failure the form is refilled from the service's input head, so the user's entries
            // survive and only the message is added.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                form.setRecord(svr.dataIn().head());
                return jspPage;
            }
            //输出完成信息
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                    "FrmCodeClass.modify")) {
                buff.setValue("msg", Lang.as("新增成功！"));
                // The redirect takes the code from the service's output head rather than from the
                // posted form, so modify opens the record exactly as it was stored.
                return new RedirectPage(this, "FrmCodeClass.modify?code=" + svr.dataOut().head().getString("Code_"));
            }
        }
        return jspPage;
    }

    /**
     * Shows one class with its creator, updater and dates, and saves edits to it. The code is
     * obtained through the modify buffer, and an empty code stops the page with a prompt to
     * re-enter, before any service call.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        // 添加HEADER
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCodeClass", Lang.as("编码类别维护"));
        header.setPageTitle(Lang.as("修改"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改编码大类"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmCodeClass.modify")) {
            String code = jspPage.getValue(buff, "code");
            if ("".equals(code)) {
                jspPage.setMessage(Lang.as("大类代码为空，请重新进入该页面！"));
                return jspPage;
            }

            ServiceSign downloadSvr = PdmServices.SvrCodeClass.download.callLocal(this,
                    DataRow.of("Code_", code));
            if (downloadSvr.isFail()) {
                jspPage.setMessage(downloadSvr.dataOut().message());
                return jspPage;
            }

            DataRow record = downloadSvr.dataOut().head();
            // The confirmed flag decides both the footer and the editable fields. When Final_ is
            // true, only the undo link (fnl=false) is offered and name, max length and serial
            // length become read-only. Otherwise save, confirm (fnl=true) and delete are offered.
            boolean fnl = record.getBoolean("Final_");
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.setCaption(Lang.as("基本资料"));
            // The creator and updater names are linked to UserInfo by their user codes, and the
            // page shows the code and name pairs exactly as the download returned them.
            section1.addLine("%s<a href=\"UserInfo?code=%s\">%s</a>",
                    Lang.as("建档人员："),
                    record.getString("AppUser_"),
                    record.getString("AppName"));
            section1.addLine(Lang.as("建档时间：") + record.getString("AppDate_"));
            section1.addLine("%s<a href=\"UserInfo?code=%s\">%s</a>",
                    Lang.as("更新人员："),
                    record.getString("UpdateUser_"),
                    record.getString("UpdateName"));
            section1.addLine(Lang.as("更新时间：") + record.getString("UpdateDate_"));

            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.setCaption(Lang.as("相关操作"));
            UrlRecord url1 = section2.addUrl();
            // The material-list link carries the code in its query string, and the material-list
            // page then copies that code back into this action's buffer.
            url1.setName(Lang.as("材料清单")).setSite("FrmCodeClass.downloadCodeClassList" + "?code=" + code);

            // 表单 form1
            UIFormVertical form = jspPage.createForm();
            form.setId("form1");
            form.setAction("FrmCodeClass.modify");
            // The downloaded record is set before the fields are declared and read, so on a plain
            // visit the form shows stored values. On submit, readAll overlays the posted values.
            form.setRecord(record);

            UIFooter footer = jspPage.getFooter();
            if (fnl) {
                footer.addButton(Lang.as("撤销"), String.format("FrmCodeClass.updateFinal?code=%s&fnl=false", code));
            } else {
                footer.addButton(Lang.as("保存"), "javascript:submitForm('form1', '1', 'FrmCodeClass.modify')");
                footer.addButton(Lang.as("确认"), String.format("FrmCodeClass.updateFinal?code=%s&fnl=true", code));
                footer.addButton(Lang.as("删除"), "FrmCodeClass.delete?code=" + code);
            }

            // The class code is always read-only, so a save can never change which class is
            // addressed.
            new StringField(form, Lang.as("大类代码"), "Code_").setReadonly(true);
            new StringField(form, Lang.as("大类名称"), "Name_").setReadonly(fnl);
            new StringField(form, Lang.as("最大长度"), "MaxLength_").setReadonly(fnl);
            new StringField(form, Lang.as("流水号长度"), "FlowLen_").setReadonly(fnl);
            form.readAll();

            String submit = getRequest().getParameter("opera");
            if (submit != null) {
                // The form row, with the read-only code included, is what the modify service
                // receives. A failure refills the form from the service's input so the edits are
                // not lost.
                ServiceSign modifySvr = PdmServices.SvrCodeClass.modify.callLocal(this, form.current());
                if (modifySvr.isFail()) {
                    jspPage.setMessage(modifySvr.dataOut().message());
                    form.setRecord(modifySvr.dataIn().head());
                    return jspPage;
                }

                // 保存成功
                buff.setValue("msg", Lang.as("保存成功！"));
                // The redirect carries no code, so the next request depends on finding the code
                // again through the modify buffer. The success message stored just above is shown
                // there once.
                return new RedirectPage(this, "FrmCodeClass.modify");
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Deletes the class named by the request's "code". A failure message goes into the modify
     * buffer and the user is sent back to modify. On success the message goes into the list page's
     * buffer and the user is sent to the list, since the class is gone.
     */
    public IPage delete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmCodeClass");
                MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                        "FrmCodeClass.modify")) {
            String code = this.getRequest().getParameter("code");
            ServiceSign svr = PdmServices.SvrCodeClass.delete.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                buffModify.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmCodeClass.modify");
            }
            // The code is formatted into the localized template, so the list shows which class was
            // removed.
            buff.setValue("msg", String.format(Lang.as("大类代码%s已删除！"), code));
            return new RedirectPage(this, "FrmCodeClass");
        }
    }

    /**
     * Confirms or undoes a class. "code" and "fnl" are obtained through the modify buffer. fnl is
     * the text "true" or "false" from the modify footer links and is passed unchanged as Final_.
     * Success or failure, the outcome is stored as a message and the user returns to modify.
     */
    public IPage updateFinal() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmCodeClass.modify")) {
            String code = jspPage.getValue(buff, "code");
            String fnl = jspPage.getValue(buff, "fnl");
            ServiceSign svr = PdmServices.SvrCodeClass.updateFinal.callLocal(this,
                    DataRow.of("Code_", code, "Final_", fnl));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                // Only the exact text "true" selects the confirmed wording; any other fnl value
                // reports an undo.
                buff.setValue("msg", String.format(Lang.as("大类代码%s已%s！"), code,
                        ("true".equals(fnl) ? Lang.as("确认") : Lang.as("撤销"))));
            }
            return new RedirectPage(this, "FrmCodeClass.modify");
        }
    }

    /**
     * Shows the material list of one class as an editable grid, with totals, a shopping record,
     * and links to add, replace, sort and import. Other material-list actions read the class code
     * that this page leaves in its buffer.
     */
    public IPage downloadCodeClassList() {
        UICustomPage jspPage = new UICustomPage(this);
        // 添加HEADER
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCodeClass", Lang.as("编码类别维护"));
        header.addLeftMenu("FrmCodeClass.modify", Lang.as("修改"));
        header.setPageTitle(Lang.as("材料清单"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("维护编码大类维护表材料清单"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmCodeClass.downloadCodeClassList");
                MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                        "FrmCodeClass.modify")) {
            String code = jspPage.getValue(buff, "code");
            // The code is copied into the modify buffer before the empty check, so the header's
            // back link to modify opens the same class. An empty code is copied as well.
            modifyBuff.setValue("code", code);
            if ("".equals(code)) {
                jspPage.setMessage(Lang.as("大类代码为空，请重新进入该页面！"));
                return jspPage;
            }
            ServiceSign downloadSvr = PdmServices.SvrCodeClass.downloadCodeClass.callLocal(this,
                    DataRow.of("Code_", code, "type", 0));
            if (downloadSvr.isFail()) {
                jspPage.setMessage(downloadSvr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = downloadSvr.dataOut();
            // 增加
            UIFooter footer = jspPage.getFooter();
            // The add button opens the product selector with selectTag=add. Any tag other than
            // "replace" makes the selection callback append rows.
            footer.addButton(Lang.as("增加"), String.format("FrmCodeClass.selectProduct?selectTag=add&code=%s", code));

            // The search form here is only a read-only header showing the class head values. Its
            // button calls saveTran, which posts the grid rows to saveData.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            search.setAction("FrmCodeClass.modify");
            search.setRecord(dataOut.head());
            // 实际栏位
            AbstractField searchCol1 = new StringField(search, Lang.as("大类代码"), "Code_").setReadonly(true);
            AbstractField searchCol2 = new StringField(search, Lang.as("大类名称"), "Name_").setReadonly(true);
            AbstractField searchCol3 = new StringField(search, Lang.as("最大长度"), "MaxLength_").setReadonly(true);
            AbstractField searchCol4 = new StringField(search, Lang.as("流水号长度"), "FlowLen_").setReadonly(true);
            search.readAll();

            jspPage.setSearchWaitingId(search.getId());

            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button").setOnclick(String.format("saveTran('FrmCodeClass.saveData?',this)"));

            jspPage.addScriptFile("js/modifyDocument-7.js");

            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
                // initTran receives the user's autosave interval as configured in TranAutoSave for
                // this user.
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });
            // 当前资料栏
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteCodeClassList");
            acform.setAction("FrmCodeClass.deleteCodeClassList");
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps every row on one page for any list up to that size, so
            // the totals and JSON saves see the whole list.
            grid.getPages().setPageSize(10000);

            // status is true only when the list has rows and every row has Final_ set. For
            // example, with three rows where the second is unconfirmed, the loop stops at that row
            // and status becomes false. An empty list also gives false. When status is true, the
            // process, quantity, base, loss-rate and main-material columns are read-only.
            boolean status = dataOut.size() > 0;
            while (dataOut.fetch()) {
                if (!dataOut.getBoolean("Final_")) {
                    status = false;
                    break;
                }
            }

            AbstractField col0_1 = new StringField(grid, Lang.as("序"), "It_", 2);
            col0_1.setAlign("center");
            col0_1.setShortName("");
            AbstractField col0_6 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col0_6.setShortName("");
            AbstractField col0_2 = new StringField(grid, Lang.as("单位"), "Unit_", 2);
            // A width of 0 keeps the process code in each row without a visible column. The
            // process name column calls selectProcess with this field's name so the page script
            // can fill it.
            AbstractField col1_1 = new StringField(grid, Lang.as("制程代码"), "ProcCode_", 0);
            col1_1.setReadonly(status);
            AbstractField col1_2 = new StringField(grid, Lang.as("制程名称"), "ProcName_", 4)
                    .setShortName(Lang.as("制程"));
            ((StringField) col1_2).setOnclick(String.format("selectProcess(this,'%s')", col1_1.getField()));
            col1_2.setReadonly(status);
            AbstractField col2 = new DoubleField(grid, Lang.as("用量"), "AssNum_", 4);
            ((DoubleField) col2).getEditor().setOnUpdate("onGridEdit()");
            col2.setReadonly(status);
            AbstractField col3 = new DoubleField(grid, Lang.as("底数"), "BaseNum_", 4);
            ((DoubleField) col3).getEditor().setOnUpdate("onGridEdit()");
            col3.setReadonly(status);
            AbstractField col4 = new DoubleField(grid, Lang.as("损耗率"), "LoseRate_", 4);
            ((DoubleField) col4).getEditor().setOnUpdate("onGridEdit()");
            col4.setReadonly(status);
            AbstractField col5 = new BooleanField(grid, Lang.as("主材"), "MainMaterial_", 3);
            col5.setReadonly(status);
            OperaField op1 = new OperaField(grid);
            op1.setName(Lang.as("查看"));
            op1.setShortName("");
            // The view link passes both the class code and the row's It_. modifyCodeClassList
            // picks the row by It_, so It_ must stay unique within a list.
            op1.createUrl((rs, url) -> {
                url.setSite("FrmCodeClass.modifyCodeClassList");
                url.putParam("code", rs.getString("Code_"));
                url.putParam("it", rs.getString("It_"));
            });
            OperaField op2 = new OperaField(grid);
            op2.setWidth(3);
            op2.setField("opera2");
            op2.setValue(Lang.as("备注"));
            op2.setName(Lang.as("备注"));
            op2.setShortName("");
            op2.createUrl((rs, url) -> {
                // Each grid row's second line has the id tr<recNo>_1, and the remark link toggles
                // that line for the current record number.
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", rs.dataSet().recNo()));
            });
            // 隐藏行
            AbstractField col6 = new StringField(grid.getLine(1), "", "blank");
            AbstractField col7 = new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2);
            col7.setReadonly(false);
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            OperaField fdDelete = new OperaField(grid);
            fdDelete.setWidth(3);
            fdDelete.setField("fdDelete");
            fdDelete.setValue(Lang.as("删除"));
            fdDelete.setShortName("");
            // Row deletion goes through deleteAlter to deleteListBody with the row's It_, and that
            // action answers with JSON instead of a page.
            fdDelete.createUrl((rs, url) -> {
                url.setSite(String.format("javascript:deleteAlter('FrmCodeClass.deleteListBody?',%s)",
                        rs.getInt("It_")));
            });
            grid.addComponent(fdDelete);

            // Phones regroup the columns into four lines: sequence, description and links; unit
            // and process; usage and base; loss rate and main material. On other clients the
            // remark line of a row is shown only when its Remark_ is non-empty.
            if (getClient().isPhone()) {
                grid.addLine().addItem(col0_1, col0_6, op1, fdDelete);
                grid.addLine().addItem(col0_2, col1_2).setTable(true);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            } else {
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }
            // While the list is not fully confirmed, a shopping record of type CLQD is written for
            // this code with the current row count. Once every row is confirmed, that record is
            // deleted.
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            if (!status) {
                shop.write(TBType.CLQD, code, dataOut.size());
            } else {
                shop.delete(TBType.CLQD, code);
            }
            // 页尾
            UIToolbar toolbar2 = jspPage.getToolBar();
            UISheetLine section2 = new UISheetLine(toolbar2);
            section2.setCaption(Lang.as("数据合计"));
            // The cursor is reset with first() because the earlier status loop may have stopped
            // partway or at the end. The totals are plain sums, so loss rates of 0.02 and 0.03
            // show as 0.05.
            double totalAssNum = 0, totalBaseNum = 0, totalLoseRate = 0;
            dataOut.first();
            while (dataOut.fetch()) {
                totalAssNum += dataOut.getDouble("AssNum_");
                totalBaseNum += dataOut.getDouble("BaseNum_");
                totalLoseRate += dataOut.getDouble("LoseRate_");
            }
            new StrongItem(section2).setName(Lang.as("用量")).setValue(totalAssNum).setId("totalAssNum");
            new StrongItem(section2).setName(Lang.as("底数")).setValue(totalBaseNum).setId("totalBaseNum");
            new StrongItem(section2).setName(Lang.as("损耗率")).setValue(totalLoseRate).setId("totalLoseRate");

            UISheetUrl section3 = new UISheetUrl(toolbar);
            UrlRecord url3 = section3.addUrl();
            // The sort and import links take the code from the download head, not from the buffer.
            url3.setSite("FrmCodeClass.setSortByClass").setName(Lang.as("按类别及品名规格排序")).putParam("code",
                    dataOut.head().getString("Code_"));
            UrlRecord url4 = section3.addUrl();
            url4.setSite("FrmCodeClass.importExcel").setName(Lang.as("从excel导入")).putParam("code", dataOut.head().getString("Code_"));
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Opens the shared product selector for this form. It records whether the selection adds rows
     * or replaces one, so that appendBody, which runs after the user picks products, can branch on
     * it.
     */
    public IPage selectProduct() throws TBNotSupportException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmCodeClass.downloadCodeClassList")) {
            String selectTag = this.getRequest().getParameter("selectTag");
            // A non-empty selectTag on the request is saved. Otherwise the saved one is reused, so
            // later requests inside the selector keep the add or replace mode they started with.
            if (selectTag != null && !"".equals(selectTag)) {
                buff.setValue("selectTag", selectTag);
            } else {
                selectTag = buff.getString("selectTag");
            }
            SelectPage gather = SelectPageFactory.get(this, "FrmCodeClass.selectProduct");
            gather.getMenuPath().put("FrmCodeClass.downloadCodeClassList",
                                     Lang.as("类别材料清单"));
            //如果是一单多行，需要赋予返回上一页功能
            gather.setOwnerPage("FrmCodeClass.downloadCodeClassList");
            gather.setAction("FrmCodeClass.selectProduct");
            gather.setShowBackButton(true);
            UICustomPage jspPage = (UICustomPage) gather.execute();
            // The return value is unused. The call goes through the material-list buffer, and
            // replacePartCode later reads "replacePart" from that same buffer.
            jspPage.getValue(buff, "replacePart");
            return jspPage;
        }
    }

    /**
     * Callback after product selection. It reads the class code and select tag from the
     * material-list buffer and either replaces one part ("replace") or appends all the selected
     * items. Any exception becomes a message on the handle instead of propagating.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmCodeClass.downloadCodeClassList")) {
            String code = jspPage.getValue(buff, "code");
            String selectTag = jspPage.getValue(buff, "selectTag");
            if ("replace".equals(selectTag)) {
                replacePartCode(jspPage, sh, items, code, buff);
            } else {
                appendBody(sh, items, code);
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }

    }

    /**
     * Appends each selected product as a new material row. The whole list is then saved through
     * modifyCodeClass.
     */
    private void appendBody(ShoppingHandle sh, List<ShopRecord> items, String code) {
        ServiceSign downloadSvr = PdmServices.SvrCodeClass.downloadCodeClass.callLocal(this,
                DataRow.of("Code_", code, "type", 0));
        if (downloadSvr.isFail()) {
            sh.addMessage(downloadSvr.dataOut().message());
            return;
        }
        DataRow headOut = downloadSvr.dataOut().head();
        DataSet dataOut = downloadSvr.dataOut();
        DataSet dataIn = new DataSet();
        // dataIn starts as a copy of the downloaded head and every existing row, so the service
        // receives the complete list with the new rows at the end.
        dataIn.head().copyValues(headOut);
        dataIn.appendDataSet(dataOut);
        String msg = "";
        String defProcCode = DefaultProcCode.getSetup(this);
        for (ShopRecord item : items) {
            String partCode = item.getPartCode();
            double num = item.getNum();
            // A product already in the list adds a message, and once msg is non-empty every later
            // item is skipped. For example, with selected items A (new), B (present) and C (new),
            // only A is appended before the save.
            if (dataOut.locate("PartCode_", partCode)) {
                msg = msg + String.format(Lang.as("商品编号 %s 已存在，不用重复添加！"), partCode);
            }
            if (!"".equals(msg)) {
                continue;
            }
            ServiceSign stockSvr = StockServices.TAppPartStock.SelectProduct.callLocal(this,
                    DataRow.of("PartCode_", partCode));
            // If a stock lookup fails, the method returns before modifyCodeClass is called, so
            // nothing from this selection is saved.
            if (stockSvr.isFail()) {
                sh.addMessage(stockSvr.dataOut().message());
                return;
            }
            DataSet data = stockSvr.dataOut();
            // Moving to the last record gives the next sequence number. With rows numbered 1 to 3,
            // it is 4; an empty list leaves eof true and starts at 1.
            dataIn.setRecNo(dataIn.size());
            int it = (dataIn.eof() ? 1 : dataIn.getInt("It_") + 1);
            dataIn.append();
            dataIn.setValue("CorpNo_", getCorpNo());
            dataIn.setValue("Code_", code);
            // New rows take the company's default process code, a base of 1, a loss rate of 0 and
            // an unconfirmed state. Their unit comes from the stock lookup of the part.
            dataIn.setValue("ProcCode_", defProcCode);
            dataIn.setValue("PartCode_", partCode);
            dataIn.setValue("It_", it);
            dataIn.setValue("AssNum_", num);
            dataIn.setValue("BaseNum_", 1);
            dataIn.setValue("LoseRate_", 0);
            dataIn.setValue("Unit_", data.getString("Unit_"));
            dataIn.setValue("Final_", false);
            dataIn.setValue("AppUser_", getUserCode());
            dataIn.setValue("AppDate_", new Datetime());
            dataIn.setValue("UpdateUser_", getUserCode());
            dataIn.setValue("UpdateDate_", new Datetime());
        }
        ServiceSign modifySvr = PdmServices.SvrCodeClass.modifyCodeClass.callLocal(this, dataIn);
        if (modifySvr.isFail()) {
            sh.addMessage(modifySvr.dataOut().message());
            return;
        }

        if (!"".equals(msg)) {
            sh.addMessage(msg);
        } else {
            sh.addMessage(Lang.as("添加成功！"));
            sh.setResult(true);
            // The count reported back is the full list size including existing rows, not the
            // number added.
            sh.setNum(dataIn.size());
        }
    }

    /**
     * Swaps one part in the material list for the single newly selected product. It keeps the
     * row's sequence and quantities and updates the part code, unit and update stamps.
     */
    private void replacePartCode(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items, String code,
            MemoryBuffer buff) {
        String replacePart = jspPage.getValue(buff, "replacePart");
        // Replacement needs exactly one selected item; zero or several items produce a message and
        // nothing is saved.
        if (items.size() != 1) {
            sh.addMessage(Lang.as("请您一次只选择一个商品进行替换！"));
            return;
        }
        ServiceSign downloadSvr = PdmServices.SvrCodeClass.downloadCodeClass.callLocal(this,
                DataRow.of("Code_", code, "type", 0));
        if (downloadSvr.isFail()) {
            sh.addMessage(downloadSvr.dataOut().message());
            return;
        }
        DataRow headOut = downloadSvr.dataOut().head();
        DataSet dataOut = downloadSvr.dataOut();
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("Code_", code);
        dataIn.appendDataSet(dataOut);
        dataIn.head().copyValues(headOut);
        String msg = "";
        String newPartCode = "";
        for (ShopRecord item : items) {
            newPartCode = item.getPartCode();
            // The new part must not already be in the list; otherwise the replacement is refused
            // with a message naming it.
            if (dataIn.locate("PartCode_", newPartCode)) {
                msg = msg + String.format(Lang.as("商品 %s 已存在于材料使用清单中，无法替换！"), newPartCode);
            }
            if (!"".equals(msg)) {
                continue;
            }
            // The row holding the part to replace is found by part code, and it is changed in
            // place only if it exists.
            if (dataIn.locate("PartCode_", replacePart)) {
                ServiceSign stockSvr = StockServices.TAppPartStock.SelectProduct.callLocal(this,
                        DataRow.of("PartCode_", newPartCode));
                if (stockSvr.isFail()) {
                    sh.addMessage(stockSvr.dataOut().message());
                    return;
                }
                DataSet data = stockSvr.dataOut();
                dataIn.setValue("PartCode_", newPartCode);
                dataIn.setValue("Unit_", data.getString("Unit_"));
                dataIn.setValue("UpdateDate_", new Datetime());
                dataIn.setValue("UpdateUser_", getUserCode());
            }
        }
        if (!"".equals(msg)) {
            sh.addMessage(msg);
        } else {
            // The save happens only when no message was collected, and the success message names
            // both the old part and the new one.
            ServiceSign modifySvr = PdmServices.SvrCodeClass.modifyCodeClass.callLocal(this, dataIn);
            if (modifySvr.isFail()) {
                sh.addMessage(modifySvr.dataOut().message());
            } else {
                sh.setResult(true);
                sh.addMessage(String.format(Lang.as("商品 %s 已成功替换为商品 %s ！"), replacePart, newPartCode));
            }
        }
    }

    /**
     * Edits a single material row chosen by "it", using the class code and row number obtained
     * through the material-list buffer. Saving copies the form into that row and sends the whole
     * list back, then stays on this page with a message instead of redirecting.
     */
    public IPage modifyCodeClassList() {
        UICustomPage jspPage = new UICustomPage(this);
        // 添加HEADER
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCodeClass.modify", Lang.as("修改"));
        header.addLeftMenu("FrmCodeClass.downloadCodeClassList", Lang.as("材料清单"));
        header.setPageTitle(Lang.as("修改单身明细"));

        // 页底
        UIFooter footer = jspPage.getFooter();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmCodeClass.downloadCodeClassList")) {
            // 表单
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmCodeClass.modifyCodeClassList");
            search.setId("modifyCodeClassList");
            String code = jspPage.getValue(buff, "code");
            ServiceSign downloadSvr = PdmServices.SvrCodeClass.downloadCodeClass.callLocal(this,
                    DataRow.of("Code_", code, "type", 0));
            if (downloadSvr.isFail()) {
                jspPage.setMessage(downloadSvr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = downloadSvr.dataOut();
            // Only a head Status_ of 0 offers the save and delete buttons and the product-replace
            // link. Any other status shows the row without those actions.
            int status = dataOut.head().getInt("Status_"); // 状态
            String it = jspPage.getValue(buff, "it");
            // A missing or empty row number stops the page here, before the row is looked up.
            if (it == null || "".equals(it)) {
                jspPage.setMessage(Lang.as("序不允许为空！"));
                return jspPage;
            }
            if (status == 0) {
                footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", search.getId()));
                footer.addButton(Lang.as("删除"), "FrmCodeClass.deleteCodeClassList?it=" + it);
            }
            dataOut.first();
            // The cursor is reset before locate, and the form shows the row whose It_ matches. If
            // no row matches, the form has no record set.
            if (dataOut.locate("It_", it)) {
                search.setRecord(dataOut.current());
            }
            // 实际栏位
            AbstractField col1 = new StringField(search, Lang.as("商品编号"), "PartCode_").setReadonly(true);
            // The description column joins Desc_ and Spec_ with a full-width comma when a spec
            // exists. For example, "Bolt" and "M6" become "Bolt，M6", and an empty spec leaves just
            // "Bolt".
            AbstractField col8 = new StringField(search, Lang.as("品名规格"), "descSpec").createText(((rs, html) -> {
                String descSpec = rs.getString("Desc_");
                String spec = rs.getString("Spec_");
                if (!"".equals(spec)) {
                    descSpec = descSpec + "，" + spec;
                }
                html.println(descSpec);
            })).setReadonly(true);
            AbstractField col2 = new StringField(search, Lang.as("单位"), "Unit_").setReadonly(true);
            AbstractField col3 = new CodeNameField(search, Lang.as("制程名称"), "ProcCode_").setNameField("ProcName_")
                    .setDialog("showBOMProcessDialogDialog").setReadonly(true);
            AbstractField col4 = new DoubleField(search, Lang.as("用量"), "AssNum_").setAutofocus(true)
                    .setOnclick("this.select()");
            AbstractField col5 = new DoubleField(search, Lang.as("底数"), "BaseNum_").setOnclick("this.select()");
            AbstractField col6 = new DoubleField(search, Lang.as("损耗率"), "LoseRate_").setOnclick("this.select()");
            BooleanField col13 = new BooleanField(search, Lang.as("主材"), "MainMaterial_");
            AbstractField col7 = new StringField(search, Lang.as("备注"), "Remark_");
            AbstractField col9 = new CodeNameField(search, Lang.as("更新人员"), "UpdateUser_").setNameField("UpdateName")
                    .setReadonly(true);
            AbstractField col10 = new StringField(search, Lang.as("更新日期"), "UpdateDate_").setReadonly(true);
            AbstractField col11 = new CodeNameField(search, Lang.as("建档人员"), "AppUser_").setNameField("AppName")
                    .setReadonly(true);
            AbstractField col12 = new StringField(search, Lang.as("建档日期"), "AppDate_").setReadonly(true);
            search.readAll();
            // 相关操作
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section0 = new UISheetHelp(toolbar);
            section0.addLine(Lang.as("请依照实际情况填写 "));
            section0.addLine(Lang.as("一次只能替换一个商品"));
            if (status == 0) {
                UISheetUrl section1 = new UISheetUrl(toolbar);
                UrlRecord url1 = section1.addUrl();
                url1.setName(Lang.as("商品替换")).setSite("FrmCodeClass.selectProduct");
                url1.putParam("selectTag", "replace");
                // The replace link sends selectTag=replace and this row's part code as
                // replacePart. selectProduct stores both in the material-list buffer, where
                // replacePartCode reads them.
                url1.putParam("replacePart", col1.getString());
            }
            String submit = this.getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                // The posted form values overwrite dataOut's current record, which is the row
                // located above. The full list is then rebuilt with the head and sent as one
                // modify call.
                dataOut.copyRecord(search.current());
                DataSet dataIn = new DataSet();
                dataIn.head().copyValues(dataOut.head());
                dataIn.head().setValue("MainMaterial_", col13.getBoolean());
                dataIn.appendDataSet(dataOut);
                ServiceSign modifySvr = PdmServices.SvrCodeClass.modifyCodeClass.callLocal(this, dataIn);
                if (modifySvr.isFail()) {
                    jspPage.setMessage(modifySvr.dataOut().message());
                } else {
                    jspPage.setMessage(Lang.as("保存成功!"));
                }
            }
        }
        return jspPage;
    }

    /**
     * Removes the row whose It_ equals the request's "it", renumbers what remains and saves the
     * full list. It reports through the material-list buffer and redirects back to the list page.
     */
    public IPage deleteCodeClassList() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmCodeClass.downloadCodeClassList")) {
            String code = jspPage.getValue(buff, "code");
            String it = this.getRequest().getParameter("it");

            ServiceSign downloadSvr = PdmServices.SvrCodeClass.downloadCodeClass.callLocal(this,
                    DataRow.of("Code_", code, "type", 0));
            if (downloadSvr.isFail()) {
                buff.setValue("msg", downloadSvr.dataOut().message());
                return new RedirectPage(this, "FrmCodeClass.downloadCodeClassList");
            }
            DataSet dataOut = downloadSvr.dataOut();
            if (dataOut.locate("It_", it)) {
                dataOut.delete();
            }
            dataOut.first();
            // Rows are renumbered by position after the delete. Deleting row 2 from rows 1, 2, 3
            // leaves rows numbered 1 and 2, so the sequence has no gaps.
            while (dataOut.fetch()) {
                dataOut.setValue("It_", dataOut.recNo());
            }
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(dataOut.head());
            dataIn.appendDataSet(dataOut);

            ServiceSign modifySvr = PdmServices.SvrCodeClass.modifyCodeClass.callLocal(this, dataIn);
            if (modifySvr.isFail()) {
                buff.setValue("msg", modifySvr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
        }
        return new RedirectPage(this, "FrmCodeClass.downloadCodeClassList");
    }

    /**
     * Delete from the grid's script link. It does the same locate, delete and renumber as
     * deleteCodeClassList, but writes a ResultMessage to the response and returns null so no page
     * is rendered.
     */
    public IPage deleteListBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmCodeClass.downloadCodeClassList")) {
            String code = jspPage.getValue(buff, "code");
            String it = this.getRequest().getParameter("it");

            ServiceSign downloadSvr = PdmServices.SvrCodeClass.downloadCodeClass.callLocal(this,
                    DataRow.of("Code_", code, "type", 0));
            if (downloadSvr.isFail()) {
                rm.setMessage(downloadSvr.dataOut().message());
                rm.setResult(false);
                // The failure result is printed here and the method returns at once, so the
                // success path's print at the end never runs twice.
                this.getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = downloadSvr.dataOut();
            if (dataOut.locate("It_", it)) {
                dataOut.delete();
            }
            dataOut.first();
            while (dataOut.fetch()) {
                dataOut.setValue("It_", dataOut.recNo());
            }
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(dataOut.head());
            dataIn.appendDataSet(dataOut);

            ServiceSign modifySvr = PdmServices.SvrCodeClass.modifyCodeClass.callLocal(this, dataIn);
            if (modifySvr.isFail()) {
                rm.setMessage(modifySvr.dataOut().message());
                rm.setResult(false);
            } else {
                rm.setMessage(Lang.as("删除成功！"));
                rm.setResult(true);
            }
        }
        this.getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Reorders the material list by the order that getSortData returns and renumbers It_ from 1 in
     * that order. The result is saved and the user is sent back to the list with a message.
     */
    public IPage setSortByClass() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmCodeClass.downloadCodeClassList")) {
            String code = jspPage.getValue(buff, "code");
            if ("".equals(code)) {
                jspPage.setMessage(String.format(Lang.as("缓存出错，找不到要修改的单号%s！"), code));
                return jspPage;
            }
            ServiceSign sortSvr = PdmServices.SvrCodeClass.getSortData.callLocal(this,
                    DataRow.of("Code_", code));
            if (sortSvr.isFail()) {
                buff.setValue("msg", sortSvr.dataOut().message());
                return new RedirectPage(this, "FrmCodeClass.downloadCodeClassList");
            }
            DataSet dataOut = sortSvr.dataOut();
            DataSet dataSort = new DataSet();
            dataOut.first();
            // Each sorted row is copied into a fresh data set and its It_ is set to its new record
            // number. For example, if the third row comes back first, it becomes row 1.
            while (dataOut.fetch()) {
                dataSort.append();
                dataSort.copyRecord(dataOut.current());
                dataSort.setValue("It_", dataSort.recNo());
            }
            // The head is copied after the rows so dataSort carries the sort service's head.
            // dataIn then repeats the head-plus-rows shape that modifyCodeClass receives
            // everywhere else.
            dataSort.head().copyValues(dataOut.head());
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(dataSort.head());
            dataIn.appendDataSet(dataSort);
            ServiceSign modifySvr = PdmServices.SvrCodeClass.modifyCodeClass.callLocal(this, dataIn);
            if (modifySvr.isFail()) {
                buff.setValue("msg", modifySvr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("按类别及品名规格排序成功！"));
            }
            return new RedirectPage(this, "FrmCodeClass.downloadCodeClassList");
        }
    }

    /**
     * Uploads Excel files into the class's material list or downloads an import template. It shows
     * one paragraph per imported batch, or the error text.
     */
    public IPage importExcel() {
        UICustomPage jspPage = new UICustomPage(this);
        // 添加HEADER
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCodeClass.modify", Lang.as("修改"));
        header.addLeftMenu("FrmCodeClass.downloadCodeClassList", Lang.as("材料清单"));
        header.setPageTitle(Lang.as("从Excel导入"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("注：若excel文件数据较多，建议您分多次进行导入！"));
        section.addLine(Lang.as("制程栏位填写名称即可！"));

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        // The class code travels as a hidden field and is read back from the import data's head as
        // "code".
        form.addHidden("code", this.getRequest().getParameter("code"));
        UIText text1 = new UIText(form);
        text1.setText(String.format("<p>%s</p>", Lang.as("请选择要上传的excel文件：")));
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        // Each button carries data "true" under its id, so a click shows up in the import head as
        // exportTemplate or importFile equal to "true".
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");

        // Clicking the import button puts a waiting message in spanMsg while the upload is
        // processed.
        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('%s');", Lang.as("系统正在导入您的数据...."));
            html.print("});");
        });

        UIGroupBox box2 = new UIGroupBox(form);
        UIText text2 = new UIText(box2);
        text2.setText("<span id='spanMsg' style='color:red;'></span>");
        // Any exception, including the WorkingException from excelAppend, ends the import and is
        // shown as a paragraph. Batches handled before the failure have already been imported.
        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmPartSpec.import");
            imp.init(this);
            // 汇出
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                // The template is written straight to the response, so returning null keeps the
                // page from being rendered over it.
                imp.exportTemplate();
                return null;
            } else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();
                String code = imp.dataSet().head().getString("code");
                // An empty import data set means no file was chosen, and the user is prompted to
                // select one.
                if (dataSet.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    // Each record of the import data is turned into rows by readFileData, and each
                    // batch goes to the service in its own call.
                    while (dataSet.fetch()) {
                        DataSet data = imp.readFileData(dataSet.current());
                        excelAppend(data, form, code);
                    }
                }
            }
        } catch (Exception e) {
            UIText text = new UIText(form);
            text.setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Sends one batch of imported rows, under a head holding only the class code, to
     * importMaterial. A failure becomes a WorkingException so importExcel stops and shows the
     * message. Success adds a completion paragraph to the form.
     */
    private void excelAppend(DataSet data, UIForm form, String code) throws WorkingException {
        DataSet headIn = new DataSet();
        headIn.head().setValue("Code_", code);
        headIn.appendDataSet(data);
        ServiceSign svr = PdmServices.SvrCodeClass.importMaterial.callLocal(this, headIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.dataOut().message());
        } else {
            UIText text = new UIText(form);
            text.setText(String.format("<p>%s</p>", Lang.as("材料清单导入完成！")));
        }

    }

    /**
     * Saves rows posted as JSON in the "data" parameter by the material list's save button. Posted
     * rows are matched to stored rows by It_, the matched rows are overwritten and the full list
     * is saved. The result is returned as JSON.
     */
    public IPage saveData() {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmCodeClass.downloadCodeClassList")) {
            // The code is read from the buffer directly, so it is whatever the material-list page
            // last stored for this user.
            String code = buff.getString("code");

            ServiceSign downloadSvr = PdmServices.SvrCodeClass.downloadCodeClass.callLocal(this,
                    DataRow.of("Code_", code, "type", 0));
            if (downloadSvr.isFail()) {
                rm.setMessage(downloadSvr.dataOut().message());
                return new JsonPage(this).setData(rm);
            }

            DataSet dataOut = downloadSvr.dataOut();
            // Posted head values are copied over the downloaded head before the rows are merged.
            dataOut.head().copyValues(dataSet.head());
            dataSet.first();
            while (dataSet.fetch()) {
                // Every posted row must match an existing It_. The first one that doesn't, such as
                // It_ 7 when the list holds rows 1 to 5, returns a message and nothing is saved.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    return new JsonPage(this).setData(rm);
                }
                // copyRecord overwrites the located row's fields with the posted values, so fields
                // the client did not post keep their stored values.
                dataOut.copyRecord(dataSet.current());
            }
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(dataOut.head());
            dataIn.appendDataSet(dataOut);

            ServiceSign modifySvr = PdmServices.SvrCodeClass.modifyCodeClass.callLocal(this, dataIn);
            if (modifySvr.isFail()) {
                rm.setMessage(modifySvr.dataOut().message());
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            }
        }
        return new JsonPage(this).setData(rm);
    }

    /**
     * Action names are dispatched through the base form's callDefault, which runs the method that
     * funcId names.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
