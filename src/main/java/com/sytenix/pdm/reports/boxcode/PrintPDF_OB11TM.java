/*
 * Uses 11-point text; PRICE | ID_CODE adds both extra lines.
 */
package com.sytenix.pdm.reports.boxcode;

// 外箱条码 120x80，加统一价与内部条码
public class PrintPDF_OB11TM extends OuterBoxLabel {
    public PrintPDF_OB11TM() {
        super(120, 80, 11, PRICE | ID_CODE);
    }
}
