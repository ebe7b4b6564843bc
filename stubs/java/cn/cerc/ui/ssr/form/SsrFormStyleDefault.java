// Stand-in for the outside framework cn.cerc.*: makes the blocks of a search or edit form.
package cn.cerc.ui.ssr.form;

import cn.cerc.ui.ssr.core.SsrBlock;

public class SsrFormStyleDefault {

    public FormStringField getString(String title, String field) {
        return new FormStringField(title, field);
    }

    public SsrBlock getNumber(String title, String field) {
        return new SsrBlock("number", title, field);
    }

    public SsrBlock getBoolean(String title, String field) {
        return new SsrBlock("boolean", title, field);
    }

    public SsrBlock getDate(String title, String field) {
        return new SsrBlock("date", title, field).placeholder("yyyy-MM-dd");
    }

    public SsrBlock getDatetime(String title, String field) {
        return new SsrBlock("datetime", title, field);
    }

    public SsrBlock getDateRange(String title, String fromField, String toField) {
        return new SsrBlock("dateRange", title, fromField, toField);
    }

    public FormCodeNameField getCodeName(String title, String field, String... dialog) {
        FormCodeNameField block = new FormCodeNameField(title, field);
        if (dialog.length > 0)
            block.dialog(dialog);
        return block;
    }

    public SsrBlock getHiddenField(String title, String field) {
        return new SsrBlock("hidden", title, field);
    }

    public SsrBlock getTextarea(String title, String field) {
        return new SsrBlock("textarea", title, field);
    }

    public SsrBlock getSearchTextButton() {
        return new SsrBlock("searchText", "查询条件", "SearchText_");
    }

    public SsrBlock getSubmitButton() {
        return new SsrBlock("submit", "查询");
    }
}
