package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.DataSetException;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.excel.input.ImportNumberColumn;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;
import com.sytenix.pdm.services.SvrMBOM;
import com.sytenix.pdm.services.TAppBOM;

import org.springframework.beans.BeansException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.sign.PdmServices;

/**
 * Entry form for a product's bill of materials. Actions that change the list leave their result in
 * the per-user buffer keyed "TFrmBOM.modify" and redirect, so the message is still there on the
 * next request.
 */
@Webform(module = "TMake", name = "产品BOM表", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope("prototype")
public class TFrmBOM extends CustomForm implements ShoppingForm {

    public IPage createMBOM() {
        // The message is written to the shared buffer rather than the page because this action
        // ends in a redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.modify")) {
            // The bill number comes from the request here, while removeAssembly and updateUnit
            // read it from the buffer.
            String tbNo = getRequest().getParameter("tbNo");

            DataSet data = SpringBean.get(SvrMBOM.class)
                    .create(this, DataRow.of("TBNo_", tbNo));
            if (data.isFail()) {
                buff.setValue("msg", data.message());
            } else {
                buff.setValue("msg", Lang.as("生产BOM创建完成！"));
            }
        }
        return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
    }

    public IPage deleteMBOM() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.modify")) {
            String tbNo = getRequest().getParameter("tbNo");

            DataSet data = SpringBean.get(SvrMBOM.class)
                    .delete(this, DataRow.of("TBNo_", tbNo));
            if (data.isFail()) {
                buff.setValue("msg", data.message());
            } else {
                buff.setValue("msg", Lang.as("生产BOM已移除！"));
                // On success the cached BomType_ is cleared so the list no longer reports a
                // production BOM for this bill.
                buff.setValue("BomType_", "");
            }
        }

        return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
    }

    public IPage setDownloadBOMHL1CustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TFrmBOM.downloadBOMHL1", Lang.as("材料使用清单"));
        page.setOwnerPage("TFrmBOM.downloadBOMHL1");
        page.setAction("TFrmBOM.setDownloadBOMHL1CustomGrid");
        page.call();
        return page;
    }

    public IPage modify_bomhl1_it() throws BeansException, DataSetException, DataQueryException {
        String tbNo = getRequest().getParameter("tbNo");
        String old_it = getRequest().getParameter("old_it");
        String new_it = getRequest().getParameter("new_it");
        // elseThrow() turns a service failure into an exception, which leaves this action instead
        // of producing a JSON result.
        DataSet svr = SpringBean.get(TAppBOM.class)
                .modify_bomhl1_it(this, (DataRow.of("TBNo_", tbNo,
                        "old_it_", old_it,
                        "new_it_", new_it)).toDataSet())
                .elseThrow();
        if (svr.isFail()) {
            return new JsonPage(this).setResultMessage(false, svr.message());
        }
        return new JsonPage(this).setResultMessage(true, Lang.as("保存成功"));
    }

    public IPage removeAssembly() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.modify")) {
            // An empty value means the buffer no longer holds the bill being edited, so nothing is
            // sent to the service.
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("缓存出错，找不到要清除组件的BOM单单号！"));
                return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
            }

            ServiceSign svr = PdmServices.TAppBOM.removeAssembly.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("已将组件全部移除！"));
            }
        }

        return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
    }

    public IPage updateUnit() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.modify")) {
            // Same guard as removeAssembly: without a bill number from the buffer the update is
            // skipped.
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("缓存出错，找不到要更新材料单位的BOM单单号！"));
                return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
            }

            ServiceSign svr = PdmServices.TAppBOM.updateUnit.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("材料单位已更新！"));
            }
        }

        return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
    }

    // 从 excel 导入材料清单
    public IPage importExcel() {
        // One action serves both the upload form and its submission; the button values posted with
        // the form select which branch runs.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", Lang.as("产品BOM表"));
        header.addLeftMenu("TFrmBOM.modify", Lang.as("修改BOM表"));
        header.addLeftMenu("TFrmBOM.downloadBOMHL1", Lang.as("材料使用清单"));
        header.setPageTitle(Lang.as("从Excel导入"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("注：若excel文件数据较多，建议您分多次进行导入！"));
        section.addLine(Lang.as("制程栏位填写名称即可！"));

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        form.addHidden("tbNo", getRequest().getParameter("tbNo"));

        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        // The data "true" is what the handler below compares against to tell that this button was
        // pressed.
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
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmBOM.import");
            imp.init(this);
            // The extra AxleNum_ column is added before either branch, so the exported template
            // and the import both carry it.
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                ImportNumberColumn col1 = new ImportNumberColumn();
                col1.setCode("AxleNum_");
                col1.setName(Lang.as("轴数"));
                imp.getTemplate().getColumns().add(col1);
            }
            // Comparing from the literal side keeps a missing field from throwing.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                // Returns null because exportTemplate writes the file straight into the response.
                return null;
            } else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();
                String tbNo = imp.dataSet().head().getString("tbNo");

                if (dataSet.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    // Each record is one uploaded part, read and imported on its own.
                    while (dataSet.fetch()) {
                        // 分表执行
                        DataSet data = imp.readFileData(dataSet.current());
                        // A failing part throws out of the loop; parts imported before it stay
                        // imported and the error text is shown on the form.
                        excelAppend(data, form, tbNo);
                    }
                }
            }
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * The bill number goes into the head of every part, since each part is sent to importMaterial
     * separately.
     */
    private void excelAppend(DataSet data, UIForm form, String tbNo) throws WorkingException {
        data.head().setValue("TBNo_", tbNo);
        ServiceSign svr = PdmServices.TAppBOM.importMaterial.callLocal(this, data);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        new UIText(form).setText("<p>材料清单导入完成！</p>");
    }

    public IPage setSortByClass() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                // tbNo is empty here, so the formatted message shows no number.
                jspPage.setMessage(String.format(Lang.as("缓存出错，找不到要修改的单号%s！"), tbNo));
                return jspPage;
            }

            LocalService svr1 = new LocalService(this, PdmServices.TAppBOM.getSortData.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
            }
            DataSet dataOut = svr1.dataOut();

            DataSet dataSort = new DataSet();
            // Moves back to the start so that fetch() walks every record.
            dataOut.first();
            while (dataOut.fetch()) {
                dataSort.append();
                dataSort.copyRecord(dataOut.current());
                // Renumbers It_ as 1, 2, 3… in the order getSortData returned the rows; for
                // example four rows get 1 to 4, whatever their old numbers were.
                dataSort.setValue("It_", dataSort.recNo());
            }
            // The head is copied after the rows so the service receives the same header values
            // that getSortData returned.
            dataSort.head().copyValues(dataOut.head());
            // 重新排序标识
            dataSort.head().setValue("ReSort", "true");

            ServiceSign svr2 = PdmServices.TAppBOM.ModifyBOMH_L1.callLocal(this, dataSort);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", Lang.as("按类别及品名规格排序成功！"));
            }

            return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
        }
    }

}
