/*
 * Uses 10-point text and adds no price or internal barcode.
 */
package com.sytenix.pdm.reports.boxcode;

// 外箱条码 100x70
public class PrintPDF_OB01TM extends OuterBoxLabel {
    public PrintPDF_OB01TM() {
        super(100, 70, 10, 0);
    }
}
