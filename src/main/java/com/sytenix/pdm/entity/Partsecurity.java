/*
 * Maps the partsecurity table, with one row per security code within a lot and company. Each row
 * can tie the code to a part, an outer box and a warehouse, and it holds a status number. It also
 * has seven optional pairs of a document number and a line number. Lot plus security code is
 * unique per company, and a second index on company plus security code serves lookups by code
 * alone. The only behaviour is the pair of CustomEntity hooks: AppUser_/AppDate_ are stamped on
 * insert, and UpdateUser_/UpdateDate_ on both insert and update.
 */
package com.sytenix.pdm.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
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
 * The entity key lists the same three columns as uk_lotno_securitycode, so one security code may
 * repeat across lots but only once inside a lot. Matching that, IX_SecurityCode_ is non-unique and
 * a lookup by code alone can hit several lots.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "LotNo_", "SecurityCode_" }, corpNo = true)
@Table(name = "partsecurity", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_lotno_securitycode", columnList = "CorpNo_,LotNo_,SecurityCode_", unique = true),
        @Index(name = "IX_SecurityCode_", columnList = "CorpNo_,SecurityCode_") })
@SqlServer(type = SqlServerType.Mysql)
@Description("商品防伪码")
public class Partsecurity extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "主键", nullable = false, length = 19)
    private Long UID_;
    @Column(name = "公司别", nullable = false, length = 10)
    private String CorpNo_;
    @Column(name = "批号", nullable = false, length = 20)
    private String LotNo_;
    // Non-null and part of the key, with at most 20 characters, the same as LotNo_.
    @Column(name = "防伪码", nullable = false, length = 20)
    private String SecurityCode_;
    // PartCode_, OutBoxCode_ and CWCode_ are all nullable, so a row can be saved without a part,
    // box or warehouse.
    @Column(name = "商品编号", length = 18)
    private String PartCode_;
    @Column(name = "外箱箱码", length = 30)
    private String OutBoxCode_;
    @Column(name = "仓别", length = 10)
    private String CWCode_;
    // Status_ is the only non-null column outside the key and the audit stamps. It is a bare
    // Integer, and nothing in this class gives its values a meaning or checks a range.
    @Column(name = "状态", nullable = false, length = 11)
    private Integer Status_;
    // From here to BRIt_ the columns come in seven nullable pairs: a 20-character document number
    // (…No_) and an Integer line (…It_). Each field is set on its own, and nothing here requires
    // both halves of a pair to be filled together.
    @Column(name = "进货单号", length = 20)
    private String ABNo_;
    @Column(name = "进货单序", length = 11)
    private Integer ABIt_;
    @Column(name = "出货单号", length = 20)
    private String BCNo_;
    @Column(name = "出货单序", length = 11)
    private Integer BCIt_;
    @Column(name = "退回单号", length = 20)
    private String BGNo_;
    @Column(name = "退回单序", length = 11)
    private Integer BGIt_;
    @Column(name = "退货单号", length = 20)
    private String AGNo_;
    @Column(name = "退货单序", length = 11)
    private Integer AGIt_;
    @Column(name = "调拨单号", length = 20)
    private String AHNo_;
    @Column(name = "调拨单序", length = 11)
    private Integer AHIt_;
    @Column(name = "拆装单号", length = 20)
    private String ALNo_;
    @Column(name = "拆装单序", length = 11)
    private Integer ALIt_;
    @Column(name = "报损单号", length = 20)
    private String BRNo_;
    @Column(name = "报损单序", length = 11)
    private Integer BRIt_;
    @Column(name = "备注", length = 100)
    private String Remark_;
    // This table names its audit stamps AppUser_/AppDate_ and UpdateUser_/UpdateDate_. All four
    // are declared non-null and are filled by the hooks below.
    @Column(name = "建档人员", nullable = false, length = 10)
    private String AppUser_;
    @Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
    private Datetime AppDate_;
    @Column(name = "更新人员", nullable = false, length = 10)
    private String UpdateUser_;
    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime UpdateDate_;

    // Insert hook: after the base handling, both user columns take the handle's user code. Both
    // dates get a new Datetime from two separate calls.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        AppUser_ = handle.getUserCode();
        AppDate_ = new Datetime();
        UpdateUser_ = handle.getUserCode();
        UpdateDate_ = new Datetime();
    }

    // Update hook: rewrites only UpdateUser_ and UpdateDate_, so the insert stamp is kept.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        UpdateUser_ = handle.getUserCode();
        UpdateDate_ = new Datetime();
    }

    public Long getUID_() { return UID_; }
    public void setUID_(Long UID_) { this.UID_ = UID_; }
    public String getCorpNo_() { return CorpNo_; }
    public void setCorpNo_(String CorpNo_) { this.CorpNo_ = CorpNo_; }
    public String getLotNo_() { return LotNo_; }
    public void setLotNo_(String LotNo_) { this.LotNo_ = LotNo_; }
    public String getSecurityCode_() { return SecurityCode_; }
    public void setSecurityCode_(String SecurityCode_) { this.SecurityCode_ = SecurityCode_; }
    public String getPartCode_() { return PartCode_; }
    public void setPartCode_(String PartCode_) { this.PartCode_ = PartCode_; }
    public String getOutBoxCode_() { return OutBoxCode_; }
    public void setOutBoxCode_(String OutBoxCode_) { this.OutBoxCode_ = OutBoxCode_; }
    public String getCWCode_() { return CWCode_; }
    public void setCWCode_(String CWCode_) { this.CWCode_ = CWCode_; }
    public Integer getStatus_() { return Status_; }
    public void setStatus_(Integer Status_) { this.Status_ = Status_; }
    public String getABNo_() { return ABNo_; }
    public void setABNo_(String ABNo_) { this.ABNo_ = ABNo_; }
    public Integer getABIt_() { return ABIt_; }
    public void setABIt_(Integer ABIt_) { this.ABIt_ = ABIt_; }
    public String getBCNo_() { return BCNo_; }
    public void setBCNo_(String BCNo_) { this.BCNo_ = BCNo_; }
    public Integer getBCIt_() { return BCIt_; }
    public void setBCIt_(Integer BCIt_) { this.BCIt_ = BCIt_; }
    public String getBGNo_() { return BGNo_; }
    public void setBGNo_(String BGNo_) { this.BGNo_ = BGNo_; }
    public Integer getBGIt_() { return BGIt_; }
    public void setBGIt_(Integer BGIt_) { this.BGIt_ = BGIt_; }
    public String getAGNo_() { return AGNo_; }
    public void setAGNo_(String AGNo_) { this.AGNo_ = AGNo_; }
    public Integer getAGIt_() { return AGIt_; }
    public void setAGIt_(Integer AGIt_) { this.AGIt_ = AGIt_; }
    public String getAHNo_() { return AHNo_; }
    public void setAHNo_(String AHNo_) { this.AHNo_ = AHNo_; }
    public Integer getAHIt_() { return AHIt_; }
    public void setAHIt_(Integer AHIt_) { this.AHIt_ = AHIt_; }
    public String getALNo_() { return ALNo_; }
    public void setALNo_(String ALNo_) { this.ALNo_ = ALNo_; }
    public Integer getALIt_() { return ALIt_; }
    public void setALIt_(Integer ALIt_) { this.ALIt_ = ALIt_; }
    public String getBRNo_() { return BRNo_; }
    public void setBRNo_(String BRNo_) { this.BRNo_ = BRNo_; }
    public Integer getBRIt_() { return BRIt_; }
    public void setBRIt_(Integer BRIt_) { this.BRIt_ = BRIt_; }
    public String getRemark_() { return Remark_; }
    public void setRemark_(String Remark_) { this.Remark_ = Remark_; }
    public String getAppUser_() { return AppUser_; }
    public void setAppUser_(String AppUser_) { this.AppUser_ = AppUser_; }
    public Datetime getAppDate_() { return AppDate_; }
    public void setAppDate_(Datetime AppDate_) { this.AppDate_ = AppDate_; }
    public String getUpdateUser_() { return UpdateUser_; }
    public void setUpdateUser_(String UpdateUser_) { this.UpdateUser_ = UpdateUser_; }
    public Datetime getUpdateDate_() { return UpdateDate_; }
    public void setUpdateDate_(Datetime UpdateDate_) { this.UpdateDate_ = UpdateDate_; }
}
