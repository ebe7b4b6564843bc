package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UISelect;
import com.sytenix.pdm.entity.ProcessDetailEntity;

import java.io.IOException;
import java.util.Arrays;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.sign.PdmServices;

/**
 * Web form for product BOM maintenance. Its actions share the per-user buffer "TFrmBOM.modify" to
 * pass the order number, row number and messages between requests.
 */
@Webform(module = "TMake", name = "产品BOM表", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope(value = "prototype")
public class TFrmBOM extends CustomForm implements ShoppingForm {

    /**
     * AJAX save of the process rows of the order held in the buffer. The reply is written straight
     * to the response, so it returns null.
     */
    public String updateData_BOMHL2() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        String tbNo;
        // The order number comes from the buffer, not from the request. An empty value stops the
        // save before any service call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.modify")) {
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                this.getResponse().getWriter().print(rm);
                return null;
            }
        }
        FieldDefs defs = new FieldDefs();
        // Only these columns are copied from the posted JSON, so any other field the page sends is
        // dropped.
        for (String code : Arrays.asList("It_", "ProcUP_", "MakeUP_", "StandardTime_", "Remark_", "DeptCode_",
                "LeadDay_")) {
            defs.add(code);
        }
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TBNo_", tbNo);

        // Rewinds so the fetch loop copies every posted row, in posted order.
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            dataIn.copyRecord(dataSet.current(), defs);
        }
        ServiceSign svr = PdmServices.TAppBOM.ModifyBOMH_L2_body.callLocal(this, dataIn);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        } else {
            rm.setMessage(svr.message());
        }
        this.getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * AJAX delete of one process row by its It_. The result is written to the response as a
     * ResultMessage.
     */
    public void deleteBody_BOMHL2() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.modify")) {
            //获取单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            //取得当前记录的序号
            String it = this.getRequest().getParameter("it");
            ServiceSign svr1 = PdmServices.TAppBOM.DownLoadBOMH_L2.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(false);
                this.getResponse().getWriter().print(rm);
                return;
            }
            DataSet dataOut = svr1.dataOut();
            //判断该序号的记录是否存在，存在则删除
            if (dataOut.locate("It_", it)) {
                dataOut.delete();
            }
            // Sorting by It_ and then writing each row's position back makes the sequence
            // contiguous again: rows 1,2,3,4 with 2 deleted become 1,2,3.
            dataOut.first();
            dataOut.setSort("It_");
            while (dataOut.fetch()) {
                dataOut.setValue("It_", dataOut.recNo());
            }
            // The whole remaining list is sent back, not just the deleted row, so the saved body
            // takes on the renumbered sequence.
            ServiceSign svr2 = PdmServices.TAppBOM.ModifyBOMH_L2.callLocal(this, dataOut);
            if (svr2.isFail())
                rm.setMessage(svr2.message());
            else
                rm.setMessage(Lang.as("删除成功！"));
        }
        // The message, not this flag, tells the page whether the save went through.
        rm.setResult(true);
        this.getResponse().getWriter().print(rm);
    }

    /**
     * Edit page for one process row and its cost-item grid. The order number and the row's It_ are
     * read through the "TFrmBOM.modify" buffer.
     */
    public IPage modifyBOMHL2Body() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", Lang.as("产品BOM表"));
        header.addLeftMenu("TFrmBOM.modify", Lang.as("修改产品BOM表"));
		header.addLeftMenu("TFrmBOM.downloadBOMHL2",Lang.as("修改生产制程清单"));
        header.setPageTitle(Lang.as("修改单身明细"));
        UIFooter footer = jspPage.getFooter();
        //创建临时缓存空间
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.modify");
        // The buffer is closed in finally because several branches return the page early.
        try {
            //附加表体信息
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmBOM.modifyBOMHL2Body");
            search.setId("modifyBOMHL2Body");
            //获取主表中的单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            //判断是否存在表身信息
            ServiceSign svr1 = PdmServices.TAppBOM.DownLoadBOMH_L2.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();
            // Only status 0 gets the save, add, quote and delete buttons, an editable cost grid
            // and per-row delete links.
            int status = dataOut.head().getInt("Status_");
            //引入 js 文件
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/base/product/bom/TFrmBOM_modifyBOMHL2_body.js");
            jspPage.addScriptCode(html -> html.println("page_main(%s);", status));
            //取得当前记录的序号
            String it = jspPage.getValue(buff, "it");
            // The scripts are already attached, so the page still loads its JavaScript when it
            // only shows this message.
            if (it == null || "".equals(it)) {
                jspPage.setMessage(Lang.as("序不允许为空！"));
                return jspPage;
            }
            //根据主表状态启用按钮
            if(status == 0){
                if (this.isPhone()) {      //手机端布局
                    footer.addButton(Lang.as("保存"), "javascript:saveTran_phone('TFrmBOM.saveProcessData',this)");
                } else {
                    footer.addButton(Lang.as("保存"), "javascript:saveTran('TFrmBOM.saveProcessData',this)");
                }
                footer.addButton(Lang.as("增加"), "TFrmBOM.appendProcessDetail");
                footer.addButton(Lang.as("取最新报价"),String.format("javascript:submitForm('%s','getOriUP')", search.getId()));
                footer.addButton(Lang.as("删除"),"TFrmBOM.contentDeleteBody_BOMHL2?it=" + it); //删除当前页面的这一行记录
            }
            // 读取body信息
            dataOut.first();
            //判断该序号的记录是否存在
            if (dataOut.locate("It_", it)) {
                search.setRecord(dataOut.current());
            }
            // This flag comes from the header, not from the selected row, so every row shows the
            // same value.
            search.current().setValue("UpdatePartLevel_", dataOut.head().getBoolean("UpdatePartLevel_"));
            StringField col1 = new StringField(search, Lang.as("制程名称"), "ProcName_");
            col1.setReadonly(true);
            StringField col2 = new StringField(search, Lang.as("次序"), "It_");
            col2.setOnclick("this.select()");
            CodeNameField col17 = new CodeNameField(search, Lang.as("默认部门"), "DeptCode_");
            col17.setNameField("DeptName_");
            col17.setReadonly(true);
            // The department dialog is filtered by the ProcCode_ of the row the cursor is on after
            // the locate above.
            col17.setDialog(DialogConfig.showProcDepartmentDialog(),
                    dataOut.getString("ProcCode_"));
            DoubleField col3 = new DoubleField(search, Lang.as("加工单价"), "ProcUP_", 4);
            col3.setOnclick("this.select()");
            col3.setAutofocus(true);
            DoubleField col4 = new DoubleField(search, Lang.as("制费单价"), "MakeUP_", 4);
			col4.setOnclick("this.select()");
            DoubleField col10 = new DoubleField(search, Lang.as("标准工时"), "StandardTime_", 4);
            col10.setOnclick("this.select()");
            new DoubleField(search, Lang.as("生产前置天数"), "LeadDay_");
            new StringField(search, Lang.as("备注"), "Remark_");
            new BooleanField(search, Lang.as("更新商品基本档料品类别为制成品"), "UpdatePartLevel_");
            CodeNameField col6 = new CodeNameField(search, Lang.as("更新人员"), "UpdateUser_");
            col6.setNameField("UpdateName");
            col6.setReadonly(true);
            StringField col7 = new StringField(search, Lang.as("更新日期"), "UpdateDate_");
            col7.setReadonly(true);
            CodeNameField col8 = new CodeNameField(search, Lang.as("建档人员"), "AppUser_");
            col8.setNameField("AppName");
            col8.setReadonly(true);
            StringField col9 = new StringField(search, Lang.as("建档日期"), "AppDate_");
            col9.setReadonly(true);

            //导入表身信息
            buff.setValue("procCode", dataOut.getString("ProcCode_"));
            // Submitted values are read into the form after the stored row is loaded, so user
            // edits are kept.
            search.readAll();


            StringField col11;
            DoubleField col12;
            StringField col13;
            AbstractField itField;
            AbstractField col15;
            AbstractField col14 = null;

            ServiceSign svr = PdmServices.SvrProcessDetail.download.callLocal(this,
                    DataRow.of("tb_no_", tbNo, "proc_code_", dataOut.getString("ProcCode_")));
            if (svr.isFail(jspPage::setMessage))
                return jspPage;
            DataSet dataOut2 = svr.dataOut();
            // Grid rows are keyed by it_, the same value the delete link passes to
            // deleteBodyProcessDetail.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut2).setPrimaryKey("it_");
            itField = new StringField(grid, Lang.as("序"), "it_", 2).setAlign("center").setShortName("");
            col11 = new StringField(grid, Lang.as("成本项目"), "name_", 5);
            col11.setReadonly(status != 0);
            col15 = new StringField(grid, Lang.as("单价类别"), "type_", 5);
            //将单价类别字段设置为下拉选，选项是制费成本或者加工成本
            ((StringField)col15).createText((ds, html) -> {
            	UISelect select = new UISelect(null);
                select.setName("type_");
                // 当下拉菜单值变化时，调用tableOnChanged
                select.setCssProperty("onChange", "tableOnChanged(this)");
                select.setOptions(ProcessDetailEntity.ProcessDetailType.values());
                select.setSelected(ds.getString("type_"));
                html.print(select.toString());
            });
            col12 = new DoubleField(grid, Lang.as("单价"), "ori_up_", 5);
            col12.setReadonly(status != 0);
            col13 = new StringField(grid, Lang.as("备注"), "remark_", 10);
            col13.setReadonly(status != 0);
            if (status == 0) {
                col14 = new OperaField(grid).setValue(Lang.as("删除")).setShortName("").createUrl((ds, url) ->
                        url.setSite(String.format("javascript:deleteAlter('TFrmBOM.deleteBodyProcessDetail',%s)", ds.getInt("it_"))));
            }
            String submit = this.getRequest().getParameter("opera");
            // Set when the "取最新报价" button submits this form with opera=getOriUP.
            if ("getOriUP".equals(submit)) {
                ServiceSign svr3 = PdmServices.TAppBOM.getProcUp.callLocal(this, DataRow.of("TBNo_", tbNo,"ProcCode_",dataOut.getString("ProcCode_")));
                if (svr3.isFail()) {
                    jspPage.setMessage(svr3.message());
                    return jspPage;
                }
                DataSet dataOut3 = svr3.dataOut();
                // Only the first returned price is used. It changes the form value alone and is
                // stored only when the user saves.
                if (!dataOut3.eof()) {
                    //判断该序号的记录是否存在
                    if (dataOut.locate("It_", it)) {
                        search.current().setValue(col3.getField(), dataOut3.getDouble("OriUp_")); //OriUP_ 加工单价
                        jspPage.setMessage(Lang.as("加工单价更新成功!"));
                    }
                } else {
                    jspPage.setMessage(Lang.as("没有找到符合条件单价，无法更新！"));
                }

            }
            // On phones the grid is folded into three stacked lines instead of one row of columns.
            if (this.isPhone()) {      //手机端布局
                grid.addLine().addItem(itField, col11, col14);
                grid.addLine().addItem(col12,col13).setTable(true);
                grid.addLine().addItem(col15).setTable(true);
            }
            //导入上一个页面message的信息
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            //表体有关的备注信息的填写
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section0 = new UISheetHelp(toolbar);
            section0.addLine(Lang.as("请依照实际情况填写 "));
        } finally {
            buff.close();
        }
        return jspPage;
    }

    /**
     * Page version of deleteBody_BOMHL2. Messages go through the buffer "msg" key, and every path
     * redirects to downloadBOMHL2.
     */
    public IPage contentDeleteBody_BOMHL2() {
        JspPageDialog jspPage = new JspPageDialog(this);
        //创建临时缓存空间
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.modify")) {
            //获取单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            //取得当前记录的序号
            String it = this.getRequest().getParameter("it");
            ServiceSign svr1 = PdmServices.TAppBOM.DownLoadBOMH_L2.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmBOM.downloadBOMHL2");
            }
            DataSet dataOut = svr1.dataOut();

            //判断该序号的记录是否存在，存在则删除
            if (dataOut.locate("It_", it)) {
                dataOut.delete();
            }
            dataOut.first();
            dataOut.setSort("It_");
            while (dataOut.fetch()){
                dataOut.setValue("It_",dataOut.recNo());
            }
            ServiceSign svr2 = PdmServices.TAppBOM.ModifyBOMH_L2.callLocal(this, dataOut);
            if (svr2.isFail())
                buff.setValue("msg", svr2.message());
            else
                buff.setValue("msg", Lang.as("删除成功！"));
        }
        return new RedirectPage(this, "TFrmBOM.downloadBOMHL2");
    }

    /**
     * Picker page whose mode comes from selectTag. A tag given in the request is stored so later
     * requests without it keep the same mode.
     */
    public IPage selectProduct() throws TBNotSupportException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.modify")) {
            SelectPage gather = SelectPageFactory.get(this, "TFrmBOM.selectProduct");
            //尝试获取引用页面传过来的值
            String selectTag = this.getRequest().getParameter("selectTag");
            //selectTag值存在，加入缓存
            if (selectTag == null || "".equals(selectTag)) {
                //若没有则尝试从缓存中读取
                selectTag = buff.getString("selectTag");
            } else {
                buff.setValue("selectTag", selectTag);
            }

            // An unknown or empty tag keeps the default selectProduct page with no extra setup.
            if ("BOMHL1".equals(selectTag)) {
                //选择按钮;1.选择Tabs符合的单号记录，各部门单笔散件清单和整合散件清单
                gather = SelectPageFactory.get(this, "TFrmBOM.selectBOMHL1");
                gather.getMenuPath().put("TFrmBOM.downloadBOMHL1", Lang.as("材料清单"));
                gather.setOwnerPage("TFrmBOM.downloadBOMHL1");
                gather.setAction("TFrmBOM.selectProduct");
                gather.setShowBackButton(true);
                gather.setChangeIt(true);
                gather.setShowTabs(true);
            } else if ("replace".equals(selectTag)) {
                //替代按钮：选择整合散件清单
                gather = SelectPageFactory.get(this, "TFrmBOM.selectBOMHL1");
                gather.getMenuPath().put("TFrmBOM.downloadBOMHL1", Lang.as("材料清单"));
                gather.setOwnerPage("TFrmBOM.downloadBOMHL1");
                gather.setAction("TFrmBOM.selectProduct");
                gather.setShowBackButton(true);
            } else if ("BOMHL2".equals(selectTag)) {
                gather.getMenuPath().put("TFrmBOM.downloadBOMHL2", Lang.as("制程清单"));
                //修改生产制程清单中的倒回按钮
                gather.setOwnerPage("TFrmBOM.downloadBOMHL2");
            }
            UICustomPage jspPage = (UICustomPage) gather.execute();
            jspPage.getValue(buff, "replacePart");
            return jspPage;
        }
    }
}
