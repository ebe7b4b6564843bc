package site.diteng.common.admin.entity;

// 公式中的尺寸变量，公式里直接写其名称
public enum FieldTypeEnum {
    长, 宽, 高;

    public String getField() {
        return name();
    }
}
