/*
 * Builds the pages that show a product's MRP figures. execute gets the part code through the page
 * and a per-user buffer named "PartInfoMRP" and calls the searchMRP service. It shows the product
 * header and a grid of parameter rows, and each row may link to a detail view. execute also stores
 * the description, specification and box quantity in that buffer. detail reads them back from the
 * buffer rather than from its own service, so its header depends on execute having run earlier for
 * the same user. detail calls the mrpDetail service with a type, shows one of two grid layouts
 * with totals in the toolbar, and sends any failure back to the main page.
 */
package com.sytenix.pdm.entity;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.PdmServices;

/**
 * Prototype scope makes Spring create a new instance on each lookup of this bean, so the injected
 * fields and form state are not shared between lookups.
 */
@Webform(module = "my", name = "商品MRP明细", group = MenuGroupEnum.其它工具)
@Permission("users")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class PartInfoMRP extends CustomForm {

    /**
     * Used only in the forecast layout of detail, to turn a sales user code into a display name.
     */
    @Autowired
    private UserList userList;

    /**
     * Returns the page early with just a message when the part code is empty or the service fails,
     * so the search panel, grid and help lines appear only after a successful query.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        {
            UIHeader header = jspPage.getHeader();
            header.setPageTitle(Lang.as("商品的MRP数据"));
            String referer = this.getRequest().getHeader("referer");
            if (referer == null || "".equals(referer)) {
                referer = "FrmDefault";
            }
        }

        // The buffer key is the user code plus "PartInfoMRP", the same key detail opens, which is
        // how the two pages share values; try-with-resources closes the buffer on every return
        // path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "PartInfoMRP")) {
            String partCode = jspPage.getValue(buff, "code");
            if (partCode == null || "".equals(partCode)) {
                jspPage.setMessage(Lang.as("找不到您的商品编号，请重新查询！"));
                return jspPage;
            }

            // 调用服务构造查询结果
            ServiceSign svr = PdmServices.TAppPartInfo_searchMRP.execute.callLocal(this,
                    DataRow.of("PartCode_", partCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // The head row carries product-level values such as Desc_, Spec_ and BoxNum_, and the
            // body rows become the parameter grid below.
            DataSet dataOut = svr.dataOut();
            UIFormHorizontal search = jspPage.createSearch(buff);
            {
                new StringField(search, Lang.as("商品料号"), "code").setReadonly(true);
                // 名称与规格在同一框内可能会比较紧凑, 将拆分成两个框
                if (this.getClient().isPhone()) {
                    AbstractField fdDesc = new StringField(search, Lang.as("商品品名"), "desc").setReadonly(true);
                    AbstractField fdSpec = new StringField(search, Lang.as("商品规格"), "spec").setReadonly(true);
                    search.current().setValue(fdDesc.getField(), dataOut.head().getString("Desc_"));
                    search.current().setValue(fdSpec.getField(), dataOut.head().getString("Spec_"));
                } else {
                    AbstractField fdDescSpec = new StringField(search, Lang.as("品名规格"), "descSpec").setReadonly(true);
                    String descSpec = dataOut.head().getString("Desc_");
                    // The specification is appended only when it is not empty; for example, Desc_
                    // "Bolt" and Spec_ "M6" give "Bolt,M6", while an empty Spec_ leaves just
                    // "Bolt".
                    if (!"".equals(dataOut.head().getString("Spec_"))) {
                        descSpec += "," + dataOut.head().getString("Spec_");
                    }
                    search.current().setValue(fdDescSpec.getField(), descSpec);
                }
                StringField fdBoxNum = new StringField(search, Lang.as("包装量"), "boxNum");
                fdBoxNum.setReadonly(true);
                search.current().setValue(fdBoxNum.getField(), dataOut.head().getString("BoxNum_"));

                // Cached so detail can rebuild the same header, since detail's service result is
                // only used for its grid rows.
                buff.setValue("desc", dataOut.head().getString("Desc_"));
                buff.setValue("spec", dataOut.head().getString("Spec_"));
                buff.setValue("boxNum", dataOut.head().getString("BoxNum_"));

                search.getButtons();
                search.readAll();
            }

            // Each body row of dataOut supplies Name, Value and Remark for display, and a Code
            // that the detail link uses to choose its target.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            {
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("参数"), "Name", 5);
                col1.setShortName("");
                StringField col2 = new StringField(grid, Lang.as("值"), "Value", 4);
                col2.setShortName("");
                new StringField(grid, Lang.as("备注"), "Remark", 15);
                AbstractField opera = new OperaField(grid).setValue(Lang.as("明细")).setShortName("");
                // The link target depends on the row's Code. Stock_ opens stock adjustment with
                // adjustTag 2, and the four quantity codes open detail with a matching type. For
                // example, Code "PurNum_" gives PartInfoMRP.detail with partCode, type=purNum and
                // the row's Name, which detail then puts in its title. Rows with any other Code
                // get no site set here.
                opera.createUrl((record, url) -> {
                    if ("Stock_".equals(record.getString("Code"))) {
                        url.setSite("TFrmTranHA.adjustProductCW");
                        url.putParam("partCode", partCode);
                        url.putParam("adjustTag", "2");
                    } else if ("OrdNum_".equals(record.getString("Code"))) {
                        url.setSite("PartInfoMRP.detail");
                        url.putParam("partCode", partCode);
                        url.putParam("type", "ordNum");
                        url.putParam("name", record.getString("Name"));
                    } else if ("PlanNum_".equals(record.getString("Code"))) {
                        url.setSite("PartInfoMRP.detail");
                        url.putParam("partCode", partCode);
                        url.putParam("type", "planNum");
                        url.putParam("name", record.getString("Name"));
                    } else if ("SumMakeNum_".equals(record.getString("Code"))) {
                        url.setSite("PartInfoMRP.detail");
                        url.putParam("partCode", partCode);
                        url.putParam("type", "sumMakeNum");
                        url.putParam("name", record.getString("Name"));
                    } else if ("PurNum_".equals(record.getString("Code"))) {
                        url.setSite("PartInfoMRP.detail");
                        url.putParam("partCode", partCode);
                        url.putParam("type", "purNum");
                        url.putParam("name", record.getString("Name"));
                    }
                });
                // Phones get one compact line holding the index, name, value and link; the remark
                // column is left out of it.
                if (this.getClient().isPhone())
                    grid.addLine().addItem(it, col1, col2, opera);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            {
                // These lines state the formulas behind the demand, supply and balance rows so a
                // user can check the figures by hand.
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("需求量：待出货量 + 待领料量"));
                section.addLine(Lang.as("供应量：待进货量 + 待生产量"));
                section.addLine(Lang.as("平衡量：(当前库存 + 供应量) - (最低安全库存 + 需求量 )"));
            }

            return jspPage;
        }
    }

    /**
     * Unlike execute, every failure here stores its text under "msg" in the shared buffer and
     * redirects to PartInfoMRP instead of showing an error on this page.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        {
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("PartInfoMRP", Lang.as("商品的MRP数据"));
        }
        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, "PartInfoMRP");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "PartInfoMRP")) {
            String partCode = jspPage.getValue(buff, "partCode");
            // The name is used only in the page title, for example "[Pending purchase] 明细" when
            // the link passed that row name.
            String name = jspPage.getValue(buff, "name");
            UIHeader header = jspPage.getHeader();
            header.setPageTitle(String.format(Lang.as("[%s] 明细"), name));
            if (partCode == null || "".equals(partCode)) {
                buff.setValue("msg", Lang.as("找不到您的商品编号，请重新查询！"));
                return new RedirectPage(this, "PartInfoMRP");
            }

            // Checked only after the part code, so a request missing both is redirected with the
            // part code message.
            String type = jspPage.getValue(buff, "type");
            if (type == null || "".equals(type)) {
                buff.setValue("msg", Lang.as("找不到您的明细类型"));
                return new RedirectPage(this, "PartInfoMRP");
            }

            // 调用服务构造查询结果
            ServiceSign svr = PdmServices.TAppPartInfo_mrpDetail.execute.callLocal(this,
                    DataRow.of("PartCode_", partCode, "Type", type));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "PartInfoMRP");
            }
            DataSet dataOut = svr.dataOut();

            // The header values come from the buffer that execute filled, not from this service's
            // result, so they show the last product execute stored for this user.
            UIFormHorizontal search = jspPage.createSearch(buff);
            {
                new StringField(search, Lang.as("商品料号"), "code").setReadonly(true);
                // 名称与规格在同一框内可能会比较紧凑, 将拆分成两个框
                if (this.getClient().isPhone()) {
                    AbstractField fdDesc = new StringField(search, Lang.as("商品品名"), "desc").setReadonly(true);
                    AbstractField fdSpec = new StringField(search, Lang.as("商品规格"), "spec").setReadonly(true);
                    search.current().setValue(fdDesc.getField(), buff.getString("desc"));
                    search.current().setValue(fdSpec.getField(), buff.getString("spec"));
                } else {
                    AbstractField fdDescSpec = new StringField(search, Lang.as("品名规格"), "descSpec").setReadonly(true);
                    String descSpec = buff.getString("desc");
                    if (!"".equals(buff.getString("spec")))
                        descSpec += "," + buff.getString("spec");
                    search.current().setValue(fdDescSpec.getField(), descSpec);
                }

                search.getButtons();
                search.readAll();
            }

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            {
                AbstractField it = new ItField(grid);
                AbstractField col1;
                AbstractField col2;
                AbstractField col3;
                AbstractField col4;
                AbstractField col5;
                // col6 and col7 start as null because only some branches assign them: the forecast
                // layout sets both, and the document layout sets col7 only in the special case
                // below.
                AbstractField col6 = null;
                AbstractField col7 = null;

                // Every type except forecastNum shows document rows with a single quantity total.
                // forecastNum shows monthly forecast rows with several totals. None of the links
                // built in execute send forecastNum.
                if (!"forecastNum".equals(type)) {
                    col1 = new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
                    col1.setShortName("");
                    col6 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                    // For planNum under company 214007, a second grid line is added under each
                    // row. It holds a blank cell and a name/spec field spanning six columns, built
                    // from the row's PartCode_.
                    if ("planNum".equals(type) && "214007".equals(getCorpNo())) {
                        AbstractGridLine line = grid.getLine(1);
                        new StringField(line, "", "_blank");
                        col7 = new DescSpecField(line, Lang.as("品名规格"), "PartCode_");
                        line.getCell(1).setColSpan(6);
                    }

                    col2 = new StringField(grid, Lang.as("单别"), "TB_", 3).setShortName("");
                    col3 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
                    col4 = new UserField(grid, Lang.as("更新人员"), "UpdateUser_", "UpdateName");
                    col5 = new StringField(grid, Lang.as("更新时间"), "UpdateDate_", 6);

                    // 总数量
                    SumRecord sum = new SumRecord(dataOut);
                    sum.addField("Num_");
                    sum.run();
                    UISheetLine section = new UISheetLine(toolbar);
                    section.setCaption(Lang.as("数据合计"));
                    new StrongItem(section).setName(Lang.as("总数量")).setValue(sum.getDouble("Num_"));
                } else {
                    col1 = new StringField(grid, Lang.as("主责业务"), "SalesCode_", 6);
                    // The cell shows the user name from userList as a link to UserInfo for that
                    // sales code, instead of the raw code.
                    col1.createText((record, html) -> {
                        String salesCode = record.getString("SalesCode_");
                        html.print("<a href=\"UserInfo?code=%s\">%s</a>", salesCode, userList.getName(salesCode));
                    });
                    col2 = new StringField(grid, Lang.as("年月"), "YM_", 5).setAlign("center");
                    col3 = new DoubleField(grid, Lang.as("预售量"), "CurrentMonth_", 4);
                    col4 = new DoubleField(grid, Lang.as("订单量"), "OrdNum_", 3);
                    col5 = new DoubleField(grid, Lang.as("出货量"), "OutNum_", 3);
                    col6 = new DoubleField(grid, Lang.as("借调量"), "AdjustNum_", 3);
                    col7 = new DoubleField(grid, Lang.as("剩余出货量"), "RemainNum_", 4);

                    SumRecord sum = new SumRecord(dataOut);
                    // Five columns are summed, and the four sums read below each get their own
                    // line in the toolbar section.
                    sum.addField("CurrentMonth_", "OrdNum_", "OutNum_", "AdjustNum_", "RemainNum_");
                    sum.run();
                    UISheetLine section = new UISheetLine(toolbar);
                    section.setCaption(Lang.as("数据合计"));

                    UIComponent line1 = new UIComponent(section);
                    new StrongItem(line1).setName(Lang.as("预售合计")).setValue(sum.getDouble("CurrentMonth_"));
                    UIComponent line2 = new UIComponent(section);
                    new StrongItem(line2).setName(Lang.as("订单合计")).setValue(sum.getDouble("OrdNum_"));
                    UIComponent line3 = new UIComponent(section);
                    new StrongItem(line3).setName(Lang.as("出货合计")).setValue(sum.getDouble("OutNum_"));
                    UIComponent line4 = new UIComponent(section);
                    new StrongItem(line4).setName(Lang.as("借调合计")).setValue(sum.getDouble("AdjustNum_"));
                }

                // Phone layout spreads the seven columns over four lines: the index with the first
                // two columns, then pairs shown as tables, then col7 on its own.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col1, col2);
                    grid.addLine().addItem(col3, col4).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7);
                } else {
                    // On desktop, for the same planNum/214007 case, a row is hidden when its Desc_
                    // is empty; the check runs on each line just before it is written out.
                    if ("planNum".equals(type) && "214007".equals(getCorpNo()))
                        grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Desc_"))));
                }
            }
        }

        return jspPage;
    }

    /**
     * Passes the function code straight to the base form's default handling, so routes such as
     * PartInfoMRP.detail go through the base form's dispatch.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
