/*
 * Holds a warehouse code and name fixed at construction, plus a selection flag that can change
 * later.
 */
package site.diteng.common.stock.other;

// 仓别（代码 + 名称）
public class CWCode_Recoder {
    private final String code;
    private final String name;
    /**
     * false until setSelected is called.
     */
    private boolean selected;

    public CWCode_Recoder(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
