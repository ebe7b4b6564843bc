package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncServiceData;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.BuildRecord;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;
import com.sytenix.pdm.entity.PartInfoRecord;
import com.sytenix.pdm.services.TAppPartInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.task.QueueCallRequest;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.other.CWCode_Recoder;
import site.diteng.trade.api.ApiPartInfo;

@Webform(module = "Pdm", name = "商品资料维护", group = MenuGroupEnum.日常操作)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class TFrmPartInfo extends CustomForm implements BuildRecord, IimportExcel {

    // 产品资料合并操作
    public IPage mergeRepeatPartCode() throws WorkingException, PartNotFindException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo?submit=true", Lang.as("商品资料维护"));
        header.setPageTitle(Lang.as("合并重复料号"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("合并时被合并的料号会被停用，库存会增加到保留料号中去"));
        String sync = Optional.ofNullable(getRequest().getParameter("sync")).orElse("false");
        if ("true".equals(sync)) {
            section.addLine(Lang.as("注：【保留的料号资料】将会被【被合并的料号资料】覆盖！"));
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String[] partCodes = getRequest().getParameterValues("checkBoxName");
            if (partCodes != null) {
                buff.setValue("CodeLength", partCodes.length);
                for (int i = 0; i < partCodes.length; i++) {
                    String[] arr = partCodes[i].split("=");
                    buff.setValue("code" + i, arr[0]);
                }
            }

            String submit = this.getRequest().getParameter("opera");
            if (partCodes == null && submit == null) {
                buff.setValue("msg", Lang.as("请您先选择您需要进行合并的商品！"));
                return new RedirectPage(this, "TFrmPartInfo?submit=true");
            }

            if (!"2".equals(jspPage.getValue(buff, "CodeLength"))) {
                buff.setValue("msg", Lang.as("请您一次选择两个商品进行合并！"));
                return new RedirectPage(this, "TFrmPartInfo?submit=true");
            }

            PartInfoRecord item0 = null;
            PartInfoRecord item1 = null;
            for (int i = 0; i < Integer.parseInt(jspPage.getValue(buff, "CodeLength")); i++) {
                if (i == 0) {
                    item0 = getPartInfo(jspPage.getValue(buff, "code" + i));
                } else {
                    item1 = getPartInfo(jspPage.getValue(buff, "code" + i));
                }
            }
            final String lCode = item0.getPartCode();
            final String rCode = item1.getPartCode();

            jspPage.addCssFile("css/TFrmPartInfo_mergePart.css");
            jspPage.addScriptCode(html -> {
                html.print("$('#leftCode').val('%s');", lCode);
                html.print("$('#rightCode').val('%s');", rCode);
            });
            UIForm form = new UIForm(jspPage.getContent());
            form.setAction("TFrmPartInfo.mergeRepeatPartCode?sync=" + sync);
            form.setId("myForm");
            new StringField(form, "", "leftCode").setHidden(true);
            new StringField(form, "", "rightCode").setHidden(true);

            String str1 = Lang.as("左边");
            String str2 = Lang.as("右边");
            if (this.getClient().isPhone()) {
                str1 = Lang.as("上面");
                str2 = Lang.as("下面");
            }

            UIGroupBox box1 = new UIGroupBox(form);
            {
                UILabel lb1 = new UILabel(box1);
                StringBuilder sb1 = new StringBuilder();
                sb1.append("<input id=\"lCode\" type=\"radio\" name=\"radio\" value=\"left\"/>");
                sb1.append(String.format("<label for=\"lCode\">%s</label><br>", String.format(
                        Lang.as("保留%s的料号，合并掉%s的料号"), str1, str2)));
                sb1.append(String.format("<p>%s%s<br>", Lang.as("商品料号："), htmlText(item0.getPartCode())));
                sb1.append(String.format("%s%s<br>", Lang.as("商品品名："), htmlText(item0.getDesc())));
                sb1.append(String.format("%s%s<br>", Lang.as("商品规格："), htmlText(item0.getSpec())));
                sb1.append(String.format("%s%s&nbsp;%s%s<br>", Lang.as("期初库存："), Utils.formatFloat("0.####",
                        item0.getInitStock()), Lang.as("当前库存："), Utils.formatFloat("0.####", item0
                        .getStock())));
                sb1.append(String.format("%s%s<br>", Lang.as("商品品牌："), htmlText(item0.getBrand())));
                sb1.append(String.format("%s%s<br>", Lang.as("商品类别："), htmlText(item0.getPartClass())));
                sb1.append(String.format("%s%s</p>", Lang.as("批号管理："), item0.isUseLotNumber() ? Lang.as("启用") :
                        Lang.as("未启用")));
                lb1.setText(sb1.toString());
            }

            UIGroupBox box2 = new UIGroupBox(form);
            {
                UILabel lb2 = new UILabel(box2);
                StringBuilder sb2 = new StringBuilder();
                sb2.append("<input id=\"rCode\" type=\"radio\" name=\"radio\" value=\"right\"/>");
                sb2.append(String.format("<label for=\"rCode\">%s</label><br>",
                        String.format(Lang.as("保留%s的料号，合并掉%s的料号"), str2, str1)));
                sb2.append(String.format("<p>%s%s<br>", Lang.as("商品料号："), htmlText(item1.getPartCode())));
                sb2.append(String.format("%s%s<br>", Lang.as("商品品名："), htmlText(item1.getDesc())));
                sb2.append(String.format("%s%s<br>", Lang.as("商品规格："), htmlText(item1.getSpec())));
                sb2.append(String.format("%s%s&nbsp;%s%s<br>", Lang.as("期初库存："), Utils.formatFloat("0.####",
                        item1.getInitStock()), Lang.as("当前库存："), Utils.formatFloat("0.####", item1
                        .getStock())));
                sb2.append(String.format("%s%s<br>", Lang.as("商品品牌："), htmlText(item1.getBrand())));
                sb2.append(String.format("%s%s<br>", Lang.as("商品类别："), htmlText(item1.getPartClass())));
                sb2.append(String.format("%s%s</p>", Lang.as("批号管理："), item1.isUseLotNumber() ? Lang.as("启用") :
                        Lang.as("未启用")));
                lb2.setText(sb2.toString());
            }

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','save')", form.getId()));

            // 获取合并记录
            DataSet ds = SpringBean.get(TAppPartInfo.class).download_DuplicateProduct(this);
            if (ds.isFail()) {
                jspPage.setMessage(ds.message());
                return jspPage;
            }

            if (!ds.eof()) {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), ds);
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("合并料号"), "DisablePartCode_", 6);
                StringField col2 = new StringField(grid, Lang.as("保留料号"), "PartCode_", 6);
                UserField col3 = new UserField(grid, Lang.as("合并人员"), "AppUser_", "AppName");
                col3.setShortName("");
                DateTimeField col4 = new DateTimeField(grid, Lang.as("合并时间"), "AppDate_");
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col4);
                }
            }

            if (submit != null) {
                final String leftCode = getRequest().getParameter("leftCode");
                final String rightCode = getRequest().getParameter("rightCode");
                final String radio = getRequest().getParameter("radio");
                if ((radio == null) || "".equals(radio)) {
                    jspPage.setMessage(Lang.as("请选择商品合并的方向！"));
                    return jspPage;
                }
                AsyncServiceData app = new AsyncServiceData(this, PdmServices.TAppPartInfo.DuplicateProduct);
                DataRow headIn = app.dataIn().head();
                if ("left".equals(radio)) {
                    headIn.setValue("EnableCode", leftCode);
                    headIn.setValue("DisableCode", rightCode);
                    app.setSubject(String.format(Lang.as("商品料号从 %s 合并到 %s"), rightCode,
                            leftCode));
                } else {
                    headIn.setValue("EnableCode", rightCode);
                    headIn.setValue("DisableCode", leftCode);
                    app.setSubject(String.format(Lang.as("商品料号从 %s 合并到 %s"), leftCode,
                            rightCode));
                }
                headIn.setValue("syncPartInfo", "true".equals(sync));

                DataSet svr = SpringBean.get(TAppPartInfo.class).checkDuplicateStatus(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                SpringBean.get(QueueCallRequest.class).appendToLocal(app);
                buff.setValue("msg", Lang.as("商品合并 申请已发送成功，服务器正在处理中，处理完成后，系统会自动发消息给您，谢谢！"));
                return new RedirectPage(this, "TFrmPartInfo");
            } else {
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    // 查询仓别列表
    public List<CWCode_Recoder> getAllCW(String cwCode) throws WorkingException {
        List<CWCode_Recoder> items = new ArrayList<>();
        CWCode_Recoder item = new CWCode_Recoder("", Lang.as("所有仓别"));
        items.add(item);

        ServiceSign svr = StockServices.TAppStockCW.GetPartCWList.callLocal(this);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }

        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            item = new CWCode_Recoder(ds.getString("CWCode_"), ds.getString("CWCode_"));
            if (ds.getString("CWCode_").equals(cwCode)) {
                item.setSelected(item.getCode().equals(cwCode));
            }
            items.add(item);
        }
        return items;
    }

    @Override
    public void build(Object obj, DataRow row) {
        PartInfoRecord item = (PartInfoRecord) obj;
        item.init(row);
    }

    private PartInfoRecord getPartInfo(String partCode) throws PartNotFindException, WorkingException {
        PartInfoRecord item = new PartInfoRecord();

        DataSet ds = SpringBean.get(ApiPartInfo.class)
                .download_PartInfo(this, DataRow.of("Code_", partCode));
        if (ds.isFail()) {
            throw new WorkingException(ds.message());
        }

        if (ds.eof()) {
            throw new PartNotFindException(Lang.as("未找到此料号的商品信息！"));
        }

        // 数据库中的字段转实体类属性
        item.init(ds.current());
        return item;
    }

    private String setValueOfNew(UICustomPage jspPage, String key, String def) {
        String value = this.getRequest().getParameter(key);
        if (value == null || "".equals(value)) {
            value = def;
        }
        return value;
    }

    private String getParams(String param) {
        return this.getRequest().getParameter(param);
    }

    private static String htmlText(Object value) {
        if (value == null) {
            return null;
        }
        String text = value.toString();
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

    //导出EXCEL
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmPartInfo", "TFrmPartInfo.export");
    }

    //导出齐门
    public IPage exportQimen() throws WorkingException {
        return new ExportExcelQueue(this).headIn("_ExportQimen_", true).export("TFrmPartInfo", "TFrmPartInfo.exportQimen");
    }

    public IPage exportAttribute() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmPartInfo", "TFrmPartInfo.exportAttribute");
    }

    public IPage importPartSyncExcel() throws IllegalArgumentException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);

        {
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
            header.setPageTitle(Lang.as("导入库存同步编码"));

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("注：若excel文件数据较多，建议您分多次进行导入！"));
        }

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        form.addHidden("objType", getRequest().getParameter("objType"));

        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        jspPage.addScriptCode(html -> {
            html.println("$('.scrallAreaForm').css({'display':'block','height':'auto','flex':'none'});");
        });

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");

        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });

        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmPartInfo.importPartSyncExcel");
            imp.init(this);
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dset = imp.dataSet();

                String objType = imp.dataSet().head().getString("objType");

                if (dset.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    while (dset.fetch()) {
                        DataSet data = imp.readFileData(dset.current());
                        partSyncExcelAppend(data, form, objType);
                    }
                }
            }
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

}
