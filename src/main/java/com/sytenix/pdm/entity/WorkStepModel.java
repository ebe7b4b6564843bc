/*
 * Plain holder for a work step's code, name and wage, with only getters and setters.
 */
package com.sytenix.pdm.entity;

public class WorkStepModel {
    private String stepCode;
    private String steName;
    /**
     * A primitive double, so an unset wage reads as 0.0 rather than null.
     */
    private double stepWage;

    public String getStepCode() {
        return stepCode;
    }

    public void setStepCode(String stepCode) {
        this.stepCode = stepCode;
    }

    public String getSteName() {
        return steName;
    }

    public void setSteName(String steName) {
        this.steName = steName;
    }

    public double getStepWage() {
        return stepWage;
    }

    public void setStepWage(double stepWage) {
        this.stepWage = stepWage;
    }
}
