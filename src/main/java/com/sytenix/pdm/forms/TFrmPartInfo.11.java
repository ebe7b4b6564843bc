package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.excel.input.ImportStringColumn;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.other.BuildRecord;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import com.sytenix.pdm.entity.PartInfoRecord;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.ImportFileEntity;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.PdmServices;

/**
 * Prototype scope gives each request its own form instance. All entry points require the
 * base.product.manage permission.
 */
@Component
@Webform(module = "Pdm", name = "商品资料维护", group = MenuGroupEnum.日常操作)
@Scope("prototype")
@Permission("base.product.manage")
public class TFrmPartInfo extends CustomForm implements BuildRecord, IimportExcel {

    /**
     * 设置商品属性
     */
    public IPage setPartAttr() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
        header.setPageTitle(Lang.as("商品属性设置"));

        // This buffer key is shared with importPartAttr. It carries "msg" across the redirect
        // after a save or import.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo.setPartAttr")) {
            jspPage.addScriptFile("js/base/product/FrmPartAttr.js");
            String partCode = jspPage.getValue(buff, "partCode");
            String class1 = jspPage.getValue(buff, "class1");

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("设置商品属性"));
            section.addLine(Lang.as("当前料号：%s"), partCode);
            section.addLine(Lang.as("商品大类：%s"), class1);

            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl()
                    .setSite(String.format("javascript:batchUpdateAttr('%s','%s')", jsString(class1),
                            jsString(partCode)))
                    .setName(Lang.as("大类属性批次维护"));

            LocalService searchSvr = new LocalService(this, PdmServices.SvrPartAttr.search.id());
            DataRow headIn = searchSvr.dataIn().head();
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("Class1_", class1);
            if (!searchSvr.exec()) {
                jspPage.setMessage(searchSvr.message());
                return jspPage;
            }
            DataSet dataSet = searchSvr.dataOut();

            UIFormVertical form1 = jspPage.createForm();
            form1.setAction("TFrmPartInfo.setPartAttr");

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form1.getId()));

            new StringField(form1, "partCode", "partCode").setHidden(true);
            form1.current().setValue("partCode", partCode);
            new StringField(form1, "class1", "class1").setHidden(true);
            form1.current().setValue("class1", class1);
            // An empty result still renders the form with its hidden fields, only with a notice.
            if (dataSet.eof()) {
                jspPage.setMessage(Lang.as("该类别暂无可设置属性"));
            }
            // Resets the cursor so the loop sees every row. It is needed again before the save
            // loop because this loop leaves the cursor at the end.
            dataSet.first();
            while (dataSet.fetch()) {
                new StringField(form1, dataSet.getString("Name_"), dataSet.getString("Code_"));
                form1.current().setValue(dataSet.getString("Code_"), dataSet.getString("Value_"));
            }

            // A non-empty "opera" parameter marks a save submission. Without it the page only
            // displays values.
            String submit = getRequest().getParameter("opera");
            if (!Utils.isEmpty(submit)) {
                // One row per attribute from the search result. An attribute code not present in
                // the request is saved with a null value.
                DataSet saveParam = new DataSet();
                dataSet.first();
                while (dataSet.fetch()) {
                    String value = getRequest().getParameter(dataSet.getString("Code_"));
                    DataRow record = saveParam.append().current();
                    record.setValue("PartCode_", partCode);
                    record.setValue("AttrCode_", dataSet.getString("Code_"));
                    record.setValue("Value_", value);
                }

                LocalService saveSvr = new LocalService(this, PdmServices.SvrPartAttr.save.id());
                DataSet saveSvrDataIn = saveSvr.dataIn();
                saveSvrDataIn.appendDataSet(saveParam);
                if (!saveSvr.exec()) {
                    jspPage.setMessage(saveSvr.message());
                    return jspPage;
                }
                // Redirects after a successful save so a page reload does not resubmit. The
                // success message travels through the buffer.
                buff.setValue("msg", Lang.as("保存成功！"));
                return new RedirectPage(this, "TFrmPartInfo.setPartAttr").put("partCode", partCode).put("class1",
                        class1);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 导出指定大类的商品属性excel
     */
    public IPage exportPartAttr() throws WorkingException {
        String class1 = getRequest().getParameter("class1");
        // An empty class1 is rejected as a JSON error before any export is queued.
        if (Utils.isEmpty(class1)) {
            return new JsonPage(this).setResultMessage(false, Lang.as("class1 不允许为空"));
        }
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("Class1_", class1);

        return new ExportExcelQueue(this, PdmServices.SvrPartAttr.getPartAttrData).setDataIn(dataIn).export(
                "TFrmPartInfo.setPartAttr", "TFrmPartInfo.exportPartAttr");
    }

    /**
     * 商品属性批次导入
     */
    public IPage importPartAttr() {
        UICustomPage jspPage = new UICustomPage(this);
        String msg = "";
        String partCode = "";// 用于返回原页面指向当前料号
        String class1 = "";// 用于返回原页面指向当前类别
        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmPartInfo.importPartAttr");
            imp.init(this);
            // Read after init so the redirect returns to the same part and class.
            partCode = imp.dataSet().head().getString("partCode");
            class1 = imp.dataSet().head().getString("class1");
            ServiceSign svr = PdmServices.SvrPartAttr.getPartAttrData.callLocal(this,
                    DataRow.of("Class1_", class1));
            if (svr.isFail())
                return jspPage.setMessage(svr.message());
            DataSet dataOut = svr.dataOut();
            // The "set" value has its brackets stripped and is split on commas. For example,
            // "[A01`Color, A02`Size]" adds columns A01/Color and A02/Size; trim drops the space
            // after each comma.
            String setText = dataOut.head().getString("set").replace("[", "").replace("]", "");

            // 每项为 属性代码`属性名称，逐个加入导入模板的列
            String[] set = setText.split(",");
            for (String item : set) {
                if (!Utils.isEmpty(item)) {
                    String[] arr = item.trim().split("`");
                    String attrCode = arr[0];
                    String attrName = arr[1];
                    // Items with an empty name add no column.
                    if (!Utils.isEmpty(attrName)) {
                        ImportStringColumn col = new ImportStringColumn();
                        col.setCode(attrCode);
                        col.setName(attrName);
                        imp.getTemplate().getColumns().add(col);
                    }
                }
            }
            // Files are read only when the head flag is exactly "true". Otherwise only the
            // template columns are built and the page redirects back.
            if ("true".equals(imp.dataSet().head().getString("importBatchAttrFile"))) {

                DataSet dataSet = imp.dataSet();
                if (!dataSet.eof()) {
                    while (dataSet.fetch()) {
                        DataSet data = imp.readFileData(dataSet.current());
                        data.first();

                        // A file with more than 500 rows stops the loop. Files already imported
                        // earlier in the loop are not rolled back.
                        if (data.size() > 500) {
                            msg = Lang.as("一次只允许导入500笔商品属性！");
                            break;
                        }

                        DataSet dataIn = new DataSet();
                        dataIn.head().setValue("Class1_", class1);
                        while (data.fetch()) {
                            dataIn.append();
                            dataIn.copyRecord(data.current());
                        }
                        ServiceSign svr2 = PdmServices.SvrPartAttr.importExcel.callLocal(this, dataIn);
                        // A failed file keeps its message and the loop moves on. A later success
                        // overwrites it, so msg reflects the last file processed.
                        if (svr2.isFail()) {
                            msg = svr2.message();
                            continue;
                        }
                        msg = Lang.as("商品属性批次维护完成！");
                    }
                } else {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                }
            }
        } catch (ColumnValidateException err) {
            // Row and column from the exception are zero-based and are shown one-based.
            msg = String.format(Lang.as("第%d行第%d列：%s"), err.getRow() + 1, err.getCol() + 1, err.getMessage());
        } catch (Exception e) {
            msg = e.getMessage();
        }
        // Uses the same buffer key as setPartAttr, so the redirected page shows this message once
        // and then clears it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo.setPartAttr")) {
            // Each ' becomes \'. The replacement needs four backslashes because both the Java
            // literal and regex replacement syntax treat a backslash as special.
            buff.setValue("msg", msg.replaceAll("'", "\\\\'"));
        }
        return new RedirectPage(this, "TFrmPartInfo.setPartAttr").put("partCode", partCode).put("class1", class1);
    }

    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFile, ResultMessage msg) {

    }

    private static String jsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_'
                    || c == '-' || c == '.')
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    public interface Plugin_TFrmPartInfo_execute extends Plugin {
        /**
         * 修改页面带出参数
         */
        void execute_addParam(VuiForm form, SsrFormStyleDefault fileStyle);

        /**
         * 附链接连结
         * 
         * @param section 多个链接区域
         */
        void execute_UISheetUrl(UISheetUrl section);

        /**
         * @return 是否为按钮添加对应的第三方系统页面显示
         */
        boolean execute_section3();

        /**
         * 附加补充页面链接:菜单设置与目录添加
         */
        void execute_attachMenu(UISheetUrl section);

        /**
         * 附加补充页面链接:标签打印设置
         */
        void execute_attachPrint(UISheetUrl section);

    }

    public interface Plugin_TFrmPartInfo_appendBySelf extends Plugin {
        void appendBySelf_attachDataFromDataOut(DataSet service);

        void appendBySelf_attachHead(IHandle handle, String partCode, boolean copy, DataRow dataRow);

        void appendBySelf_attachColumn(IForm form, VuiForm vuiForm);

        void appendBySelf_save_paste(IHandle handle, DataRow head, String partCode, String currentCompany,
                String userCode);

        void appendBySelf_attachDataFromRequest(IForm form);
    }

    public interface Plugin_TFrmPartInfo_modify extends Plugin {
        void modify_row(DataRow row, PartInfoRecord partInfo);

        void modify_attachColumn(IForm form, VuiForm vuiForm);

        void modify_attachRow(DataRow headIn, PartInfoRecord partInfo);

        void modify_attachHeadIn(DataSet dataIn, IForm form);
    }

    public interface Plugin_TFrmPartInfo_modifyPartClassify extends Plugin {

        void modifyPartClassify_hidden(AbstractField... vuiFields);
    }

}
