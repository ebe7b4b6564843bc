/*
 * Lets a user browse, export and review student records that downstream customers registered.
 * execute builds a search form backed by a per-user memory buffer, passes its values to the search
 * service and renders the result grid with an Excel export link. modify loads one record by the
 * uid found through that same buffer and shows it read-only except the remark. When an opera value
 * is posted, modify calls either the save service or the finalize service. After finalize or
 * revoke it leaves a message in the buffer and redirects to the list, where execute shows it once
 * and clears it. getImages opens the record's attachments under the customer's own account, and
 * getGrades supplies the grade code labels used by search and detail.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.BookHandle;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ImageGather;
import site.diteng.common.sign.PdmServices;

@Description("用于上游查询下游登记的学生会员信息")
@Webform(module = "TLink", name = "学生档案管理", group = MenuGroupEnum.选购菜单)
@Permission("conn.base.manage")
@Component
@Scope("prototype")
public class FrmStudentFileManage extends CustomForm {
    public IPage execute() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.setPageTitle(Lang.as("学生档案管理"));

        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询所有互联卡为红卡的下游客户登记的学生信息，点击内容可对该学生信息进行审核"));
        section.addLine(Lang.as("注：按生日查询时，开始日期与结束日期不允许跨年！"));

        // Every method opens the buffer under the same key, "FrmStudentFileManage", which is how
        // the list message and the uid are shared between requests; try-with-resources closes it
        // on every return path.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStudentFileManage")) {
            var search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.action("FrmStudentFileManage");
            // On phones the optional filters start hidden and a phone template is used; on other
            // clients they become selectable and the "_pc" template id replaces the first one.
            var display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            {
                // 查询条件
                var style = search.defaultStyle();
                var style2 = new SsrFormStyleExtends();
                // The free-text search field is wrapped in the custom search button block and
                // takes focus on load.
                search.addBlock(style2.getCustomSearchButton(style.getString(Lang.as("学生搜索"), "SearchText_").
                        autofocus(true)));
                search.addBlock(style.getString(Lang.as("年级"), "Grade_").
                        toMap("", Lang.as("所有年级")).toMap(getGrades())
                ).display(display);
                search.addBlock(style.getDateRange(Lang.as("生日起止"), "BeginDate_", "EndDate_").
                        placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")
                ).display(display);
                // Final_ is sent as the string "true" or "false", and the empty value means no
                // filter on review status.
                search.addBlock(style.getString(Lang.as("审核状态"), "Final_")
                        .toMap("", Lang.as("所有状态")).toMap("true", Lang.as("已审核")).toMap("false", Lang.as("未审核"))
                ).display(display);
                search.addBlock(style.getDateRange(Lang.as("建档起止"), "DateFrom", "DateTo").
                        placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")
                ).display(display);
            }
            // Saved configuration is loaded before readAll so request values, with "submit" as the
            // trigger, fill the form's dataRow that is then sent to the service.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 数据
            var svr = PdmServices.SvrStudentFileManage.search.callLocal(this, search.dataRow());
            // On a failed search only the message is shown; no grid or export link is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = svr.dataOut();

            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            // The empty short name keeps the customer column without a short label, as is done for
            // the operation column.
            var col0 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName");
            col0.setShortName("");
            var col1 = new StringField(grid, Lang.as("学生姓名"), "StudentName_", 4);
            var col2 = new RadioField(grid, Lang.as("性别"), "Sex_", 3);
            col2.add(Lang.as("未知"), Lang.as("男"), Lang.as("女"));
            var col3 = new DateField(grid, Lang.as("学生生日"), "BirthDay_");
            col3.setWidth(4);
            // The stored Grade_ code indexes this label list, so code 4 shows "一年级" here, while
            // getGrades labels the same code "小学一年级".
            var col4 = new RadioField(grid, Lang.as("注册年级"), "Grade_", 4);
            col4.add(Lang.as("未入学"), Lang.as("幼儿小班"),
                    Lang.as("幼儿中班"), Lang.as("幼儿大班"), Lang.as("一年级"), Lang.as("二年级"), Lang.as("三年级"), Lang.as("四年级"),
                    Lang.as("五年级"), Lang.as("六年级"), Lang.as("初一"), Lang.as("初二"), Lang.as("初三"), Lang.as("高一"), Lang.as("高二"),
                    Lang.as("高三"), Lang.as("大一"), Lang.as("大二"), Lang.as("大三"), Lang.as("大四"));
            var col5 = new StringField(grid, Lang.as("身份证号"), "IDNumber_", 5);
            var col6 = new StringField(grid, Lang.as("家长姓名"), "ParentName_", 4);
            var col7 = new StringField(grid, Lang.as("联系方式"), "Mobile_", 3);
            var opera = new OperaField(grid).setShortName("");
            // Each row links to the detail page and passes the record's UID_ as the uid parameter.
            opera.createUrl((record, url) -> {
                url.setSite("FrmStudentFileManage.modify");
                url.putParam("uid", record.getString("UID_"));
            });
            // The second line of each row holds a blank spacer, then school spanning 4 cells and
            // address spanning 5.
            var line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            new StringField(line1, Lang.as("就读学校"), "School_", 4);
            new StringField(line1, Lang.as("详细地址"), "Address_", 15);
            line1.getCell(1).setColSpan(4);
            line1.getCell(2).setColSpan(5);

            // On phones the columns are regrouped into stacked lines, and a no-data placeholder is
            // added when the result set is empty.
            if (getClient().isPhone()) {
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(it, col0, opera);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col5);
            }
            var section2 = new UISheetExportUrl(toolbar);
            var url = section2.addUrl();
            url.setSite("FrmStudentFileManage.export").setName(Lang.as("导出到Excel"));
            // The service id and export key let the export page rerun the same query that produced
            // this grid.
            url.putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            // The message is written by modify after a finalize or revoke; clearing it right after
            // display makes it appear once.
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage export() throws WorkingException {
        // The export is delegated to the Excel export queue, keyed by this form and the export
        // page name.
        return new ExportExcelQueue(this).export("FrmStudentFileManage", "FrmStudentFileManage.export");
    }

    public IPage modify() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("FrmStudentFileManage", Lang.as("学生档案管理"));
        header.setPageTitle(Lang.as("档案详情"));

        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("审核学生信息"));

        var form = jspPage.createForm();
        form.setAction("FrmStudentFileManage.modify");
        try (var buff = new MemoryBuffer(
                BufferType.getUserForm, getUserCode(), "FrmStudentFileManage")) {
            // uid is looked up through getValue with the shared buffer, and getImages looks it up
            // the same way.
            var uid = jspPage.getValue(buff, "uid");

            var svr1 = PdmServices.SvrStudentFileManage.download.callLocal(this, DataRow.of("UID_", uid));
            // If the record cannot be loaded the page shows only the error, without form or
            // buttons.
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }

            var ds = svr1.dataOut().head();
            form.setRecord(ds);

            var footer = jspPage.getFooter();
            // A finalized record only offers revoke; otherwise save and finalize are offered. The
            // second argument ('revoke', 'save' or 'final') matches the values checked on the
            // opera parameter below.
            if (ds.getBoolean("Final_")) {
                footer.addButton(Lang.as("撤销"), String.format("javascript:submitForm('%s','revoke')", form.getId()));
            } else {
                footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s', 'save')", form.getId()));
                footer.addButton(Lang.as("审核"), String.format("javascript:submitForm('%s','final')", form.getId()));
            }
            // The attachment link carries the bill number and customer corp number, though
            // getImages itself reloads the record by the buffered uid.
            footer.addButton(Lang.as("附件"), String.format("FrmStudentFileManage.getImages?source=%s&cusCorpNo=%s",
                ds.getString("BENo_"), ds.getString("CusCorpNo_")));

            var fdStudentName = new StringField(form, Lang.as("学生姓名"), "StudentName_");
            fdStudentName.setReadonly(true);

            var fdSex = new StringField(form, Lang.as("性别"), "Sex");
            // Sex_ codes 0, 1 and 2 print unknown, male and female; any other code prints nothing.
            fdSex.createText((record, html) -> {
               if (record.getInt("Sex_") == 0) {
                   html.print(Lang.as("未知"));
               } else if (record.getInt("Sex_") == 1) {
                   html.print(Lang.as("男"));
               } else if (record.getInt("Sex_") == 2) {
                   html.print(Lang.as("女"));
               }
            });
            fdSex.setReadonly(true);

            var fdBirthDay = new StringField(form, Lang.as("学生生日"), "BirthDay_");
            fdBirthDay.setReadonly(true);

            var fdSchool = new StringField(form, Lang.as("就读学校"), "School_");
            fdSchool.setReadonly(true);

            var fdGrade = new StringField(form, Lang.as("年级"), "Grade_", 4);
            fdGrade.setReadonly(true);
            // The grade code in the bound record is replaced by its getGrades label, for example
            // "10" becomes "初一"; a code not in the map yields null.
            form.current().setValue(fdGrade.getField(), getGrades().get(ds.getString("Grade_")));

            var fdIDNumber = new StringField(form, Lang.as("身份证号"), "IDNumber_");
            fdIDNumber.setReadonly(true);

            var fdParentName = new StringField(form, Lang.as("家长姓名"), "ParentName_");
            fdParentName.setReadonly(true);

            var fdMobile = new StringField(form, Lang.as("联系方式"), "Mobile_");
            fdMobile.setReadonly(true);

            var fdAddress = new StringField(form, Lang.as("详细地址"), "Address_");
            fdAddress.setReadonly(true);

            var fdRemark = new StringField(form, Lang.as("备注"), "Remark_");
            // The remark is the only field left editable, and only while the record is not
            // finalized.
            fdRemark.setReadonly(ds.getBoolean("Final_"));
            // readAll pulls posted values into the form, so fdRemark.getString below returns the
            // submitted remark rather than the stored one.
            form.readAll();

            var submit = this.getRequest().getParameter("opera");
            // A plain visit without an opera value only displays the record.
            if (submit == null) {
                return jspPage;
            }
            var headIn2 = new DataRow();
            headIn2.setValue("UID_", uid);
            // Final_ is true only for "final"; for "revoke" it is false, so calling updateFinal
            // with it withdraws the review, and for "save" the flag goes to the save service
            // unchanged.
            headIn2.setValue("Final_", "final".equals(submit));
            headIn2.setValue("Remark_", fdRemark.getString());
            ServiceSign svr2;
            if ("save".equals(submit)) {
                svr2 = PdmServices.SvrStudentFileManage.save.callLocal(this, headIn2);
            } else {
                svr2 = PdmServices.SvrStudentFileManage.updateFinal.callLocal(this, headIn2);
            }
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }

            // Save stays on the detail page with its message; finalize and revoke store the
            // message in the buffer and redirect to the list page.
            if ("save".equals(submit)) {
                jspPage.setMessage(Lang.as("保存成功！"));
                return jspPage;
            } else {
                buff.setValue("msg", "final".equals(submit) ? Lang.as("审核成功！") : Lang.as("撤销成功！"));
                return new RedirectPage(this, "FrmStudentFileManage");
            }
        }
    }

    public IPage getImages() throws FileUploadException, IOException {
        String cusCorpNo;
        try (var buff = new MemoryBuffer(
                BufferType.getUserForm, getUserCode(), "FrmStudentFileManage")) {
            var jspPage = new UICustomPage(this);
            var uid = jspPage.getValue(buff, "uid");
            var svr = PdmServices.SvrStudentFileManage.download.callLocal(this, DataRow.of("UID_", uid));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // Only the customer corp number is kept, and the buffer is closed before the image
            // gatherer is built.
            cusCorpNo = svr.dataOut().head().getString("CusCorpNo_");
        }
        var ownerPage = "FrmStudentFileManage.getImages";
        Map<String, String> menuPath = new LinkedHashMap<>();
        menuPath.put("TLink", Lang.as("互联平台"));
        menuPath.put("FrmStudentFileManage", Lang.as("学生档案管理"));
        menuPath.put("FrmStudentFileManage.modify", Lang.as("档案详情"));
        // The breadcrumb runs from the platform module through the list to the detail page, with
        // this method as the owner page.
        var gather = new ImageGather(this, 3, menuPath, ownerPage, this.getClass().getSimpleName());
        // Attachments are shown here without allowing deletion.
        gather.setDeleteFile(false);
        // 附件按客户的帐套读取
        gather.setSession(new BookHandle(this, cusCorpNo).getSession());

        return gather.exec();
    }

    private Map<String, String> getGrades() {
        // A LinkedHashMap keeps codes in order 0 to 19 for the search dropdown, and string keys
        // match the Grade_ value read by getString.
        var items = new LinkedHashMap<String, String>();
        items.put("0", Lang.as("未入学"));
        items.put("1", Lang.as("幼儿小班"));
        items.put("2", Lang.as("幼儿中班"));
        items.put("3", Lang.as("幼儿大班"));
        items.put("4", Lang.as("小学一年级"));
        items.put("5", Lang.as("小学二年级"));
        items.put("6", Lang.as("小学三年级"));
        items.put("7", Lang.as("小学四年级"));
        items.put("8", Lang.as("小学五年级"));
        items.put("9", Lang.as("小学六年级"));
        items.put("10", Lang.as("初一"));
        items.put("11", Lang.as("初二"));
        items.put("12", Lang.as("初三"));
        items.put("13", Lang.as("高一"));
        items.put("14", Lang.as("高二"));
        items.put("15", Lang.as("高三"));
        items.put("16", Lang.as("大一"));
        items.put("17", Lang.as("大二"));
        items.put("18", Lang.as("大三"));
        items.put("19", Lang.as("大四"));
        return items;
    }

    public String _call(String funcId) throws Exception {
        // Dispatch of function ids is left entirely to the parent's default handling.
        return super.callDefault(funcId);
    }
}
