/*
 * Renders a page for picking a production work step: a process dropdown is filled from the
 * getProcess service, the search fields are read, the work-step search service is queried, and
 * each result row gets a select link carrying its process and step codes. Page title, link target
 * and a one-shot message all come from a per-user memory buffer named SelectWorkStep instead of
 * request parameters. If the search service fails, the page shows only its message and no grid,
 * while a getProcess failure throws out of execute.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.PdmServices;

@Webform(module = "TMake", name = "选择生产工序", group = MenuGroupEnum.其它工具)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
public class SelectWorkStep extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp helpSide = new UISheetHelp(toolbar);
        helpSide.addLine(Lang.as("选择生产工序"));
        // The buffer is keyed by the current user code plus the form name, so each user has
        // separate state; try-with-resources closes it when the request ends.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectWorkStep")) {
            // 60 * 60 * 24 * 3 = 259200, three days counted in seconds.
            buff.setExpires(60 * 60 * 24 * 3);
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.println("setFocusSelect('SearchText_');");
            });
            // If selectTitle was never written to the buffer, the title is whatever getString
            // returns for a missing key.
            header.setPageTitle(buff.getString("selectTitle"));

            // 搜索栏
            UIFormHorizontal search = jspPage.createSearch(buff);
            OptionField fdProName = new OptionField(search, Lang.as("制程选择"), "ProcCode_");
            // The empty-code entry goes in first, so the default choice sends an empty ProcCode_
            // ahead of the service-supplied processes.
            fdProName.put("", Lang.as("全部"));
            // LinkedHashMap keeps the order the service returned, so the dropdown lists processes
            // in that order.
            Map<String, String> items = new LinkedHashMap<>();
            getProcessList(items);
            for (String code : items.keySet())
                fdProName.put(code, items.get(code));
            StringField fdStepName = new StringField(search, Lang.as("查询条件"), "SearchText_");
            fdStepName.setAutofocus(true);
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // Must come after every field is declared, because it reads only the fields that exist
            // at this point into search.current().
            search.readAll();

            // 内容显示
            DataRow headIn = new DataRow();
            headIn.copyValues(search.current());
            // Set after copyValues, so it always overrides any Disable_ value that came in from
            // the search form.
            headIn.setValue("Disable_", false);
            ServiceSign svr = PdmServices.SvrWorkStep.search.callLocal(this, headIn);
            // Stops before any grid is built; the pending buffer message is then neither shown nor
            // cleared.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            OperaField opera = new OperaField(grid);
            opera.setValue(Lang.as("选择"));
            // The link target comes from the buffer key selectTarget, and each row passes its own
            // ProcCode_ and StepCode_ as procCode and stepCode.
            opera.createUrl((record, url) -> {
                url.setSite(buff.getString("selectTarget"));
                url.putParam("procCode", record.getString("ProcCode_"));
                url.putParam("stepCode", record.getString("StepCode_"));
            });
            StringField col1, col3;
            col1 = new StringField(grid, Lang.as("制程"), "ProName_", 4);
            col1.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("工序"), "StepName_", 4);
            DoubleField col4 = new DoubleField(grid, Lang.as("报价"), "StepWage_", 4);
            col3 = new StringField(grid, Lang.as("备注"), "Remark_", 8);
            // The three-line stacked layout is applied only on phone clients.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col4).setTable(true);
                grid.addLine().addItem(col3);
            }
            // The message is shown once and then blanked in the buffer, so a reload does not show
            // it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Copies each Code_/Name_ row into the map; a repeated code replaces the earlier name but
     * keeps its first position. A failed call throws WorkingException, which aborts execute.
     */
    private void getProcessList(Map<String, String> items) throws WorkingException {
        ServiceSign svr = PdmServices.SvrWorkStep.getProcess.callLocal(this);
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet dataSet = svr.dataOut();
        while (dataSet.fetch()) {
            String code = dataSet.getString("Code_");
            String name = dataSet.getString("Name_");
            items.put(code, name);
        }
    }

    /**
     * Delegates every funcId to the default dispatcher.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
