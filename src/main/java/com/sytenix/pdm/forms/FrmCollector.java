/*
 * Shows a QR code for a collector project, answers the device's scan of that code with JSON, and
 * lets users list, import and delete collector projects and their detail rows. execute reads a
 * buffered data set by its code, registers it through the append service and asks the remote
 * collector API for a QR code whose class_ names this form's getProjByQRCode entry.
 * getProjByQRCode downloads the QR record, searches the project and, for non-register projects on
 * inventory-count objects, adds quantity rules to each detail row through getPartInfo.
 * collectorProject and collectorDetail write tbNo, tb, leftUrl and projCode into one per-user
 * memory buffer that operaProject later reads, so operaProject depends on one of those pages
 * having been shown first. Result messages go back to those pages through the buffer's msg key.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;

import com.sytenix.pdm.services.TAppPartInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.qrcode.UIQrCode;
import site.diteng.common.my.forms.ui.qrcode.UISavePicture;
import site.diteng.common.pur.entity.CollectorProjectEntity;
import site.diteng.common.sign.AdminServices;
import site.diteng.csp.api.ApiCollector;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;

/**
 * Registers the form under module TStock with the "users" permission; prototype scope makes Spring
 * create a new instance each time the bean is requested.
 */
@Webform(module = "TStock", name = "零售单", group = MenuGroupEnum.日常操作)
@Permission("users")
@Component
@Scope("prototype")
@Description("此为公共二维码页面，零售单、销售单侧边栏点击采集器二维码都跳到此处")
public class FrmCollector extends CustomForm {
    /**
     * Read only to decide whether the test-scan toolbar link is shown.
     */
    @Autowired
    private ServerConfig serverConfig;

    /**
     * Builds the QR page in order: header, help, the buffered data, the append service, the remote
     * QR build and then the display. Each failure returns the same page carrying a message, so
     * later steps never see partial data.
     */
    @Override
    public IPage execute() throws Exception {
        setName(Lang.as("采集项目二维码"));
        UICustomPage page = new UICustomPage(this);
        page.addCssFile("css/FrmCarQrCode.css");

        UIHeader header = page.getHeader();
        // 上层目录
        String returnUrl = getRequest().getParameter("returnUrl");
        if (!Utils.isEmpty(returnUrl) && !isRelativeUrl(returnUrl)) {
            returnUrl = null;
        }
        header.addLeftMenu(returnUrl, Lang.as("上层目录"));
        header.setPageTitle(Lang.as("采集项目二维码"));

        UIToolbar toolbar = page.getToolBar(this);
        // 操作说明
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("请使用采集器扫描该二维码"));

        // code is the key of the buffer entry read below; an empty code stops before the buffer is
        // opened.
        String code = getRequest().getParameter("code");
        if (Utils.isEmpty(code)) {
            return page.setMessage(Lang.as("code 不能为空"));
        }
        // The buffer is keyed by user code, the form name and code, so one user's entries never
        // mix with another's; try-with-resources closes it on every return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCollector", code)) {
            DataSet dataIn = new DataSet();
            try {
                // The JSON under "data" becomes the request data set; any exception from setJson
                // is reported as a parse error rather than thrown from execute.
                dataIn.setJson(buff.getString("data"));
            } catch (Exception e) {
                return page.setMessage(Lang.as("二维码解析异常"));
            }

            DataRow head = dataIn.head();
            String projCode = head.getString("code_");
            // The whole parsed data set goes to the append service, and projCode is taken from its
            // head first, so the same code_ is used for both registration and the QR request.
            ServiceSign appendSvr = AdminServices.SvrCollector.append.callLocal(this, dataIn);
            if (appendSvr.isFail()) {
                return page.setMessage(appendSvr.message());
            }

