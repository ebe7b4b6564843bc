/*
 * Maps one row of the t_part_year_sale MySQL table, which holds one part's sales for a year as
 * twelve monthly pairs of sold and returned quantities plus two yearly total columns. The unique
 * index on CorpNo_, Year_ and PartCode_ allows at most one row per company, year and part, so code
 * that accumulates figures for a month must update the existing row rather than insert another.
 * Every quantity is a nullable Double whose accessor only stores or returns it. Nothing in this
 * class adds, checks or derives a value, so nothing here keeps the totals in step with the monthly
 * fields.
 */
package com.sytenix.pdm.entity;

import cn.cerc.db.core.Describe;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * The three indexes declare the generated key, the company-year-part uniqueness, and a non-unique
 * company-part index that serves lookups across every year of one part.
 */
@Component
@Entity
@Table(name = "t_part_year_sale", indexes = {
        @Index(name = "PRIMARY", unique = true, columnList = "UID_"),
        @Index(name = "Index1_", unique = true, columnList = "CorpNo_,Year_,PartCode_"),
        @Index(name = "Index2_", unique = false, columnList = "CorpNo_,PartCode_")})
@SqlServer(type = SqlServerType.Mysql)
@Description("商品每月销售统计表")
public class T_part_year_sale extends CustomEntity {

    // The generated integer key identifies the row for the PRIMARY index only; the business
    // identity of a row lies in the three columns of Index1_.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    // Company code of up to 10 characters, leading both secondary indexes, so an indexed lookup
    // has to supply it first.
    @Column(name = "公司别", length = 10, nullable = false)
    private String CorpNo_;

    // A four-digit year, the middle column of the unique key; two rows for the same company and
    // part can differ only by this value.
    @Column(name = "年份", length = 4, nullable = false)
    private Integer Year_;

    // Part code of up to 18 characters, the last column of the unique key and the second column of
    // Index2_.
    @Column(name = "商品编号", length = 18, nullable = false)
    private String PartCode_;

