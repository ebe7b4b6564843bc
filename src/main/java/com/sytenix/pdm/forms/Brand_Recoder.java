package com.sytenix.pdm.forms;

// One product brand choice: code, name and whether it is selected.
public class Brand_Recoder {
    private final String code;
    private final String name;
    private boolean selected;

    public Brand_Recoder(String code, String name) {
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