            // The QR request carries the project code, the head's type_ as obj_type_, and class_
            // "FrmCollector.getProjByQRCode", the same target the test link below opens with the
            // returned code.
            DataSet svr = CspServer.target(ApiCollector.class).buildQrCode(this, DataRow.of(
                    "code_", projCode,
                    "obj_type_", head.getString("type_"),
                    "class_", FrmCollector.class.getSimpleName() + ".getProjByQRCode"
            ).toDataSet());
            if (svr.isFail()) {
                return page.setMessage(svr.message());
            }
            // name_ and expiration_time_ are read from the response's current row, while the QR
            // code itself is read through svr.getString below.
            DataRow record = svr.current();

            UIDiv freightShipBox = new UIDiv(page.getContent()).setCssClass("freightShipBox");
            UIDiv qrCodeBox = new UIDiv(freightShipBox).setCssClass("qrCodeBox");
            UIDiv qrBox = new UIDiv(qrCodeBox).setCssClass("qrBox");

            // 名称
            new UISpan(qrBox).setText(record.getString("name_"));

            // qrcode is the value a scan later sends back as the "code" parameter of
            // getProjByQRCode.
            String qrcode = svr.getString("code_");
            // 测试环境单独开一个测试用按钮
            if (!serverConfig.isServerMaster()) {
                UISheetUrl section1 = new UISheetUrl(toolbar);
                section1.addUrl()
                        .setName(Lang.as("测试扫码结果"))
                        .setSite("FrmCollector.getProjByQRCode")
                        .putParam("code", qrcode);
            }

            MyConfig myConfig = SpringBean.get(MyConfig.class);
            // 此为真正的二维码
            String installUrl = String.join("/", myConfig.external(), "i." + qrcode);
            UIQrCode uiQrCode = new UIQrCode(qrBox);
            uiQrCode.setCode(installUrl);
            // The expiry line is added only when the response has a value for it.
            if (record.hasValue("expiration_time_")) {
                new UISpan(qrBox).setText(record.getString("expiration_time_"));
            }

