/*
 * Maintains pairs of a main product and its replacement product. The default page searches and
 * lists the pairs; append adds one, modify edits one, and importExcel either bulk-loads Excel
 * sheets or downloads the import template. Every read and write goes through a
 * StockServices.SvrPartReplace call (search, append, download, modify, importExcel), and any
 * service failure is shown as the page message. The pages link to each other: the list footer
 * opens append, each row's edit link passes both codes to modify, and a toolbar link opens
 * importExcel. escapeHtml guards every service or exception text written into hand-built HTML.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.StockServices;

@Webform(module = "Pdm", name = "商品替换料维护", group = MenuGroupEnum.基本设置)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmPartReplace extends CustomForm {

    /**
     * Builds the search-and-list page. The search form is backed by a per-user memory buffer named
     * after this form, and its fields are read before the search service is called. If the search
     * fails, the page returns with only the message and no grid.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
        header.setPageTitle(Lang.as("商品替换料维护"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("对商品替换料进行维护，是否启用"));
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加"), "FrmPartReplace.append");

        // 查询条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmPartReplace")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmPartReplace");
            new StringField(search, Lang.as("主商品"), "PartCodeText_");
            new StringField(search, Lang.as("替换商品"), "RePartCodeText_");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // The current search row carries PartCodeText_ and RePartCodeText_ exactly as entered,
            // so the service receives the filter values under those field names.
            ServiceSign svr = StockServices.SvrPartReplace.search.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 绑定数据
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 序号列
            ItField it = new ItField(grid);
            // 主商品编号
            StringField col1 = new StringField(grid, Lang.as("主商品编号"), "PartCode_", 6);
            // 名称规格
            DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            // 单位
            StringField col3 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            // 替换商品编号
            StringField col4 = new StringField(grid, Lang.as("替换商品编号"), "RePartCode_", 6);
            // 品名规格
            StringField col5 = new StringField(grid, Lang.as("品名规格"), "RePartCode_", 12);
            // Replaces the plain cell text with a link to the replacement product's PartInfo page,
            // followed by its spec. Both ReDesc_ and ReSpec_ are escaped because they are printed
            // into raw HTML; a description such as "a<b" is shown as text rather than read as a
            // tag.
            col5.createText((record, html) -> {
                UrlRecord url = new UrlRecord();
                url.setSite("PartInfo");
                url.putParam("code", record.getString("RePartCode_"));
                url.setTarget("_blank");
                html.print("<a href=\"%s\" target=\"%s\">%s</a> %s", url.getUrl(), url.getTarget(),
                        escapeHtml(record.getString("ReDesc_")), escapeHtml(record.getString("ReSpec_")));
            });
            // 单位
            StringField col6 = new StringField(grid, Lang.as("单位"), "ReUnit_", 3);
            // 备注
            StringField col8 = new StringField(grid, Lang.as("备注"), "Remark_", 8);
            // 状态
            BooleanField col7 = new BooleanField(grid, Lang.as("状态"), "Disable_", 4);
            col7.setBooleanText(Lang.as("启用"), Lang.as("停用"));

            // 操作
            AbstractField opera = new OperaField(grid).setShortName("");
            opera.setValue(Lang.as("修改"));
            // The edit link carries both codes because modify needs both of them to download the
            // single pair. Modify reads them back under the lower-case names partcode and
            // repartcode.
            opera.createUrl((record, url) -> {
                url.setSite("FrmPartReplace.modify");
                url.putParam("partcode", record.getString("PartCode_"));
                url.putParam("repartcode", record.getString("RePartCode_"));
            });
            // 增加sheetUrl
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setSite("FrmPartReplace.importExcel").setName(Lang.as("从excel导入"));
            // On phones the columns are regrouped into five stacked lines. The first holds the row
            // number, main description and edit link, and the last holds only the remark. The
            // desktop grid keeps the default one-row layout.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col2, opera);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8);
            } else {
                // 备注不为空时才显示该行
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            // The msg value is a one-shot notice: it is shown once and then blanked in the buffer,
            // so a reload does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows an add form with two code fields filled only through the product dialog (the fields
     * are read-only) and a remark. On a first visit readAll returns nothing and the empty form is
     * shown. After a submit, the filled row is sent to the append service.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TBase", Lang.as("基本资料"));
        header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
        header.addLeftMenu("FrmPartReplace", Lang.as("商品替换料维护"));
        header.setPageTitle(Lang.as("商品替换料维护增加"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("可以新增商品替换料维护信息"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmPartReplace.modify")) {
            UIFormVertical form1 = jspPage.createForm();
            UIFooter footer = jspPage.getFooter();
            // The footer button submits form1 by its generated id with the 'append' action through
            // page script, because the form itself has no submit button.
            footer.addButton(Lang.as("增加"), String.format("javascript:submitForm('%s','append')", form1.getId()));
            form1.setAction("FrmPartReplace.append");
            // 主商品编号
            CodeNameField col1 = new CodeNameField(form1, Lang.as("主商品编号"), "PartCode_");
            col1.setDialog(DialogConfig.showProductDialog()).setReadonly(true);
            // 替换商品编号
            CodeNameField col2 = new CodeNameField(form1, Lang.as("替换商品编号"), "RePartCode_");
            col2.setDialog(DialogConfig.showProductDialog()).setReadonly(true);
            // 备注
            new StringField(form1, Lang.as("备注"), "Remark_");

            if (!Utils.isEmpty(form1.readAll())) {
                ServiceSign svr = StockServices.SvrPartReplace.append.callLocal(this, form1.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                // After a successful add, the page is returned with the same form and a success
                // message rather than going back to the list.
                jspPage.setMessage(Lang.as("增加商品替换料维护信息成功"));
                return jspPage;
            }
        }
        return jspPage;
    }

    /**
     * Edits one pair identified by both product codes. It downloads the stored row first, binds
     * the form to that row, then saves through the modify service when the form comes back filled.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TBase", Lang.as("基本资料"));
        header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
        header.addLeftMenu("FrmPartReplace", Lang.as("商品替换料维护"));
        header.setPageTitle(Lang.as("商品替换料维护修改"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("可以修改商品替换料维护信息"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmPartReplace.modify")) {
            // 传递路径参数
            String partcode = jspPage.getValue(buff, "partcode");
            String repartcode = jspPage.getValue(buff, "repartcode");
            // Both keys are required. If either is missing, the page shows only the message and no
            // form, and no service call is made.
            if (Utils.isEmpty(partcode) || Utils.isEmpty(repartcode)) {
                jspPage.setMessage(Lang.as("主商品编号或替换商品编号不可以为空"));
                return jspPage;
            }

            ServiceSign svr1 = StockServices.SvrPartReplace.download.callLocal(this, DataRow.of("PartCode_", partcode, "RePartCode_", repartcode));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }

            UIFormVertical form1 = jspPage.createForm();
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form1.getId()));
            // The downloaded row is set as the form record before the fields are created, so the
            // fields built below are bound to the stored values.
            form1.setRecord(svr1.dataOut().current());
            form1.setAction("FrmPartReplace.modify");
            // 主商品编号
            String descSpec1 = svr1.dataOut().getString("Desc_") + " " + svr1.dataOut().getString("Spec_");
            CodeNameField col1 = new CodeNameField(form1, Lang.as("主商品编号"), "PartCode_");
            col1.setDialog(DialogConfig.showProductDialog());
            form1.current().setValue(col1.getNameField(), descSpec1);
            // 替换商品编号
            String descSpec2 = svr1.dataOut().getString("ReDesc_") + " " + svr1.dataOut().getString("ReSpec_");
            CodeNameField col2 = new CodeNameField(form1, Lang.as("替换商品编号"), "RePartCode_");
            col2.setDialog(DialogConfig.showProductDialog());
            form1.current().setValue(col2.getNameField(), descSpec2);
            // 备注
            new StringField(form1, Lang.as("备注"), "Remark_");
            // 是否启用
            new BooleanField(form1, Lang.as("是否启用"), "Disable_");

            if (!Utils.isEmpty(form1.readAll())) {

                ServiceSign svr = StockServices.SvrPartReplace.modify.callLocal(this, form1.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                // The saved codes are written back under the same buffer keys that getValue reads
                // at the top of this method, using the form's values, which may differ from the
                // ones originally passed in.
                buff.setValue("partcode", form1.current().getString("PartCode_"));
                buff.setValue("repartcode", form1.current().getString("RePartCode_"));
                jspPage.setMessage(Lang.as("修改商品替换料维护信息成功"));
                return jspPage;
            }
        }
        return jspPage;
    }

    // 从Excel导入商品替换料，也可下载导入模板
    public IPage importExcel() {
        // Builds a multipart upload form with a file input and two buttons, then lets ImportExcel
        // read the request. Which button was pressed decides between exporting the template and
        // importing the uploaded file. Any exception is shown as a paragraph in the form instead
        // of the message.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TBase", Lang.as("基本资料"));
        header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
        header.addLeftMenu("FrmPartReplace", Lang.as("商品替换料维护"));
        header.setPageTitle(Lang.as("从Excel导入"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("注：若excel文件数据较多，建议您分多次进行导入！"));
        section.addLine(Lang.as("制程栏位填写名称即可！"));

        // 构造上传表单
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        // 文件输入框
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        // Each button's id and its data "true" are what the request head is checked against below:
        // exportTemplate selects the template download and importFile selects the import.
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");
        // Clicking the import button writes a waiting notice into the spanMsg span created below,
        // so the user sees feedback while the upload is processed.
        jspPage.addScriptCode((html) -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });
        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            // 自定义模板id
            imp.setTemplateId("FrmPartReplace.import");
            imp.init(this);
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                // Returns null in place of the page, because exportTemplate has already written
                // the template to the response.
                return null;
            } else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();
                // An empty data set means no file or sheet came with the request.
                if (dataSet.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    // 遍历sheet
                    while (dataSet.fetch()) {
                        // Each row of the data set describes one sheet, and readFileData turns it
                        // into that sheet's rows. If a sheet fails, excelAppend throws, the loop
                        // stops, and the catch shows the error. Sheets imported before the failure
                        // are not rolled back here.
                        DataSet data = imp.readFileData(dataSet.current());
                        excelAppend(data, form);
                    }
                }
            }
        } catch (Exception e) {
            // The exception text is escaped before being placed in the paragraph; a null message
            // gives an empty paragraph.
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
        }
        return jspPage;
    }

    /**
     * Copies the sheet rows into a new DataSet and sends it to the import service in one call. A
     * failure becomes a WorkingException carrying the service message. Each successful sheet adds
     * its own completion paragraph to the form.
     */
    private void excelAppend(DataSet data, UIForm form) throws WorkingException {
        DataSet headIn = new DataSet();
        headIn.appendDataSet(data);
        ServiceSign svr = StockServices.SvrPartReplace.importExcel.callLocal(this, headIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.dataOut().message());
        }

        new UIText(form).setText("<p>材料清单导入完成！</p>");
    }

    /**
     * Null gives an empty string. The five characters &, <, >, " and ' become entities, e.g. "a<b"
     * becomes "a&lt;b". All other characters pass through unchanged.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Passes the function id unchanged to the base class's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
