/*
 * Holds one month's purchase figures: receipt and return quantities as int, and receipt, return
 * and actual-purchase amounts as double. There is no logic. endAmount is stored as given and not
 * derived from the other four values.
 */
package com.sytenix.sup.services;

public class PurInfoRecord {
  //当月进货数量
  private int tInNum;
  //当月进货金额
  private double tInOriAmount;
  //当月退货数量
  private int tOutNum;
  //当月退货金额
  private double tOutOriAmount;
  //当月实际采购
  private double endAmount;
  
  /**
   * The no-argument constructor leaves every count and amount at zero until a setter is called.
   */
  public PurInfoRecord() {
    super();
  }
  
  public int gettInNum() {
    return tInNum;
  }
  public void settInNum(int tInNum) {
    this.tInNum = tInNum;
  }
  public double gettInOriAmount() {
    return tInOriAmount;
  }
  public void settInOriAmount(double tInOriAmount) {
    this.tInOriAmount = tInOriAmount;
  }
  public int gettOutNum() {
    return tOutNum;
  }
  public void settOutNum(int tOutNum) {
    this.tOutNum = tOutNum;
  }
  public double gettOutOriAmount() {
    return tOutOriAmount;
  }
  public void settOutOriAmount(double tOutOriAmount) {
    this.tOutOriAmount = tOutOriAmount;
  }
  public double getEndAmount() {
    return endAmount;
  }
  public void setEndAmount(double endAmount) {
    this.endAmount = endAmount;
  }
}
