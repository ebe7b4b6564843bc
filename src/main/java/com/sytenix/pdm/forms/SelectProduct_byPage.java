/*
 * Shows a product search with a result grid whose return link, title and pick target are read from
 * this user's form buffer. Both entry points go through select. The buffer key decides which
 * caller settings are used, and the boolean chooses between single selection by row link and
 * multiple selection by checkbox form.
 */
package com.sytenix.pdm.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.StockServices;

/**
 * Product picker. The caller puts selectTitle, selectTarget and proirPage in this user's buffer
 * ("SelectProduct_byPage", or "SelectProduct_byPage.selectPart" for several parts): execute links
 * each part to selectTarget?partCode=, selectPart posts the checked parts (checkBoxName) to it.
 */
@Component
@Scope("prototype")
public class SelectProduct_byPage extends CustomForm {

    @Override
    public IPage execute() {
        return select("SelectProduct_byPage", false);
    }

    public IPage selectPart() {
        return select("SelectProduct_byPage.selectPart", true);
    }

    /**
     * key serves both as the buffer key and as the search action, so submitting a search returns
     * to the same entry point with the same settings.
     */
    private IPage select(String key, boolean many) {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), key)) {
            jspPage.getHeader().addLeftMenu(buff.getString("proirPage"), Lang.as("返回"));
            jspPage.getHeader().setPageTitle(buff.getString("selectTitle"));
            var search = jspPage.createSearch(buff);
            search.setAction(key);
            new StringField(search, Lang.as("商品查询"), "SearchText_").setAutofocus(true);
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // readAll loads the submitted search fields before search.current() is handed to the
            // product service.
            search.readAll();
            var svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, search.current());
            // On failure the page carries only the service message and no grid.
            if (svr.isFail())
                return jspPage.setMessage(svr.message());
            DataSet dataOut = svr.dataOut();
            String target = buff.getString("selectTarget");
            DataGrid grid;
            if (many) {
                UIForm form = new UIForm(jspPage.getContent());
                // The id form2 must match the footer button's submitForm('form2') call, or the
                // checked rows are never posted.
                form.setId("form2");
                form.setAction(target);
                grid = jspPage.createGrid(form, dataOut);
                // All checkboxes share the name checkBoxName, so every checked Code_ reaches the
                // target as one repeated parameter.
                new CustomField(grid, Lang.as("选择"), 2).createText((row, html) -> html
                        .print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s\"/>", row.getString("Code_")));
                jspPage.getFooter().addButton(Lang.as("添加"), "javascript:submitForm('form2')");
            } else {
                grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                OperaField opera = new OperaField(grid);
                opera.setValue(Lang.as("选择"));
                opera.createUrl((row, url) -> url.setSite(target).putParam("partCode", row.getString("Code_")));
            }
            new StringField(grid, Lang.as("商品编号"), "Code_", 5);
            new DescSpecField(grid, Lang.as("品名规格"), "Code_");
            new StringField(grid, Lang.as("单位"), "Unit_", 3);
            // A buffered msg is shown once and then cleared in the buffer, so it does not reappear
            // on the next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!msg.isEmpty()) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }
}
