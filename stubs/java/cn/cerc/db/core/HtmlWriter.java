// Stand-in for the outside framework cn.cerc.*: string builder for HTML output.
package cn.cerc.db.core;

public class HtmlWriter {
    private final StringBuilder sb = new StringBuilder();

    public HtmlWriter print(String text) {
        sb.append(text == null ? "" : text);
        return this;
    }

    public HtmlWriter print(String format, Object... args) {
        sb.append(String.format(format, args));
        return this;
    }

    public HtmlWriter println(String text) {
        return print(text).print("\n");
    }

    public HtmlWriter println(String format, Object... args) {
        return print(format, args).print("\n");
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
