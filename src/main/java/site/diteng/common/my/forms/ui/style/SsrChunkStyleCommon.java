/*
 * Factory of SsrBlock cells for card and list views, each built on the inner Block. A Block's text
 * function turns the current record into escaped display text. getDescSpecField, getTBNo,
 * getTBLinkField, getPartClassField and getUserField combine fields of the row this way.
 * getCustomString and its variants instead register a supplier under the "text" callback name.
 */
package site.diteng.common.my.forms.ui.style;

import java.util.function.Function;
import java.util.function.Supplier;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrBlock;

// The program's own blocks of phone cards and lists: custom text, product, document number, user, category.
public class SsrChunkStyleCommon {

    // A text block whose cell text is computed from the current record.
    public static class Block extends SsrBlock {
        /**
         * When set, cellText registers it as the "text" callback on each call, bound to that
         * call's row.
         */
        private Function<DataRow, String> text;
        /**
         * Read inside the getDescSpecField lambda at render time, so it may be set after the block
         * is built.
         */
        private String descField;
        private String specField;

        public Block(String title, String... fields) {
            super("string", title, fields);
            // A null or empty title hides the block's title.
            if (title == null || title.isEmpty())
                hideTitle(true);
        }

        public Block text(Function<DataRow, String> text) {
            this.text = text;
            return this;
        }

        public Block descField(String descField) {
            this.descField = descField;
            return this;
        }

        public Block specField(String specField) {
            this.specField = specField;
            return this;
        }

        @Override
        public String cellText(DataRow row, DataSet ds) {
            // Re-registered on every call so the callback sees the current row; a null row gives
            // empty text. Blocks without a text function keep whatever "text" callback was set
            // before, as getCustomString does.
            if (text != null)
                callbacks.put("text", () -> row == null ? "" : text.apply(row));
            return super.cellText(row, ds);
        }
    }

    private static String esc(Object text) {
        return UIComponent.escape(text);
    }

    /**
     * Returns the first non-empty value among the named fields, skipping null names. E.g. (name,
     * code) with name "" and code "A01" gives "A01"; if every field is empty the result is "".
     */
    private static String first(DataRow row, String... fields) {
        for (String f : fields)
            if (f != null && !row.getString(f).isEmpty())
                return row.getString(f);
        return "";
    }

    /**
     * Registers the supplier directly under "text", so the cell text depends on the row only if
     * the supplier reads it.
     */
    public Block getCustomString(String title, String field, Supplier<String> text) {
        Block block = new Block(title, field);
        block.onCallback("text", text);
        return block;
    }

    public Block getCustomString(String title, String field, Supplier<String> text, int width) {
        Block block = getCustomString(title, field, text);
        block.width(width);
        return block;
    }

    public SsrBlock getCustomRowString(String title, String field, Supplier<String> text) {
        return getCustomString(title, field, text).row();
    }

    public SsrBlock getCustomHideTitle(String title, String field, Supplier<String> text) {
        return getCustomString(title, field, text).hideTitle(true);
    }

    public SsrBlock getVisibleString(String title, String field) {
        return new Block(title, field);
    }

    public Block getDescSpecField(DataSet dataSet, String field) {
        return getDescSpecField(dataSet, Lang.as("品名规格"), null, field);
    }

    public Block getDescSpecField(DataSet dataSet, String title, String field) {
        return getDescSpecField(dataSet, title, null, field);
    }

    /**
     * Text is chosen in order: descField, else descSpecField, plus the specField value when set.
     * If that is still empty, Desc_ and Spec_ are joined by a space; if that is empty too, the
     * code field is used. E.g. with no fields set, Desc_ "Bolt" and Spec_ "" give "Bolt" after the
     * trim.
     */
    public Block getDescSpecField(DataSet dataSet, String title, String descSpecField, String codeField) {
        Block block = new Block(title, codeField);
        return block.text(row -> {
            String text = first(row, block.descField, descSpecField);
            if (block.specField != null)
                text = (text + " " + row.getString(block.specField)).trim();
            if (text.isEmpty())
                text = (row.getString("Desc_") + " " + row.getString("Spec_")).trim();
            return esc(text.isEmpty() ? row.getString(codeField) : text);
        });
    }

    /**
     * Appends a Lang.as mark when the status is 0 or -1; any other status shows the number alone,
     * e.g. status 1 on "AB001" shows "AB001".
     */
    public Block getTBNo(DataSet dataSet, String title, String tbField, String statusField, Supplier<String> url) {
        Block block = new Block(title, tbField);
        block.url(url);
        return block.text(row -> {
            int status = row.getInt(statusField);
            String mark = status == 0 ? Lang.as("(草稿)") : status == -1 ? Lang.as("(作废)") : "";
            return esc(row.getString(tbField) + mark);
        });
    }

    public Block getTBLinkField(String title, String tbField, String itField) {
        // Joins the document number and item with a dash, e.g. "AB001" and 3 give "AB001-3".
        return new Block(title, tbField).text(row -> esc(row.getString(tbField) + "-" + row.getString(itField)));
    }

    /**
     * Class1_ always shows; Class2_ and Class3_ are appended with a dash only when non-empty, e.g.
     * "Metal", "" and "Steel" give "Metal-Steel".
     */
    public Block getPartClassField() {
        return new Block(Lang.as("商品类别"), "Class1_").text(row -> {
            StringBuilder sb = new StringBuilder(row.getString("Class1_"));
            for (String f : new String[] { "Class2_", "Class3_" })
                if (!row.getString(f).isEmpty())
                    sb.append("-").append(row.getString(f));
            return esc(sb);
        });
    }

    public Block getUserField(String title, String codeField, String nameField) {
        // Shows the name field, falling back to the code when the name is empty or nameField is
        // null.
        return new Block(title, codeField).text(row -> esc(first(row, nameField, codeField)));
    }

    // supplier name, else its code
    public Block getSup(String title, String codeField, String nameField) {
        return getUserField(title, codeField, nameField);
    }

    /**
     * Builds a plain Block without a text function, so the base cell text applies.
     */
    public Block getLinkBothField(DataSet dataSet, String title, String field) {
        return new Block(title, field);
    }
}
