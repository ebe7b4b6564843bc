/*
 * Serves the pages that list, add and edit the e-commerce platform links of one part, each link
 * keyed by part code plus platform type. The list page takes the part code from a per-user memory
 * buffer, loads rows through the search service and shows them in a grid. The grid's footer button
 * leads to the add page and each row's operation link leads to the modify page, both carrying the
 * part code in the URL. The add and modify pages build a form and call the append or modify
 * service only when the request carries a non-empty opera parameter, so a plain visit just renders
 * the form. Modify first downloads the existing record to prefill the URL and status.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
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

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.PdmServices;

@Webform(module = "TRetail", name = "电商平台链接维护", group = MenuGroupEnum.基本设置)
@Permission("base.product.manage")
@Component
@Scope("prototype")
@Deprecated
public class FrmPartShopChannel extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
        header.setPageTitle(Lang.as("电商平台链接维护"));

        // 帮助信息
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("维护商品各电商平台链接地址"));

        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, this.getUserCode(), "FrmPartShopChannel")) {
            // Without a part code nothing can be searched, so the page stops here with only the
            // message and help line.
            String partCode = jspPage.getValue(buff, "partCode");
            if (Utils.isEmpty(partCode)) {
                jspPage.setMessage(Lang.as("商品编号为空，请重新进入此页面"));
                return jspPage;
            }
            // Long link URLs have no spaces, so cells are forced to break anywhere; otherwise they
            // would widen the grid.
            jspPage.addScriptCode(html -> html.println("$('.dbgrid td').css('word-break','break-all');"));
            section.addLine(Lang.as("商品料号：%s"), partCode);

            UrlRecord urlRecord = new UrlRecord();
            // The add page gets the part code only through this URL parameter, because append
            // reads it from the request and not from the buffer.
            urlRecord.setSite("FrmPartShopChannel.append").
                    putParam("partCode", partCode);

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("增加"), urlRecord.getUrl());

            LocalService svr = new LocalService(this, PdmServices.SvrPartShopChannel.search.id());
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("PartCode_", partCode);
            // On service failure the page shows the service message and no grid.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataSet = svr.dataOut();
            // 创建表格
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
            // 序号
            ItField it = new ItField(grid);

            var col1 = new StringField(grid, Lang.as("电商平台"), "EshopName_", 4).setShortName("");

            var col2 = new StringField(grid, Lang.as("链接地址"), "EshopPartUrl_", 10);

            var col3 = new RadioField(grid, Lang.as("状态"), "Status_", 4);
            // Labels are given in index order; the modify page uses the same mapping, 0 for
            // stopped and 1 for in use.
            col3.add(new String[] { Lang.as("已停用"), Lang.as("使用中") });

            var opera = new OperaField(grid);
            // Each row's link carries the part code and that row's EshopType_, which together are
            // the key that modify downloads and saves by.
            opera.setShortName("").createUrl((ds, url) -> {
                url.setSite("FrmPartShopChannel.modify");
                url.putParam("partCode", partCode);
                url.putParam("shopType", ds.getString("EshopType_"));
            });

            // 手机版布局
            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[] { it, col1, opera });
                grid.addLine().addItem(new AbstractField[] { col3 }).setTable(true);
                grid.addLine().addItem(new AbstractField[] { col2 });
            }
        }
        return jspPage;
    }

    /**
     * Renders the add form and, on a save submission, stores one new link for the part given by
     * the partCode request parameter.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
        header.addLeftMenu("FrmPartShopChannel", Lang.as("电商平台链接维护"));
        header.setPageTitle(Lang.as("增加"));

        // 帮助信息
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("新增商品在各电商平台中的链接地址"));
        String partCode = getRequest().getParameter("partCode");

        // 表单开始
        var form1 = jspPage.createForm();
        form1.setAction("FrmPartShopChannel.append");

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:submitForm('%s','append')".formatted(form1.getId()));

        // 隐藏商品编号
        new StringField(form1, Lang.as("商品编号"), "partCode").setHidden(true);
        // The part code rides along as a hidden field so it is posted back with the save.
        form1.current().setValue("partCode", partCode);

        // 下拉框
        var col1 = new OptionField(form1, Lang.as("电商平台"), "shopCode");
        // Options come from MallShopChannel, with each integer key turned into a string value,
        // e.g. key 3 becomes option "3".
        var items = MallShopChannel.getItems();
        for (int key : items.keySet()) {
            col1.put(key + "", items.get(key));
        }

        // 链接地址
        var col2 = new TextAreaField(form1, Lang.as("链接地址"), "shopUrl");
        col2.setPlaceholder(Lang.as("请填写电商平台链接地址"));

        // 读取表单，判断是否已点击【保存】按钮
        form1.readAll();
        String submit = getRequest().getParameter("opera");
        if (!Utils.isEmpty(submit)) {
            // shopCode arrives as the option string and is parsed back to the integer key; a
            // missing or non-numeric value makes parseInt throw NumberFormatException.
            int shopCode = Integer.parseInt(getRequest().getParameter("shopCode"));
            // The stored platform name is looked up from the code rather than taken from the
            // request.
            String shopName = MallShopChannel.getName(shopCode);
            String shopUrl = getRequest().getParameter("shopUrl");

            LocalService svr = new LocalService(this, PdmServices.SvrPartShopChannel.append.id());
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("EshopType_", shopCode);
            headIn.setValue("EshopName_", shopName);
            headIn.setValue("EshopPartUrl_", shopUrl);
            // On failure the message is shown and the entered values stay in the form.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 提示
            jspPage.setMessage(Lang.as("添加成功，您可以继续添加或返回！"));
            // 表单内容清空
            form1.current().setValue(col2.getField(), "");
        }

        return jspPage;
    }

    /**
     * Loads one existing link by part code and platform type, shows it for editing and saves URL
     * and status on submission.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
        header.addLeftMenu("FrmPartShopChannel", Lang.as("电商平台链接维护"));
        header.setPageTitle(Lang.as("修改"));

        // 帮助信息
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改商品在各电商平台中的链接地址，已经使用状态"));
        String partCode = getRequest().getParameter("partCode");
        // shopType is required here; a missing or non-numeric value makes parseInt throw
        // NumberFormatException before anything renders.
        int shopType = Integer.parseInt(getRequest().getParameter("shopType"));

        // 加载掉用业务逻辑
        LocalService downloadSvr = new LocalService(this, PdmServices.SvrPartShopChannel.download.id());
        DataRow downloadHeadIn = downloadSvr.dataIn().head();
        downloadHeadIn.setValue("PartCode_", partCode);
        downloadHeadIn.setValue("EshopType_", shopType);
        // If the record can't be downloaded the page shows only the message and no form.
        if (!downloadSvr.exec()) {
            jspPage.setMessage(downloadSvr.message());
            return jspPage;
        }
        // 加载数据
        DataRow record = downloadSvr.dataOut().head();

        // 表单清单
        var form1 = jspPage.createForm();
        form1.setAction("FrmPartShopChannel.modify");

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:submitForm('%s','append')".formatted(form1.getId()));

        // 隐藏商品编号
        new StringField(form1, Lang.as("商品编号"), "partCode").setHidden(true);
        form1.current().setValue("partCode", partCode);

        // 隐藏平台编号
        new StringField(form1, Lang.as("平台编号"), "shopType").setHidden(true);
        form1.current().setValue("shopType", shopType);

        // 下拉框
        var col1 = new OptionField(form1, Lang.as("电商平台"), "shopType");
        var items = MallShopChannel.getItems();
        for (int key : items.keySet()) {
            col1.put(key + "", items.get(key));
        }
        // The platform is shown read-only; the save below uses the shopType parsed from the
        // request, so the key of the record cannot change here.
        col1.setReadonly(true);
        form1.current().setValue(col1.getField(), shopType);

        // 链接地址
        var col2 = new TextAreaField(form1, Lang.as("链接地址"), "shopUrl");
        col2.setPlaceholder(Lang.as("请填写电商平台链接地址"));
        form1.current().setValue(col2.getField(), record.getString("EshopPartUrl_"));

        // 启用状态
        var col3 = new OptionField(form1, Lang.as("使用状态"), "status");
        col3.put("0", Lang.as("已停用")).put("1", Lang.as("使用中"));
        // The current status is written as the integer 0 or 1, matching the option keys "0" and
        // "1".
        form1.current().setValue(col3.getField(), record.getInt("Status_"));

        // 读取表单，判断是否已点击【保存】按钮
        form1.readAll();
        String submit = getRequest().getParameter("opera");
        if (!Utils.isEmpty(submit)) {
            LocalService svr = new LocalService(this, PdmServices.SvrPartShopChannel.modify.id());
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("EshopType_", shopType);
            // The platform name is recomputed from the type on every save, keeping EshopName_ in
            // step with MallShopChannel.
            headIn.setValue("EshopName_", MallShopChannel.getName(shopType));
            headIn.setValue("EshopPartUrl_", getRequest().getParameter("shopUrl"));
            // Status_ is passed as the raw posted string, "0" or "1".
            headIn.setValue("Status_", getRequest().getParameter("status"));
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 提示
            jspPage.setMessage(Lang.as("保存成功！"));
        }
        return jspPage;
    }

    /**
     * Dispatch of the function id is left to the base class's default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
