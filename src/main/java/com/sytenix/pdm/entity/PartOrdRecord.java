/*
 * Plain holder of eight doubles in four Num/OriAmount pairs, filled through the setters. Nothing
 * is computed or checked, and any field never set reads 0.0.
 */
package com.sytenix.pdm.entity;

// This month's sales figures of one part, as shown on the part's info page.
public class PartOrdRecord {
    /**
     * Each prefix pairs a quantity (…Num) with an amount (…OriAmount). The setters store values
     * exactly as given, with no rounding or sign check, so negative or fractional values pass
     * through unchanged.
     */
    private double tbcNum;
    private double tbcOriAmount;
    private double tagNum;
    private double tagOriAmount;
    private double tbeNum;
    private double tbeOriAmount;
    private double taiNum;
    private double taiOriAmount;

    public double getTbcNum() {
        return tbcNum;
    }

    public void setTbcNum(double tbcNum) {
        this.tbcNum = tbcNum;
    }

    public double getTbcOriAmount() {
        return tbcOriAmount;
    }

    public void setTbcOriAmount(double tbcOriAmount) {
        this.tbcOriAmount = tbcOriAmount;
    }

    public double getTagNum() {
        return tagNum;
    }

    public void setTagNum(double tagNum) {
        this.tagNum = tagNum;
    }

    public double getTagOriAmount() {
        return tagOriAmount;
    }

    public void setTagOriAmount(double tagOriAmount) {
        this.tagOriAmount = tagOriAmount;
    }

    public double getTbeNum() {
        return tbeNum;
    }

    public void setTbeNum(double tbeNum) {
        this.tbeNum = tbeNum;
    }

    public double getTbeOriAmount() {
        return tbeOriAmount;
    }

    public void setTbeOriAmount(double tbeOriAmount) {
        this.tbeOriAmount = tbeOriAmount;
    }

    public double getTaiNum() {
        return taiNum;
    }

    public void setTaiNum(double taiNum) {
        this.taiNum = taiNum;
    }

    public double getTaiOriAmount() {
        return taiOriAmount;
    }

    public void setTaiOriAmount(double taiOriAmount) {
        this.taiOriAmount = taiOriAmount;
    }
}
