package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.BuildRecord;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.FormCodeNameField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TypeSet;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.AllowDiyPartCode;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.pdm.forms.Class1Record;
import site.diteng.common.sign.StockServices;

@Webform(module = "Pdm", name = "商品资料维护", group = MenuGroupEnum.日常操作)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class TFrmPartInfo extends CustomForm implements BuildRecord, IimportExcel {

    @Autowired
    private ImageConfig imageConfig;

    /**
     * Extension points called at fixed steps of appendBySelf: reading copied data, reading the
     * request, filling the display row, adding form columns and filling the save head.
     */
    public interface Plugin_TFrmPartInfo_appendBySelf extends Plugin {

        void appendBySelf_save_paste(IHandle handle, DataRow row, String save, String paste, String class1);

        void appendBySelf_attachColumn(IForm form, VuiForm ssrForm);

        void appendBySelf_attachDataFromDataOut(DataSet dataSet);

        void appendBySelf_attachDataFromRequest(IForm form);

        void appendBySelf_attachHead(IHandle handle, String classify, boolean allowDiyPartCode, DataRow head);
    }

    /**
     * Shows the new-part page and saves a new part. Copy mode is triggered by "paste" and save
     * mode by "opera", whose value is 'true' or 'false'. The page also lists the parts saved in
     * this session.
     */
    public IPage appendBySelf() throws DataValidateException, WorkingException {
        final UICustomPage jspPage = new UICustomPage(this);
        // 页头按钮
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo" + getPage(), Lang.as("商品资料维护"));
        jspPage.addScriptFile("js/TFrmPartInfo.js");
        jspPage.addScriptFile("js/TFrmPartInfo_extend.js");

        List<Plugin_TFrmPartInfo_appendBySelf> pluginList = PluginFactory.getPlugins(this,
                Plugin_TFrmPartInfo_appendBySelf.class);

        // 使用提示标签
        UISheetHelp help = new UISheetHelp(jspPage.getToolBar());
        help.addLine(Lang.as("带 * 号的栏位为必填项，关键栏位有给出相应的说明，如有疑问请点击栏位后面的问号按钮"));
        help.addLine(Lang.as("【保存&复制】功能会将您当前录入的商品信息自动填写到左侧区域的方框中，方便您登记下一个资料近似的商品！"));
        UISheetUrl section1 = new UISheetUrl(jspPage.getToolBar());
        section1.addUrl().setName(Lang.as("单品销售分析")).setSite("TSchProductAnalysis");
        // The price history link is shown only on non-phone clients.
        if (!getClient().isPhone()) {
            section1.addUrl().setName(Lang.as("历史单价查询")).setSite("TFrmPriceChange");
        }
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:submitForm('form1','true')");
        DataSet partInfo = new DataSet();
        // Three user-scoped buffers: "TFrmPartInfo.append" holds marque, msg and the session part
        // list, "TFrmPartInfo" holds msg and objType, and "TFrmPartInfo.copyPart" holds the code
        // queued for copying. try-with-resources closes all three on every return path below.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo.append")) {
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
                try (MemoryBuffer buffCopy = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "TFrmPartInfo.copyPart")) {
                    String save = getRequest().getParameter("opera");
                    String paste = getRequest().getParameter("paste");
                    String partCode = getRequest().getParameter("partCode");
                    String class1 = getRequest().getParameter("class1");
                    String brand = getRequest().getParameter("brand");

                    // 初始化用于返回的商品信息
                    String CWCode = getRequest().getParameter("CWCode");
                    String classify = setValueOfNew(jspPage, "classify", "0");
                    // 型号
                    String marque = jspPage.getValue(buff, "marque");
                    // Classify "0" never carries a marque. The buffered marque is also cleared so
                    // it cannot leak into a later request.
                    if ("0".equals(classify)) {
                        marque = "";
                        buff.setValue("marque", "");
                    }
                    // 商品中类
                    String class2 = null;
                    // 商品系列
                    String class3 = null;
                    // 商品品名
                    String desc = null;
                    // 商品规格
                    String spec = null;
                    // 商品英文品名
                    String enDesc = null;
                    // 商品英文规格
                    String enSpec = null;
                    // 电商中文品名
                    String eShopDesc = null;
                    // 商品重量
                    String weight = null;
                    // 商品体积
                    String volume = null;
                    // 原条码
                    String oldBarCode = null;
                    // 商品型号
                    String modelCode = null;
                    // 商品类型
                    String partType = null;
                    // 包装单位
                    String boxUnit = null;
                    // 默认储位
                    String defaultCW = null;
                    // 备注信息
                    String remark = null;
                    // 条码
                    String barCode = null;
                    // 外箱条码
                    String boxCode = null;
                    // 部门代号
                    String deptCode = null;
                    // 部门名称
                    String deptName = null;
                    // 主供应商代号
                    String supCode = null;
                    // 主供应商名称
                    String supName = null;
                    // 启用批号管理
                    boolean useLotNumber = false;
                    // 商品单位
                    String unit = setValueOfNew(jspPage, "unit", "PCS");
                    // 进货价
                    String inUp = setValueOfNew(jspPage, "inUP", "0");
                    // 出厂价
                    String outUp = setValueOfNew(jspPage, "outUP", "0");
                    // 批发价
                    String outUp2 = setValueOfNew(jspPage, "outUP2", "0");
                    // 零售价
                    String listUp = setValueOfNew(jspPage, "listUP", "0");
                    // 会员价
                    String vipUp = setValueOfNew(jspPage, "vipUP", "0");
                    // 货品价值
                    String goodsValue = setValueOfNew(jspPage, "goodsValue", "0");
                    // 期初库存
                    String initStock = setValueOfNew(jspPage, "initStock", "0");
                    // 是否允许打折
                    String allowDiscount = setValueOfNew(jspPage, "allowDiscount", "0");
                    // 商品来源
                    String partSource = setValueOfNew(jspPage, "partSource", "0");
                    // 保质期(天)
                    String warrantyDay = setValueOfNew(jspPage, "WarrantyDay_", "0");
                    // 外箱单位装箱的物料个数
                    String boxNum = setValueOfNew(jspPage, "boxNum", "1");
                    // 商品分类
                    String classifyName = (String) TypeSet.getClassify().get(classify);
                    // The insert permission is checked before any service call. A denied user is
                    // sent back to the list page, with the message left in the "TFrmPartInfo"
                    // buffer for that page to show.
                    if (!SecurityPolice.check(this, "base.product.manage", "insert")) {
                        buff1.setValue("msg", Lang.as("您没有增加权限，若要增加，请您与管理员联系！"));
                        return new RedirectPage(this, "TFrmPartInfo");
                    }
                    // A price field counts as editable only at upReadWrite. Every other level adds
                    // its label to one comma-joined warning shown on the page.
                    ReportOptions reportOptions = new ReportOptions(this);
                    boolean showInUP = reportOptions.getShowInUP() == UserPriceControlEnum.upReadWrite;
                    boolean showOutUP = reportOptions.getShowOutUP() == UserPriceControlEnum.upReadWrite;
                    boolean showWholesaleUP = reportOptions.getShowWholesaleUP() == UserPriceControlEnum.upReadWrite;
                    boolean showBottomUP = reportOptions.getShowBottomUP() == UserPriceControlEnum.upReadWrite;
                    String strUP = "";
                    if (!showInUP)
                        strUP += Lang.as("进货价，");
                    if (!showOutUP)
                        strUP += Lang.as("零售价(会员价)，");
                    if (!showWholesaleUP)
                        strUP += Lang.as("批发价，");
                    if (!showBottomUP)
                        strUP += Lang.as("出厂价，");
                    if (!showInUP || !showOutUP || !showWholesaleUP || !showBottomUP)
                        jspPage.setMessage(String.format(Lang.as("您没有修改 %s 的权限，无法录入对应价格！"), strUP));
                    // 判断是否允许自定义料号
                    boolean allowDiyPartCode = AllowDiyPartCode.isOn(this);
                    // Passes the permission flags into the page script, which enables or disables
                    // the matching inputs on the client side.
                    jspPage.addScriptCode((html) -> {
                        html.println("allowDiyPartCode(%s);", allowDiyPartCode);
                        html.println("showInUP(%s);", showInUP);
                        html.println("showOutUP(%s);", showOutUP);
                        html.println("showWholesaleUP(%s);", showWholesaleUP);
                        html.println("showBottomUP(%s);", showBottomUP);
                        html.println("allowDiyPartCode(%s);", allowDiyPartCode);
                    });
                    // 启用批号管理
                    jspPage.addScriptFunction((html) -> {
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
                    List<Brand_Recoder> brand_list = getBrand_List(brand);
                    List<Class1Record> class1_list = getClass1_List(class1);
                    List<String> boxUnit_list = getBoxUnit_List();
                    DataSet items = new DataSet();
                    // 若初始化仓库为空,则默认使用系统给出
                    if (CWCode == null || "".equals(CWCode))
                        CWCode = DefaultCWCode.getString(this);
                    // 获取商品规格
                    DataSet ds1 = new DataSet();

                    // 初始化时将品牌和大类选中
                    String checkedClass1 = "";
                    String checkedBrand = "";
                    // 只有品牌定制的数据才需要弹出规格选择框
                    if ("2".equals(classify)) {
                        LocalService svr1 = new LocalService(this, StockServices.TAppPartStock.download.id());
                        // A failed lookup only sets the message. The code still goes on to read
                        // dataOut, so the fields may stay empty.
                        if (!svr1.exec("Code_", marque, "operate", "modify")) {
                            jspPage.setMessage(svr1.message());
                        }
                        checkedBrand = svr1.dataOut().getString("Brand_");
                        checkedClass1 = svr1.dataOut().getString("Class1_");
                        class2 = svr1.dataOut().getString("Class2_");
                        class3 = svr1.dataOut().getString("Class3_");
                        ds1.setJson(svr1.dataOut().getString("Option_"));
                        // Each Option_ string is split into an array and also rejoined into
                        // "Option" for the selectOption link in the template. For example, "红,蓝"
                        // gives the array ["红","蓝"] and Option "红,蓝".
                        for (DataRow record : ds1) {
                            String[] arr = record.getString("Option_").split(",");
                            record.setValue("Option_", arr);
                            StringBuilder option = new StringBuilder();
                            for (String str : arr) {
                                option.append(str).append(",");
                            }
                            record.setValue("Option", option.substring(0, option.length() - 1));
                            desc = svr1.dataOut().getString("Desc_");
                            class2 = svr1.dataOut().getString("Class2_");
                            class3 = svr1.dataOut().getString("Class3_");
                            inUp = svr1.dataOut().getString("InUP_");
                            outUp = svr1.dataOut().getString("OutUP_");
                            outUp2 = svr1.dataOut().getString("OutUp2_");
                            listUp = svr1.dataOut().getString("ListUP_");
                            vipUp = svr1.dataOut().getString("VipUP_");
                            goodsValue = svr1.dataOut().getString("GoodsValue_");
                        }
                    } else {
                        // Every classify other than "2" gets the new-part title. Only classify "0"
                        // gets the second button, which submits 'false'.
                        header.setPageTitle(Lang.as("新增商品料号"));
                        if ("0".equals(classify))
                            footer.addButton(Lang.as("保存&复制"), "javascript:submitForm('form1','false')");
                    }
                    // 复制商品逻辑
                    if (paste != null && !"".equals(paste)) {
                        // An empty queued code returns the page at once with a message, without
                        // running the save branch below.
                        if ("".equals(jspPage.getValue(buffCopy, "code"))) {
                            jspPage.setMessage(Lang.as("复制的商品编号为空，请重新复制"));
                            return jspPage;
                        }
                        // The buffered code is URL-encoded, so it is decoded as UTF-8 before the
                        // lookup.
                        String copCode = Utils.decode(jspPage.getValue(buffCopy, "code"), StandardCharsets.UTF_8);
                        // Clearing the code right after reading it makes each paste one-shot. A
                        // reload without a new copy hits the empty-code check above.
                        buffCopy.setValue("code", "");
                        ServiceSign svr1 = StockServices.TAppPartStock.download.callLocal(this,
                                DataRow.of("Code_", copCode));
                        if (svr1.isFail()) {
                            jspPage.setMessage(svr1.message());
                            return jspPage;
                        }
                        // The copied code is put into the code field only when custom part codes
                        // are on. Otherwise partCode keeps the request value.
                        partCode = AllowDiyPartCode.isOn(this) ? copCode : partCode;
                        DataSet ds2 = svr1.dataOut();
                        // A service call that succeeds but returns no row means the code does not
                        // exist, so the copy stops here.
                        if (ds2.eof()) {
                            jspPage.setMessage(Lang.as("复制的商品编号不存在，无法复制"));
                            return jspPage;
                        }
                        desc = ds2.getString("Desc_");
                        spec = ds2.getString("Spec_");
                        enDesc = ds2.getString("EnDesc_");
                        enSpec = ds2.getString("EnSpec_");
                        eShopDesc = ds2.getString("EShopDesc_");
                        weight = ds2.getString("Weight_");
                        volume = ds2.getString("Volume_");
                        brand_list = getBrand_List(ds2.getString("Brand_"));
                        class1 = ds2.getString("Class1_");
                        class1_list = getClass1_List(class1);
                        class2 = ds2.getString("Class2_");
                        class3 = ds2.getString("Class3_");
                        CWCode = ds2.getString("CWCode_");
                        unit = ds2.getString("Unit_");
                        inUp = ds2.getString("InUP_");
                        outUp = ds2.getString("OutUP_");
                        outUp2 = ds2.getString("OutUP2_");
                        listUp = ds2.getString("ListUP_");
                        vipUp = ds2.getString("VipUP_");
                        barCode = ds2.getString("Barcode_");
                        oldBarCode = ds2.getString("OldBarcode_");
                        modelCode = ds2.getString("ModelCode_");
                        partType = ds2.getString("PartType_");
                        boxUnit = ds2.getString("BoxUnit_");
                        boxNum = ds2.getString("BoxNum_");
                        defaultCW = ds2.getString("DefaultCW_");
                        allowDiscount = ds2.getString("AllowDiscount_");
                        remark = ds2.getString("Remark_");
                        partSource = ds2.getString("PartSource_");
                        useLotNumber = ds2.getBoolean("UseLotNumber_");
                        warrantyDay = ds2.getString("WarrantyDay_");
                        goodsValue = ds2.getString("GoodsValue_");
                        // Plugins read their own extra fields from the same downloaded row.
                        pluginList.forEach((plugin) -> plugin.appendBySelf_attachDataFromDataOut(ds2));
                        // A message stored with the copy request is shown once and then cleared.
                        if (!"".equals(jspPage.getValue(buffCopy, "msg"))) {
                            jspPage.setMessage(jspPage.getValue(buffCopy, "msg"));
                            buffCopy.setValue("msg", "");
                        }
                    }

                    // 保存商品资料
                    if (save != null && !"".equals(save)) {
                        brand = getParams("brand");
                        class1 = getParams("class1");
                        class2 = getParams("class2");
                        class3 = getParams("class3");
                        desc = getParams("desc");
                        spec = getParams("spec");
                        enDesc = getParams("enDesc");
                        enSpec = getParams("enSpec");
                        eShopDesc = getParams("eShopDesc");
                        unit = getParams("unit");
                        inUp = getParams("inUP");
                        outUp = getParams("outUP");
                        vipUp = getParams("vipUP");
                        outUp2 = getParams("outUP2");
                        listUp = getParams("listUP");
                        initStock = getParams("initStock");
                        barCode = getParams("barCode");
                        oldBarCode = getParams("oldBarCode");
                        modelCode = getParams("modelCode");
                        partType = getParams("partType");
                        allowDiscount = getParams("allowDiscount");
                        remark = getParams("remark");
                        boxUnit = getParams("boxUnit");
                        CWCode = getParams("CWCode");
                        defaultCW = getParams("defaultCW");
                        boxNum = getParams("boxNum");
                        boxCode = getParams("boxCode");
                        weight = getParams("weight");
                        volume = getParams("volume");
                        classify = getParams("classify");
                        partSource = getParams("partSource");
                        // Any non-empty value counts as checked, because an unticked checkbox
                        // posts nothing.
                        useLotNumber = !Utils.isEmpty(getParams("useLotNumber"));
                        warrantyDay = getParams("WarrantyDay_");
                        deptCode = getParams("deptCode");
                        deptName = getParams("deptName");
                        supCode = getParams("supCode");
                        supName = getParams("supName");
                        goodsValue = getParams("goodsValue");
                        pluginList.forEach((plugin) -> plugin.appendBySelf_attachDataFromRequest(this));
                    }

                    // 显示表单
                    UIDiv div = new UIDiv(jspPage.getContent());
                    div.setCssClass("scrollArea");
                    DataRow row = new DataRow();
                    row.setValue("search_icon", imageConfig.SEARCH_ICON());
                    row.setValue("classify", classify);
                    boolean isJiangShan = PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class);
                    // Effectively final copy of class1, so the lambda below can capture it.
                    String newClass1 = class1;
                    // Plugins write to the row before the standard fields are set. A plugin value
                    // under one of the keys set below is overwritten.
                    pluginList.forEach((plugin) -> plugin.appendBySelf_save_paste(this, row, save, paste, newClass1));
                    row.setValue("classifyName", classifyName)
                            .setValue("class2", class2)
                            .setValue("class3", class3)
                            .setValue("partCode", partCode)
                            .setValue("desc", desc)
                            .setValue("spec", spec)
                            .setValue("unit", unit)
                            .setValue("enDesc", enDesc)
                            .setValue("enSpec", enSpec)
                            .setValue("eShopDesc", eShopDesc)
                            .setValue("CWCode", CWCode)
                            .setValue("weight", weight)
                            .setValue("volume", volume);
                    row.setValue("inUP", inUp)
                            .setValue("outUP", outUp)
                            .setValue("outUP2", outUp2)
                            .setValue("listUP", listUp)
                            .setValue("vipUP", vipUp)
                            .setValue("initStock", initStock)
                            .setValue("barCode", barCode)
                            .setValue("oldBarCode", oldBarCode)
                            .setValue("boxCode", boxCode)
                            .setValue("modelCode", modelCode)
                            .setValue("partType", partType)
                            .setValue("allowDiscount", allowDiscount)
                            .setValue("goodsValue", goodsValue);
                    row.setValue("boxUnit", boxUnit)
                            .setValue("boxNum", boxNum)
                            .setValue("defaultCW", defaultCW)
                            .setValue("remark", remark)
                            .setValue("deptName", deptName)
                            .setValue("supName", supName)
                            .setValue("supCode", supCode)
                            .setValue("deptCode", deptCode)
                            .setValue("partSource", partSource)
                            .setValue("WarrantyDay_", warrantyDay)
                            .setValue("useLotNumber", useLotNumber)
                            .setValue("enable_linked_lotno_", false);
                    // 构建表单
                    VuiForm ssrForm = new VuiForm(div);
                    ssrForm.setRole("modify");
                    // strict(false) lets the form render with row fields that have no matching
                    // block.
                    ssrForm.action("TFrmPartInfo.appendBySelf").dataRow(row).strict(false);
                    ssrForm.templateId(getClass().getSimpleName() + "_appendBySelf_form").setId("form1");
                    SsrFormStyleDefault formStyle = ssrForm.defaultStyle();
                    ssrForm.addBlock(formStyle.getHiddenField("classify", "classify"));
                    // The template items "..._开始" and "..._结束" open and close a fieldset. Their
                    // place in the addColumn lists below must bracket the fields that belong
                    // inside.
                    ssrForm.template().items().put("商品信息_开始", new SsrBlock(String.format(
                            "<fieldset class=\"fieldset\"> <legend>%s</legend>\n", Lang.as("商品信息"))));
                    ssrForm.onGetHtml("商品规格", (ssr) -> ssr.dataSet(ds1));
                    ssrForm.addBlock(formStyle.getString(Lang.as("商品类别"), "classifyName").readonly(true));
                    // 商品品牌
                    Map<String, String> brandMap = new LinkedHashMap<>();
                    String brandChecked = "";
                    for (Brand_Recoder brandRecoder : brand_list) {
                        brandMap.put(brandRecoder.getCode(), brandRecoder.getName());
                        // The last matching entry wins. An entry matches if it carries a selected
                        // name or if its code equals the brand read from the marque.
                        if (!Utils.isEmpty(brandRecoder.getSelected_name()) || brandRecoder.getCode().equals(checkedBrand))
                            brandChecked = brandRecoder.getName();
                    }
                    row.setValue("brand", brandChecked);
                    ssrForm.addBlock(formStyle.getString(Lang.as("商品品牌"), "brand").toMap(brandMap)
                            .dialog("showBrandDialog"));
                    // 商品大类
                    if (isJiangShan) {
                        FormCodeNameField fdClass1 = formStyle.getCodeName(Lang.as("商品大类"), "class1_code");
                        ssrForm.addBlock(fdClass1.field("class1_code,class1"))
                                .option("_dialog", "showPartCategoryDialog('class1,class2,class3')");
                    } else {
                        Map<String, String> class1Map = new LinkedHashMap<>();
                        String class1Checked = "";
                        for (Class1Record class1Record : class1_list) {
                            class1Map.put(class1Record.getCode(), class1Record.getName());
                            if (!Utils.isEmpty(class1Record.getSelected_name()) || class1Record.getCode().equals(checkedClass1))
                                class1Checked = class1Record.getName();
                        }
                        row.setValue("class1", class1Checked);
                        ssrForm.addBlock(formStyle.getString(Lang.as("商品大类"), "class1").toMap(class1Map))
                                .option("_dialog", "showProductClassDialog('class1,class2,class3')");
                    }
                    // 商品中类
                    ssrForm.addBlock(formStyle.getString(Lang.as("商品中类"), "class2")
                            .placeholder(isJiangShan ? Lang.as("商品中类不允许为空") : Lang.as("中类"))
                            .readonly(isJiangShan));
                    if (isJiangShan) {
                        ssrForm.addBlock(formStyle.getHiddenField("class2_code", "class2_code"));
                        ssrForm.addColumn("class2_code");
                    }
                    // 商品系列
                    ssrForm.addBlock(formStyle.getString(Lang.as("商品系列"), "class3")
                            .placeholder(Lang.as("系列")).readonly(isJiangShan)
                            .mark(isJiangShan ? Lang.as("商品大类、中类为必填项！") : Lang.as("商品大类为必选项，不允许为空！中类和系列按商品的实际情况填写或不填写！")));
                    if (isJiangShan) {
                        ssrForm.addBlock(formStyle.getHiddenField("class3_code", "class3_code"));
                        ssrForm.addColumn("class3_code");
                    }
                    // 商品料号
                    ssrForm.addBlock(formStyle.getString(Lang.as("商品编号"), "partCode")
                            .mark(Lang.as("系统默认为您建立商品料号，当您开启自建料号权限时，此项则为必须填写，并且不能包含特殊字符：星号(*)、问号(?)、单引号(')、双引号(\\\")！")));
                    // addColumn fixes the order in which blocks are printed. A block added with
                    // addBlock but never listed here is not placed in this section.
                    ssrForm.addColumn("商品信息_开始", Lang.as("商品类别"), Lang.as("商品品牌"), Lang.as("商品大类"), Lang.as("商品中类"), Lang.as("商品系列"), Lang.as("商品编号"));
                    // 商品品名，商品规格
                    boolean hasds1 = ds1.eof();
                    if (hasds1) {
                        ssrForm.addBlock(formStyle.getString(Lang.as("商品品名"), "desc")
                                .expand(true).required(true)
                                .mark(Lang.as("商品品名为必填项，不允许为空！")));
                        ssrForm.addBlock(formStyle.getString(Lang.as("商品规格"), "spec")
                                .expand(true));
                        ssrForm.addColumn(Lang.as("商品品名"), Lang.as("商品规格"));
                    } else {
                        ssrForm.addBlock(formStyle.getString(Lang.as("商品品名"), "desc")
                                .expand(true).readonly(true));
                        // Each option row prints a hidden "property" input holding the name, then
                        // a text "property" input holding the value. updateProperty depends on
                        // this name-then-value order when it pairs the posted values.
                        ssrForm.template().items().put("商品规格", new SsrBlock(String.format(
                                "<div class=\"fieldBorder\">\n" +
                                        "    <li><span style='margin: 0 2em'>%s：</span></li>\n" +
                                        "    ${dataset.begin}\n" +
                                        "    <li>\n" +
                                        "        <label for=\"property_${Name_}\">${Name_}：</label>\n" +
                                        "        <div>\n" +
                                        "            <input autocomplete=\"off\" name=\"property\" type=\"hidden\" value=\"${Name_}\">\n" +
                                        "            <input autocomplete=\"off\" name=\"property\" type=\"text\" id=\"property_${Name_}\"\n" +
                                        "                value=\"${Default_}\">\n" +
                                        "            <span role=\"suffix-icon\">\n" +
                                        "                <a href=\"javascript:selectOption('property_${Name_}','${Option}')\">\n" +
                                        "                    <img src=\"${search_icon}\">\n" +
                                        "                </a>\n" +
                                        "            </span>\n" +
                                        "        </div>\n" +
                                        "    </li>\n" +
                                        "    ${dataset.end}\n" +
                                        "</div>\n", Lang.as("商品规格"))));
                        ssrForm.onGetHtml("商品规格", (ssr) -> ssr.dataSet(ds1));
                        ssrForm.addColumn(Lang.as("商品品名"), "商品规格");
                    }
                    // 商品单位，商品英文品名，商品英文规格
                    ssrForm.addBlock(formStyle.getString(Lang.as("商品单位"), "unit"));
                    ssrForm.addBlock(formStyle.getString(Lang.as("英文品名"), "enDesc"));
                    ssrForm.addBlock(formStyle.getString(Lang.as("英文规格"), "enSpec"));
                    // 电商中文品名
                    ssrForm.addBlock(formStyle.getString(Lang.as("电商名称"), "eShopDesc")
                            .mark(Lang.as("此栏位应用于钓友汇，若有维护此栏位，则在钓友汇中优先显示此栏位内容")));
                    ssrForm.addBlock(formStyle.getString(Lang.as("默认仓别"), "CWCode").dialog("showPartStockDialog"));
                    // 单位重量，单位体积
                    ssrForm.addBlock(formStyle.getString(Lang.as("单位重量"), "weight"));
                    ssrForm.addBlock(formStyle.getString(Lang.as("单位体积"), "volume"));
                    //期初库存
                    ssrForm.addBlock(formStyle.getString(Lang.as("期初库存"), "initStock")
                            .mark(Lang.as("商品当前的期初库存。若无、不清楚或已经存在商品出入库记录，该栏位不允许变更，默认为0，待盘点后在【库存管理】下的【库存盘点调整】程式进行登记即可！")));
                    //条码，商品型号，商品类型
                    ssrForm.addBlock(formStyle.getString(Lang.as("商品条码"), "barCode")
                            .placeholder(Lang.as("商品条码必须为13位数字"))
                            .mark(Lang.as("在此项将条码输入，若没有，则不填写。导入系统后，系统会自动生成有效条码，系统自动生成的条码与所填写的商品条码同样有效！")));
                    ssrForm.addBlock(formStyle.getString(Lang.as("旧条码"), "oldBarCode")
                            .mark(Lang.as("商品本身的条码，若商品有条码，在此项将条码输入，若没有，则不填写。")));
                    ssrForm.addBlock(formStyle.getString(Lang.as("外箱条码"), "boxCode"));
                    ssrForm.addBlock(formStyle.getString(Lang.as("商品型号"), "modelCode"));
                    ssrForm.addBlock(formStyle.getString(Lang.as("商品类型"), "partType"));
                    ssrForm.addBlock(formStyle.getString(Lang.as("货物价值"), "goodsValue"));
                    ssrForm.template().items().put("商品信息_结束", new SsrBlock("</fieldset>"));
                    ssrForm.addColumn(Lang.as("商品单位"), Lang.as("英文品名"), Lang.as("英文规格"),
                            Lang.as("电商名称"), Lang.as("默认仓别"), Lang.as("单位重量"), Lang.as("单位体积"),
                            Lang.as("期初库存"), Lang.as("商品条码"), Lang.as("旧条码"),
                            Lang.as("外箱条码"), Lang.as("商品型号"), Lang.as("商品类型"), Lang.as("货物价值"), "商品信息_结束");

                    ssrForm.template().items().put("价格明细_开始", new SsrBlock(String.format(
                            "<fieldset class=\"fieldset\"> <legend>%s</legend>\n", Lang.as("价格明细"))));
                    ssrForm.addBlock(formStyle.getNumber(Lang.as("进货价"), "inUP"));
                    ssrForm.addBlock(formStyle.getNumber(Lang.as("出厂价"), "outUP"));
                    ssrForm.addBlock(formStyle.getNumber(Lang.as("批发价"), "outUP2"));
                    ssrForm.addBlock(formStyle.getNumber(Lang.as("零售价"), "listUP"));
                    ssrForm.addBlock(formStyle.getNumber(Lang.as("会员价"), "vipUP")
                            .mark(Lang.as("会员价应为零售价乘以会员折扣率")));
                    ssrForm.addBlock(formStyle.getString(Lang.as("是否允许打折"), "allowDiscount")
                            .toMap(Map.of("0", Lang.as("不允许打折"), "1", Lang.as("允许打折"))));
                    ssrForm.template().items().put("价格明细_结束", new SsrBlock("</fieldset>"));
                    ssrForm.addColumn("价格明细_开始", Lang.as("进货价"), Lang.as("出厂价"),
                            Lang.as("批发价"), Lang.as("零售价"), Lang.as("会员价"), Lang.as("是否允许打折"), "价格明细_结束");

                    ssrForm.template().items().put("其他内容_开始", new SsrBlock(String.format(
                            "<fieldset class=\"fieldset\"> <legend>%s</legend>\n", Lang.as("其他内容"))));
                    // 包装单位，单位包装量，默认储位
                    ssrForm.template().items().put("包装单位", new SsrBlock(String.format(
                            "<li>\n" +
                                    "    <label for=\"boxUnit\">%s</label>\n" +
                                    "    <div>\n" +
                                    "        <input autocomplete=\"off\" onclick=\"showSelect('boxUnit','dbgridBox')\" name=\"boxUnit\" id=\"boxUnit\"\n" +
                                    "            type=\"text\" value=\"${boxUnit}\">\n" +
                                    "        <table\n" +
                                    "            style=\"background: rgb(238, 238, 238); top: 33px; left: 0px; position: absolute; z-index: 10; margin: 0px; border: 1px solid rgb(234, 237, 243); width: 272px; display: none;\"\n" +
                                    "            id=\"dbgridBox\" class=\"dbgrid\">\n" +
                                    "            <tbody>\n" +
                                    "                ${list.begin}\n" +
                                    "                <tr>\n" +
                                    "                    <td onclick=\"giveValueToInput('${list.item}','boxUnit','dbgridBox')\">${list.item}</td>\n" +
                                    "                </tr>\n" +
                                    "                ${list.end}\n" +
                                    "            </tbody>\n" +
                                    "        </table>\n" +
                                    "    </div>\n" +
                                    "</li>\n", Lang.as("包装单位"))));
                    // Fills the drop-down table of the custom box-unit input from the list loaded
                    // earlier.
                    ssrForm.onGetHtml("包装单位", (ssr) -> {
                        for (String BoxUnit : boxUnit_list) {
                            ssr.toList(BoxUnit);
                        }
                    });
                    ssrForm.addBlock(formStyle.getString(Lang.as("单位包装量"), "boxNum"));
                    ssrForm.addBlock(formStyle.getString(Lang.as("默认储位"), "defaultCW"));
                    // 备注信息
                    ssrForm.addBlock(formStyle.getString(Lang.as("备注信息"), "remark"));
                    // 部门代号
                    ssrForm.addBlock(formStyle.getCodeName(Lang.as("生产单位"), "deptCode",
                            "showDepartmentDialog", "", "12").field("deptCode,deptName"));
                    // 主供应商
                    ssrForm.addBlock(formStyle.getCodeName(Lang.as("主供应商"), "supCode",
                            DialogConfig.showSupDialog()).field("supCode,supName"));
                    // 商品来源
                    ssrForm.addBlock(formStyle.getString(Lang.as("商品来源"), "partSource").toMap(Map.of("0", Lang.as("外购件"), "1",
                            Lang.as("自制件"), "2", Lang.as("委外件"), "3", Lang.as("客供件"))));
                    // 保质期(天)
                    ssrForm.addBlock(formStyle.getString(Lang.as("保质期(天)"), "WarrantyDay_"));
                    // 启用批号管理
                    ssrForm.addBlock(formStyle.getBoolean(Lang.as("启用批号管理"), "useLotNumber")
                            .mark(Lang.as("同一天内，料号只允许 启用/取消 批号管理一次")));
                    ssrForm.addColumn("其他内容_开始", "包装单位", Lang.as("单位包装量"), Lang.as("默认储位"),
                            Lang.as("备注信息"), Lang.as("生产单位"), Lang.as("主供应商"),
                            Lang.as("商品来源"), Lang.as("保质期(天)"), Lang.as("启用批号管理"));

                    // Plugin columns are added before "其他内容_结束", so they render inside the 其他内容
                    // fieldset.
                    pluginList.forEach((plugin) -> plugin.appendBySelf_attachColumn(this, ssrForm));

                    ssrForm.template().items().put("其他内容_结束", new SsrBlock("</fieldset>"));
                    ssrForm.addColumn("其他内容_结束");

                    // 保存
                    if (save != null && !"".equals(save)) {
                        // 保存资料
                        DataRow head = new DataRow();
                        // Code_ is sent only when custom codes are allowed. Otherwise it is left
                        // out, and the code returned by Append is used.
                        if (allowDiyPartCode) {
                            partCode = getParams("partCode");
                            head.setValue("Code_", partCode);
                        }
                        head.setValue("Brand_", brand);
                        head.setValue("Class1_", class1);
                        head.setValue("Class2_", class2);
                        head.setValue("Class3_", class3);
                        head.setValue("Desc_", desc);
                        head.setValue("Spec_", spec);
                        head.setValue("EnDesc_", enDesc);
                        head.setValue("EnSpec_", enSpec);
                        head.setValue("EShopDesc_", eShopDesc);
                        head.setValue("Unit_", unit);
                        head.setValue("InUP_", inUp);
                        head.setValue("OutUP_", outUp);
                        head.setValue("VipUP_", vipUp);
                        head.setValue("OutUP2_", outUp2);
                        head.setValue("ListUP_", listUp);
                        head.setValue("InitStock_", initStock);
                        head.setValue("Barcode_", barCode);
                        head.setValue("OldBarCode_", oldBarCode);
                        head.setValue("ModelCode_", modelCode);
                        head.setValue("PartType_", partType);
                        head.setValue("AllowDiscount_", allowDiscount);
                        head.setValue("Remark_", remark);
                        head.setValue("BoxUnit_", boxUnit);
                        head.setValue("CWCode_", CWCode);
                        head.setValue("DefaultCW_", defaultCW);
                        head.setValue("BoxNum_", boxNum);
                        head.setValue("BoxCode_", boxCode);
                        head.setValue("Weight_", weight);
                        head.setValue("Volume_", volume);
                        head.setValue("Classify_", classify);
                        head.setValue("PartSource_", partSource);
                        head.setValue("DeptCode_", deptCode);
                        head.setValue("DeptName_", deptName);
                        head.setValue("SupCode_", supCode);
                        head.setValue("SupName_", supName);
                        head.setValue("UseLotNumber_", useLotNumber);
                        head.setValue("WarrantyDay_", warrantyDay);
                        head.setValue("GoodsValue_", goodsValue);
                        // Effectively final copy of classify for the plugin lambda.
                        String classifyFnl = classify;
                        pluginList.forEach((plugin) -> plugin.appendBySelf_attachHead(this, classifyFnl, allowDiyPartCode, head));

                        // 自定义品牌相关处理
                        if ("2".equals(classify)) {
                            // Only classify "2" saves the marque link and the property list.
                            head.setValue("Marque_", marque);
                            String[] property = getRequest().getParameterValues("property");
                            List<String> propertys = updateProperty(property);
                            StringBuilder op = new StringBuilder();
                            DataSet option = new DataSet();
                            for (String item : propertys) {
                                // Skips entries without a value. String.split drops trailing empty
                                // strings, so a pair with an empty value ("颜色`") splits to length
                                // 1 and is skipped here.
                                if (item.isEmpty() || item.split("`").length < 2)
                                    continue;
                                option.append();
                                option.setValue("Name_", item.split("`")[0]);
                                option.setValue("Value_", item.split("`")[1]);
                                // 特定帐套的规格只取规格与色号的值
                                if ("184021".equals(getCorpNo())) {
                                    if (Lang.as("规格").equals(item.split("`")[0]) || Lang.as("色号").equals(item.split("`")[0]))
                                        op.append(item.split("`")[1]).append(",");
                                } else {
                                    op.append(item.replace("`", "：")).append("，");
                                }
                            }
                            // The full name/value list is always stored in Option_, even when
                            // Spec_ is built from only part of it.
                            head.setValue("Option_", option.json());
                            // Removes the one trailing separator. When nothing was collected,
                            // Spec_ keeps the value typed into the form.
                            if (op.toString().length() > 0)
                                head.setValue("Spec_", op.toString().substring(0, op.toString().length() - 1));
                        }
                        // 对象类型
                        head.setValue("ObjType_", jspPage.getValue(buff1, "objType"));

                        // 检查商品品牌
                        if (brand == null || "".equals(brand) || "*".equals(brand)) {
                            jspPage.setMessage(Lang.as("商品品牌不允许为空，请您先选择一个商品品牌！"));
                            items = getAppendPartNew(jspPage, buff, partInfo, save, partCode);
                            return jspPage;
                        }

                        // 检查商品大类
                        if (class1 == null || "".equals(class1)) {
                            jspPage.setMessage(Lang.as("商品大类不能为空，请您选择一个商品大类！"));
                            items = getAppendPartNew(jspPage, buff, partInfo, save, partCode);
                            return jspPage;
                        }
                        {
                            ServiceSign svr3 = StockServices.TAppPartStock.Append.callLocal(this, head);
                            if (svr3.isFail()) {
                                jspPage.setMessage(svr3.message());
                                items = getAppendPartNew(jspPage, buff, partInfo, save, partCode);
                                return jspPage;
                            }

                            // The 保存 button posts 'true', which clears the inputs after a save.
                            // 保存&复制 posts 'false', which keeps them for the next, similar part.
                            if (Boolean.parseBoolean(save))
                                jspPage.addScriptCode((html) -> html.println("clearInput();"));

                            // From here on partCode is the code the Append service actually saved.
                            // Without custom codes this is the code the service generated.
                            partCode = svr3.dataOut().getString("Code_");
                            jspPage.setMessage(Lang.as("商品添加成功！"));
                            // A new part of classify "1" goes straight on to marque setup,
                            // carrying its new code.
                            if ("1".equals(classify))
                                return new RedirectPage(this, "FrmMarque.setMarque?marque=" + partCode);
                            if ("2".equals(classify)) {
                                // Classify "2" links the new part back to its marque and then goes
                                // to the marque's item list.
                                LocalService svr1 = new LocalService(this, StockServices.SvrMarque.updateClassifyToMarque.id());
                                svr1.dataIn().head().setValue("Marque_", marque);
                                svr1.dataIn().head().setValue("PartCode_", partCode);
                                svr1.exec();
                                // The success message is put into a user buffer so the page it
                                // redirects to can show it.
                                try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode())) {
                                    buff2.setValue("msg", jspPage.getMessage());
                                    return new RedirectPage(this, "FrmMarque.subitemList");
                                }
                            }
                        }
                    }
                    // Reached on plain loads, on copy loads and after a successful classify "0"
                    // save. For a save, this is where the new part joins the session list.
                    items = getAppendPartNew(jspPage, buff, partInfo, save, partCode);
                    // A message left in the append buffer by another request is shown once and
                    // then cleared.
                    String msg = jspPage.getValue(buff, "msg");
                    if (!"".equals(msg)) {
                        jspPage.setMessage(msg);
                        buff.setValue("msg", "");
                    }
                    // The grid shows only parts saved in this session. It is left out entirely
                    // while that list is empty.
                    if (items.size() > 0) {
                        DataGrid grid = new DataGrid(div);
                        grid.setDataSet(items);
                        StringField col1 = new StringField(grid, Lang.as("商品编号"), "Code_", 4);
                        StringField col2 = new StringField(grid, Lang.as("商品品牌"), "Brand_", 4);
                        StringField col3 = new StringField(grid, Lang.as("商品类别"), "PartClass_", 4);
                        col3.createText((record, html) -> {
                            String class1T = (String) record.getValue("Class1_");
                            String class2T = (String) record.getValue("Class2_");
                            String class3T = (String) record.getValue("Class3_");
                            String partClass = class1T;
                            // Joins the categories with "-". For example, A, B, C gives "A-B-C"
                            // and A, B, "" gives "A-B". An empty class2 with a non-empty class3
                            // gives "A--C".
                            if (!"".equals(class2T)) {
                                partClass = class1T + "-" + class2T;
                            }
                            if (!"".equals(class3T)) {
                                partClass = class1T + "-" + class2T + "-" + class3T;
                            }
                            html.println(partClass);
                        });
                        StringField col4 = new StringField(grid, Lang.as("品名规格"), "DescSpec_", 4);
                        col4.createText((record, html) -> {
                            String descT = (String) record.getValue("Desc_");
                            String spec2T = (String) record.getValue("Spec_");
                            // A blank spec shows the name alone. Otherwise the spec is added after
                            // "，".
                            String descSpec = spec2T.trim().isEmpty() ? descT : descT + "，" + spec2T;
                            html.println(descSpec);
                        });
                        StringField col5 = new StringField(grid, Lang.as("商品单位"), "Unit_", 4);
                        col5.setAlign("center");
                        StringField col6 = new StringField(grid, Lang.as("商品条码"), "Barcode_", 4);
                        new StringField(grid, Lang.as("商品型号"), "ModelCode_", 4);
                        new StringField(grid, Lang.as("商品类型"), "PartType_", 4);
                        // The grid brings its own scrolling, so the outer scrollArea class is
                        // removed from its parent.
                        jspPage.addScriptCode((html) -> html.println("$('.dbgrid').parent().removeClass('scrollArea');"));
                        new OperaField(grid).createUrl((record, url) -> {
                            url.setSite("TFrmPartImage.listPartImages");
                            url.putParam("partCode", record.getString("Code_"));
                            url.setTarget("_blank");
                        }).setValue(Lang.as("上传附件"));

                        // Phone screens stack the fields into short table lines. Desktop keeps one
                        // row per part and only adds padding.
                        if (getClient().isPhone()) {
                            AbstractField it = new ItField(grid);
                            col4.setShortName("");
                            grid.addLine().addItem(it, col4);
                            grid.addLine().addItem(col2, col1).setTable(true);
                            grid.addLine().addItem(col3).setTable(true);
                            grid.addLine().addItem(col5, col6).setTable(true);
                        } else {
                            grid.setCssProperty("style", "padding: 0.75rem;");
                        }
                    }
                }
            }
        }
        return jspPage;
    }

    /**
     * Pairs up the posted "property" values, which the spec template sends alternately as a hidden
     * name and a typed value. Each pair becomes one "name`value" string. For example,
     * ["颜色","红","尺寸","L"] gives ["颜色`红","尺寸`L"]. A null array gives an empty list. An odd trailing
     * name gives a lone "name" entry, which the caller skips.
     */
    private List<String> updateProperty(String[] args) {
        List<String> items = new ArrayList<>();
        if (args == null)
            return items;
        StringBuilder item = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            // Every even index after the first starts a new pair, so the finished pair is flushed
            // first with its trailing backtick cut off.
            if (i > 0 && i % 2 == 0) {
                items.add(item.substring(0, item.length() - 1));
                item = new StringBuilder(args[i] + "`");
            } else {
                item.append(args[i]).append("`");
            }
        }
        // After the loop the last pair is still in the builder. It is added only if at least one
        // value was read.
        if (!"".equals(item.toString()))
            items.add(item.substring(0, item.length() - 1));
        return items;
    }

    /**
     * Keeps the running list of parts added in this session. The list is read from the "partInfo"
     * key of the append buffer and written back on every call. The just-saved part is appended to
     * it. The returned DataSet is the same partInfo object the caller passed in.
     */
    private DataSet getAppendPartNew(UICustomPage jspPage, MemoryBuffer buff,
                                     DataSet partInfo, String save, String partCode) throws WorkingException {
        partInfo.setJson(jspPage.getValue(buff, "partInfo"));
        DataSet ds = new DataSet();
        // With an empty partCode no lookup is made, so nothing is appended. A failed lookup throws
        // WorkingException instead of returning an empty list.
        if (!Utils.isEmpty(partCode)) {
            ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this, DataRow.of("Code_", partCode));
            if (svr.isFail())
                throw new WorkingException(svr.message());
            ds = svr.dataOut();
        }
        // A row is appended only on a save request where the code was found. Plain page loads and
        // paste loads only re-read and re-store the list.
        if (!ds.eof() && save != null && !"".equals(save) && partCode != null && !"".equals(partCode)) {
            partInfo.append();
            partInfo.copyRecord(ds.current());
        }
        buff.setValue("partInfo", partInfo.json());
        return partInfo;
    }
}
