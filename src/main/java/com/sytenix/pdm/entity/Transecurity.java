/*
 * Maps one row of the transecurity MySQL table, which ties a product security code to a document
 * line: the company, document date, document type and number, line sequence, part, warehouse, a
 * confirmation flag and a remark. The entity key is CorpNo_ plus SecurityCode_, with the company
 * flag set on it, so a lookup by that key finds a code within one company. Four non-unique
 * indexes, each led by CorpNo_, serve searches by date, part, security code and document number.
 * The accessors only store and return values.
 */
package com.sytenix.pdm.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Describe;
import cn.cerc.db.core.EntityKey;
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

@Component
@Entity
@EntityKey(fields = {"CorpNo_", "SecurityCode_"}, corpNo = true)
@Table(name = "transecurity", indexes = {
        @Index(name="PRIMARY", unique=true, columnList = "UID_"),
        @Index(name="IX_TBDate_", unique=false, columnList = "CorpNo_,TBDate_"),
        @Index(name="IX_PartCode_", unique=false, columnList = "CorpNo_,PartCode_"),
        @Index(name="IX_SecurityCode_", unique=false, columnList = "CorpNo_,SecurityCode_"),
        @Index(name="IX_TBNo_", unique=false, columnList = "CorpNo_,TBNo_")
})
@SqlServer(type = SqlServerType.Mysql)
@Description("商品防伪码明细表")
public class Transecurity extends CustomEntity {

    // Long key with length 19, the digit count of a signed 64-bit value.
    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 19, nullable = false)
    private Long UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String CorpNo_;

    // Document date held as a datetime; IX_TBDate_ pairs it with CorpNo_, so a date-range search
    // should also fix the company to use the index.
    @Column(name = "单据日期", nullable = false, columnDefinition = "datetime")
    private Datetime TBDate_;

    @Column(name = "对象代码", length = 30)
    private String ObjCode_;

    @Column(name = "单别", length = 4, nullable = false)
    private String TB_;

    @Column(name = "单据编号", length = 20, nullable = false)
    private String TBNo_;

    // Line sequence within the document, default 0. Together with TB_ and TBNo_ it places this row
    // at one line of one document.
    @Column(name = "单序", length = 11)
    @Describe(def = "0")
    private Integer It_;

    @Column(name = "商品编号", length = 18, nullable = false)
    private String PartCode_;

    @Column(name = "仓别", length = 10)
    private String CWCode_;

    @Column(name = "防伪码", length = 20, nullable = false)
    private String SecurityCode_;

    // Confirmation flag stored in a one-character column with default 0. The Boolean field starts
    // as null even though the column is declared not nullable.
    @Column(name = "确认否", length = 1, nullable = false)
    @Describe(def = "0")
    private Boolean Final_;

    @Column(name = "备注", length = 100)
    private String Remark_;


    public Long getUID_() {
        return UID_;
    }

    public void setUID_(Long UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public Datetime getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(Datetime TBDate_) {
        this.TBDate_ = TBDate_;
    }

    public String getObjCode_() {
        return ObjCode_;
    }

    public void setObjCode_(String objCode_) {
        ObjCode_ = objCode_;
    }

    public String getTB_() {
        return TB_;
    }

    public void setTB_(String TB_) {
        this.TB_ = TB_;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer it_) {
        It_ = it_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String partCode_) {
        PartCode_ = partCode_;
    }

    public String getCWCode_() {
        return CWCode_;
    }

    public void setCWCode_(String CWCode_) {
        this.CWCode_ = CWCode_;
    }

    public String getSecurityCode_() {
        return SecurityCode_;
    }

    // The security code is the second field of the entity key, so changing it changes which key
    // lookup finds this row.
    public void setSecurityCode_(String securityCode_) {
        SecurityCode_ = securityCode_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    // Accepts null, which would conflict with the not-nullable column unless the column default is
    // applied.
    public void setFinal_(Boolean final_) {
        Final_ = final_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }
}
