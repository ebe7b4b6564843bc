// Stand-in for the outside framework cn.cerc.*: one block of a search form, phone card or grid (input, text, link, raw template).
package cn.cerc.ui.ssr.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import jakarta.servlet.http.HttpServletRequest;

public class SsrBlock {
    protected String kind = "template";
    protected String title;
    protected String[] fields = new String[0];
    protected int width;
    protected String template;
    protected final Map<String, String> map = new LinkedHashMap<>();
    protected final Map<String, String> options = new LinkedHashMap<>();
    protected final Map<String, Supplier<String>> callbacks = new LinkedHashMap<>();
    protected int display = 1;
    protected String placeholder;
    protected String pattern;
    protected boolean readonly;
    protected boolean required;
    protected boolean autofocus;
    protected boolean hideTitle;
    protected boolean expand;
    protected boolean row;
    protected String[] dialog;
    protected String mark;
    protected String trueText;
    protected String falseText;
    protected String text;
    protected String target;
    protected String maxRecord;
    protected Object kindEnum;
    protected DataSet dataSet;
    protected final java.util.List<String> list = new java.util.ArrayList<>();
    // Set by VuiForm.addBlock: the name of the submit parameter and the value its button sends.
    public String submitName = "submit";
    public String submitValue = "search";
    // Set by VuiForm.readAll: the form was posted, so an absent check box means false.
    public boolean posted;

    public SsrBlock(String template) {
        this.template = template;
    }

    public SsrBlock(String kind, String title, String... fields) {
        this.kind = kind;
        this.title = title;
        this.fields = fields;
    }

    public String kind() {
        return kind;
    }

    public String title() {
        return title;
    }

    public String[] fields() {
        return fields;
    }

    public int width() {
        return width;
    }

    public SsrBlock width(int width) {
        this.width = width;
        return this;
    }

    public SsrBlock field(String field) {
        this.fields = field.split(",");
        return this;
    }

    public SsrBlock toMap(String key, String value) {
        map.put(key, value);
        return this;
    }

    public SsrBlock toMap(Map<String, String> values) {
        map.putAll(values);
        return this;
    }

    public SsrBlock toMap(Enum<?>[] values) {
        for (Enum<?> e : values)
            map.put(String.valueOf(e.ordinal()), e.name());
        return this;
    }

    public int display() {
        return display;
    }

    public SsrBlock display(int display) {
        this.display = display;
        return this;
    }

    public SsrBlock fixed(Object form) {
        this.display = 2;
        return this;
    }

    public SsrBlock placeholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public SsrBlock pattern(String pattern) {
        this.pattern = pattern;
        return this;
    }

    public SsrBlock readonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    public SsrBlock required(boolean required) {
        this.required = required;
        return this;
    }

    public SsrBlock autofocus(boolean autofocus) {
        this.autofocus = autofocus;
        return this;
    }

    public SsrBlock hideTitle(boolean hideTitle) {
        this.hideTitle = hideTitle;
        return this;
    }

    public SsrBlock hideTitle() {
        return hideTitle(true);
    }

    public SsrBlock expand(boolean expand) {
        this.expand = expand;
        return this;
    }

    public SsrBlock row() {
        this.row = true;
        return this;
    }

    public SsrBlock dialog(String... dialog) {
        this.dialog = dialog;
        return this;
    }

    public SsrBlock mark(String mark) {
        this.mark = mark;
        return this;
    }

    public SsrBlock trueText(String trueText) {
        this.trueText = trueText;
        return this;
    }

    public SsrBlock falseText(String falseText) {
        this.falseText = falseText;
        return this;
    }

    public SsrBlock text(String text) {
        this.text = text;
        return this;
    }

    public SsrBlock maxRecord(String field) {
        this.maxRecord = field;
        return this;
    }

    public SsrBlock option(String key, String value) {
        options.put(key, value);
        return this;
    }

    public SsrBlock url(Supplier<String> url) {
        return onCallback("url", url);
    }

