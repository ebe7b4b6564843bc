/*
 * Renders a module page listing its pages and then its dashboard cards. Subclasses supply the
 * readme text. execute scans the Spring beans annotated with @Webform twice. The first pass
 * collects which modules have a ModuleForm of their own; the second pass picks the pages that
 * belong here, sorts them by group and name, and prints them as grouped link lists.
 */
package site.diteng.common.my.forms.ui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.context.ApplicationContext;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;

// Module page: the module's readme and links to the pages whose @Webform names this module (pages of
// modules without a module page of their own are listed by the module page of their package), then the module's cards.
public abstract class ModuleForm extends CustomForm {

    public abstract String getModuleReadme();

    public String getModule() {
        Webform wf = getClass().getAnnotation(Webform.class);
        return wf != null ? wf.module() : getClass().getSimpleName();
    }

    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        ApplicationContext ctx = Application.getContext();
        String module = getModule();
        List<Object[]> pages = new ArrayList<>();
        Set<String> modules = new HashSet<>();
        // Modules found in this pass have a page of their own, so their pages are not gathered by
        // package below.
        for (String name : ctx.getBeanNamesForAnnotation(Webform.class)) {
            Class<?> type = ctx.getType(name);
            if (type != null && ModuleForm.class.isAssignableFrom(type))
                modules.add(type.getAnnotation(Webform.class).module());
        }
        for (String name : ctx.getBeanNamesForAnnotation(Webform.class)) {
            Class<?> type = ctx.getType(name);
            // Beans with a dot in their name and other ModuleForm beans are never listed as pages.
            if (type == null || name.contains(".") || ModuleForm.class.isAssignableFrom(type))
                continue;
            Webform wf = type.getAnnotation(Webform.class);
            if (wf == null)
                continue;
            // For example, a page whose module is "X" is listed when this module is "X", or when
            // no ModuleForm declares "X" and the page is in this class's package.
            boolean own = wf.module().equals(module) || (!modules.contains(wf.module())
                    && type.getPackageName().equals(getClass().getPackageName()));
            if (own)
                pages.add(new Object[] { wf.group(), wf.name(), name });
        }
        // Sorting by group, then by name, keeps each group's pages together, which the output
        // relies on to open one heading per group.
        pages.sort((a, b) -> {
            int r = a[0].toString().compareTo(b[0].toString());
            return r != 0 ? r : a[1].toString().compareTo(b[1].toString());
        });
        String readme = getModuleReadme();
        new UIComponent(page.getContent()) {
            @Override
            public void output(HtmlWriter html) {
                html.print("<p class='module-readme'>%s</p>", escape(readme));
                Object group = null;
                for (Object[] item : pages) {
                    // At each group change the previous list is closed (not before the first
                    // group) and a new heading and list are opened.
                    if (!item[0].equals(group)) {
                        html.print(group == null ? "" : "</ul>");
                        group = item[0];
                        html.print("<h4>%s</h4><ul class='module-pages'>", escape(group));
                    }
                    html.print("<li><a href='%s'>%s</a></li>", item[2], escape(item[1]));
                }
                if (group != null)
                    html.print("</ul>");
            }
        };
        // The cards shown are those whose @CardGroup value equals the module name.
        new UICardGroup(page.getContent(), this, module);
        return page;
    }
}
