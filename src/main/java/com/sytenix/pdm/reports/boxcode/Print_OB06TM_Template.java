/*
 * Uses 8-point text and adds no price or internal barcode.
 */
package com.sytenix.pdm.reports.boxcode;

// 外箱条码 100x50
public class Print_OB06TM_Template extends OuterBoxLabel {
    public Print_OB06TM_Template() {
        super(100, 50, 8, 0);
    }
}