    public SsrBlock url(String target, Supplier<String> url) {
        this.target = target;
        return onCallback("url", url);
    }

    public SsrBlock value(Supplier<String> value) {
        return onCallback("value", value);
    }

    public SsrBlock onCallback(String key, Supplier<String> supplier) {
        callbacks.put(key, supplier);
        return this;
    }

    public SsrBlock setKind(Object kindEnum) {
        this.kindEnum = kindEnum;
        return this;
    }

    // Texts by position: value 0 shows the first one.
    public SsrBlock toList(String... items) {
        list.addAll(java.util.List.of(items));
        return this;
    }

    public SsrBlock toList(java.util.List<String> items) {
        list.addAll(items);
        return this;
    }

    public SsrBlock toList(Enum<?>[] items) {
        for (Enum<?> e : items)
            list.add(e.name());
        return this;
    }

    public SsrBlock dataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    protected static String esc(Object text) {
        return UIComponent.escape(text);
    }

    protected String get(DataRow row, int i) {
        return row == null || fields.length <= i ? "" : row.getString(fields[i]);
    }

    protected String call(String key, String def) {
        Supplier<String> s = callbacks.get(key);
        return s == null ? def : s.get();
    }

    // Text of a value: mapped, true/false text, or number without ".0".
    protected String show(String value) {
        if (map.containsKey(value))
            return map.get(value);
        if (!list.isEmpty() && value.matches("\\d+(\\.0+)?")) {
            int i = (int) Double.parseDouble(value);
            if (i < list.size())
                return list.get(i);
        }
        if ("boolean".equals(kind)) {
            boolean b = "true".equalsIgnoreCase(value) || "1".equals(value);
            return b ? (trueText != null ? trueText : "是") : (falseText != null ? falseText : "否");
        }
        if ("number".equals(kind) && value.endsWith(".0"))
            return value.substring(0, value.length() - 2);
        return value;
    }

    // Cell text in a phone card or a grid for the current record (dataSet current, recNo for row numbers).
    public String cellText(DataRow row, DataSet ds) {
        String t = title == null || hideTitle ? "" : "<em>" + esc(title) + "：</em>";
        switch (kind) {
        case "it":
            return String.valueOf(ds == null ? "" : ds.recNo());
        case "checkboxIt":
            return String.format("<input type=\"checkbox\" name=\"%s\" value=\"%s\"/> %s", esc(title),
                    esc(call("value", get(row, 0))), ds == null ? "" : ds.recNo());
        case "opera": {
            String content = text != null ? text : options.getOrDefault("_content", "内容");
            return link(esc(content));
        }
        case "check":
            return String.format("<input type=\"checkbox\" name=\"%s\" value=\"%s\"%s/>", esc(fields[0]),
                    esc(call("value", get(row, 0))), row != null && row.getBoolean(fields[0]) ? " checked" : "");
        case "template":
            return render(row, ds);
        default: {
            String v = callbacks.containsKey("text") ? call("text", "") : esc(show(get(row, 0)));
            if (callbacks.containsKey("url"))
                v = link(v);
            return t + v;
        }
        }
    }

    // The text as a link to this block's url callback.
    private String link(String text) {
        return String.format("<a href=\"%s\"%s>%s</a>", esc(call("url", "")),
                target != null ? " target=\"" + esc(target) + "\"" : "", text);
    }

