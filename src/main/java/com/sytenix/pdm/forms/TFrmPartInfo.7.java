package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.BuildRecord;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import java.nio.charset.StandardCharsets;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.Class1Record;
import site.diteng.common.pdm.forms.PartClassList;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;

/**
 * Product maintenance page. Prototype scope means Spring builds a new instance on each lookup, so
 * per-request state held in the form is not shared between requests.
 */
@Webform(module = "Pdm", name = "商品资料维护", group = MenuGroupEnum.日常操作)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class TFrmPartInfo extends CustomForm implements BuildRecord, IimportExcel {

    //修改商品装箱信息
    public IPage modifyBoxInfo() {
        final String formKey = "TFrmPartInfo";

        // Edits the box and pallet quantities of one part. The first request shows the current
        // values, and the posted form saves them.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // 工具栏
        var toolBar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("修改商品的装箱数量，栈板数量"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), formKey)) {
            String partCode = jspPage.getValue(buff, "partCode");
            header.addLeftMenu("TFrmPartInfo.modify?partCode=" + partCode, Lang.as("商品资料详情"));
            header.setPageTitle(Lang.as("修改装箱信息"));
            // Loads the stored quantities so the first render shows the current values instead of
            // blanks.
            ServiceSign svr1 = StockServices.TAppPartStock.download.callLocal(this, DataRow.of("Code_", partCode, "operate", "modify"));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet ds1 = svr1.dataOut();

            UIFormVertical form = jspPage.createForm();
            form.setCssClass("modify");
            form.setAction("TFrmPartInfo.modifyBoxInfo");
            new StringField(form, Lang.as("商品编号"), "partCode").setReadonly(true);
            form.current().setValue("partCode", partCode);
            new DoubleField(form, Lang.as("装箱数量"), "box_num_").setShowStar(true);
            form.current().setValue("box_num_", ds1.getDouble("box_num_"));
            new DoubleField(form, Lang.as("栈板数量"), "pallet_num_").setShowStar(true);
            form.current().setValue("pallet_num_", ds1.getDouble("pallet_num_"));

            // 是否提交保存
            String readAll = form.readAll();
            // 构建表单自带的按钮
            jspPage.getFooter().addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));
            // 处理表单提交时的保存
            if (Utils.isEmpty(readAll))
                return jspPage;
            DataRow headIn = form.current();
            // The save service reads PartCode_, while the form field is partCode, so the code is
            // copied under the key the service uses.
            headIn.setValue("PartCode_", partCode);
            ServiceSign svr = StockServices.TAppPartStock.modifyBoxInfo.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // The message is written to the user's TFrmPartInfo buffer so it survives the
            // redirect.
            buff.setValue("msg", Lang.as("修改完成！"));
            return new RedirectPage(this, "TFrmPartInfo.modify").put("partCode", partCode);
        }
    }

    // 复制商品资料功能
    public IPage copyPart() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPartInfo");
             MemoryBuffer buffCopy = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "TFrmPartInfo.copyPart")) {
            String partCode = getRequest().getParameter("partCode");
            String classify = getRequest().getParameter("classify");
            // The source code goes into its own TFrmPartInfo.copyPart buffer. The append page
            // opened with paste=true picks it up from there.
            buffCopy.setValue("code", partCode);
            // The code is decoded as UTF-8 only for the message text. The buffered value keeps the
            // request form.
            buffCopy.setValue("msg", String.format(Lang.as("已将 %s 的商品信息复制，请修改相关栏位后点击下方保存进行新增"), Utils.decode(partCode, StandardCharsets.UTF_8)));
            return new RedirectPage(this, String.format("TFrmPartInfo.appendBySelf?classify=%s&paste=true", classify));
        }
    }

    //删除商品接口
    public IPage deleteProduct() {
        // This dialog is only used to read the cached value from the buffer. It is never returned.
        JspPageDialog jspPage = new JspPageDialog(this);
        String partCode = getRequest().getParameter("partCode");
        DataSet partInfo = new DataSet();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPartInfo.append");) {
            ServiceSign svr = StockServices.TAppPartStock.delete.callLocal(this, DataRow.of("Code_", partCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo.appendBySelf?partCode=" + partCode);
            }
            buff.setValue("msg", String.format(Lang.as("商品料号%s已删除！"), partCode));
            // After a successful delete, the part is removed from the cached partInfo list so the
            // append page stops listing it. locate removes only the first matching row.
            partInfo.setJson(jspPage.getValue(buff, "partInfo"));
            if (partInfo.locate("Code_", partCode)) {
                partInfo.delete();
            }
            buff.setValue("partInfo", partInfo.json());
        }
        return new RedirectPage(this, "TFrmPartInfo.appendBySelf?partCode=" + partCode);
    }

    //启用或停用功能
    public IPage enableOrStop() throws DataValidateException {
        String used = getRequest().getParameter("used");
        String partCode = getRequest().getParameter("partCode");
        // Stops when the code is null or empty. Both checks use the same message.
        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), null, partCode);
        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), "", partCode);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            DataSet ds = new DataSet();
            ds.append();
            ds.setValue("Used_", used);
            ds.setValue("Code_", partCode);
            ServiceSign svr = StockServices.TAppPartStock.Update_Used.callLocal(this, ds);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo.modify");
            }
            // Only "1" is reported as enabled. Any other value, including a missing one, is
            // reported as stopped.
            buff.setValue("msg", String.format("1".equals(used) ? Lang.as("商品料号%s已成功启用！") : Lang.as("商品料号%s已成功停用！"), partCode));
        }
        return new RedirectPage(this, "TFrmPartInfo.modify");
    }

    // 批次启用或停用
    public IPage batchUpdatePartUsed() {
        String used = getRequest().getParameter("used");
        String[] partCodes = getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            if (partCodes == null || partCodes.length == 0) {
                buff.setValue("msg", Lang.as("请选择停用的商品！"));
                return new RedirectPage(this, "TFrmPartInfo");
            }
            // "0" is turned into "1", so both "0" and "1" enable, and only "2" stops (see the
            // message below).
            if ("0".equals(used))
                used = "1";
            DataSet ds = new DataSet();
            for (int i = 0; i < partCodes.length; i++) {
                String partCode = partCodes[i];
                ds.append();
                ds.setValue("Used_", used);
                ds.setValue("Code_", partCode);
            }
            // All selected parts go to the service in a single call, one row per code.
            ServiceSign svr = StockServices.TAppPartStock.Update_Used.callLocal(this, ds);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            buff.setValue("msg", "2".equals(used) ? Lang.as("批次停用成功！") : Lang.as("批次启用成功！"));
        }
        return new RedirectPage(this, "TFrmPartInfo");
    }

    // 查看区域专卖设置
    public IPage showMonopolySet() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        header.addLeftMenu("TFrmPartInfo" + getPage(), Lang.as("商品资料维护"));
        header.addLeftMenu("TFrmPartInfo.modify", Lang.as("修改商品资料"));
        header.setPageTitle(Lang.as("查看专卖设置"));
        var section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查看专卖设置"));
        String partCode = getRequest().getParameter("partCode");
        ServiceSign svr1 = StockServices.TAppPartStock.SearchPart.callLocal(this, DataRow.of("Code_", partCode));
        if (svr1.isFail()) {
            jspPage.setMessage(svr1.message());
            return jspPage;
        }
        DataSet ds1 = svr1.dataOut();
        ServiceSign svr2 = StockServices.TAppPartStock.SearchPartArea.callLocal(this,
                DataRow.of("PartCode_", partCode));
        if (svr2.isFail()) {
            jspPage.setMessage(svr2.message());
            return jspPage;
        }
        DataSet ds2 = svr2.dataOut();
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("商品料号：%s"), partCode);
        section.addLine(Lang.as("商品品牌：%s"), ds1.getString("Brand_"));
        // When the middle class is empty, the series is shown after the main class instead.
        if (!"".equals(ds1.getString("Class2_"))) {
            section.addLine(Lang.as("商品类别：%s-%s"), ds1.getString("Class1_"), ds1.getString("Class2_"));
        } else {
            section.addLine(Lang.as("商品类别：%s-%s"), ds1.getString("Class1_"), ds1.getString("Class3_"));
        }
        section.addLine(Lang.as("品名规格：%s，%s"), ds1.getString("Desc_"), ds1.getString("Spec_"));
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), ds2);
        ItField it = new ItField(grid);
        StringField col1 = new StringField(grid, Lang.as("授权区域"), "AreaCode_", 4);
        StringField col2 = new StringField(grid, Lang.as("客户代码"), "CusCode_", 4);
        StringField col3 = new StringField(grid, Lang.as("客户简称"), "CusName_", 4);
        col3.setValue(ds2.getString("CusName_"));
        col3.setShortName("");
        col3.createUrl((record, url) -> {
            url.setSite("CusInfo.modify");
            url.putParam("code", record.getString("CusCode_"));
        });
        // The column is bound to AreaCode_, but the text comes only from Control_.
        StringField col4 = new StringField(grid, Lang.as("区域控制"), "AreaCode_", 4);
        col4.createText((reocrd, html) -> {
            if (reocrd.getBoolean("Control_")) {
                html.print(Lang.as("允许销售"));
            } else {
                html.print(Lang.as("不允许销售"));
            }
        });
        new UserField(grid, Lang.as("更新人员"), "AppUser_", "AppUser_");
        new StringField(grid, Lang.as("更新日期"), "AppDate_", 4);

        // On phones the grid is regrouped into two lines per row, with the area and control
        // columns shown as a table.
        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col3, col2);
            grid.addLine().addItem(col1, col4).setTable(true);
        }
        return jspPage;
    }

    // 修改商品分类
    public IPage modifyPartClassify() throws WorkingException {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo" + getPage(), Lang.as("商品资料维护"));
        header.setPageTitle(Lang.as("修改商品分类"));

        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("注：请您在修改商品类别的时候，先勾选上需要修改的商品类别，谢谢！"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPartInfo")) {
            String[] partCodes = getRequest().getParameterValues("checkBoxName");
            // The selection is buffered because the save post carries only the form fields, not
            // checkBoxName.
            if (partCodes != null) {
                buff.setValue("partCodesLength", partCodes.length);
                for (int i = 0; i < partCodes.length; i++) {
                    // Only the text before the first "=" is kept as the part code, e.g. "A001=x"
                    // gives "A001".
                    String[] arr = partCodes[i].split("=");
                    buff.setValue("code" + i, arr[0]);
                }
            }
            // The list page is only sent back when there is neither a selection nor a save post.
            if (partCodes == null && getRequest().getParameter("opera") == null) {
                buff.setValue("msg", Lang.as("请您先选择您需要修改类别的商品！"));
                return new RedirectPage(this, "TFrmPartInfo");
            }
            jspPage.addCssFile("css/TFrmPartInfo_modifyPartClassify.css");
            // In the browser, the check boxes take the ids class1 to class3 and their labels are
            // hidden.
            jspPage.addScriptCode(html -> {
                html.print("$('#class1Chk').attr('id', 'class1');");
                html.print("$('#class2Chk').attr('id', 'class2');");
                html.print("$('#class3Chk').attr('id', 'class3');");
                html.print("$(\"label[for='class1Chk']\").hide();");
                html.print("$(\"label[for='class2Chk']\").hide();");
                html.print("$(\"label[for='class3Chk']\").hide();");
            });
            UIForm form = new UIForm(jspPage.getContent());
            form.setAction("TFrmPartInfo.modifyPartClassify");
            form.setId("myForm");
            form.setRole("modify");

            UIGroupBox box1 = new UIGroupBox(form);
            UIGroupBox box2 = new UIGroupBox(form);
            UIGroupBox box3 = new UIGroupBox(form);
            UIGroupBox box4 = new UIGroupBox(form);

            // 获取品牌
            StringField fdBrand = new StringField(box1, Lang.as("新的品牌"), "brand");
            fdBrand.setPlaceholder(Lang.as("请点击获取品牌"));
            fdBrand.setDialog(DialogConfig.showBrandDialog());

            BooleanField fdClass1Chk = new BooleanField(box2, Lang.as("属性"), "class1Chk");
            OptionField fdClass1 = new OptionField(box2, Lang.as("新的大类"), "class1");
            for (Class1Record item : PartClassList.getClass1(this, getCorpNo())) {
                fdClass1.put(item.getCode(), item.getName());
            }

            BooleanField fdClass2Chk = new BooleanField(box3, Lang.as("属性"), "class2Chk");
            StringField fdClass2 = new StringField(box3, Lang.as("新的中类"), "class2");

            BooleanField fdClass3Chk = new BooleanField(box4, Lang.as("属性"), "class3Chk");
            StringField fdClass3 = new StringField(box4, Lang.as("新的系列"), "class3");

            // 插件可对分类栏位进行处理，存在插件时不执行默认的分类修改
            var plugins = PluginFactory.getPlugin(this, Plugin_TFrmPartInfo_modifyPartClassify.class);
            // The plugin receives the fields in the order chk1, chk2, chk3, class1, class2,
            // class3.
            plugins.ifPresent(t -> t.modifyPartClassify_hidden(fdClass1Chk, fdClass2Chk, fdClass3Chk, fdClass1, fdClass2, fdClass3));

            var footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','save')", form.getId()));

            if (getRequest().getParameter("opera") == null)
                return jspPage;

            String brand = getRequest().getParameter("brand");
            String class1 = getRequest().getParameter("class1");
            String class2 = getRequest().getParameter("class2");
            String class3 = getRequest().getParameter("class3");
            String class1Chk = getRequest().getParameter("class1Chk");
            String class2Chk = getRequest().getParameter("class2Chk");
            String class3Chk = getRequest().getParameter("class3Chk");

            // Codes come from the buffer written when the page was opened. Entries beyond
            // partCodesLength from an older, larger selection are ignored.
            for (int i = 0; i < Integer.parseInt(jspPage.getValue(buff, "partCodesLength")); i++) {
                // 只有确定要修改，才执行修改品牌
                if (!("".equals(brand)) && !("*".equals(brand))) {
                    // Each part is updated in its own call. A failure returns at once, and parts
                    // already processed keep their changes.
                    ServiceSign svr1 = PdmServices.TAppPartBrand.UpdateBrand.callLocal(this,
                            DataRow.of("PartCode_", jspPage.getValue(buff, "code" + i), "Brand_", brand));
                    if (svr1.isFail()) {
                        jspPage.setMessage(svr1.message());
                        return jspPage;
                    }
                }
                // With a plugin present, only the brand is updated here.
                if (plugins.isEmpty()) {
                    DataRow head = new DataRow();
                    head.setValue("PartCode_", jspPage.getValue(buff, "code" + i));
                    if (!("".equals(class1)) && !("*".equals(class1)) && class1Chk != null && !"".equals(class1Chk)) {// 取大类设置，如果选择了星号，意味着该字段为空，所以也不需要去执行修改操作。
                        head.setValue("Class1_", class1);
                    }
                    // Unlike class1, a checked middle class or series is sent even when its value
                    // is blank.
                    if (class2Chk != null && !"".equals(class2Chk)) {
                        head.setValue("Class2_", class2);
                    }
                    if (class3Chk != null && !"".equals(class3Chk)) {
                        head.setValue("Class3_", class3);
                    }
                    ServiceSign svr2 = PdmServices.TAppPartClass.UpdatePartClass.callLocal(this, head);
                    if (svr2.isFail()) {
                        jspPage.setMessage(svr2.message());
                        return jspPage;
                    }
                }
            }
            // The count is the number of selected parts, not the number whose values actually
            // changed.
            buff.setValue("msg",
                    String.format(Lang.as("已变更了共计%s个商品料号的品牌或类别归属！"), jspPage.getValue(buff, "partCodesLength")));
            return new RedirectPage(this, "TFrmPartInfo");
        }
    }

    /**
     * Lets a plugin adjust the classification fields. Its presence switches off the default class
     * update.
     */
    public interface Plugin_TFrmPartInfo_modifyPartClassify extends Plugin {
        void modifyPartClassify_hidden(AbstractField... fields);
    }
}
