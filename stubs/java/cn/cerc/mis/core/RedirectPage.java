// Stand-in for the outside framework cn.cerc.*: a page that answers with a redirect, with optional query parameters.
package cn.cerc.mis.core;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class RedirectPage implements IPage {
    private final IForm form;
    private final StringBuilder url;

    public RedirectPage(IForm form, String url) {
        this.form = form;
        this.url = new StringBuilder(url == null ? "" : url);
    }

    public RedirectPage(IForm form) {
        this(form, null);
    }

    public RedirectPage setUrl(String url) {
        this.url.setLength(0);
        this.url.append(url);
        return this;
    }

    public RedirectPage put(String key, Object value) {
        url.append(url.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(value == null ? "" : String.valueOf(value), StandardCharsets.UTF_8));
        return this;
    }

    public String getUrl() {
        return url.toString();
    }

    @Override
    public IForm getForm() {
        return form;
    }

    @Override
    public String execute() throws IOException {
        form.getResponse().sendRedirect(url.toString());
        return null;
    }
}