    // A line of a search or edit form.
    public void outputForm(HtmlWriter html, DataRow row) {
        if ("template".equals(kind)) {
            html.print(render(row, dataSet));
            return;
        }
        if ("hidden".equals(kind)) {
            html.print("<input type=\"hidden\" name=\"%s\" id=\"%s\" value=\"%s\"/>", esc(fields[0]), esc(fields[0]),
                    esc(get(row, 0)));
            return;
        }
        if ("submit".equals(kind)) {
            html.print("<li class=\"buttons\"><button type=\"submit\" name=\"%s\" value=\"%s\">%s</button></li>",
                    esc(submitName), esc(submitValue), esc(title != null ? title : "查询"));
            return;
        }
        boolean empty = true;
        for (int i = 0; i < fields.length; i++)
            empty &= get(row, i).isEmpty();
        html.print("<li class=\"%s\"><label for=\"%s\">%s%s</label><div>", display == 0 && empty ? "block hide" : "block",
                esc(fields.length > 0 ? fields[0] : ""), esc(title == null ? "" : title),
                required ? "<span class=\"star\">*</span>" : "");
        switch (kind) {
        case "boolean":
            html.print("<input type=\"checkbox\" id=\"%s\" name=\"%s\" value=\"1\"%s%s/>", esc(fields[0]), esc(fields[0]),
                    show(get(row, 0)).equals(trueText != null ? trueText : "是") ? " checked" : "",
                    readonly ? " disabled" : "");
            break;
        case "dateRange":
            input(html, fields[0], get(row, 0), "text");
            html.print("<span> ~ </span>");
            input(html, fields[1], get(row, 1), "text");
            break;
        case "codeName": {
            String code = get(row, 0);
            String name = fields.length > 1 ? get(row, 1) : row == null ? "" : row.getString(fields[0] + "_name");
            String nameField = fields.length > 1 ? fields[1] : fields[0] + "_name";
            html.print("<input type=\"hidden\" id=\"%s\" name=\"%s\" value=\"%s\"/>", esc(fields[0]), esc(fields[0]),
                    esc(code));
            input(html, nameField, name.isEmpty() ? code : name, "text");
            break;
        }
        case "textarea":
            html.print("<textarea id=\"%s\" name=\"%s\"%s>%s</textarea>", esc(fields[0]), esc(fields[0]),
                    readonly ? " readonly" : "", esc(get(row, 0)));
            break;
        case "searchText":
            input(html, fields[0], get(row, 0), "text");
            if (maxRecord != null) {
                String max = row == null ? "" : row.getString(maxRecord);
                html.print("<input type=\"number\" class=\"maxRecord\" name=\"%s\" value=\"%s\" title=\"%s\"/>",
                        esc(maxRecord), esc(max.isEmpty() ? "500" : max), "载入笔数");
            }
            html.print("<button type=\"submit\" name=\"%s\" value=\"%s\">%s</button>", esc(submitName),
                    esc(submitValue), "查询");
            break;
        default:
            if (!map.isEmpty() && !readonly && dialog == null) {
                String cur = get(row, 0);
                html.print("<select id=\"%s\" name=\"%s\">", esc(fields[0]), esc(fields[0]));
                if (!map.containsKey(""))
                    html.print("<option value=\"\"></option>");
                map.forEach((k, v) -> html.print("<option value=\"%s\"%s>%s</option>", esc(k),
                        k.equals(cur) ? " selected" : "", esc(v)));
                html.print("</select>");
            } else
                input(html, fields[0], get(row, 0), "text");
        }
        String dlg = options.get("_dialog");
        if (dlg == null && dialog != null && dialog.length > 0 && !dialog[0].isEmpty()) {
            String ids = String.join(",", fields) + ("codeName".equals(kind) && fields.length == 1 ? "," + fields[0] + "_name" : "");
            StringBuilder args = new StringBuilder("'" + ids + "'");
            for (int i = 1; i < dialog.length; i++)
                args.append(",'").append(dialog[i]).append("'");
            dlg = dialog[0] + "(" + args + ")";
        }
        if (dlg != null)
            html.print("<span class=\"dialog\" onclick=\"%s\">…</span>", esc(dlg));
        html.print("</div>");
        if (mark != null)
            html.print("<div class=\"mark\">%s</div>", esc(mark));
        html.print("</li>");
    }

