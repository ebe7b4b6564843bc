/*
 * Maintains product models through a set of web pages: a searchable model list, add, modify and
 * delete pages, a page for assigning products to a model, a list of the products already in a
 * model, and Excel/PDF export and Excel import. Each page method builds a UICustomPage, reads
 * request or form values, calls a TAppPartModel operation through PdmServices.callLocal, and
 * either renders the returned DataSet or shows the service message. Pages share state through
 * per-user MemoryBuffer entries: the "TWebPartModel" key carries a one-shot message from a model
 * delete back to the list, and the "TWebPartModel.download_PartInfo" key holds uid, partCode and
 * msg across modifyModel, download_PartInfo, append_PartModel and modifyPartModel.
 * append_PartModel and modifyPartModel read uid only from that buffer, so a page that puts uid
 * there must run first.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.mvc.FieldMark;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.itextpdf.text.DocumentException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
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
import site.diteng.common.pdm.forms.ui.PartClassField;
import site.diteng.common.sign.PdmServices;

/**
 * Registers the form under the Pdm module behind the base.product.manage permission; prototype
 * scope makes Spring create a new instance on each lookup, so the per-request state these methods
 * build is not shared between requests.
 */
@Webform(module = "Pdm", name = "商品型号维护", group = MenuGroupEnum.基本设置)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class TWebPartModel extends CustomForm {
    /**
     * Used only by importExcel, to log the data read from each uploaded sheet.
     */
    private static final Logger log = LoggerFactory.getLogger(TWebPartModel.class);

    /**
     * List page: searches models by keyword, shows them in a phone chunk or a desktop grid with a
     * link per row to modifyModel, and adds toolbar links for related forms, Excel export and PDF
     * printing.
     */
    @Override
    public IPage execute() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.setPageTitle(Lang.as("商品型号维护"));
        
        // 功能按钮
        UIFooter footer = jspPage.getFooter();
        // The Add button opens appendModel, which serves both the empty form and its submission.
        footer.addButton(Lang.as("增加"), "TWebPartModel.appendModel");
        // 关键字快速查询
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebPartModel")) {
            // The search form is tied to the same per-user "TWebPartModel" buffer that modifyModel
            // uses to leave a message after a delete.
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            // 指定外部 DataSource
            DataRow current = new DataRow();
            // 自动从DataRow变量中自动读取存档的值
            search.dataRow(current);
            search.strict(false);;
            // The template id is built from the class name, giving "TWebPartModel_execute_search".
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            
            SsrFormStyleDefault style = search.defaultStyle();
            
            search.addBlock(
                    style.getSearchTextButton()
                        .field("SearchText_").autofocus(true)
            );
            
            // Configuration is loaded before readAll takes the submitted values, so request input
            // is read into the configured blocks; "submit" and "search" name the button whose
            // press counts as a search.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit", "search");
            // The search row, including SearchText_, is the input to the download operation; the
            // same operation loads a single model by UID_ in modifyModel and getModelName, and
            // reruns the query in exportPdf.
            ServiceSign svr = PdmServices.TAppPartModel.download.callLocal(this, search.dataRow());
            // On failure the page returns with only the message, without a list, toolbar links or
            // any buffered message.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Both branches show the same Code_, Name_ and Remark_ fields; only the layout differs
            // between phone and desktop clients.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                // 停用模板检查
                chunk.strict(false);
                
                var chunkStyle = chunk.defaultStyle();
                
                var block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getRowString(Lang.as("代码"), "Code_"));
                // The supplier reads UID_ from dataOut's current record and builds a modifyModel
                // URL carrying it as the uid parameter.
                block1.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TWebPartModel.modifyModel").putParam("uid", dataOut.getString("UID_"));
                    return url.getUrl();
                }));
                
                var block11 = new VuiBlock1101(chunk);
                block11.slot0(chunkStyle.getRowString(Lang.as("名称"), "Name_"));
                
                var block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                // Grid column widths are 4, 6 and 10 for code, name and remark; the code column
                // also carries a field mark.
                var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                var col2 = new StringField(grid, Lang.as("代码"), "Code_", 4);
                col2.setMark(FieldMark.get(Lang.as("型号")));
                new StringField(grid, Lang.as("名称"), "Name_", 6);
                new StringField(grid, Lang.as("备注"), "Remark_", 10);
            
                var opera = new OperaField(grid);
                // Prints a plain link to modifyModel with the uid query parameter taken from the
                // service's output data set.
                opera.createText((record, html) -> {
                    var uid = svr.dataOut().getString("UID_");
                    html.print("<a href=\"%s?uid=%s\">内容</a>",  "TWebPartModel.modifyModel", uid);
                });
            }

            //点击内容链接，可以修改及删除型号，并查看和设置该型号下所包含的商品。
            var toolbar = jspPage.getToolBar(this);
            new UISheetHelp(toolbar).addLine(
                    Lang.as("点击内容链接，可以修改及删除型号，并查看和设置该型号下所包含的商品"));
            var section1 = new UISheetUrl(toolbar);
            section1.addUrl().setName(Lang.as("商品品牌维护")).setSite("TFrmPartBrand");
            section1.addUrl().setName( Lang.as("商品资料维护")).setSite("TFrmPartInfo");
            // The export links pass the service id and its export key; exportPdf uses the
            // exportKey parameter to reload the stored query input, so the export reproduces this
            // search.
            var section2 = new UISheetExportUrl(toolbar);
            section2.addUrl()
                    .setName(Lang.as("导出excel")).setSite("TWebPartModel.exportExcel")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());
            var section3 = new UISheetUrl(toolbar);
            section3.setCaption(Lang.as("打印报表"));
            section3.addUrl().setName(Lang.as("打印pdf")).setSite("TWebPartModel.exportPdf")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // 页面消息提示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Excel export is handed to ExportExcelQueue, using "TWebPartModel" as both the template id
     * and the export name.
     */
    public IPage exportExcel() throws WorkingException {
        var export = new ExportExcelQueue(this);
        return export.export("TWebPartModel", "TWebPartModel");
    }
    
    // 增加型号
    public IPage appendModel() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TWebPartModel", Lang.as("商品型号维护"));
        header.setPageTitle(Lang.as("新增商品型号"));
        
        // 导航按钮
        final var form1 = jspPage.createForm();
        var footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"),
                String.format("javascript:submitForm('%s','append')", form1.getId()));
        
        // The form posts back to this same method, so validation messages appear on the form that
        // was filled in.
        form1.setAction("TWebPartModel.appendModel");
        
        var col1 = new StringField(form1, Lang.as("型号代码"), "Code_");
        col1.setMark(FieldMark.get(Lang.as("型号")));
        // Required and placeholder only affect the browser; the server-side checks further down
        // repeat the rule for code and name.
        col1.setRequired(true).setPlaceholder(Lang.as("不能为空")).setAutofocus(true);
        
        var col2 = new StringField(form1, Lang.as("型号名称"),"Name_");
        col2.setRequired(true).setPlaceholder(Lang.as("不能为空"));
        
        var col3 = new StringField(form1,Lang.as("型号备注"),"Remark_");
        
        // Reads submitted values into the fields, so after an error or a success the entered
        // values are shown again and getString returns them.
        form1.readAll();
        
        // 工具按钮
        final var toolbar = jspPage.getToolBar(this);
        // Loads the help entry registered under "TWebPartModel.append"; modifyModel reuses the
        // same key.
        PageHelp.get(toolbar, "TWebPartModel.append");
        
        var section = new UISheetUrl(toolbar);
        section.addUrl().setSite("TFrmPartBrand").setName( Lang.as("商品品牌维护"));
        section.addUrl().setSite("TFrmPartInfo").setName(Lang.as("商品资料维护"));
        
        // 表单提交时 opera 为提交的操作值，否则为 null
        var submit = this.getRequest().getParameter("opera");
        if (submit != null) {
            // Example: a submission with a blank code stops here with the message and never calls
            // the service; the name is checked next in the same way.
            if ("".equals(col1.getString())) {
                jspPage.setMessage(Lang.as("型号代码不能为空！"));
                return jspPage;
            }

            if ("".equals(col2.getString())) {
                jspPage.setMessage(Lang.as("型号名称不能为空！"));
                return jspPage;
            }
            
            // 插入数据库
            ServiceSign svr = PdmServices.TAppPartModel.append.callLocal(this, DataRow.of(
                    "Code_", col1.getString(),
                    "Name_", col2.getString(),
                    "Remark_", col3.getString()));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            
            // The page stays on the add form after success, with the new code in the message, so
            // the user can add another model.
            jspPage.setMessage(
                    String.format(Lang.as("您已成功添加商品型号【%s】，如若需要可继续添加！"), col1.getString()));
        }

        return jspPage;
    }

    // 修改型号
    public IPage modifyModel() throws DataValidateException {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TWebPartModel", Lang.as("商品型号维护"));
        header.setPageTitle(Lang.as("修改商品型号"));
        
        // 导航按钮
        final var form1 = jspPage.createForm();
        var footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"),
                String.format("javascript:submitForm('%s','modify')", form1.getId()));
        footer.addButton(Lang.as("删除"),
                String.format("javascript:submitForm('%s','delete')", form1.getId()));
        // 字段
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebPartModel.download_PartInfo")) {
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebPartModel")) {
                String uid = jspPage.getValue(buff, "uid");
                // Stops the page with a not-found message when uid is an empty string, before any
                // field is built or any service is called.
                DataValidateException.stopRun(
                        Lang.as("找不到您的商品型号，请确认是否存在！"), "".equals(uid));
                form1.setAction("TWebPartModel.modifyModel");
                // A hidden field prints uid, so each save or delete post carries the model id back
                // to this method.
                var uid2 = new StringField(form1, "UID", "uid").setHidden(true);
                uid2.createText((record, html) -> {
                    html.print(uid);
                });
                
                var col1 = new StringField(form1, Lang.as("型号代码"), "Code_");
                col1.setMark(FieldMark.get(Lang.as("型号")));
                // The code is read-only because the modify operation receives only UID_, Name_ and
                // Remark_; the code cannot be changed here.
                col1.setReadonly(true);
                
                var col2 = new StringField(form1, Lang.as("型号名称"), "Name_");
                col2.setRequired(true).setPlaceholder(Lang.as("不能为空")).setAutofocus(true);
                
                var col3 = new StringField(form1, Lang.as("型号备注"), "Remark_");
                
                form1.readAll();
                
                // The name is taken after readAll, so the success messages for both save and
                // delete use the value that was just submitted.
                String name = col2.getString();
                
                var submit = this.getRequest().getParameter("opera");
                // After a successful save the method falls through to the download below, so the
                // page shows the record as the service now returns it.
                if ("modify".equals(submit)) {
                    // 保存修改
                    ServiceSign svr = PdmServices.TAppPartModel.modify.callLocal(this, DataRow.of(
                            "UID_", uid,
                            "Name_", name,
                            "Remark_", col3.getString()));
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.message());
                        return jspPage;
                    } else {
                        jspPage.setMessage(String.format(Lang.as("商品型号【%s】修改成功！"), name));
                    }
                } else if ("delete".equals(submit)) {
                    // 删除商品型号
                    ServiceSign svr = PdmServices.TAppPartModel.delete.callLocal(this, DataRow.of("UID_", uid));
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.message());
                        // 从svr中获取商品型号
                        form1.setRecord(svr.dataOut().current());
                        return jspPage;
                    } else {
                        // 页面消息提示
                        buff1.setValue("msg", String.format(Lang.as("商品型号【%s】删除成功！"), name));
                        return new RedirectPage(this, "TWebPartModel");
                    }
                }

                // 读取数据库
                ServiceSign svr = PdmServices.TAppPartModel.download.callLocal(this, DataRow.of("UID_", uid));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                form1.setRecord(svr.dataOut().current());
                
                // 工具按钮
                final var toolbar = jspPage.getToolBar(this);
                PageHelp.get(toolbar, "TWebPartModel.append");

                var section = new UISheetUrl(toolbar);
                section.addUrl().setSite("TFrmPartBrand").setName( Lang.as("商品品牌维护"));
                section.addUrl().setSite("TFrmPartInfo").setName(Lang.as("商品资料维护"));
                
                // Links to download_PartInfo with this uid, where products can be assigned to the
                // model.
                UrlRecord url = section.addUrl(); 
                url.setName(Lang.as("设置商品型号"));
                url.setSite("TWebPartModel.download_PartInfo");
                url.putParam("uid", uid);
            }
        }
        return jspPage;
    }
    
    
    // 设置型号下的商品
    public IPage download_PartInfo() throws DataValidateException {
        var jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmNewSearch.css");
        var header = jspPage.getHeader();
        header.addLeftMenu("TWebPartModel", Lang.as("商品型号维护"));
        header.addLeftMenu("TWebPartModel.modifyModel", Lang.as("修改商品型号"));
        final var toolbar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine(Lang.as("选择商品保存，即可变更型号为当前型号，原有型号将会被覆盖！"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebPartModel.download_PartInfo")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
            });
            // uid comes through the shared download_PartInfo buffer, the same key that
            // append_PartModel and modifyPartModel read it from.
            String uid = jspPage.getValue(buff, "uid");
            DataValidateException.stopRun(
                    Lang.as("找不到您的商品型号，请确认是否存在！"), "".equals(uid));
            var section = new UISheetUrl(toolbar);
            UrlRecord url1 = section.addUrl(); 
            url1.setName(Lang.as("商品基本资料"));
            url1.setSite("TFrmPartInfo");
                  
            UrlRecord url2 = section.addUrl(); 
            url2.setName(Lang.as("同型号商品"));
            url2.putParam("uid", uid);
            url2.setSite("TWebPartModel.downloadModel");
            
            // Seeds the search with MaxRecord_ set to 500; the load-count block lets the user
            // change this limit.
            DataRow dataRow = new DataRow();
            dataRow.setValue("MaxRecord_", 500);
            
            var search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(dataRow);
            search.action("TWebPartModel.download_PartInfo");
            
            int display;
            SsrFormStyleDefault style = search.defaultStyle();
            
            // On phones the brand, class and load-count blocks use the default-hidden display, and
            // on desktop the selectable display; each client also gets its own template id.
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_download_PartInfo_search");
            } else {
                search.templateId(this.getClass().getSimpleName() + "_download_PartInfo_search_pc");
                display = ViewDisplay.选择显示.ordinal();
            }
            
            search.addBlock(
                style.getString(Lang.as("商品品牌"), "Brand_")
                    .dialog(new String[] { DialogConfig.showBrandDialog()})
                    .readonly(true)
                ).display(display);
            search.addBlock(
                    style.getString(Lang.as("商品类别"), "partClass")
                    .dialog(new String[] { "showProductClassDialog"})
                    .readonly(true)
                    .placeholder(Lang.as("请选择所有大类"))
                ).display(display);
            search.addBlock(
                    style.getString(Lang.as("查询条件"), "CheckText_").autofocus(true)
                ).display(0);
            search.addBlock(
                    style.getNumber(Lang.as("载入笔数"), "MaxRecord_")
                ).display(display);
            search.addBlock(style.getSubmitButton());
            
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            
            // The service input is a copy of the search row, so the Class1_ to Class3_ values
            // added below do not change the form's own row.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // Splits the class path on "->": "A->B->C" sets Class1_ "A", Class2_ "B" and Class3_
            // "C"; "A->B" sets only the first two; "A->B->C->D" drops "D"; an empty path still
            // splits to one empty element, so Class1_ becomes "".
            String[] partClass = headIn.getString("partClass").split("->");
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }
            // The same download_PartInfo operation is called by getPatInfo with a Code_ key to
            // load a single product.
            ServiceSign svr = PdmServices.TAppPartModel.download_PartInfo.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            
            // 表单
            var acForm = new UIForm(jspPage.getContent());
            acForm.setId("part_form");
            // 提交地址
            acForm.setAction("TWebPartModel.append_PartModel");
            
            // 工具按钮
            final var footer = jspPage.getFooter();
            // 选择所有
            footer.setCheckAllTargetId("partCode");
            footer.addButton(Lang.as("保存"),
                    String.format("javascript:submitForm('%s','modify')", acForm.getId()));
            
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(acForm);
                chunk.dataSet(dataOut);
                // 停用模板检查
                chunk.strict(false);
                
                var chunkStyle = chunk.defaultStyle();
                var chunkStyle2 = new SsrChunkStyleCommon();

                var block1 = new VuiBlock310101(chunk);
                // Each phone row gets a checkbox named partCode whose value is that row's
                // PartCode_, matching the desktop checkbox.
                block1.slot0(chunkStyle.getCheckboxIt("partCode", () -> dataOut.getString("PartCode_")));
                block1.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());
                block1.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TWebPartModel.modifyPartModel");
                    url.putParam("partCode", dataOut.getString("PartCode_"));
                    return url.getUrl();
                }).text(Lang.as("修改")));
                
                var block11 = new VuiBlock1101(chunk);
                block11.slot0(chunkStyle.getRowString(Lang.as("型号名称 "), "ModelName_"));
                
                var block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("型号代码 "), "ModelCode_"));
            } else {
                var grid = jspPage.createGrid(acForm, dataOut);
                // 选择
                var select = new CustomField(grid, Lang.as("选择"), 2);
                // Desktop rows print the checkbox HTML directly, with the row's PartCode_ as its
                // value, so append_PartModel receives one partCode value per ticked row.
                select.createText((record, html) -> {
                    html.print(String.format("<input type=\"checkbox\" name=\"partCode\" value=\"%s\" />", 
                            record.getString("PartCode_")));
                });

                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                new StringField(grid, Lang.as("型号代码 "), "ModelCode_", 4);
                new StringField(grid, Lang.as("型号名称 "), "ModelName_", 4);
                var opera = new OperaField(grid);
                opera.setValue(Lang.as("修改"));
                opera.setWidth(2);
                // The per-row edit link opens modifyPartModel for that product's code.
                opera.createUrl((record, url) -> {
                    url.setSite("TWebPartModel.modifyPartModel");
                    url.putParam("partCode", record.getString("PartCode_"));
                });
            }
            
            // 页面消息提示
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Loads a model by uid with the download operation and returns Name_ from its output; a failed
     * call becomes a WorkingException carrying the service message. Used only to build page titles
     * and menu captions.
     */
    private String getModelName(String uid) throws WorkingException {
        ServiceSign svr = PdmServices.TAppPartModel.download.callLocal(this, DataRow.of("UID_", uid));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet ds = svr.dataOut();
        return ds.getString("Name_");
    }
    
    /**
     * Receives the ticked products from download_PartInfo and always answers with a redirect back
     * to it, with the outcome left as "msg" in the shared buffer.
     */
    public IPage append_PartModel() {
        // 字段
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebPartModel.download_PartInfo")) {
            // uid is read directly from the buffer, not from the request, so it is whatever model
            // the shared buffer last holds.
            String uid = buff.getString("uid");
            String[] values = getRequest().getParameterValues("partCode");
            // No ticked checkbox means no partCode parameter at all (null), so the null check
            // covers that case before any data set is built.
            if (values == null || values.length == 0) {
                buff.setValue("msg", Lang.as("请选择需要变更型号的商品！"));
                return new RedirectPage(this, "TWebPartModel.download_PartInfo");
            }

            // Builds one data set: the head holds the model UID_ and each ticked code becomes one
            // row; example: codes P1 and P2 give two rows under one UID_.
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("UID_", uid);
            for (String partCode : values) {
                dataIn.append();
                dataIn.setValue("PartCode_", partCode);
            }
            
            // Success and failure both store a message and redirect, so reloading the resulting
            // page does not resubmit the assignment.
            ServiceSign svr = PdmServices.TAppPartModel.append_PartInfoModel.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("商品型号更新成功！"));
            }
            return new RedirectPage(this, "TWebPartModel.download_PartInfo");
        }
    }
    
    /**
     * Edits or clears the model of one product: opera "modify" saves the code picked in the
     * dialog, opera "delete" clears it, and both redirect to download_PartInfo on success.
     */
    public IPage modifyPartModel() throws DataValidateException, WorkingException {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TWebPartModel", Lang.as("商品型号维护"));
        header.setPageTitle(Lang.as("修改商品型号"));
        final var toolbar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine(Lang.as("点击左下角按钮可修改、清除商品型号。"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebPartModel.download_PartInfo")) {
            // partCode comes through getValue while uid is read straight from the buffer; both
            // must be non-empty or the page stops with a not-found message.
            String partCode = jspPage.getValue(buff, "partCode");
            String uid = buff.getString("uid");
            DataValidateException.stopRun(
                    Lang.as("找不到您的商品型号，请确认是否存在！"), "".equals(uid));
            DataValidateException.stopRun(
                    Lang.as("找不到您的商品编号，请确认是否存在！"), "".equals(partCode));
            
            // getModelName throws when the model cannot be loaded, so the page fails before any
            // form is built.
            String urlName = String.format(Lang.as("设置商品型号为:%s"), getModelName(uid));
            header.addLeftMenu("TWebPartModel.download_PartInfo", urlName);
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TWebPartModel.modifyPartModel");
            search.setId("modify");
            
            // The product record from getPatInfo is the form's record; two fields bind PartCode_,
            // one showing the code and one rendering the description and spec.
            DataRow headOut = getPatInfo(partCode);
            search.setRecord(headOut);
            
            var col1 = new StringField(search, Lang.as("商品编号"), "PartCode_");
            col1.setReadonly(true);

            var fdDescSpec = new StringField(search, Lang.as("品名规格"), "PartCode_");
            fdDescSpec.setReadonly(true);
            fdDescSpec.createText((record, html) -> {
                String desc = record.getString("Desc_");
                String spec = record.getString("Spec_");
                // Example: Desc_ "Bolt" and Spec_ "M8" print "Bolt，M8"; an empty Spec_ prints only
                // "Bolt".
                String descSpec = "".equals(spec) ?  desc : desc + "，" + spec;
                html.print(descSpec);
            });
            
            var fdModelCode = new StringField(search, Lang.as("商品型号"), "ModelCode_");
            // The model code is chosen through the dialog, and the read-only setting keeps it from
            // being typed in directly.
            fdModelCode.setDialog("showPartModeldDialog");
            fdModelCode.setReadonly(true);
            
            search.readAll();
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"),
                String.format("javascript:submitForm('%s','modify')", search.getId()));
            footer.addButton(Lang.as("清除"),
                String.format("javascript:submitForm('%s','delete')", search.getId()));
            
            var submit = this.getRequest().getParameter("opera");
            // Sends the product code with the chosen model code; on success the user returns to
            // the product list, and on failure the message shows on this form.
            if ("modify".equals(submit)) {
                ServiceSign svr = PdmServices.TAppPartModel.modify_PartInfoModel.callLocal(this, DataRow.of(
                        "Code_", partCode,
                        "ModelCode_", fdModelCode.getString()));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                } else {
                    return new RedirectPage(this, "TWebPartModel.download_PartInfo"); 
                }
            } else if ("delete".equals(submit)) {
                // Clearing uses deletePartModel, which throws a WorkingException on failure
                // instead of showing a page message.
                deletePartModel(partCode);
                return new RedirectPage(this, "TWebPartModel.download_PartInfo");
            }
        }
        return jspPage;        
    }

    /**
     * Loads one product through download_PartInfo keyed by Code_ and returns the output's current
     * row; on failure it throws with a fixed not-found message instead of the service message.
     */
    private DataRow getPatInfo(String partCode) throws WorkingException {
        ServiceSign svr = PdmServices.TAppPartModel.download_PartInfo.callLocal(this, DataRow.of("Code_", partCode));
        if (svr.isFail()) {
            throw new WorkingException(Lang.as("找不到商品信息，请确认商品是否存在！"));
        }
        return svr.dataOut().current();
    }
    
    /**
     * Clears a product's model by sending an empty ModelCode_ to the same operation that
     * modifyPartModel uses to set one.
     */
    public void deletePartModel(String partCode) throws WorkingException {
        ServiceSign svr = PdmServices.TAppPartModel.modify_PartInfoModel.callLocal(this, DataRow.of(
                "Code_", partCode,
                "ModelCode_", ""));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
    }
    
    /**
     * Lists the products already assigned to one model, with an optional keyword filter; it uses
     * its own buffer key, separate from the assignment pages.
     */
    public IPage downloadModel() throws DataValidateException, WorkingException {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TWebPartModel", Lang.as("商品型号维护"));
        header.addLeftMenu("TWebPartModel.modifyModel", Lang.as("修改商品型号"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebPartModel.downloadModel")) {
            String uid = jspPage.getValue(buff, "uid");
            DataValidateException.stopRun(
                    Lang.as("找不到您的商品型号，请确认是否存在！"), "".equals(uid));
            
            // The title embeds the model name, so an unknown uid raises a WorkingException here
            // through getModelName.
            header.setPageTitle("【" + getModelName(uid) + Lang.as("】已设商品"));
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TWebPartModel.downloadModel");
            new StringField(search, Lang.as("商品搜索"), "CheckText_");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();
            
            // The service input is UID_ plus every value of the search row, including CheckText_.
            DataRow headIn = DataRow.of("UID_", uid);
            headIn.copyValues(search.current());

            ServiceSign svr = PdmServices.TAppPartModel.downloadModel.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            var col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 3);
            col1.setAlign("center");
            var col2 = new PartClassField(grid, Lang.as("类别"), "Class1_", 6);
            col2.setAlign("center");
            var col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col3.setWidth(14);
            col3.setShortName("");
            var col4 = new StringField(grid,Lang.as("备注"),"Remark_", 8);
            
            // Only phones get this line grouping: sequence number with name and spec on one line,
            // then brand, class and remark as separate table lines; desktop keeps the column order
            // and widths set above.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Returns null because ExportPdf writes the PDF, or the error message, straight to the
     * response.
     */
    public String exportPdf() throws IOException, DocumentException {
        ExportPdf export = new ExportPdf(this, getResponse());
        export.setTemplateId("TWebPartModel");

        String exportKey = getRequest().getParameter("exportKey");

        DataSet dataIn = new DataSet();
        // The exportKey request parameter selects the buffered "data" JSON stored for the list
        // query; the data set is cleared first, so it holds only that restored input.
        try (var buff = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(), exportKey)) {
            dataIn.clear();
            dataIn.setJson(buff.getString("data"));
        }
        // Reruns the list query with the restored input; on success its output feeds the
        // "TWebPartModel" template, otherwise the service message is exported.
        var svr = PdmServices.TAppPartModel.download.callLocal(this, dataIn);
        if (svr.isOk()) {
            export.getTemplate().setDataSet(svr.dataOut());
            export.export();
        } else
            export.export(svr.message());
        return null;
    }

    // 导入excel
    public IPage importExcel() throws IllegalArgumentException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader menus = jspPage.getHeader();
        menus.addLeftMenu("TWebPartModel", Lang.as("商品型号维护"));
        menus.setPageTitle(Lang.as("导入资料"));
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        //选择文件
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        //下载模版
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");
        //导入文件
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("上传")).setId("importFile");
        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TWebPartModel.importExcel");
            imp.init(this);

            // 下载模板
            String exportTemplate = imp.dataSet().head().getString("exportTemplate");
            // When the head's exportTemplate value is "true", the template file is sent and null
            // is returned, because the response has already been written.
            if ("true".equals(exportTemplate)) {
                imp.exportTemplate();
                return null;
            }

            //错误回调方法
            imp.setErrorHandle(error -> {
                new UIText(form).setText(String.format("<p>%s</p>", String.format(Lang.as("第%d行第%d列：%s"),
                        error.getRow(), error.getCol() + 1, error.getMessage())));
                return true;
            });
            // 业务处理代码
            DataSet dset = imp.dataSet();
            // Each row of the import data set is passed to readFileData, and the data read for it
            // is logged.
            while (dset.fetch()) {
                DataSet data = imp.readFileData(dset.current());
                log.info("{}", data);
            }
        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>", String.format(Lang.as("第%d行第%d列：%s"),
                err.getRow(), err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }
    
    /**
     * Passes funcId unchanged to callDefault in CustomForm.
     */
    @Override
	public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
