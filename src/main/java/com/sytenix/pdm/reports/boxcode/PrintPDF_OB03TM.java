/*
 * Uses 8-point text and adds no price or internal barcode.
 */
package com.sytenix.pdm.reports.boxcode;

// 外箱条码 80x50
public class PrintPDF_OB03TM extends OuterBoxLabel {
    public PrintPDF_OB03TM() {
        super(80, 50, 8, 0);
    }
}
