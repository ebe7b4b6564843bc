/*
 * Builds a customer selection page from settings that another page left in the user's memory
 * buffer: the title, an optional back link and the URL that each choice goes to. A search box
 * filters the customers by code, short name or full name. The grid lists at most 500 matches, and
 * each row has a link that passes the chosen code to that URL.
 */
package com.sytenix.crm.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.VuiForm;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;

// 选择客户：列出本帐套客户，选中后转到缓存 (SelectCusInfo) 的 selectTarget?code=客户代码
@Component
@Scope("prototype")
public class SelectCusInfo extends CustomForm {
    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        // try-with-resources closes the buffer once the page is built; the page keeps only the
        // values read from it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectCusInfo")) {
            page.getHeader().setPageTitle(buff.getString("selectTitle"));
            // The key is spelled proirPage as stored, and the back link is added only when a
            // previous page was recorded.
            if (!buff.getString("proirPage").isEmpty())
                page.getHeader().addLeftMenu(buff.getString("proirPage"), Lang.as("返回"));
            VuiForm search = new VuiForm(page.getContent());
            // The form is bound to a fresh row, and readAll then fills SearchText_ from the
            // submitted request.
            search.buffer(buff).action("SelectCusInfo").dataRow(new DataRow()).strict(false);
            search.addBlock(search.defaultStyle().getSearchTextButton().field("SearchText_").autofocus(true));
            search.readAll(getRequest(), "submit");

            MysqlQuery query = new MysqlQuery(this);
            query.add("select Code_,ShortName_,Name_ from %s", "cusinfo");
            var where = query.addWhere().eq("CorpNo_", getCorpNo());
            String text = search.dataRow().getString("SearchText_");
            // The text gets its own AND group, so the three ORed LIKE conditions cannot loosen the
            // corp condition; a row matches when any of the three columns matches.
            if (!text.isEmpty())
                where.AND().like("Code_", text).or().like("ShortName_", text).or().like("Name_", text);
            where.build();
            query.add("order by Code_");
            // At most 500 rows are listed, so a narrower search text is needed to reach the rest.
            query.setMaximum(500);
            query.openReadonly();

            String target = buff.getString("selectTarget");
            DataGrid grid = page.createGrid(page.getContent(), query);
            // Each row links to the buffered target and passes the customer code as the code
            // parameter.
            new OperaField(grid).setShortName("").createText((row, html) -> html.print("<a href=\"%s?code=%s\">%s</a>",
                    target, row.getString("Code_"), Lang.as("选择")));
            new ItField(grid);
            new StringField(grid, Lang.as("客户代码"), "Code_", 6);
            new StringField(grid, Lang.as("客户简称"), "ShortName_", 8);
            new StringField(grid, Lang.as("客户全称"), "Name_", 12);
        }
        return page;
    }
}
