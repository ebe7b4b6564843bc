/*
 * Adds two search-form blocks to the default form style. SearchButton wraps another block: it
 * renders that block, then an optional record-limit input and the submit button, and it reads the
 * request through the wrapped block before taking the limit. SearchTabs renders its map entries as
 * submit buttons that write their key into a hidden tab field, then the remaining fields as inputs
 * with a submit button.
 */
package site.diteng.common.my.forms.ui.style;

import java.util.Arrays;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import jakarta.servlet.http.HttpServletRequest;

// The program's own search form blocks: a field with the search button (and record limit), search tabs.
public class SsrFormStyleExtends extends SsrFormStyleDefault {

    // The given field line followed by the optional record limit and the search button.
    public static class SearchButton extends SsrBlock {
        /**
         * The wrapped block. Its title and fields are copied in the constructor, and both form
         * output and request reading delegate to it first.
         */
        private final SsrBlock field;
        /**
         * Name of the record-limit field; null leaves out both the limit input and its request
         * reading.
         */
        private final String maxField;

        public SearchButton(SsrBlock field, String maxField) {
            super("searchButton", field.title(), field.fields());
            this.field = field;
            this.maxField = maxField;
        }

        @Override
        public void outputForm(HtmlWriter html, DataRow row) {
            field.outputForm(html, row);
            html.print("<li class=\"buttons\">");
            if (maxField != null) {
                // A missing row or an empty value shows 500 as the default limit; a row value such
                // as "200" is kept.
                String max = row == null ? "" : row.getString(maxField);
                html.print("<input type=\"number\" class=\"maxRecord\" name=\"%s\" value=\"%s\" title=\"%s\"/>",
                        esc(maxField), esc(max.isEmpty() ? "500" : max), Lang.as("载入笔数"));
            }
            html.print("<button type=\"submit\" name=\"%s\" value=\"%s\">%s</button></li>", esc(submitName),
                    esc(submitValue), Lang.as("查询"));
        }

        @Override
        public void readRequest(HttpServletRequest request, DataRow row) {
            field.readRequest(request, row);
            // Only a parameter present in the request overwrites the row, so an absent input
            // leaves the earlier value in place.
            if (maxField != null && request.getParameter(maxField) != null)
                row.setValue(maxField, request.getParameter(maxField));
        }
    }

    // Tabs (toMap) that set the tab field and search, then the other fields as text inputs with the button.
    public static class SearchTabs extends SsrBlock {

        public SearchTabs(String tabField, String... fields) {
            // The tab field is placed first among the fields. outputForm relies on index 0 being
            // the tab field and on indexes from 1 being the other inputs.
            super("searchTabs", null, concat(tabField, fields));
        }

        private static String[] concat(String first, String[] rest) {
            // Makes an array with rest.length + 1 slots and first at index 0, then copies rest
            // into the slots from index 1, e.g. ("tab", ["a","b"]) gives ["tab","a","b"].
            String[] all = Arrays.copyOf(new String[] { first }, rest.length + 1);
            System.arraycopy(rest, 0, all, 1, rest.length);
            return all;
        }

        @Override
        public void outputForm(HtmlWriter html, DataRow row) {
            String tab = fields[0];
            String cur = row == null ? "" : row.getString(tab);
            // The hidden input carries the current tab. A tab button's onclick sets it to that
            // button's key before the form submits.
            html.print("<li class=\"tabs\"><input type=\"hidden\" name=\"%s\" value=\"%s\"/>", esc(tab), esc(cur));
            // Each map entry becomes one button, with the key as the submitted tab value and the
            // value as the label. The entry equal to the current tab gets the active class.
            map.forEach((k, v) -> html.print(
                    "<button type=\"submit\" class=\"%s\" name=\"%s\" value=\"%s\" onclick=\"this.form.elements['%s'].value='%s'\">%s</button>",
                    k.equals(cur) ? "tab active" : "tab", esc(submitName), esc(submitValue), esc(tab), esc(k), esc(v)));
            html.print("</li><li class=\"block\">");
            // Field 1 renders as a text input and every later field as a number input, e.g. fields
            // (tab, keyword, max) give one text box and one number box.
            for (int i = 1; i < fields.length; i++)
                html.print("<input type=\"%s\" name=\"%s\" value=\"%s\"/>", i == 1 ? "text" : "number", esc(fields[i]),
                        esc(row == null ? "" : row.getString(fields[i])));
            html.print("<button type=\"submit\" name=\"%s\" value=\"%s\">%s</button></li>", esc(submitName),
                    esc(submitValue), Lang.as("查询"));
        }
    }

    public SsrBlock getCustomSearchButton(SsrBlock field) {
        return new SearchButton(field, null);
    }

    public SsrBlock getCustomSearchButton(SsrBlock field, String maxField) {
        return new SearchButton(field, maxField);
    }

    public SsrBlock getSearchTabs(String tabField, String... fields) {
        return new SearchTabs(tabField, fields);
    }
}
