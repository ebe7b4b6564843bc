/*
 * Uses 6-point text and adds no price or internal barcode.
 */
package com.sytenix.pdm.reports.boxcode;

// 外箱条码 60x40
public class Print_OB07TM_Template extends OuterBoxLabel {
    public Print_OB07TM_Template() {
        super(60, 40, 6, 0);
    }
}
