/*
 * Handles a two-step Excel import of product models and their sub-item products. execute builds
 * the upload page, then acts on whichever button flag came back in the ImportExcel head: download
 * a template, import models (classify 1) or import sub-items (classify 2). Each uploaded sheet
 * goes through excelAppend, which appends products row by row, sorts rows into success, fail and
 * ignore sets, renders the messages, and stores the sets as JSON in a per-user MemoryBuffer.
 * resultExport later reads that buffer to download one set, and a sub-item import ends by calling
 * updateMarque once for each model code it collected.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jxl.write.WriteException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.AllowDiyPartCode;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.sign.CustomServices;
import site.diteng.common.sign.StockServices;

/**
 * Prototype scope gives each request its own form instance, so per-request state never leaks
 * between users through Spring.
 */
@Webform(module = "Pdm", name = "批次导入型号子项", group = MenuGroupEnum.其它工具)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmImpMarqueClassify extends CustomForm {

    /**
     * Implementations are looked up with PluginFactory.getPlugins. execute_attachColumn runs once
     * in execute before any button branch. execute_valifyAndAttachData runs for every row before
     * the append service, and a failing result marks that row as failed.
     */
    public interface Plugin_FrmImpMarqueClassify_execute extends Plugin {
        /**
         * 由插件植入导入参数处理方法
         */
        void execute_attachColumn(IHandle handle, ImportExcel imp);

        /**
         * 由插件植入业务数据校验方法
         */
        DataSet execute_valifyAndAttachData(IHandle handle, DataRow headIn);

        /**
         * When several plugins are loaded, execute keeps the id from the last plugin in the list,
         * so only that one decides the sub-item template.
         */
        default String execute_getClassifyTemplateId() {
            return "FrmImpMarqueClassify.importClassify";
        }
    }

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("导入型号子项"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("注：若excel文件数据较多，建议您分多次进行导入！"));
        section.addLine(Lang.as("注：导入子项商品时，需将型号料号填入并一一对应！"));
        section.addLine(Lang.as("注：导入时请确定导入模板是否一致，切勿将型号模板上传于子项中！"));
        section.addLine(Lang.as("注：若商品是自制件，请在商品来源栏位中填数字1，委外件请填数字2，默认为外购件，不需要填写！"));
        section.addLine(Lang.as("注：主供应商和生产部门中需要填写对应供应商代码和部门代码，请注意！"));
        section.addLine(Lang.as("注：上架对象栏位请填写数字0，1，2；0.批发客户1.批发与零售2.内部使用"));

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        // Multipart encoding is required so the two file inputs post their files.
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        // objType is carried from the query string into the upload post, and excelAppend later
        // copies it into every row as ObjType_.
        form.addHidden("objType", getRequest().getParameter("objType"));

        new UIText(form).setText("<p style=\"margin:1em 0 0 1em\">" + Lang.as("请选择要上传的型号excel文件：") + "</p>");
        jspPage.addScriptCode(html -> html.println("$('.scrallAreaForm').css({'display':'block','height':'auto','flex':'none'});"));

        UITextBox input1 = new UITextBox(form);
        input1.setType("file");
        input1.setId("file1");
        input1.setName("file1");
        // Each button posts its id with the value true, and execute tests those ids
        // ("exportTemplate1", "importFile1" and so on) in the ImportExcel head.
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载型号模版")).setId("exportTemplate1");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile1");

        new UIText(form).setText("<p style=\"margin:1em 0 0 1em\">" + Lang.as("请选择要上传的子项excel文件：") + "</p>");
        UITextBox input2 = new UITextBox(form);
        input2.setType("file");
        input2.setId("file2");
        input2.setName("file2");
        ButtonField btn3 = new ButtonField(null, null, null);
        btn3.setOwner(form);
        btn3.setData("true").setName(Lang.as("下载子项模版")).setId("exportTemplate2");
        ButtonField btn4 = new ButtonField(null, null, null);
        btn4.setOwner(form);
        btn4.setData("true").setName(Lang.as("导入")).setId("importFile2");

        jspPage.addScriptCode(html -> {
            html.println("$('#file1').css('margin','1em');");
            html.println("$('#file2').css('margin','1em');");
            html.println("$('button').css('margin-right','1em');");
            // The selector uses the button ids as names, so a wait message appears when either
            // import button is clicked.
            html.print("$('button[name=%s],button[name=%s]').click(function(){", btn2.getId(), btn4.getId());
            html.print(" showMsg('%s');", Lang.as("系统正在导入您的商品资料..."));
            html.print("});");
        });
        try {
            // After init, the head of imp.dataSet() holds the posted fields, including the button
            // flags and objType, and its rows are the uploaded files.
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("FrmImpMarqueClassify.importMarque");
            imp.init(this);
            List<Plugin_FrmImpMarqueClassify_execute> pluginsList = PluginFactory.getPlugins(this,
                    Plugin_FrmImpMarqueClassify_execute.class);
            // Plugins can add columns to the model template. This happens before the
            // template-download branch, so the downloaded model template includes those columns.
            pluginsList.forEach(item -> item.execute_attachColumn(this, imp));

            // Download branches return null instead of the page, because exportTemplate produces
            // the response itself.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate1"))) {
                imp.exportTemplate();
                return null;
            }
            if ("true".equals(imp.dataSet().head().getString("exportTemplate2"))) {
                String templateId = "FrmImpMarqueClassify.importClassify";
                for (Plugin_FrmImpMarqueClassify_execute plugin : pluginsList) {
                    templateId = plugin.execute_getClassifyTemplateId();
                }
                imp.setTemplateId(templateId);
                // init is called again after the template id changes, so the columns come from the
                // sub-item template rather than the model template.
                imp.init(this);
                imp.exportTemplate();
                return null;
            }
            if ("true".equals(imp.dataSet().head().getString("importFile1"))) {
                DataSet dset = imp.dataSet();
                String objType = imp.dataSet().head().getString("objType");
                // No rows means no file was uploaded.
                if (dset.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    // Each file is imported on its own. Every excelAppend call clears the shared
                    // buffer, so after several files only the last file's result rows remain
                    // downloadable, although the messages for all files stay on the page.
                    while (dset.fetch()) {
                        DataSet data = imp.readFileData(dset.current());
                        excelAppend(data, form, objType, 1, null);
                    }
                }
            }
            if ("true".equals(imp.dataSet().head().getString("importFile2"))) {
                String templateId = "FrmImpMarqueClassify.importClassify";
                for (Plugin_FrmImpMarqueClassify_execute plugin : pluginsList) {
                    templateId = plugin.execute_getClassifyTemplateId();
                }
                imp.setTemplateId(templateId);
                imp.init(this);
                DataSet dset = imp.dataSet();
                String objType = imp.dataSet().head().getString("objType");
                if (dset.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    // The HashSet removes duplicate model codes, so each model is updated only
                    // once, after all files are processed.
                    Set<String> codes = new HashSet<>();
                    while (dset.fetch()) {
                        DataSet data = imp.readFileData(dset.current());
                        excelAppend(data, form, objType, 2, codes);
                    }
                    updateMarque(codes);
                }
            }
        } catch (Exception e) {
            // This also catches the DataValidateException from setClassifyData. That stops the
            // import at the bad row, leaves earlier rows already appended, and shows only the
            // escaped message.
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
        }
        return jspPage;
    }

    /**
     * Makes one local updateOption call per model code and does not check the result.
     */
    private void updateMarque(Set<String> codes) {
        for (String code : codes) {
            LocalService svr = new LocalService(this, StockServices.SvrMarque.updateOption.id());
            svr.dataIn().head().setValue("Code_", code);
            svr.exec();
        }
    }

    /**
     * The classify value is 1 for models and 2 for sub-items. codes is null for models and is
     * filled only through setClassifyData. A validation error propagates to execute.
     */
    private void excelAppend(DataSet data, UIForm form, String objType, int classify, Set<String> codes)
            throws DataValidateException {
        // The key (user code plus form name) is the same one resultExport opens, so results
        // survive until the user's next import.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { this.getUserCode(), "FrmImpMarqueClassify" })) {
            List<Plugin_FrmImpMarqueClassify_execute> pluginsList = PluginFactory.getPlugins(this,
                    Plugin_FrmImpMarqueClassify_execute.class);
            // 清除数据
            buff.clear();
            // 判断是否启用了选项，是否启用数据库自动填充字段
            boolean allowDiyPartCode = AllowDiyPartCode.isOn(this);
            boolean isOEM = PluginFactory.enabled(this, CustomerList.OEM_214021.class);
            // The OEM setup imports sub-items through one service call for the whole sheet. If
            // that call fails, its message is raised without writing results, so the buffer stays
            // empty after the clear above. The codes set gets nothing on this path.
            if (isOEM && classify == 2) {
                ServiceSign svr = CustomServices.SvrImpMarqueClassify.iSvrImpMarqueClassify.callLocal(this,
                        data);
                if (svr.isFail()) {
                    throw new DataValidateException(svr.message());
                }
                DataRow head = svr.dataOut().head();
                // 成功、失败和忽略记录
                processResult(form, classify, buff, head.getString("successMsg"),
                        head.getString("failMsg"), head.getString("ignoreMsg"), head.getString("success"),
                        head.getString("fail"), head.getString("ignore"));
                return;
            }
            // The message lists and the row DataSets are filled in parallel, giving one message
            // per row in each of the three outcomes.
            Map<String, List<String>> msgMap = new HashMap<>();
            msgMap.put("success", new ArrayList<>());
            msgMap.put("fail", new ArrayList<>());
            msgMap.put("ignore", new ArrayList<>());
            DataSet success = new DataSet();
            DataSet fail = new DataSet();
            DataSet ignore = new DataSet();
            data.first();
            // The label lets a failing plugin inside the inner loop skip straight to the next
            // sheet row.
            rows: while (data.fetch()) {
                DataRow headIn = new DataRow();
                // headIn is a copy, so fields added below never reach the result sets. Those sets
                // copy the original sheet row, which keeps downloaded files in the template's
                // layout.
                headIn.copyValues(data.current());
                headIn.setValue("ObjType_", objType);
                headIn.setValue("Classify_", classify);
                if (isOEM) {
                    // 设置是否需要料号
                    headIn.setValue("FrmPartPrinciple", true);
                    // 自动生成料号
                    if (!allowDiyPartCode) {
                        // When custom part codes are off, a new code is generated for each row
                        // before the append call.
                        headIn.setValue("Code_", PdmTools.createOEMModelPartCode(this));
                    }
                }
                // 子项商品单独处理
                if (classify == 2) {
                    // This may throw, which aborts the rest of the sheet.
                    this.setClassifyData(data, codes, headIn);
                }
                for (Plugin_FrmImpMarqueClassify_execute item : pluginsList) {
                    // The first failing plugin records the row as failed. Later plugins and the
                    // append call are skipped for that row.
                    DataSet ds = item.execute_valifyAndAttachData(this, headIn);
                    if (ds.isFail()) {
                        fail.append().copyRecord(data.current());
                        msgMap.get("fail").add(ds.message());
                        continue rows;
                    }
                }
                // The stock append service does the actual insert with headIn as its input.
                ServiceSign svr = StockServices.TAppPartStock.Append.callLocal(this, headIn);
                if (svr.isFail()) {
                    // A failure whose message contains the translated duplicate text counts as
                    // ignored, not failed, so re-importing a sheet reports existing products
                    // separately.
                    if (svr.message().contains(Lang.as("不允许重复增加"))) {
                        msgMap.get("ignore").add(svr.message());
                        ignore.append().copyRecord(data.current());
                        continue;
                    }
                    fail.append().copyRecord(data.current());
                    msgMap.get("fail").add(svr.message());
                    continue;
                }
                // The code comes from the service output, so a generated code is shown. Desc_ and
                // Spec_ come from headIn, which setClassifyData may have rebuilt.
                String msg = String.format(Lang.as("[%s,%s,%s]导入成功！"), svr.dataOut().getString("Code_"),
                        headIn.getString("Desc_"), headIn.getString("Spec_"));
                msgMap.get("success").add(msg);
                success.append().copyRecord(data.current());
            }
            // 成功、失败和忽略记录
            processResult(form, classify, buff, getListString(msgMap.get("success")), getListString(msgMap.get("fail")),
                    getListString(msgMap.get("ignore")), success.json(), fail.json(), ignore.json());
        }
    }

    /**
     * 处理子项数据
     */
    private void setClassifyData(DataSet data, Set<String> codes, DataRow headIn) throws DataValidateException {
        // An empty model code rejects the row and stops the whole import. The message ends with
        // the row number from recNo.
        if ("".equals(data.getString("Marque_"))) {
            throw new DataValidateException(Lang.as("导入子项商品时，型号料号不允许为空！") + data.recNo());
        }
        DataSet dataSet = new DataSet();
        // 指定帐套按规格栏位逐项组装子项规格
        if ("184021".equals(this.getCorpNo())) {
            StringBuilder op = new StringBuilder();
            for (int i = 1; i <= 42; i++) {
                if (!"".equals(headIn.getString(String.format("Spec%s_", i)))) {
                    dataSet.append();
                    dataSet.setValue("Name_", this.getSpecName(i));
                    // Line breaks are removed so each value fits on a single line.
                    dataSet.setValue("Value_", headIn.getString(String.format("Spec%s_", i)).replace("\n", "")
                            .replace("\r", "").replaceAll("\r\n", ""));
                    if (i == 1 || i == 2) {
                        op.append(dataSet.getString("Value_")).append("，");
                    }
                }
            }
            // The trailing full-width comma is cut off. If neither Spec1_ nor Spec2_ is filled,
            // Spec_ becomes "".
            headIn.setValue("Spec_",
                    op.length() > 0 ? op.toString().substring(0, op.toString().length() - 1) : "");
        } else {
            // Spec_ must be pairs joined by full-width commas, with each pair split by a
            // full-width colon. "Color：Red，Size：L" gives two rows. An empty Spec_ splits into one
            // empty item and throws. In "a：b：c" only "b" is kept as the value.
            String[] items = headIn.getString("Spec_").split("，");
            for (String item : items) {
                if (item.split("：").length < 2) {
                    throw new DataValidateException(String.format(
                            Lang.as("子项商品 [%s %s] 规格填写不规范，请检查！"), headIn.getString("Desc_"), headIn.getString("Spec_")));
                }
                dataSet.append();
                dataSet.setValue("Name_", item.split("：")[0]);
                dataSet.setValue("Value_", item.split("：")[1]);
            }
        }
        // The option rows are stored as JSON in Option_ for the append service. The model code is
        // recorded so updateMarque refreshes it later.
        headIn.setValue("Option_", dataSet.json());
        codes.add(data.getString("Marque_"));
    }

    /**
     * 导入日志
     */
    private void processResult(UIForm form, int classify, MemoryBuffer buff, String msg, String failMsg, String ignoreMsg, String success, String fail, String ignore) {
        // Adds three blocks: success, fail and ignore. Each block has a download link that passes
        // classify to resultExport and a read-only text area of escaped messages.
        new UIText(form).setText(String.format("<p>" + Lang.as("导入成功:") + "<a href='FrmImpMarqueClassify.resultExport?type=success&classify=%s'>" + Lang.as("点击下载导入成功的商品") + "</a></p>", classify));
        new UIText(form).setText("<textarea rows='5' style='width: 60%; height: auto' readonly='readonly' class='improtArea'>" + escapeHtml(msg) + "</textarea>");
        new UIText(form).setText(String.format("<p>" + Lang.as("导入失败:") + "<a href='FrmImpMarqueClassify.resultExport?type=fail&classify=%s'>" + Lang.as("点击下载导入失败的商品") + "</a></p>", classify));
        new UIText(form).setText("<textarea rows='5' style='width: 60%; height: auto' readonly='readonly' class='improtArea'>" + escapeHtml(failMsg) + "</textarea>");
        new UIText(form).setText(String.format("<p>" + Lang.as("重复导入忽略:") + "<a href='FrmImpMarqueClassify.resultExport?type=ignore&classify=%s'>" + Lang.as("点击下载忽略的商品") + "</a></p>", classify));
        new UIText(form).setText("<textarea rows='5' style='width: 60%; height: auto' readonly='readonly' class='improtArea'>" + escapeHtml(ignoreMsg) + "</textarea>");

        // These keys match the type values in the links, so resultExport can read a set with
        // buff.getString(type).
        buff.setValue("success", success);
        buff.setValue("fail", fail);
        buff.setValue("ignore", ignore);
    }

    // 转义导入消息中的 HTML 特殊字符
    private String escapeHtml(String text) {
        // A null message passes through unchanged instead of causing an exception.
        if (text == null) {
            return null;
        }
        // The ampersand is replaced first, so the entities added by the later replacements are not
        // escaped a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Maps a spec column index from 1 to 42 to its translated label. Any index outside that range
     * falls back to the same label as 42.
     */
    private String getSpecName(int i) {
        String result = Lang.as("备注1");
        switch (i) {
            case 1 -> result = Lang.as("规格");
            case 2 -> result = Lang.as("色号");
            case 3 -> result = Lang.as("铅头色号");
            case 4 -> result = Lang.as("烫金纸");
            case 5 -> result = Lang.as("鱼眼");
            case 6 -> result = Lang.as("领带1");
            case 7 -> result = Lang.as("领带2");
            case 8 -> result = Lang.as("丝带1");
            case 9 -> result = Lang.as("丝带2");
            case 10 -> result = Lang.as("丝带3");
            case 11 -> result = Lang.as("鱼钩1");
            case 12 -> result = Lang.as("鱼钩2");
            case 13 -> result = Lang.as("别针");
            case 14 -> result = Lang.as("双扁环");
            case 15 -> result = Lang.as("硅胶管(mm)");
            case 16 -> result = Lang.as("PTFE管(mm)");
            case 17 -> result = Lang.as("PE管(外径)");
            case 18 -> result = Lang.as("PE线");
            case 19 -> result = Lang.as("尾巴");
            case 20 -> result = Lang.as("单圈");
            case 21 -> result = Lang.as("转环");
            case 22 -> result = Lang.as("亮片");
            case 23 -> result = Lang.as("纸卡");
            case 24 -> result = Lang.as("内衬");
            case 25 -> result = Lang.as("PET盒");
            case 26 -> result = Lang.as("PVC袋(cm)");
            case 27 -> result = Lang.as("PE袋");
            case 28 -> result = Lang.as("不干胶");
            case 29 -> result = Lang.as("贴标1");
            case 30 -> result = Lang.as("贴标2");
            case 31 -> result = Lang.as("OPP袋");
            case 32 -> result = Lang.as("小白盒");
            case 33 -> result = Lang.as("内箱");
            case 34 -> result = Lang.as("外箱");
            case 35 -> result = Lang.as("印刷颜色");
            case 36 -> result = Lang.as("配件1");
            case 37 -> result = Lang.as("配件2");
            case 38 -> result = Lang.as("配件3");
            case 39 -> result = Lang.as("配件4");
            case 40 -> result = Lang.as("配件5");
            case 41 -> result = Lang.as("配件6");
            case 42 -> result = Lang.as("备注1");
        }
        return result;
    }

    /**
     * classify "1" selects the model template, and any other value, including a missing one,
     * selects the built-in sub-item template. The type parameter picks which stored set is loaded
     * into the template and exported as a file.
     */
    public Object resultExport() throws WriteException, IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { this.getUserCode(), "FrmImpMarqueClassify" })) {
            String type = this.getRequest().getParameter("type");
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            String classify = this.getRequest().getParameter("classify");
            if ("1".equals(classify)) {
                imp.setTemplateId("FrmImpMarqueClassify.importMarque");
            } else {
                imp.setTemplateId("FrmImpMarqueClassify.importClassify");
            }
            imp.init(this);
            DataSet dataOut = new DataSet();
            dataOut.setJson(buff.getString(type));
            imp.setDataSet(dataOut);
            imp.exportTemplate();
            return null;
        }
    }

    /**
     * Joins messages with newlines and no trailing separator. An empty list gives "".
     */
    private String getListString(List<String> list) {
        StringBuilder item = new StringBuilder();
        for (String text : list) {
            if (item.length() > 0) {
                item.append("\n").append(text);
            } else {
                item.append(text);
            }
        }
        return item.toString();
    }

    /**
     * Function dispatch is handed to the base form's default handling.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
