/*
 * Lets the user pick which optional columns of a list page are shown. The list page registers its
 * columns in a shared per-user buffer before this page can work. Each column is a "field<TAB>name"
 * line under "columns", and the choice is stored as a comma-joined list of hidden field codes
 * under "hidden". The owner page and form action must be set before call(), which reads the
 * buffer, saves a posted choice and then renders one check box per column. If no columns are
 * registered, call() only shows a message telling the user to open the list first.
 */
package site.diteng.common.pdm.forms;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import site.diteng.common.my.forms.ui.UICustomPage;

// Page to choose which optional columns of a list (the owner page) are shown.
public class CustomGridPage extends UICustomPage {
    /**
     * Key of the shared buffer and the link target of the back button.
     */
    private String ownerPage;
    /**
     * URL the check box form posts to.
     */
    private String action;

    public CustomGridPage(IForm form) {
        super(form);
        getHeader().setPageTitle(Lang.as("表格自定义"));
    }

    public void setOwnerPage(String ownerPage) {
        this.ownerPage = ownerPage;
    }

    public void setAction(String action) {
        this.action = action;
    }

    // Saves the submitted choice, then lists the optional columns with their check boxes.
    public void call() {
        // Same buffer the list's column manager writes, keyed by corp, user and ownerPage;
        // try-with-resources closes it once the page is built.
        try (MemoryBuffer buff = GridColumnsManager.buffer(getForm(), ownerPage)) {
            List<String[]> columns = new ArrayList<>();
            // Lines without a tab are skipped; splitting with limit 2 keeps any further tabs
            // inside the column name.
            for (String line : buff.getString("columns").split("\n"))
                if (line.contains("\t"))
                    columns.add(line.split("\t", 2));
            // No registered columns means the list page has not been opened with registration on.
            if (columns.isEmpty()) {
                setMessage(Lang.as("请先打开列表页面，再设置表格"));
                return;
            }
            var request = getForm().getRequest();
            // The save button posts save=1; without it the page only displays the current choice.
            if (request.getParameter("save") != null) {
                StringBuilder hidden = new StringBuilder();
                // Unchecked boxes are not posted, so this is null when every box is cleared.
                String[] shown = request.getParameterValues("columns");
                // Wrapping in commas lets contains match whole codes only: shown {A,B} gives
                // ",A,B,", which does not match a code "AB". Null gives ",", so every column ends
                // up hidden.
                String list = shown == null ? "," : "," + String.join(",", shown) + ",";
                // Hidden is the complement of the checked set. With columns A, B and C and only A
                // checked, the loop stores "B,C".
                for (String[] c : columns)
                    if (!list.contains("," + c[0] + ","))
                        hidden.append(hidden.length() > 0 ? "," : "").append(c[0]);
                // Replaces the whole previous hidden list.
                buff.setValue("hidden", hidden.toString());
                setMessage(Lang.as("保存成功"));
            }
            // Read after any save so the boxes reflect the value just stored; a column is checked
            // unless its code appears between commas.
            String hidden = "," + buff.getString("hidden") + ",";
            new UIComponent(getContent()) {
                @Override
                public void output(HtmlWriter html) {
                    html.print("<form method='post' action='%s'><ul class='columns'>", action);
                    for (String[] c : columns)
                        html.print("<li><label><input type='checkbox' name='columns' value='%s'%s/>%s</label></li>",
                                escape(c[0]), hidden.contains("," + c[0] + ",") ? "" : " checked", escape(c[1]));
                    html.print("</ul><button type='submit' name='save' value='1'>%s</button> <a href='%s'>%s</a></form>",
                            Lang.as("保存"), ownerPage, Lang.as("返回"));
                }
            };
        }
    }
}
