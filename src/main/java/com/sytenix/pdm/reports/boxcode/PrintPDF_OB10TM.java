/*
 * Uses 9-point text and adds no price or internal barcode.
 */
package com.sytenix.pdm.reports.boxcode;

// 外箱条码 100x60
public class PrintPDF_OB10TM extends OuterBoxLabel {
    public PrintPDF_OB10TM() {
        super(100, 60, 9, 0);
    }
}