    // Sold quantity for month one. Precision 18 with scale 4 leaves 14 digits before the point and
    // four after, so 12.5 is held as 12.5000. The default 0.0000 is declared on the column, while
    // the Java field itself starts as null until it is set.
    @Column(name = "1月销售数量", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double OutNum1_;

    // Returned quantity for month one, kept in its own column beside the sold quantity, so the net
    // figure for the month is OutNum1_ minus BackNum1_, for example 10 minus 2 giving 8.
    @Column(name = "1月退货数量", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double BackNum1_;

    // Months 2 to 12 repeat the same pair, OutNumN_ for sold and BackNumN_ for returned, each with
    // the same precision, scale and default.
    @Column(name = "2月销售数量", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double OutNum2_;

    @Column(name = "2月退货数量", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double BackNum2_;

    @Column(name = "3月销售数量", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double OutNum3_;

    @Column(name = "3月退货数量", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double BackNum3_;

    @Column(name = "4月销售数量", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double OutNum4_;

    @Column(name = "4月退货数量", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double BackNum4_;

    @Column(name = "5月销售数量", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double OutNum5_;

    @Column(name = "5月退货数量", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double BackNum5_;

    @Column(name = "6月销售数量", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double OutNum6_;

    @Column(name = "6月退货数量", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double BackNum6_;

    @Column(name = "7月销售数量", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double OutNum7_;

    @Column(name = "7月退货数量", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double BackNum7_;

    @Column(name = "8月销售数量", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double OutNum8_;

    @Column(name = "8月退货数量", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double BackNum8_;

    @Column(name = "9月销售数量", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double OutNum9_;

    @Column(name = "9月退货数量", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double BackNum9_;

    @Column(name = "10月销售数量", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double OutNum10_;

    @Column(name = "10月退货数量", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double BackNum10_;

    @Column(name = "11月销售数量", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double OutNum11_;

    @Column(name = "11月退货数量", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double BackNum11_;

    @Column(name = "12月销售数量", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double OutNum12_;

    @Column(name = "12月退货数量", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double BackNum12_;

    // Yearly sold total, stored as a column of its own. No code here recomputes it from OutNum1_
    // through OutNum12_, so changing one monthly field leaves the total unchanged.
    @Column(name = "总销售数量", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double TotalOutNum_;

    // Yearly returned total, stored apart from BackNum1_ through BackNum12_ in the same way as
    // TotalOutNum_.
    @Column(name = "总退货数量", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double TotalBackNum_;


    // Each getter returns its field as it is, which is null for any field that was never set or
    // loaded.
    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public Integer getYear_() {
        return Year_;
    }

    // Changing the year on a loaded row changes a column of the unique key, so saving breaks the
    // uniqueness of Index1_ if the same company and part already have a row for the new year.
    public void setYear_(Integer year_) {
        Year_ = year_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    // Changing the part code also changes a unique-key column; saving fails the uniqueness of
    // Index1_ when a row already exists for the same company, year and new part.
    public void setPartCode_(String partCode_) {
        PartCode_ = partCode_;
    }

    public Double getOutNum1_() {
        return OutNum1_;
    }

    // The monthly setters accept null as well as numbers and do no rounding or range check, so a
    // value with more than four decimals stays exact in the object.
    public void setOutNum1_(Double outNum1_) {
        OutNum1_ = outNum1_;
    }

    public Double getBackNum1_() {
        return BackNum1_;
    }

    public void setBackNum1_(Double backNum1_) {
        BackNum1_ = backNum1_;
    }

    public Double getOutNum2_() {
        return OutNum2_;
    }

    public void setOutNum2_(Double outNum2_) {
        OutNum2_ = outNum2_;
    }

    public Double getBackNum2_() {
        return BackNum2_;
    }

    public void setBackNum2_(Double backNum2_) {
        BackNum2_ = backNum2_;
    }

    public Double getOutNum3_() {
        return OutNum3_;
    }

    public void setOutNum3_(Double outNum3_) {
        OutNum3_ = outNum3_;
    }

    public Double getBackNum3_() {
        return BackNum3_;
    }

    public void setBackNum3_(Double backNum3_) {
        BackNum3_ = backNum3_;
    }

    public Double getOutNum4_() {
        return OutNum4_;
    }

    public void setOutNum4_(Double outNum4_) {
        OutNum4_ = outNum4_;
    }

    public Double getBackNum4_() {
        return BackNum4_;
    }

    public void setBackNum4_(Double backNum4_) {
        BackNum4_ = backNum4_;
    }

    public Double getOutNum5_() {
        return OutNum5_;
    }

    public void setOutNum5_(Double outNum5_) {
        OutNum5_ = outNum5_;
    }

    public Double getBackNum5_() {
        return BackNum5_;
    }

    public void setBackNum5_(Double backNum5_) {
        BackNum5_ = backNum5_;
    }

    public Double getOutNum6_() {
        return OutNum6_;
    }

    public void setOutNum6_(Double outNum6_) {
        OutNum6_ = outNum6_;
    }

    public Double getBackNum6_() {
        return BackNum6_;
    }

    public void setBackNum6_(Double backNum6_) {
        BackNum6_ = backNum6_;
    }

    public Double getOutNum7_() {
        return OutNum7_;
    }

    public void setOutNum7_(Double outNum7_) {
        OutNum7_ = outNum7_;
    }

    public Double getBackNum7_() {
        return BackNum7_;
    }

    public void setBackNum7_(Double backNum7_) {
        BackNum7_ = backNum7_;
    }

    // The month-eight accessors follow the same plain pattern as the other months; the month is
    // fixed by the name, not by any index argument.
    public Double getOutNum8_() {
        return OutNum8_;
    }

    public void setOutNum8_(Double outNum8_) {
        OutNum8_ = outNum8_;
    }

    public Double getBackNum8_() {
        return BackNum8_;
    }

    public void setBackNum8_(Double backNum8_) {
        BackNum8_ = backNum8_;
    }

    public Double getOutNum9_() {
        return OutNum9_;
    }

    public void setOutNum9_(Double outNum9_) {
        OutNum9_ = outNum9_;
    }

    public Double getBackNum9_() {
        return BackNum9_;
    }

    public void setBackNum9_(Double backNum9_) {
        BackNum9_ = backNum9_;
    }

    public Double getOutNum10_() {
        return OutNum10_;
    }

    public void setOutNum10_(Double outNum10_) {
        OutNum10_ = outNum10_;
    }

    public Double getBackNum10_() {
        return BackNum10_;
    }

    public void setBackNum10_(Double backNum10_) {
        BackNum10_ = backNum10_;
    }

    public Double getOutNum11_() {
        return OutNum11_;
    }

    public void setOutNum11_(Double outNum11_) {
        OutNum11_ = outNum11_;
    }

    public Double getBackNum11_() {
        return BackNum11_;
    }

    public void setBackNum11_(Double backNum11_) {
        BackNum11_ = backNum11_;
    }

    public Double getOutNum12_() {
        return OutNum12_;
    }

    public void setOutNum12_(Double outNum12_) {
        OutNum12_ = outNum12_;
    }

    public Double getBackNum12_() {
        return BackNum12_;
    }

    public void setBackNum12_(Double backNum12_) {
        BackNum12_ = backNum12_;
    }

    // Returns the stored total, not a sum. If month one holds 5, month two holds 3 and the rest
    // are empty, this returns 8 only if the writer also set the total to 8.
    public Double getTotalOutNum_() {
        return TotalOutNum_;
    }

    public void setTotalOutNum_(Double totalOutNum_) {
        TotalOutNum_ = totalOutNum_;
    }

    public Double getTotalBackNum_() {
        return TotalBackNum_;
    }

    // Stores the returned total as given, with no comparison against the monthly returned fields.
    public void setTotalBackNum_(Double totalBackNum_) {
        TotalBackNum_ = totalBackNum_;
    }
}
