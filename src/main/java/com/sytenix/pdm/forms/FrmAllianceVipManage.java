/*
 * Builds two search pages for alliance members: a list of downstream customers and a member-detail
 * list for one of them. execute sends the search form's current row to the
 * SvrAllianceVipManage.search service and shows the result in a grid. Each grid row links to
 * vipDetail with that row's CusCode_ as cusCorpNo. vipDetail reads that value back, shows it
 * read-only, splits the age-range text, and calls searchVipDetail. Each page keeps its own
 * MemoryBuffer, keyed by the user code and the page's route, so its form values carry over between
 * requests.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.PdmServices;

/**
 * Prototype scope makes Spring create a new instance for each lookup, and only users holding
 * conn.base.manage may open the form.
 */
@Webform(module = "TLink", name = "联盟会员管理", group = MenuGroupEnum.选购菜单)
@Permission("conn.base.manage")
@Component
@Scope("prototype")
public class FrmAllianceVipManage extends CustomForm {

    /**
     * Default entry page; it renders the downstream-customer list or, if the service fails, only
     * the service's message.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("联盟会员管理"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询所有互联卡为红卡的下游客户的会员信息"));

        // try-with-resources closes the buffer on every exit, including the early return when the
        // service fails.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmAllianceVipManage");) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmAllianceVipManage");

            new StringField(search, Lang.as("下游帐套"), "CusCode_");
            new StringField(search, Lang.as("客户查询"), "SearchText_").setAutofocus(true);
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // readAll runs after every field is declared, so each field's value is in
            // search.current() before that row is passed to the service.
            search.readAll();

            ServiceSign svr = PdmServices.SvrAllianceVipManage.search
                            .callLocal(this, search.current());
            // On failure no grid is built; the page returns carrying only the error text.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("下游帐套"), "CusCode_", 4);
            StringField col2 = new StringField(grid, Lang.as("帐套简称"), "CusName_", 6);
            StringField col3 = new StringField(grid, Lang.as("下游客户"), "DownCusCode_", 6);
            // CusField takes the code from DownCusCode_ and the shown name from DownCusName_,
            // unlike col3 which shows the raw code.
            CusField col4 = new CusField(grid, Lang.as("客户简称"), "DownCusCode_", "DownCusName_");
            StringField col5 = new StringField(grid, Lang.as("联系人"), "Contact_", 4);
            StringField col6 = new StringField(grid, Lang.as("手机"), "Mobile_", 6);

            // The link passes each row's CusCode_ as cusCorpNo, so a row with CusCode_ "A01" opens
            // the detail page with cusCorpNo=A01.
            var opera = new OperaField(grid);
            opera.setShortName("").setValue(Lang.as("会员明细"));
            opera.createUrl((record1, url) -> {
                url.setSite("FrmAllianceVipManage.vipDetail");
                url.putParam("cusCorpNo", record1.getString("CusCode_"));
            });
            // On phones the six columns are regrouped into three stacked lines of two or three
            // cells each.
            if (getClient().isPhone()) {
                AbstractGridLine line1 = grid.addLine();
                line1.addItem(it, col1, col2).setTable(true);
                line1 = grid.addLine();
                line1.addItem(col3, col4).setTable(true);
                line1 = grid.addLine();
                line1.addItem(col5, col6).setTable(true);
            }

            // Shows a one-time message and then blanks it in the buffer, so a reload does not
            // repeat it; an empty string means there is nothing to show.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Detail page for one downstream customer, reached from the operation link on the list page.
     */
    public IPage vipDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmAllianceVipManage", Lang.as("联盟会员管理"));
        header.setPageTitle(Lang.as("会员明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("可按会员名称、电话、及年龄段进行查询"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmAllianceVipManage.vipDetail");) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmAllianceVipManage.vipDetail");
            var fdCusCode = new StringField(search, Lang.as("下游客户"), "CusCorpNo_");
            fdCusCode.setReadonly(true);
            // The customer code is written to both the current row and the buffer under
            // CusCorpNo_, so the read-only field shows it and later searches on this page keep it.
            search.current().setValue(fdCusCode.getField(),
                    jspPage.getValue(buff, "cusCorpNo"));
            search.getBuffer().setValue(fdCusCode.getField(),
                    jspPage.getValue(buff, "cusCorpNo"));
            new StringField(search, Lang.as("会员查询"), "SearchText_").setAutofocus(true);
            var fdBirthDay = new StringField(search, Lang.as("年龄范围"), "BirthDay_");
            fdBirthDay.setPlaceholder(Lang.as("起始年龄 - 截止年龄"));
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // Copying into a new row lets BirthDay_From and BirthDay_To be added for the service
            // without changing the form's own row.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.current());

            // age range is entered as "from - to"
            String[] birthDay = fdBirthDay.getString().trim().split("-");
            // For "20 - 30" the split yields "20 " and " 30", which are trimmed to From "20" and
            // To "30". Text with no dash, including an empty field, splits to one part, so no
            // range keys are sent. With "20-30-40", only the first two parts are used.
            if (birthDay != null && birthDay.length > 1) {
                headIn.setValue("BirthDay_From", birthDay[0].trim());
                headIn.setValue("BirthDay_To", birthDay[1].trim());
            }

            ServiceSign svr = PdmServices.SvrAllianceVipManage.searchVipDetail
                            .callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // The head's message is shown even when the call succeeds, so the service can report
            // notes alongside the rows.
            String message = dataOut.head().getString("message");
            jspPage.setMessage(message);
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("会员姓名"), "Name_", 6);
            StringField col2 = new StringField(grid, Lang.as("手机号码"), "Phone_", 6);
            StringField col3 = new StringField(grid, Lang.as("电话号码"), "Tel1_", 6);
            DateField col4 = new DateField(grid, Lang.as("出生日期"), "BirthDay_");
            StringField col5 = new StringField(grid, Lang.as("备注"), "Remark_", 6);
            // Adds a second line to each record: a blank cell, then the address. The address spans
            // the master field count minus one, which is five if the master line holds the six
            // fields created above.
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            new StringField(line1, Lang.as("地址"), "Address_");
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // The phone layout gives the name, the two phone numbers, the birth date and the
            // remark separate stacked lines.
            if (getClient().isPhone()) {
                AbstractGridLine line = grid.addLine();
                line.addItem(it, col1);
                line = grid.addLine();
                line.addItem(col2, col3).setTable(true);
                line = grid.addLine();
                line.addItem(col4).setTable(true);
                line = grid.addLine();
                line.addItem(col5).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Every function id is passed unchanged to the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
