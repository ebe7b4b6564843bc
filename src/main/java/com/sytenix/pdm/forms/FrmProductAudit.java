/*
 * Runs a product-code review screen. execute builds a search form whose defaults are the current
 * month's creation dates, pending status and 500 rows. It sends the form row to
 * TAppPartStock.getPartAuditList and renders the result as phone cards or a desktop grid inside
 * gridForm. gridForm posts the checked codes to auditProduct, which turns the chosen operation
 * into an audit status and calls updatePartAuditList. auditProduct saves the outcome message in a
 * per-user MemoryBuffer and redirects, and execute and showPartInfo show that message once and
 * then clear it. showPartInfo loads one part with its sales figure and supplier names, builds a
 * detail form with plugin hooks, and adds footer links that lead back into auditProduct.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;

import com.sytenix.pdm.entity.PartInfoRecord;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.other.TypeSet;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableSyncERP;
import site.diteng.common.admin.services.options.corp.SafetyStockSynPartStock;
import site.diteng.common.crm.entity.ObjectTypeEntity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.services.TAppPartStock;

/**
 * Registered in module Pdm under the optional menu group and guarded by the base.product.manage
 * permission. Prototype scope means Spring creates a new instance each time the form is obtained,
 * so no request state is shared between instances.
 */
@Webform(module = "Pdm", name = "商品编码审核", group = MenuGroupEnum.选购菜单)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmProductAudit extends CustomForm {

    /**
     * Builds the list page. Defaults are written into searchData before loadConfig and readAll, so
     * they act only as starting values that readAll may replace from the request. The same row is
     * later handed to the service as the query conditions.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        // The buffer key is the user code plus "FrmProductAudit", the same key auditProduct writes
        // its msg under; try-with-resources closes it when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmProductAudit")) {

            var form = new VuiForm(page.getContent());
            DataRow searchData = new DataRow();
            form.dataRow(searchData);
            form.strict(false);
            form.buffer(buff);
            // Phones get the optional filters hidden by default and the search template without
            // the _pc suffix. Desktops get selectable filters and the _pc template.
            int display;
            if(this.isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            var formStyle = form.defaultStyle();
            // MaxRecord_ caps the number of rows requested and defaults to 500.
            form.addBlock(formStyle.getSearchTextButton().maxRecord("MaxRecord_"));
            searchData.setValue("MaxRecord_", 500);

            // 建档日期过滤
            form.addBlock(formStyle.getDateRange(Lang.as("建档时间"), "StartDate_", "EndDate_"));
            // The default range runs from the first day of the current month to its last day, so a
            // part created on any day this month falls inside it.
            searchData.setValue("StartDate_", new Datetime().toMonthBof());
            searchData.setValue("EndDate_", new Datetime().toMonthEof().toFastDate());

            form.addBlock(formStyle
                    .getString(Lang.as("品名搜索"), "Desc_").expand(true)
            ).display(display);
            form.addBlock(formStyle
                    .getString(Lang.as("规格搜索"), "Spec_").expand(true)
            ).display(display);
            // 商品品牌
            form.addBlock(formStyle.getString(Lang.as("商品品牌"), "Brand_")
                    .dialog(DialogConfig.showBrandDialog())
                    .placeholder(Lang.as("请点击获取品牌"))
            ).display(display);

            // 商品大中类
            form.addBlock(formStyle
                    .getString(Lang.as("商品类别"), "PartClass_")
                    .dialog("showProductClassDialog", "", "true")
                    .placeholder(Lang.as("请点击选择大类")).readonly(true)
            ).display(display);

            // 审核状态
            form.addBlock(formStyle.getNumber(Lang.as("审核状态"), "Audit_").toList(PartinfoEntity.PartAudit.values()));
            // The list opens on parts still awaiting review unless the request selects another
            // status.
            searchData.setValue("Audit_", PartinfoEntity.PartAudit.待审核);
            // 型号或者子项
            form.addBlock(formStyle.getString(Lang.as("型号类别"), "Classify_")
                    .toMap("", Lang.as("请选择"))
                    .toMap("0", Lang.as("普通"))
                    .toMap("1", Lang.as("型号"))
                    .toMap("2", Lang.as("子项"))
            ).display(display);

            // Saved configuration is loaded before the request is read, so request values take
            // precedence over it.
            form.loadConfig(this);
            form.readAll(this.getRequest(), "submit", "search");

            // The query uses form.dataRow(), which is searchData after readAll. The resulting
            // dataOut feeds both layouts and every rendering lambda below.
            var svrPartAuditList = SpringBean.get(TAppPartStock.class).getPartAuditList(this, form.dataRow());
            DataSet dataOut = svrPartAuditList.elseThrow(page);

            // 后续按类别审核
            UIForm gridForm = new UIForm(page.getContent());
            // Checked rows post to auditProduct. The id gridForm is what the footer buttons pass
            // to submitForm.
            gridForm.setAction("FrmProductAudit.auditProduct");
            gridForm.setId("gridForm");
            if (this.isPhone()) {
                // Phone layout: a card list over dataOut that loads 50 records per scroll page.
                var chunk = new VuiChunk(gridForm);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                var style = chunk.defaultStyle();
                var styleCommon = new SsrChunkStyleCommon();

                var line1 = new VuiBlock2101(chunk);
                // Each card's checkbox is named checkBoxName with the part code as its value,
                // which is the parameter name auditProduct reads.
                line1.slot0(style.getCheckboxIt("checkBoxName", "Code_"));
                // The lambda reads dataOut's current record rather than a row argument, so it
                // produces per-card values only because the chunk moves that cursor while
                // rendering each card.
                line1.slot1(styleCommon.getCustomRowString(Lang.as("品名规格"), "descSpec", () -> {
                    String descSpec = dataOut.getString("Desc_");
                    String partCode = dataOut.getString("Code_");
                    String spec_ = dataOut.getString("Spec_");
                    // The grey font wrapper is added only when a spec exists, so an empty spec
                    // stays empty and nothing follows the link.
                    if (!"".equals(spec_))
                        spec_ = String.format("<font style=\"color: #666666;\">%s</font>", spec_);

                    UISpan classify = null;
                    // A red badge is built only for Classify_ above zero, with 1 labelled as model
                    // and 2 as sub-item. Any other positive value yields a badge span without
                    // text.
                    if (dataOut.getInt("Classify_") > 0) {
                        classify = new UISpan();
                        classify.setRole("salesStatus");
                        classify.setCssClass("border: 1px solid red;color: red;padding: 0px 0.125em;margin-right: 0.25em;");
                        if (dataOut.getInt("Classify_") == 1)
                            classify.setText(Lang.as("型号"));
                        else if (dataOut.getInt("Classify_") == 2)
                            classify.setText(Lang.as("子项"));
                    }
                    // 详情菜单
                    UrlRecord url = new UrlRecord();
                    // The link opens PartInfo with the part code. For example, description Bolt
                    // with spec M6 of a sub-item renders as the sub-item badge and Bolt inside the
                    // anchor, then M6 in grey after it.
                    url.setSite("PartInfo");
                    url.setName(descSpec);
                    url.putParam("code", partCode);
                    return String.format("<a href=\"%s\" >%s%s</a> %s", url.getUrl(), classify != null ? classify.toString() : "", url.getName(), spec_);
                }));

                var line2 = new VuiBlock2201(chunk);
                line2.slot0(style.getString(Lang.as("品牌"), "Brand_"));
                // Joins the category levels with hyphens and skips empty levels. For example,
                // Class1_ A, empty Class2_ and Class3_ C give "A-C".
                line2.slot1(styleCommon.getCustomRowString(Lang.as("商品类别"), "Class1_", () -> {
                    String partClass1 = dataOut.getString("Class1_");
                    if (!"".equals(dataOut.getString("Class2_")))
                        partClass1 += "-" + dataOut.getString("Class2_");
                    if (!"".equals(dataOut.getString("Class3_")))
                        partClass1 += "-" + dataOut.getString("Class3_");
                    return partClass1;
                }));

                var line3 = new VuiBlock2201(chunk);
                line3.slot0(style.getString(Lang.as("单位"), "Unit_"));
                // Shows the numeric Audit_ value through the PartAudit labels, the same list the
                // search filter uses.
                line3.slot1(style.getNumber(Lang.as("审核状态"), "Audit_").toList(PartinfoEntity.PartAudit.values()));
            } else {
                // Desktop layout: a paged grid over the same dataOut.
                DataGrid grid = page.createGrid(gridForm, dataOut);
                grid.setPage(new FlipMutiPage());
                // Prints the same checkBoxName checkbox as the phone cards, with the code
                // HTML-escaped inside the value attribute.
                new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").createText((rs, html) -> {
                    html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>", UIComponent.escape(rs.getString("Code_")));
                });
                new ItField(grid);
                new StringField(grid, Lang.as("品牌"), "Brand_", 4);
                // Same hyphen-joined category path as the phone card, but escaped before printing.
                new StringField(grid, Lang.as("商品类别"), "Class1_", 8).createText((record, html) -> {
                    String partClass1 = record.getString("Class1_");
                    if (!"".equals(record.getString("Class2_")))
                        partClass1 += "-" + record.getString("Class2_");
                    if (!"".equals(record.getString("Class3_")))
                        partClass1 += "-" + record.getString("Class3_");
                    html.print(UIComponent.escape(partClass1));
                });
                // Unlike the card version, description and spec are escaped before the spec is
                // wrapped in its grey font tag and the description becomes the link text.
                new StringField(grid, Lang.as("品名规格"), "descSpec", 12).createText((record, html) -> {
                    String descSpec = UIComponent.escape(record.getString("Desc_"));
                    String partCode = record.getString("Code_");
                    String spec_ = UIComponent.escape(record.getString("Spec_"));
                    if (!"".equals(spec_))
                        spec_ = String.format("<font style=\"color: #666666;\">%s</font>", spec_);

                    UISpan classify = null;
                    if (record.getInt("Classify_") > 0) {
                        classify = new UISpan();
                        classify.setRole("salesStatus");
                        classify.setCssClass("border: 1px solid red;color: red;padding: 0px 0.125em;margin-right: 0.25em;");
                        if (record.getInt("Classify_") == 1)
                            classify.setText(Lang.as("型号"));
                        else if (record.getInt("Classify_") == 2) {
                            classify.setText(Lang.as("子项"));
                        }
                    }
                    // 详情菜单
                    UrlRecord url = new UrlRecord();
                    url.setSite("PartInfo");
                    url.setName(descSpec);
                    url.putParam("code", partCode);
                    html.print("<a href=\"%s\" >%s%s</a> %s", url.getUrl(), classify != null ? classify.toString() : "", url.getName(), spec_);
                });
                new StringField(grid, Lang.as("单位"), "Unit_", 2).setAlign("center");
                // The audit column renders the PartAudit values as a radio field for each row.
                new RadioField(grid, Lang.as("审核状态"), "Audit_", 3).add(PartinfoEntity.PartAudit.values()).setAlign("center");
                var opera = new OperaField(grid);
                // The per-row content link opens showPartInfo with partCode taken from the row's
                // Code_.
                opera.setShortName("").setValue(Lang.as("内容")).createUrl((ds, url) -> {
                    url.setSite("FrmProductAudit.showPartInfo");
                    url.putParam("partCode", ds.getString("Code_"));
                });
            }

            UIFooter footer = page.getFooter();
            // Check-all toggles every checkbox named checkBoxName. The two buttons submit gridForm
            // with 'pass' or 'refuse', and auditProduct treats every value other than pass as a
            // refusal.
            footer.setCheckAllTargetId("checkBoxName");
            footer.addButton(Lang.as("审核通过"), String.format("javascript:submitForm('%s', 'pass')", gridForm.getId()));
            footer.addButton(Lang.as("审核拒绝"), String.format("javascript:submitForm('%s', 'refuse')", gridForm.getId()));

            // A message left by auditProduct is shown once and then blanked in the buffer, so a
            // reload does not repeat it.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    // 按类别审核
    public IPage auditProduct() {
        // Uses the same buffer key as execute, so every message set here appears on the list page
        // after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmProductAudit")) {
            String type = this.getRequest().getParameter("opera");
            // Without an opera value the request is rejected before any data is touched, and the
            // reason is stored for execute to display.
            if (Utils.isEmpty(type)) {
                buff.setValue("msg", Lang.as("审核类别不能为空。"));
                return new RedirectPage(this, "FrmProductAudit");
            }
            String[] codes = this.getRequest().getParameterValues("checkBoxName");
            // getParameterValues returns null when no checkbox was sent, which stops the request
            // with a message.
            if (codes == null) {
                buff.setValue("msg", Lang.as("审核的数据不能为空。"));
                return new RedirectPage(this, "FrmProductAudit");
            }

            // Builds one row per submitted code. A code sent twice becomes two rows and is passed
            // to the service as they are.
            DataSet dataIn = new DataSet();
            for (String code : codes) {
                dataIn.append().setValue("Code_", code);
            }
            // The status is put in the head, not in the rows, so it applies to every code in the
            // batch. "pass" maps to the approved ordinal, and any other value, including "refuse"
            // and "noPass", maps to the rejected ordinal.
            dataIn.head().setValue("Audit_", "pass".equals(type) ? PartinfoEntity.PartAudit.审核通过.ordinal() : PartinfoEntity.PartAudit.审核拒绝.ordinal());
            var svr = SpringBean.get(TAppPartStock.class);
            // The service's fail flag and message decide the text stored for the next page.
            DataSet svrPartAudit = svr.updatePartAuditList(this, dataIn);
            // 返回页面
            String resultUrl = this.getRequest().getParameter("resultUrl");
            String message = "";
            if (svrPartAudit.isFail()) {
                message = svrPartAudit.message();
            } else {
                message = Lang.as("操作成功");
            }
            // The message is both buffered and, when a resultUrl is given, appended to that
            // redirect. That lets the detail page show it as well as the list page.
            buff.setValue("msg", message);

            if (Utils.isNotEmpty(resultUrl))
                return new RedirectPage(this, resultUrl).put("msg", message);
            else
                return new RedirectPage(this, "FrmProductAudit");
        }
    }

    // 查看、修改商品资料
    public IPage showPartInfo() throws DataValidateException, WorkingException {
        // Builds the detail page for one part and returns early with a message when loading fails
        // or the part is missing.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // The left header menu leads back to the review list.
        header.addLeftMenu("FrmProductAudit", Lang.as("商品编码审核"));

        // 取得商品插件
        List<TFrmPartInfo.Plugin_TFrmPartInfo_modify> pluginList = PluginFactory.getPlugins(this, TFrmPartInfo.Plugin_TFrmPartInfo_modify.class);
        // This page keeps its own buffer key, separate from the list's. The plugins collected just
        // above are invoked three times: modify_row before the defaults are written,
        // modify_attachRow after them, and modify_attachColumn near the end of the second section.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmProductAudit.showPartInfo")) {
            // partCode is read through the page together with this buffer. The redirect back from
            // auditProduct relies on this, because it carries only msg and not partCode.
            String partCode = jspPage.getValue(buff, "partCode");
            // 允许修改安全库存单独设置
            boolean enableDetailSafeStock = SafetyStockSynPartStock.isOn(this);

            // When the user lacks update rights, a notice is shown and the flag goes to false. The
            // page script later uses that flag to lock the inputs.
            boolean modifyCompetence = true;
            // 是否拥有修改权限
            if (!SecurityPolice.check(this, "base.product.manage", "update")) {
                jspPage.setMessage(Lang.as("您没有修改权限，若要修改，请您与管理员联系！"));
                modifyCompetence = false;
            }

            // Loads the part with operate=modify. A service failure ends the page with its
            // message, and an empty result ends it with a not-found message that names the code.
            ServiceSign svr1 = StockServices.TAppPartStock.download.callLocal(this, DataRow.of("Code_", partCode, "operate", "modify"));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet ds1 = svr1.dataOut();
            if (ds1.eof()) {
                header.setPageTitle(Lang.as("修改商品资料"));
                jspPage.setMessage(String.format(Lang.as("未找到料号 %s 的相关信息"), partCode));
                return jspPage;
            }
            // Supplier records are loaded in one batch. getOrDefault further down shows a
            // supplier's short name, or the raw code when no match is found.
            var sl = EntityQuery.findBatch(this, SupInfoEntity.class);

            PartInfoRecord item = new PartInfoRecord();
            item.init(ds1.current());
            // The object type code is swapped for its name when an ObjectTypeEntity exists;
            // otherwise the code itself is kept as the displayed value.
            String objectName = EntityQuery.findOne(this, ObjectTypeEntity.class, item.getObjType())
                    .map(ObjectTypeEntity::getName_)
                    .orElse(item.getObjType());
            item.setObjType(objectName);

            // 从MongoDB取商品资料
            MongoQuery mongo = new MongoQuery(this);
            // The Mongo part record is looked up by corp and part code. Only sales_ of the current
            // record is used, and when nothing matches the item keeps its existing sales value.
            mongo.add("select * from %s", MongoTable.getPartInfo());
            mongo.add("where corpNo_='%s' and partCode_='%s'", this.getCorpNo(), partCode);
            mongo.open();
            if (!mongo.eof()) {
                // 销量
                item.setSales(mongo.getInt("sales_"));
            }
            // modifyCompetence is assigned twice and so is not effectively final. This copy is
            // what the script lambda below may capture.
            Boolean modifyC = modifyCompetence;
            jspPage.addScriptFile("js/TFrmPartInfo_extend.js");
            jspPage.addScriptCode(html -> {
                // With no modify right, or with used equal to 2, the script makes inputs readonly,
                // disables selects and checkboxes, and hides buttons.
                html.println("if (!%s || '%s' == '2') {", modifyC, item.getUsed());
                html.println("    $('content input').attr('readonly', true);");
                html.println("    $('content select').attr('disabled', true);");
                html.println("    $(\"content input[type='checkbox']\").prop('disabled', true);");
                html.println("    $('content button').hide();");
                html.println("}");

                // For sub-items (classify 2), the brand and main-category pickers and their next
                // siblings are hidden. Readonly text copies of their values take their place, and
                // the mid-category and series fields become readonly.
                html.println("if ('%s' == '2') {", item.getClassify());
                html.println("    $('#brand').hide().next().hide();");
                html.println("    $('#brand').after($('<input/>').attr({'value': $('#brand').val(), 'readonly': true, 'type': 'text'}));");
                html.println("    $('#class1').hide().next().hide();");
                html.println("    $('#class1').after($('<input/>').attr({'value': $('#class1').val(), 'readonly': true, 'type': 'text'}));");
                html.println("    $('#class2, #class3').attr('readonly', true);");
                html.println("}");

                // The price is printed unquoted, so the browser compares a number with the string
                // '0.0' using loose equality. A price printed as 0.0 matches and turns inUP red,
                // while 12.5 does not.
                html.println("if (%s == '0.0') {", String.valueOf(item.getInUP()));
                html.println("    $('#inUP').css('color', 'red');");
                html.println("}");

                // This last statement runs unconditionally and makes every input readonly,
                // whatever the checks above decided.
                html.println("$('input').prop('readonly', true)");
            });

            // autoOpen and autoClose keep one rule: linked lot numbers cannot stay checked while
            // lot management is off. Checking the linked box also checks useLotNumber, and
            // unchecking useLotNumber clears the linked box.
            jspPage.addScriptFunction(html -> {
                html.println("function autoOpen() {");
                html.println("    if ($('#enable_linked_lotno_').prop('checked')) {");
                html.println("        $('#useLotNumber').prop('checked', true);");
                html.println("    }");
                html.println("}");
                html.println("function autoClose() {");
                html.println("    if (!$('#useLotNumber').prop('checked')) {");
                html.println("        $('#enable_linked_lotno_').prop('checked', false);");
                html.println("    }");
                html.println("}");
                html.println("$(function() {");
                html.println("    $('#enable_linked_lotno_').on(\"click\", autoOpen);");
                html.println("    $('#useLotNumber').on(\"click\", autoClose);");
                html.println("});");
            });
            UIToolbar toolbar = jspPage.getToolBar(this);

            // The toolbar summary shows the code, type name and barcodes. Creator and updater link
            // to UserInfo by their user codes.
            var section1 = new UISheetHelp(toolbar);
            section1.setCaption(Lang.as("基本资料"));
            section1.addLine(Lang.as("商品编号：") + partCode);
            section1.addLine(Lang.as("商品分类：") + item.getObjType());
            section1.addLine(Lang.as("内部条码：") + item.getIdCode());
            section1.addLine(Lang.as("外箱条码：") + item.getBoxCode());
            section1.addLine(Lang.as("建档人员：") + String.format("<a href='UserInfo?code=%s'>%s</a>", ds1.getString("AppUser_"), ds1.getString("AppName_")));
            section1.addLine(Lang.as("建档日期：") + ds1.getString("AppDate_"));
            section1.addLine(Lang.as("更新人员：") + String.format("<a href='UserInfo?code=%s'>%s</a>", ds1.getString("UpdateUser_"), ds1.getString("UpdateName_")));
            section1.addLine(Lang.as("更新日期：") + ds1.getString("UpdateDate_"));

            // The detail form sits inside a scrollArea div.
            UIDiv scrollArea = new UIDiv(jspPage.getContent());
            scrollArea.setCssClass("scrollArea");
            var ssrForm = new VuiForm(scrollArea);
            // Plugins fill row first, then the defaults below overwrite any key they share. Keys
            // set by modify_attachRow afterwards win over the defaults.
            DataRow row = new DataRow();
            // Only for this one corp number is the volume field labelled as unit area instead of
            // unit volume.
            boolean is214009 = "214009".equals(this.getCorpNo());
            // 产品插件
            pluginList.forEach(plugin -> plugin.modify_row(row, item));
            // 默认设置
            row.setValue("used", String.valueOf(item.getUsed())).setValue("partCode", item.getPartCode()).setValue("deptCode", item.getDeptCode()).setValue("supCode", item.getSupCode())
                    .setValue("classify", String.valueOf(item.getClassify())).setValue("enableDetailSafeStock", enableDetailSafeStock);
            // 商品信息
            row.setValue("classifyName", TypeSet.getClassify().get(String.valueOf(item.getClassify())))
                    .setValue("class1", item.getClass1()).setValue("oldCode", item.getOldCode())
                    .setValue("class2", item.getClass2()).setValue("class3", item.getClass3())
                    .setValue("brand", item.getBrand()).setValue("partCode", item.getPartCode())
                    .setValue("desc", item.getDesc()).setValue("spec", item.getSpec())
                    .setValue("unit", item.getUnit()).setValue("enDesc", item.getEnDesc())
                    .setValue("enSpec", item.getEnSpec()).setValue("CWCode", item.getCwCode())
                    .setValue("weight", item.getWeight()).setValue("volume", String.valueOf(item.getVolume()))
                    .setValue("eShopDesc", item.geteShopDesc()).setValue("used_name", item.getUsed_name())
                    .setValue("deliveryCycle", String.valueOf(item.getDeliveryCycle())).setValue("pushMonth", String.valueOf(item.getPushMonth()))
                    .setValue("virtualStock", String.valueOf(item.getVirtualStock())).setValue("overScale", String.valueOf(item.getOverScale()))
                    .setValue("goodsValue", String.valueOf(item.getGoodsValue()));
            // 其他内容
            row.setValue("inUP", String.valueOf(item.getInUP())).setValue("outUP", String.valueOf(item.getOutUP()))
                    .setValue("outUP2", String.valueOf(item.getOutUP2())).setValue("listUP", String.valueOf(item.getListUP()))
                    .setValue("vipUP", String.valueOf(item.getVipUP())).setValue("initStock", String.valueOf(item.getInitStock()))
                    .setValue("barCode", item.getBarCode()).setValue("oldBarCode", item.getOldBarCode())
                    .setValue("boxCode", item.getBoxCode()).setValue("partType", item.getPartType())
                    .setValue("allowDiscount", item.getAllowDiscount());
            // 包装资料及其它
            row.setValue("boxUnit", item.getBoxUnit()).setValue("boxNum", String.valueOf(item.getBoxNum()))
                    .setValue("defaultCW", item.getDefaultCW()).setValue("remark", item.getRemark())
                    .setValue("deptName", ds1.getString("DeptName_"))
                    .setValue("supName", sl.getOrDefault(SupInfoEntity::getShortName_, item.getSupCode()))
                    .setValue("partSource", item.getPartSource())
                    .setValue("WarrantyDay_", item.warrantyDay()).setValue("useLotNumber", item.isUseLotNumber())
                    .setValue("warnNum", String.valueOf(item.getWarnNum())).setValue("maxStock", String.valueOf(item.getMaxStock()))
                    .setValue("dullStock", String.valueOf(item.getDullStock())).setValue("shareRate", String.valueOf(item.getShareRate()))
                    .setValue("readMeUrl", item.getReadMeUrl()).setValue("pyCode", item.getPyCode())
                    .setValue("sales", item.getSales()).setValue("partViewTop", item.getPartViewTop())
                    .setValue("purFrontDay", item.getPurFrontDay())
                    .setValue("lastSupCode", sl.getOrDefault(SupInfoEntity::getShortName_, ds1.getString("LastSupCode_")))
                    .setValue("logisticsNo", item.getLogisticsNo()).setValue("boxSales", item.getBoxSales())
                    .setValue("boxPurchase", item.getBoxPurchase()).setValue("lowerShelf", item.isLowerShelf())
                    .setValue("forbidPur", item.isForbidPur())
                    .setValue("forecastCountMonth", String.valueOf(item.getForecastCountMonth()))
                    .setValue("forecastCountMRP", item.isForecastCountMRP())
                    .setValue("exchange", item.isExchange()).setValue("bomLevel", item.getBomLevel())
                    .setValue("salesStatus", item.getSalesStatus())
                    .setValue("onlineSale", item.getOnlineSale());
            // 产品插件
            pluginList.forEach(items -> items.modify_attachRow(row, item));

            // The form binds to row with the modify role, uses the _modify_form template and gets
            // the element id form1.
            ssrForm.dataRow(row).setRole("modify");
            ssrForm.strict(false);
            ssrForm.templateId(this.getClass().getSimpleName() + "_modify_form").setId("form1");
            var formStyle = ssrForm.defaultStyle();
            // These hidden fields carry identifying values through the form without showing them.
            ssrForm.addColumn("classify").addBlock(formStyle.getHiddenField("classify", "classify"));
            ssrForm.addColumn("supCode").addBlock(formStyle.getHiddenField("supCode", "supCode"));
            ssrForm.addColumn("used").addBlock(formStyle.getHiddenField("used", "used"));
            ssrForm.addColumn("partCode").addBlock(formStyle.getHiddenField("partCode", "partCode"));
            ssrForm.addColumn("deptCode").addBlock(formStyle.getHiddenField("deptCode", "deptCode"));

            // Sections are raw template items that open and close a fieldset around the columns
            // between them. Fields appear in the order addColumn lists them, by label or item key.
            ssrForm.template().items().put("商品信息_开始", new SsrBlock(String.format("<fieldset class=\"fieldset\"> <legend>%s</legend>\n", Lang.as("商品信息"))));
            // 不可能修改
            ssrForm.addBlock(formStyle.getString(Lang.as("商品类别"), "classifyName").readonly(true));
            ssrForm.addColumn("商品信息_开始", Lang.as("商品类别"));
            // 同步ERP时显示旧料号
            if (EnableSyncERP.isOn(this)) {
                ssrForm.addBlock(formStyle.getString(Lang.as("旧料号"), "oldCode"));
                ssrForm.addColumn(Lang.as("旧料号"));
            }
            // 品牌
            ssrForm.addBlock(formStyle.getString(Lang.as("商品品牌"), "brand"));
            // 分类
            ssrForm.addBlock(formStyle.getString(Lang.as("商品大类"), "class1"));
            ssrForm.addBlock(formStyle.getString(Lang.as("商品中类"), "class2").placeholder(Lang.as("中类")));
            ssrForm.addBlock(formStyle.getString(Lang.as("商品系列"), "class3").placeholder(Lang.as("系列"))
                    .mark(Lang.as("商品大类为必选项，不允许为空！中类和系列按商品的实际情况填写或不填写！")));
            ssrForm.addColumn(Lang.as("商品品牌"), Lang.as("商品大类"), Lang.as("商品中类"), Lang.as("商品系列"));
            // Description and spec are editable unless the part is a sub-item, with the OEM plugin
            // overriding that. A sub-item instead gets a readonly description and one select per
            // option its model defines.
            if (item.getClassify() != 2 || PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                ssrForm.addBlock(formStyle.getString(Lang.as("商品品名"), "desc").expand(true)
                        .placeholder(Lang.as("商品品名为必填项，不允许为空！")).mark(Lang.as("商品品名为必填项，不允许为空！")));
                ssrForm.addBlock(formStyle.getString(Lang.as("商品规格"), "spec").expand(true));
                ssrForm.addColumn(Lang.as("商品品名"), Lang.as("商品规格"));
            } else {
                ssrForm.addBlock(formStyle.getString(Lang.as("商品品名"), "desc").expand(true).readonly(true));
                ssrForm.template().items().put("商品规格_开始", new SsrBlock(String.format("<div class=\"fieldBorder\">\n    <li><span style='margin: 0 2em'>%s：</span></li>\n", Lang.as("商品规格"))));
                ssrForm.addColumn(Lang.as("商品品名"), "商品规格_开始");
                // The model part is fetched by the sub-item's Marque_. A failure ends the page
                // with the service message.
                LocalService svr2 = new LocalService(this, StockServices.TAppPartStock.download.id());
                if (!svr2.exec("Code_", ds1.getString("Marque_"))) {
                    jspPage.setMessage(svr2.message());
                    return jspPage;
                }
                // ds3 holds the sub-item's chosen values and ds2 the model's option definitions,
                // both parsed from Option_ JSON. Each ds2 Option_ is split on commas into an
                // array, and Default_ takes the sub-item's value for the same Name_, or an empty
                // string. For example, Color with options "Red,Blue" and a sub-item value of Blue
                // gives Default_ Blue.
                DataSet ds3 = new DataSet();
                ds3.setJson(svr1.dataOut().getString("Option_"));
                DataSet ds2 = new DataSet();
                ds2.setJson(svr2.dataOut().getString("Option_"));
                for (DataRow r : ds2) {
                    // 规格类型的判断
                    r.setValue("Option_", r.getString("Option_").split(","));
                    if (ds3.locate("Name_", r.getString("Name_"))) {
                        r.setValue("Default_", ds3.getString("Value_"));
                    } else {
                        // 默认为空
                        r.setValue("Default_", "");
                    }
                }
                // The option set is put on the page before ds2 is rewound for the fetch loop that
                // builds the selects.
                jspPage.put("option", ds2);
                ds2.first();
                // 规格选项
                while (ds2.fetch()) {
                    String name = ds2.getString("Name_");
                    // Rows without a name get no select.
                    if (Utils.isEmpty(name)) {
                        continue;
                    }

                    // Each select value joins name and option with a backtick. For example, Color
                    // and Blue give "Color`Blue", so one submitted value identifies both, and the
                    // empty key stays the prompt. The key matching Default_ becomes the
                    // preselected entry.
                    Map<String, String> selectDS2Map = new LinkedHashMap<>();
                    selectDS2Map.put("", Lang.as("请选择"));
                    String selectDS2Select = "";
                    for (String option : (String[]) ds2.getValue("Option_")) {
                        selectDS2Map.put(name + "`" + option, option);
                        if (ds2.getString("Default_").equals(option)) {
                            selectDS2Select = name + "`" + option;
                        }
                    }
                    // The template loops over the map entries and marks the one equal to
                    // selectDS2Select as selected.
                    var template2 = new SsrBlock("""
                            <li>
                                <label for="property_${name}"><em>${name}：</em></label>
                                <div>
                                    <select name="property" id="property_${name}">
                                        ${map.begin}
                                        <option value="${map.key}" ${if selectDS2Select==map.key}selected${endif}>${map.value}</option>
                                        ${map.end}
                                    </select>
                                </div>
                            </li>
                            """);
                    // The template is stored under the option name. The onGetHtml handler supplies
                    // its map at render time, and addColumn places it inside the spec border div.
                    ssrForm.template().items().put(name, template2);
                    template2.option("selectDS2Select", selectDS2Select).option("name", name);
                    ssrForm.onGetHtml(name, ssr -> {
                        ssr.toMap(selectDS2Map);
                    });
                    ssrForm.addColumn(name);
                }
                // Closes the div opened by 商品规格_开始.
                ssrForm.template().items().put("商品规格_结束", new SsrBlock("</div>"));
                ssrForm.addColumn("商品规格_结束");
            }
            ssrForm.addBlock(formStyle.getString(Lang.as("英文品名"), "enDesc"));
            ssrForm.addBlock(formStyle.getString(Lang.as("英文规格"), "enSpec"));
            ssrForm.addBlock(formStyle.getString(Lang.as("商品类型"), "partType"));
            ssrForm.addBlock(formStyle.getString(Lang.as("编码状态"), "used_name").readonly(true));

            // 条码
            ssrForm.addBlock(formStyle.getString(Lang.as("商品条码"), "barCode").placeholder(Lang.as("商品条码必须为13位数字"))
                    .mark(Lang.as("若商品有13位的国际标准码，在此项将条码输入，若没有，则不填写。导入系统后，系统会自动生成有效条码，系统自动生成的条码与所填写的商品条码同样有效！")));
            ssrForm.addBlock(formStyle.getString(Lang.as("旧条码"), "oldBarCode")
                    .mark(Lang.as("商品本身的条码， 系统自动生成的条码与所填写的商品条码同样有效；")));
            ssrForm.addBlock(formStyle.getString(Lang.as("默认仓别"), "CWCode"));
            ssrForm.addBlock(formStyle.getString(Lang.as("商品单位"), "unit"));

            ssrForm.addBlock(formStyle.getString(Lang.as("上市年月"), "pushMonth")
                    .mark(Lang.as("若上市年月为0，则代表商品上市年月未知，正常格式为yyyy-MM")));

            // 其他
            ssrForm.addColumn(Lang.as("英文品名"), Lang.as("英文规格"), Lang.as("商品类型"), Lang.as("编码状态"), Lang.as("商品条码"),
                    Lang.as("旧条码"), Lang.as("默认仓别"), Lang.as("商品单位"));
            // 商品体积
            if (is214009) {
                ssrForm.addBlock(formStyle.getString(Lang.as("单位面积"), "volume"));
                ssrForm.addColumn(Lang.as("单位面积"));
            } else {
                ssrForm.addBlock(formStyle.getString(Lang.as("单位体积"), "volume")
                        .mark(Lang.as("体积的属性说明为: 此属性计量单位为公升（千分之一立方米）")));
                ssrForm.addColumn(Lang.as("单位体积"));
            }
            // Closes the first fieldset, which was opened by 商品信息_开始.
            ssrForm.template().items().put("商品信息_结束", new SsrBlock("</fieldset>"));
            ssrForm.addColumn("商品信息_结束");


            ssrForm.template().items().put("其他内容_开始", new SsrBlock(String.format("<fieldset class=\"fieldset\"> <legend>%s</legend>\n", Lang.as("其他内容"))));
            ssrForm.addColumn("其他内容_开始");

            ssrForm.addBlock(formStyle.getString(Lang.as("包装单位"), "boxUnit"));
            ssrForm.addBlock(formStyle.getString(Lang.as("单位包装量"), "boxNum"));
            // 主供商
            ssrForm.addBlock(formStyle.getCodeName(Lang.as("主供应商"), "supCode").field("supCode,supName"));
            // 生产单位
            ssrForm.addBlock(formStyle.getCodeName(Lang.as("生产单位"), "deptCode").field("deptCode,deptName"));

            ssrForm.addBlock(formStyle.getString(Lang.as("备注信息"), "remark"));
            // 商品来源
            ssrForm.addBlock(formStyle.getString(Lang.as("商品来源"), "partSource"));
            // Turns the source code into its label: 0 purchased, 1 self-made, 2 outsourced, 3
            // customer-supplied. Any other code has no entry, so Map.get returns null.
            var maps = Map.of("0", Lang.as("外购件"), "1", Lang.as("自制件"), "2", Lang.as("委外件"), "3", Lang.as("客供件"));
            row.setValue("partSource", maps.get(item.getPartSource() + ""));

            // 启用批号管理
            ssrForm.addBlock(formStyle.getBoolean(Lang.as("启用批号管理"), "useLotNumber")
                    .mark(Lang.as("同一天内，料号只允许 启用/取消 批号管理一次")));
            // The audit value shown comes from the item as is.
            row.setValue("audit", item.getAudit());
            ssrForm.addBlock(formStyle.getString(Lang.as("审核状态"), "audit"));

            ssrForm.addColumn("其他内容_开始", Lang.as("主供应商"), Lang.as("生产单位"), Lang.as("商品来源"),
                    Lang.as("包装单位"), Lang.as("单位包装量"), Lang.as("备注信息"), Lang.as("商品来源"), Lang.as("启用批号管理"), Lang.as("审核状态"));

            // Plugins add their columns inside the second fieldset, before it is closed.
            pluginList.forEach(items -> items.modify_attachColumn(this, ssrForm));

            ssrForm.template().items().put("其他内容_结束", new SsrBlock("</fieldset>"));
            ssrForm.addColumn("其他内容_结束");

            header.setPageTitle(Lang.as("查看商品资料"));
            // 底部按钮
            UIFooter footer = jspPage.getFooter();
            // An approved part gets a refuse button and any other part a pass button. Both reuse
            // auditProduct with the single code as checkBoxName and a resultUrl that comes back
            // here. The noPass value is treated as refusal there because it is not "pass".
            if (item.getAudit().equals(PartinfoEntity.PartAudit.审核通过.name())) {
                UrlRecord noPass = new UrlRecord();
                noPass.setSite("FrmProductAudit.auditProduct").putParam("opera", "noPass").putParam("checkBoxName", item.getPartCode()).putParam("resultUrl", "FrmProductAudit.showPartInfo");
                footer.addButton(Lang.as("审核拒绝"), noPass.getUrl());
            } else {
                UrlRecord pass = new UrlRecord();
                pass.setSite("FrmProductAudit.auditProduct").putParam("opera", "pass").putParam("checkBoxName", item.getPartCode()).putParam("resultUrl", "FrmProductAudit.showPartInfo");
                footer.addButton(Lang.as("审核通过"), pass.getUrl());
            }

            UrlRecord modify = new UrlRecord();
            // The edit link opens the part-creation form for this code, with resultUrl pointing
            // back to this page.
            modify.setSite("FrmPrincipleCreatePart.createPart").putParam("partCode", item.getPartCode()).putParam("resultUrl", "FrmProductAudit.showPartInfo");
            footer.addButton(Lang.as("编辑/替换"), modify.getUrl());

            // A message passed back from auditProduct is shown once and then blanked, just as on
            // the list page.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Every function id is handed to the base class's default dispatch, which is how execute,
     * auditProduct and showPartInfo are reached.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
