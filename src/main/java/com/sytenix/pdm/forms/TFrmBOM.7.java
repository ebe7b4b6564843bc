package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.vcl.UIForm;
import com.sytenix.pdm.services.TAppBOM;
import java.util.LinkedHashMap;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.ITBConfig;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.sign.PdmServices;

/**
 * Prototype scope gives each lookup its own form instance.
 */
@Webform(module = "TMake", name = "产品BOM表", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope("prototype")
public class TFrmBOM extends CustomForm implements ShoppingForm {

    /**
     * Edits a single material line, chosen by "it", of the BOM sheet held in the shared buffer,
     * and saves it when the form is posted.
     */
    public IPage modifyBOMHL1Body() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", Lang.as("产品BOM表"));
        header.addLeftMenu("TFrmBOM.modify", Lang.as("修改产品BOM表"));
        header.addLeftMenu("TFrmBOM.downloadBOMHL1", Lang.as("修改材料使用清单"));
        header.setPageTitle(Lang.as("修改单身明细"));

        UIFooter footer = jspPage.getFooter();

        // All three pages share the "TFrmBOM.modify" buffer for this user, which is where the
        // sheet number being edited is kept.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            UIFormVertical form = new UIFormVertical(jspPage.getContent());
            form.setAction("TFrmBOM.modifyBOMHL1Body");
            form.setId("modifyBOMHL1Body");

            // 取出要修改的单据编号
            String tbNo = jspPage.getValue(buff, "tbNo");
            // 下载要修改的單身資料
            DataRow headIn = new DataRow();
            headIn.setValue("TBNo_", tbNo);
            ServiceSign callLocal1 = PdmServices.TAppBOM.DownloadBOMH_L1.callLocal(this, headIn);
            if (callLocal1.isFail()) {
                jspPage.setMessage(callLocal1.message());
                return jspPage;
            }
            DataSet dataOut = callLocal1.dataOut();
            int status = dataOut.head().getInt("Status_");
            jspPage.addScriptFile("js/base/product/bom/TFrmBOM_modifyBOMHL1_body.js");
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status);
            });

            // 检查 it 参数
            String it = jspPage.getValue(buff, "it");
            // A line number is required to know which material line to edit.
            if (it == null || "".equals(it)) {
                jspPage.setMessage(Lang.as("序不允许为空！"));
                return jspPage;
            }

            // Save and delete are offered only while the sheet's status is 0.
            if (status == 0) {
                footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form.getId()));
                footer.addButton(Lang.as("删除"), "TFrmBOM.contentDeleteBody_BOMHL1?it=" + it);
            }
            // Rewind before locate so the search covers every line. If "it" is not found, the form
            // keeps its own empty record.
            dataOut.first();
            if (dataOut.locate("It_", it)) {
                form.setRecord(dataOut.current());
            }
            // UpdatePartLevel_ belongs to the head, so it is copied into the edited line's record
            // to give the checkbox a value.
            form.current().setValue("UpdatePartLevel_", dataOut.head().getBoolean("UpdatePartLevel_"));

            StringField partCode = new StringField(form, Lang.as("商品编号"), "PartCode_");
            partCode.setReadonly(true);

            // Shows Desc_ alone when Spec_ is empty, otherwise joins them with a full-width comma,
            // e.g. "Bolt" and "M8" become "Bolt，M8".
            new StringField(form, Lang.as("品名规格"), "descSpec").createText((rs, html) -> {
                String descSpec = rs.getString("Desc_");
                String spec = rs.getString("Spec_");
                if (!"".equals(spec)) {
                    descSpec += "，" + spec;
                }
                html.println(descSpec);
            }).setReadonly(true);

            new StringField(form, Lang.as("单位"), "Unit_").setReadonly(true);
            CodeNameField procName = new CodeNameField(form, Lang.as("制程名称"), "ProcCode_");
            procName.setNameField("ProcName_");
            procName.setDialog("showBOMProcessDialogDialog");
            procName.setReadonly(true);

            DoubleField ddlAssNum = new DoubleField(form, Lang.as("用量"), "AssNum_");
            ddlAssNum.setAutofocus(true);
            ddlAssNum.setOnclick("this.select()");

            DoubleField ddlBaseNum = new DoubleField(form, Lang.as("底数"), "BaseNum_");
            ddlBaseNum.setOnclick("this.select()");

            DoubleField ddlLoseRate = new DoubleField(form, Lang.as("损耗率"), "LoseRate_");
            ddlLoseRate.setOnclick("this.select()");

            DoubleField ddlFixedLoss = new DoubleField(form, Lang.as("固定损耗"), "FixedLoss_");
            ddlFixedLoss.setOnclick("this.select()");
            // The axle count field appears only when the Customer_JiangShan plugin is enabled.
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                DoubleField ddlAxleNum = new DoubleField(form, Lang.as("轴数"), "AxleNum_");
                ddlAxleNum.setOnclick("this.select()");
            }

            StringField edGenre = new StringField(form, Lang.as("组件"), "Genre_");
            edGenre.setOnclick("this.select()");

            BooleanField cbMainMaterial = new BooleanField(form, Lang.as("主材"), "MainMaterial_");

            new StringField(form, Lang.as("备注"), "Remark_");

            BooleanField chkItType = new BooleanField(form, Lang.as("更新商品基本档料品类别为制成品"),
                    "UpdatePartLevel_");

            CodeNameField edUpdateUser = new CodeNameField(form, Lang.as("更新人员"), "UpdateUser_");
            edUpdateUser.setNameField("UpdateName");
            edUpdateUser.setReadonly(true);

            StringField edUpdateDate = new StringField(form, Lang.as("更新日期"), "UpdateDate_");
            edUpdateDate.setReadonly(true);

            CodeNameField edAppUser = new CodeNameField(form, Lang.as("建档人员"), "AppUser_");
            edAppUser.setNameField("AppName");
            edAppUser.setReadonly(true);

            StringField edAppDate = new StringField(form, Lang.as("建档日期"), "AppDate_");
            edAppDate.setReadonly(true);
            // Must come after every field is declared, because it fills them from the request. The
            // checkbox values read at save time depend on it.
            form.readAll();

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp sheetHelp = new UISheetHelp(toolbar);
            sheetHelp.addLine(Lang.as("请依照实际情况填写 "));
            sheetHelp.addLine(Lang.as("一次只能替换一个商品"));
            // The product replace link is hidden when status is -1.
            if (status != -1) {
                UISheetUrl urlSheet = new UISheetUrl(toolbar);
                UrlRecord chooseProduct = urlSheet.addUrl();
                chooseProduct.setName(Lang.as("商品替换"));
                chooseProduct.setSite("TFrmBOM.selectProduct");
                chooseProduct.putParam("selectTag", "replace");
                chooseProduct.putParam("replacePart", partCode.getString());
            }

            // A non-empty opera parameter marks a form submission; plain page loads skip the save.
            String opera = getRequest().getParameter("opera");
            if (opera != null && !"".equals(opera)) {
                // Copies the posted values into dataOut's current record, which is the line found
                // by locate. The two checkbox values also go into the head, and the whole set is
                // then saved.
                dataOut.copyRecord(form.current());
                dataOut.head().setValue("UpdatePartLevel_", chkItType.getBoolean());
                dataOut.head().setValue("MainMaterial_", cbMainMaterial.getBoolean());
                // 更新资料
                ServiceSign callLocal = PdmServices.TAppBOM.ModifyBOMH_L1.callLocal(this, dataOut);
                if (callLocal.isFail()) {
                    jspPage.setMessage(callLocal.message());
                } else {
                    jspPage.setMessage(Lang.as("保存成功!"));
                }
            }

        }

        return jspPage;
    }

    /**
     * Deletes a material line, renumbers the rest, saves them, and always redirects to the
     * material list.
     */
    public IPage contentDeleteBody_BOMHL1() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            // 取出传过来要修改的单据编号
            String tbNo = jspPage.getValue(buff, "tbNo");
            // 取出传过来要删除的序
            String it = getRequest().getParameter("it");
            DataRow head = new DataRow();
            head.setValue("TBNo_", tbNo);
            ServiceSign callLocal = PdmServices.TAppBOM.DownloadBOMH_L1.callLocal(this, head);
            // The message is kept in the buffer so the page reached by the redirect can show it.
            if (callLocal.isFail()) {
                buff.setValue("msg", callLocal.message());
                return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
            }

            DataSet dataIn = callLocal.dataOut();
            // An unknown or missing "it" deletes nothing, but the lines are still renumbered and
            // saved.
            if (dataIn.locate("It_", it)) {
                dataIn.delete();
            }
            // 更新序号
            dataIn.first();
            while (dataIn.fetch()) {
                dataIn.setValue("It_", dataIn.recNo());
            }
            ServiceSign callUpload = PdmServices.TAppBOM.ModifyBOMH_L1.callLocal(this, dataIn);
            if (callUpload.isFail()) {
                buff.setValue("msg", callUpload.message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
        }
        return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
    }

    /**
     * Lists the process lines of the buffered sheet for the chosen BOM type. The lines are
     * editable only when status is 0.
     */
    public IPage downloadBOMHL2() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", Lang.as("产品BOM表"));
        header.addLeftMenu("TFrmBOM.modify", Lang.as("修改产品BOM表"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without a sheet number in the buffer there is nothing to load.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的材料使用清单单号！"));
                return jspPage;
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmBOM.downloadBOMHL2");
            search.setCssClass("modify");
            search.setId("search");
            search.setSearchTitle(Lang.as("单据内容"));
            jspPage.setSearchWaitingId(search.getId());

            String bomType = jspPage.getValue(buff, "BomType_");
            LinkedHashMap<String, String> items = new LinkedHashMap<>();
            items.put("EBOM", Lang.as("标准BOM"));
            items.put("MBOM", Lang.as("生产BOM"));
            search.addTabs(items).setTabField("BomType_");
            // A non-empty BOM type is written back to the buffer so the selected tab survives
            // later requests. An empty one falls back to EBOM without being stored.
            if (!Utils.isEmpty(bomType)) {
                buff.setValue("BomType_", bomType);
            } else {
                bomType = "EBOM";
            }
            search.current().setValue("BomType_", bomType);
            new StringField(search, Lang.as("单据编号"), "TBNo_").setReadonly(true);

            new DateField(search, Lang.as("单据日期"), "TBDate_").setReadonly(true);
            var edCusCode = new CodeNameField(search, Lang.as("适用对象"), "CusCode_");
            edCusCode.setNameField("CusName");
            edCusCode.setReadonly(true);

            new StringField(search, Lang.as("管理编号"), "ManageNo_").setReadonly(true);
            new StringField(search, Lang.as("版本编号"), "Ver_").setReadonly(true);
            new StringField(search, Lang.as("备注"), "Remark_").setReadonly(true);

            new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);

            new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);

            new BooleanField(search, Lang.as("更新商品基本档料品类别为制成品"), "UpdatePartLevel_");

            search.readAll();

            // 下载要修改的單身資料
            DataRow head = new DataRow();
            head.setValue("TBNo_", tbNo);
            // The BOM type picks which process list the service returns, either EBOM or MBOM.
            head.setValue("BomType_", bomType);
            ServiceSign callLocal = PdmServices.TAppBOM.DownLoadBOMH_L2.callLocal(this, head);
            if (callLocal.isFail()) {
                jspPage.setMessage(callLocal.dataOut().message());
                return jspPage;
            }
            DataSet dataIn = callLocal.dataOut();
            search.setRecord(dataIn.head());
            int status = dataIn.head().getInt("Status_");
            jspPage.addScriptFile("js/modifyDocument-7.js");

            if (status == 0) {
                header.setPageTitle(Lang.as("修改制程清单"));
            } else {
                // Status 2 is not copied into the search record; the other non-zero statuses are.
                if (status != 2)
                    search.current().setValue("Status_", status);
                header.setPageTitle(Lang.as("查看制程清单"));
                // 最近瀏覽 新增建檔紀錄
                if (status != -1) {
                    ShoppingImpl impl = Application.getBean(this, ShoppingImpl.class);
                    impl.write(TBType.OM, tbNo, dataIn.size());
                }
            }
            // Without an MBOM there is nothing to switch to, so the tabs are removed.
            if (!dataIn.head().getBoolean("HasMBOM")) {
                search.clearTabs();
            }

            jspPage.addScriptFile("js/base/product/bom/TFrmBOM_modifyBOMHL2.js");
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status);
                html.println("clearNearHidden();");
                html.println("trPosition();");
            });

            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("TFrmBOM.deleteBody");

            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataIn);
            // Built without an owner; it only joins the grid when status is 0.
            OperaField fdDelete = new OperaField(null);
            fdDelete.setWidth(3);
            fdDelete.setField("fdDelete");
            fdDelete.setValue(Lang.as("删除"));
            fdDelete.setShortName("");
            fdDelete.createUrl((rs, url) -> {
                url.setSite(String.format("javascript:deleteAlter('TFrmBOM.deleteBody',%s)", rs.getInt("It_")));
            });

            StringField it = new StringField(grid, Lang.as("次序"), "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            StringField proc = new StringField(grid, Lang.as("制程代码"), "ProcCode_", 5);
            StringField procName = new StringField(grid, Lang.as("制程名称"), "ProcName_", 6);
            StringField deptCode = new StringField(grid, Lang.as("部门代码"), "DeptCode_", 0);
            deptCode.setReadonly(status != 0);
            StringField edDeptName = new StringField(grid, Lang.as("默认部门"), "DeptName_", 6);
            edDeptName.setReadonly(status != 0);
            // The department editor also carries ProcCode_, so the department chooser knows the
            // row's process.
            edDeptName.getEditor().getDataField().add("ProcCode_");
            edDeptName.setOnclick("selectDept(this,'DeptCode_')");

            DoubleField ddlProcUP = new DoubleField(grid, Lang.as("加工单价"), "ProcUP_", 4);
            ddlProcUP.getEditor().setOnUpdate("onGridEdit()");
            ddlProcUP.setReadonly(status != 0);

            DoubleField ddlMakeUP = new DoubleField(grid, Lang.as("制费单价"), "MakeUP_", 4);
            ddlMakeUP.getEditor().setOnUpdate("onGridEdit()");
            ddlMakeUP.setReadonly(status != 0);

            DoubleField ddlStandardTime = new DoubleField(grid, Lang.as("标准工时"), "StandardTime_", 4);
            ddlStandardTime.setReadonly(status != 0);

            DoubleField ddlLeadDay = new DoubleField(grid, Lang.as("生产前置天数"), "LeadDay_", 4);
            ddlLeadDay.setReadonly(status != 0);

            BooleanField cbEndProcess = new BooleanField(grid, Lang.as("尾制程"), "EndProcess_", 3);

            OperaField option = new OperaField(grid);
            option.setName(Lang.as("查看"));
            option.setShortName("");
            option.createUrl((rs, url) -> {
                url.setSite("TFrmBOM.modifyBOMHL2Body");
                url.putParam("tbNo", rs.getString("TBNo_"));
                url.putParam("it", rs.getString("It_"));
            });

            OperaField opDocument = new OperaField(grid);
            opDocument.setWidth(3);
            opDocument.setField("opera2");
            opDocument.setValue(Lang.as("备注"));
            opDocument.setName(Lang.as("备注"));
            opDocument.setShortName("");
            opDocument.createUrl((rs, url) -> {
                // Toggles row recNo's remark line, whose id is tr<recNo>_1, for line 1 of the
                // grid.
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", rs.dataSet().recNo()));
            });

            new StringField(grid.getLine(1), "", "blank");
            new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2).setReadonly(status != 0);
            // The remark cell spans as many columns as the master line has fields, so it fills the
            // row under the blank cell.
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            if (status == 0) {
                grid.addComponent(fdDelete);
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, proc, option, fdDelete);
                }
                // When the sheet is editable, the delete link is set again, pointing at
                // deleteBody_BOMHL2 with the row's It_.
                fdDelete.createUrl((rs, url) -> {
                    url.setSite(String.format("javascript:deleteAlter('TFrmBOM.deleteBody_BOMHL2',%s)",
                            rs.getInt("It_")));
                });// 要删除的序号
            } else {
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, proc);
                }
            }
            if (getClient().isPhone()) {
                grid.addLine().addItem(procName, ddlProcUP).setTable(true);
                grid.addLine().addItem(ddlMakeUP, cbEndProcess).setTable(true);
            } else {
                // 以下用来自动显示或隐藏备注里的内容
                grid.setBeforeOutput(ds -> {
                    ds.setVisible(!"".equals(ds.dataSet().getString("Remark_")));
                });
            }

            UIFooter footer = jspPage.getFooter();
            if (status == 0) {
                footer.addButton(Lang.as("增加"), "TFrmBOM.selectProcCode");
                // The grid-wide save is offered only off phones.
                if (!jspPage.getForm().getClient().isPhone()) {
                    footer.addButton(Lang.as("保存"), "javascript:updateData('TFrmBOM.updateData_BOMHL2')");
                }
            }

            UIToolbar toolbar = jspPage.getToolBar();
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine(Lang.as("维护产品BOM表_生产制程清单"));
            // Standard time is entered in seconds.
            help.addLine(Lang.as("标准工时：以秒为单位"));

            UISheetLine line = new UISheetLine(toolbar);
            // Totals are summed over every process line. For example, ProcUP_ values of 1.5 and
            // 2.0 show 3.5. first() resets the cursor before the loop.
            double totalProcUP = 0;
            double totalMakeUP = 0;
            dataIn.first();
            while (dataIn.fetch()) {
                totalProcUP += dataIn.getDouble("ProcUP_");
                totalMakeUP += dataIn.getDouble("MakeUP_");
            }
            new StrongItem(line).setName(Lang.as("加工单价")).setValue(totalProcUP).setId("totalProcUP");
            new StrongItem(line).setName(Lang.as("制费单价")).setValue(totalMakeUP).setId("totalMakeUP");
        }
        return jspPage;
    }

}
