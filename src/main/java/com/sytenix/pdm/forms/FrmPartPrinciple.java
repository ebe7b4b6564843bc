/*
 * Serves the pages for product categories and their coding principles: a filtered list, an add
 * form, a detail page that edits a category's ordered rule lines, and the actions that the detail
 * page posts to. Category and rule data come from SvrPartPrinciple through search, download,
 * getPartPrinciple, append, modify and updateUsed. Each full edit downloads the category, changes
 * the returned set in memory and sends the whole set back to modify. The actions share a per-user
 * MemoryBuffer under the key "FrmPartPrinciple.modify". saveData, appendBody, appendName,
 * deleteBody and updatePrincipleUsed read the category code from that buffer, so they expect it to
 * be filled already. They leave a "msg" entry there that the detail page shows once and then
 * clears.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.UsedEnum;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;

import com.sytenix.pdm.entity.Codeprincipleb;
import com.sytenix.pdm.services.SvrPartPrinciple;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.entity.PartinfoEntity;

/**
 * Prototype scope makes Spring create a new form instance on each lookup, and the Permission
 * annotation limits every action here to holders of base.product.manage.
 */
@Webform(module = "Pdm", name = "商品类别及编码原则", group = MenuGroupEnum.选购菜单)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmPartPrinciple extends CustomForm {
    /**
     * Used only to get the search icon for the spec picker inside the hidden "append" dialog built
     * by modify.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * The list page runs the filters through SvrPartPrinciple.search and shows the result as a
     * grid on PC or as card blocks on phone, with a link from each category to modify. The filter
     * values persist in a buffer of their own, separate from the one the detail actions share.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        // 页面title设置
        UIHeader header = jspPage.getHeader();
        // Titles and labels pass through Lang.as, so the Chinese literals are lookup keys as well
        // as the default text.
        header.setPageTitle(Lang.as("商品类别及编码原则"));

        // 提示文本
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("商品类别及编码原则，定义商品的编码规则，让生成商品的品名规格有序"));

        //底部按钮
        UIFooter footer = jspPage.getFooter();
        //增加按钮
        footer.addButton(Lang.as("增加"), "FrmPartPrinciple.append");

        // This buffer is keyed "FrmPartPrinciple", not "FrmPartPrinciple.modify", so the msg read
        // at the end of this method is not the one that the detail actions write.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartPrinciple")) {

            jspPage.addScriptCode((html) -> {
                html.println("trCheck();");
                html.println("trPosition();");
            });
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(this.getClass().getSimpleName());
            DataRow searchCurrent = new DataRow();
            // The status filter defaults to the ordinal of the in-use value, so a first visit
            // lists active principles until the user picks another option.
            searchCurrent.setValue("Used_", UsedEnum.使用中.ordinal());
            searchCurrent.setValue("isShowName", false);//默认不显示名称项
            search.dataRow(searchCurrent);
            // Strict mode is turned off on this form, just as on the phone chunk at 153.
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            // 搜索类别代码
            search.addBlock(style.getSearchTextButton().field("SearchText_"));
            // 过滤停用项目
            FormStringField used = style.getString(Lang.as("状态"), "Used_");
            // Option keys are enum ordinals written as strings, the same form as the default at
            // 112. The empty key is labelled "all", so it sends a blank Used_.
            used.toMap("", Lang.as("全部"));
            used.toMap(UsedEnum.使用中.ordinal() + "", Lang.as(UsedEnum.使用中.name()));
            used.toMap(UsedEnum.已停用.ordinal() + "", Lang.as(UsedEnum.已停用.name()));
            search.addBlock(used);
            // The category picker is hidden by default on phone. On PC it becomes selectable and a
            // separate PC search template is used.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // The category field is read-only and can only be filled through the
            // showProductClassDialog picker. The last dialog argument tells the picker whether
            // this form is an ordered menu.
            search.addBlock(style.getString(Lang.as("商品类别"), "partClass")
                .dialog("showProductClassDialog", "", "true", CusMenus.isOrderMenu(this, "FrmPartPrinciple") + "")
                .placeholder(Lang.as("请点击选择大类"))
                .readonly(true)
            ).display(display);
            //过滤名称
            search.addBlock(style.getBoolean(Lang.as("仅显示有名称项"), "isShowName"));
            // The saved layout config is loaded before readAll, so request and buffer values are
            // read into a form that already holds the defaults set above.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");
            // The service gets its own row holding a copy of the form values, instead of the
            // form's current row.
            var headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // elseThrow receives the page, so a failed search does not go on to build a grid from
            // a failed result.
            DataSet dataOut = SpringBean.get(SvrPartPrinciple.class)
                .search(this, headIn).elseThrow(jspPage);
            // ClassName is a computed column with no stored value. It joins the non-blank class
            // levels with commas. For example, Class1_ "Metal", Class2_ blank and Class3_ "Screw"
            // give "Metal,Screw".
            dataOut.fields().add("ClassName").onGetText(cell -> {
                DataRow row2 = cell.source();
                return List.of(row2.getString("Class1_"), row2.getString("Class2_"), row2.getString("Class3_")).stream()
                    .filter(Objects::nonNull).filter(s -> !s.trim().isEmpty()).collect(Collectors.joining(","));
            });
            // 列出数据表格
            if (this.getClient().isPhone()) {
                // On phone each record is drawn as a card: its number, name and "内容" link, then
                // single rows for code, rule, remark and joined class names.
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                VuiBlock310101 block11 = new VuiBlock310101(chunk);
                block11.slot0(chunkStyle.getIt());
                block11.slot1(chunkStyle.getString(Lang.as("名称"), "Name_").hideTitle(true));
                // The link reads Code_ from dataOut's current record at render time, not from a
                // record argument. It therefore relies on the chunk moving the cursor to each row
                // as it draws it.
                block11.slot2(chunkStyle.getOpera(() -> {
                    var url = new UrlRecord();
                    url.setSite("FrmPartPrinciple.modify");
                    url.putParam("code", dataOut.getString("Code_"));
                    return url.getUrl();
                }).text(Lang.as("内容")));

                VuiBlock2101 block21 = new VuiBlock2101(chunk);
                block21.slot1(chunkStyle.getRowString(Lang.as("类别代码"), "Code_"));


                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowString(Lang.as("编码规格"), "Rule_"));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowString(Lang.as("备注"), "CodeDesc_"));

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle.getRowString(Lang.as("类别"), "ClassName"));
            } else {
                // The PC grid shows the three class levels as separate columns instead of the
                // joined ClassName. The last constructor argument is the column width.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, Lang.as("类别代码"), "Code_", 4);
                new StringField(grid, Lang.as("大类"), "Class1_", 4);
                new StringField(grid, Lang.as("中类"), "Class2_", 4);
                new StringField(grid, Lang.as("小类"), "Class3_", 4);
                new StringField(grid, Lang.as("名称"), "Name_", 4);
                new StringField(grid, Lang.as("编码规格"), "Rule_", 6);
                new StringField(grid, Lang.as("备注"), "CodeDesc_", 8);
                OperaField opera = new OperaField(grid);
                // Each row links to modify with its own Code_. The link sets no shortcut name.
                opera.setShortName("").setValue(Lang.as("内容")).createUrl((record, url) -> {
                    url.setSite("FrmPartPrinciple.modify");
                    url.putParam("code", record.getString("Code_"));
                });
            }

            //提示信息
            String msg = jspPage.getValue(buff, "msg");
            // The message is shown once. Blanking it afterwards keeps it from appearing again on
            // the next visit.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                //缓存清空
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Builds the add-category form. When a parent code is passed, the parent's class levels are
     * copied in and the next level is opened for input. On submit the form values go to
     * SvrPartPrinciple.append, and the browser is redirected to the detail page of the new code.
     */
    public IPage append() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartPrinciple", Lang.as("商品类别及编码原则"));
        header.setPageTitle(Lang.as("增加"));

        // 提示文本
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("新增编码原则"));

        // 底部按钮
        UIFooter footer = jspPage.getFooter();

        //保存按钮
        footer.addButton(Lang.as("保存"), "javascript:submitForm('form1', '1', 'FrmPartPrinciple.append')");

        // page_main comes from this script file, which is also loaded on the detail page. The
        // width rule targets the #classCode element.
        jspPage.addScriptFile("js/base/code/FrmPartPrinciple-2.js");
        // 执行js代码
        jspPage.addScriptCode((html) -> {
            html.println("page_main();");
            html.println("$(\"#classCode\").css('width','53%');");
        });

        UIFormVertical form = jspPage.createForm();
        form.setId("form1");
        form.setAction("FrmPartPrinciple.append");

        //返回路径传入值
        String resultUrl = getRequest().getParameter("resultUrl");
        // The return path is kept in the form's record only when the caller passed one. The
        // sibling and child links built by modify pass "FrmPartPrinciple.modify".
        if (!Utils.isEmpty(resultUrl)) {
            form.current().setValue("resultUrl", resultUrl);
        }

        //上级对应的类别代码
        String parent = getRequest().getParameter("Parent_");
        // "1000" is treated as the root parent, the same value written at 277. A top-level
        // category's "add sibling" link therefore lands in the plain top-level form.
        if (!Utils.isEmpty(parent) && !parent.equals("1000")) {
            // This lookup is not followed by elseThrow. Only a result that is OK and has a row
            // sets Parent_ and adds the class fields. Otherwise this branch adds neither.
            DataSet dataOut = SpringBean.get(SvrPartPrinciple.class)
                    .search(header, DataRow.of("Code_", parent));
            // The result is used only when it is OK and holds at least one row.
            if (dataOut.isOk() && !dataOut.eof()) {
                form.current().setValue("Parent_", parent);
                DataRow row1 = dataOut.current();
                String class1 = row1.getString("Class1_");
                String class2 = row1.getString("Class2_");
                String class3 = row1.getString("Class3_");
                /**
                 *  上级路径显示给前端
                 */
                String parentName = List.of(class1, class2, class3, row1.getString("Name_")).stream()
                        .filter(Objects::nonNull).filter(s -> !s.trim().isEmpty()).collect(Collectors.joining(","));
                // ParentName is the same comma join as ClassName in execute, with the parent's
                // Name_ added at the end. It shows the user the full path under which the category
                // will be created.
                form.current().setValue("ParentName", parentName);

                form.current().setValue("Class1_", class1);
                form.current().setValue("Class2_", class2);
                form.current().setValue("Class3_", class3);

                // The parent level goes to the service as ParentLevel, and the int copy below
                // drives which class inputs are locked.
                form.current().setValue("ParentLevel", row1.getString("Level_"));
                // Worked cases: parent level 0 gives an editable Class1_ and hides the other two.
                // Level 1 locks Class1_, shows and focuses Class2_, and hides Class3_. Level 2
                // locks the first two and focuses Class3_. Level 3 locks all three.
                int level = row1.getInt("Level_");

                /**
                 *  控制显示与隐藏
                 */
                new StringField(form, Lang.as("大类"), "Class1_")
                        .setReadonly(level > 0).setShowStar(true);
                // Hidden below level 1 and focused at exactly level 1, so the first level still
                // open gets the cursor.
                new StringField(form, Lang.as("中类"), "Class2_")
                        .setReadonly(level > 1).setHidden(level < 1).setShowStar(true).setAutofocus(level == 1);
                new StringField(form, Lang.as("小类"), "Class3_")
                        .setReadonly(level > 2).setHidden(level < 2).setShowStar(true).setAutofocus(level == 2);
            }
        } else {
            // With no usable parent, the new category is a top-level one under root 1000, and only
            // the top class is asked for.
            form.current().setValue("Parent_", 1000);
            new StringField(form, Lang.as("大类"), "Class1_").setShowStar(true).setAutofocus(true);
        }

        //上级类别
        new StringField(form, Lang.as("上级类别"), "Parent_").setHidden(true);
        new StringField(form, Lang.as("描述"), "CodeDesc_");
        new StringField(form, Lang.as("单位"), "Unit_");
        new StringField(form, Lang.as("包装单位"), "Unit1_");
        new StringField(form, Lang.as("包装量"), "Rate1_");

        //品牌
        new StringField(form, Lang.as("品牌"), "Brand_").setDialog(DialogConfig.showBrandDialog());
        //仓别
        new StringField(form, Lang.as("默认仓别"), "CWCode_").setDialog(DialogConfig.showPartStockDialog());
        //商品来源
        OptionField partSource = new OptionField(form, Lang.as("商品来源"), "PartSource_");
        // The source choices are every value of PartinfoEntity.PartSourceEnum. The same list is
        // used on the detail page.
        partSource.copyValues(PartinfoEntity.PartSourceEnum.values());

        // 读取所有字段内容
        form.readAll();

        // 提交代码
        String submit = getRequest().getParameter("opera");
        // The first GET only draws the form. A request that carries the "opera" parameter is
        // treated as a submit.
        if (submit != null) {
            var headIn = new DataRow();
            headIn.copyValues(form.current());
            // A failing append is handed to elseThrow with the page, so the redirect below is
            // reached only with a result.
            DataSet dataOut = SpringBean.get(SvrPartPrinciple.class)
                    .append(this, headIn).elseThrow(jspPage);
            // The success text goes into the detail buffer, because that page reads and clears msg
            // there after the redirect.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartPrinciple.modify")) {
                buff.setValue("msg", Lang.as("新增成功！"));
                var url = new UrlRecord();
                url.setSite("FrmPartPrinciple.modify");
                // The redirect uses the Code_ returned by the service for the new category, not a
                // value from the form.
                url.putParam("code", dataOut.head().getString("Code_"));
                return new RedirectPage(this, url.getUrl());
            }
        }
        return jspPage;
    }

    /**
     * Shows one category's head fields and its rule-line grid, and offers links for each allowed
     * action. Whether lines can be edited or deleted, and which links appear, depends on Lock_,
     * Used_, Name_, Class3_, existsName, existsChild and CodeLen_ from the download.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartPrinciple", Lang.as("商品类别及编码原则"));
        header.setPageTitle(Lang.as("内容"));

        // 提示文本
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改编码原则，编码原则生成过商品后将会自动锁定，如果编码来自于上级，上级也将会锁定。"));
        // This is the shared detail buffer. Keeping code here is what lets the later ajax and
        // redirect actions work without a code parameter.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartPrinciple.modify")) {

            //获取上级传入的code代码
            String code = jspPage.getValue(buff, "code");
            // A blank code stops the page before any download, and a pending msg is left in the
            // buffer.
            if ("".equals(code)) {
                jspPage.setMessage(Lang.as("类别代码为空，请重新进入该页面！"));
                return jspPage;
            }

            // section2 holds the side links (stop or enable, and the rule-adding actions) that are
            // filled in further down.
            UISheetUrl section2 = new UISheetUrl(toolbar);

            // 编码原则内容
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setSearchTitle(Lang.as("编码原则"));
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            // The download returns the category as head plus its rule lines as records. A failure
            // is passed to elseThrow with the page.
            DataSet dataOut = SpringBean.get(SvrPartPrinciple.class)
                    .download(this, DataRow.of("Code_", code)).elseThrow(jspPage);

            // Only the class field that matches the category's level is editable. For example,
            // Level_ 2 unlocks Class2_ and locks the other two. Any level outside 1 to 3 locks all
            // three.
            int level = dataOut.head().getInt("Level_");

            /**
             *  基本信息
             */
            new StringField(search, Lang.as("类别代码"), "Code_").setReadonly(true);

            new StringField(search, Lang.as("大类"), "Class1_").setReadonly(level != 1);
            new StringField(search, Lang.as("中类"), "Class2_").setReadonly(level != 2);
            new StringField(search, Lang.as("小类"), "Class3_").setReadonly(level != 3);

            new StringField(search, Lang.as("类别自编码"), "CustomCode_").setReadonly(true);
            new StringField(search, Lang.as("类别名称"), "Name_").setReadonly(true);

            new StringField(search, Lang.as("备注"), "CodeDesc_");

            new StringField(search, Lang.as("编码规则"), "Rule_").setReadonly(true);
            new StringField(search, Lang.as("单位"), "Unit_");
            new StringField(search, Lang.as("包装单位"), "Unit1_");
            new StringField(search, Lang.as("包装量"), "Rate1_");
            //品牌
            new StringField(search, Lang.as("品牌"), "Brand_").setDialog(DialogConfig.showBrandDialog());
            //仓别
            new StringField(search, Lang.as("默认仓别"), "CWCode_").setDialog(DialogConfig.showPartStockDialog());
            //商品来源
            OptionField partSource = new OptionField(search, Lang.as("商品来源"), "PartSource_");
            partSource.copyValues(PartinfoEntity.PartSourceEnum.values());
            new StringField(search, Lang.as("编码长度"), "CodeLen_").setReadonly(true);
            new StringField(search, Lang.as("流水长度"), "FlowLen_").setReadonly(true);

            new BooleanField(search, Lang.as("系统内置"), "System_").setReadonly(true);
            new BooleanField(search, Lang.as("锁定编码"), "Lock_").setReadonly(true).
                    setMark(Lang.as("编码原则生成过商品后将会自动锁定，如果编码来自于上级，上级也将会锁定。"));

            new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);

            // This button is not a submit button. Its click calls the client saveTran function
            // with the saveData route, which makes the save an ajax call.
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmPartPrinciple.saveData', this)");

            // The head is shown in the form and also copied into the form buffer's record, so the
            // buffer holds the downloaded head values.
            search.setRecord(dataOut.head());

            search.getBuffer().getRecord().copyValues(dataOut.head());

            // Lock_ decides whether rule lines can be changed: it controls the grid's editable
            // columns, the delete column and the side links that add lines.
            boolean lockPriciple = dataOut.head().getBoolean("Lock_");

            UIFooter footer = jspPage.getFooter();

            UrlRecord principleUrl = new UrlRecord();
            principleUrl.setName(Lang.as("物料编码作业"));
            UIUrl importPrinciple = null;

            // A code longer than 18 characters turns the "物料编码作业" link into a client warning. For
            // example, CodeLen_ 20 shows the warning and 18 lets the normal link through.
            if (dataOut.head().getInt("CodeLen_") > 18) {
                principleUrl.setSite(String.format("javascript:showWarnMessage('%s')", Lang.as("商品编码超过18位，请进行调整，调整后再继续作业")));
            } else {
                // With no rule lines of its own, the category can still create parts when
                // getPartPrinciple returns rules for its code. In that case the import link is
                // also prepared.
                if (dataOut.size() == 0) {
                    DataSet partPrinciple = SpringBean.get(SvrPartPrinciple.class)
                            .getPartPrinciple(this, DataRow.of("Code_", code));
                    if (partPrinciple.size() > 0) {
                        principleUrl.setSite("FrmPrincipleCreatePart.createPart")
                                .putParam("code", code)
                                .putParam("isBuff", "false");
                        principleUrl.putParam("resultUrl", "FrmPartPrinciple.modify");
                        importPrinciple = new UIUrl();
                        importPrinciple.setText(Lang.as("导入上级编码规则"))
                                .setSite("FrmPartPrinciple.copyPrinciple").putParam("code", code);
                    } else {
                        principleUrl.setSite(String.format("javascript:showWarnMessage('%s')", Lang.as("没有编码规则，请先完善编码规则")));
                    }
                } else {
                    // With its own lines present, the link goes directly to part creation and
                    // returns to this page.
                    principleUrl.setSite("FrmPrincipleCreatePart.createPart")
                            .putParam("code", code)
                            .putParam("isBuff", "false");
                    principleUrl.putParam("resultUrl", "FrmPartPrinciple.modify");
                }
            }
            // The part-creation button is added only for a category that has a name, even though
            // the link is built in every case above.
            if (!Utils.isEmpty(dataOut.head().getString("Name_"))) {
                footer.addButton(Lang.as("物料编码作业"), principleUrl.getUrl());
            }
            // The link offers the opposite of the current state. Its used parameter is the enum
            // name, which updatePrincipleUsed turns back into the enum with valueOf.
            UsedEnum used = dataOut.head().getEnum("Used_", UsedEnum.class);
            if (used != UsedEnum.已停用) {
                section2.addUrl().setName(Lang.as("停用"))
                        .setSite("FrmPartPrinciple.updatePrincipleUsed")
                        .putParam("code", code)
                        .putParam("used", UsedEnum.已停用.name())
                        .setHintMsg(Lang.as("是否确定停用当前编码原则！"));
            } else {
                section2.addUrl().setName(Lang.as("启用"))
                        .setSite("FrmPartPrinciple.updatePrincipleUsed")
                        .putParam("code", code)
                        .putParam("used", UsedEnum.使用中.name())
                        .setHintMsg(Lang.as("是否确定启用当前编码原则！"));
            }
            // Rule lines can be added only while the principle is unlocked. Separator and category
            // links post straight to appendBody, and flow-number and spec links open the hidden
            // dialogs built below.
            if (!lockPriciple) {
                //左侧按钮
                String customCode = dataOut.head().getString("CustomCode_");
                // A category line uses the custom code as its spec code and that code's length as
                // its size. For example, CustomCode_ "AB" posts specSize 2.
                section2.addUrl().setName(Lang.as("添加类别")).setSite("FrmPartPrinciple.appendBody")
                        .putParam("code", code).putParam("specCode", customCode)
                        .putParam("Type_", Codeprincipleb.PrincipleType.类别.ordinal() + "")
                        .putParam("specName", dataOut.head().getString("Name_"))
                        .putParam("specSize", customCode.length() + "");
                // A separator line is fixed to "-" with size 1. appendBody applies the same values
                // when specCode comes in empty.
                section2.addUrl().setName(Lang.as("添加分隔符")).setSite("FrmPartPrinciple.appendBody")
                        .putParam("code", code)
                        .putParam("Type_", Codeprincipleb.PrincipleType.分隔符.ordinal() + "")
                        .putParam("specCode", "-")
                        .putParam("specName", Codeprincipleb.PrincipleType.分隔符.name())
                        .putParam("specSize", "1");
                //添加流水号
                section2.addUrl().setName(Lang.as("添加流水号")).setSite("javascript:appendCode('appendFlowLen')");
                section2.addUrl().setName(Lang.as("添加规格")).setSite("javascript:appendCode('append')");
                //修改名称
                if (dataOut.head().hasValue("Name_")) {
                    // Renaming is offered only when the category already has a name. The dialog is
                    // filled with the current name and custom code.
                    section2.addUrl().setName(Lang.as("修改名称")).setSite(String.format("javascript:appendCode('modifyName','%s')", Lang.as("修改类别名称")));
                }
            }
            // A sibling is a new category under this record's own Parent_, so the add form opens
            // at the parent's level.
            UrlRecord sameUrl = new UrlRecord();
            sameUrl.setName(Lang.as("添加同级"))
                    .setSite("FrmPartPrinciple.append")
                    .putParam("Parent_", dataOut.head().getString("Parent_"))
                    .putParam("resultUrl", "FrmPartPrinciple.modify");
            footer.addButton(Lang.as("添加同级"), sameUrl.getUrl());


            // Children can be added only below the third level, that is while Class3_ is empty,
            // and only when existsName is false.
            if (Utils.isEmpty(dataOut.head().getString("Class3_")) && !dataOut.head().getBoolean("existsName")) {
                UrlRecord url = new UrlRecord();
                url.setName(Lang.as("添加下级"))
                        .setSite("FrmPartPrinciple.append")
                        .putParam("Parent_", code)
                        .putParam("resultUrl", "FrmPartPrinciple.modify");
                footer.addButton(Lang.as("添加下级"), url.getUrl());
            }
            // Written out, "添加名称" is shown when there are no children, or when Name_ has a value,
            // or when existsName is true. For example, with a child, no name and existsName false,
            // the button is hidden.
            if (!(dataOut.head().getBoolean("existsChild") &&
                    !dataOut.head().hasValue("Name_") &&
                    !dataOut.head().getBoolean("existsName"))) {
                footer.addButton(Lang.as("添加名称"), String.format("javascript:appendCode('appendName','%s')", Lang.as("添加名称")));
            }
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/base/code/FrmPartPrinciple-2.js");

            // 执行js代码
            jspPage.addScriptCode((html) -> {
                // initTran receives the auto-save interval in seconds from the user's TranAutoSave
                // option.
                html.println("page_main();");
                html.println("trPosition();");
                html.println("initTran('%s');", new Object[]{TranAutoSave.getSecond(this)});
            });
            // 添加弹框内容
            jspPage.appendContent((html) -> {
                /**
                 *  用于添加规格code以及name
                 */
                html.println("<div id='append' style='display: none;' class='htmlContent'>");
                // This dialog posts Type_, specCode, specName and specSize to appendBody. The
                // select's option values are fixed numbers, and appendBody checks them against the
                // PrincipleType ordinals.
                html.println("<form method='post' action='FrmPartPrinciple.appendBody'>");
                html.println("<div>%s<select id='Type_' name='Type_'>", Lang.as("类　　型："));
                html.println("             <option value='0'>%s</option>", Lang.as("规格"));
                html.println("             <option value='4'>%s</option>", Lang.as("特殊规格"));
                html.println("          </select>");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<input type='hidden' id='specCode' name='specCode'>%s", Lang.as("规格名称："));
                html.println("<input type='text' id='specName' name='specName' readonly='readonly' style='width: 10.5em'>");
                html.println("<span>");
                // The picker fills the hidden specCode, the read-only specName and the hidden
                // specSize, so the user cannot type a spec directly.
                html.println("<a href=\"javascript:showSpecCodeDialog('specCode,specName,specSize');\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("<input type='hidden' id='specSize' name='specSize'>");
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<button name='append'>%s</button></div>", Lang.as("添加"));
                html.println("</form>");
                // The flow-number dialog after this posts only the flow-number ordinal and a typed
                // length, and appendBody fills in the code and name. In the rename dialog, the
                // current values are escaped with htmlAttr before being placed into attributes.
                // Its button passes the save button's id to the client modifyName function instead
                // of submitting a form.
                html.println("</div>");

                /**
                 *  添加流水号弹框
                 */
                html.println("""
                        <div id="appendFlowLen" style="display: none;" class='htmlContent'>
                            <form method="post" action="FrmPartPrinciple.appendBody">
                                <div style="margin: 0.5em;margin-right: 6.5rem;">%s：%s</div>
                                <div style="margin: 0.5em;">
                                    <input type="hidden" id="Type_" name="Type_" value="%s">
                                    %s：<input type="number" id="specSize" name="specSize">
                                </div>
                                <div style="margin: 1.5em;">
                                    <button name="append">%s</button>
                                </div>
                            </form>
                        </div>
                        """, Lang.as("类型"), Lang.as("流水号"), Codeprincipleb.PrincipleType.流水号.ordinal(), Lang.as("长度"), Lang.as("添加"));


                //修改名称组件

                html.println("""
                        <div id="modifyName" style="display: none;" class='htmlContent'>
                            <div style="margin: 0.5em;">
                                %s：<input type="text" id="name" name="name" value="%s">
                            </div>
                            <div style="margin: 0.5em;">
                                %s：<input type="text" id="customCode" name="customCode" value="%s">
                            </div>
                            <div style="margin: 1.5em;">
                                <button name="append" onclick="modifyName('%s')">%s</button>
                            </div>
                        </div>
                        """, Lang.as("类别名称"), htmlAttr(dataOut.head().getString("Name_")), Lang.as("类别自编码"),
                        htmlAttr(dataOut.head().getString("CustomCode_")), bt0.getId(), Lang.as("修改"));

                //----------------------添加名称组件---------------------
                html.println("""
                        <div id="appendName" style="display: none;" class='htmlContent'>
                            <form method="post" action="FrmPartPrinciple.appendName">
                                <div style="margin: 0.5em;">
                                    <input type="hidden" id="Code_" name="Code_" value="%s">
                                    %s：<input type="text" id="name" name="name">
                                </div>
                                <div style="margin: 0.5em;">
                                    %s：<input type="text" id="customCode" name="customCode">
                                </div>
                                <div style="margin: 1.5em;">
                                    <button name="append">%s</button>
                                </div>
                            </form>
                        </div>
                        """, htmlAttr(dataOut.head().getString("Code_")), Lang.as("类别名称"), Lang.as("类别自编码"), Lang.as("添加"));
            });

            // Plugins are loaded once. On phone each plugin is called twice: first with isPhone
            // false when the columns are created, then with true after the phone lines are laid
            // out.
            List<Plugin_FrmPartPrinciple> pluginsList = PluginFactory.getPlugins(this, Plugin_FrmPartPrinciple.class);
            // 添加DataGrid
            if (dataOut.size() > 0) {
                // The grid sits inside a form posting to deleteBody, so the client deleteBody call
                // can send the selected line numbers as "it" values.
                UIForm acform = new UIForm(jspPage.getDocument().getContent());
                acform.setId("deleteBody");
                acform.setAction("FrmPartPrinciple.deleteBody");
                DataGrid grid = new DataGrid(acform);
                grid.setDataSet(dataOut);
                // A page size of 10000 keeps all of a category's lines on one page, so the client
                // save sees every row.
                grid.getPages().setPageSize(10000);
                //显示序号
                AbstractField it = new StringField(grid, Lang.as("序"), "It_", 2).setShortName("");
                // The raw Type_ column carries the numeric type for client use. The next column
                // renders its label.
                new StringField(grid, "", "Type_");
                StringField col1 = new StringField(grid, Lang.as("类型"), "specType", 4);
                col1.createText((record, html) -> {
                    // Known types print their localized label. Any other value falls to the
                    // default case, which prints the raw number.
                    Codeprincipleb.PrincipleType type = record.getEnum("Type_", Codeprincipleb.PrincipleType.class);
                    switch (type) {
                        case 类别:
                            html.println(Lang.as("类别"));
                            break;
                        case 规格:
                            html.println(Lang.as("规格"));
                            break;
                        case 流水号:
                            html.println(Lang.as("流水号"));
                            break;
                        case 分隔符:
                            html.println(Lang.as("分隔符"));
                            break;
                        case 特殊规格:
                            html.println(Lang.as("特殊规格"));
                            break;
                        default:
                            html.println(record.getInt("Type_") + "");
                            break;
                    }
                });
                StringField col2 = new StringField(grid, Lang.as("规格类码"), "SpecCode_", 6);
                StringField col3 = new StringField(grid, Lang.as("规格名称"), "SpecName_", 6);
                StringField col4 = new StringField(grid, Lang.as("长度"), "Size_", 4);
                DoubleField col5 = new DoubleField(grid, Lang.as("规格次序"), "SpecNameIt_", 4);
                // Spec order and the three flag columns are editable only while the principle is
                // unlocked. saveData copies SpecNameIt_ and the flag fields from the posted rows.
                col5.setReadonly(lockPriciple);
                BooleanField col6 = new BooleanField(grid, Lang.as("生成物料码"), "IsPartCode_", 5);
                col6.setReadonly(lockPriciple);
                BooleanField col7 = new BooleanField(grid, Lang.as("纳入品名"), "IsDescName_", 5);
                col7.setReadonly(lockPriciple);
                BooleanField col8 = new BooleanField(grid, Lang.as("纳入规格"), "IsSpecName_", 5);
                col8.setReadonly(lockPriciple);

                // Plugins get the lock flag so the columns they add can follow the same editing
                // rule as the built-in ones.
                pluginsList.forEach(plugin -> plugin.modify_attachGrid(grid, lockPriciple, false));

                // fdDelete stays null when the principle is locked. That null is what the phone
                // layout below receives in its first line.
                OperaField fdDelete = null;
                if (!lockPriciple) {
                    fdDelete = new OperaField(grid);
                    fdDelete.setWidth(3);
                    fdDelete.setField("fdDelete");
                    fdDelete.setValue(Lang.as("删除"));
                    fdDelete.setShortName("");
                    fdDelete.createUrl((record, url) -> {
                        // The client deleteBody call receives the route and this row's It_ number.
                        url.setSite(String.format("javascript:deleteBody('FrmPartPrinciple.deleteBody',%s)", record.getInt("It_")));
                    });
                }

                // On phone, the columns are regrouped into several lines per record, with table
                // layout for the pairs.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col3, fdDelete);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                    grid.addLine().addItem(col6).setTable(true);

                    pluginsList.forEach(plugin -> plugin.modify_attachGrid(grid, lockPriciple, true));
                }
            } else if (importPrinciple != null && !lockPriciple) {
                UIDiv uiObj = new UIDiv(jspPage.getContent());
                uiObj.setCssStyle("display: flex;justify-content: center;align-items: center;padding: 1rem;");
                importPrinciple.setOwner(uiObj);
            }

            //提示信息
            String msg = jspPage.getValue(buff, "msg");
            // Messages left by the redirecting actions are shown here once, then blanked in the
            // buffer.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                //缓存清空
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * ajax 保存函数
     */
    public String saveData() throws IOException {
        // Handles the detail page's ajax save. The client posts the grid and head as a JSON
        // DataSet. The current category is downloaded again, the posted edits are applied onto it
        // by line number, and the whole set goes to modify. A ResultMessage is printed instead of
        // returning a page.
        ResultMessage rm = new ResultMessage();
        // The "data" parameter holds the DataSet JSON built by the client saveTran call.
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartPrinciple.modify")) {
            // The code comes only from the buffer, which the detail page fills, not from the
            // request.
            String code = buff.getString("code");
            if ("".equals(code)) {
                rm.setMessage(Lang.as("类别代码不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
            /**
             *  需要根据相关行的数据请求相同行的记录
             */
            DataSet dataOut = SpringBean.get(SvrPartPrinciple.class).download(this, DataRow.of("Code_", code));
            // Download failures are reported in the printed message, with no redirect, because
            // this is an ajax response.
            if (dataOut.isFail()) {
                rm.setMessage(dataOut.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            // Head edits such as remark, unit, brand and rename values replace the downloaded
            // head's values before the lines are processed.
            dataOut.head().copyValues(dataSet.head());
            FieldDefs defs = new FieldDefs();
            // Only these fields are copied from a posted line. Other fields keep their downloaded
            // values, and SpecNameIt_ is set separately below.
            for (String fieldCode : Arrays.asList("SpecCode_", "SpecName_", "IsPartCode_", "IsDescName_", "DescSpecIt_", "IsSpecName_", "Size_")) {
                defs.add(fieldCode);
            }
            dataSet.first();
            while (dataSet.fetch()) {
                // locate moves dataOut's cursor to the line with the same It_, so the copy and
                // setValue below write into that line. An unknown number stops the whole save with
                // no change sent.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                // Spec order is written as an int read from the posted row.
                dataOut.setValue("SpecNameIt_", dataSet.getInt("SpecNameIt_"));
            }

            // The service receives the downloaded set with the edits applied, including lines that
            // were not posted.
            DataSet modifyDo = SpringBean.get(SvrPartPrinciple.class).modify(this, dataOut);
            if (modifyDo.isOk()) {
                // Clearing the buffer and then putting back only the code drops any other entries
                // in that buffer. The later actions can still find the category.
                buff.clear();
                buff.setValue("code", code);
                rm.setResult(true);
                rm.setData("reload");
                //规格不纳入物料码且没有流水号时，提示添加流水号
                boolean isNotPartCode = dataOut.records().stream().filter(r -> r.getInt("Type_") == Codeprincipleb.PrincipleType.规格.ordinal() &&
                        !r.getBoolean("IsPartCode_")).count() > 0;
                // The warning is added when a spec line does not feed the part code and no
                // flow-number line exists. For example, one spec line with IsPartCode_ false and
                // no flow line gives the longer message. Adding any flow-number line restores the
                // plain success text.
                if (!isNotPartCode || dataOut.locate("Type_", Codeprincipleb.PrincipleType.流水号.ordinal())) {
                    rm.setMessage(Lang.as("保存成功！"));
                } else {
                    rm.setMessage(Lang.as("保存成功！【规格】码存在取消【生成物料码】选项，请添加流水号以保证编码唯一"));
                }
            } else {
                rm.setMessage(modifyDo.message());
            }
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * Imports rules into a category that has none: the rows from getPartPrinciple are appended to
     * the downloaded set under this company and code, and the set is saved through modify. The
     * outcome goes into the detail buffer as msg.
     */
    public IPage copyPrinciple() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartPrinciple.modify")) {
            // Unlike the other detail actions, this one takes the code from the request parameter
            // built by the import link.
            String code = getRequest().getParameter("code");
            if (Utils.isEmpty(code)) {
                buff.setValue("msg", Lang.as("缓存出错，找不到类别代码！"));
                // Every exit redirects to the detail page with the code in the URL, even when the
                // code is blank.
                return new RedirectPage(this, String.format("FrmPartPrinciple.modify?code=%s", code));
            }
            DataSet dataOut = SpringBean.get(SvrPartPrinciple.class).download(this, DataRow.of("Code_", code));
            if (dataOut.isFail()) {
                buff.setValue("msg", dataOut.message());
                return new RedirectPage(this, String.format("FrmPartPrinciple.modify?code=%s", code));
            }
            dataOut.head().copyValues(dataOut.head());
            // The source rows come from the same getPartPrinciple call that modify used to decide
            // whether to offer this import.
            DataSet principleDs = SpringBean.get(SvrPartPrinciple.class).getPartPrinciple(this, DataRow.of("Code_", code));
            dataOut.first();
            principleDs.first();
            while (principleDs.fetch()) {
                // Only these rule fields are copied. It_ keeps the source numbering and is not
                // renumbered here.
                dataOut.append().copyRecord(principleDs.current(),new String[]{"It_","SpecCode_","SpecName_","Type_","Size_","SpecNameIt_","IsPartCode_","IsSpecName_","IsDescName_"});
                dataOut.setValue("CorpNo_", getCorpNo());
                dataOut.setValue("Code_", code);

            }
            // The appended rows are saved together with the downloaded head through modify.
            DataSet modifyDo = SpringBean.get(SvrPartPrinciple.class).modify(this, dataOut);
            if (modifyDo.isFail()) {
                buff.setValue("msg", modifyDo.message());
            } else {
                buff.setValue("msg", Lang.as("导入成功！"));
            }
            return new RedirectPage(this, String.format("FrmPartPrinciple.modify?code=%s", code));
        }
    }

    /**
     * Adds one rule line to the current category: the category is downloaded, a line is built from
     * the posted type and spec, all lines are renumbered, and the set is saved through modify. The
     * result is reported with the buffer message and a redirect.
     */
    public IPage appendBody() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartPrinciple.modify")) {
            //获取上级传入的code代码
            String code = jspPage.getValue(buff, "code");
            // A blank code in the detail buffer stops the action before any download.
            DataValidateException.stopRun(Lang.as("缓存出错，找不到类别代码！"), "".equals(code));

            DataSet dataOut = SpringBean.get(SvrPartPrinciple.class).download(this, DataRow.of("Code_", code));
            if (dataOut.isFail()) {
                buff.setValue("msg", dataOut.message());
                return new RedirectPage(this, String.format("FrmPartPrinciple.modify?code=%s", code));
            }

            // A locked principle takes no new lines. The check repeats on the server what modify
            // already enforces by hiding the links.
            if (dataOut.head().getBoolean("Lock_")) {
                buff.setValue("msg", Lang.as("编码原则已锁定不允许增加规则，请确认！"));
                return new RedirectPage(this, String.format("FrmPartPrinciple.modify?code=%s", code));
            }

            //获取传入的类型以及规格名称等进行添加记录
            int type = Utils.strToIntDef(getRequest().getParameter("Type_"), -1);
            // A missing or non-numeric size becomes 0, and a missing or non-numeric type becomes
            // -1 in the int above. Such a type falls through to the generic branch.
            int specSize = Utils.strToIntDef(getRequest().getParameter("specSize"), 0);
            String specCode = getRequest().getParameter("specCode");
            String specName = getRequest().getParameter("specName");
            // ds is the downloaded set itself, so the new line is appended after the existing
            // ones.
            DataSet ds = dataOut;
            ds.append();
            ds.setValue("CorpNo_", getCorpNo());
            ds.setValue("Code_", code);

            // A separator with no spec code gets "-", the enum name, and a size of 1 that
            // overrides any posted size.
            if (type == Codeprincipleb.PrincipleType.分隔符.ordinal() && Utils.isEmpty(specCode)) {
                ds.setValue("SpecCode_", "-");
                ds.setValue("SpecName_", Codeprincipleb.PrincipleType.分隔符.name());
                specSize = 1;
            } else if (type == Codeprincipleb.PrincipleType.流水号.ordinal() && Utils.isEmpty(specCode)) {
                // A flow-number line gets an empty spec code and the enum name, and keeps the
                // length the user typed in the dialog.
                ds.setValue("SpecCode_", "");
                ds.setValue("SpecName_", Codeprincipleb.PrincipleType.流水号.name());
            } else {
                // Category lines and picked specs keep the posted code and name as they are.
                ds.setValue("SpecCode_", specCode);
                ds.setValue("SpecName_", specName);
            }

            // Type_ stores the posted text as it is. The two flags below read it back as an int.
            ds.setValue("Type_", getRequest().getParameter("Type_"));
            ds.setValue("Size_", specSize);
            // New lines start with spec order 99 until it is changed in the grid.
            ds.setValue("SpecNameIt_", 99);
            // Every new line starts out feeding the part code. Type 0 also feeds the spec name and
            // type 1 the description name. For example, a type-4 line feeds neither.
            ds.setValue("IsPartCode_", true);
            ds.setValue("IsSpecName_", ds.getInt("Type_") == 0);
            ds.setValue("IsDescName_", ds.getInt("Type_") == 1);

            // 复制记录并重新编排序号
            DataSet dataSet = new DataSet();
            // ds is copied record by record into a fresh set, and each copy's It_ is set from
            // ds.recNo(). The line numbers are rebuilt by position, the new line included.
            while (ds.fetch()) {
                dataSet.append();
                dataSet.copyRecord(ds.current());
                dataSet.setValue("It_", ds.recNo());
            }
            // The head is copied as well, because modify receives the new set, not ds.
            dataSet.head().copyValues(ds.head());
            DataSet modifyDo = SpringBean.get(SvrPartPrinciple.class).modify(this, dataSet);
            if (modifyDo.isFail())
                buff.setValue("msg", modifyDo.message());
            else
                buff.setValue("msg", Lang.as("添加成功！"));
            // Success or failure, the browser returns to the detail page, which shows the buffer
            // message.
            return new RedirectPage(this, String.format("FrmPartPrinciple.modify?code=%s", code));
        }
    }

    /**
     * Handles the appendName dialog, which posts the new name and custom code. The downloaded head
     * is reused as the input of SvrPartPrinciple.append, which creates a named category. The
     * browser is then redirected to the new code's detail page.
     */
    public IPage appendName() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartPrinciple.modify")) {
            // The category code comes from the detail buffer. The dialog also posts Code_, but
            // that field is not read here.
            String code = jspPage.getValue(buff, "code");
            if (Utils.isEmpty(code)) {
                buff.setValue("msg", Lang.as("缓存出错，找不到类别代码！"));
                return new RedirectPage(this, String.format("FrmPartPrinciple.modify?code=%s", code));
            }
            // The name is read through the buffer helper, while the custom code below is read
            // straight from the request.
            String name = jspPage.getValue(buff, "name");
            if (Utils.isEmpty(name)) {
                buff.setValue("msg", Lang.as("名称不允许为空"));
                return new RedirectPage(this, String.format("FrmPartPrinciple.modify?code=%s", code));
            }
            DataSet dataOut = SpringBean.get(SvrPartPrinciple.class).download(this, DataRow.of("Code_", code));
            if (dataOut.isFail()) {
                buff.setValue("msg", dataOut.message());
                return new RedirectPage(this, String.format("FrmPartPrinciple.modify?code=%s", code));
            }

            String customCode = getRequest().getParameter("customCode");
            // headIn is the downloaded head itself, changed in place, not a copy.
            DataRow headIn = dataOut.head();
            // When the current category has no name, the new named record becomes its child. When
            // it already has one, the current Parent_ is kept, so the new record sits beside it.
            if (!dataOut.head().hasValue("Name_")) {
                headIn.setValue("Parent_", headIn.getString("Code_"));
            }
            headIn.setValue("Name_", name);
            headIn.setValue("CustomCode_", customCode);
            // ParentLevel is one less than the current level. For example, Level_ 2 sends
            // ParentLevel 1.
            headIn.setValue("ParentLevel", headIn.getInt("Level_") - 1);
            headIn.setValue("System_", false);

            // System_ is cleared above, so the new record is not marked as built in, even when the
            // head it copies was.
            DataSet appendDs = SpringBean.get(SvrPartPrinciple.class).append(this, headIn);
            if (appendDs.isFail()) {
                buff.setValue("msg", appendDs.message());
                return new RedirectPage(this, String.format("FrmPartPrinciple.modify?code=%s", code));
            }
            buff.setValue("msg", Lang.as("新增成功！"));
            UrlRecord url = new UrlRecord();
            url.setSite("FrmPartPrinciple.modify");
            // The redirect opens the new record's detail page, using the code returned by append.
            url.putParam("code", appendDs.head().getString("Code_"));
            return new RedirectPage(this, url.getUrl());
        }
    }

    /**
     * 删除规则
     */
    public IPage deleteBody() throws IOException {
        // The dialog page object is used only to read the code through the buffer helper.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartPrinciple.modify")) {
            // The code comes only from the detail buffer. No blank check runs before the download.
            String code = jspPage.getValue(buff, "code");
            DataSet dataOut = SpringBean.get(SvrPartPrinciple.class).download(this, DataRow.of("Code_", code));
            if (dataOut.isFail()) {
                buff.setValue("msg", dataOut.message());
                return new RedirectPage(this, String.format("FrmPartPrinciple.modify?code=%s", code));
            }

            // Locked principles refuse deletion with a redirect. The other outcomes print an ajax
            // ResultMessage.
            if (dataOut.head().getBoolean("Lock_")) {
                buff.setValue("msg", Lang.as("编码原则已锁定不允许删除规则，请确认！"));
                return new RedirectPage(this, String.format("FrmPartPrinciple.modify?code=%s", code));
            }
            // Each posted "it" value deletes the line with that number. Numbers with no match are
            // skipped, and no "it" values delete nothing.
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    //当存在
                    if (dataOut.locate("It_", it)) {
                        dataOut.delete();
                    }
                }
            }
            while (dataOut.fetch()) {
                dataOut.setValue("It_", dataOut.recNo());
            }
            ResultMessage rm = new ResultMessage();
            DataSet modifyDo = SpringBean.get(SvrPartPrinciple.class).modify(this, dataOut);
            if (modifyDo.isFail()) {
                rm.setMessage(modifyDo.message());
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("删除成功！"));
            }
            // "reload" is sent on failure as well as success, so the client reloads in both cases.
            rm.setData("reload");
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * 停用/启用编码类别
     */
    public IPage updatePrincipleUsed() {
        // Sets a category's Used_ state through updateUsed, then redirects to the detail page with
        // the outcome in the buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartPrinciple.modify")) {
            // The code comes from the buffer. The code parameter on the stop and enable links is
            // not read.
            String code = buff.getString("code");
            if (Utils.isEmpty(code)) {
                // With no code there is no detail page to return to, so the message goes on the
                // redirect to the list page.
                return new RedirectPage(this, "FrmPartPrinciple").put("msg", Lang.as("类别编码不允许为空！"));
            }
            String used = getRequest().getParameter("used");
            // A blank target state is reported before valueOf, which the line below uses to parse
            // the state. An unknown name there raises IllegalArgumentException.
            if (Utils.isEmpty(used)) {
                buff.setValue("msg", Lang.as("类别编码需要变更的状态为空，请确认！"));
                return new RedirectPage(this, "FrmPartPrinciple.modify");
            }
            DataSet dataOut = SpringBean.get(SvrPartPrinciple.class).updateUsed(this, code, UsedEnum.valueOf(used));
            if (dataOut.isFail()) {
                buff.setValue("msg", dataOut.message());
            } else {
                buff.setValue("msg", Lang.as("操作成功！"));
            }
            // The redirect carries no code and relies on the buffer to reopen the same category.
            return new RedirectPage(this, "FrmPartPrinciple.modify");
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Routes action calls by their function id through the base class's default dispatch.
        return super.callDefault(funcId);
    }

    /**
     * Escapes text before it is placed inside HTML attribute values. & is replaced first so the
     * entities added afterwards are not escaped twice. For example, a<b becomes a&lt;b. null is
     * returned unchanged.
     */
    private static String htmlAttr(String value) {
        // A null value is returned before any replace call.
        if (value == null)
            return null;
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Hook for plugins that add columns to the rule grid on the detail page. It receives the lock
     * state so any columns added can follow the same editing rule as the built-in ones. The
     * isPhone flag tells a first call, made while the columns are created, apart from the
     * phone-layout call made afterwards.
     */
    public interface Plugin_FrmPartPrinciple extends Plugin {
        void modify_attachGrid(DataGrid grid, boolean locked, boolean isPhone);
    }
}
