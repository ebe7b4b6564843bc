package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import com.sytenix.pdm.services.SvrBOMCompareToBOM;
import java.util.LinkedHashMap;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.PdmServices;

@Webform(module = "TMake", name = "产品BOM表", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope("prototype")
public class TFrmBOM extends CustomForm implements ShoppingForm {

    // 所需buff： tbNo 单据编号
    public IPage materialReplace() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.setPageTitle(Lang.as("替换料维护"));
        header.addLeftMenu("TFrmBOM.downloadBOMHL1", Lang.as("查看材料使用清单"));

        var footer = jspPage.getFooter();
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.materialReplace")) {
            var tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                return jspPage.setMessage(Lang.as("缓存出错，找不到单据编号"));
            }
            // appendStep1 reads tbNo from its own buffer key, not this one. The number therefore
            // has to travel in the URL, or step 1 stops with the cache error.
            footer.addButton(Lang.as("增加"), String.format("%s.appendStep1?tbNo=%s", TFrmBOM.class.getSimpleName(), tbNo));

            var svr = PdmServices.SvrMaterialReplace.search.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            var dataOut = svr.dataOut();

            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var itField = new ItField(grid);
            var col1 = new StringField(grid, Lang.as("材料料号"), "part_code_", 6);
            var col2 = new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
            var col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            var col3 = new StringField(grid, Lang.as("替换材料料号"), "repart_code_", 6);
            var col4 = new DescSpecField(grid, Lang.as("品名规格"), "reDescSpec", "repart_code_");
            col4.setDescField("ReDesc_");
            col4.setSpecField("ReSpec_");
            var col6 = new StringField(grid, Lang.as("单位"), "ReUnit_", 3);
            var col7 = new StringField(grid, Lang.as("备注"), "remark_", 8);
            var col8 = new BooleanField(grid, Lang.as("状态"), "enable_", 2).setBooleanText(Lang.as("启用"), Lang.as("停用"));
            // Each row opens its edit page by UID_.
            var col9 = new OperaField(grid).setShortName("").setValue(Lang.as("内容")).createUrl((ds, url) -> url.setSite("TFrmBOM.modifyMaterialReplace").putParam("uid", ds.getString("UID_")));

            // A one-time notice left by another action is shown here and then cleared.
            var msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // The row layouts below apply to phones only. Other devices keep the column order the
            // fields were created in.
            if (isPhone()) {
                grid.addLine().addItem(itField, col9).setTable(true);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col5, col3).setTable(true);
                grid.addLine().addItem(col4, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
            }
        }
        return jspPage;
    }

    public IPage appendStep1() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.setPageTitle(Lang.as("选择BOM表材料"));
        header.addLeftMenu("TFrmBOM.materialReplace", Lang.as("替换料维护"));

        // tbNo is read from this page's own buffer key, or from the URL built on the replacement
        // list page.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.appendStep1")) {
            var tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                return jspPage.setMessage(Lang.as("缓存出错，找不到单据编号"));
            }

            var search = jspPage.createSearch(buff);
            new StringField(search, Lang.as("商品搜索"), "PartCode_");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            var svr = PdmServices.TAppBOM.DownloadBOMH_L1.callLocal(this, DataRow.of("TBNo_", tbNo, "PartCode_", search.current().getString("PartCode_")));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            var dataOut = svr.dataOut();

            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var itField = new ItField(grid);
            var col1 = new StringField(grid, Lang.as("商品料号"), "PartCode_", 6);
            var col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            var col4 = new DoubleField(grid, Lang.as("库存量"), "CurStock_");
            // The row link carries both tbNo and the picked material code. appendStep2 takes both
            // from the request, not from a buffer.
            var col3 = new OperaField(grid).setShortName("").setValue(Lang.as("选择")).createUrl((ds, url) ->
                    url.setSite("TFrmBOM.appendStep2").putParam("tbNo", tbNo).putParam("code", ds.getString("PartCode_")));

            if (isPhone()) {
                grid.addLine().addItem(itField, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4);
            }
        }
        return jspPage;
    }

    public IPage appendStep2() {
        // 向SelectProduct_byPage传递信息
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectProduct_byPage")) {
            buff.setValue("selectTarget", "TFrmBOM.appendMaterialReplace");
            buff.setValue("selectTitle", Lang.as("选择替换商品"));
            buff.setValue("proirPage", "TFrmBOM.appendStep1");
        }
        // 向自身传递信息
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.appendMaterialReplace")) {
            // The selector page only sends back the chosen partCode, so the document number and
            // material code are copied into this buffer for appendMaterialReplace to pick up after
            // the redirect.
            buff.setValue("tbNo",  getRequest().getParameter("tbNo"));
            buff.setValue("code",  getRequest().getParameter("code"));
        }
        return new RedirectPage(this, "SelectProduct_byPage");
    }

    // 所需buff：tbNo 单据编号，code 材料料号
    // 所需parameter：partCode 替换料料号
    public IPage appendMaterialReplace() {
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.appendMaterialReplace");
             var buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectProduct_byPage");
             var buff3 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modifyMaterialReplace")) {
            var tbNo = buff.getString("tbNo");
            var partCode = buff.getString("code");
            var rePartCode = getRequest().getParameter("partCode");

            var svr = PdmServices.SvrMaterialReplace.append.callLocal(this, DataRow.of("tb_no_", tbNo, "part_code_", partCode, "repart_code_", rePartCode));
            // On failure the user is sent back to the selector, so the message goes into the
            // selector's buffer to be shown there.
            if (svr.isFail()) {
                buff2.setValue("msg", svr.message());
                return new RedirectPage(this, "SelectProduct_byPage");
            }
            var headOut = svr.dataOut().head();
            // The message is put in the edit page's buffer, so that page shows it once on arrival.
            buff3.setValue("msg", Lang.as("新增成功"));
            // Selector state is dropped only after a successful append. A failed attempt keeps it,
            // so the user can pick again.
            buff2.clear();
            return new RedirectPage(this, String.format("%s?uid=%s", "TFrmBOM.modifyMaterialReplace", headOut.getString("UID_")));
        }
    }

    // 所需参数 uid
    public IPage modifyMaterialReplace() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.setPageTitle(Lang.as("修改"));
        header.addLeftMenu("TFrmBOM.materialReplace", Lang.as("替换料维护"));

        var footer = jspPage.getFooter();
        var toolBar = jspPage.getToolBar();

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modifyMaterialReplace")) {
            var uid = jspPage.getValue(buff, "uid");
            if (Utils.isEmpty(uid)) {
                return jspPage.setMessage(Lang.as("缓存出错，找不到uid"));
            }

            var svr = PdmServices.SvrMaterialReplace.download.callLocal(this, DataRow.of("UID_", uid));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            var headOut = svr.dataOut().head();

            var section = new UISheetHelp(toolBar);
            section.addLine(Lang.as("建档人员：%s"), headOut.getString("create_name_"));
            section.addLine(Lang.as("建档日期：%s"), headOut.getString("create_time_"));
            section.addLine(Lang.as("更新人员：%s"), headOut.getString("update_name_"));
            section.addLine(Lang.as("更新日期：%s"), headOut.getString("update_time_"));

            var form = jspPage.createForm();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form.getId()));
            form.setRecord(headOut);
            new StringField(form, "", "UID_").setHidden(true);
            new StringField(form, Lang.as("单据编号"), "tb_no_").setReadonly(true);
            var fdPartCode = new CodeNameField(form, Lang.as("材料名称"), "part_code_");
            fdPartCode.setDialog(DialogConfig.showProductDialog()).setReadonly(true);
            fdPartCode.setNameField("part_name_");
            var fdRePartCode = new CodeNameField(form, Lang.as("替换材料名称"), "repart_code_");
            fdRePartCode.setDialog(DialogConfig.showProductDialog()).setReadonly(true);
            fdRePartCode.setNameField("repart_name_");
            new StringField(form, Lang.as("备注"), "remark_");
            new BooleanField(form, Lang.as("启用否"), "enable_");

            // A non-empty readAll result means the form was posted, and the row is saved.
            // Otherwise the page only displays, and any pending message is shown.
            if (!Utils.isEmpty(form.readAll())) {
                var svr2 = PdmServices.SvrMaterialReplace.modify.callLocal(this, form.current());
                if (svr2.isFail()) {
                    return jspPage.setMessage(svr2.message());
                }
                buff.setValue("msg", Lang.as("修改成功"));
                // This redirect carries no uid parameter, so the edit page must find uid in this
                // same buffer. Otherwise it shows the "找不到uid" message.
                return new RedirectPage(this, "TFrmBOM.modifyMaterialReplace");
            } else {
                // The message is read and then blanked, so it shows once and not on every refresh.
                var msg = buff.getString("msg");
                if (!Utils.isEmpty(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    public IPage batchUpdateUnit() {
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.batchUpdateBOMPartList")) {
            var items = getRequest().getParameterValues("checkBoxName");
            // With nothing ticked, no service is called. The user is sent back to the list page
            // with a prompt in its buffer.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先选择需要批次更新的BOM表！"));
                return new RedirectPage(this, "TFrmBOM.batchUpdateBOMPartList").put("submit", "true");
            }

            DataSet dataSet = new DataSet();
            for (var item : items) {
                // Each checkbox value is expected as "TBNo`It". The part before the backtick is
                // the document number, the part after is the line number, e.g. "BOM001`3" gives
                // TBNo_=BOM001 and It_=3.
                var arr = item.split("`");
                dataSet.append().setValue("TBNo_", arr[0]).setValue("It_", arr[1]);
            }

            var svr1 = PdmServices.TAppBOM.batchUpdateUnit.callLocal(this, dataSet);
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
            } else {
                buff.setValue("msg", Lang.as("更新成功！"));
            }
        }
        // Success and failure both land on the list page with its submit flag set. The outcome is
        // told only through the buffered msg.
        return new RedirectPage(this, "TFrmBOM.batchUpdateBOMPartList").put("submit", "true");
    }

    //BOM表比较
    public IPage compareToBOM() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.setPageTitle(Lang.as("BOM表对比"));
        header.addLeftMenu(TFrmBOM.class.getSimpleName(), Lang.as("产品BOM表"));

        var toolBar = jspPage.getToolBar();
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.compareToBOM")) {
            var search = jspPage.createSearch(buff);
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            map.put("0", Lang.as("BOM差异对比表"));
            map.put("1", Lang.as("B料品无此项"));
            map.put("2", Lang.as("A料品无此项"));
            map.put("3", Lang.as("料品A-BOM展开"));
            map.put("4", Lang.as("料品B-BOM展开"));
            search.addTabs(map);
            var typeValue = jspPage.getValue(buff, "searchTab");
            // With no tab in the request or buffer, the page falls back to tab 0, the difference
            // table. getInt below then always has a value.
            search.current().setValue("searchTab", Utils.isEmpty(typeValue) ? "0" : typeValue);
            var type = search.current().getInt("searchTab");

            var fdPartCode1 = new CodeNameField(search, Lang.as("商品A"), "partCode1");
            fdPartCode1.setDialog(DialogConfig.showProductDialog());
            var fdPartCode2 = new CodeNameField(search, Lang.as("商品B"), "partCode2");
            fdPartCode2.setDialog(DialogConfig.showProductDialog());
            new OptionField(search, Lang.as("展开阶次"), "type")
                    .put("1", Lang.as("仅展开到下阶")).put("2", Lang.as("对比到底阶"));
            new BooleanField(search, Lang.as("过滤相同结果"), "filterTheSame");
            // This default is set before readAll, so a submitted search can override it.
            search.current().setValue("filterTheSame", true);

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            var submit = search.readAll();

            DataSet dataOut = new DataSet();
            // On first open there is no query, and the grid is built on an empty DataSet so the
            // columns still render.
            if (submit != null) {
                // The field is written back as a boolean before the row is passed to the compare
                // service.
                search.current().setValue("filterTheSame", search.current().getBoolean("filterTheSame"));
                var svr = PdmServices.TAppBOM.compareToBOM.callLocal(this, search.current());
                if (svr.isFail()) {
                    return jspPage.setMessage(svr.message());
                }
                dataOut = svr.dataOut();
            }

            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var itField = new ItField(grid);

            // Tab 0 lists both products side by side with a compare result. Every other tab lists
            // one product's lines only.
            if (type == 0) {
                var col1 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);
                var col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                var col3 = new StringField(grid, Lang.as("制程"), "ProcName_", 5);
                var col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                var col5 = new DoubleField(grid, Lang.as("A产品用量"), "AssNum1_");
                var col6 = new DoubleField(grid, Lang.as("B产品用量"), "AssNum2_");
                var col7 = new RadioField(grid, Lang.as("比较结果"), "Result_", 5);
                col7.add(SvrBOMCompareToBOM.ResultType.values());
                var col8 = new RadioField(grid, Lang.as("商品来源"), "PartSource_", 4);
                col8.add(PartinfoEntity.PartSourceEnum.values());
                if (isPhone()) {
                    grid.addLine().addItem(itField, col1);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8).setTable(true);
                }
            } else {
                var col1 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);
                var col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                var col3 = new StringField(grid, Lang.as("制程"), "ProcName_", 5);
                var col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                // Tabs 1 and 3 show product A's quantity (AssNum1_). Tabs 2 and 4 show product B's
                // (AssNum2_).
                var col5 = new DoubleField(grid, Lang.as("产品用量"), type == 1 || type == 3 ? "AssNum1_" : "AssNum2_");
                var col6 = new RadioField(grid, Lang.as("商品来源"), "PartSource_", 4);
                col6.add(PartinfoEntity.PartSourceEnum.values());
                if (isPhone()) {
                    grid.addLine().addItem(itField, col1);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6).setTable(true);
                }
            }

            // The A/B codes are echoed in the toolbar only after a query has run.
            if (submit != null) {
                var section = new UISheetHelp(toolBar);
                section.setCaption(Lang.as("操作说明"));
                section.addLine(Lang.as("A料号：%s"), search.current().getString("partCode1"));
                section.addLine(Lang.as("B料号：%s"), search.current().getString("partCode2"));
            }
        }
        return jspPage;
    }

}
