/*
 * Builds new part records from category coding schemes and, in an edit path, rewrites an existing
 * part. execute lists matching schemes, and each row links to createPart with the scheme's
 * category code. createPart renders a React view plus a part form. A submit there, or a call to
 * buildPartInfo, routes to modifyPart or appendPart. createPart_old drives a buffered flow
 * instead: spec choices pile up in a per-user MemoryBuffer named
 * "FrmPrincipleCreatePart.createPart", and updatePart rebuilds part code, long code, name and spec
 * from the cached scheme. Messages for execute travel through the buffer key "msg" under
 * "FrmPrincipleCreatePart", which execute shows once and then clears.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import com.sytenix.pdm.services.SvrPartPrinciple;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBRecord;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.Shopping;
import site.diteng.common.admin.other.mall.ShoppingConfig;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.PartPricipleSerialNumber;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIVersionReact;
import site.diteng.common.my.forms.ui.config.AuiConfig;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.ord.other.ShoppingRecord;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.services.TAppPartStock;

/**
 * Prototype scope makes Spring hand out a fresh instance on each lookup. That matters because the
 * fields below are per-instance accumulators that updatePart appends to.
 */
@Webform(module = "Pdm", name = "生成物料编码", group = MenuGroupEnum.选购菜单)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmPrincipleCreatePart extends CustomForm {
    /**
     * Long code, part code, name and spec text built up by updatePart. Each starts empty and is
     * only ever appended to or replaced within one instance.
     */
    private String longPartCode = "";
    private String partCode = "";
    private String desc = "";
    private String spec = "";
    /**
     * flowNo holds the number behind the last serial candidate tried in updatePart. appendPart
     * falls back to it when the request carries no FlowNo_. longFlowNo is passed to updateLastNo
     * as LongFlowNo_.
     */
    private int flowNo = 0;
    private int longFlowNo = 0;

    /**
     * Supplies the icon that createPart_old draws next to specs already chosen.
     */
    @Autowired
    private ImageConfig imageConfig;
    /**
     * Supplies the FrmMaterialCode view id that createPart mounts in its React container.
     */
    @Autowired
    private AuiConfig auiConfig;

    /**
     * Lists the coding schemes that match the search form, as cards on phones and as a grid
     * elsewhere. Each row carries a link that starts part creation for that category. Any message
     * left by other actions is shown once at the end.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // 购物车风格
        if (getShopRecord().isShop) {
            header.addLeftMenu(getShopRecord().url, Lang.as("返回上一级"));
        }
        header.setPageTitle(Lang.as("生成物料编码"));

        // 提示描述
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("根据商品类别以及规则进行生成商品"));

        // This buffer is keyed by user and form name, and it is the same one that createPart_old
        // and partInfoRecovery write "msg" into before redirecting here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPrincipleCreatePart")) {

            // Calls two page-script functions once the page loads; they are expected to exist in
            // the page's scripts.
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
            });

            // 搜索
            var search = new VuiForm(jspPage.getContent());
            // Binding the search form to the buffer lets its values survive between visits for the
            // same user.
            search.buffer(buff);
            search.action(this.getClass().getSimpleName());
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);

            var style = search.defaultStyle();
            // 关键字搜索
            search.addBlock(style.getSearchTextButton()
                    .field("SearchText_")
            );
            // 商品类别
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(style.getString(Lang.as("商品类别"), "partClass")
                            .dialog("showProductClassDialog", "", "true")
                            .placeholder(Lang.as("请点击选择大类"))
                            .readonly(true))
                    .display(display);

            // 其他搜索条件
            search.loadConfig(this);
            // readAll takes the field values from the request when the "submit" parameter is
            // present, using "search" as the action value.
            search.readAll(getRequest(), "submit", "search");

            // The service receives a copy of the search values plus createPart=true. The copy
            // leaves the form's own row unchanged.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            headIn.setValue("createPart", true);
            // 获取编码方案
            DataSet dataOut = SpringBean.get(SvrPartPrinciple.class)
                    .search(this, headIn)
                    .elseThrow(jspPage);

            // 注册字段
            dataOut.fields()
                    .add("ClassName")
                    .onGetText(cell -> {
                        DataRow row = cell.source();
                        return List.of(row.getString("Class1_"), row.getString("Class2_"), row.getString("Class3_"))
                                .stream()
                                .filter(Objects::nonNull)
                                .filter(s -> !s.trim().isEmpty())
                                .collect(Collectors.joining(","));
                    });
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                var chunkStyle = chunk.defaultStyle();
                // 序、名称、选择
                var block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getString(Lang.as("选择"), "Name_").hideTitle(true));
                // The URL lambda reads Code_ from dataOut's current row, so it relies on the chunk
                // positioning dataOut on each row as it renders. isBuff=false marks the link as a
                // fresh entry rather than a return into a buffered session.
                block1.slot2(chunkStyle.getOpera(() -> {
                    var url = new UrlRecord();
                    url.setSite("FrmPrincipleCreatePart.createPart");
                    url.putParam("code", dataOut.getString("Code_"))
                            .putParam("isBuff", "false");
                    return url.getUrl();
                }).text(Lang.as("选择")));

                // 类别代码：21
                var block2 = new VuiBlock2101(chunk);
                block2.slot1(chunkStyle.getRowString(Lang.as("类别代码"), "Code_"));

                // 编码规格：11
                var block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowString(Lang.as("编码规格"), "Rule_"));

                // 备注：11
                var block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowString(Lang.as("备注"), "CodeDesc_"));

                // 类别：11
                var block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle.getRowString(Lang.as("类别"), "ClassName"));
            } else {
                // The desktop grid shows the three class levels separately instead of the combined
                // ClassName used on phones.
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
                // Same target as the phone link: createPart with this row's Code_ and
                // isBuff=false.
                opera.setShortName("").setValue(Lang.as("选择")).createUrl((record, url) -> {
                    url.setSite("FrmPrincipleCreatePart.createPart");
                    url.putParam("code", record.getString("Code_"))
                            .putParam("isBuff", "false");
                });
            }

            // The message is shown and then blanked in the buffer, so a redirect message appears
            // on only one page load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    @Description("物料编码")
    public IPage createPart_old() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);

        // 页头
        UIHeader header = jspPage.getHeader();
        // 脚本加载
        jspPage.addScriptFile("js/FrmPartPrinciple.js");

        // Plugins add extra form fields here and adjust the generated part name in updatePart.
        List<Plugin_FrmPrincipleCreatePart_createPart> pluginsList = PluginFactory.getPlugins(this,
                Plugin_FrmPrincipleCreatePart_createPart.class);

        // buff holds this flow's state, buff2 backs the spec value search form, and buff3 is
        // execute's buffer, used only to leave a message before redirecting there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPrincipleCreatePart.createPart");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "FrmPrincipleCreatePart.searchSpec");
             MemoryBuffer buff3 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "FrmPrincipleCreatePart")) {
            // 接收类别代码
            String oldCode = buff.getString("code");
            String code = jspPage.getValue(buff, "code");
            if (!oldCode.equals(code)) {
                buff.clear();
                buff.setValue("code", code);
            }

            // Nothing can be built without a category code, so the page returns with only a
            // message.
            if ("".equals(code)) {
                jspPage.setMessage(Lang.as("类别代码为空，请重新进入该页面！"));
                return jspPage;
            }

            // 如果没有进入编码方案，清空物料档案
            if (!"true".equals(jspPage.getValue(buff, "isBuff"))) {
                buff.getRecord().remove("PartCode_");
                buff.getRecord().remove("LongPartCode_");
                buff.getRecord().remove("Desc_");
                buff.getRecord().remove("Spec_");
                buff.getRecord().remove("Unit_");
                buff.getRecord().remove("Unit1_");
                buff.getRecord().remove("Rate1_");
                buff.getRecord().remove("Volume_");
                buff.getRecord().remove("UseLotNumber_");

                buff.getRecord().remove("specCodeStr");
                buff.getRecord().remove("resultUrl");
            }

            String resultUrl = jspPage.getValue(buff, "resultUrl");
            // 返回上一级
            if (!Utils.isEmpty(resultUrl)) {
                header.addLeftMenu(resultUrl, Lang.as("返回上一级"));
            }

            // 接收编码方案的明细信息
            String childCode = getRequest().getParameter("childCode");
            String childName = getRequest().getParameter("childName");
            String specCode = getRequest().getParameter("specCode");
            String customCode = getRequest().getParameter("customCode");
            String specName = jspPage.getValue(buff, "specName");

            // 修改物料的编码、描述、规格等内容
            if (childCode != null && !"".equals(childCode)) {
                updatePart(buff, childCode, childName, specCode, customCode, code, pluginsList);
            }

            // 生成
            String submit = getRequest().getParameter("submit");
            // Editing happens only when isModify is "true", the caller is FrmProductAudit, and the
            // submitted long code equals the buffered oldLongCode. Every other submit creates a
            // new part.
            if (submit != null) {
                String isModify = getRequest().getParameter("isModify");
                String longPartCode = getRequest().getParameter("LongPartCode_");
                if ("true".equals(isModify) && !Utils.isEmpty(resultUrl)
                        && resultUrl.startsWith(FrmProductAudit.class.getSimpleName())
                        && buff.getString("oldLongCode").equals(longPartCode)) { // 商品编辑
                    modifyPart(jspPage, buff.getInt("CodeLen_"), code, resultUrl);
                } else { // 新增商品
                    appendPart(jspPage, buff.getInt("CodeLen_"), buff.getString("oldPartCode"), code,
                            resultUrl);
                }
            }

            // 根据 code 获取规则
            DataSet dataOut = SpringBean.get(SvrPartPrinciple.class)
                    .getPartPrinciple(this, DataRow.of("Code_", code))
                    .elseThrow(jspPage);

            String message;
            // Each of the three scheme problems below ends the request the same way. With no
            // resultUrl the message goes into execute's buffer and the browser is sent there;
            // otherwise it is passed to resultUrl as "msg".
            if (dataOut.size() == 0) {
                message = Lang.as("没有查找到规则，请先完善生成规则在继续作业");
                if (Utils.isEmpty(resultUrl)) {
                    buff3.setValue("msg", message);
                    return new RedirectPage(this, "FrmPrincipleCreatePart");
                } else {
                    return new RedirectPage(this, resultUrl).put("msg", message);
                }
            }

            // BodyType counts only when present. An explicit false means the scheme has no
            // category row.
            if (dataOut.head().hasValue("BodyType") && !dataOut.head().getBoolean("BodyType")) {
                message = Lang.as("规则中没有查找到类别规则，请先完善规则在继续作业");
                if (Utils.isEmpty(resultUrl)) {
                    buff3.setValue("msg", message);
                    return new RedirectPage(this, "FrmPrincipleCreatePart");
                } else {
                    return new RedirectPage(this, resultUrl).put("msg", message);
                }
            }

            // NeedFlowNo, when present and true, blocks creation until a serial-number segment is
            // added to the scheme.
            if (dataOut.head().hasValue("NeedFlowNo") && dataOut.head().getBoolean("NeedFlowNo")) {
                message = Lang.as("规则中有规格未纳入物料码，请添加流水号后在继续作业");
                if (Utils.isEmpty(resultUrl)) {
                    buff3.setValue("msg", message);
                    return new RedirectPage(this, "FrmPrincipleCreatePart");
                } else {
                    return new RedirectPage(this, resultUrl).put("msg", message);
                }
            }

            // 保存至缓存中
            buff.setValue("codeScheme", dataOut.json());

            // 编码长度超过18位时返回
            if (dataOut.head().getInt("CodeLen_") > 18) {
                message = Lang.as("商品编码超过18位，请进行后再继续作业");
                buff3.setValue("msg", message);
                return new RedirectPage(this, "FrmPrincipleCreatePart");
            }

            // 编码方案属性
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("类别代码：%s"), dataOut.head().getString("Code_"));
            section1.addLine(Lang.as("类别名称：%s"), dataOut.head().getString("Name_"));
            section1.addLine(Lang.as("编码规则：%s"), dataOut.head().getString("Rule_"));
            section1.addLine(Lang.as("编码描述：%s"), dataOut.head().getString("CodeDesc_"));
            section1.addLine(Lang.as("编码长度：%s"), dataOut.head().getString("CodeLen_"));
            // Shows the current length of the buffered part code. It is 0 until updatePart has
            // run.
            section1.addLine(Lang.as("已选编码长度：%s"), buff.getString("PartCode_").length());

            // 编码方案
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("编码方案"));
            new UIUrl(section2).setHref("FrmPrincipleCreatePart.createPart")
                    .setText(Lang.as("查看方案"))
                    .putParam("code", code)
                    .putParam("isBuff", "true");

            // 查找缓存中已选中的内容，并追加 “已配置” 图标
            DataSet specData = new DataSet().setJson(buff.getString("specCodeStr"));

            // Only Type_ 0 rows (specs) get a link. The link reopens this flow with that spec's
            // value list, and the icon marks specs that already have a selection.
            while (dataOut.fetch()) {
                if (dataOut.getInt("Type_") == 0) {
                    String name = dataOut.getString("SpecName_") + "(" + dataOut.getInt("Size_") + ")";

                    UIDiv box = new UIDiv(section2);
                    box.setCssStyle("position: relative;");

                    new UIUrl(box).setHref("FrmPrincipleCreatePart.createPart").setText(name)
                            .putParam("specCode", dataOut.getString("SpecCode_"))
                            .putParam("specName", dataOut.getString("SpecName_"))
                            .putParam("isBuff", "true")
                            .setId(dataOut.getString("SpecCode_"))
                            .setCssStyle("padding-right: 2rem;display: inline-block;");
                    if (specData.locate("specCode", dataOut.getString("SpecCode_"))) {
                        new UIImage(box).setSrc(imageConfig.Plate_Certified())
                                .setCssStyle("width: 1rem; height: 1rem;position: absolute;right: 0;top: 0.25rem;");
                    }

                    // On a fresh entry every spec row triggers a saveOption call with the spec
                    // code. A failure ends the page through elseThrow.
                    if (!"true".equals(jspPage.getValue(buff, "isBuff"))) {
                        SpringBean.get(SvrPartPrinciple.class)
                                .saveOption(this, DataRow.of("Code_", dataOut.getString("SpecCode_")))
                                .elseThrow(jspPage);
                    }
                }
            }
            jspPage.addScriptCode(html -> {
                html.println("$('#form1 li:nth-child(1),#form1 li:nth-child(2),#form1 li:nth-child(3),#form1 li:nth-child(4)').css({'width':'100%'});");
                html.println("$('#specGrid label').css({'width':'100%','padding-left':'0.7em'});");
                html.println("$('#form1').prev('.ui-title').html('%s<span class=\"ui-title-operate\"></span>');",
                        Lang.as("物料编码"));
            });
            // 方案信息
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setSearchTitle("内容");


            new StringField(search, Lang.as("是否修改"), "isModify").setHidden(true);
            new StringField(search, Lang.as("料号"), "PartCode_").setReadonly(true);
            new StringField(search, Lang.as("长编码"), "LongPartCode_").setReadonly(true);
            new StringField(search, Lang.as("品名"), "Desc_");
            new StringField(search, Lang.as("规格"), "Spec_");
            StringField col = new StringField(search, Lang.as("大类"), "Class1_");
            col.setDialog("showProductClassDialog");
            col.getDialog().setInputId("Class1_,Class2_,Class3_");
            new StringField(search, Lang.as("中类"), "Class2_");
            new StringField(search, Lang.as("小类"), "Class3_");
            new StringField(search, Lang.as("品牌"), "Brand_")
                    .setDialog(DialogConfig.showBrandDialog());
            new StringField(search, Lang.as("备注"), "Remark_");
            new StringField(search, Lang.as("单位"), "Unit_");
            new StringField(search, Lang.as("包装单位"), "Unit1_");
            new StringField(search, Lang.as("包装量"), "Rate1_");
            new StringField(search, Lang.as("默认仓别"), "CWCode_")
                    .setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
            StringField fdDept = new StringField(search, Lang.as("生产单位"), "DeptName_");
            fdDept.setDialog("showDepartmentDialog",
                    "", "12").setReadonly(true);
            fdDept.getDialog().setInputId("DeptCode_,DeptName_");
            // 供应商
            StringField col0 = new StringField(search, Lang.as("主供应商"), "SupName_");
            col0.setDialog(DialogConfig.showSupDialog())
                    .setReadonly(true);
            col0.getDialog().setInputId("SupCode_,SupName_");
            new StringField(search, "", "SupCode_").setHidden(true);
            new StringField(search, "", "DeptCode_").setHidden(true);
            new OptionField(search, Lang.as("商品来源"), "PartSource_")
                    .copyValues(PartinfoEntity.PartSourceEnum.values());
            new StringField(search, Lang.as("单位体积"), "Volume_");
            new BooleanField(search, Lang.as("启用批号管理"), "UseLotNumber_")
                    .setMark(Lang.as("同一天内，料号只允许 启用/取消 批号管理一次"));
            new StringField(search, Lang.as("旧条码"), "OldBarCode_")
                    .setMark(Lang.as("商品本身的条码，若商品有条码，在此项将条码输入，若没有，则不填写。"));

            // 设置值
            search.current().setValue("LongPartCode_", buff.getString("LongPartCode_"));
            search.current().setValue("PartCode_", buff.getString("PartCode_"));
            search.current().setValue("Desc_", buff.getString("Desc_"));
            search.current().setValue("Spec_", buff.getString("Spec_"));
            search.current().setValue("Brand_", dataOut.head().getString("Brand_"));
            search.current().setValue("Class1_", dataOut.head().getString("Class1_"));
            search.current().setValue("Class2_", dataOut.head().getString("Class2_"));
            search.current().setValue("Class3_", dataOut.head().getString("Class3_"));
            // When resuming, Brand_ and Class3_ are also written into the buffer so they persist
            // across requests.
            if ("true".equals(jspPage.getValue(buff, "isBuff"))) {
                search.getBuffer().setValue("Brand_", dataOut.head().getString("Brand_"));
                search.getBuffer().setValue("Class3_", dataOut.head().getString("Class3_"));
            }
            search.current().setValue("Unit_", dataOut.head().getString("Unit_"));
            search.current().setValue("Unit1_", dataOut.head().getString("Unit1_"));
            search.current().setValue("Rate1_", dataOut.head().getString("Rate1_"));
            search.current().setValue("CWCode_", dataOut.head().getString("CWCode_"));
            search.current().setValue("isModify", false);
            search.current().setValue("PartSource_",
                    dataOut.head().getEnum("PartSource_", PartinfoEntity.PartSourceEnum.class));

            // 按场景显示不同的提交按钮
            if (getShopRecord().isShop) {
                new ButtonField(search.getButtons(), Lang.as("生成并加入购物车"), "submit",
                        "addShop");
            } else if (!Utils.isEmpty(resultUrl) && resultUrl.startsWith(FrmProductAudit.class.getSimpleName())) {
                new ButtonField(search.getButtons(), Lang.as("保存并更新订单"), "submit",
                        "update");
            } else {
                new ButtonField(search.getButtons(), Lang.as("生成商品资料"), "submit",
                        "search");
            }

            // 插件拓展表单字段
            pluginsList.forEach(item -> item.createPart_form(search));
            // 读取表单参数
            search.readAll();

            // Without a specCode the page shows the whole scheme. With one it shows a searchable
            // list of that spec's values.
            if (specCode == null || "".equals(specCode)) {
                // 编码方案
                UIGroupBox box = new UIGroupBox(jspPage.getDocument().getHeader());
                box.setId("specGrid");
                UILabel lb = new UILabel(box);
                lb.setText(Lang.as("编码方案："));
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // A page size of 10000 keeps every scheme row on one page, in practice.
                grid.getPages().setPageSize(10000);
                AbstractField it = new StringField(grid, Lang.as("序"), "It_", 2).setShortName("");
                AbstractField col1 = new StringField(grid, Lang.as("类型"), "Type_", 4);
                col1.createText((DataRow record, HtmlWriter html) -> {
                    // Type_ codes: 0 spec, 1 category, 2 separator, 3 serial number, 4 special
                    // spec. Unknown codes print as their number.
                    switch (record.getInt("Type_")) {
                        case 0 -> html.println(Lang.as("规格"));
                        case 1 -> html.println(Lang.as("类别"));
                        case 2 -> html.println(Lang.as("分隔符"));
                        case 3 -> html.println(Lang.as("流水号"));
                        case 4 -> html.println(Lang.as("特殊规格"));
                        default -> html.println("" + record.getInt("Type_"));
                    }
                });
                AbstractField col2 = new StringField(grid, Lang.as("规格类码"), "SpecCode_", 6);
                AbstractField col3 = new StringField(grid, Lang.as("规格名称"), "SpecName_", 6).setShortName("");
                AbstractField col4 = new StringField(grid, Lang.as("长度"), "Size_", 4);
                AbstractField col5 = new StringField(grid, Lang.as("规格次序"), "SpecNameIt_", 4);
                AbstractField col6 = new BooleanField(grid, Lang.as("生成物料码"), "IsPartCode_", 5);
                AbstractField col7 = new BooleanField(grid, Lang.as("纳入品名"), "IsDescName_", 5);
                AbstractField col8 = new BooleanField(grid, Lang.as("纳入规格"), "IsSpecName_", 5);

                if (getClient().isPhone()) {
                    // 序、规格名称
                    grid.addLine().addItem(it, col3);

                    // 类型、规格类码
                    grid.addLine().addItem(col1, col2)
                            .setTable(true);

                    // 长度、规格次序
                    grid.addLine().addItem(col4, col5)
                            .setTable(true);

                    // 纳入品名、纳入规格
                    grid.addLine().addItem(col7, col8)
                            .setTable(true);
                    // 生成物料码
                    grid.addLine().addItem(col6)
                            .setTable(true);
                }
            } else {
                // 规格搜索表单
                UIFormHorizontal search2 = jspPage.createSearch(buff2);
                search2.setAction("FrmPrincipleCreatePart.createPart");
                search2.setId("form2");
                search2.setCssClass("search partPrinciple");

                // Select shows the spec's name and is written both to the row and to buff2, so the
                // label survives the next search.
                new StringField(search2, Lang.as("当前选择"), "Select").setReadonly(true);
                search2.current().setValue("Select", specName);
                search2.getBuffer().setValue("Select", specName);
                new StringField(search2, "specCode", "specCode").setHidden(true);
                search2.current().setValue("specCode", specCode);
                new StringField(search2, Lang.as("规格代码"), "SpecCode_");
                new StringField(search2, Lang.as("规格描述"), "Description_");

                new ButtonField(search2.getButtons(), Lang.as("查询"), "search", "search");
                search2.readAll();

                // The spec code goes in as Code_, and the user's SpecCode_ and Description_
                // filters are copied over it.
                DataRow headIn = DataRow.of("Code_", specCode);
                headIn.copyValues(search2.current());

                ServiceSign svr = PdmServices.SvrPartSpec.download.callLocal(this, headIn);
                if (!svr.isFail()) {

                    DataSet dataSet = svr.dataOut();
                    jspPage.addScriptFile("js/base/code/FrmPartPrinciple-2.js");
                    jspPage.addScriptCode(html -> html.println("page_main();"));

                    // IsSelect_ is true only for the value previously chosen for this spec.
                    // Example: a stored childCode "M6" marks just the row whose SpecCode_ is "M6".
                    String selectSpecCode = "";
                    if (specData.locate("specCode", specCode)) {
                        selectSpecCode = specData.getString("childCode");
                    }
                    for (DataRow rs : dataSet) {
                        rs.setValue("IsSelect_", rs.getString("SpecCode_").equals(selectSpecCode));
                    }

                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
                    grid.getPages().setPageSize(10000);
                    AbstractField it = new StringField(grid, Lang.as("序"), "It_", 2).setAlign("center").setShortName("");
                    OperaField fdSelect = new OperaField(grid);
                    fdSelect.setValue(Lang.as("选择"));
                    fdSelect.setShortName("");

                    // Each link sends the chosen value's code, description and custom code back
                    // with the spec code; on the next request the buffered flow turns these into
                    // updatePart arguments. The anchor id "td" plus It_ lets page scripts address
                    // each row's link.
                    fdSelect.createText((DataRow record, HtmlWriter html) -> {
                        var url = new UrlRecord();
                        url.setSite("FrmPrincipleCreatePart.createPart");
                        url.putParam("childCode", record.getString("SpecCode_"))
                                .putParam("childName", record.getString("Description_"))
                                .putParam("specCode", specCode)
                                .putParam("customCode", record.getString("CustomCode_"));
                        html.println("<a id=\"td%s\" href=\"%s\">选择</a>", record.getInt("It_"), url.getUrl());
                    });

                    AbstractField col1 = new StringField(grid, Lang.as("代码"), "SpecCode_", 6);
                    AbstractField col4 = new StringField(grid, Lang.as("自定义编码"), "CustomCode_", 6);
                    AbstractField col2 = new StringField(grid, Lang.as("描述"), "Description_", 10).setShortName("");
                    AbstractField col3 = new StringField(grid, Lang.as("备注"), "Remark_", 15);
                    new StringField(grid, Lang.as("选择否"), "IsSelect_");

                    if (getClient().isPhone()) {
                        // 序、描述、选择
                        grid.addLine().addItem(it, col2, fdSelect);
                        // 代码、自定义编码
                        grid.addLine().addItem(col1, col4)
                                .setTable(true);
                        // 备注
                        grid.addLine().addItem(col3);
                    }
                } else {
                    jspPage.setMessage(svr.message());
                }
            }
            return jspPage;
        }
    }

    @Description("生成物料编码")
    public IPage createPart() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);

        jspPage.addCssFile("css/scm/FrmPrincipleCreatePart.css");
        if (!isPhone()) {
            jspPage.addCssFile("css/scm/FrmPrincipleCreatePart-pc.css");
        }


        // resultUrl comes only from the request here, not from a buffer as in createPart_old.
        String resultUrl = getRequest().getParameter("resultUrl");

        // 页头
        UIHeader header = jspPage.getHeader();
        // 返回上一级
        if (getShopRecord().isShop) {
            header.addLeftMenu(getShopRecord().url, Lang.as("返回上一级"));
        } else if (Utils.isNotEmpty(resultUrl)) {
            String returnName = Lang.as("内容");
            if (resultUrl.startsWith(FrmProductAudit.class.getSimpleName())) {
                returnName = Lang.as("查看商品资料");
            }
            header.addLeftMenu(resultUrl, returnName);
        }

        // 提示描述
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("根据商品类别以及规则进行生成商品"));

        // Only non-empty partCode and code are passed to the React view, so absent keys stay
        // absent rather than empty.
        DataRow dataRow = new DataRow();
        String partCode = getRequest().getParameter("partCode");
        String code = getRequest().getParameter("code");
        if (Utils.isNotEmpty(partCode)) {
            dataRow.setValue("partCode", partCode);
        }
        if (Utils.isNotEmpty(code)) {
            dataRow.setValue("code", code);
        }
        List<Plugin_FrmPrincipleCreatePart_createPart> pluginsList = PluginFactory.getPlugins(this,
                Plugin_FrmPrincipleCreatePart_createPart.class);

        // 关联界面
        UIVersionReact react = new UIVersionReact(jspPage.getContent(), "content");
        react.addReact(auiConfig.FrmMaterialCode, dataRow);

        // 表单
        UIFormHorizontal search = new UIFormHorizontal(jspPage.getContent());
        search.setSearchTitle("内容");

        // 隐藏表单字段给后端保存使用
        new StringField(search, Lang.as("是否修改"), "isModify").setHidden(true);
        new StringField(search, Lang.as("大类"), "Class1_").setHidden(true);
        new StringField(search, Lang.as("中类"), "Class2_").setHidden(true);
        new StringField(search, Lang.as("小类"), "Class3_").setHidden(true);
        new StringField(search, Lang.as("编码长度"), "CodeLen_").setHidden(true);
        new StringField(search, Lang.as("旧长编码"), "oldLongCode").setHidden(true);
        new StringField(search, Lang.as("旧料号"), "oldPartCode").setHidden(true);
        new StringField(search, Lang.as("是否修改"), "isModify").setHidden(true);
        // 表单显示字段
        new StringField(search, Lang.as("料号"), "PartCode_").setReadonly(true);
        // The long code field is hidden when ServerConfig reports the master server.
        new StringField(search, Lang.as("长编码"), "LongPartCode_").setReadonly(true)
                .setHidden(SpringBean.get(ServerConfig.class).isServerMaster());

        new StringField(search, Lang.as("品名"), "Desc_");
        new StringField(search, Lang.as("规格"), "Spec_");
        new StringField(search, Lang.as("品牌"), "Brand_")
                .setDialog(DialogConfig.showBrandDialog());
        new StringField(search, Lang.as("备注"), "Remark_");
        new StringField(search, Lang.as("单位"), "Unit_");
        new StringField(search, Lang.as("包装单位"), "Unit1_");
        new StringField(search, Lang.as("包装量"), "Rate1_");
        new StringField(search, Lang.as("默认仓别"), "CWCode_")
                .setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
        StringField fdDept = new StringField(search, Lang.as("生产单位"), "DeptName_");
        fdDept.setDialog("showDepartmentDialog",
                "", "12").setReadonly(true);
        fdDept.getDialog().setInputId("DeptCode_,DeptName_");
        // 供应商
        StringField col0 = new StringField(search, Lang.as("主供应商"), "SupName_");
        col0.setDialog(DialogConfig.showSupDialog())
                .setReadonly(true);
        col0.getDialog().setInputId("SupCode_,SupName_");
        new StringField(search, "", "SupCode_").setHidden(true);
        new StringField(search, "", "DeptCode_").setHidden(true);
        new OptionField(search, Lang.as("商品来源"), "PartSource_")
                .copyValues(PartinfoEntity.PartSourceEnum.values());
        new StringField(search, Lang.as("单位体积"), "Volume_");
        new BooleanField(search, Lang.as("启用批号管理"), "UseLotNumber_")
                .setMark(Lang.as("同一天内，料号只允许 启用/取消 批号管理一次"));
        new StringField(search, Lang.as("旧条码"), "OldBarCode_")
                .setMark(Lang.as("商品本身的条码，若商品有条码，在此项将条码输入，若没有，则不填写。"));

        // 插件拓展表单字段
        pluginsList.forEach(item -> item.createPart_form(search));

        // A partCode in the request means editing. The form records isModify=true and oldPartCode
        // so the save paths know which part is replaced.
        if (Utils.isNotEmpty(partCode)) {
            // These buttons render with type "button" rather than as native submit buttons.
            new ButtonField(search.getButtons(), Lang.as("保存并更新订单"), "submit", "update").setType("button");
            search.current().setValue("isModify", true);
            search.current().setValue("oldPartCode", partCode);
        } else if (getShopRecord().isShop) {
            new ButtonField(search.getButtons(), Lang.as("生成并加入购物车"), "submit",
                    "addShop").setType("button");
        } else {
            new ButtonField(search.getButtons(), Lang.as("生成商品资料"), "submit", "search")
                    .setType("button");
        }

        // 读取表单参数
        search.readAll();

        // 生成
        String submit = getRequest().getParameter("submit");
        // Same routing as buildPartInfo, but CodeLen_ and oldPartCode come from the form row after
        // readAll instead of raw parameters.
        if (submit != null) {
            String isModify = getRequest().getParameter("isModify");
            String longPartCode = getRequest().getParameter("LongPartCode_");
            String oldLongCode = getRequest().getParameter("oldLongCode");
            DataRow dataRow1 = search.current();
            int codeLen = dataRow1.getInt("CodeLen_");
            String oldPartCode = dataRow1.getString("oldPartCode");
            if ("true".equals(isModify) && !Utils.isEmpty(resultUrl)
                    && resultUrl.startsWith(FrmProductAudit.class.getSimpleName())
                    && oldLongCode.equals(longPartCode)) { // 商品编辑
                modifyPart(jspPage, codeLen, code, resultUrl);
            } else { // 新增商品
                appendPart(jspPage, codeLen, oldPartCode, code, resultUrl);
            }
        }

        return jspPage;
    }

    /**
     * JSON counterpart of the createPart submit. It reads every value from request parameters and
     * runs the same modify-or-append choice. The outcome is reported through a message collected
     * on a throwaway page: an empty message means success, otherwise the message is returned as
     * the failure text.
     */
    public IPage buildPartInfo() {
        JsonPage page = new JsonPage(this);
        String resultUrl = getRequest().getParameter("resultUrl");
        String isModify = getRequest().getParameter("isModify");
        String longPartCode = getRequest().getParameter("LongPartCode_");
        String oldLongCode = getRequest().getParameter("oldLongCode");
        // A missing or non-numeric CodeLen_ becomes 0. A part code then passes the length check
        // only if it is empty or the serial-number option is on.
        int codeLen = Utils.strToIntDef(getRequest().getParameter("CodeLen_"), 0);
        String oldPartCode = getRequest().getParameter("oldPartCode");
        String code = getRequest().getParameter("code");

        UICustomPage jspPage = new UICustomPage(this);
        if ("true".equals(isModify) && !Utils.isEmpty(resultUrl)
                && resultUrl.startsWith(FrmProductAudit.class.getSimpleName())
                && oldLongCode.equals(longPartCode)) { // 商品编辑
            modifyPart(jspPage, codeLen, code, resultUrl);
        } else { // 新增商品
            appendPart(jspPage, codeLen, oldPartCode, code, resultUrl);
        }
        if (Utils.isEmpty(jspPage.getMessage())) {
            return page.setResultMessage(true, Lang.as("c"));
        } else {
            return page.setResultMessage(false, jspPage.getMessage());
        }
    }

    /**
     * Creates a new part from request parameters. The checks run in order: code length (skipped
     * when the serial-number option is on), then brand, then main class. On success it also
     * records the serial number, locks the scheme and, for a FrmProductAudit caller, swaps the new
     * part into orders. The outcome is reported only through jspPage's message.
     */
    private void appendPart(UICustomPage jspPage, int codeLen, String oldPartCode, String code, String resultUrl) {
        String partCode = getRequest().getParameter("PartCode_");
        String longPartCode = getRequest().getParameter("LongPartCode_");
        String desc = getRequest().getParameter("Desc_");
        String spec = getRequest().getParameter("Spec_");
        String brand = getRequest().getParameter("Brand_");
        String class1 = getRequest().getParameter("Class1_");
        String class2 = getRequest().getParameter("Class2_");
        String class3 = getRequest().getParameter("Class3_");
        String unit = getRequest().getParameter("Unit_");
        String unit1 = getRequest().getParameter("Unit1_");
        String rate1 = getRequest().getParameter("Rate1_");
        String supCode = getRequest().getParameter("SupCode_");
        String cwCode = getRequest().getParameter("CWCode_");
        String remark = getRequest().getParameter("Remark_");
        String deptCode = getRequest().getParameter("DeptCode_");
        String partSource = getRequest().getParameter("PartSource_");
        String volume = getRequest().getParameter("Volume_");
        String oldBarCode = getRequest().getParameter("OldBarCode_");

        // A checkbox parameter is present only when checked, so presence alone means true.
        boolean useLotNumber = (getRequest().getParameter("UseLotNumber_") != null);
        boolean isOpenPriciple = PartPricipleSerialNumber.isOn(this);

        // Example: with CodeLen_ 10, "AB-1234567" passes. With the serial-number option on, any
        // length passes.
        if (partCode.length() == codeLen || isOpenPriciple) {
            if (brand != null && !"".equals(brand)) {
                if (class1 != null && !"".equals(class1)) {

                    // An empty part code falls back to the long code, so a scheme that builds only
                    // a long code can still save.
                    if (Utils.isEmpty(partCode)) {
                        partCode = longPartCode;
                    }

                    DataRow headIn = new DataRow();
                    headIn.setValue("FrmPartPrinciple", true); // 服务判断使用
                    headIn.setValue("Code_", partCode); // 物料编码
                    headIn.setValue("LongCode_", longPartCode); // 长编码
                    // Users who pass the base.product.manage check create parts already approved;
                    // everyone else's wait for audit.
                    PassportRecord ps = new PassportRecord(this, "base.product.manage");
                    headIn.setValue("Audit_", ps.isFinish() ? PartinfoEntity.PartAudit.审核通过 : PartinfoEntity.PartAudit.待审核); // 审核属性
                    headIn.setValue("Desc_", desc); // 品名
                    headIn.setValue("Spec_", spec); // 规格
                    headIn.setValue("Classify_", 0); // 分类属性
                    // 价格字段默认值
                    headIn.setValue("InUP_", 0); // 进货价格
                    headIn.setValue("OutUP_", 0); // 出货价格
                    headIn.setValue("OutUP2_", 0);
                    headIn.setValue("ListUP_", 0); // 零售价
                    headIn.setValue("VipUP_", 0); // 批发价（会员价）
                    headIn.setValue("Brand_", brand); // 品牌
                    headIn.setValue("Class1_", class1); // 大类
                    headIn.setValue("Class2_", class2); // 中类
                    headIn.setValue("Class3_", class3); // 小类
                    headIn.setValue("Unit_", unit); // 单位
                    headIn.setValue("SupCode_", supCode); // 供应商
                    headIn.setValue("CWCode_", cwCode); // 默认仓别
                    headIn.setValue("Remark_", remark); // 备注
                    headIn.setValue("DeptCode_", deptCode); // 生产部门
                    headIn.setValue("PartSource_", partSource); // 商品来源
                    headIn.setValue("BoxUnit_", unit1); // 包装单位
                    headIn.setValue("BoxNum_", rate1); // 包装量
                    // Volume_ is set only when given, leaving the service's default otherwise.
                    if (!Utils.isEmpty(volume)) {
                        headIn.setValue("Volume_", volume); // 单位体积
                    }
                    headIn.setValue("UseLotNumber_", useLotNumber); // 批号管理
                    headIn.setValue("OldBarCode_", oldBarCode);

                    ServiceSign svr = StockServices.TAppPartStock.Append.callLocal(this, headIn);
                    // In shop mode a failed append still tries to add a part to the cart. It uses
                    // the PartCode_ returned by the service when present, otherwise the submitted
                    // code, and the message carries the cart result with a back link.
                    if (svr.isFail()) {
                        if (getShopRecord().isShop) {
                            if (svr.dataOut().head().hasValue("PartCode_")) {
                                partCode = svr.dataOut().head().getString("PartCode_");
                            }
                            jspPage.setMessage(String.format("%s,<a href=\"%s\">%s</a>", addShopp(partCode, 1), escapeAttr(getShopRecord().url), Lang.as("返回")));
                        } else {
                            jspPage.setMessage(Lang.as("生成失败！原因：") + svr.message());
                        }
                        return;
                    }
                    // The service may assign the final codes, so everything after this point uses
                    // its returned Code_ and LongCode_ instead of the submitted ones.
                    String newPartCode = svr.dataOut().head().getString("Code_");
                    String newLongPartCode = svr.dataOut().head().getString("LongCode_");

                    // 保存生成商品的流水号到物料规则表中
                    DataRow headIn2 = new DataRow();
                    headIn2.setValue("LongPartCode_", newLongPartCode);
                    headIn2.setValue("PartCode_", newPartCode);
                    headIn2.setValue("Brand_", brand); // 品牌
                    headIn2.setValue("Class1_", class1); // 大类
                    headIn2.setValue("Class2_", class2); // 中类
                    headIn2.setValue("Class3_", class3); // 小类
                    headIn2.setValue("Unit_", unit); // 单位
                    headIn2.setValue("Unit1_", unit1); // 包装单位
                    headIn2.setValue("Rate1_", rate1); // 包装量
                    headIn2.setValue("Code_", code);
                    // The request's FlowNo_ wins; when it is missing or non-numeric, the flowNo
                    // last set by updatePart on this instance is used.
                    headIn2.setValue("FlowNo_", Utils.strToIntDef(getRequest().getParameter("FlowNo_"), flowNo));
                    headIn2.setValue("LongFlowNo_", longFlowNo);
                    DataSet svr1 = SpringBean.get(SvrPartPrinciple.class).updateLastNo(this, headIn2);
                    if (svr1.isFail()) {
                        jspPage.setMessage(Lang.as("生成失败！原因：") + svr1.message());
                        return;
                    }

                    String message = String.format("%s<a href=\"TFrmPartInfo.modify?partCode=%s\" target=\"_blank\">%s</a>", Lang.as("已存入商品资料！料号："),
                            newPartCode, newPartCode);
                    if (getShopRecord().isShop) {
                        message = String.format("%s, %s,<a href=\"%s\">%s</a>", message, addShopp(newPartCode, 1), escapeAttr(getShopRecord().url), Lang.as("返回"));
                    }

                    jspPage.setMessage(message);

                    // 锁定类别编码规则
                    SpringBean.get(SvrPartPrinciple.class).lockPrinciple(this, DataRow.of("Code_", code));

                    // When the caller is FrmProductAudit, order lines using oldPartCode are moved
                    // to the new part. Each returned Num_ is re-added to the cart under the new
                    // code, and the old part is marked as rejected in the audit list.
                    if (!Utils.isEmpty(resultUrl)
                            && resultUrl.startsWith(FrmProductAudit.class.getSimpleName())) {
                        DataSet dataOut = SpringBean.get(SvrPartPrinciple.class)
                                .substitutionTranODPart(this, DataRow.of("oldPartCode", oldPartCode));
                        if (dataOut.isFail()) {
                            jspPage.setMessage(dataOut.message());
                            return;
                        }
                        // 把替换后的数量放置购物车中
                        for (DataRow substRow : dataOut) {
                            addShopp(newPartCode, substRow.getInt("Num_"));
                        }
                        // 更新审核表的状态为拒绝
                        DataSet dataIn = new DataSet();
                        dataIn.append().setValue("Code_", oldPartCode);
                        dataIn.head().setValue("Audit_", PartinfoEntity.PartAudit.审核拒绝.ordinal());
                        SpringBean.get(TAppPartStock.class).updatePartAuditList(this, dataIn);

                        // This message replaces the earlier success message. Its return link
                        // carries the new part code to resultUrl.
                        message = String.format("%s,<a href=\"%s?partCode=%s\">%s</a>", Lang.as("保存并替换成功"), escapeAttr(resultUrl), escapeAttr(newPartCode),
                                Lang.as("返回"));
                        jspPage.setMessage(message);
                    }
                } else {
                    jspPage.setMessage(Lang.as("大类不允许为空！"));
                }
            } else {
                jspPage.setMessage(Lang.as("品牌不允许为空！"));
            }
        } else {
            jspPage.setMessage(Lang.as("生成的编码长度不符合要求，请检查！"));
        }
    }

    /**
     * Updates an existing part. It downloads the stored record, overlays the submitted values and
     * saves the whole dataset back. It applies the same length, brand and class checks as
     * appendPart, and optional fields left blank keep their stored values.
     */
    private void modifyPart(UICustomPage jspPage, int codeLen, String code, String resultUrl) {
        String partCode = getRequest().getParameter("PartCode_");
        String longPartCode = getRequest().getParameter("LongPartCode_");
        String desc = getRequest().getParameter("Desc_");
        String spec = getRequest().getParameter("Spec_");
        String brand = getRequest().getParameter("Brand_");
        String class1 = getRequest().getParameter("Class1_");
        String class2 = getRequest().getParameter("Class2_");
        String class3 = getRequest().getParameter("Class3_");
        String unit = getRequest().getParameter("Unit_");
        String unit1 = getRequest().getParameter("Unit1_");
        String rate1 = getRequest().getParameter("Rate1_");
        String supCode = getRequest().getParameter("SupCode_");
        String cwCode = getRequest().getParameter("CWCode_");
        String remark = getRequest().getParameter("Remark_");
        String deptCode = getRequest().getParameter("DeptCode_");
        String partSource = getRequest().getParameter("PartSource_");
        String volume = getRequest().getParameter("Volume_");
        String oldBarCode = getRequest().getParameter("OldBarCode_");
        boolean useLotNumber = (getRequest().getParameter("UseLotNumber_") != null);
        boolean isOpenPriciple = PartPricipleSerialNumber.isOn(this);
        if (partCode.length() == codeLen || isOpenPriciple) {
            if (brand != null && !"".equals(brand)) {
                if (class1 != null && !"".equals(class1)) {

                    if (Utils.isEmpty(partCode)) {
                        partCode = longPartCode;
                    }

                    // 查询商品资料
                    ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this, DataRow.of("Code_", partCode));
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.message());
                        return;
                    }

                    // The current row is edited in place, which is why the modify call below sends
                    // svr.dataOut() rather than this row.
                    DataRow headIn = svr.dataOut().current();

                    headIn.setValue("Code_", partCode); // 物料编码
                    headIn.setValue("LongCode_", longPartCode); // 长编码
                    PassportRecord ps = new PassportRecord(this, "base.product.manage");
                    headIn.setValue("Audit_", ps.isFinish() ? PartinfoEntity.PartAudit.审核通过 : PartinfoEntity.PartAudit.待审核); // 审核属性
                    headIn.setValue("Desc_", desc); // 品名
                    headIn.setValue("Spec_", spec); // 规格
                    headIn.setValue("Brand_", brand); // 品牌
                    headIn.setValue("Class1_", class1); // 大类
                    headIn.setValue("Class2_", class2); // 中类
                    headIn.setValue("Class3_", class3); // 小类
                    // 非必要内容，为空时保留原值
                    if (!Utils.isEmpty(unit)) {
                        headIn.setValue("Unit_", unit); // 单位
                    }
                    if (!Utils.isEmpty(supCode)) {
                        headIn.setValue("SupCode_", supCode); // 供应商
                    }
                    if (!Utils.isEmpty(cwCode)) {
                        headIn.setValue("CWCode_", cwCode); // 默认仓别
                    }
                    // Remark, department and source are always overwritten, even with empty
                    // values.
                    headIn.setValue("Remark_", remark); // 备注
                    headIn.setValue("DeptCode_", deptCode); // 生产部门
                    headIn.setValue("PartSource_", partSource); // 商品来源
                    if (!Utils.isEmpty(unit1)) {
                        headIn.setValue("BoxUnit_", unit1); // 包装单位
                    }
                    if (!Utils.isEmpty(rate1)) {
                        headIn.setValue("BoxNum_", rate1); // 包装量
                    }
                    if (!Utils.isEmpty(volume)) {
                        headIn.setValue("Volume_", volume); // 单位体积
                    }
                    // UseLotNumber_ is written only when the parameter is non-empty, and
                    // useLotNumber is then true. When the parameter is absent the stored setting
                    // stays.
                    if (!Utils.isEmpty(getRequest().getParameter("UseLotNumber_"))) {
                        headIn.setValue("UseLotNumber_", useLotNumber);
                    }
                    if (!Utils.isEmpty(oldBarCode)) {
                        headIn.setValue("OldBarCode_", oldBarCode);
                    }

                    ServiceSign modify = StockServices.TAppPartStock.modify.callLocal(this,
                            svr.dataOut());
                    if (modify.isFail()) {
                        jspPage.setMessage(Lang.as("修改失败！原因：") + modify.message());
                        return;
                    }

                    // 锁定类别编码规则
                    SpringBean.get(SvrPartPrinciple.class).lockPrinciple(this, DataRow.of("Code_", code));

                    String message = String.format("%s<a href=\"%s\" target=\"_blank\">%s</a>", Lang.as("商品修改完成，"), escapeAttr(resultUrl),
                            Lang.as("返回"));
                    jspPage.setMessage(message);
                } else {
                    jspPage.setMessage(Lang.as("大类不允许为空！"));
                }
            } else {
                jspPage.setMessage(Lang.as("品牌不允许为空！"));
                return;
            }
        } else {
            jspPage.setMessage(Lang.as("生成的编码长度不符合要求，请检查！"));
        }
    }

    /**
     * Adds num units of partCode to the cart form named by the current shop record. It returns a
     * readable result message rather than throwing.
     */
    private String addShopp(String partCode, int num) {
        String message = "";

        ShoppingForm shoppingForm = SpringBean.get(getShopRecord().form, ShoppingForm.class);
        // A form name with no matching bean yields an explanatory message instead of an exception.
        if (shoppingForm == null) {
            return Lang.as("没有找到购物车，请确认");
        }
        shoppingForm.setSession(getSession());
        try {
            JspPageDialog page = new JspPageDialog(this);

            ShoppingHandle sh = new ShoppingHandle();
            List<ShopRecord> items = new ArrayList<>();
            items.add(new ShopRecord(partCode, num, false));
            // The dialog page is only a carrier for appendBody. Success or failure is read from
            // ShoppingHandle afterwards.
            shoppingForm.appendBody(page, sh, items);

            if (sh.isResult()) {
                message = Lang.as("加入购物车成功");
            } else {
                message = String.format("%s：%s", Lang.as("加入购物车失败"), sh.getMsg());
            }
        } catch (WorkingException | IOException e) {
            message = String.format("%s：%s", Lang.as("加入购物车失败"), e.getMessage());
        }
        return message;
    }

    /**
     * Restores a buffered creation session for an existing part from the principle_buff_ JSON
     * saved with it. It records the old part and long codes for the edit check, empties the cart
     * and reopens createPart with isBuff=true. Any problem is reported on execute's page.
     */
    public IPage partInfoRecovery() {
        String code;
        String partCode;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPrincipleCreatePart.createPart");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "FrmPrincipleCreatePart")) {
            partCode = getRequest().getParameter("partCode");
            if (Utils.isEmpty(partCode)) {
                buff2.setValue("msg", Lang.as("商品编号不允许为空！"));
                return new RedirectPage(this, "FrmPrincipleCreatePart");
            }

            DataSet dataOut = SpringBean.get(SvrPartPrinciple.class)
                    .partInfoRecovery(this, DataRow.of("PartCode_", partCode));
            if (dataOut.isFail()) {
                buff2.setValue("msg", dataOut.message());
                return new RedirectPage(this, "FrmPrincipleCreatePart");
            }

            // Parts saved without a snapshot cannot be restored, so the user is sent back with a
            // message.
            if (!dataOut.head().hasValue("principle_buff_")) {
                buff2.setValue("msg", Lang.as("商品不存在恢复缓存，恢复失败"));
                return new RedirectPage(this, "FrmPrincipleCreatePart");
            }
            // 清空缓存
            buff.clear();
            DataRow row = new DataRow();
            row.setJson(dataOut.head().getString("principle_buff_"));
            row.fields().forEach(item -> {
                // 恢复数据
                buff.setValue(item.code(), row.getValue(item.code()));
            });
            // The restored category code is what createPart is reopened with.
            code = buff.getString("code");
            // 编辑旧物料编码
            buff.setValue("oldPartCode", partCode);
            // 旧长编码
            buff.setValue("oldLongCode", dataOut.head().getString("oldLongCode"));
        }
        // 清空购物车
        Shopping shopping = new Shopping(this);
        shopping.clear();

        String resultUrl = getRequest().getParameter("resultUrl");

        return new RedirectPage(this)
                .setUrl("FrmPrincipleCreatePart.createPart")
                .put("code", code)
                .put("isBuff", "true")
                .put("resultUrl", resultUrl);
    }

    /**
     * Records one spec selection and regenerates long code, part code, name and spec from the
     * cached scheme, writing them back into buff. Then it saves the option through
     * SvrPartPrinciple and throws WorkingException if that fails. It appends to the instance
     * fields, so their starting values feed into the result.
     */
    private void updatePart(MemoryBuffer buff, String childCode, String childName, String specCode,
                            String customCode,
                            String categoryCode,
                            List<Plugin_FrmPrincipleCreatePart_createPart> pluginsList) throws WorkingException {
        DataSet dataSet = new DataSet();
        // An empty specCodeStr means no earlier selections, so the set starts empty.
        if (!"".equals(buff.getString("specCodeStr"))) {
            dataSet.setJson(buff.getString("specCodeStr"));
        }
        // Selections are unique per specCode: choosing another value for the same spec overwrites
        // the earlier row instead of adding a second.
        if (!dataSet.locate("specCode", specCode)) {
            dataSet.append();
        } else {
            dataSet.edit();
        }
        dataSet.setValue("specCode", specCode);
        dataSet.setValue("customCode", customCode);
        dataSet.setValue("childCode", childCode);
        dataSet.setValue("childName", childName);
        dataSet.post();

        // codeScheme must already have been stored by createPart_old for this category. Otherwise
        // the scheme set is empty and no code segments are produced.
        String codeScheme = buff.getString("codeScheme");

        DataSet principleDs = new DataSet();
        principleDs.setJson(codeScheme);
        // 以纳入物料码的类别代码作为编码起始
        while (principleDs.fetch()) {
            if (principleDs.getInt("Type_") == 1 && principleDs.getBoolean("IsPartCode_")) {
                longPartCode = principleDs.getString("SpecCode_");
                partCode = principleDs.getString("SpecCode_");
                break;
            }
        }

        boolean isOpenPriciple = PartPricipleSerialNumber.isOn(this);
        BatchCache<PartinfoEntity> batch = EntityQuery.findBatch(this, PartinfoEntity.class);
        dataSet.first();
        principleDs.first();
        // The long code appends the chosen childCode of every non-separator, non-serial row in
        // scheme order. Example: prefix "AB", selections "RED" and "M6" give "ABREDM6".
        while (principleDs.fetch()) {
            if (principleDs.getInt("Type_") != 2 && principleDs.getInt("Type_") != 3) {
                if (dataSet.locate("specCode", principleDs.getString("SpecCode_"))) {
                    longPartCode += dataSet.getString("childCode");
                }
            }
        }
        if (isOpenPriciple) {
            // Serial mode appends "-" and a number padded so the code totals 14 characters.
            // Example: prefix "AB" gives "AB-" with 11 digits; FlowNo_ 41 tries 42, giving
            // "AB-00000000042".
            int lastNo = principleDs.head().getInt("FlowNo_");
            String partCodeTemp = "";
            partCode += "-";
            int partflowLen = 14 - partCode.length();
            int i = 0;
            // 跳过已存在的料号，最多尝试200次
            do {
                i++;
                String str = "00000000000000" + (lastNo + i);
                flowNo = Integer.valueOf(str);
                partCodeTemp = partCode + str.substring(str.length() - partflowLen);
            } while (batch.get(partCodeTemp).isPresent() && i < 200);
            partCode = partCodeTemp;
        } else {// 未启用流水号规则时按方案逐段生成料号
            // Without the serial option the part code is assembled per IsPartCode_ row. Each row
            // adds its selection's customCode, a "-" for separators and a padded serial number for
            // Type_ 3.
            dataSet.first();
            principleDs.first();
            while (principleDs.fetch()) {
                if (principleDs.getBoolean("IsPartCode_")) {
                    if (dataSet.locate("specCode", principleDs.getString("SpecCode_"))) {
                        partCode += dataSet.getString("customCode");
                    }
                    if (principleDs.getInt("Type_") == 2) {
                        partCode += "-";
                    }
                    if (principleDs.getInt("Type_") == 3) {
                        int lastNo = principleDs.head().getInt("FlowNo_");
                        int flowLen = principleDs.head().getInt("FlowLen_");
                        String partCodeTemp = "";
                        // Example: FlowNo_ 7 and FlowLen_ 3 pad "8" to "0000000008" and keep the
                        // last 3 characters, "008". With FlowLen_ 0 no number is added.
                        if (flowLen > 0|| isOpenPriciple) {
                            int i = 0;
                            do {
                                i++;
                                String str = "000000000" + (lastNo + i);
                                flowNo = Integer.valueOf(str);
                                partCodeTemp = partCode + str.substring(str.length() - flowLen);
                            } while (batch.get(partCodeTemp).isPresent() && i < 200);
                            partCode = partCodeTemp;
                        }
                    }
                }
            }
        }


        // 生成品名与规格
        principleDs.setSort("SpecNameIt_");
        principleDs.first();
        // Companies in the CustomerWeiPaiList join name parts with no separator; everyone else
        // uses commas.
        String splitter = CustomerList.CustomerWeiPaiList().contains(getCorpNo()) ? "" : ",";
        // Category rows marked IsDescName_ add their own names first, then each IsDescName_ row
        // with a selection adds the chosen value's description.
        while (principleDs.fetch()) {
            if (principleDs.getInt("Type_") == 1) {
                if (principleDs.getBoolean("IsDescName_")) {
                    desc += principleDs.getString("SpecName_") + splitter;
                }
            }
        }
        dataSet.first();
        principleDs.first();
        while (principleDs.fetch()) {
            if (principleDs.getBoolean("IsDescName_")) {
                if (dataSet.locate("specCode", principleDs.getString("SpecCode_"))) {
                    desc += dataSet.getString("childName") + splitter;
                }
            }
        }
        dataSet.first();
        principleDs.first();
        while (principleDs.fetch()) {
            if (principleDs.getBoolean("IsSpecName_")) {
                if (dataSet.locate("specCode", principleDs.getString("SpecCode_"))) {
                    spec += dataSet.getString("childName") + ",";
                }
            }
        }

        // 修改内容
        buff.setValue("LongPartCode_", longPartCode);
        buff.setValue("PartCode_", partCode);

        for (Plugin_FrmPrincipleCreatePart_createPart plugin : pluginsList) {
            // Plugins get the assembled name and the sorted scheme before the trailing separator
            // is removed.
            desc = plugin.createPart_attachDesc(desc, principleDs);
        }
        // Whenever a comma appears anywhere, the last character is dropped. Example: "Bolt,M6,"
        // becomes "Bolt,M6". With the empty separator and no commas, the text is kept whole.
        if (desc.contains(",")) {
            buff.setValue("Desc_", desc.substring(0, desc.length() - 1));
        } else {
            buff.setValue("Desc_", desc);
        }

        if (spec.contains(",")) {
            buff.setValue("Spec_", spec.substring(0, spec.length() - 1));
        } else {
            buff.setValue("Spec_", spec);
        }

        // Writing the updated selections back lets the next request and the "already configured"
        // icons see this choice.
        buff.setValue("specCodeStr", dataSet.json());

        DataRow headIn = new DataRow();
        headIn.setValue("SpecCode_", childCode);
        headIn.setValue("Code_", specCode);
        headIn.setValue("CategoryCode_", categoryCode);
        // For category codes CB and CS, the company 184009 also sends the selection as Class3_
        // (spec 050) or Brand_ (spec 024).
        if ("CB".equals(categoryCode) || "CS".equals(categoryCode)) {
            if ("050".equals(specCode) && !Utils.isEmpty(childCode)) {
                if ("184009".equals(getCorpNo())) {
                    headIn.setValue("Class3_", childName);
                }
            }
            if ("024".equals(specCode) && !Utils.isEmpty(childCode)) {
                if ("184009".equals(getCorpNo())) {
                    headIn.setValue("Brand_", childCode);
                }
            }
        }
        DataSet svr = SpringBean.get(SvrPartPrinciple.class).saveOption(this, headIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
    }

    /**
     * Shop mode applies only when the newest shopping record has type OD or OM. form is the select
     * page name up to its first dot, for example "X.select" gives "X", and the URL prefers the
     * request's resultUrl over the shop page.
     */
    private ShopData getShopRecord() {
        Shopping shop = Application.getBean(this, ShoppingImpl.class);
        // 获取最后的选购单
        ShoppingRecord ds = shop.getNewest();

        if (ds != null && List.of(TBType.OD.name(), TBType.OM.name()).contains(ds.getTb())
        ) {
            TBRecord item = ShoppingConfig.get(ds.getTb());
            String form = "";
            if (item != null) {
                form = item.getSelectPage().split("\\.")[0];
            }
            String resultUrl = getRequest().getParameter("resultUrl");
            if (Utils.isEmpty(resultUrl)) {
                resultUrl = shop.getShopPage(ds);
            }
            return new ShopData(true, resultUrl, ds.getTb(), form);
        }
        return new ShopData(false, "", "", "");
    }

    /**
     * isShop switches shop behaviour, url is the back link, tb the record type, and form the bean
     * name that addShopp looks up.
     */
    private record ShopData(boolean isShop, String url, String tb, String form) {
    }

    /**
     * Escapes text for use inside HTML attributes. null passes through unchanged. A value starting
     * with javascript:, vbscript: or data:, after trimming and ignoring case, becomes "#".
     * Otherwise the five HTML-special characters are replaced with entities, for example a"b
     * becomes a&quot;b.
     */
    private static String escapeAttr(String text) {
        if (text == null) {
            return null;
        }
        String value = text.trim().toLowerCase();
        if (value.startsWith("javascript:") || value.startsWith("vbscript:") || value.startsWith("data:")) {
            return "#";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

    // 根据不同客户映射处理的方法
    public interface Plugin_FrmPrincipleCreatePart_createPart extends Plugin {

        public void createPart_form(UIFormHorizontal search);

        public String createPart_attachDesc(String desc, DataSet principleDs);
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
