// Stand-in for the outside framework cn.cerc.*: the named raw blocks of a VuiForm.
package cn.cerc.ui.ssr.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class SsrTemplate {
    private final Map<String, SsrBlock> items = new LinkedHashMap<>();

    public Map<String, SsrBlock> items() {
        return items;
    }
}
