package site.diteng.common.pdm.forms;

// One product category (class 1) choice: code, name and whether it is selected.
public class Class1Record {
    private final String code;
    private final String name;
    private boolean selected;

    public Class1Record(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    // The name when selected, otherwise null.
    public String getSelected_name() {
        return selected ? name : null;
    }
}
