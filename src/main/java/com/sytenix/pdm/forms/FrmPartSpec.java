/*
 * Serves the web pages for spec code definitions. It covers a searchable list of spec heads, add
 * and modify pages for a head and its body lines, and a material list for a whole spec or for one
 * spec line. That list can be edited, sorted, imported from Excel or filled from a product picker.
 * Each action calls a PdmServices.SvrPartSpec service locally, then renders a page, redirects, or
 * writes a JSON ResultMessage. Requests share state through per-user MemoryBuffer keys
 * "FrmPartSpec", "FrmPartSpec.modify" and "FrmPartSpec.downloadPartSpecList", which hold code,
 * type, specCode and a one-shot "msg" that the next page shows and clears. Two data-forward
 * actions rewrite stored rows directly with SQL.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.core.RemoteHandle;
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
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.sytenix.pdm.entity.Codeprincipleh;
import com.sytenix.pdm.services.SvrPartPrinciple;
import com.sytenix.pdm.services.SvrPartSpec;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.csp.api.ApiPartClass;
import site.diteng.csp.api.CspServer;

/**
 * Spring component with prototype scope, so each bean lookup gets a new form instance. The
 * permission annotation guards every action behind base.product.manage. Implementing ShoppingForm
 * lets the product selection page hand the chosen items back through appendBody.
 */
@Permission("base.product.manage")
@Component
@Scope("prototype")
@Webform(module = "Pdm", name = "规格代码定义", group = MenuGroupEnum.选购菜单)
public class FrmPartSpec extends CustomForm implements ShoppingForm {