    private void input(HtmlWriter html, String name, String value, String type) {
        html.print("<input type=\"%s\" id=\"%s\" name=\"%s\" value=\"%s\"", type, esc(name), esc(name), esc(value));
        if (placeholder != null)
            html.print(" placeholder=\"%s\"", esc(placeholder));
        if (pattern != null)
            html.print(" pattern=\"%s\"", esc(pattern));
        if (required)
            html.print(" required");
        if (autofocus)
            html.print(" autofocus");
        if (readonly || (dialog != null && !map.isEmpty()))
            html.print(" readonly");
        html.print("/>");
    }

    // Copies this block's sent values into the record (a posted form's unchecked box gives "", read as false).
    public void readRequest(HttpServletRequest request, DataRow row) {
        if ("template".equals(kind) || "submit".equals(kind))
            return;
        if ("boolean".equals(kind)) {
            if (!readonly && (posted || request.getParameter(fields[0]) != null))
                row.setValue(fields[0], request.getParameter(fields[0]) != null ? (Object) true : "");
            return;
        }
        for (String f : fields) {
            String v = request.getParameter(f);
            if (v != null)
                row.setValue(f, v.trim());
        }
        if ("codeName".equals(kind) && fields.length == 1 && request.getParameter(fields[0] + "_name") != null)
            row.setValue(fields[0] + "_name", request.getParameter(fields[0] + "_name"));
        if (maxRecord != null && request.getParameter(maxRecord) != null)
            row.setValue(maxRecord, request.getParameter(maxRecord));
    }

    private static final Pattern VAR = Pattern.compile("\\$\\{([^}]+)\\}");
    private static final Pattern IF = Pattern.compile("\\$\\{if ([^}=]+)==([^}]+)\\}(.*?)\\$\\{endif\\}", Pattern.DOTALL);

    // Raw template: ${name} from option(name, value), else from the record. ${dataset.begin}…${dataset.end} repeats
    // for each row of dataSet (a name the row lacks comes from the record), ${list.begin}…${list.end} for each list
    // item (${list.item}), ${map.begin}…${map.end} for each map entry (${map.key}, ${map.value}).
    // ${if A==B}text${endif} keeps the text when the names A and B give the same value.
    protected String render(DataRow row, DataSet ds) {
        if (template == null)
            return "";
        Function<String, String> outer = key -> options.containsKey(key) ? options.get(key)
                : row == null ? "" : row.getString(key);
        List<Function<String, String>> rows = new ArrayList<>();
        if (ds != null)
            for (DataRow r : ds)
                rows.add(key -> r.exists(key) ? r.getString(key) : outer.apply(key));
        String t = repeat(template, "dataset", rows);
        rows.clear();
        for (String item : list)
            rows.add(key -> "list.item".equals(key) ? item : outer.apply(key));
        t = repeat(t, "list", rows);
        rows.clear();
        map.forEach((k, v) -> rows.add(key -> "map.key".equals(key) ? k : "map.value".equals(key) ? v : outer.apply(key)));
        return fill(repeat(t, "map", rows), outer);
    }

    // The text between ${name.begin} and ${name.end}, filled once for each lookup.
    private static String repeat(String t, String name, List<Function<String, String>> rows) {
        int b = t.indexOf("${" + name + ".begin}");
        int e = t.indexOf("${" + name + ".end}");
        if (b < 0 || e < b)
            return t;
        StringBuilder sb = new StringBuilder();
        for (Function<String, String> lookup : rows)
            sb.append(fill(t.substring(b + name.length() + 9, e), lookup));
        return t.substring(0, b) + sb + t.substring(e + name.length() + 7);
    }

    private static String fill(String text, Function<String, String> lookup) {
        Matcher m = IF.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find())
            m.appendReplacement(sb, Matcher.quoteReplacement(
                    lookup.apply(m.group(1).trim()).equals(lookup.apply(m.group(2).trim())) ? m.group(3) : ""));
        m.appendTail(sb);
        m = VAR.matcher(sb.toString());
        sb = new StringBuilder();
        while (m.find())
            m.appendReplacement(sb, Matcher.quoteReplacement(esc(lookup.apply(m.group(1)))));
        m.appendTail(sb);
        return sb.toString();
    }
}
