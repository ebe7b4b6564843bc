/*
 * Builds page names for a form: its select-product and modify methods.
 */
package site.diteng.common.admin.other;

// 单别对应的页面
public class TBRecord {
    private final String form;

    public TBRecord(String form) {
        this.form = form;
    }

    public String getForm() {
        return form;
    }

    public String getSelectPage() {
        // For example, form "TFrmTranAB" gives "TFrmTranAB.selectProduct".
        return form + ".selectProduct";
    }

    public String getModifyPage() {
        return form + ".modify";
    }
}
