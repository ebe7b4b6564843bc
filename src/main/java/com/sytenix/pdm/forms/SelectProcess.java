/*
 * Lets a user pick a manufacturing process from a searchable list and hands the choice on by
 * linking to another form. The page title and that target form come from the per-user
 * SelectProcess buffer, so they must be set there before the page opens. Search values go to
 * TAppBOM.SearchBOMProcess with Disable_ defaulting to false, and the result is sorted. Each row,
 * shown as a phone card or a grid row, links to selectTarget with its Code_ as procCode.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.sign.PdmServices;

@Permission("make.plan.manage")
@Component
@Scope("prototype")
@Webform(module = "TMake", name = "选择制程", group = MenuGroupEnum.其它工具)
public class SelectProcess extends CustomForm {

    @Override
    public IPage execute() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        jspPage.put("actionForm", "SelectProcess");

        var toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("制程基本资料选择"));

        try (var buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "SelectProcess")) {
            // The title comes from the buffer rather than a fixed text, so whoever stores
            // selectTitle decides what it reads.
            header.setPageTitle(buff.getString("selectTitle"));
            var search = jspPage.createSearch(buff);
            search.setAction("SelectProcess");
            var fdSearchText = new StringField(search, Lang.as("查询条件"), "SearchText_");
            fdSearchText.setPlaceholder(Lang.as("请输入查询条件"));
            fdSearchText.setAutofocus(true);
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // readAll loads the submitted query into search.current(), which is copied into the
            // service request below.
            search.readAll();

            var headIn = new DataRow();
            // Disable_ is set before copyValues so that a search row carrying Disable_ overrides
            // it. Otherwise the request keeps Disable_ false.
            headIn.setValue("Disable_", false); //是否停用
            headIn.copyValues(search.current());
            var svr = PdmServices.TAppBOM.SearchBOMProcess.callLocal(this, headIn);
            if (svr.isFail()) {
                // A failed search shows the service message instead of any rows.
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = svr.dataOut();
            // Sorting by Disable_ and then It_ groups rows by that flag and keeps each group in
            // It_ order.
            dataOut.setSort(new String[]{"Disable_", "It_"});
            if (getClient().isPhone()) {
                var view = new VuiChunk(jspPage.getContent());
                view.dataSet(dataOut);
                view.strict(false);
                var style = view.defaultStyle();

                var block = new VuiBlock310101(view);
                block.slot0(style.getIt());
                block.slot1(style.getRowString(Lang.as("制程名称"), "Name_"));
                block.slot2(style.getOpera(() -> {
                    var url = new UrlRecord();
                    // selectTarget is read each time a link is built. The chosen Code_ is passed
                    // under the name procCode, so the target form must read that parameter.
                    url.setSite(buff.getString("selectTarget"));
                    url.putParam("procCode", dataOut.getString("Code_"));
                    return url.getUrl();
                }).text(Lang.as("选择")));
                var block2 = new VuiBlock2101(view);
                block2.slot0(style.getRowNumber(Lang.as("加工单价"), "ProcUP_"));
                block2.slot1(style.getRowNumber(Lang.as("制费单价"), "MakeUP_"));

                VuiBlock1101 block3 = new VuiBlock1101(view);
                block3.slot0(style.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // The row number is a centered string column, and the select link is added right
                // after it near the start of the row.
                var it = new StringField(grid, Lang.as("序"), "It_", 3);
                it.setAlign("center");
                var opera = new OperaField(grid);
                opera.setValue(Lang.as("选择"));
                // This is the same link as in the card view: selectTarget with the row's Code_ as
                // procCode.
                opera.createUrl((record, url) -> {
                    url.setSite(buff.getString("selectTarget"));
                    url.putParam("procCode", record.getString("Code_"));
                });
                new StringField(grid, Lang.as("制程名称"), "Name_", 6);
                new DoubleField(grid, Lang.as("加工单价"), "ProcUP_", 4);
                new DoubleField(grid, Lang.as("制费单价"), "MakeUP_", 4);
                new StringField(grid, Lang.as("备注"), "Remark_", 12);
            }

            //提示信息
            String msg = jspPage.getValue(buff, "msg");
            // A buffered message is shown once and then blanked.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
