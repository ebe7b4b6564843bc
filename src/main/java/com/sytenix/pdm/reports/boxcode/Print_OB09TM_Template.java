/*
 * Uses 9-point text; PRICE adds the unified price line only.
 */
package com.sytenix.pdm.reports.boxcode;

// 外箱条码 80x60，加统一价
public class Print_OB09TM_Template extends OuterBoxLabel {
    public Print_OB09TM_Template() {
        super(80, 60, 9, PRICE);
    }
}
