/*
 * Maps the MySQL table barcoderecord. Each row records one collected barcode for a company: the
 * part code, a quantity, a used flag, and who created the row and when. Each @Column name holds a
 * descriptive label, while the field names are the real column names, as the index's column list
 * shows.
 */
package com.sytenix.pur.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * The unique key is CorpNo_ plus It_, with no generated id. Callers must supply an It_ that is not
 * already used within the company.
 */
@Component
@Entity
@Table(name = "barcoderecord", indexes = {
        @Index(columnList = "CorpNo_,It_", name = "PRIMARY", unique = true)
})
@SqlServer(type = SqlServerType.Mysql)
@Description("数据采集表")
public class Barcoderecord extends CustomEntity {

    @Column(name = "企业代码", nullable = false, length = 10)
    private String CorpNo_;

    @Column(name = "序", nullable = false, length = 11)
    private Integer It_;

    @Column(name = "商品条码", nullable = false, length = 18)
    private String Barcode_;

    @Column(name = "商品编号", nullable = false, length = 18)
    private String PartCode_;

    // Precision 18 with scale 4 allows up to 14 integer digits and 4 decimals, for example
    // 12345.6789.
    @Column(name = "数量", nullable = false, scale = 4, precision = 18)
    private Double Num_;

    // This is a one-character flag column that marks whether the barcode has been used.
    @Column(name = "使用否", nullable = false, length = 1)
    private Boolean Used_;

    @Column(name = "建档人员", nullable = false, length = 10)
    private String AppUser_;

    // Nothing in this class fills AppUser_ or AppDate_. The caller must set both, since both are
    // non-null.
    @Column(name = "建档日期", nullable = false, columnDefinition = "datetime")
    private Datetime AppDate_;

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer it_) {
        It_ = it_;
    }

    public String getBarcode_() {
        return Barcode_;
    }

    public void setBarcode_(String barcode_) {
        Barcode_ = barcode_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String partCode_) {
        PartCode_ = partCode_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double num_) {
        Num_ = num_;
    }

    public Boolean getUsed_() {
        return Used_;
    }

    public void setUsed_(Boolean used_) {
        Used_ = used_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String appUser_) {
        AppUser_ = appUser_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime appDate_) {
        AppDate_ = appDate_;
    }
}
