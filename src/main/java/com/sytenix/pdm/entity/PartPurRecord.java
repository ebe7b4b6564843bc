/*
 * Plain holder of six doubles in three Num/OriAmount pairs. No method computes or validates
 * anything, and fields left unset read 0.0.
 */
package com.sytenix.pdm.entity;

// This month's purchase figures of one part, as shown on the part's info page.
public class PartPurRecord {
    /**
     * Fields pair by prefix: a …Num quantity with an …OriAmount amount. The setters store exactly
     * what they are given, negative or fractional values included.
     */
    private double tinNum;
    private double tinOriAmount;
    private double toutNum;
    private double toutOriAmount;
    private double taeNum;
    private double taeOriAmount;

    public double getTinNum() {
        return tinNum;
    }

    public void setTinNum(double tinNum) {
        this.tinNum = tinNum;
    }

    public double getTinOriAmount() {
        return tinOriAmount;
    }

    public void setTinOriAmount(double tinOriAmount) {
        this.tinOriAmount = tinOriAmount;
    }

    public double getToutNum() {
        return toutNum;
    }

    public void setToutNum(double toutNum) {
        this.toutNum = toutNum;
    }

    public double getToutOriAmount() {
        return toutOriAmount;
    }

    public void setToutOriAmount(double toutOriAmount) {
        this.toutOriAmount = toutOriAmount;
    }

    public double getTaeNum() {
        return taeNum;
    }

    public void setTaeNum(double taeNum) {
        this.taeNum = taeNum;
    }

    public double getTaeOriAmount() {
        return taeOriAmount;
    }

    public void setTaeOriAmount(double taeOriAmount) {
        this.taeOriAmount = taeOriAmount;
    }
}
