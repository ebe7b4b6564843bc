package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.MultipartFiles;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.other.BuildRecord;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import com.sytenix.pdm.entity.PartInfoRecord;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TypeSet;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableSyncERP;
import site.diteng.common.admin.services.options.corp.SafetyStockSynPartStock;
import site.diteng.common.crm.entity.ObjectTypeEntity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIFilesList;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.pdm.forms.Class1Record;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.StockServices;

@Webform(module = "Pdm", name = "商品资料维护", group = MenuGroupEnum.日常操作)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class TFrmPartInfo extends CustomForm implements BuildRecord, IimportExcel {

    public interface Plugin_TFrmPartInfo_modify extends Plugin {
        void modify_row(DataRow row, PartInfoRecord record);

        void modify_attachColumn(IForm form, VuiForm page);

        void modify_attachRow(DataRow row, PartInfoRecord record);

        void modify_attachHeadIn(DataSet data, IForm form);
    }
    public IPage modify() throws DataValidateException, WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo" + getPage(), Lang.as("商品资料维护"));

        // 系統函式-插件
        List<Plugin_TFrmPartInfo_modify> pluginList = PluginFactory.getPlugins(this, Plugin_TFrmPartInfo_modify.class);

        // 加载参数
        String submit = getRequest().getParameter("opera");
        ReportOptions reportOptions = new ReportOptions(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPartInfo")) {
            String partCode = jspPage.getValue(buff, "partCode");

            // 价格修改权限
            boolean showInUP = reportOptions.getShowInUP() == UserPriceControlEnum.upReadWrite;
            boolean showOutUP = reportOptions.getShowOutUP() == UserPriceControlEnum.upReadWrite;
            boolean showWholesaleUP = reportOptions.getShowWholesaleUP() == UserPriceControlEnum.upReadWrite;
            boolean showBottomUP = reportOptions.getShowBottomUP() == UserPriceControlEnum.upReadWrite;
            String str = "";
            if (!showInUP) {
                str += Lang.as("进货价，");
            }
            if (!showOutUP) {
                str += Lang.as("零售价(会员价)，");
            }
            if (!showWholesaleUP) {
                str += Lang.as("批发价，");
            }
            if (!showBottomUP) {
                str += Lang.as("出厂价，");
            }
            if (!showInUP || !showOutUP || !showWholesaleUP || !showBottomUP) {
                jspPage.setMessage(String.format(Lang.as("您没有修改 %s 的权限，无法对其进行修改！"), str));
            }

            // 是否启用明细安全库存
            boolean enableDetailSafeStock = SafetyStockSynPartStock.isOn(this);

            // 保存数据
            if (submit != null) {
                // 单据信息
                String desc = getRequest().getParameter("desc");
                if (desc == null || "".equals(desc)) {
                    jspPage.setMessage(Lang.as("商品品名不允许为空！"));
                } else {
                    // 重组上传的对象
                    DataSet ds = new DataSet();
                    ds.append();
                    ds.setValue("CorpNo_", this.getCorpNo());
                    ds.setValue("Brand_", getRequest().getParameter("brand"));
                    ds.setValue("Code_", partCode);
                    ds.setValue("Class1_", getRequest().getParameter("class1"));
                    ds.setValue("Class2_", getRequest().getParameter("class2"));
                    ds.setValue("Class3_", getRequest().getParameter("class3"));
                    ds.setValue("Desc_", desc);
                    ds.setValue("Spec_", getRequest().getParameter("spec"));
                    ds.setValue("EnDesc_", getRequest().getParameter("enDesc"));
                    ds.setValue("EnSpec_", getRequest().getParameter("enSpec"));
                    ds.setValue("EShopDesc_", getRequest().getParameter("eShopDesc"));
                    ds.setValue("Unit_", getRequest().getParameter("unit"));
                    ds.setValue("InUP_", getRequest().getParameter("inUP"));
                    ds.setValue("OutUP_", getRequest().getParameter("outUP"));
                    ds.setValue("OutUP2_", getRequest().getParameter("outUP2"));
                    ds.setValue("ListUP_", getRequest().getParameter("listUP"));
                    ds.setValue("VipUP_", getRequest().getParameter("vipUP"));
                    ds.setValue("Used_", getRequest().getParameter("used"));
                    ds.setValue("InitStock_", getRequest().getParameter("initStock"));
                    ds.setValue("DeliveryCycle_", getRequest().getParameter("deliveryCycle"));
                    ds.setValue("VirtualStock_", getRequest().getParameter("virtualStock"));
                    ds.setValue("OverScale_", getRequest().getParameter("overScale"));
                    if (!enableDetailSafeStock) {
                        ds.setValue("WarnNum_", getRequest().getParameter("warnNum"));
                        ds.setValue("MaxStock_", getRequest().getParameter("maxStock"));
                    }
                    ds.setValue("DullStock_", getRequest().getParameter("dullStock"));
                    ds.setValue("ShareRate_", getRequest().getParameter("shareRate"));
                    ds.setValue("Barcode_", getRequest().getParameter("barCode"));
                    ds.setValue("OldBarcode_", getRequest().getParameter("oldBarCode"));
                    ds.setValue("ModelCode_", getRequest().getParameter("modelCode"));
                    ds.setValue("PartType_", getRequest().getParameter("partType"));
                    ds.setValue("AllowDiscount_", getRequest().getParameter("allowDiscount"));
                    ds.setValue("ReadmeUrl_", getRequest().getParameter("readMeUrl"));
                    ds.setValue("Remark_", getRequest().getParameter("remark"));
                    ds.setValue("BoxUnit_", getRequest().getParameter("boxUnit"));
                    ds.setValue("CWCode_", getRequest().getParameter("CWCode"));
                    ds.setValue("DefaultCW_", getRequest().getParameter("defaultCW"));
                    ds.setValue("BoxNum_", getRequest().getParameter("boxNum"));
                    ds.setValue("BomLevel_", getRequest().getParameter("bomLevel"));
                    ds.setValue("PartViewTop_", getRequest().getParameter("partViewTop"));
                    ds.setValue("Weight_", getRequest().getParameter("weight"));
                    ds.setValue("Volume_", getRequest().getParameter("volume"));
                    ds.setValue("PushMonth_", getRequest().getParameter("pushMonth"));
                    ds.setValue("SalesStatus_", getRequest().getParameter("salesStatus"));
                    ds.setValue("sales_", getRequest().getParameter("sales"));
                    ds.setValue("BoxSales_", getRequest().getParameter("boxSales") != null);
                    ds.setValue("BoxPurchase_", getRequest().getParameter("boxPurchase") != null);
                    ds.setValue("LowerShelf_", getRequest().getParameter("lowerShelf") != null);
                    ds.setValue("ForbidPur_", getRequest().getParameter("forbidPur") != null);
                    ds.setValue("PurFrontDay_", getRequest().getParameter("purFrontDay"));
                    ds.setValue("MakeCycle_", getRequest().getParameter("makeCycle"));
                    ds.setValue("QCCycle_", getRequest().getParameter("qcCycle"));
                    ds.setValue("SupCode_", getRequest().getParameter("supCode"));
                    ds.setValue("OldCode_", getRequest().getParameter("oldCode"));
                    ds.setValue("Classify_", getRequest().getParameter("classify"));
                    ds.setValue("PartSource_", getRequest().getParameter("partSource"));
                    ds.setValue("OnlineSale_", getRequest().getParameter("onlineSale"));
                    ds.setValue("DeptCode_", getRequest().getParameter("deptCode"));
                    ds.setValue("WarrantyDay_", getRequest().getParameter("WarrantyDay_"));
                    ds.setValue("LogisticsNo_", getRequest().getParameter("logisticsNo"));
                    ds.setValue("Exchange_", getRequest().getParameter("exchange") != null);
                    ds.setValue("UseLotNumber_", getRequest().getParameter("useLotNumber") != null);
                    ds.setValue("GoodsValue_", getRequest().getParameter("goodsValue"));
                    pluginList.forEach(items -> items.modify_attachHeadIn(ds, this));

                    // 当商品为规格商品时，获取所选的规格选项
                    if ("2".equals(ds.getString("Classify_")) && !PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                        String[] property = getRequest().getParameterValues("property");
                        StringBuilder op = new StringBuilder();
                        DataSet option = new DataSet();
                        for (String item : property) {
                            if (!item.isEmpty()) {
                                option.append();
                                option.setValue("Name_", item.split("`")[0]);
                                option.setValue("Value_", item.split("`")[1]);
                                // 该帐套只取规格、色号的值
                                if ("184021".equals(getCorpNo())) {
                                    if (Lang.as("规格").equals(item.split("`")[0]) || Lang.as("色号").equals(item.split("`")[0])) {
                                        op.append(item.split("`")[1]).append("，");
                                    }
                                } else {
                                    op.append(item.replace("`", "：")).append("，");
                                }
                            }
                        }
                        // 当用户未勾选任何选项时，保留原有的规格
                        if (op.toString().length() > 0) {
                            ds.setValue("Spec_", op.toString().substring(0, op.toString().length() - 1));
                        }
                        ds.setValue("Option_", option.json());
                    }

                    // 保存商品资料
                    ServiceSign svr = StockServices.TAppPartStock.modify.callLocal(this, ds);
                    if (svr.isFail()) {
                        jspPage.setMessage(Lang.as("保存信息失败，原因为：") + svr.message());
                    } else {
                        if (Utils.isEmpty(svr.dataOut().head().getString("NoticeMsg"))) {
                            jspPage.setMessage(Lang.as("保存信息成功！"));
                        } else {
                            jspPage.setMessage(String.format(Lang.as("保存信息成功！%s"), svr.dataOut().head().getString("NoticeMsg")));
                        }
                    }
                }
            }

            boolean modifyCompetence = true;
            if (!SecurityPolice.check(this, "base.product.manage", "update")) {
                jspPage.setMessage(Lang.as("您没有修改权限，若要修改，请您与管理员联系！"));
                modifyCompetence = false;
            }
            // 获取商品信息
            var svr1 = StockServices.TAppPartStock.download.callLocal(this,
                    DataRow.of("Code_", partCode, "operate", "modify"));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }

            var ds1 = svr1.dataOut();
            if (ds1.eof()) {
                header.setPageTitle(Lang.as("修改商品资料"));
                jspPage.setMessage(String.format(Lang.as("未找到料号 %s 的相关信息"), partCode));
                return jspPage;
            }

            BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);

            // 处理字段
            PartInfoRecord item = new PartInfoRecord();
            item.init(ds1.current());

            var objectName = EntityQuery.findOne(this, ObjectTypeEntity.class, item.getObjType())
                    .map(ObjectTypeEntity::getName_)
                    .orElse(item.getObjType());
            item.setObjType(objectName);
            // 读取商品的 sales_ 数据
            MongoQuery mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getPartInfo());
            mongo.add("where corpNo_='%s' and partCode_='%s'", this.getCorpNo(), partCode);
            mongo.open();
            if (!mongo.eof()) {
                item.setSales(mongo.getInt("sales_"));
            }

            // 修改权限控制
            Boolean modifyC = modifyCompetence;
            jspPage.addScriptFile("js/TFrmPartInfo_extend.js");
            jspPage.addScriptCode(html -> {
                html.println("if (!%s || '%s' == '2') {", modifyC, item.getUsed());
                html.println("    $('content input').attr('readonly', true);");
                html.println("    $('content select').attr('disabled', true);");
                html.println("    $(\"content input[type='checkbox']\").prop('disabled', true);");
                html.println("    $('content button').hide();");
                html.println("}");
                html.println("if ('%s' == '2') {", item.getClassify());
                html.println("    $('#brand').hide().next().hide();");
                html.println("    $('#brand').after($('<input/>').attr({'value': $('#brand').val(), 'readonly': true, 'type': 'text'}));");
                html.println("    $('#class1').hide().next().hide();");
                html.println("    $('#class1').after($('<input/>').attr({'value': $('#class1').val(), 'readonly': true, 'type': 'text'}));");
                html.println("    $('#class2, #class3').attr('readonly', true);");
                html.println("}");
                html.println("if (%s == '0.0') {", String.valueOf(item.getInUP()));
                html.println("    $('#inUP').css('color', 'red');");
                html.println("}");
            });
            // 勾选关联批号时自动启用批号管理，取消批号管理时同步取消关联批号
            jspPage.addScriptFunction(html -> {
                html.println("""
                        function autoOpen() {
                            if ($('#enable_linked_lotno_').prop('checked')) {
                                $('#useLotNumber').prop('checked', true);
                            }
                        }
                        function autoClose() {
                            if (!$('#useLotNumber').prop('checked')) {
                                $('#enable_linked_lotno_').prop('checked', false);
                            }
                        }
                        $(function() {
                            $('#enable_linked_lotno_').on("click", autoOpen);
                            $('#useLotNumber').on("click", autoClose);
                        });
                        """);
            });

            // 帮助信息
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.setCaption(Lang.as("基本资料"));
            section1.addLine("%s%s", Lang.as("商品编号："), partCode);
            section1.addLine("%s%s", Lang.as("商品分类："), item.getObjType());
            section1.addLine("%s%s", Lang.as("内部条码："), item.getIdCode());
            String boxUrl = String.format("<a href='TFrmPartInfo.modifyBoxInfo?partCode=%s'>%s</a>", partCode, item.getBoxCode());
            if (!modifyC || item.getUsed() == 2)
                boxUrl = item.getBoxCode();
            section1.addLine("%s%s", Lang.as("外箱条码："), boxUrl);
            section1.addLine("%s%s", Lang.as("建档人员："),
                    String.format("<a href='UserInfo?code=%s'>%s</a>",
                            ds1.getString("AppUser_"),
                            ds1.getString("AppName_")));
            section1.addLine("%s%s", Lang.as("建档日期："), ds1.getString("AppDate_"));
            section1.addLine("%s%s", Lang.as("更新人员："),
                    String.format("<a href='UserInfo?code=%s'>%s</a>",
                            ds1.getString("UpdateUser_"),
                            ds1.getString("UpdateName_")));
            section1.addLine("%s%s", Lang.as("更新日期："), ds1.getString("UpdateDate_"));
            // 相关链接
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl()
                    .setSite("TFrmPartInfo.showMonopolySet")
                    .setName(Lang.as("查看专卖设置"))
                    .putParam("partCode", partCode);
            section2.addUrl()
                    .setSite("TFrmPartImage.listPartImages")
                    .setName(Lang.as("查看商品图片"))
                    .putParam("partCode", partCode);
            if (ds1.head().hasValue("BomNo")) {
                section2.addUrl()
                        .setSite("TFrmBOM.modify")
                        .setName("查看产品BOM表")
                        .putParam("tbNo", ds1.head().getString("BomNo"))
                        .setTarget("_blank");
            }
            section2.addUrl()
                    .setSite("TWebStandardCost.expandBOM")
                    .setName(Lang.as("标准成本查询"))
                    .putParam("partCode", partCode);
            section2.addUrl()
                    .setSite("TFrmPriceChange")
                    .setName(Lang.as("单价变更历史"))
                    .putParam("searchText", partCode);
            section2.addUrl()
                    .setSite("TFrmPartInfo.enableOrStop")
                    .setName(Lang.as("停用此商品"))
                    .putParam("partCode", partCode)
                    .putParam("used", "2");
            if (!item.getReadMeUrl().isEmpty()) {
                section2.addUrl()
                        .setSite(item.getReadMeUrl())
                        .setName(Lang.as("网店链接"))
                        .setTarget("_blank");
            }
            section2.addUrl()
                    .setSite("FrmBatchNumber")
                    .setName(Lang.as("商品标识码登记"))
                    .putParam("partCode", partCode);
            // 只有商品类别为 0 或 1 时才可设置为子项商品
            if (item.getClassify() == 0 || item.getClassify() == 1) {
                if (!PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                    section2.addUrl()
                            .setSite("FrmMarque.selectMarque")
                            .setName(Lang.as("设置为子项商品"))
                            .putParam("partCode", partCode);
                }
                // 类别为 1 时仅在启用 OEM_214021 时可复制
                if (item.getClassify() == 0 || (item.getClassify() == 1 && PluginFactory.enabled(this, CustomerList.OEM_214021.class))) {
                    section2.addUrl()
                            .setSite("TFrmPartInfo.copyPart")
                            .setName(Lang.as("复制"))
                            .putParam("partCode", partCode)
                            .putParam("classify", String.valueOf(item.getClassify()));
                }
            }
            // 商品类别为 1 时的型号设置
            if (item.getClassify() == 1) {
                if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                    section2.addUrl()
                            .setSite("FrmModelConfig")
                            .setName(Lang.as("可配置项设置"))
                            .putParam("modelCode", partCode);
                } else {
                    section2.addUrl()
                            .setSite("FrmMarque.setMarque")
                            .setName(Lang.as("商品型号设置"))
                            .putParam("marque", partCode);
                }
            }
            // 规格商品可设置为普通商品
            if (item.getClassify() == 2 && !PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                section2.addUrl()
                        .setSite("FrmMarque.updateMarque")
                        .setName(Lang.as("设置为普通商品"))
                        .putParam("partCode", partCode)
                        .putParam("classify", "0");
            }

            // 商品属性设置
            section2.addUrl()
                    .setSite("TFrmPartInfo.setPartAttr")
                    .setName(Lang.as("商品属性设置"))
                    .putParam("partCode", partCode)
                    .putParam("class1", item.getClass1())
                    .setTarget("_blank");
            // 电商平台链接维护
            section2.addUrl()
                    .setSite("TFrmPartInfo.channel")
                    .setName(Lang.as("电商平台链接维护"))
                    .putParam("partCode", partCode)
                    .setTarget("_blank");
            // 设置商品的绑定关系
            section2.addUrl()
                    .setSite("FrmSetPartBind")
                    .setName(Lang.as("设置捆绑商品"))
                    .putParam("partCode", partCode)
                    .setTarget("_blank");
            // 设置积分商品兑换积分
            section2.addUrl()
                    .setSite("FrmSetPartPoint")
                    .setName(Lang.as("设置商品兑换积分"))
                    .putParam("partCode", partCode)
                    .putParam("class1", item.getClass1())
                    .setTarget("_blank");
            // 生成组件
            section2.addUrl()
                    .setName(Lang.as("生成组件"))
                    .setSite("FrmPartAssembly.appendHead")
                    .putParam("partCode", partCode);
            // 图片链接
            MyOss myOss = new MyOss(this);
            var partFile = myOss.getFileLinkList(partCode, true);
            while (partFile.fetch()) {
                // 主图，其它图片
                var fileType = partFile.getString("key2_");
                // mainImages 主图    otherImages 其它图片
                if ("mainImages".equals(fileType) || "otherImages".equals(fileType)) {
                    partFile.delete();
                }
            }

            // 商品资料 form1
            UIDiv scrollArea = new UIDiv(jspPage.getContent());
            VuiForm ssrForm = new VuiForm(scrollArea);
            DataRow row = new DataRow();
            boolean isJiangShan = PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class);
            boolean is214009 = "214009".equals(this.getCorpNo());
            pluginList.forEach(plugin -> plugin.modify_row(row, item));

            row.setValue("used", String.valueOf(item.getUsed()))
                    .setValue("partCode", item.getPartCode())
                    .setValue("deptCode", item.getDeptCode())
                    .setValue("supCode", item.getSupCode())
                    .setValue("classify", String.valueOf(item.getClassify()))
                    .setValue("showInUP", showInUP)
                    .setValue("showBottomUP", showBottomUP)
                    .setValue("showWholesaleUP", showWholesaleUP)
                    .setValue("showOutUP", showOutUP)
                    .setValue("enableDetailSafeStock", enableDetailSafeStock);

            // 商品资料明细
            row.setValue("classifyName", TypeSet.getClassify().get(String.valueOf(item.getClassify())))
                    .setValue("oldCode", item.getOldCode())
                    .setValue("class2", item.getClass2())
                    .setValue("class3", item.getClass3())
                    .setValue("partCode", item.getPartCode())
                    .setValue("desc", item.getDesc())
                    .setValue("spec", item.getSpec())
                    .setValue("unit", item.getUnit())
                    .setValue("enDesc", item.getEnDesc())
                    .setValue("enSpec", item.getEnSpec())
                    .setValue("CWCode", item.getCwCode())
                    .setValue("weight", item.getWeight())
                    .setValue("volume", String.valueOf(item.getVolume()))
                    .setValue("eShopDesc", item.geteShopDesc())
                    .setValue("used_name", item.getUsed_name())
                    .setValue("deliveryCycle", String.valueOf(item.getDeliveryCycle()))
                    .setValue("pushMonth", String.valueOf(item.getPushMonth()))
                    .setValue("virtualStock", String.valueOf(item.getVirtualStock()))
                    .setValue("overScale", String.valueOf(item.getOverScale()))
                    .setValue("goodsValue", String.valueOf(item.getGoodsValue()));

            // 价格明细
            row.setValue("inUP", String.valueOf(item.getInUP()))
                    .setValue("outUP", String.valueOf(item.getOutUP()))
                    .setValue("outUP2", String.valueOf(item.getOutUP2()))
                    .setValue("listUP", String.valueOf(item.getListUP()))
                    .setValue("vipUP", String.valueOf(item.getVipUP()))
                    .setValue("initStock", String.valueOf(item.getInitStock()))
                    .setValue("barCode", item.getBarCode())
                    .setValue("oldBarCode", item.getOldBarCode())
                    .setValue("boxCode", item.getBoxCode())
                    .setValue("modelCode", item.getModelCode())
                    .setValue("partType", item.getPartType())
                    .setValue("allowDiscount", item.getAllowDiscount());

            // 其它内容
            row.setValue("boxUnit", item.getBoxUnit())
                    .setValue("boxNum", String.valueOf(item.getBoxNum()))
                    .setValue("defaultCW", item.getDefaultCW())
                    .setValue("remark", item.getRemark())
                    .setValue("deptName", ds1.getString("DeptName_"))
                    .setValue("supName", sl.getOrDefault(SupInfoEntity::getShortName_, item.getSupCode()))
                    .setValue("partSource", item.getPartSource())
                    .setValue("WarrantyDay_", item.warrantyDay())
                    .setValue("useLotNumber", item.isUseLotNumber())
                    .setValue("warnNum", String.valueOf(item.getWarnNum()))
                    .setValue("maxStock", String.valueOf(item.getMaxStock()))
                    .setValue("dullStock", String.valueOf(item.getDullStock()))
                    .setValue("shareRate", String.valueOf(item.getShareRate()))
                    .setValue("readMeUrl", item.getReadMeUrl())
                    .setValue("pyCode", item.getPyCode())
                    .setValue("sales", item.getSales())
                    .setValue("partViewTop", item.getPartViewTop())
                    .setValue("purFrontDay", item.getPurFrontDay())
                    .setValue("makeCycle", item.getMakeCycle())
                    .setValue("qcCycle", item.getQcCycle())
                    .setValue("lastSupCode", sl.getOrDefault(SupInfoEntity::getShortName_, ds1.getString("LastSupCode_")))
                    .setValue("logisticsNo", item.getLogisticsNo())
                    .setValue("boxSales", item.getBoxSales())
                    .setValue("boxPurchase", item.getBoxPurchase())
                    .setValue("lowerShelf", item.isLowerShelf())
                    .setValue("forbidPur", item.isForbidPur())
                    .setValue("forecastCountMonth", String.valueOf(item.getForecastCountMonth()))
                    .setValue("forecastCountMRP", item.isForecastCountMRP())
                    .setValue("exchange", item.isExchange())
                    .setValue("bomLevel", item.getBomLevel())
                    .setValue("salesStatus", item.getSalesStatus())
                    .setValue("onlineSale", item.getOnlineSale());

            pluginList.forEach(items -> items.modify_attachRow(row, item));
            ssrForm.dataRow(row).setRole("modify");
            ssrForm.strict(false);
            ssrForm.templateId(this.getClass().getSimpleName() + "_modify_form").setId("form1");
            SsrFormStyleDefault formStyle = ssrForm.defaultStyle();
            ssrForm.addColumn("classify").addBlock(formStyle.getHiddenField("classify", "classify"));
            ssrForm.addColumn("used").addBlock(formStyle.getHiddenField("used", "used"));
            ssrForm.addColumn("partCode").addBlock(formStyle.getHiddenField("partCode", "partCode"));

            // 商品信息
            ssrForm.template().items().put("商品信息_开始", new SsrBlock(String.format("""
                    <fieldset class="fieldset"> <legend>%s</legend>
                    """, Lang.as("商品信息"))));
            // 商品类别
            ssrForm.addBlock(formStyle.getString(Lang.as("商品类别"), "classifyName").readonly(true));
            ssrForm.addColumn("商品信息_开始", Lang.as("商品类别"));

            // 旧料号
            if (EnableSyncERP.isOn(this)) {
                ssrForm.addBlock(formStyle.getString(Lang.as("旧料号"), "oldCode"));
                ssrForm.addColumn(Lang.as("旧料号"));
            }
            // 商品品牌
            List<Brand_Recoder> brand_list = getBrand_List(item.getBrand());
            Map<String, String> barndMap = new LinkedHashMap<>();
            String brandSelect = "";
            for (Brand_Recoder items : brand_list) {
                barndMap.put(items.getCode(), items.getName());
                if (items.getSelected_name() != null) {
                    brandSelect = items.getName();
                }
            }
            row.setValue("brand", brandSelect);
            ssrForm.addBlock(formStyle.getString(Lang.as("商品品牌"), "brand")
                    .toMap(barndMap)
                    .dialog("showBrandDialog"));

            // 特定客户通过商品分类对话框选择大类
            if (isJiangShan) {
                ssrForm.addBlock(formStyle.getString(Lang.as("商品大类"), "class1")
                                .placeholder(Lang.as("商品大类不允许为空"))
                                .readonly(true))
                        .option("_dialog", "showPartCategoryDialog('class1,class2,class3')");
            } else {
                // 商品大类
                List<Class1Record> class1_list = getClass1_List(item.getClass1());
                Map<String, String> class1Map = new LinkedHashMap<>();
                String class1Select = "";
                for (Class1Record items : class1_list) {
                    class1Map.put(items.getCode(), items.getName());
                    if (items.getSelected_name() != null) {
                        class1Select = items.getName();
                    }
                }
                row.setValue("class1", class1Select);
                ssrForm.addBlock(formStyle.getString(Lang.as("商品大类"), "class1")
                        .toMap(class1Map))
                        .option("_dialog", "showProductClassDialog('class1,class2,class3')");
            }
            // 商品中类
            ssrForm.addBlock(formStyle.getString(Lang.as("商品中类"), "class2")
                    .placeholder(isJiangShan ?
                            Lang.as("商品中类不允许为空") :
                            Lang.as("中类")));
            // 商品系列
            ssrForm.addBlock(formStyle.getString(Lang.as("商品系列"), "class3")
                    .placeholder(isJiangShan ?
                            Lang.as("商品系列不允许为空") :
                            Lang.as("系列"))
                    .mark(isJiangShan ? Lang.as("商品大类、中类为必填项！") :
                            Lang.as("商品大类为必选项，不允许为空！中类和系列按商品的实际情况填写或不填写！")));
            ssrForm.addColumn(Lang.as("商品品牌"), Lang.as("商品大类"), Lang.as("商品中类"), Lang.as("商品系列"));

            // 商品品名
            if (item.getClassify() == 2 && !PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                // 显示规格商品
                ssrForm.addBlock(formStyle.getString(Lang.as("商品品名"), "desc").expand(true).readonly(true));
                ssrForm.template().items().put("商品规格_开始", new SsrBlock(String.format("""
                        <div class="fieldBorder">
                            <li><span style='margin: 0 2em'>%s：</span></li>
                        """, Lang.as("商品规格"))));
                ssrForm.addColumn(Lang.as("商品品名"), "商品规格_开始");

                LocalService svr2 = new LocalService(this, StockServices.TAppPartStock.download.id());
                if (!svr2.exec("Code_", ds1.getString("Marque_"))) {
                    jspPage.setMessage(svr2.message());
                    return jspPage;
                }
                DataSet ds3 = new DataSet();
                ds3.setJson(svr1.dataOut().getString("Option_"));

                DataSet ds2 = new DataSet();
                ds2.setJson(svr2.dataOut().getString("Option_"));
                for (DataRow r : ds2) {
                    r.setValue("Option_", r.getString("Option_").split(","));
                    if (ds3.locate("Name_", r.getString("Name_"))) {
                        r.setValue("Default_", ds3.getString("Value_"));
                    } else {
                        r.setValue("Default_", "");
                    }
                }
                jspPage.put("option", ds2);

                ds2.first();
                while (ds2.fetch()) {
                    String name = ds2.getString("Name_");
                    if (Utils.isEmpty(name)) {
                        continue;
                    }
                    Map<String, String> selectDS2Map = new LinkedHashMap<>();
                    selectDS2Map.put("", Lang.as("请选择"));
                    String selectDS2Select = "";
                    for (String option : (String[]) ds2.getValue("Option_")) {
                        selectDS2Map.put(name + "`" + option, option);
                        if (ds2.getString("Default_").equals(option)) {
                            selectDS2Select = name + "`" + option;
                        }
                    }

                    var template2 = new SsrBlock("""
                            <li>
                                <label for="property_${name}"><em>${name}：</em></label>
                                <div>
                                    <select name="property" id="property_${name}">
                                        ${map.begin}
                                        <option value="${map.key}" ${if selectDS2Select==map.key}selected${endif}>${map.value}</option>
                                        ${map.end}
                                    </select>
                                </div>
                            </li>
                            """);
                    ssrForm.template().items().put(name, template2);
                    template2.option("selectDS2Select", selectDS2Select).option("name", name);
                    ssrForm.onGetHtml(name, ssr -> ssr.toMap(selectDS2Map));
                    ssrForm.addColumn(name);
                }
                ssrForm.template().items().put("商品规格_结束", new SsrBlock("""
                        </div>"""));
                ssrForm.addColumn("商品规格_结束");
            } else {
                ssrForm.addBlock(formStyle.getString(Lang.as("商品品名"), "desc")
                        .expand(true)
                        .placeholder(Lang.as("商品品名为必填项，不允许为空！"))
                        .mark(Lang.as("商品品名为必填项，不允许为空！")));
                ssrForm.addBlock(formStyle.getString(Lang.as("商品规格"), "spec").expand(true));
                ssrForm.addColumn(Lang.as("商品品名"), Lang.as("商品规格"));
            }
            // 英文品名，规格， 电商名称
            ssrForm.addBlock(formStyle.getString(Lang.as("英文品名"), "enDesc"));
            ssrForm.addBlock(formStyle.getString(Lang.as("英文规格"), "enSpec"));
            ssrForm.addBlock(formStyle.getString(Lang.as("电商名称"), "eShopDesc")
                    .mark(Lang.as("此栏位应用于钓友汇，若有维护此栏位，则在钓友汇中优先显示此栏位内容")));
            // 商品型号，商品类型
            ssrForm.addBlock(formStyle.getString(Lang.as("商品型号"), "modelCode"));
            ssrForm.addBlock(formStyle.getString(Lang.as("商品类型"), "partType"));
            ssrForm.addBlock(formStyle.getString(Lang.as("编码状态"), "used_name")
                    .readonly(true));
            // 商品条码
            ssrForm.addBlock(formStyle.getString(Lang.as("商品条码"), "barCode")
                    .placeholder(Lang.as("商品条码必须为13位数字"))
                    .mark(Lang.as("若商品有13位的国际标准码，在此项将条码输入，若没有，则不填写。导入系统后，系统会自动生成有效条码，系统自动生成的条码与所填写的商品条码同样有效！")));
            // 旧条码
            ssrForm.addBlock(formStyle.getString(Lang.as("旧条码"), "oldBarCode")
                    .mark(Lang.as("商品本身的条码， 系统自动生成的条码与所填写的商品条码同样有效；")));
            // 默认仓别
            ssrForm.addBlock(formStyle.getString(Lang.as("默认仓别"), "CWCode")
                    .dialog("showPartStockDialog"));
            // 商品单位
            ssrForm.addBlock(formStyle.getString(Lang.as("商品单位"), "unit"));
            // 上市年月
            ssrForm.addBlock(formStyle.getString(Lang.as("上市年月"), "pushMonth")
                    .mark(Lang.as("若上市年月为0，则代表商品上市年月未知，正常格式为yyyy-MM")));
            ssrForm.addColumn(Lang.as("英文品名"), Lang.as("英文规格"),
                    Lang.as("电商名称"), Lang.as("商品型号"), Lang.as("商品类型"),
                    Lang.as("编码状态"), Lang.as("商品条码"), Lang.as("旧条码"), Lang.as("默认仓别"),
                    Lang.as("商品单位"), Lang.as("上市年月"));

            // 帐套 214009 显示单位面积，其余显示单位体积
            if (is214009) {
                ssrForm.addBlock(formStyle.getString(Lang.as("单位面积"), "volume"));
                ssrForm.addColumn(Lang.as("单位面积"));
            } else {
                ssrForm.addBlock(formStyle.getString(Lang.as("单位体积"), "volume")
                        .mark(Lang.as("体积的属性说明为: 此属性计量单位为公升（千分之一立方米）")));
                ssrForm.addColumn(Lang.as("单位体积"));
            }
            // 单位重量
            ssrForm.addBlock(formStyle.getString(Lang.as("单位重量"), "weight")
                    .mark(Lang.as("重量的属性说明为：此属性的计量单位为千克")));
            // 发货周期（天），虚拟存量，超收比例，货物价值
            ssrForm.addBlock(formStyle.getString(Lang.as("发货周期（天）"), "deliveryCycle"));
            ssrForm.addBlock(formStyle.getString(Lang.as("虚拟存量"), "virtualStock")
                    .mark(Lang.as("商品的虚拟存量，用于设置在发货周期内能采购或生产出来的库存量。")));
            ssrForm.addBlock(formStyle.getString(Lang.as("超收比例"), "overScale"));
            ssrForm.addBlock(formStyle.getString(Lang.as("货物价值"), "goodsValue"));
            ssrForm.template().items().put("商品信息_结束", new SsrBlock("""
                    </fieldset>"""));
            ssrForm.addColumn(Lang.as("单位重量"), Lang.as("发货周期（天）"), Lang.as("虚拟存量"),
                    Lang.as("超收比例"), Lang.as("货物价值"), "商品信息_结束");
            // 价格明细
            ssrForm.template().items().put("价格明细_开始", new SsrBlock(String.format("""
                    <fieldset class="fieldset"> <legend>%s</legend>
                    """, Lang.as("价格明细"))));
            // 是否允许打折
            Map<String, String> allowDiscount = Map.of(
                    "0", Lang.as("不允许打折"),
                    "1", Lang.as("允许打折"));
            ssrForm.addBlock(formStyle.getString(Lang.as("是否允许打折"), "allowDiscount")
                    .toMap(allowDiscount));
            ssrForm.addBlock(formStyle.getNumber(Lang.as("进货价"), "inUP")
                    .readonly(!showInUP));

            ssrForm.addBlock(formStyle.getNumber(Lang.as("出厂价"), "outUP")
                    .readonly(!showBottomUP));

            ssrForm.addBlock(formStyle.getNumber(Lang.as("批发价"), "outUP2")
                    .readonly(!showWholesaleUP));

            ssrForm.addBlock(formStyle.getNumber(Lang.as("零售价"), "listUP")
                    .readonly(!showOutUP));

            ssrForm.addBlock(formStyle.getNumber(Lang.as("会员价"), "vipUP")
                    .readonly(!showOutUP));
            ssrForm.template().items().put("价格明细_结束", new SsrBlock("""
                    </fieldset>"""));

            ssrForm.addColumn("价格明细_开始",
                    Lang.as("是否允许打折"), Lang.as("进货价"), Lang.as("出厂价"),
                    Lang.as("批发价"), Lang.as("零售价"), Lang.as("会员价"), "价格明细_结束");

            // 其它内容
            ssrForm.template().items().put("其他内容_开始", new SsrBlock(String.format("""
                    <fieldset class="fieldset"> <legend>%s</legend>
                    """, Lang.as("其他内容"))));
            ssrForm.addColumn("其他内容_开始");

            if (item.getClassify() != 1) {
                ssrForm.addBlock(formStyle.getString(Lang.as("期初库存"), "initStock")
                        .mark(Lang.as("商品的期初库存。若无、不清楚或已经存在商品出入库记录，该栏位不允许变更，默认为0，可在【库存盘点单】下的【快速调整库存】程式进行库存修改")));
                ssrForm.addBlock(formStyle.getString(Lang.as("安全库存下限"), "warnNum")
                        .readonly(enableDetailSafeStock));
                ssrForm.addBlock(formStyle.getString(Lang.as("安全库存上限"), "maxStock")
                        .readonly(enableDetailSafeStock));
                ssrForm.addBlock(formStyle.getString(Lang.as("呆滞库存"), "dullStock"));
                ssrForm.addColumn(Lang.as("期初库存"), Lang.as("安全库存下限"), Lang.as("安全库存上限"), Lang.as("呆滞库存"));
            }
            ssrForm.addBlock(formStyle.getString(Lang.as("库存分享值"), "shareRate"));
            ssrForm.addBlock(formStyle.getTextarea(Lang.as("网店地址"), "readMeUrl")
                    .placeholder(Lang.as("请填写商品网店网址...")));
            ssrForm.addBlock(formStyle.getString(Lang.as("包装单位"), "boxUnit"));
            ssrForm.addBlock(formStyle.getString(Lang.as("单位包装量"), "boxNum"));
            ssrForm.addBlock(formStyle.getString(Lang.as("默认储位"), "defaultCW"));
            ssrForm.addBlock(formStyle.getString(Lang.as("备注信息"), "remark"));
            ssrForm.addBlock(formStyle.getString(Lang.as("拼音速查"), "pyCode")
                    .readonly(true)
                    .mark(Lang.as("拼音速查码由商品品名的首字母组成，可用于快速查询商品！")));
            // 料品类别
            Map<String, String> map = new LinkedHashMap<>() {
                {
                    put("0", Lang.as("非制成品"));
                    put("1", Lang.as("1阶制成品"));
                    put("2", Lang.as("2阶制成品"));
                    put("3", Lang.as("3阶制成品"));
                    put("4", Lang.as("4阶制成品"));
                    put("5", Lang.as("5阶制成品"));
                    put("6", Lang.as("6阶制成品"));
                    put("7", Lang.as("7阶制成品"));
                    put("8", Lang.as("8阶制成品"));
                    put("9", Lang.as("9阶制成品"));
                    put("10", Lang.as("阶次异常"));
                }
            };
            ssrForm.addBlock(formStyle.getString(Lang.as("料品类别"), "bomLevel").toMap(map));
            // 销售类型
            Map<String, String> salesStatus = Map.of(
                    "0", Lang.as("普通"),
                    "1", Lang.as("新品"),
                    "2", Lang.as("热销"),
                    "3", Lang.as("特价"),
                    "4", Lang.as("经典"));
            ssrForm.addBlock(formStyle.getString(Lang.as("销售类型"), "salesStatus").toMap(salesStatus));
            // 促销
            ssrForm.addBlock(formStyle.getString(Lang.as("促销"), "sales").readonly(true));
            // 置顶显示
            ssrForm.addBlock(formStyle.getString(Lang.as("置顶显示"), "partViewTop")
                    .mark(Lang.as("此处您可以输入数字，在打开【商品资料维护】菜单时系统会默认将这些商品按数字大小升序置顶显示出来，0默认为不置顶显示")));
            ssrForm.addBlock(formStyle.getString(Lang.as("采购前置天数"), "purFrontDay")
                    .mark(Lang.as("采购前置天数是在登记采购订单时，若（下单日期 + 采购前置天数）< 预计交期，则预计交期显示为红色，表示此单为急单，默认值为3天")));
            // 生产周期
            ssrForm.addBlock(formStyle.getString(Lang.as("生产周期"), "makeCycle"));
            // 检验周期
            ssrForm.addBlock(formStyle.getString(Lang.as("检验周期"), "qcCycle"));
            // 生产单位
            ssrForm.addBlock(formStyle.getCodeName(Lang.as("生产单位"), "deptCode",
                            new String[] { "showDepartmentDialog", "", "12" })
                    .field("deptCode,deptName"));
            // 主供应商
            ssrForm.addBlock(formStyle.getCodeName(Lang.as("主供应商"), "supCode",
                            new String[] { "showSupDialog" })
                    .field("supCode,supName"));
            // 最近采购供应商
            ssrForm.addBlock(formStyle.getString(Lang.as("最近采购供应商"), "lastSupCode")
                    .readonly(true));
            // 运费模板
            ssrForm.addBlock(formStyle.getString(Lang.as("运费模板"), "logisticsNo")
                    .mark(Lang.as("请填写运费模板设置程式中对应的运费模板编号")));
            // 商品来源
            Map<String, String> partSource = Map.of(
                    "0", Lang.as("外购件"),
                    "1", Lang.as("自制件"),
                    "2", Lang.as("委外件"),
                    "3", Lang.as("客供件"));
            ssrForm.addBlock(formStyle.getString(Lang.as("商品来源"), "partSource").toMap(partSource));
            // 上架对象
            Map<String, String> onlineSale = Map.of(
                    "0", Lang.as("批发客户"),
                    "1", Lang.as("批发与零售"),
                    "2", Lang.as("内部使用"));
            ssrForm.addBlock(formStyle.getString(Lang.as("上架对象"), "onlineSale").toMap(onlineSale));
            // 保质期
            ssrForm.addBlock(formStyle.getString(Lang.as("保质期(天)"), "WarrantyDay_"));
            // 按单位包装量倍数销售
            ssrForm.addBlock(formStyle.getBoolean(Lang.as("按单位包装量倍数销售"), "boxSales"));
            // 按单位包装量倍数采购
            ssrForm.addBlock(formStyle.getBoolean(Lang.as("按单位包装量倍数采购"), "boxPurchase"));
            // 标识为<下架>
            ssrForm.addBlock(formStyle.getBoolean(Lang.as("标识为<下架>"), "lowerShelf"));
            // 禁止采购
            ssrForm.addBlock(formStyle.getBoolean(Lang.as("禁止采购"), "forbidPur"));
            // 积分兑换
            ssrForm.addBlock(formStyle.getBoolean(Lang.as("积分兑换"), "exchange"));
            // 启用批号管理
            ssrForm.addBlock(formStyle.getBoolean(Lang.as("启用批号管理"), "useLotNumber")
                    .mark(Lang.as("同一天内，料号只允许 启用/取消 批号管理一次")));

            ssrForm.addColumn("其他内容_开始",
                    Lang.as("库存分享值"), Lang.as("网店地址"),
                    Lang.as("包装单位"), Lang.as("单位包装量"), Lang.as("默认储位"), Lang.as("备注信息"),
                    Lang.as("拼音速查"), Lang.as("料品类别"), Lang.as("销售类型"),
                    Lang.as("促销"), Lang.as("置顶显示"), Lang.as("采购前置天数"), Lang.as("生产周期"),
                    Lang.as("检验周期"), Lang.as("生产单位"), Lang.as("主供应商"),
                    Lang.as("最近采购供应商"), Lang.as("运费模板"), Lang.as("商品来源"), Lang.as("上架对象"),
                    Lang.as("保质期(天)"), Lang.as("按单位包装量倍数销售")
                    , Lang.as("按单位包装量倍数采购"), Lang.as("标识为<下架>"), Lang.as("禁止采购"), Lang.as("积分兑换"), Lang.as("启用批号管理"));
            pluginList.forEach(items -> items.modify_attachColumn(this, ssrForm));

            ssrForm.template().items().put("其他内容_结束", new SsrBlock("""
                    </fieldset>"""));

            ssrForm.addColumn("其他内容_结束");

            header.setPageTitle(Lang.as("修改商品资料"));
            UIFilesList filesList = new UIFilesList(jspPage.getContent(), "TFrmPartImage.upload",
                    new UrlRecord().setSite("TFrmPartImage.uploadFile").putParam("partCode", partCode).getUrl());
            filesList.setFormId("TFrmPartImage");
            filesList.setPartFile(MultipartFiles.MultipartFileEnum.file3);
            filesList.addHidden("partCode", partCode);
            filesList.setDataSet(partFile);
            filesList.getDonwloadUrl().setSite("TFrmPartImage.download").putParam("partCode", partCode);

            // 底部按钮
            String used = ds1.getString("Used_");
            UIFooter footer = jspPage.getFooter();
            if (!"".equals(used) && "2".equals(used)) { // 若已停用，则显示启用按钮，反之
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmPartInfo.enableOrStop").putParam("partCode", partCode).putParam("used", "1");
                footer.addButton(Lang.as("启用"), url.getUrl());
            } else {
                if (modifyCompetence) {
                    footer.addButton(Lang.as("保存"), "javascript:submitForm('form1','submit')");
                }
            }
            // 类别为 0 或已停用的商品无子项列表
            if (ds1.getInt("Classify_") != 0 && ("".equals(used) || !"2".equals(used))) {
                if (!PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                    footer.addButton(Lang.as("子项列表"), String.format("FrmMarque.subitemList?marque=%s", ds1.getString("Marque_")));
                }
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

}
