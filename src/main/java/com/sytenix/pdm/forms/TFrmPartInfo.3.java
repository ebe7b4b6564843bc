package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.BuildRecord;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIUrl;
import com.sytenix.pdm.entity.PartSyncInfoEntity;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.excel.IimportExcel;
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
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.CustomServices;
import site.diteng.common.sign.PdmServices;

/**
 * Product maintenance pages for shop stock-sync codes and material templates. Action methods pass
 * a one-shot "msg" to the list page they redirect to by writing it into that page's per-user
 * buffer. The list page shows it once and then blanks it.
 */
@Webform(module = "Pdm", name = "商品资料维护", group = MenuGroupEnum.日常操作)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class TFrmPartInfo extends CustomForm implements BuildRecord, IimportExcel {

    /**
     * 店铺商品库存同步商品编码维护
     */
    public IPage shopSyncManage() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
        header.setPageTitle(Lang.as("店铺商品库存同步商品编码维护"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("选择店铺,点击清空"));

        // 获取所有关联店铺
        ServiceSign svr = AdminServices.SvrLinkShop.search.callLocal(this, new DataRow());
        if (svr.isFail())
            throw new WorkingException(svr.dataOut().message());

        DataSet dataSet = svr.dataOut();
        MysqlQuery ds = new MysqlQuery(this);
        // Runs one count query per linked shop and stores the result in a new num_ column on the
        // shop row. The grid link and the clear action both key on shop_code_ from these rows.
        while (dataSet.fetch()) {
            // The query object is reused across rows, so it is cleared first. Otherwise each pass
            // would append a second select and where clause to the previous SQL.
            ds.clear();
            ds.add("select count(*) as num_ from %s", "part_sync_info");
            ds.addWhere().eq("shop_code_", dataSet.getString("shop_code_")).build();
            ds.openReadonly();
            dataSet.setValue("num_", ds.getString("num_"));
        }
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
        StringField col1 = new StringField(grid, Lang.as("店铺编号"), "shop_code_", 15);
        StringField col2 = new StringField(grid, Lang.as("店铺名称"), "shop_name_", 15);
        StringField col3 = new StringField(grid, Lang.as("商品数"), "num_", 15);
        col3.createUrl((record, url) -> {
            url.setSite("TFrmPartInfo.syncPartList").putParam("shopCode", record.getString("shop_code_"));
        });

        OperaField opera = new OperaField(grid, Lang.as("操作"), 2);
        opera.setShortName("");
        opera.setValue(Lang.as("清空"));
        opera.createUrl((record, url) -> {
            url.setSite("TFrmPartInfo.shopSyncClear");
            url.putParam("shopCode", record.getString("shop_code_"));
        });

        // Phone clients get one field per line. Without this block the grid keeps its default
        // column layout.
        if (this.getClient().isPhone()) {
            grid.addLine().addItem(col1);
            grid.addLine().addItem(col2);
            grid.addLine().addItem(col3);
            grid.addLine().addItem(opera);
        }
        // Uses the same buffer key that shopSyncClear writes to. Its result message shows up here
        // after the redirect and is then reset to "" so it does not reappear on reload.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmPartInfo.shopSyncManage")) {
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 点击清空，清除商品数据
     */
    public IPage shopSyncClear() {
        String shopCode = this.getRequest().getParameter("shopCode");
        // Deliberately opens the shopSyncManage buffer rather than one of its own, so the message
        // reaches the page it redirects to.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmPartInfo.shopSyncManage")) {
            // The shop is looked up before anything is deleted. If this call fails, the sync rows
            // stay untouched and only the error message is passed back.
            ServiceSign svr = AdminServices.SvrLinkShop.download.callLocal(this,
                    new DataRow().setValue("shop_code_", shopCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this).setUrl("TFrmPartInfo.shopSyncManage");
            }
            // Removes every sync record loaded for this shop code, so the shop's count on the
            // manage page drops to zero.
            EntityMany.open(this, PartSyncInfoEntity.class, shopCode).deleteAll();
            buff.setValue("msg", Lang.as("清空成功"));
            return new RedirectPage(this).setUrl("TFrmPartInfo.shopSyncManage");
        }
    }

    /**
     * 某个店铺所有编码及商品信息
     */
    public IPage syncPartList() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
        header.addLeftMenu("TFrmPartInfo.shopSyncManage", Lang.as("店铺商品库存同步商品编码维护"));
        header.setPageTitle(Lang.as("店铺商品库存同步商品编码查询"));

        String shopCode = this.getRequest().getParameter("shopCode");
        try (MemoryBuffer buffer = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmPartInfo.syncPartList")) {
            UIFormHorizontal search = jspPage.createSearch(buffer);
            new StringField(search, Lang.as("商品编码"), "code_");
            new StringField(search, Lang.as("载入笔数"), "maxRecord");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();
            // Set after readAll so the shop code always comes from the request parameter.
            // shop_code_ is not a search field, so readAll must not be left to overwrite it.
            search.current().setValue("shop_code_", shopCode);

            ServiceSign searchSvr = PdmServices.SvrPartSyncInfo.search.callLocal(this, search.current());

            if (searchSvr.isFail())
                return jspPage.setMessage(searchSvr.dataOut().message());

            DataSet dataSet = searchSvr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
            grid.setDataSet(dataSet);
            grid.setCssStyle("text-align:center;");

            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("店铺编码"), "shop_code_", 10);
            StringField col2 = new StringField(grid, Lang.as("商品编码"), "code_", 10);

            col2.createUrl((record, url) -> {
                url.setSite("PartInfo").putParam("code", record.getString("code_"));
            });

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it).setTable(true);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col2).setTable(true);
            }
        }
        return jspPage;
    }

    public IPage templateMaintain() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
        header.setPageTitle(Lang.as("材料模板查询"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("对所有材料模板进行查询操作,展示相关数据"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加"), "TFrmPartInfo.appendTemplate");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmPartInfo.templateMaintain")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmPartInfo.templateMaintain").buffer(buff).dataRow(new DataRow()).strict(false);
            // The template id is built from the class name, e.g.
            // "TFrmPartInfo_templateMaintain_search". This keeps the saved layout of this search
            // form apart from other forms.
            search.templateId(this.getClass().getSimpleName() + "_templateMaintain_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("searchText_"));
            search.addBlock(formStyle.getString(Lang.as("组别查询"), "Group_"));
            search.addBlock(formStyle.getString(Lang.as("商品查询"), "partInfo_"));
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            ServiceSign svr = CustomServices.SvrModelConfig.getTemplate.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataSet = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);

            ItField it = new ItField(grid);
            StringField ValueField = new StringField(grid, Lang.as("值"), "Value_", 15);
            StringField descField = new StringField(grid, Lang.as("描述"), "Description_", 15);
            StringField groupField = new StringField(grid, Lang.as("组别"), "Group_", 4);
            StringField procField = new StringField(grid, Lang.as("制程"), "ProcName_", 5);
            procField.setAlign("center");
            DescSpecField descSpecField = new DescSpecField(grid, Lang.as("材料名称"), "PartCode");
            StringField partCode = new StringField(grid, Lang.as("料号"), "PartCode_", 8);
            StringField mainColorField = new StringField(grid, Lang.as("主配色"), "MainColorName", 5);
            StringField unitField = new StringField(grid, Lang.as("单位"), "Unit_", 4);
            unitField.setAlign("center");
            AbstractField opera = new OperaField(grid).setShortName("");
            opera.setValue(Lang.as("修改"));
            opera.createUrl((record, url) -> {
                url.setSite("TFrmPartInfo.modifyTemplate").putParam("uid", record.getString("UID_"));
            });
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, descSpecField, opera);
                grid.addLine().addItem(ValueField, groupField).setTable(true);
                grid.addLine().addItem(descField).setTable(true);
                grid.addLine().addItem(procField, unitField).setTable(true);
                grid.addLine().addItem(mainColorField, partCode).setTable(true);
            }
            // Shows, then clears, the message that deleteTemplate stores under this page's buffer
            // key.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage modifyTemplate() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TBase", Lang.as("基本资料"));
        header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
        header.addLeftMenu("TFrmPartInfo.templateMaintain", Lang.as("材料模板查询"));
        header.setPageTitle(Lang.as("材料模板修改"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("对选中的材料模板进行修改操作,修改相关数据"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmPartInfo.modifyTemplate")) {
            // The value is read through the buffer because the redirect after a successful save
            // carries no uid parameter. The reloaded page depends on the uid kept here.
            String uid = jspPage.getValue(buff, "uid");
            if (Utils.isEmpty(uid)) {
                jspPage.setMessage(Lang.as("UID_不可以为空"));
                return jspPage;
            }
            ServiceSign svr = CustomServices.SvrModelConfig.modifyTemplateDownload
                    .callLocal(this, DataRow.of("UID_", uid));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            UIFormVertical form = jspPage.createForm();
            UIFooter footer = jspPage.getFooter();
            // Submits the form with the 'modify' flag. The resulting post is what makes readAll
            // return a non-empty result further down.
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form.getId()));
            new UIUrl(jspPage.getFooter()).setText(Lang.as("删除")).setSite("TFrmPartInfo.deleteTemplate").putParam("uid",
                    uid);
            // The record must be attached before the name field is filled on the next lines.
            // Otherwise the description would be written into a record that is then replaced.
            form.setRecord(svr.dataOut().current());
            form.setAction("TFrmPartInfo.modifyTemplate");
            new StringField(form, Lang.as("值"), "Value_");
            new StringField(form, Lang.as("描述"), "Description_");
            ServiceSign groupSvr = CustomServices.SvrModelConfig.grouping.callLocal(this);
            DataRow head = groupSvr.dataOut().head();
            OptionField groupField = new OptionField(form, Lang.as("组别"), "Group_");
            // dataStr is a comma-separated list where each entry is both key and label, e.g. "A,B"
            // gives options A and B. When it is absent, the group option list stays empty.
            if (head.hasValue("dataStr")) {
                String[] dataArray = head.getString("dataStr").split(",");
                for (int i = 0; i < dataArray.length; i++) {
                    groupField.put(dataArray[i], dataArray[i]);
                }
            }
            CodeNameField fdProcCode = new CodeNameField(form, Lang.as("制程"), "ProcCode_");
            fdProcCode.setDialog("showBOMProcessDialogDialog");
            fdProcCode.setNameField("ProcName_").setReadonly(true);
            // Desc_ and Spec_ are joined with no separator, e.g. "Bolt" + "M6" gives "BoltM6". The
            // result is shown as the read-only name beside the part code.
            String descSpec = svr.dataOut().getString("Desc_") + svr.dataOut().getString("Spec_");
            CodeNameField partCode = (CodeNameField) new CodeNameField(form, Lang.as("材料名称"), "PartCode_")
                    .setDialog(DialogConfig.showProductDialog()).setReadonly(true);
            form.current().setValue(partCode.getNameField(), descSpec);
            new StringField(form, Lang.as("单位"), "Unit_");
            // Code 0 is the main colour and codes 1 to 6 are the secondary colours. The stored
            // MainColor_ value must be one of these keys for the option to be preselected.
            OptionField mainColorField = new OptionField(form, Lang.as("主配色"), "MainColor_", 5);
            mainColorField.put("0", "主色");
            mainColorField.put("1", "配色1");
            mainColorField.put("2", "配色2");
            mainColorField.put("3", "配色3");
            mainColorField.put("4", "配色4");
            mainColorField.put("5", "配色5");
            mainColorField.put("6", "配色6");
            // readAll yields data only on a form post, so a plain page load skips the save. After
            // a successful save the page redirects to itself, so refreshing does not resend the
            // change.
            if (!Utils.isEmpty(form.readAll())) {
                ServiceSign ModifySvr = CustomServices.SvrModelConfig.modifyTemplate.callLocal(this, form.current());
                if (ModifySvr.isFail()) {
                    jspPage.setMessage(ModifySvr.dataOut().message());
                    return jspPage;
                }
                buff.setValue("msg", Lang.as("修改模板成功"));
                return new RedirectPage(this, "TFrmPartInfo.modifyTemplate");
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage deleteTemplate() {
        String uid = this.getRequest().getParameter("uid");
        // Writes into the templateMaintain buffer so the list page it redirects to shows the
        // success or error message once.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmPartInfo.templateMaintain")) {
            ServiceSign svr = CustomServices.SvrModelConfig.deleteTemplate.callLocal(this,
                    DataRow.of("UID_", uid));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmPartInfo.templateMaintain");
            }
            buff.setValue("msg", Lang.as("删除材料模板成功"));
            return new RedirectPage(this, "TFrmPartInfo.templateMaintain");
        }
    }
}
