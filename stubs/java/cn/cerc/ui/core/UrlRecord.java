// Stand-in for the outside framework cn.cerc.*: a link (site, parameters, name, target) that builds its URL.
package cn.cerc.ui.core;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class UrlRecord {
    private String site;
    private String name;
    private String target;
    private String hintMsg;
    private final Map<String, String> params = new LinkedHashMap<>();

    public UrlRecord() {
    }

    public UrlRecord(String site, String name) {
        this.site = site;
        this.name = name;
    }

    public UrlRecord setSite(String site) {
        this.site = site;
        return this;
    }

    public UrlRecord setSite(String format, Object... args) {
        return setSite(String.format(format, args));
    }

    public UrlRecord putParam(String key, String value) {
        params.put(key, value == null ? "" : value);
        return this;
    }

    public UrlRecord putParam(String key, Object value) {
        return putParam(key, value == null ? "" : value.toString());
    }

    public String getUrl() {
        StringBuilder sb = new StringBuilder(site == null ? "" : site);
        char sep = sb.indexOf("?") >= 0 ? '&' : '?';
        for (var e : params.entrySet()) {
            sb.append(sep).append(enc(e.getKey())).append('=').append(enc(e.getValue()));
            sep = '&';
        }
        return sb.toString();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    public String getName() {
        return name;
    }

    public UrlRecord setName(String name) {
        this.name = name;
        return this;
    }

    public String getTarget() {
        return target;
    }

    public UrlRecord setTarget(String target) {
        this.target = target;
        return this;
    }

    public String getHintMsg() {
        return hintMsg;
    }

    // Confirmation text asked before following the link.
    public UrlRecord setHintMsg(String hintMsg) {
        this.hintMsg = hintMsg;
        return this;
    }

    public static Builder builder(String site) {
        return new Builder(site);
    }

    public static class Builder {
        private final UrlRecord url = new UrlRecord();

        Builder(String site) {
            url.setSite(site);
        }

        public Builder put(String key, Object value) {
            url.putParam(key, value);
            return this;
        }

        public UrlRecord build() {
            return url;
        }
    }

    @Override
    public String toString() {
        return getUrl();
    }
}