            // 保存图片
            UISavePicture saveButton = new UISavePicture(qrCodeBox);
            // 图片名称
            saveButton.setPictureName(record.getString("name_"));
            // 保存二维码标签
            saveButton.setSelector(".qrBox");
        }

        return page;
    }

    // 手机真正扫二维码后执行的的方法
    public IPage getProjByQRCode() throws ServiceExecuteException, IOException {
        PrintWriter writer = getResponse().getWriter();
        String qrCode = getRequest().getParameter("code");

        // 解析二维码
        DataSet dataOut = new DataSet();
        // A failed download and an empty result (eof) get separate messages, so an unknown code is
        // reported as missing rather than as a service error.
        DataSet qrData = CspServer.target(ApiQRCode.class).download(this, DataRow.of("code_", qrCode));
        if (qrData.isFail()) {
            writer.print(dataOut.setMessage(qrData.message()).json());
            return null;
        } else if (qrData.eof()) {
            writer.print(dataOut.setMessage(Lang.as("二维码信息不存在，请重试或联系客服处理")).json());
            return null;
        }

        // 通过二维码找到项目编码
        String data = qrData.getString("data_");
        // data_ must be a JSON row whose code_ is the project code; a setJson exception ends the
        // call with a parse message.
        DataRow row = new DataRow();
        try {
            row = row.setJson(data);
        } catch (Exception e) {
            writer.print(dataOut.setMessage(Lang.as("二维码解析异常，请重试或联系客服处理")).json());
            return null;
        }

        // A parsed row with no fields means the stored QR data is empty.
        if (row.size() < 1) {
            writer.print(dataOut.setMessage(Lang.as("二维码中的数据丢失，请重试或联系客服处理")).json());
            return null;
        }
        String projCode = row.getString("code_");

        // 查询项目
        ServiceSign searchSvr = AdminServices.SvrCollector.search.callLocal(this, DataRow.of("code_", projCode));
        if (searchSvr.isFail()) {
            writer.print(dataOut.setMessage(searchSvr.message()).json());
            return null;
        }

        dataOut = searchSvr.dataOut();
        DataRow project = dataOut.head();
        // 判断项目类型(登记、复核)
        if (!project.hasValue("type_")) {
            writer.print(new DataSet().setMessage(Lang.as("异常:该项目未配置项目类型(登记、复核)")).json());
            return null;
        }

        // 登记只回复项目信息
        if (project.getEnum("type_", CollectorProjectEntity.CollectorTypeEnum.class) == CollectorProjectEntity.CollectorTypeEnum.登记) {
            writer.print(dataOut.json());
            return null;
        }

        // 复核模式下必须有采集明细
        if (dataOut.eof()) {
            writer.print(dataOut.setMessage(Lang.as("异常:审核模式下缺失采集明细")).json());
            return null;
        }

        if (!project.hasValue("obj_type_")) {
            writer.print(dataOut.setMessage(Lang.as("异常:此采集项目缺少对象类型")).json());
            return null;
        }

        // 按对象类型处理明细对象信息
        CollectorProjectEntity.CollectorObjTypeEnum objType = null;
        String objTypeStr = project.getString("obj_type_");
        try {
            objType = CollectorProjectEntity.CollectorObjTypeEnum.valueOf(objTypeStr);
        } catch (Exception e) {
            writer.print( dataOut.setMessage(String.format(Lang.as("对象类型 %s 尚未不支持"), objTypeStr)).json());
            return null;
        }

        // Only the inventory-count type is enriched; any other valid type falls through and prints
        // the search output unchanged. A WorkingException from getPartInfo becomes the reply
        // message.
        switch (objType) {
            case 盘点单:
                try {
                    dataOut = getPartInfo(dataOut);
                } catch (Exception e) {
                    writer.print(dataOut.setMessage(e.getMessage()).json());
                    return null;
                }
                break;
        }

        writer.print(dataOut.json());
        return null;
    }

    //盘点
    private DataSet getPartInfo(DataSet collectData) throws WorkingException {
        // The whole collected data set is passed as the lookup input; a failed lookup is rethrown
        // as WorkingException so the caller can print its message.
        DataSet partData = SpringBean.get(TAppPartInfo.class).searchByCodes(this, collectData);
        if (partData.isFail()) {
            throw new WorkingException(partData.message());
        }
        // With no parts found, rows are returned without num_rule_ values.
        if (partData.eof()) {
            return collectData;
        }
        // first() positions the cursor before the fetch loop walks the collected rows.
        collectData.first();
        while (collectData.fetch()) {
            // locate moves partData's cursor to the match, which is why current() below returns
            // the matching part.
            if (partData.locate("Code_", collectData.getString("code_"))) {
                DataRow part = partData.current();
                List<String> list = new ArrayList<>();
                if (part.hasValue("IDCode_")) {
                    list.add(String.join("=", "1", part.getString("IDCode_")));
                }
                if (part.hasValue("Barcode_")) {
                    list.add(String.join("=", "1", part.getString("Barcode_")));
                }
                if (part.hasValue("OldBarcode_")) {
                    list.add(String.join("=", "1", part.getString("OldBarcode_")));
                }
                if (part.hasValue("BoxCode_")) {
                    // Box codes carry the box quantity instead of 1; String.valueOf on the double
                    // prints a decimal, so 12 becomes "12.0".
                    list.add(String.join("=", String.valueOf(part.getDouble("BoxNum_")), part.getString("BoxCode_")));
                }
                collectData.setValue("num_rule_", String.join(",", list));
            }
        }
        return collectData;
    }

    /**
     * Prints every object-type enum constant as a row of its ordinal "index" and "name", in
     * declaration order, and returns null because the reply is written directly to the response.
     */
    public IPage getCollectorObjType() throws IOException {
        PrintWriter writer = getResponse().getWriter();

        DataSet dataOut = new DataSet();
        for (CollectorProjectEntity.CollectorObjTypeEnum objType : CollectorProjectEntity.CollectorObjTypeEnum.values()) {
            dataOut.append()
                    .setValue("index", objType.ordinal())
                    .setValue("name", objType.name());
        }

        writer.print(dataOut.json());
        return null;
    }

    // 返回所有采集项目单
    public IPage collectorProject() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode(html -> {
            html.println("trCheck();");
        });

        String tbNo = getRequest().getParameter("tbNo");
        String tb = getRequest().getParameter("tb");
        String leftUrl = getRequest().getParameter("leftUrl");
        if (Utils.isEmpty(tbNo) && Utils.isEmpty(tb) && Utils.isEmpty(leftUrl)) {
            return jspPage.setMessage(Lang.as("传入的参数有误"));
        }
        if (!Utils.isEmpty(leftUrl) && !isRelativeUrl(leftUrl)) {
            return jspPage.setMessage(Lang.as("传入的参数有误"));
        }

        // This buffer key is shared with collectorDetail and operaProject; each visit here
        // overwrites tbNo, tb and leftUrl.
        try (MemoryBuffer buffer = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmCollector.class.getSimpleName() + ".collectorProject")) {
            buffer.setValue("tbNo", tbNo);
            buffer.setValue("tb", tb);
            buffer.setValue("leftUrl", leftUrl);

            UIToolbar toolbar = jspPage.getToolBar(this);
            // 操作说明
            UISheetHelp section = new UISheetHelp(toolbar);
            section.setCaption(Lang.as("操作说明"));
            section.addLine(Lang.as("显示所有采集器上传的单据"));

            // 头部
            UIHeader header = jspPage.getHeader();
            // 页面标题
            header.setPageTitle(Lang.as("采集器单据"));
            // 顶部菜单
            if (!Utils.isEmpty(leftUrl)) {
                // The back link appends tbNo to leftUrl, e.g. "FrmSale" and "S001" give
                // "FrmSale?tbNo=S001"; without leftUrl no back link is added.
                header.addLeftMenu(
                        String.format("%s?tbNo=%s", leftUrl, tbNo),
                        Lang.as("修改零售单")
                );
            }

            // 查询表头
            Datetime datetime = new Datetime();
            // Defaults of 500 rows and a one-month date range are set on the search row before
            // readAll reads the submitted search fields.
            UIFormHorizontal search = jspPage.createSearch();
            search.current()
                    .setValue("maxRecord", 500)
                    .setValue("start_time_", datetime.inc(Datetime.DateType.Month, -1).getDate())
                    .setValue("end_time_", datetime.getDate());

            new StringField(search, Lang.as("查询条件"), "SearchText_");
            new StringField(search, Lang.as("单号"), "code_");
            new DateField(search, Lang.as("起始日期"), "start_time_");
            new DateField(search, Lang.as("截止日期"), "end_time_");
            new StringField(search, Lang.as("载入笔数"), "maxRecord");
            search.setSearchTitle(Lang.as("查询条件"));
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // The search row itself is the service filter, so the grid shows what the fields above
            // hold.
            ServiceSign svr = AdminServices.SvrCollector.searchCollectorProject.callLocal(this, search.current());
            if (svr.isFail()) {
                return jspPage.setMessage(svr.dataOut().message());
            }

            // 创建表单行操作_编辑ITEM
            UIForm form = new UIForm(jspPage.getContent());
            // Both footer buttons submit this form to operaProject, passing "project" or
            // "projectDel", which match the opera cases handled there.
            form.setAction("FrmCollector.operaProject");
            form.setId("form");
            // 设置表格行数据
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(form, dataOut);

            //选择
            StringField select = new StringField(grid, Lang.as("选择"), "checkbox", 2);
            // Each checkbox's value is the project code_, which operaProject collects from every
            // checked box and joins with commas.
            select.setAlign("center").setShortName("").createText((record, html) ->
                    html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>", record.getString("code_")));

            // 序号
            ItField it = new ItField(grid);

            // 项目
            AbstractField col1;
            col1 = new StringField(grid, Lang.as("单据编号"), "code_", 5).setAlign("center");
            AbstractField col2;
            col2 = new StringField(grid, Lang.as("单据名称"), "name_", 5).setAlign("center");

            AbstractField col3;
            col3 = new UserField(grid, Lang.as("建单人员"), "create_user_", "create_user_").setAlign("center");
            AbstractField col4;
            col4 = new DateField(grid, Lang.as("建单时间"), "create_time_").setAlign("center");
            // 操作
            OperaField opera = new OperaField(grid);
            opera.setValue(Lang.as("内容"));
            opera.setShortName("");
            // The content link opens collectorDetail for the row's project and carries tbNo so the
            // detail page can store it.
            opera.createUrl((record, url) -> url
                    .setSite("FrmCollector.collectorDetail")
                    .putParam("projCode_", record.getString("code_"))
                    .putParam("tbNo", tbNo)
            );

            // 手机端建立特殊的复合字段
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3);
                grid.addLine().addItem(col4);
            }
            // 页脚
            UIFooter footer = jspPage.getFooter();
            footer.setCheckAllTargetId("checkBoxName");
            footer.addButton(Lang.as("导入"), String.format("javascript:submitForm('%s','project')", form.getId()));
            footer.addButton(Lang.as("删除"), String.format("javascript:submitForm('%s','projectDel')", form.getId()));

            // A message left by operaProject before redirecting here is shown once and then
            // cleared, so a reload does not show it again.
            String msg = buffer.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buffer.setValue("msg", "");
            }
            return jspPage;
        }
    }

    // 返回某一项目采集的明细
    public IPage collectorDetail() {
        String projCode = getRequest().getParameter("projCode_");
        String tbNo = getRequest().getParameter("tbNo");

        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode(html -> {
            html.println("trCheck();");
        });

        if (Utils.isEmpty(projCode)) {
            return jspPage.setMessage(Lang.as("项目编码不得为空"));
        }

        try (MemoryBuffer buffer = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmCollector.class.getSimpleName() + ".collectorProject")) {
            buffer.setValue("tbNo", tbNo);
            buffer.setValue("projCode", projCode);

            UIToolbar toolbar = jspPage.getToolBar(this);
            // 操作说明
            UISheetHelp section = new UISheetHelp(toolbar);
            section.setCaption(Lang.as("操作说明"));
            section.addLine(Lang.as("显示所有采集器单据详情"));

            // 头部
            UIHeader header = jspPage.getHeader();
            // 页面标题
            header.setPageTitle(Lang.as("单据详情"));
            // 顶部菜单
            jspPage.getHeader().addLeftMenu(
                    String.format("FrmCollector.collectorProject?tbNo=%s&leftUrl=%s&tb=%s", tbNo, buffer.getString("leftUrl"), buffer.getString("tb")),
                    Lang.as("采集器单据")
            );

            ServiceSign svr = AdminServices.SvrCollector.searchCollectorDetail.callLocal(this, DataRow.of(
                    "code_", projCode
            ));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.dataOut().message());
            }

            // 创建表单行操作_编辑ITEM
            UIForm form = new UIForm(jspPage.getContent());
            form.setAction("FrmCollector.operaProject");
            form.setId("form");
            // 设置表格行数据
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(form, dataOut);

            // 选择
            StringField select = new StringField(grid, Lang.as("选择"), "checkbox", 2);
            select.setAlign("center").setShortName("")
                    .createText((record, html) -> {
                        // Only rows with is_exist_ true get a checkbox; its value joins col_code_,
                        // code_ and num_ with backticks, e.g. "C1`P100`3.0", and operaProject
                        // passes these values on joined by commas.
                        if (record.getBoolean("is_exist_")) {
                            html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>", record.getString("col_code_"), record.getString("code_"), record.getDouble("num_"));
                        } else {
                            html.print("");
                        }
                    });

            // 序号
            ItField it = new ItField(grid);

            // 项目
            StringField col1 = new StringField(grid, Lang.as("采集器商品编号"), "col_code_", 6);
            StringField col2 = new StringField(grid, Lang.as("商品料号"), "code_", 6);
            StringField col3 = new StringField(grid, Lang.as("商品名"), "desc_", 5);
            DoubleField col4 = new DoubleField(grid, Lang.as("商品数量"), "num_", 2);
            DateTimeField col5 = new DateTimeField(grid, Lang.as("上次扫码时间"), "last_scan_time_", 4);
            StringField col6 = new StringField(grid, Lang.as("备注"), "remark_", 5);

            // 显示样式
            col1.setAlign("center");
            col2.setAlign("center");
            col3.setAlign("center");
            col4.setAlign("center");
            col5.setAlign("center");
            col6.setAlign("center");

            // 手机端建立特殊的复合字段
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3);
                grid.addLine().addItem(col4, col5);
                grid.addLine().addItem(col6);
            }
            // 页脚
            UIFooter footer = jspPage.getFooter();
            footer.setCheckAllTargetId("checkBoxName");
            footer.addButton(Lang.as("导入"), String.format("javascript:submitForm('%s','detail')", form.getId()));
            footer.addButton(Lang.as("删除"), String.format("javascript:submitForm('%s','detailDel')", form.getId()));

            String msg = buffer.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buffer.setValue("msg", "");
            }

            return jspPage;
        }
    }

    /**
     * Applies the submitted opera to the checked values and redirects. It reads tbNo, tb, leftUrl
     * and projCode from the buffer set by collectorProject or collectorDetail, and reports
     * outcomes through the buffer's msg key.
     */
    public RedirectPage operaProject() {
        String[] checkBoxName = getRequest().getParameterValues("checkBoxName");
        String opera = getRequest().getParameter("opera");

        try (MemoryBuffer buffer = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmCollector.class.getSimpleName() + ".collectorProject")) {
            String tbNo = buffer.getString("tbNo");
            String tb = buffer.getString("tb");
            String leftUrl = buffer.getString("leftUrl");
            String projCode = buffer.getString("projCode");
            // Values are joined with a trailing comma, which each case strips with substring, e.g.
            // "A" and "B" give "A,B," and then "A,B"; every case checks for null first, so the
            // builder is never empty when it is cut.
            StringBuilder codeList = new StringBuilder();
            if (checkBoxName != null) {
                for (String code : checkBoxName) {
                    codeList.append(code).append(",");
                }
            }

            switch (opera) {
                // Imports the checked projects into the source document; with nothing checked, the
                // list page opens again with a message instead.
                case "project":
                    if (checkBoxName == null) {
                        buffer.setValue("msg", Lang.as("您未选中任何数据"));
                        return new RedirectPage(this, "FrmCollector.collectorProject")
                                .put("tbNo", tbNo)
                                .put("tb", tb)
                                .put("leftUrl", leftUrl);
                    }

                    ServiceSign projSvr = AdminServices.SvrCollector.importProject.callLocal(this, DataRow.of(
                            "tb_", tb,
                            "tb_no_", tbNo,
                            "proj_code_", codeList.substring(0, codeList.length() -1)
                    ));
                    // On failure the list page opens again with the same tbNo, tb and leftUrl so
                    // the stored message appears in context.
                    if (projSvr.isFail()) {
                        buffer.setValue("msg", String.format(Lang.as("导入项目失败 %s"), projSvr.dataOut().message()));
                        return new RedirectPage(this, "FrmCollector.collectorProject")
                                .put("tbNo", tbNo)
                                .put("tb", tb)
                                .put("leftUrl", leftUrl);
                    }

                    // After a successful import, control returns to the caller's page instead of
                    // the list, or to the list when no caller's page was given.
                    return Utils.isEmpty(leftUrl)
                            ? new RedirectPage(this, "FrmCollector.collectorProject").put("tbNo", tbNo).put("tb", tb)
                            : new RedirectPage(this, leftUrl).put("tbNo", tbNo);

                case "projectDel":
                    if (checkBoxName == null) {
                        buffer.setValue("msg", Lang.as("您未选中任何数据"));
                        return new RedirectPage(this, "FrmCollector.collectorProject")
                                .put("tbNo", tbNo)
                                .put("tb", tb)
                                .put("leftUrl", leftUrl);
                    }

                    // Delete results are reported only on failure; both outcomes return to the
                    // refreshed list.
                    ServiceSign delProjSvr = AdminServices.SvrCollector.deleteProject.callLocal(this, DataRow.of(
                                "code_", codeList.substring(0, codeList.length() -1)
                        ));
                    if (delProjSvr.isFail()) {
                        buffer.setValue("msg", String.format(Lang.as("删除单据失败 %s"), delProjSvr.dataOut().message()));
                    }

                    return new RedirectPage(this, "FrmCollector.collectorProject")
                            .put("tbNo", tbNo)
                            .put("tb", tb)
                            .put("leftUrl", leftUrl);

                case "detail":
                    if (checkBoxName == null) {
                        buffer.setValue("msg", Lang.as("您未选中任何数据"));
                        return new RedirectPage(this, "FrmCollector.collectorDetail")
                                .put("tbNo", tbNo)
                                .put("projCode_", projCode);
                    }

                    // Detail import uses the same import service as projects but sends the
                    // backtick-joined triples as part_code_ instead of proj_code_.
                    ServiceSign detailSvr = AdminServices.SvrCollector.importProject.callLocal(this, DataRow.of(
                            "tb_", tb,
                            "tb_no_", tbNo,
                            "part_code_", codeList.substring(0, codeList.length() -1)
                    ));
                    if (detailSvr.isFail()) {
                        buffer.setValue("msg", String.format(Lang.as("导入项目失败 %s"), detailSvr.dataOut().message()));
                        return new RedirectPage(this, "FrmCollector.collectorDetail")
                                .put("tbNo", tbNo)
                                .put("projCode_", projCode);
                    }

                    return Utils.isEmpty(leftUrl)
                            ? new RedirectPage(this, "FrmCollector.collectorProject").put("tbNo", tbNo).put("tb", tb)
                            : new RedirectPage(this, leftUrl).put("tbNo", tbNo);

                case "detailDel":
                    if (checkBoxName == null) {
                        buffer.setValue("msg", Lang.as("您未选中任何数据"));
                        return new RedirectPage(this, "FrmCollector.collectorDetail")
                                .put("tbNo", tbNo)
                                .put("projCode_", projCode);
                    }

                    // Detail deletion is limited to the buffered project through proj_code_; the
                    // detail page reopens whether or not it succeeded.
                    ServiceSign delDetailSvr = AdminServices.SvrCollector.deleteDetail.callLocal(this, DataRow.of(
                            "code_", codeList.substring(0, codeList.length() -1),
                            "proj_code_", projCode
                    ));
                    if (delDetailSvr.isFail()) {
                        buffer.setValue("msg", String.format(Lang.as("删除单身失败 %s"), delDetailSvr.dataOut().message()));
                    }

                    return new RedirectPage(this, "FrmCollector.collectorDetail")
                            .put("tbNo", tbNo)
                            .put("projCode_", projCode);

                // An unrecognised opera performs nothing and redirects the same way as a
                // successful import.
                default:
                    return Utils.isEmpty(leftUrl)
                            ? new RedirectPage(this, "FrmCollector.collectorProject").put("tbNo", tbNo).put("tb", tb)
                            : new RedirectPage(this, leftUrl).put("tbNo", tbNo);
            }
        }
    }

    private static boolean isRelativeUrl(String url) {
        if (url.startsWith("\\"))
            return false;
        if (url.length() > 1 && url.charAt(0) == '/' && (url.charAt(1) == '/' || url.charAt(1) == '\\'))
            return false;
        for (char ch : url.toCharArray()) {
            if (ch == ':')
                return false;
            if (ch == '/' || ch == '?' || ch == '#')
                break;
        }
        return true;
    }

    /**
     * Dispatches the requested function id through the parent's default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
