package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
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
import cn.cerc.ui.other.BuildRecord;
import cn.cerc.ui.page.ResultMessage;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.excel.ImportExcelPage;
import site.diteng.common.admin.other.excel.ImportResult;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;

@Component
@Scope("prototype")
@Webform(module = "Pdm", name = "商品资料维护", group = MenuGroupEnum.日常操作)
@Permission("base.product.manage")
public class TFrmPartInfo extends CustomForm implements BuildRecord, IimportExcel {
    /**
     * 保存字段字典，结果以 JSON 写入响应
     */
    public String saveFieldDictionary() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("textVal");
        String field = this.getRequest().getParameter("field");
        if (Utils.isEmpty(field)) {
            rm.setMessage(Lang.as("字段名称允许为空！"));
            this.getResponse().getWriter().print(rm);
            return null;
        }
        String text = val;
        // 去掉空项与重复项
        if ("vc_name_".equals(field) || "labels_".equals(field)) {
            text = Arrays.stream(val.split(",")).filter(i -> !Utils.isEmpty(i)).distinct()
                    .collect(Collectors.joining(","));
        }
        String defaultStr = "";
        if ("labels_".equals(field)) {
            defaultStr = Lang.as("红色标,黄色标,绿色标,蓝色标,紫色标,不打印,不需要拣货,不需要验货,每日加权,爆款,滞销,平销,新品,禁止采购退货,急需补货商品,急需备货商品,待清理,非液体化妆品,膏体,含电池,粉末,带磁,液体,特货");
        }
        ServiceSign svr = PdmServices.SvrFieldDictionary.modify.callLocal(this,
                DataRow.of("table", "PartInfo", "field", field, "text", text, "default", defaultStr));
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
            String defaultText = svr.dataOut().getString("default_");
            String textStr = svr.dataOut().getString("text_");
            rm.setData(String.format("{\"default_\": \"%s\", \"text_\": \"%s\"}", jsonText(defaultText),
                    jsonText(textStr)));
        } else {
            rm.setMessage(svr.message());
        }
        this.getResponse().getWriter().print(rm);
        return null;
    }

    private static String jsonText(String value) {
        String str = String.valueOf(value);
        StringBuilder sb = new StringBuilder(str.length());
        for (char c : str.toCharArray()) {
            switch (c) {
            case '"':
                sb.append("\\\"");
                break;
            case '\\':
                sb.append("\\\\");
                break;
            default:
                if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\'' || c == 0x2028 || c == 0x2029)
                    sb.append(String.format("\\u%04x", (int) c));
                else
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    public IPage channel() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
        header.setPageTitle(Lang.as("电商平台链接维护"));
        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("维护商品各电商平台链接地址"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPartInfo.channel")) {
            var partCode = jspPage.getValue(buff, "partCode");
            if (Utils.isEmpty(partCode)) {
                jspPage.setMessage(Lang.as("商品编号为空，请重新进入此页面"));
                return jspPage;
            }
            jspPage.addScriptCode(html -> html.println(
                    "$('.dbgrid td').css('word-break','break-all');"
            ));
            section.addLine(Lang.as("商品料号：%s"), partCode);
            //增加
            var urlRecord = new UrlRecord();
            urlRecord.setSite("TFrmPartInfo.appendChannel").putParam("partCode", partCode);
            var footer = jspPage.getFooter();
            footer.addButton(Lang.as("增加"), urlRecord.getUrl());
            //查询
            var svr = new LocalService(this, PdmServices.SvrPartShopChannel.search.id());
            var headIn = svr.dataIn().head();
            headIn.setValue("PartCode_", partCode);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataSet = svr.dataOut();
            var grid = jspPage.createGrid(jspPage.getContent(), dataSet);
            var it = new ItField(grid);
            var col1 = new StringField(grid, Lang.as("电商平台"), "EshopName_", 4);
            col1.setShortName("");
            var col2 = new StringField(grid, Lang.as("链接地址"), "EshopPartUrl_", 10);
            var col3 = new RadioField(grid, Lang.as("状态"), "Status_", 4);
            col3.add(Lang.as("已停用"), Lang.as("使用中"));
            var opera = new OperaField(grid);
            opera.setShortName("").createUrl((ds, url) -> {
                url.setSite("TFrmPartInfo.modifyChannel");
                url.putParam("partCode", partCode);
                url.putParam("shopType", ds.getString("EshopType_"));
            });
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col2);
            }
        }
        return jspPage;
    }

    /**
     * 增加电商平台、链接地址
     *
     * @return IPage
     */
    public IPage appendChannel() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
        header.addLeftMenu("TFrmPartInfo.channel", Lang.as("电商平台链接维护"));
        header.setPageTitle(Lang.as("增加"));
        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("新增商品在各电商平台中的链接地址"));
        String partCode = this.getRequest().getParameter("partCode");
        //表单
        var form1 = jspPage.createForm();
        form1.setAction("TFrmPartInfo.appendChannel");
        var footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form1.getId()));
        // 商品料号
        new StringField(form1, Lang.as("商品编号"), "partCode").setHidden(true);
        form1.current().setValue("partCode", partCode);
        //电商平台
        var col1 = new OptionField(form1, Lang.as("电商平台"), "shopCode");
        Map<Integer, String> items = MallShopChannel.getItems();
        for (int k : items.keySet()) {
            col1.put("" + k, items.get(k));
        }
        // 链接地址
        var col2 = new TextAreaField(form1, Lang.as("链接地址"), "shopUrl");
        col2.setPlaceholder(Lang.as("请填写电商平台链接地址"));

        //自动读取
        form1.readAll();
        var submit = this.getRequest().getParameter("opera");
        if (!Utils.isEmpty(submit)) {
            var shopCode = Integer.parseInt(this.getRequest().getParameter("shopCode"));
            var shopName = MallShopChannel.getName(shopCode);
            var shopUrl = this.getRequest().getParameter("shopUrl");
            var svr = new LocalService(this, PdmServices.SvrPartShopChannel.append.id());
            var headIn = svr.dataIn().head();
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("EshopType_", shopCode);
            headIn.setValue("EshopName_", shopName);
            headIn.setValue("EshopPartUrl_", shopUrl);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            jspPage.setMessage(Lang.as("添加成功，您可以继续添加或返回！"));
            form1.current().setValue(col2.getField(), "");
        }
        return jspPage;
    }

    public IPage modifyChannel() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
        header.addLeftMenu("TFrmPartInfo.channel", Lang.as("电商平台链接维护"));
        header.setPageTitle(Lang.as("修改"));
        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改商品在各电商平台中的链接地址，已经使用状态"));
        String partCode = this.getRequest().getParameter("partCode");
        int shopType = Integer.parseInt(this.getRequest().getParameter("shopType"));

        var downloadSvr = new LocalService(this, PdmServices.SvrPartShopChannel.download.id());
        var downloadHeadIn = downloadSvr.dataIn().head();
        downloadHeadIn.setValue("PartCode_", partCode);
        downloadHeadIn.setValue("EshopType_", shopType);
        if (!downloadSvr.exec()) {
            jspPage.setMessage(downloadSvr.message());
            return jspPage;
        }
        var record = downloadSvr.dataOut().head();
        //表单
        var form1 = jspPage.createForm();
        form1.setAction("TFrmPartInfo.modifyChannel");
        var footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form1.getId()));
        // 商品料号
        new StringField(form1, Lang.as("商品编号"), "partCode").setHidden(true);
        form1.current().setValue("partCode", partCode);
        // 平台编号
        new StringField(form1, Lang.as("平台编号"), "shopType").setHidden(true);
        form1.current().setValue("shopType", shopType);
        //电商平台
        var col1 = new OptionField(form1, Lang.as("电商平台"), "shopType");
        Map<Integer, String> items = MallShopChannel.getItems();
        for (int k : items.keySet()) {
            col1.put("" + k, items.get(k));
        }
        col1.setReadonly(true);
        form1.current().setValue(col1.getField(), shopType);
        // 链接地址
        var col2 = new TextAreaField(form1, Lang.as("链接地址"), "shopUrl");
        col2.setPlaceholder(Lang.as("请填写电商平台链接地址"));
        form1.current().setValue(col2.getField(), record.getString("EshopPartUrl_"));
        //使用状态
        var col3 = new OptionField(form1, Lang.as("使用状态"), "status");
        col3.put("0", Lang.as("已停用")).put("1", Lang.as("使用中"));
        form1.current().setValue(col3.getField(), record.getInt("Status_"));
        //自动读取
        form1.readAll();
        var submit = this.getRequest().getParameter("opera");
        if (!Utils.isEmpty(submit)) {
            var svr = new LocalService(this, PdmServices.SvrPartShopChannel.modify.id());
            var headIn = svr.dataIn().head();
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("EshopType_", shopType);
            headIn.setValue("EshopName_", MallShopChannel.getName(shopType));
            headIn.setValue("EshopPartUrl_", this.getRequest().getParameter("shopUrl"));
            headIn.setValue("Status_", this.getRequest().getParameter("status"));
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            jspPage.setMessage(Lang.as("保存成功！"));
        }
        return jspPage;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    public IPage importExcel() throws Exception {
        var page = new ImportExcelPage(this);
        page.setMenuCode(getId());
        page.setFuncCode("importExcel");
        page.addLine(Lang.as("注：若excel文件数据较多，建议您分多次进行导入！"));
        page.addLine(Lang.as("注：若商品是自制件，请在商品来源栏位中填数字1，委外件请填数字2，默认为外购件，不需要填写！"));
        page.addLine(Lang.as("注：生产部门中需要填写对应部门代码，请注意！"));
        page.addLine(Lang.as("注：上架对象栏位请填写数字0，1，2；0.批发客户1.批发与零售2.内部使用"));
        page.addColumn("Code_", Lang.as("商品编号"));
        page.addColumn("Desc_", Lang.as("品名"));
        page.addColumn("Spec_", Lang.as("规格"));
        page.addColumn("EnDesc_", Lang.as("英文品名"));
        page.addColumn("EnSpec_", Lang.as("英文规格"));
        page.addColumn("Unit_", Lang.as("单位"));
        page.addColumn("BoxUnit_", Lang.as("包装单位"));
        page.addColumn("BoxNum_", Lang.as("单位包装量"));
        page.addColumn("Brand_", Lang.as("品牌"));
        page.addColumn("Class1_", Lang.as("商品大类"));
        page.addColumn("Class2_", Lang.as("商品中类"));
        page.addColumn("Class3_", Lang.as("商品系列"));
        page.addColumn("PartSource_", Lang.as("商品来源"));
        page.addColumn("DeptCode_", Lang.as("生产部门"));
        page.addColumn("CWCode_", Lang.as("默认仓别"));
        page.addColumn("DefaultCW_", Lang.as("默认储位"));
        page.addColumn("InitStock_", Lang.as("当前库存"));
        page.addColumn("InUP_", Lang.as("进货价"));
        page.addColumn("OutUP_", Lang.as("出厂价"));
        page.addColumn("OutUP2_", Lang.as("批发价"));
        page.addColumn("ListUP_", Lang.as("零售价"));
        page.addColumn("VipUP_", Lang.as("会员价"));
        page.addColumn("Barcode_", Lang.as("商品条码"));
        page.addColumn("OldBarcode_", "旧(料号)条码");
        page.addColumn("Remark_", Lang.as("备注"));
        page.addColumn("PartType_", Lang.as("商品类型"));
        page.addColumn("BoxCode_", Lang.as("外箱条码"));
        page.addColumn("Volume_", Lang.as("单位体积"));
        page.addColumn("Weight_", Lang.as("单位重量"));
        page.addColumn("SupCode_", Lang.as("主供应商"));
        page.addColumn("OnlineSale_", Lang.as("上架对象"));
        return page.show();
    }

    @Override
    public void importBefore(IHandle handle) {

    }

    @Override
    public ImportResult importExecute(IHandle handle, DataRow current) {
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, handle.getUserCode(), "TFrmPartInfo.importExcel")) {
                PassportRecord ps = new PassportRecord(handle, "base.product.manage");
                //判断是否有商品信息新增的权限
                DataValidateException.stopRun(Lang.as("您没有商品资料新增的权限，不允许导入"), !ps.isAppend());
                // 获取objType并保存到current对象中
                current.setValue("ObjType_", buff.getString("objType"));
                DataRow headOut = StockServices.TAppPartStock.Append
                        .callLocal(handle, current)
                        .getHeadOutElseThrow();
                return ImportResult.succeed(headOut.getInt("UID_"),
                        String.format("导入成功，<a href='TFrmPartInfo.modify?partCode=%s'>查看</a>", headOut.getString("Code_")));
            }
        } catch (Exception e) {
            return ImportResult.fail(e.getMessage());
        }
    }

}
