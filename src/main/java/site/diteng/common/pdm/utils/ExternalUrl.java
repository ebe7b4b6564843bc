package site.diteng.common.pdm.utils;

// 外部链接：未带协议的网址补上 http://
public class ExternalUrl {
    private final String url;

    public ExternalUrl(String url) {
        String value = url == null ? "" : url.trim();
        // Null or blank input gives an empty string; the scheme test ignores case.
        this.url = value.isEmpty() || value.matches("(?i)^[a-z]+://.*") ? value : "http://" + value;
    }

    public String getUrl() {
        return url;
    }
}
