package com.sytenix.pdm.forms;

import site.diteng.common.pdm.forms.Class1Record;

// One product brand choice: code, name and whether it is selected (the same choice as a class 1 record).
public class Brand_Recoder extends Class1Record {

    public Brand_Recoder(String code, String name) {
        super(code, name);
    }
}
