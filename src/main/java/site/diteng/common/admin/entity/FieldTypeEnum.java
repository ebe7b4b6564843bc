/*
 * Maps each dimension constant to the single-letter variable used in formulas, which getField
 * returns.
 */
package site.diteng.common.admin.entity;

// 公式中的尺寸变量：L代表长，W代表宽，H代表高
public enum FieldTypeEnum {
    长("L"), 宽("W"), 高("H");

    private final String field;

    FieldTypeEnum(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
