/*
 * Uses 8-point text and adds no price or internal barcode.
 */
package com.sytenix.pdm.reports.boxcode;

// 外箱条码 70x50
public class Print_OB05TM_Template extends OuterBoxLabel {
    public Print_OB05TM_Template() {
        super(70, 50, 8, 0);
    }
}
