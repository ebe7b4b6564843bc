/*
 * Uses 11-point text; PRICE | ID_CODE adds both extra lines.
 */
package com.sytenix.pdm.reports.boxcode;

// 外箱条码 100x100，加统一价与内部条码
public class Print_OB04TM_Template extends OuterBoxLabel {
    public Print_OB04TM_Template() {
        super(100, 100, 11, PRICE | ID_CODE);
    }
}
