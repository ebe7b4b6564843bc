/*
 * Prints a menu group's dashboard cards. It goes through every bean annotated with @CardGroup
 * whose value equals the group and whose @Permission, if it has one, passes SecurityPolice.check
 * for the handle. For each such bean it prints a card titled by @Description (or the bean name)
 * and runs the bean's "execute" service locally. A failed run shows the service message, and a
 * successful one prints the output dataset as a table.
 */
package site.diteng.common.my.forms.ui;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Description;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.ui.core.UIComponent;
import site.diteng.common.my.other.CardGroup;

// The dashboard cards of a menu group (@CardGroup services the user may run), each as a table of its data
public class UICardGroup extends UIComponent {
    private final IHandle handle;
    private final String group;

    public UICardGroup(UIComponent owner, IHandle handle, String group) {
        super(owner);
        this.handle = handle;
        this.group = group;
    }

    @Override
    public void output(HtmlWriter html) {
        ApplicationContext ctx = Application.getContext();
        for (String name : ctx.getBeanNamesForAnnotation(CardGroup.class)) {
            Class<?> type = ctx.getType(name);
            // Beans of other groups are skipped.
            if (!group.equals(type.getAnnotation(CardGroup.class).value()))
                continue;
            Permission permission = type.getAnnotation(Permission.class);
            // A bean without @Permission is shown to every user.
            if (permission != null && !SecurityPolice.check(handle, permission))
                continue;
            Description title = type.getAnnotation(Description.class);
            html.print("<div class='ui-sheet-card' id='%s'><h4>%s</h4>", name, escape(title != null ? title.value() : name));
            // The service is run under the bean name plus ".execute", with the same handle that
            // passed the permission check.
            LocalService svr = new LocalService(handle, name + ".execute");
            if (!svr.exec())
                html.print("<p class='ui-message'>%s</p>", escape(svr.message()));
            else {
                DataSet ds = svr.dataOut();
                html.print("<table><tr>");
                for (FieldMeta meta : ds.fields())
                    html.print("<th>%s</th>", escape(meta.name() != null && !meta.name().isEmpty() ? meta.name() : meta.code()));
                html.print("</tr>");
                // first() rewinds the dataset before the fetch loop walks its rows.
                ds.first();
                while (ds.fetch()) {
                    html.print("<tr>");
                    for (FieldMeta meta : ds.fields())
                        html.print("<td>%s</td>", escape(ds.getString(meta.code())));
                    html.print("</tr>");
                }
                html.print("</table>");
            }
            html.print("</div>");
        }
    }
}
