/*
 * Maps the MySQL table barcodetype, which holds per-company barcode categories. Each row pairs a
 * numeric prefix with a category type, records the last number issued in LastNo_, and has a
 * default flag. UID_ is the generated primary key. The unique index on CorpNo_ and Prefix_ allows
 * each prefix only once per company.
 */
package com.sytenix.pur.entity;

import cn.cerc.db.core.Datetime;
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
 * There are three indexes: the UID_ primary key, a unique CorpNo_ plus Prefix_ key, and a
 * non-unique CorpNo_, Prefix_, Type_ index. Because Prefix_ alone is unique per company, adding
 * Type_ cannot make two rows with the same prefix coexist.
 */
@Component
@Entity
@Table(name = "barcodetype", indexes = {
        @Index(columnList = "UID_", name = "PRIMARY", unique = true),
        @Index(columnList = "CorpNo_,Prefix_", name = "CorpNo_", unique = true),
        @Index(columnList = "CorpNo_,Prefix_,Type_", name = "IX_BarcodeType")
})
@SqlServer(type = SqlServerType.Mysql)
@Description("条码类别设置")
public class Barcodetype extends CustomEntity {

    // The key is generated on insert, so it stays null until the row is saved.
    @Id
    @GeneratedValue
    @Column(name = "主键", nullable = false, length = 10)
    private Integer UID_;

    @Column(name = "企业代码", nullable = false, length = 10)
    private String CorpNo_;

    // The prefix is stored as an integer. Its label gives 1 for internal barcodes and 2 for
    // outer-carton barcodes.
    @Column(name = "前缀(1.开头为内部条码 2.开头外箱条码)", nullable = false, length = 11)
    private Integer Prefix_;

    // According to the label, type 0 is a national product barcode, 1 an internal barcode and 2 an
    // outer-carton barcode.
    @Column(name = "类别(0.商品条码(国家申请条码) 1.为内部条码 2.外箱条码)", nullable = false, length = 11)
    private Integer Type_;

    // Holds the highest number issued so far for this prefix. The class itself never changes it.
    @Column(name = "最大号", nullable = false, length = 11)
    private Integer LastNo_;

    // This is a one-character boolean column that marks the default row.
    @Column(name = "默认公司", nullable = false, length = 1)
    private Boolean Default_;

    @Column(name = "建档人员", nullable = false, length = 10)
    private String AppUser_;

    @Column(name = "建档日期", nullable = false, columnDefinition = "datetime")
    private Datetime AppDate_;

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

    public Integer getPrefix_() {
        return Prefix_;
    }

    public void setPrefix_(Integer prefix_) {
        Prefix_ = prefix_;
    }

    public Integer getType_() {
        return Type_;
    }

    public void setType_(Integer type_) {
        Type_ = type_;
    }

    public Integer getLastNo_() {
        return LastNo_;
    }

    public void setLastNo_(Integer lastNo_) {
        LastNo_ = lastNo_;
    }

    public Boolean getDefault_() {
        return Default_;
    }

    public void setDefault_(Boolean default_) {
        Default_ = default_;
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
