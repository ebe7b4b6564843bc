/*
 * Provides web pages for maintaining a product model's attribute list (name, comma-separated
 * options, default) and for linking parts to a model as subitems. Each page reads its parameters
 * through jspPage.getValue with a per-page MemoryBuffer, calls a stock service via LocalService or
 * ServiceSign, and then either renders a header, search and grid page or redirects. The action
 * methods updateOption, appendMarque and deleteMarque leave a "msg" value in the setMarque buffer
 * and redirect there, and setMarque shows that message once and then clears it. The attribute list
 * travels as a JSON dataset in the part's Option_ field. setSpec turns the options a user picks
 * into a Spec_ text and an Option_ JSON for the updateMarque service.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.ServerConfig;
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
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIText;

import java.util.Enumeration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.StockServices;

/**
 * Registers the form under module Pdm in the base settings menu group and requires the
 * base.product.manage permission. Prototype scope makes Spring create a new instance on each
 * lookup, so per-request state is not shared.
 */
@Webform(module = "Pdm", name = "商品型号维护", group = MenuGroupEnum.基本设置)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmMarque extends CustomForm {
    /**
     * Industry setting that several pages compare with "csm". The result picks FrmCusPartInfo or
     * TFrmPartInfo as link targets and hides the add buttons.
     */
    @Autowired
    private ServerConfig serverConfig;

    /**
     * Returns no page; the pages are reached through the named methods such as setMarque.
     */
    @Override
    public IPage execute() {
        return null;
    }

    /**
     * Shows the attribute list of one model. It downloads the part with searchAll, parses its
     * Option_ JSON into a grid, and gives each row a modify link and a delete link that carry the
     * model code and the attribute name.
     */
    public IPage setMarque() {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("商品型号设置"));
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加属性"), "FrmMarque.appendMarque");
        UIToolbar toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("商品型号设置"));
        var section2 = new UISheetUrl(toolbar);
        // The link for adding a new model with classify=1 is offered only when the industry is not
        // "csm".
        if (!"csm".equals(serverConfig.getIndustry())) {
            section2.addUrl().setName(Lang.as("新增型号")).setSite("TFrmPartInfo.appendBySelf?classify=1");
        }

        // The buffer key FrmMarque.setMarque is shared with updateOption, appendMarque and
        // deleteMarque, which write "msg" under it. Those methods redirect here without a marque
        // parameter, so this page relies on getValue resolving marque through this buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarque.setMarque")) {
            jspPage.addScriptCode(html -> {
                // Lets long option strings wrap inside grid cells instead of widening the table.
                html.println("$('.dbgrid td').css('word-break','break-all');");
            });
            if ("csm".equals(serverConfig.getIndustry())) {
                header.addLeftMenu("FrmCusPartInfo.modify", Lang.as("修改商品资料"));
            } else {
                header.addLeftMenu("TFrmPartInfo.modify", Lang.as("修改商品资料"));
            }

            String marque = jspPage.getValue(buff, "marque");
            // Both footer links carry the current model code: subitemList reads it as marque and
            // updateOption reads it as code.
            footer.addButton(Lang.as("子项列表"), String.format("FrmMarque.subitemList?marque=%s", marque));
            footer.addButton(Lang.as("更新属性"), "FrmMarque.updateOption?code=" + marque);
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.download.id());
            // If the download fails, only the service message is shown and no search strip or grid
            // is built.
            if (!svr.exec(this, DataRow.of("Code_", marque, "searchAll", true)).isOk()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataRow headOut = svr.dataOut().current();

            UIFormHorizontal search = jspPage.createSearch(buff);
            new StringField(search, Lang.as("商品编号"), "Code_").setReadonly(true);
            new StringField(search, Lang.as("商品品名"), "Desc_").setReadonly(true);
            search.current().setValue("Code_", headOut.getString("Code_"));
            search.current().setValue("Desc_", headOut.getString("Desc_"));
            search.getButtons();
            search.readAll();

            DataSet dataOut = new DataSet();
            // Option_ holds a serialised dataset with one record per attribute and the columns
            // Name_, Option_ and Default_ that the grid binds. For example, an attribute Color
            // with options "red,blue" and default red becomes one grid row.
            dataOut.setJson(headOut.getString("Option_"));
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, Lang.as("属性名称"), "Name_", 4);
            AbstractField col2 = new StringField(grid, Lang.as("可选项"), "Option_", 12);
            AbstractField col3 = new StringField(grid, Lang.as("默认选项"), "Default_", 4);

            // The modify and delete links identify an attribute only by model code and Name_.
            // modifyMarque later finds the row with a locate on Name_, so the first record with
            // that name is the one edited.
            AbstractField opera1 = new OperaField(grid).setShortName("");
            opera1.setValue(Lang.as("修改"));
            opera1.createUrl((record, url) -> {
                url.setSite("FrmMarque.modifyMarque");
                url.putParam("partCode", marque);
                url.putParam("name", record.getString("Name_"));
            });
            AbstractField opera2 = new OperaField(grid).setShortName("");
            opera2.setValue(Lang.as("删除"));
            opera2.createUrl((record, url) -> {
                url.setSite("FrmMarque.deleteMarque");
                url.putParam("partCode", marque);
                url.putParam("name", record.getString("Name_"));
            });

            // On phones the columns are regrouped into three lines: row number, name and both
            // actions; then the options; then the default. No line layout is set here for other
            // clients.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera2, opera1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
            }
            // Shows a message left by an action method once, then blanks it so a page refresh does
            // not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Takes the model from the code request parameter rather than from the buffer. An absent
     * parameter yields null from getParameter, which is passed to the service as is.
     */
    public IPage updateOption() {
        // Writes into the setMarque buffer so the completion message appears after the redirect.
        // On failure the service message is stored instead.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarque.setMarque")) {
            String code = getRequest().getParameter("code");
            LocalService svr = new LocalService(this, StockServices.SvrMarque.updateOption.id());
            svr.dataIn().head().setValue("Code_", code);
            if (!svr.exec())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", Lang.as("更新属性完成！"));
            return new RedirectPage(this, "FrmMarque.setMarque");
        }
    }

    /**
     * Works in two phases. The first request renders an empty form. A submitted form is copied
     * into the appendMarque service input; on success the message goes to the setMarque buffer and
     * the user is redirected there, and on failure the filled form is shown again with the service
     * message.
     */
    public IPage appendMarque() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("FrmMarque.setMarque", Lang.as("商品型号设置"));
        header.setPageTitle(Lang.as("新增商品型号属性"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("新增商品型号属性"));
        section.addLine("可选项：请使用<font color='red'>英文</font>的分号(,)隔开可选项");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarque.setMarque")) {
            // Loads the page script before the inline page_main() call. The save button calls
            // submitForm with this form's id and "save".
            jspPage.addScriptFile("js/base/FrmMarque.js");
            jspPage.addScriptCode(html -> {
                html.println("page_main();");
            });
            // The model code is read through the setMarque buffer, so this page expects setMarque
            // to have recorded a marque first. It is placed in the hidden PartCode_ field so the
            // service receives it together with the user's input.
            String marque = jspPage.getValue(buff, "marque");
            var search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmMarque.appendMarque");
            search.setId("append");
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','save')", search.getId()));

            new StringField(search, Lang.as("商品编号"), "PartCode_").setHidden(true);
            new StringField(search, Lang.as("属性名称"), "Name_");
            new TextAreaField(search, Lang.as("可选项"), "Option_").setPlaceholder(Lang.as("请使用英文的分号(,)隔开可选项"));
            new OptionField(search, Lang.as("默认选项"), "Default_");
            search.current().setValue("PartCode_", marque);
            // readAll returns the submit marker. A null or empty marker means the form is being
            // displayed for the first time, so the blank form is returned without calling the
            // service.
            String submit = search.readAll();
            if (submit == null || "".equals(submit))
                return jspPage;
            LocalService svr = new LocalService(this, StockServices.SvrMarque.appendMarque.id());
            // Sends every field of the form record as the service head: the hidden PartCode_ plus
            // Name_, Option_ and Default_.
            svr.dataIn().head().copyValues(search.current());
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            buff.setValue("msg", Lang.as("新增成功！"));
            return new RedirectPage(this, "FrmMarque.setMarque");
        }
    }

    /**
     * Edits one attribute identified by partCode and name. It downloads the model, parses Option_,
     * locates the attribute and binds the form to that record, so the fields open with the current
     * values. The form also offers separate inputs for deleting or renaming a single option.
     */
    public IPage modifyMarque() {
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("FrmMarque.setMarque", Lang.as("商品型号设置"));
        header.setPageTitle(Lang.as("修改商品型号属性"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改商品型号属性"));
        section.addLine(Lang.as("可选项：请使用英文的分号(,)隔开可选项"));
        section.addLine(Lang.as("删除选项：在文本框中输入需要删除的可选项，一次只能输入一个可选项，点击保存即可删除！"));
        section.addLine(Lang.as("修改选项：在文本框中输入需要修改的可选项，格式为：（旧可选项；新可选项）中文分号隔开，一次只能修改一个可选项，点击保存即可修改！"));
        section.addLine(Lang.as("注：如果更改属性名称，将同步修改所有相关属性的子项规格！"));
        // Uses its own buffer key, so partCode, name and msg survive the redirect back to this
        // same page after saving and stay separate from setMarque's message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarque.modifyMarque")) {
            jspPage.addScriptFile("js/base/FrmMarque.js");
            jspPage.addScriptCode(html -> {
                html.println("page_main();");
            });
            String partCode = jspPage.getValue(buff, "partCode");
            String name = jspPage.getValue(buff, "name");
            LocalService svrPart = new LocalService(this, StockServices.TAppPartStock.download.id());
            if (!svrPart.exec(this, DataRow.of("Code_", partCode, "searchAll", true)).isOk()) {//商品信息
                jspPage.setMessage(svrPart.message());
                return jspPage;
            }
            DataSet dataOut = new DataSet();
            dataOut.setJson(svrPart.dataOut().getString("Option_"));
            // locate moves the cursor to the first record whose Name_ equals name. When no record
            // matches, a not-found message naming the attribute is shown and no form is built.
            if (!dataOut.locate("Name_", name)) {
                jspPage.setMessage(String.format(Lang.as("没有找到属性为【%s】的记录，请核查！"), name));
                return jspPage;
            }
            var search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmMarque.modifyMarque");
            search.setId("modify");
            // Binding the located record makes the fields below edit that attribute's stored
            // values. PartCode_ is set on the same record afterwards.
            search.setRecord(dataOut.current());

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','save')", search.getId()));

            // The default choices come from the stored option string split on commas. For example,
            // "S,M,L" gives S, M and L after the empty "please choose" entry added below.
            String[] items = dataOut.current().getString("Option_").split(",");

            new StringField(search, Lang.as("商品编号"), "PartCode_").setHidden(true);
            new StringField(search, Lang.as("属性名称"), "Name_");
            // The option text itself is read-only here and is edited through the addMarque dialog.
            // Removing or renaming a single option goes through the DeleteOption and ModifyOption
            // fields, which reach the service as extra head values.
            TextAreaField col = new TextAreaField(search, Lang.as("可选项"), "Option_");
            col.setReadonly(true).setPlaceholder(Lang.as("请使用英文的分号(,)隔开可选项"));
            col.setDialog("addMarque");
            new StringField(search, Lang.as("删除选项"), "DeleteOption").setPlaceholder(Lang.as("在此输入需要删除的可选项"));
            new StringField(search, Lang.as("修改选项"), "ModifyOption").setPlaceholder(Lang.as("旧可选项；新可选项"));
            OptionField option = new OptionField(search, Lang.as("默认选项"), "Default_");
            option.put("", Lang.as("请选择"));
            for (String item : items) {
                option.put(item, item);
            }
            search.current().setValue("PartCode_", partCode);
            String submit = search.readAll();

            if (submit != null && !"".equals(submit)) {
                LocalService svrModify = new LocalService(this, StockServices.SvrMarque.modifyMarque.id());
                // OldName_ is set before copyValues so the service gets the name as it was before
                // editing, even if the user changed Name_.
                search.current().setValue("OldName_", name);
                svrModify.dataIn().head().copyValues(search.current());

                if (!svrModify.exec()) {
                    jspPage.setMessage(svrModify.message());
                    return jspPage;
                }
                // Replaces the buffered name with the possibly new Name_ before redirecting.
                // Without this, the reload would locate by the old name and report the renamed
                // attribute as missing.
                buff.setValue("name", search.current().getString("Name_"));
                buff.setValue("msg", Lang.as("修改成功！"));
                return new RedirectPage(this, "FrmMarque.modifyMarque");
            }
            // Shows the success message stored before the self-redirect once, then clears it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Deletes at once using the partCode and name link parameters, with no confirmation page. It
     * then redirects to setMarque with the result in that page's msg.
     */
    public IPage deleteMarque() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarque.setMarque")) {
            String partCode = getRequest().getParameter("partCode");
            String name = getRequest().getParameter("name");
            LocalService svr = new LocalService(this, StockServices.SvrMarque.deleteMarque.id());
            // The key/value pairs supply PartCode_ and Name_ as the service's inputs. Either
            // failure or success ends in the same redirect; only the stored text differs.
            if (!svr.exec("PartCode_", partCode, "Name_", name)) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
            return new RedirectPage(this, "FrmMarque.setMarque");
        }
    }

    /**
     * Lists the parts registered under a model through getSubItem. The service head gives the
     * model's code and name for the read-only search strip, and the body rows feed the grid. Each
     * row links to its part's editor and also passes marque.
     */
    public IPage subitemList() {
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        if ("csm".equals(serverConfig.getIndustry())) {
            header.addLeftMenu("FrmCusPartInfo.modify", Lang.as("修改商品资料"));
        } else {
            header.addLeftMenu("TFrmPartInfo.modify", Lang.as("修改商品资料"));
        }

        header.setPageTitle(Lang.as("子项列表"));
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("商品型号子项列表"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarque.subitemList")) {
            String marque = jspPage.getValue(buff, "marque");
            // The back link puts marque back into the query string so setMarque reopens the same
            // model.
            header.addLeftMenu("FrmMarque.setMarque?marque=" + marque, Lang.as("商品型号设置"));
            // Adding a subitem through appendBySelf with classify=2 is offered only outside "csm".
            if (!"csm".equals(serverConfig.getIndustry()))
                footer.addButton(Lang.as("增加"), "TFrmPartInfo.appendBySelf?classify=2&marque=" + marque);
            LocalService svr = new LocalService(this, StockServices.SvrMarque.getSubItem.id());
            if (!svr.exec("Marque_", marque)) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataRow headOut = svr.dataOut().head();

            UIFormHorizontal search = jspPage.createSearch(buff);
            new StringField(search, Lang.as("型号"), "Code_").setReadonly(true);
            new StringField(search, Lang.as("品名"), "Desc_").setReadonly(true);
            search.current().setValue("Desc_", headOut.getString("Desc_"));
            search.current().setValue("Code_", headOut.getString("Code_"));
            search.getButtons();
            search.readAll();

            // The grid binds directly to the service output, so its Code_, Desc_ and Spec_ columns
            // are the subitems' own values, not the model's head values.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
            AbstractField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, Lang.as("子项料号"), "Code_", 4);
            AbstractField col2 = new StringField(grid, Lang.as("子项品名"), "Desc_", 6);
            AbstractField col3 = new StringField(grid, Lang.as("子项规格"), "Spec_", 6);
            // The three state labels for Used_ are supplied in a fixed order, and the stored Used_
            // value selects among them.
            RadioField col4 = new RadioField(grid, Lang.as("是否停用"), "Used_", 4);
            col4.add(Lang.as("未使用"), Lang.as("使用中"), Lang.as("已停用"));

            AbstractField opera = new OperaField(grid).setShortName("");
            // The editor site is chosen by the industry check each time a row's URL is built.
            opera.createUrl((record, url) -> {
                if ("csm".equals(serverConfig.getIndustry())) {
                    url.setSite("FrmCusPartInfo.modify");
                } else {
                    url.setSite("TFrmPartInfo.modify");
                }
                url.putParam("partCode", record.getString("Code_"));
                url.putParam("marque", marque);
            });

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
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
     * Shows one part together with the models it can be attached to. The part is downloaded to
     * build its description, and searchPartCode lists candidate models. Each candidate has a
     * choose link to setSpec that carries the model, the part and entrustCode.
     */
    public IPage selectMarque() {
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        if ("csm".equals(serverConfig.getIndustry())) {
            header.addLeftMenu("FrmCusPartInfo.modify", Lang.as("修改商品资料"));
        } else {
            header.addLeftMenu("TFrmPartInfo.modify", Lang.as("修改商品资料"));
        }
        header.setPageTitle(Lang.as("选择商品型号"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("选择商品型号"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarque.selectMarque")) {
            String partCode = jspPage.getValue(buff, "partCode");
            DataRow headIn = DataRow.of("Code_", partCode);
            String entrustCode = jspPage.getValue(buff, "entrustCode");
            // Only a non-empty entrustCode adds entrustCode and operate=partInfo to the download
            // request; setSpec repeats the same rule for the model download.
            if (!Utils.isEmpty(entrustCode)) {
                headIn.setValue("entrustCode", entrustCode);
                headIn.setValue("operate", "partInfo");
            }
            ServiceSign svrPart = StockServices.TAppPartStock.download.callLocal(this, headIn);
            // On failure, isFail passes the service message straight to setMessage, and the page
            // returns without the search strip or grid.
            if (svrPart.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            DataSet dataOut = svrPart.dataOut();
            // Joins name and spec with a comma when the spec is non-empty. For example, Desc_
            // "Bolt" and Spec_ "M6" give "Bolt,M6", while an empty spec leaves "Bolt".
            String descSpec = dataOut.getString("Desc_");
            if (!"".equals(dataOut.getString("Spec_"))) {
                descSpec += "," + dataOut.getString("Spec_");
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            new StringField(search, Lang.as("商品编号"), "partCode").setReadonly(true);
            new StringField(search, Lang.as("品名规格"), "descSpec").setReadonly(true);
            search.current().setValue("descSpec", descSpec);
            search.getBuffer().setValue("descSpec", descSpec);
            search.getButtons();
            search.readAll();
            // Inline CSS makes the second search item a full-width block and narrows descSpec to
            // 60%. The partCode field is narrowed only on phones.
            jspPage.addScriptCode(html -> {
                html.println("$('#form1 li:nth-child(2)').css({'display':'block','width':'100%'});");
                html.println("$('#descSpec').css('width','60%');");
                if (getClient().isPhone()) {
                    html.println("$('#partCode').css('width','60%');");
                }
            });

            String style = "style='color: red; text-align: center;display: block;'";
            if (getClient().isPhone()) {
                // Drops the closing quote, appends a background colour and closes the quote again,
                // so the attribute ends with "display: block;background-color: #ececec;'".
                style = style.substring(0, style.length() - 1) + "background-color: #ececec;'";
            }
            var msg = new UIText();
            // The red notice warns that turning a part into a model subitem cannot be undone.
            // setLevelSide places it beside the search strip.
            msg.setText(String.format("<span %s>%s</span>", style, Lang.as("注意：商品转为型号子项时将不可在转换回来，请慎重！")));
            search.setLevelSide(msg);
            // The candidate list is fetched only after the part download succeeded. A failure here
            // shows the message and no grid.
            LocalService svr = new LocalService(this, StockServices.SvrMarque.searchPartCode.id());
            if (!svr.exec("PartCode_", partCode)) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
            AbstractField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, Lang.as("商品编号"), "Code_", 4);
            AbstractField col2 = new StringField(grid, Lang.as("品名"), "Desc_", 8);
            AbstractField col3 = new StringField(grid, Lang.as("规格"), "Spec_", 8);
            AbstractField opera1 = new OperaField(grid).setShortName("");
            opera1.setValue(Lang.as("选择"));
            opera1.createUrl((record, url) -> {
                url.setSite("FrmMarque.setSpec");
                // Marque_ comes from each candidate row, while partCode and entrustCode are this
                // page's values, so setSpec receives both ends of the link.
                url.putParam("marque", record.getString("Marque_"));
                url.putParam("partCode", partCode);
                url.putParam("entrustCode", entrustCode);
            });

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
            }

            String msgText = jspPage.getValue(buff, "msg");
            if (!"".equals(msgText)) {
                jspPage.setMessage(msgText);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Builds one drop-down per attribute of the chosen model and preselects each default. On
     * submit it collects the choices and calls updateMarque with Classify_ 2, leaves a success
     * message in the part editor's buffer and redirects there. On failure it stays on this page
     * with the service message.
     */
    public IPage setSpec() {
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("FrmMarque.selectMarque", Lang.as("选择商品型号"));
        header.setPageTitle(Lang.as("设置子项属性"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("设置子项属性"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarque.setSpec")) {
            String marque = jspPage.getValue(buff, "marque");
            String partCode = jspPage.getValue(buff, "partCode");
            String entrustCode = jspPage.getValue(buff, "entrustCode");
            DataRow head = DataRow.of("Code_", marque);
            if (!Utils.isEmpty(entrustCode)) {
                head.setValue("entrustCode", entrustCode);
                head.setValue("operate", "partInfo");
            }
            ServiceSign svrPart = StockServices.TAppPartStock.download.callLocal(this, head);
            if (svrPart.isFail()) {
                jspPage.setMessage(svrPart.message());
                return jspPage;
            }

            DataSet dataOut = new DataSet();
            // Here the model is downloaded, not the part, so Option_ is the model's attribute
            // list. Its Desc_ later becomes the description sent for the subitem.
            dataOut.setJson(svrPart.dataOut().getString("Option_"));

            var form = new UIFormVertical(jspPage.getContent());
            form.setAction("FrmMarque.setSpec");
            form.setId("modify");
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','save')", form.getId()));

            while (dataOut.fetch()) {
                String name = dataOut.getString("Name_");
                // Each field is named _property_ followed by the record number, so every attribute
                // gets a distinct name. The prefix is what the submit loop uses to find these
                // fields among all request parameters.
                var fdProperty = new OptionField(form, name, "_property_" + dataOut.recNo());
                fdProperty.put("", Lang.as("请选择"));
                for (String option : dataOut.getString("Option_").split(",")) {
                    // Each option value carries the attribute name and the option joined by a
                    // backtick. For example, Color with "red,blue" gives the values "Color`red"
                    // and "Color`blue", so a submitted value alone identifies both the attribute
                    // and the choice.
                    fdProperty.put(String.format("%s`%s", name, option), option);
                }
                // Preselects the default in the same name`option form. An empty Default_ produces
                // "Color`", which matches no option.
                form.current().setValue(fdProperty.getField(), String.format("%s`%s", name, dataOut.getString("Default_")));
            }

            String submit = form.readAll();
            if (submit == null || "".equals(submit))
                return jspPage;

            // Walks the raw request parameter names. The parts of Spec_ follow the order in which
            // this enumeration returns them.
            Enumeration<String> requestOption = getRequest().getParameterNames();
            DataSet option = new DataSet();
            StringBuilder op = new StringBuilder();
            while (requestOption.hasMoreElements()) {
                String property = requestOption.nextElement();
                if (property.startsWith("_property_")) {
                    String item = getRequest().getParameter(property);
                    // An empty value means "please choose" was left selected, and that attribute
                    // is left out of both Option_ and Spec_.
                    if (item.isEmpty())
                        continue;
                    option.append();
                    // Splits at the backtick: "Color`red" gives Name_ Color and Value_ red, and op
                    // gains "Color：red，" with a full-width colon and comma.
                    option.setValue("Name_", item.split("`")[0]);
                    option.setValue("Value_", item.split("`")[1]);
                    op.append(item.replace("`", "：")).append("，");
                }
            }
            LocalService svrUpdate = new LocalService(this, StockServices.SvrMarque.updateMarque.id());
            DataRow headIn = svrUpdate.dataIn().head();
            headIn.setValue("Desc_", svrPart.dataOut().getString("Desc_"));
            // drop the trailing separator
            headIn.setValue("Spec_", op.length() > 0 ? op.toString().substring(0, op.toString().length() - 1) : "");
            headIn.setValue("Option_", option.json());
            headIn.setValue("Marque_", marque);
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("Marque_", marque);
            // Uses the same classify value, 2, that subitemList passes when adding a subitem.
            headIn.setValue("Classify_", 2);
            if (!svrUpdate.exec()) {
                jspPage.setMessage(svrUpdate.message());
                return jspPage;
            }
            // The success message is written under the part editor's buffer key so that page shows
            // it after the redirect. entrustCode is added to the URL only for "csm".
            String formId = "csm".equals(serverConfig.getIndustry()) ? "FrmCusPartInfo" : "TFrmPartInfo";
            try (MemoryBuffer buffForm = new MemoryBuffer(BufferType.getUserForm, getUserCode(), formId)) {
                buffForm.setValue("msg", Lang.as("设置成功！"));
                UrlRecord url = new UrlRecord();
                if ("csm".equals(serverConfig.getIndustry())) {
                    url.setSite("FrmCusPartInfo.modify");
                    url.putParam("entrustCode", entrustCode);
                } else {
                    url.setSite("TFrmPartInfo.modify");
                }
                url.putParam("partCode", partCode);
                return new RedirectPage(this, url.getUrl());
            }
        }
    }

    /**
     * Links partCode to marque using the classify request parameter, without choosing any
     * attributes. On failure the message is stored for selectMarque and the user returns there; on
     * success the user goes to the part editor.
     */
    public IPage updateMarque() {
        String partCode = getRequest().getParameter("partCode");
        String classify = getRequest().getParameter("classify");
        String marque = getRequest().getParameter("marque");
        LocalService svr = new LocalService(this, StockServices.SvrMarque.updateMarque.id());
        DataRow headIn = svr.dataIn().head();
        headIn.setValue("PartCode_", partCode);
        headIn.setValue("Marque_", marque);
        headIn.setValue("Classify_", classify);
        if (!svr.exec()) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarque.selectMarque")) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmMarque.selectMarque");
            }
        }
        // The success message is stored under the target form's key before redirecting to the
        // part editor.
        String formId = "csm".equals(serverConfig.getIndustry()) ? "FrmCusPartInfo" : "TFrmPartInfo";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), formId)) {
            buff.setValue("msg", Lang.as("设置成功！"));
            UrlRecord url = new UrlRecord();
            if ("csm".equals(serverConfig.getIndustry())) {
                url.setSite("FrmCusPartInfo.modify");
                url.putParam("entrustCode", getRequest().getParameter("entrustCode"));
            } else {
                url.setSite("TFrmPartInfo.modify");
            }
            url.putParam("partCode", partCode);
            return new RedirectPage(this, url.getUrl());
        }
    }

    /**
     * Hands funcId dispatch to the base form's callDefault and returns its result unchanged.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