    /**
     * Lists spec heads. The search form is bound to the "FrmPartSpec" buffer, the search service
     * runs on the values it reads, and the result is drawn as blocks on phones or as a grid on
     * PCs. Each row links to modify with its Code_. The delete action writes into this same
     * buffer, so its message appears here once after the redirect.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        // Header
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("规格代码定义"));
        // ToolBar
        UIToolbar toolbar = jspPage.getToolBar(this);
        // Help
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("规格代码定义"));
        // Footer
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加"), "FrmPartSpec.append");
        // Content
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartSpec")) {
            // Client-side hooks run once the page loads; their behaviour lives in the page
            // scripts, not here.
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
            });
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // The record limit starts at 500. The search text block is tied to MaxRecord_, so the
            // request can change it.
            dataIn.setValue("MaxRecord_", 500);
            search.action("FrmPartSpec").buffer(buff).dataRow(dataIn).strict(false);
            // Phones start with the code and name filters hidden. PCs switch them to selectable
            // display and use a separate template id, so the two clients keep separate search
            // layouts.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // SearchText_ is the free-text field. The code and name blocks below take the display
            // mode chosen above.
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            search.addBlock(formStyle.getString(Lang.as("规格类码"), "Code_")).display(display);
            search.addBlock(formStyle.getString(Lang.as("规格名称"), "Name_")).display(display);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // search.dataRow() carries the filter fields and MaxRecord_ after readAll has read the
            // submitted values.
            ServiceSign svr = PdmServices.SvrPartSpec.search.callLocal(this, search.dataRow());
            // On a failed search only the message is shown; no list is drawn.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 移动版表單
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                // Mobile rows use two blocks: sequence, name and a view link on top, then code and
                // code length underneath.
                block1.slot0(blockStyle.getIt());
                block1.slot1(blockStyle.getRowString(Lang.as("规格名称"), "Name_").hideTitle(true));
                block1.slot2(blockStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmPartSpec.modify");
                    // The lambda reads dataOut's current record when the link is rendered, so it
                    // relies on the chunk walking dataOut row by row.
                    url.putParam("code", dataOut.getString("Code_"));
                    return url.getUrl();
                }));

                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(blockStyle.getRowString(Lang.as("规格类码"), "Code_"));
                block11.slot1(blockStyle.getRowString(Lang.as("代码长度"), "CodeLen_"));

            } else {
                // 计算机版表单
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // PC layout: sequence, code, name and code length columns, plus a view column.
                new ItField(grid);
                new StringField(grid, Lang.as("规格类码"), "Code_", 6);
                StringField col2 = new StringField(grid, Lang.as("规格名称"), "Name_", 10);
                col2.setShortName("");
                new StringField(grid, Lang.as("代码长度"), "CodeLen_", 6);
                OperaField opera = new OperaField(grid);
                opera.setShortName("").setName(Lang.as("查看"));
                // The callback gets the row being rendered, so each row links to modify with its
                // own Code_.
                opera.createUrl((record, url) -> {
                    url.setSite("FrmPartSpec.modify");
                    url.putParam("code", record.getString("Code_"));
                });
            }

            // 获取缓存中的错误消息
            String msg = jspPage.getValue(buff, "msg");
            // The message is shown once and then blanked in the buffer, so a reload does not show
            // it again.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows an empty head form for a new spec. When the request carries "opera", the form values
     * go to the append service. On success the browser moves to modify for the Code_ the service
     * returned. On failure the submitted head is put back into the form together with the error.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        // Header
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartSpec", Lang.as("规格代码定义"));
        header.setPageTitle(Lang.as("增加"));
        // ToolBar
        UIToolbar toolbar = jspPage.getToolBar(this);
        // Help
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("新增规格代码"));
        // Footer
        UIFooter footer = jspPage.getFooter();
        // The save button submits "form1" by script, so the id set below must stay "form1".
        footer.addButton(Lang.as("保存"), "javascript:submitForm('form1', '1', 'FrmPartSpec.append')");
        // Content
        UIFormVertical form = jspPage.createForm();
        form.setId("form1");
        form.setAction("FrmPartSpec.append");
        new StringField(form, Lang.as("规格名称"), "Name_");
        new StringField(form, Lang.as("代码长度"), "CodeLen_");
        new BooleanField(form, Lang.as("使用时增加"), "UsedAppend_");
        // 保存数据
        form.readAll();
        // A plain visit has no "opera" parameter and only renders the form; a script submit
        // supplies it.
        String submit = getRequest().getParameter("opera");
        if (submit != null) {
            ServiceSign svr = PdmServices.SvrPartSpec.append.callLocal(this, form.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                // svr.dataIn().head() is the row that was sent, so the user's entries stay visible
                // after a failed save.
                form.setRecord(svr.dataIn().head());
                return jspPage;
            }
            // 将提示消息写入修改页的缓存
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartSpec.modify")) {
                // The message goes into the modify page's buffer rather than this page's, because
                // the redirect lands on modify, which shows and clears it.
                buff.setValue("msg", Lang.as("新增成功！"));
                return new RedirectPage(this, "FrmPartSpec.modify?code=" + svr.dataOut().head().getString("Code_"));
            }
        }
        return jspPage;
    }

    /**
     * Edits one spec head and its body lines. download returns the head plus the body rows. Head
     * fields are saved by script through saveData, and the body grid cells are saved the same way.
     * New body lines come from a hidden form posted to saveBody; rows are removed through
     * deleteBody. Each body row links to its own material list.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        // Header
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartSpec", Lang.as("规格代码定义"));
        header.setPageTitle(Lang.as("修改"));
        // ToolBar
        UIToolbar toolbar = jspPage.getToolBar(this);
        // Help
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改规格代码"));
        // Footer
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加"), "javascript:appendSpec();");
        // Content
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartSpec.modify")) {
            // saveData, saveBody and deleteBody read "code" back from this same buffer key, so
            // they work only after this page has seen a code.
            String code = jspPage.getValue(buff, "code");
            if ("".equals(code)) {
                jspPage.setMessage(Lang.as("规格类码为空，请重新进入该页面！"));
                return jspPage;
            }
            // The delete link puts the code in the URL because delete reads it from the request
            // parameter, not the buffer.
            footer.addButton(Lang.as("删除"), "FrmPartSpec.delete?code=" + code);
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setSearchTitle(Lang.as("规格定义"));
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            // One call returns both the head (in dataOut.head()) and the body rows, which feed the
            // head form and the grid below.
            ServiceSign svr = PdmServices.SvrPartSpec.download.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Code_ is read-only here; the head is identified by it in every later call.
            new StringField(search, Lang.as("规格类码"), "Code_").setReadonly(true);
            new StringField(search, Lang.as("规格名称"), "Name_");
            new StringField(search, Lang.as("代码长度"), "CodeLen_");
            new BooleanField(search, Lang.as("使用时增加"), "UsedAppend_");
            new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            // A plain button rather than a submit: saveTran posts to saveData by script, and
            // saveData answers with a JSON message instead of a page.
            bt0.setType("button").setOnclick("saveTran('FrmPartSpec.saveData', this)");
            search.setRecord(dataOut.head());

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/base/code/FrmPartSpec-1.js");
            // initTran receives the user's auto-save interval from TranAutoSave.
            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // Hidden form that the footer's appendSpec() script works with. Its description and
            // customCode inputs post to saveBody, which reads those two names.
            jspPage.appendContent(html -> {
                html.println("<div id='append' style='display: none;'>");
                html.println("<form method='post' action='FrmPartSpec.saveBody'>");
                html.println("<div>描述：<input type='text' id='description' name='description'></div>");
                html.println("<div>代码：<input type='text' id='customCode' name='customCode'></div>");
                html.println("<div>备注：<input type='text' name='remark'></div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button name='append'>添加</button>");
                html.println("</div>");
                html.println("</form>");
                html.println("</div>");
            });

            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.setCaption(Lang.as("相关操作"));
            // Type "1" with an empty specCode opens the list for the whole spec. The per-row link
            // below uses type "2" with the row's SpecCode_.
            section2.addUrl().setName(Lang.as("规格材料清单")).setSite("FrmPartSpec.downloadPartSpecList").putParam("code", code)
                    .putParam("type", "1").putParam("specCode", "");
            // The grid sits inside a form whose action is deleteBody.
            UIForm acform = new UIForm(jspPage.getDocument().getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmPartSpec.deleteBody");
            // Data Grid
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            // A page size of 10000 keeps all body lines on one page, so script edits and saveData
            // see every row.
            grid.getPages().setPageSize(10000);
            AbstractField it = new StringField(grid, Lang.as("序"), "It_", 2).setShortName("");
            // Code, description and remark are editable cells. saveData copies back only
            // SpecCode_, CustomCode_, Description_ and Remark_, matched by It_.
            AbstractField col5 = new StringField(grid, Lang.as("代码"), "CustomCode_", 6).setReadonly(false);
            StringField col2 = new StringField(grid, Lang.as("描述"), "Description_", 10);
            col2.setShortName("").setReadonly(false);
            AbstractField col3 = new StringField(grid, Lang.as("备注"), "Remark_", 15);
            col3.setReadonly(false);
            OperaField fdDelete = new OperaField(grid);
            fdDelete.setWidth(3);
            fdDelete.setField("fdDelete");
            fdDelete.setValue(Lang.as("删除"));
            fdDelete.setShortName("");
            fdDelete.createUrl((record, url) -> {
                // The script gets the row's SpecCode_ in the URL and its It_ as a separate
                // argument.
                url.setSite(String.format("javascript:deleteBody('FrmPartSpec.deleteBody?specCode=%s',%s)",
                        record.getString("SpecCode_"), record.getInt("It_")));
            });

            // Opens the material list of this single body line: type "2" plus the line's
            // SpecCode_.
            OperaField opera = new OperaField(grid);
            opera.setShortName("").setName(Lang.as("清单信息"));
            opera.setValue(Lang.as("材料清单"));
            opera.createUrl((record, url) -> {
                url.setSite("FrmPartSpec.downloadPartSpecList");
                url.putParam("code", record.getString("Code_"));
                url.putParam("specCode", record.getString("SpecCode_"));
                url.putParam("type", "2");
            });

            // On phones the grid is laid out as two lines per row; the PC keeps the default single
            // line.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col2, fdDelete, opera);
                grid.addLine().addItem(col5, col3).setTable(true);
            }

            // 获取缓存中的错误消息
            String msg = jspPage.getValue(buff, "msg");
            // One-shot message, for example the add or delete result written before a redirect
            // here; it is cleared after showing.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Deletes a spec head by the "code" request parameter. On success a message goes into the list
     * page buffer and the browser returns to the list. On failure the message goes into the modify
     * buffer and the redirect to modify carries no code parameter, so modify has to find the code
     * through its buffer.
     */
    public IPage delete() {
        // Both buffers are opened in one try so each is closed whichever branch returns.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartSpec");
             MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartSpec.modify")) {
            String code = getRequest().getParameter("code");
            ServiceSign svr = PdmServices.SvrPartSpec.delete.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                buffModify.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmPartSpec.modify");
            }
            // Example: deleting code "A1" stores a message naming A1, which execute shows once.
            buff.setValue("msg", String.format(Lang.as("规格类码%s已删除！"), code));
            return new RedirectPage(this, "FrmPartSpec");
        }
    }

    /**
     * Ajax save for the modify page. The "data" parameter is a JSON DataSet whose head holds the
     * edited head fields and whose rows hold It_ plus the edited cells. Fresh rows are downloaded,
     * the posted head is copied over, and each posted row is merged into the row with the same
     * It_. The whole set is then sent to the modify service. The reply goes straight to the
     * response and null is returned, so no page is rendered.
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartSpec.modify")) {
            // The code comes only from the buffer set by modify, not from the request.
            String code = buff.getString("code");
            if ("".equals(code)) {
                rm.setMessage(Lang.as("规格类码不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }

            // Current data is downloaded first, so rows and fields missing from the post keep
            // their stored values.
            ServiceSign svr = PdmServices.SvrPartSpec.download.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr.dataOut();
            // copyValues overwrites the head fields present in the posted head. UsedAppend_ is
            // then set explicitly from the posted head's getBoolean value.
            dataOut.head().copyValues(dataSet.head());
            dataOut.head().setValue("UsedAppend_", dataSet.head().getBoolean("UsedAppend_"));

            // Restricts the row merge to these four fields. Other columns of the downloaded row,
            // such as It_ or Code_, are not taken from the post.
            FieldDefs defs = new FieldDefs();
            for (String fieldCode : Arrays.asList("SpecCode_", "CustomCode_", "Description_", "Remark_")) {
                defs.add(fieldCode);
            }

            dataSet.first();
            while (dataSet.fetch()) {
                // A posted It_ that is not in the downloaded rows stops the save before the modify
                // service is called, so nothing is written.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
            }

            // The service input is built as a new DataSet holding the merged head and all rows.
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(dataOut.head());
            dataIn.appendDataSet(dataOut);
            svr = PdmServices.SvrPartSpec.modify.callLocal(this, dataIn);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.dataOut().message());
            }
            getResponse().getWriter().print(rm);
            return null;
        }
    }

    /**
     * Adds one body line to the spec whose code is in the modify buffer. It calls
     * SvrPartSpec.appendBody on the Spring bean directly instead of through a ServiceSign. The
     * result message is stored in the modify buffer and the browser goes back to modify for the
     * same code.
     */
    public IPage saveBody() throws DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartSpec.modify")) {
            String code = jspPage.getValue(buff, "code");
            // Throws DataValidateException with this message when the code read from the buffer is
            // empty.
            DataValidateException.stopRun(Lang.as("缓存出错，找不到规格类码！"), "".equals(code));
            // description and customCode are the names of the inputs in modify's hidden append
            // form.
            String description = jspPage.getValue(buff, "description");
            String customCode = jspPage.getValue(buff, "customCode");

            SvrPartSpec svrPartSpec = SpringBean.get(SvrPartSpec.class);
            // The body line is keyed by the head's Code_. CustomCode_ and Description_ come from
            // the form.
            DataSet dataOut = svrPartSpec.appendBody(this, DataRow.of(
                    "Code_", code,
                    "CustomCode_", customCode,
                    "Description_", description));
            // Either outcome becomes the one-shot message that modify shows after the redirect.
            if (dataOut.isFail()) {
                buff.setValue("msg", dataOut.message());
            } else {
                buff.setValue("msg", Lang.as("添加成功！"));
            }
            return new RedirectPage(this, String.format("FrmPartSpec.modify?code=%s", code));
        }
    }

    /**
     * Removes body lines from a spec. The rows whose It_ appears in the posted "it" values are
     * deleted from the downloaded set, and the remaining set is sent to the modify service with
     * "specCode" and "delete" marks in the head. The result is written as a JSON ResultMessage and
     * null is returned.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartSpec.modify")) {
            String code = jspPage.getValue(buff, "code");
            String specCode = jspPage.getValue(buff, "specCode");
            // A failed download redirects to modify with the message; the JSON reply further down
            // is not written in that case.
            ServiceSign svr = PdmServices.SvrPartSpec.download.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, String.format("FrmPartSpec.modify?code=%s", code));
            }
            DataSet ds = svr.dataOut();
            // getParameterValues returns null when no "it" was posted. Then no row is removed, but
            // the modify service is still called with the full set.
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    // Each value is matched against It_. A value with no matching row is skipped
                    // silently.
                    if (ds.locate("It_", it))
                        ds.delete();
                }
            }

            ResultMessage rm = new ResultMessage();
            DataSet dataIn = new DataSet();
            // These marks are set before copyValues, so a downloaded head field with the same name
            // would replace them.
            dataIn.head().setValue("specCode", specCode);
            dataIn.head().setValue("delete", "delete");
            dataIn.head().copyValues(ds.head());
            dataIn.appendDataSet(ds);
            svr = PdmServices.SvrPartSpec.modify.callLocal(this, dataIn);
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("删除成功！"));
            }
            getResponse().getWriter().print(rm);
            return null;
        }
    }

    /**
     * Shows the material list of a spec (empty specCode) or of one spec line. code, type and
     * specCode are read through this page's buffer, and every later list action reads them back
     * from there. The grid is read-only once every row is final. The row count is also written to
     * or removed from the ShoppingImpl store under TBType.GGQD for this code. A totals section
     * sums quantity, base and loss rate.
     */
    public IPage downloadPartSpecList() {
        UICustomPage jspPage = new UICustomPage(this);
        // Header
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartSpec", Lang.as("规格代码定义"));
        header.addLeftMenu("FrmPartSpec.modify", Lang.as("修改"));
        // ToolBar
        UIToolbar toolbar = jspPage.getToolBar(this);
        // Help
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("维护规格代码定义材料使用清单"));
        // Content
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartSpec.downloadPartSpecList")) {
            // The same buffer key is used by selectProduct, appendBody, modifyList, deleteList,
            // deleteListBody, setSortByClass and saveListData.
            String code = jspPage.getValue(buff, "code");
            String type = jspPage.getValue(buff, "type");
            String specCode = jspPage.getValue(buff, "specCode");
            // The title depends only on whether a spec line is selected.
            if ("".equals(specCode)) {
                header.setPageTitle(Lang.as("规格材料清单"));
            } else {
                header.setPageTitle(Lang.as("详细材料清单"));
            }
            if ("".equals(code)) {
                jspPage.setMessage(Lang.as("规格代码为空，请重新进入该页面！"));
                return jspPage;
            }
            // type and specCode decide whether the service returns the spec-level list or the list
            // of one line.
            ServiceSign dataIn = PdmServices.SvrPartSpec.downloadList.callLocal(this, DataRow.of("Code_", code, "type", type, "specCode", specCode));
            if (dataIn.isFail()) {
                jspPage.setMessage(dataIn.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = dataIn.dataOut();
            // Footer
            UIFooter footer = jspPage.getFooter();
            // The add button opens the product picker in "add" mode. The current code, type and
            // specCode travel in the URL too.
            footer.addButton(Lang.as("增加"),
                    String.format("FrmPartSpec.selectProduct?selectTag=add&code=%s&type=%s&specCode=%s", code, type, specCode));

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            search.setAction("FrmPartSpec.modify");
            search.setRecord(dataOut.head());
            new StringField(search, Lang.as("规格类码"), "Code_").setReadonly(true);
            new StringField(search, Lang.as("规格名称"), "Name_").setReadonly(true);
            new StringField(search, Lang.as("代码长度"), "CodeLen_").setReadonly(true);
            new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);
            // With a spec line selected, that line's fields are shown read-only above the grid.
            if (!"".equals(specCode)) {
                new StringField(search, Lang.as("序"), "It_").setReadonly(true);
                new StringField(search, Lang.as("代码"), "SpecCode_").setReadonly(true);
                new StringField(search, Lang.as("描述"), "Description_").setReadonly(true);
                new StringField(search, Lang.as("备注"), "Remark_").setReadonly(true);
            }
            search.readAll();
            jspPage.setSearchWaitingId(search.getId());
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            // As on modify, saving is a script post; here it goes to saveListData.
            bt0.setType("button").setOnclick(String.format("saveTran('FrmPartSpec.saveListData?',this)"));
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteCodeClassList");
            acform.setAction("FrmPartSpec.deleteCodeClassList");
            // Data Grid
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            grid.getPages().setPageSize(10000);

            // status is true only when the list has at least one row and every row has Final_ set.
            // For example, 3 rows with one not final give false, and 0 rows give false, so an
            // empty list stays editable.
            boolean status = dataOut.size() > 0;
            // This loop can break partway through the rows; the totals loop further down calls
            // first() again before summing.
            while (dataOut.fetch()) {
                if (!dataOut.getBoolean("Final_")) {
                    status = false;
                    break;
                }
            }

            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            StringField col6 = new StringField(grid, Lang.as("单位"), "Unit_", 2);
            AbstractField col7 = new StringField(grid, Lang.as("制程代码"), "ProcCode_", 0);
            // When status is true, process, quantity, base, loss-rate and main-material cells all
            // become read-only.
            col7.setReadonly(status);
            StringField col2 = new StringField(grid, Lang.as("制程名称"), "ProcName_", 4);
            col2.setShortName(Lang.as("制程"));
            // Clicking the process name calls selectProcess with the field name of the
            // process-code column.
            col2.setOnclick(String.format("selectProcess(this,'%s')", col7.getField()));
            col2.setReadonly(status);

            DoubleField col3 = new DoubleField(grid, Lang.as("用量"), "AssNum_", 4);
            // Each numeric cell calls onGridEdit() when edited. The totals below carry element ids
            // (totalAssNum, totalBaseNum, totalLoseRate).
            col3.getEditor().setOnUpdate("onGridEdit()");
            col3.setReadonly(status);
            DoubleField col4 = new DoubleField(grid, Lang.as("底数"), "BaseNum_", 4);
            col4.getEditor().setOnUpdate("onGridEdit()");
            col4.setReadonly(status);
            DoubleField col5 = new DoubleField(grid, Lang.as("损耗率"), "LoseRate_", 4);
            col5.getEditor().setOnUpdate("onGridEdit()");
            col5.setReadonly(status);
            BooleanField col8 = new BooleanField(grid, Lang.as("主材"), "MainMaterial_", 3);
            col8.setReadonly(status);
            OperaField opera = new OperaField(grid);
            opera.setName(Lang.as("查看"));
            opera.setShortName("");
            opera.createUrl((record, url) -> {
                url.setSite("FrmPartSpec.modifyList");
                url.putParam("code", record.getString("Code_"));
                url.putParam("it", record.getString("It_"));
            });

            OperaField opera2 = new OperaField(grid);
            opera2.setWidth(3);
            opera2.setField("opera2");
            opera2.setValue(Lang.as("备注"));
            opera2.setName(Lang.as("备注"));
            opera2.setShortName("");
            opera2.createUrl((record, url) -> {
                // Toggles the element "tr<recNo>_1", the second grid line of that record, which
                // holds the remark.
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
            });

            new StringField(grid.getLine(1), "", "blank");
            new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2).setReadonly(false);
            // The remark cell spans as many columns as the master line has fields.
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            OperaField fdDelete = new OperaField(grid);
            fdDelete.setWidth(3);
            fdDelete.setField("fdDelete");
            fdDelete.setValue(Lang.as("删除"));
            fdDelete.setShortName("");
            fdDelete.createUrl((record, url) -> {
                url.setSite(String.format("javascript:deleteAlter('FrmPartSpec.deleteListBody?',%s)", record.getInt("It_")));
            });
            grid.addComponent(fdDelete);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera, fdDelete);
                grid.addLine().addItem(col6, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col8).setTable(true);
            } else {
                // On PCs the remark line is shown only when Remark_ is not empty; the phone layout
                // above uses its own lines instead.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }

            // When the list is not fully final, the row count is written under GGQD for this code;
            // once every row is final the entry is removed.
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            if (!status) {
                shop.write(TBType.GGQD, code, dataOut.size());
            } else {
                shop.delete(TBType.GGQD, code);
            }

            UIToolbar toolbar2 = jspPage.getToolBar();
            UISheetLine section2 = new UISheetLine(toolbar2);
            section2.setCaption(Lang.as("数据合计"));
            // Plain sums over all rows. LoseRate_ is summed too, so two rows at 0.05 and 0.1 show
            // 0.15, not an average.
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
            // Both links use the head's Code_. The import link also passes specCode, which
            // importExcel puts into hidden fields.
            section3.addUrl().setSite("FrmPartSpec.setSortByClass").setName(Lang.as("按类别及品名规格排序"))
                    .putParam("code", dataOut.head().getString("Code_"));
            section3.addUrl().setSite("FrmPartSpec.importExcel").setName(Lang.as("从excel导入")).putParam("code", dataOut.head().getString("Code_"))
                    .putParam("specCode", specCode);
            // 获取缓存中的错误消息
            String msg = jspPage.getValue(buff, "msg");
            // Shows a message left by deleteList, setSortByClass and similar actions after their
            // redirect, then clears it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage selectProduct() throws TBNotSupportException {
        // Opens the shared product selection page for the material list. selectTag ("add" from the
        // list footer, "replace" from modifyList) is stored in the list buffer when it is present.
        // Later picker requests without it therefore keep the last mode, and appendBody reads it
        // from there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartSpec.downloadPartSpecList")) {
            String selectTag = getRequest().getParameter("selectTag");
            if (selectTag != null && !"".equals(selectTag)) {
                buff.setValue("selectTag", selectTag);
            } else {
                selectTag = buff.getString("selectTag");
            }

            // The picker's owner and back target is the material list page. Its own action returns
            // here.
            SelectPage gather = SelectPageFactory.get(this, "FrmPartSpec.selectProduct");
            gather.getMenuPath().put("FrmPartSpec.downloadPartSpecList", Lang.as("规格材料清单"));
            gather.setOwnerPage("FrmPartSpec.downloadPartSpecList");
            gather.setAction("FrmPartSpec.selectProduct");
            gather.setShowBackButton(true);

            UICustomPage jspPage = (UICustomPage) gather.execute();
            // 将要替换的商品编号存入缓存
            jspPage.getValue(buff, "replacePart");
            return jspPage;
        }
    }

    /**
     * Callback from the product picker with the selected items. The mode comes from selectTag in
     * the list buffer: "replace" swaps the part of one row, anything else appends new rows. Any
     * exception, including a failing number parse of type, becomes a message on the ShoppingHandle
     * instead of propagating.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartSpec.downloadPartSpecList")) {
            String code = jspPage.getValue(buff, "code");
            String type = jspPage.getValue(buff, "type");
            String specCode = jspPage.getValue(buff, "specCode");
            String selectTag = jspPage.getValue(buff, "selectTag");
            if ("replace".equals(selectTag)) {
                replacePartCode(jspPage, sh, items, code, type, specCode, buff);
            } else {
                appendListBody(sh, items, code, type, specCode);
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Appends each selected product as a new material row, then saves the whole list through
     * modifyList. A part already in the list adds a note to msg. Once msg is non-empty every later
     * item is skipped as well, but the rows appended so far are still saved. For example, with
     * items A (new), B (listed) and C (new): A is appended, B adds a note, C is skipped, and only
     * A is saved.
     */
    private void appendListBody(ShoppingHandle sh, List<ShopRecord> items, String code, String type, String specCode) {
        ServiceSign svr = PdmServices.SvrPartSpec.downloadList.callLocal(this, DataRow.of("Code_", code, "type", type, "specCode", specCode));
        if (svr.isFail()) {
            sh.addMessage(svr.dataOut().message());
            return;
        }
        DataRow headOut = svr.dataOut().head();
        DataSet dataOut = svr.dataOut();
        DataSet dataIn = new DataSet();
        // type and specCode are set before copyValues, so head fields of the same name from the
        // download would replace them.
        dataIn.head().setValue("type", type);
        dataIn.head().setValue("specCode", specCode);
        dataIn.head().copyValues(headOut);
        dataIn.appendDataSet(dataOut);

        String msg = "";
        String partCode = "";
        double num = 0;
        // Every new row gets the corporation's default process code.
        String defProcCode = DefaultProcCode.getSetup(this);
        for (ShopRecord item : items) {
            partCode = item.getPartCode();
            num = item.getNum();
            // Only the downloaded rows are checked, so the same part picked twice in one batch is
            // not caught here.
            if (dataOut.locate("PartCode_", partCode)) {
                // 列表里已存在
                msg = msg + String.format(Lang.as("商品编号 %s 已存在，不用重复添加！"), partCode);
            }
            if (!"".equals(msg)) {
                continue;
            }
            // The stock lookup supplies Unit_. A failure returns at once and nothing is saved.
            svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, DataRow.of("PartCode_", partCode));
            if (svr.isFail()) {
                sh.addMessage(svr.dataOut().message());
                return;
            }
            DataSet data = svr.dataOut();

            // Moving to the last row and adding one numbers the new row after it; with no rows the
            // cursor is at eof and numbering starts at 1. Example: existing It_ 1..4 gives 5, then
            // 6 for the next item. This assumes the last row holds the highest It_.
            dataIn.setRecNo(dataIn.size());
            int it = dataIn.eof() ? 1 : dataIn.getInt("It_") + 1;
            dataIn.append();
            dataIn.setValue("CorpNo_", getCorpNo());
            dataIn.setValue("Code_", code);
            // parseInt throws on an empty or non-numeric type. appendBody's catch turns that into
            // a handle message.
            dataIn.setValue("Type_", Integer.parseInt(type));
            dataIn.setValue("SpecCode_", specCode);
            dataIn.setValue("ProcCode_", defProcCode);
            dataIn.setValue("PartCode_", partCode);
            dataIn.setValue("It_", it);
            dataIn.setValue("AssNum_", num);
            // New rows start with the picked quantity, a base of 1, a loss rate of 0 and not
            // final.
            dataIn.setValue("BaseNum_", 1);
            dataIn.setValue("LoseRate_", 0);
            dataIn.setValue("Unit_", data.getString("Unit_"));
            dataIn.setValue("Final_", false);
            dataIn.setValue("AppUser_", getUserCode());
            dataIn.setValue("AppDate_", new Datetime());
            dataIn.setValue("UpdateUser_", getUserCode());
            dataIn.setValue("UpdateDate_", new Datetime());
        }

        svr = PdmServices.SvrPartSpec.modifyList.callLocal(this, dataIn);
        if (svr.isFail()) {
            sh.addMessage(svr.dataOut().message());
            return;
        } else {
            // When msg is set, the save still happened but the handle gets only the duplicate
            // notes and no result flag.
            if (!"".equals(msg)) {
                sh.addMessage(msg);
            } else {
                sh.addMessage(Lang.as("添加成功！"));
                sh.setResult(true);
                // setNum receives the total row count of the list, not just the added rows: 4
                // existing plus 2 new gives 6.
                sh.setNum(dataIn.size());
            }
        }
    }

    /**
     * Replaces the part on one material row, the row whose PartCode_ equals replacePart from the
     * buffer, with the single selected product. More than one selected item is refused. A product
     * that is already in the list blocks the swap. The matched row gets the new part code, its
     * stock unit and the update stamp, and the whole list is saved through modifyList.
     */
    private void replacePartCode(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items,
                                 String code, String type, String specCode, MemoryBuffer buff) {
        String replacePart = jspPage.getValue(buff, "replacePart");
        if (items.size() != 1) {
            sh.addMessage(Lang.as("请您一次只选择一个商品进行替换！"));
            return;
        }

        ServiceSign svr = PdmServices.SvrPartSpec.downloadList.callLocal(this, DataRow.of("Code_", code, "type", type, "specCode", specCode));
        if (svr.isFail()) {
            sh.addMessage(svr.dataOut().message());
            return;
        }
        DataRow headOut = svr.dataOut().head();
        DataSet dataOut = svr.dataOut();
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("Code_", code);
        dataIn.head().setValue("type", type);
        dataIn.head().setValue("specCode", specCode);
        // Rows are appended first and the downloaded head is copied afterwards, so downloaded head
        // fields with the same names replace the Code_, type and specCode set just above.
        dataIn.appendDataSet(dataOut);
        dataIn.head().copyValues(headOut);

        String msg = "";
        String newPartCode = "";
        for (ShopRecord item : items) {
            newPartCode = item.getPartCode();
            // locate moves the cursor. The next locate for replacePart repositions it before any
            // value is written.
            if (dataIn.locate("PartCode_", newPartCode)) {
                // 列表里已存在
                msg = msg + String.format(Lang.as("商品 %s 已存在于材料使用清单中，无法替换！"), newPartCode);
            }
            if (!"".equals(msg)) {
                continue;
            }

            // When replacePart is not in the list, no row changes.
            if (dataIn.locate("PartCode_", replacePart)) {
                svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, DataRow.of("PartCode_", newPartCode));
                if (svr.isFail()) {
                    sh.addMessage(svr.dataOut().message());
                    return;
                }
                DataSet data = svr.dataOut();
                dataIn.setValue("PartCode_", newPartCode);
                dataIn.setValue("Unit_", data.getString("Unit_"));
                dataIn.setValue("UpdateDate_", new Datetime());
                dataIn.setValue("UpdateUser_", getUserCode());
            }
        }

        // Any duplicate note cancels the save entirely, unlike appendListBody.
        if (!"".equals(msg)) {
            sh.addMessage(msg);
        } else {
            svr = PdmServices.SvrPartSpec.modifyList.callLocal(this, dataIn);
            if (svr.isFail()) {
                sh.addMessage(svr.dataOut().message());
            } else {
                sh.setResult(true);
                sh.addMessage(String.format(Lang.as("商品 %s 已成功替换为商品 %s ！"), replacePart, newPartCode));
            }
        }
    }

    /**
     * Edits one material row chosen by "it" from the request or the list buffer. The row is
     * located by It_ and bound to a vertical form. On submit (an "opera" parameter) the form
     * values are copied into that row and the whole list is saved through modifyList. A product
     * replacement link appears only when the head's Status_ is 0.
     */
    public IPage modifyList() {
        UICustomPage jspPage = new UICustomPage(this);
        // Header
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartSpec", Lang.as("规格代码定义"));
        header.addLeftMenu("FrmPartSpec.modify", Lang.as("修改"));
        header.addLeftMenu("FrmPartSpec.downloadPartSpecList", Lang.as("材料清单"));
        header.setPageTitle(Lang.as("修改单身明细"));
        // Footer
        UIFooter footer = jspPage.getFooter();
        // Content
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartSpec.downloadPartSpecList")) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmPartSpec.modifyList");
            search.setId("modifyList");
            String code = jspPage.getValue(buff, "code");
            String type = jspPage.getValue(buff, "type");
            String specCode = jspPage.getValue(buff, "specCode");

            // The full list is downloaded even for one row, because modifyList is always sent the
            // complete set.
            ServiceSign dataIn = PdmServices.SvrPartSpec.downloadList.callLocal(this, DataRow.of("Code_", code, "type", type, "specCode", specCode));
            if (dataIn.isFail()) {
                jspPage.setMessage(dataIn.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = dataIn.dataOut();
            // type and specCode go into the head so they travel to the modifyList service through
            // copyValues below.
            dataOut.head().setValue("type", type);
            dataOut.head().setValue("specCode", specCode);
            int status = dataOut.head().getInt("Status_");
            String it = jspPage.getValue(buff, "it");

            // Without a row number nothing can be located, so the page stops here with a message.
            if (it == null || "".equals(it)) {
                jspPage.setMessage(Lang.as("序不允许为空！"));
                return jspPage;
            }
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", search.getId()));

            footer.addButton(Lang.as("删除"), "FrmPartSpec.deleteList?it=" + it);
            // When no row has this It_, the form gets no record and shows empty fields.
            dataOut.first();
            if (dataOut.locate("It_", it)) {
                search.setRecord(dataOut.current());
            }
            StringField col1 = new StringField(search, Lang.as("商品编号"), "PartCode_");
            col1.setReadonly(true);
            // Builds the display text from Desc_ and Spec_, joined by a full-width comma only when
            // Spec_ is set. Example: Desc_ "Bolt" and Spec_ "M6" give "Bolt，M6"; an empty Spec_
            // gives "Bolt".
            new StringField(search, Lang.as("品名规格"), "descSpec").createText((rs, html) -> {
                String descSpec = rs.getString("Desc_");
                String spec = rs.getString("Spec_");
                if (!"".equals(spec)) {
                    descSpec = descSpec + "，" + spec;
                }
                html.println(descSpec);
            }).setReadonly(true);
            new StringField(search, Lang.as("单位"), "Unit_").setReadonly(true);
            CodeNameField col3 = new CodeNameField(search, Lang.as("制程名称"), "ProcCode_");
            col3.setNameField("ProcName_");
            col3.setDialog("showBOMProcessDialogDialog");
            col3.setReadonly(true);
            DoubleField col4 = new DoubleField(search, Lang.as("用量"), "AssNum_");
            col4.setAutofocus(true);
            col4.setOnclick("this.select()");
            DoubleField col5 = new DoubleField(search, Lang.as("底数"), "BaseNum_");
            col5.setOnclick("this.select()");
            DoubleField col6 = new DoubleField(search, Lang.as("损耗率"), "LoseRate_");
            col6.setOnclick("this.select()");
            BooleanField col13 = new BooleanField(search, Lang.as("主材"), "MainMaterial_");
            new StringField(search, Lang.as("备注"), "Remark_");

            CodeNameField col9 = new CodeNameField(search, Lang.as("更新人员"), "UpdateUser_");
            col9.setNameField("UpdateName");
            col9.setReadonly(true);
            StringField col10 = new StringField(search, Lang.as("更新日期"), "UpdateDate_");
            col10.setReadonly(true);
            CodeNameField col7 = new CodeNameField(search, Lang.as("建档人员"), "AppUser_");
            col7.setNameField("AppName");
            col7.setReadonly(true);
            StringField col8 = new StringField(search, Lang.as("建档日期"), "AppDate_");
            col8.setReadonly(true);
            // Reads submitted values into the form record after all fields are defined.
            search.readAll();
            // ToolBar
            UIToolbar toolbar = jspPage.getToolBar(this);
            // Help
            UISheetHelp section0 = new UISheetHelp(toolbar);
            section0.addLine(Lang.as("请依照实际情况填写 "));
            section0.addLine(Lang.as("一次只能替换一个商品"));
            // Replacement is offered only when the head's Status_ is 0.
            if (status == 0) {
                UISheetUrl section1 = new UISheetUrl(toolbar);
                UrlRecord url1 = section1.addUrl();
                url1.setName(Lang.as("商品替换"));
                url1.setSite("FrmPartSpec.selectProduct");
                url1.putParam("selectTag", "replace");
                // The current row's part code is passed as replacePart; selectProduct keeps it in
                // the list buffer.
                url1.putParam("replacePart", col1.getString());
            }

            String submit = getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                // dataOut's cursor is still on the row located by It_ above, so copyRecord writes
                // the form values into that row.
                dataOut.copyRecord(search.current());
                DataSet dataIn2 = new DataSet();
                dataIn2.head().copyValues(dataOut.head());
                // The checkbox value is also put into the head as MainMaterial_.
                dataIn2.head().setValue("MainMaterial_", col13.getBoolean());
                dataIn2.appendDataSet(dataOut);
                ServiceSign svr = PdmServices.SvrPartSpec.modifyList.callLocal(this, dataIn2);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                } else {
                    jspPage.setMessage(Lang.as("保存成功!"));
                }
            }
        }
        return jspPage;
    }

    /**
     * Deletes the material row given by "it", renumbers the rest 1..n by position and saves
     * through modifyList. The result is put into the list buffer and the browser returns to the
     * list. Example: rows It_ 1,2,3,4 with 2 deleted are saved as 1,2,3.
     */
    public IPage deleteList() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartSpec.downloadPartSpecList")) {
            String code = jspPage.getValue(buff, "code");
            String type = jspPage.getValue(buff, "type");
            String specCode = jspPage.getValue(buff, "specCode");
            // The row number comes only from the request, unlike code, type and specCode.
            String it = getRequest().getParameter("it");
            ServiceSign dataIn = PdmServices.SvrPartSpec.downloadList.callLocal(this, DataRow.of("Code_", code, "type", type, "specCode", specCode));
            if (dataIn.isFail()) {
                buff.setValue("msg", dataIn.dataOut().message());
                return new RedirectPage(this, "FrmPartSpec.downloadPartSpecList");
            }
            DataSet dataOut = dataIn.dataOut();
            dataOut.head().setValue("type", type);
            dataOut.head().setValue("specCode", specCode);
            // A missing It_ deletes nothing, but the remaining rows are still renumbered and
            // saved.
            if (dataOut.locate("It_", it)) {
                dataOut.delete();
            }
            // first() is needed because locate and delete moved the cursor. recNo starts at 1 for
            // the first row, which gives the new numbering.
            dataOut.first();
            while (dataOut.fetch()) {
                dataOut.setValue("It_", dataOut.recNo());
            }

            DataSet dataIn2 = new DataSet();
            dataIn2.head().copyValues(dataOut.head());
            dataIn2.appendDataSet(dataOut);
            ServiceSign svr = PdmServices.SvrPartSpec.modifyList.callLocal(this, dataIn2);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
        }
        return new RedirectPage(this, "FrmPartSpec.downloadPartSpecList");
    }

    /**
     * Same delete and renumber as deleteList, but answers an Ajax call. The ResultMessage is
     * written to the response and null is returned instead of redirecting.
     */
    public IPage deleteListBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartSpec.downloadPartSpecList")) {
            String code = jspPage.getValue(buff, "code");
            String type = jspPage.getValue(buff, "type");
            String specCode = jspPage.getValue(buff, "specCode");
            String it = getRequest().getParameter("it");
            ServiceSign dataIn = PdmServices.SvrPartSpec.downloadList.callLocal(this, DataRow.of("Code_", code, "type", type, "specCode", specCode));
            if (dataIn.isFail()) {
                rm.setMessage(dataIn.dataOut().message());
                rm.setResult(false);
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = dataIn.dataOut();
            dataOut.head().setValue("type", type);
            dataOut.head().setValue("specCode", specCode);
            if (dataOut.locate("It_", it)) {
                dataOut.delete();
            }
            dataOut.first();
            while (dataOut.fetch()) {
                dataOut.setValue("It_", dataOut.recNo());
            }

            DataSet dataIn2 = new DataSet();
            dataIn2.head().copyValues(dataOut.head());
            dataIn2.appendDataSet(dataOut);
            ServiceSign svr = PdmServices.SvrPartSpec.modifyList.callLocal(this, dataIn2);
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("删除成功！"));
            }
        }
        // The reply is written after the buffer has been closed. A failed download already
        // answered and returned earlier.
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Re-saves the list in the order the getSortData service returns, numbering It_ by position.
     * Rows are copied into a new DataSet so numbering follows that order; if the service returns
     * former rows 3,1,2, they are saved as It_ 1,2,3. The outcome goes into the list buffer and
     * the browser returns to the list.
     */
    public IPage setSortByClass() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartSpec.downloadPartSpecList")) {
            String code = jspPage.getValue(buff, "code");
            String type = jspPage.getValue(buff, "type");
            String specCode = jspPage.getValue(buff, "specCode");

            // code is empty in this branch, so the formatted message carries no number.
            if ("".equals(code)) {
                jspPage.setMessage(String.format(Lang.as("缓存出错，找不到要修改的单号%s！"), code));
                return jspPage;
            }
            ServiceSign dataIn = PdmServices.SvrPartSpec.getSortData.callLocal(this, DataRow.of("Code_", code, "type", type, "specCode", specCode));
            if (dataIn.isFail()) {
                buff.setValue("msg", dataIn.dataOut().message());
                return new RedirectPage(this, "FrmPartSpec.downloadPartSpecList");
            }
            DataSet dataOut = dataIn.dataOut();
            // A fresh set is filled rather than renumbering dataOut in place, so It_ comes from
            // the append position.
            DataSet dataSort = new DataSet();
            dataOut.first();
            while (dataOut.fetch()) {
                dataSort.append();
                dataSort.copyRecord(dataOut.current());
                dataSort.setValue("It_", dataSort.recNo());
            }
            dataSort.head().copyValues(dataOut.head());
            DataSet dataIn2 = new DataSet();
            // specCode and type are set first; the copied head can replace them if it has fields
            // with the same names.
            dataIn2.head().setValue("specCode", specCode);
            dataIn2.head().setValue("type", type);
            dataIn2.head().copyValues(dataSort.head());
            dataIn2.appendDataSet(dataSort);
            ServiceSign svr = PdmServices.SvrPartSpec.modifyList.callLocal(this, dataIn2);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("按类别及品名规格排序成功！"));
            }
            return new RedirectPage(this, "FrmPartSpec.downloadPartSpecList");
        }
    }

    /**
     * Import page with a file input and two buttons. The same action renders the page, downloads
     * the template and runs the import. ImportExcel reads the request, and the "exportTemplate" or
     * "importFile" head value of "true", set by the clicked button's data, picks the branch. Each
     * uploaded file goes through excelAppend. Any exception is printed on the form instead of a
     * redirect.
     */
    public IPage importExcel() {
        UICustomPage jspPage = new UICustomPage(this);
        // Header
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartSpec", Lang.as("规格代码定义"));
        header.addLeftMenu("FrmPartSpec.modify", Lang.as("修改"));
        header.addLeftMenu("FrmPartSpec.downloadPartSpecList", Lang.as("材料清单"));
        header.setPageTitle(Lang.as("从Excel导入"));
        // ToolBar
        UIToolbar toolbar = jspPage.getToolBar(this);
        // Help
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("注：若excel文件数据较多，建议您分多次进行导入！"));
        section.addLine(Lang.as("制程栏位填写名称即可！"));
        // Content
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        // Multipart encoding is needed for the file input to upload.
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        // code and specCode arrive from the list page link and are kept in hidden fields, so the
        // import post carries them to excelAppend.
        form.addHidden("code", getRequest().getParameter("code"));
        form.addHidden("specCode", getRequest().getParameter("specCode"));
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        // 设置按钮
        ButtonField btn1 = new ButtonField(null, null, null);
        // The buttons are created without an owner and attached to the form afterwards. Their data
        // "true" is what the head checks below look for.
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");
        // 点击导入时显示正在导入的提示
        jspPage.addScriptCode(html -> {
            // Puts a progress text into spanMsg when the import button is clicked.
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });
        // 提示信息显示区域
        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");
        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmPartSpec.import");
            imp.init(this);
            // excel文件下载
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                // The template is written to the response, and null is returned so no page is
                // rendered over it.
                imp.exportTemplate();
                return null;
            }
            // 档案导入
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                // code and specCode are read from the imported head, which holds the hidden fields
                // posted with the file.
                DataSet dataSet = imp.dataSet();
                String code = imp.dataSet().head().getString("code");
                String specCode = imp.dataSet().head().getString("specCode");

                // An empty set means no file was uploaded.
                if (dataSet.eof())
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                else {
                    while (dataSet.fetch()) {
                        // Each record is turned into data rows by readFileData and imported on its
                        // own; a failure stops the remaining records through the catch below.
                        DataSet data = imp.readFileData(dataSet.current());
                        excelAppend(data, form, code, specCode);
                    }
                }
            }
        } catch (Exception e) {
            // Any error, including a WorkingException from excelAppend, is shown as a paragraph on
            // the form.
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Sends one file's rows to importMaterial with Code_ and specCode in the head. A failure
     * throws WorkingException with the service message, so importExcel shows it and imports no
     * more files. Success adds a completion line to the form.
     */
    private void excelAppend(DataSet data, UIForm form, String code, String specCode) throws WorkingException {
        DataSet headIn = new DataSet();
        headIn.head().setValue("Code_", code);
        headIn.head().setValue("specCode", specCode);
        headIn.appendDataSet(data);
        ServiceSign svr = PdmServices.SvrPartSpec.importMaterial.callLocal(this, headIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.dataOut().message());
        }
        new UIText(form).setText("<p>材料清单导入完成！</p>");
    }

    /**
     * Ajax save for the material grid. Like saveData, it downloads the list, copies the posted
     * head over and merges posted rows by It_, then saves through modifyList. Here every posted
     * field of a row is copied. The result is returned as a JsonPage.
     */
    public IPage saveListData() {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartSpec.downloadPartSpecList")) {
            String code = buff.getString("code");
            String type = buff.getString("type");
            String specCode = buff.getString("specCode");
            ServiceSign svr = PdmServices.SvrPartSpec.downloadList.callLocal(this, DataRow.of("Code_", code, "type", type, "specCode", specCode));
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
                return new JsonPage(this).setData(rm);
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("type", type);
            dataOut.head().setValue("specCode", specCode);
            // type and specCode from the buffer are set first; a posted head with the same names
            // replaces them.
            dataOut.head().copyValues(dataSet.head());
            dataSet.first();
            while (dataSet.fetch()) {
                // An unknown It_ stops the save before anything is sent.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    return new JsonPage(this).setData(rm);
                }
                // Without a field list, copyRecord takes all posted fields into the located row.
                dataOut.copyRecord(dataSet.current());
            }
            DataSet dataIn2 = new DataSet();
            dataIn2.head().copyValues(dataOut.head());
            dataIn2.appendDataSet(dataOut);
            svr = PdmServices.SvrPartSpec.modifyList.callLocal(this, dataIn2);
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            }
        }
        return new JsonPage(this).setData(rm);
    }

    /**
     * Renumbers SpecCode_ of all body rows for every spec head of the current corporation, in It_
     * order. Each row is posted on its own, without a Transaction. First every row gets a
     * temporary "JZ-n" value, then its final code. Because no final value starts with "JZ-", no
     * final code can equal a temporary one still held by a later row. The reply is a JSON success
     * message.
     */
    public IPage dataForwardPartSpec() {
        // 读取partSpecH
        MysqlQuery dsH = new MysqlQuery(this);
        // Table names are inserted through %s; the corporation filter is built with addWhere.
        dsH.add("select * from %s", "partspech");
        dsH.addWhere().eq("CorpNo_", getCorpNo()).build();
        dsH.open();
        while (dsH.fetch()) {
            // 根据headCode读取partSpecB
            MysqlQuery dsB = new MysqlQuery(this);
            dsB.add("select * from %s", "partspecb");
            dsB.addWhere().eq("CorpNo_", dsH.getString("CorpNo_"))
                    .eq("Code_", dsH.getString("Code_")).build();
            // Ordering by It_ fixes which row receives which new code.
            dsB.add("order by It_");
            dsB.open();
            int codeLen = 0;
            codeLen = dsH.getInt("CodeLen_");
            // A stored length above 10 is replaced by the length of the first row's SpecCode_, or
            // by 2 when the spec has no rows. Example: CodeLen_ 12 with a first code "005" gives
            // 3.
            if (codeLen > 10) {
                codeLen = dsB.size() == 0 ? 2 : dsB.getString("SpecCode_").length();
            }
            while (dsB.fetch()) {
                dsB.edit();
                // recNo counts from 1, giving JZ-1, JZ-2 and so on.
                dsB.setValue("SpecCode_","JZ-"+dsB.recNo());
                dsB.post();
            }
            int specCode = 0;
            char singleSpecCode = '0';
            // first() rewinds after the temporary pass so the final pass starts at the first row
            // again.
            dsB.first();
            while (dsB.fetch()) {
                dsB.edit();
                // Lengths of 0 or 1 use single characters from SvrPartSpec.getNextEncoding,
                // starting from the one after '0'.
                if (codeLen > 1) {
                    specCode++;
                    // Left-pads the counter and keeps the last codeLen characters. Example:
                    // codeLen 3 with counter 7 gives "007"; counter 12 gives "012".
                    String numText = "00000000000000" + specCode;
                    String specCodeNo = numText.substring(numText.length() - codeLen);
                    dsB.setValue("SpecCode_",specCodeNo);
                } else {
                    singleSpecCode = SvrPartSpec.getNextEncoding(singleSpecCode);
                    dsB.setValue("SpecCode_",String.valueOf(singleSpecCode));
                }
                dsB.post();
            }
        }
        return new JsonPage(this).setResultMessage(true,"数据结转完成");
    }

    /**
     * Runs forwardH2 for each corporation number found in codeprincipleh under the fixed filter
     * below, inside one Transaction. The commit is reached only if every forwardH2 call returns
     * without an exception.
     */
    public IPage dataForwardPrinciple() {
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery dsH = new MysqlQuery(this);
            dsH.add("select CorpNo_ from %s", "codeprincipleh");
            // The query is limited to the single corporation number written in the where clause.
            dsH.add("where CorpNo_='240034'");
            dsH.add("group by CorpNo_");
            dsH.open();
            while (dsH.fetch()) {
                forwardH2(dsH.getString("CorpNo_"));
            }
            tx.commit();
        }
        return new JsonPage(this).setResultMessage(true,"数据结转完成");
    }

    /**
     * Reorganises one corporation's codeprincipleh rows in stages. Codes that are non-numeric or
     * 10000 and above get a free number from 1001 up, which is also carried into codeprincipleb.
     * Missing category rows (empty Name_) are created for each level a named row uses. First-level
     * categories from the system name list are marked as system rows, and empty CustomCode_ is
     * filled. Finally Level_ is recomputed and Parent_ is set from category paths.
     */
    private void forwardH2(String corpNo) {
        // Queries and SvrPartPrinciple calls run through a handle for corpNo. The BatchScript
        // below uses this form's handle but names the corporation in its SQL.
        IHandle handle = new RemoteHandle(this, corpNo);
        MysqlQuery allClass = new MysqlQuery(handle);
        allClass.add("select * from %s", "codeprincipleh");
        allClass.add("where CorpNo_='%s'", corpNo);
        allClass.open();
        // Holds the numeric codes under 10000 that stay unchanged; new numbers must avoid them.
        Set<String> allCodeNo = new HashSet<>();
        allCodeNo.clear();
        allClass.forEach(item -> {
            if (Utils.isNumeric(item.getString("Code_")) && item.getInt("Code_") < 10000) {
                allCodeNo.add(item.getString("Code_"));
            }
        });
        allClass.first();
        while (allClass.fetch()) {
            // 非数字或不小于10000的编号
            if (!Utils.isNumeric(allClass.getString("Code_"))
                    || !(allClass.getInt("Code_") < 10000)) {
                // 从1001开始顺延取未使用的编号
                String oldCode = allClass.getString("Code_");
                // Takes the lowest free number above 1000. If 1001 and 1002 are in use, the row
                // gets 1003. The set is updated, so the next renamed row gets 1004.
                int codeNo = 1000;
                do {
                    codeNo++;
                } while (allCodeNo.contains(String.valueOf(codeNo)));
                allClass.edit();
                allClass.setValue("Code_", codeNo);
                allClass.post();
                allCodeNo.add(String.valueOf(codeNo));

                BatchScript bs = new BatchScript(this);
                // Body rows follow their head's new code.
                bs.add("update %s set Code_='%s' where CorpNo_='%s' and Code_='%s'",
                        "codeprincipleb", codeNo, corpNo, oldCode);
                bs.exec();
            }
        }
        // 有名称且有三级类别的记录，补齐各级类别
        MysqlQuery class3Ds = new MysqlQuery(handle);
        // Named rows that use all three class levels.
        class3Ds.add("select * from %s", "codeprincipleh");
        class3Ds.add("where CorpNo_='%s' and Class1_<>'' and Class2_<>'' and Class3_<>'' and Name_<>''", corpNo);
        class3Ds.open();
        while (class3Ds.fetch()) {
            // For each such row, creates the category rows (empty Name_) for its three-level,
            // two-level and one-level paths when they are absent. For example, A/B/C may create
            // categories A/B/C, A/B and A.
            if (EntityMany.open(handle, Codeprincipleh.class, where -> {
                where.eq("Class1_", class3Ds.getString("Class1_"))
                        .eq("Class2_", class3Ds.getString("Class2_"))
                        .eq("Class3_", class3Ds.getString("Class3_"))
                        .eq("Name_", "");
            }).isEmpty()) {
                DataRow headIn = new DataRow();
                headIn.setValue("Class1_", class3Ds.getString("Class1_"));
                headIn.setValue("Class2_", class3Ds.getString("Class2_"));
                headIn.setValue("Class3_", class3Ds.getString("Class3_"));
                SpringBean.get(SvrPartPrinciple.class).append(handle, headIn);
            }
            if (EntityMany.open(handle, Codeprincipleh.class, where -> {
                where.eq("Class1_", class3Ds.getString("Class1_"))
                        .eq("Class2_", class3Ds.getString("Class2_"))
                        .eq("Class3_", "")
                        .eq("Name_", "");
            }).isEmpty()) {
                DataRow headIn = new DataRow();
                headIn.setValue("Class1_", class3Ds.getString("Class1_"));
                headIn.setValue("Class2_", class3Ds.getString("Class2_"));
                SpringBean.get(SvrPartPrinciple.class).append(handle, headIn);
            }
            if (EntityMany.open(handle, Codeprincipleh.class, where -> {
                where.eq("Class1_", class3Ds.getString("Class1_"))
                        .eq("Class2_", "")
                        .eq("Class3_", "")
                        .eq("Name_", "");
            }).isEmpty()) {
                DataRow headIn = new DataRow();
                headIn.setValue("Class1_", class3Ds.getString("Class1_"));
                SpringBean.get(SvrPartPrinciple.class).append(handle, headIn);
            }
        }
        // 有名称且只有二级类别的记录，补齐各级类别
        MysqlQuery class2Ds = new MysqlQuery(handle);
        // Named rows that use only two class levels.
        class2Ds.add("select * from %s", "codeprincipleh");
        class2Ds.add("where CorpNo_='%s' and Class1_<>'' and Class2_<>'' and Class3_='' and Name_<>''", corpNo);
        class2Ds.open();
        while (class2Ds.fetch()) {
            // A two-level path is filled out by repeating Class2_ as Class3_: A/B looks for
            // category A/B/B and creates it when absent.
            if (EntityMany.open(handle, Codeprincipleh.class, where -> {
                where.eq("Class1_", class2Ds.getString("Class1_"))
                        .eq("Class2_", class2Ds.getString("Class2_"))
                        .eq("Class3_", class2Ds.getString("Class2_"))
                        .eq("Name_", "");
            }).isEmpty()) {
                DataRow headIn = new DataRow();
                headIn.setValue("Class1_", class2Ds.getString("Class1_"));
                headIn.setValue("Class2_", class2Ds.getString("Class2_"));
                headIn.setValue("Class3_", class2Ds.getString("Class2_"));
                SpringBean.get(SvrPartPrinciple.class).append(handle, headIn);
                // The named row itself is moved to A/B/B only when that category had to be
                // created.
                class2Ds.edit();
                class2Ds.setValue("Class3_", class2Ds.getString("Class2_"));
                class2Ds.post();
            }
            if (EntityMany.open(handle, Codeprincipleh.class, where -> {
                where.eq("Class1_", class2Ds.getString("Class1_"))
                        .eq("Class2_", class2Ds.getString("Class2_"))
                        .eq("Class3_", "")
                        .eq("Name_", "");
            }).isEmpty()) {
                DataRow headIn = new DataRow();
                headIn.setValue("Class1_", class2Ds.getString("Class1_"));
                headIn.setValue("Class2_", class2Ds.getString("Class2_"));
                SpringBean.get(SvrPartPrinciple.class).append(handle, headIn);
            }
            if (EntityMany.open(handle, Codeprincipleh.class, where -> {
                where.eq("Class1_", class2Ds.getString("Class1_"))
                        .eq("Class2_", "")
                        .eq("Class3_", "")
                        .eq("Name_", "");
            }).isEmpty()) {
                DataRow headIn = new DataRow();
                headIn.setValue("Class1_", class2Ds.getString("Class1_"));
                SpringBean.get(SvrPartPrinciple.class).append(handle, headIn);
            }
        }

        // 有名称且只有一级类别的记录，补齐各级类别
        MysqlQuery class1Ds = new MysqlQuery(handle);
        // Named rows that use only the first class level.
        class1Ds.add("select * from %s", "codeprincipleh");
        class1Ds.add("where CorpNo_='%s' and Class1_<>'' and Class2_='' and Class3_='' and Name_<>''", corpNo);
        class1Ds.open();
        while (class1Ds.fetch()) {
            // The path is filled out by repeating Class1_ as Class2_: A looks for category A/A and
            // creates it when absent. Only in that case is the named row moved to A/A.
            if (EntityMany.open(handle, Codeprincipleh.class, where -> {
                where.eq("Class1_", class1Ds.getString("Class1_"))
                        .eq("Class2_", class1Ds.getString("Class1_"))
                        .eq("Class3_", "")
                        .eq("Name_", "");
            }).isEmpty()) {
                DataRow headIn = new DataRow();
                headIn.setValue("Class1_", class1Ds.getString("Class1_"));
                headIn.setValue("Class2_", class1Ds.getString("Class1_"));
                SpringBean.get(SvrPartPrinciple.class).append(handle, headIn);
                class1Ds.edit();
                class1Ds.setValue("Class2_", class1Ds.getString("Class1_"));
                class1Ds.post();
            }
            if (EntityMany.open(handle, Codeprincipleh.class, where -> {
                where.eq("Class1_", class1Ds.getString("Class1_"))
                        .eq("Class2_", "")
                        .eq("Class3_", "")
                        .eq("Name_", "");
            }).isEmpty()) {
                DataRow headIn = new DataRow();
                headIn.setValue("Class1_", class1Ds.getString("Class1_"));
                SpringBean.get(SvrPartPrinciple.class).append(handle, headIn);
            }
        }

        // 按系统一级分类名称同步
        DataSet classNameList = CspServer.target(ApiPartClass.class).GetNameList(handle);
        // Loads the first-level categories, keyed by Class1_ below, and matches them against the
        // system name list from CspServer.
        EntityMany<Codeprincipleh> entityMany = EntityMany.open(handle, Codeprincipleh.class, where -> {
            where.neq("Class1_", "")
                    .eq("Class2_", "")
                    .eq("Class3_", "")
                    .eq("Name_", "");
        });
        LinkedHashMap<String, Codeprincipleh> map = entityMany.map(Codeprincipleh::getClass1_);

        classNameList.first();
        while (classNameList.fetch()) {
            String class1 = classNameList.getString("Name_");
            if (map.containsKey(class1)) {
                Codeprincipleh entity = map.get(class1);
                // Rows already marked as system are left unchanged.
                if (entity.getSystem_()) {
                    continue;
                }
                // An existing category with this name becomes a level-1 system row with Parent_
                // "1000".
                entity.setParent_("1000");
                entity.setLevel_(1);
                entity.setSystem_(true);
                entityMany.post(entity);
            } else {
                // Names that have no category yet are appended as new system rows with the same
                // parent.
                DataRow headIn = new DataRow();
                headIn.setValue("Class1_", class1);
                headIn.setValue("System_", true);
                headIn.setValue("Parent_", "1000");
                SpringBean.get(SvrPartPrinciple.class).append(handle, headIn);
            }
        }

        // Empty CustomCode_ values take the row's Code_.
        entityMany.updateAll(item -> {
            if (Utils.isEmpty(item.getCustomCode_())) {
                item.setCustomCode_(item.getCode_());
            }
        });
        // 更新层级
        MysqlQuery allPrinciple = new MysqlQuery(handle);
        allPrinciple.add("select * from %s", "codeprincipleh");
        allPrinciple.add("where CorpNo_='%s'", corpNo);
        allPrinciple.open();
        while (allPrinciple.fetch()) {
            // Level_ counts the non-empty class fields. Example: Class1_ "A", Class2_ "B" and an
            // empty Class3_ give 2.
            int level = 0;
            if (allPrinciple.current().hasValue("Class1_")) {
                level++;
            }
            if (allPrinciple.current().hasValue("Class2_")) {
                level++;
            }
            if (allPrinciple.current().hasValue("Class3_")) {
                level++;
            }
            allPrinciple.edit();
            allPrinciple.setValue("Level_", level);
            allPrinciple.post();
        }
        // 类别栏位更新
        MysqlQuery classDesc = new MysqlQuery(handle);
        classDesc.add("select * from %s", "codeprincipleh");
        classDesc.add("where CorpNo_='%s'", handle.getCorpNo());
        // Only category rows (empty Name_) are loaded here, ordered by path.
        classDesc.add("and (Class1_<>'' or Class2_<>'' or Class3_<>'') and Name_=''");
        classDesc.add("order by Class1_,Class2_,Class3_");
        classDesc.open();
        // Maps each category path, joined with backticks, to its Code_. Example: category A/B/C
        // maps "A`B`C" to its code, and A/B maps "A`B".
        Map<String, String> classMap = new HashMap<>();
        classDesc.records().forEach(item -> {
            if (item.hasValue("Class3_")) {
                classMap.put(String.format("%s`%s`%s", item.getString("Class1_"), item.getString("Class2_"), item.getString("Class3_")), item.getString("Code_"));
            } else if (item.hasValue("Class2_")) {
                classMap.put(String.format("%s`%s", item.getString("Class1_"), item.getString("Class2_")), item.getString("Code_"));
            } else {
                classMap.put(item.getString("Class1_"), item.getString("Code_"));
            }
        });
        classDesc.first();
        while (classDesc.fetch()) {
            classDesc.edit();
            // Category parents: level 1 gets "1000", level 2 the code of its Class1_ category,
            // level 3 the code of its A`B category. A path missing from the map yields null.
            if (classDesc.getInt("Level_") == 1) {
                classDesc.setValue("Parent_", 1000);
            } else if (classDesc.getInt("Level_") == 2) {
                // 拿Class1_
                classDesc.setValue("Parent_", classMap.get(classDesc.getString("Class1_")));
            } else {
                // 拿Class1_,Class2_
                String key = String.format("%s`%s", classDesc.getString("Class1_"), classDesc.getString("Class2_"));
                classDesc.setValue("Parent_", classMap.get(key));
            }
            classDesc.post();
        }
        // 规格类码从类别code获取
        MysqlQuery nameDesc = new MysqlQuery(handle);
        nameDesc.add("select * from %s", "codeprincipleh");
        nameDesc.add("where CorpNo_='%s' and Name_<>''", handle.getCorpNo());
        nameDesc.add("order by Class1_,Class2_,Class3_");
        nameDesc.open();
        while (nameDesc.fetch()) {
            nameDesc.edit();
            // A named row's parent is the category at its own depth. Example: a named row at A/B
            // gets the code of category "A`B", and one at A/B/C gets the code of "A`B`C".
            if (nameDesc.getInt("Level_") == 1) {
                nameDesc.setValue("Parent_", classMap.get(nameDesc.getString("Class1_")));
            } else if (nameDesc.getInt("Level_") == 2) {
                // 拿Class1_，Class2_
                String key = String.format("%s`%s", nameDesc.getString("Class1_"), nameDesc.getString("Class2_"));
                nameDesc.setValue("Parent_", classMap.get(key));
            } else {
                // 拿Class1_，Class2_，Class3_
                String key = String.format("%s`%s`%s", nameDesc.getString("Class1_"), nameDesc.getString("Class2_"), nameDesc.getString("Class3_"));
                nameDesc.setValue("Parent_", classMap.get(key));
            }
            nameDesc.post();
        }
    }

    /**
     * Sends the function id to the base class's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
