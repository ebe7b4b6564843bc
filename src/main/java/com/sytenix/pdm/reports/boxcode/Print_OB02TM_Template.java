/*
 * Uses 10-point text; PRICE adds the unified price line only.
 */
package com.sytenix.pdm.reports.boxcode;

// 外箱条码 100x70，加统一价（各商品的统一价与箱数可由 codeAndNum 给出）
public class Print_OB02TM_Template extends OuterBoxLabel {
    public Print_OB02TM_Template() {
        super(100, 70, 10, PRICE);
    }
}
