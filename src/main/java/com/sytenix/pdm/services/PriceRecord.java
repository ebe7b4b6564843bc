/*
 * Holds an old and a new price: setting the old price also resets the new one, and the new price
 * ignores zero and any update made while read-only.
 */
package com.sytenix.pdm.services;

public class PriceRecord {
    private double oldPrice = 0D;
    private double newPrice = 0D;
    private boolean readOnly = false;

    public double getOldPrice() {
        return oldPrice;
    }

    public void setOldPrice(double oldPrice) {
        this.oldPrice = oldPrice;
        this.newPrice = oldPrice;
    }

    /**
     * setOldPrice(0) already zeroes both prices, so the following setNewPrice(0) changes nothing.
     */
    public void clean() {
        this.setOldPrice(0);
        this.setNewPrice(0);
    }

    public double getNewPrice() {
        return newPrice;
    }

    public void setNewPrice(double newPrice) {
        if (!readOnly && newPrice != 0)
            this.newPrice = newPrice;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public PriceRecord setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        return this;
    }

}
