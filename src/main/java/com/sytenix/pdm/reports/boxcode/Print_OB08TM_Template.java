/*
 * Uses 10-point text; ID_CODE adds the internal barcode line only.
 */
package com.sytenix.pdm.reports.boxcode;

// 外箱条码 100x80，加内部条码
public class Print_OB08TM_Template extends OuterBoxLabel {
    public Print_OB08TM_Template() {
        super(100, 80, 10, ID_CODE);
    }
}
