/*
 * Renders a breadcrumb header: a home link, each added left menu in add order separated by &gt;,
 * the bold page title, then child components. It also acts as an IHandle by forwarding session get
 * and set to the handle given at construction, so code holding the header reaches that handle's
 * session.
 */
package site.diteng.common.my.forms.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;

// Page header: links back to the left menus (home first), then the page title.
public class UIHeader extends UIComponent implements IHandle {
    /**
     * Each entry is {url, caption}, matching addLeftMenu's argument order.
     */
    private final List<String[]> menus = new ArrayList<>();
    private String pageTitle = "";
    private final IHandle handle;

    // The header works as a handle of its page's form (session, corp, user).
    public UIHeader(UIComponent owner, IHandle handle) {
        super(owner);
        this.handle = handle;
    }

    @Override
    public ISession getSession() {
        return handle.getSession();
    }

    @Override
    public void setSession(ISession session) {
        // This writes through to the wrapped handle; the header keeps no session of its own.
        handle.setSession(session);
    }

    public UIHeader addLeftMenu(String url, String caption) {
        menus.add(new String[] { url, caption });
        return this;
    }

    public UIHeader setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
        return this;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<header class='ui-header'><nav><a href='/'>%s</a>", Lang.as("首页"));
        for (String[] m : menus)
            html.print(" &gt; <a href='%s'>%s</a>", m[0], m[1]);
        // The title always closes the trail after every menu, so an empty title still leaves a
        // trailing separator and an empty bold tag.
        html.print(" &gt; <b>%s</b></nav>", pageTitle);
        super.output(html);
        html.println("</header>");
    }
}
