/*
 * Maps one row of table TranC2B to a JPA-annotated entity. Its business key is company, document
 * number and sequence (EntityKey with corpNo = true), while the generated UID_ carries the unique
 * PRIMARY index. The other columns are quantities, prices, codes and texts in boxed types, so any
 * of them can be null. The two CustomEntity hooks keep the audit stamps: an insert fills the
 * company when it is unset, records creator and time, and then runs the update hook, so a new row
 * also carries updater and time.
 */
package site.diteng.common.stock.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

/**
 * Several Java field names differ from their column names, e.g. UID_ is stored in column 主键 and
 * PartCode_ in 料号, so hand-written SQL has to use the column names.
 */
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Table(name = "TranC2B", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true) })
public class Tranc2bEntity extends CustomEntity {
    // Generated on insert; it is the technical row id, while lookups through EntityKey use
    // CorpNo_, TBNo_ and It_.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;
    // Up to 10 characters; filled from the handle on insert when left null.
    @Column(name = "公司别", length = 10)
    private String CorpNo_;
    @Column(name = "单号", length = 30)
    private String TBNo_;
    // Together with TBNo_ it tells the lines of one document apart; the caller sets it, and
    // neither hook assigns it.
    @Column(name = "序")
    private Integer It_;
    @Column(name = "Num_")
    private Double Num_;
    @Column(name = "OrdIt_")
    private Integer OrdIt_;
    @Column(name = "OrdNo_", length = 100)
    private String OrdNo_;
    @Column(name = "OriUP_")
    private Double OriUP_;
    @Column(name = "料号", length = 100)
    private String PartCode_;
    @Column(name = "Rate1_")
    private Double Rate1_;
    @Column(name = "CWCode_", length = 100)
    private String CWCode_;
    // Boolean wrapper: an unset value reads as null, not false.
    @Column(name = "Final_")
    private Boolean Final_;
    @Column(name = "Num1_")
    private Double Num1_;
    @Column(name = "ProcCode_", length = 100)
    private String ProcCode_;
    @Column(name = "备注", length = 100)
    private String Remark_;
    @Column(name = "SpareNum_")
    private Double SpareNum_;
    @Column(name = "WKNo_", length = 100)
    private String WKNo_;
    @Column(name = "CostUP_")
    private Double CostUP_;
    @Column(name = "CurStock_")
    private Double CurStock_;
    @Column(name = "Desc_", length = 100)
    private String Desc_;
    @Column(name = "OriAmount_")
    private Double OriAmount_;
    @Column(name = "Spec_", length = 100)
    private String Spec_;
    @Column(name = "Unit_", length = 100)
    private String Unit_;
    @Column(name = "AppUser_", length = 100)
    private String AppUser_;
    @Column(name = "AppDate_")
    private Datetime AppDate_;
    @Column(name = "UpdateUser_", length = 100)
    private String UpdateUser_;
    @Column(name = "UpdateDate_")
    private Datetime UpdateDate_;

    @Override
    public void onInsertPost(IHandle handle) {
        // A CorpNo_ set by the caller is kept; the handle's company is used only when it is null.
        if (CorpNo_ == null)
            CorpNo_ = handle.getCorpNo();
        // AppUser_ and AppDate_ are overwritten on every insert, even when they were set
        // beforehand.
        AppUser_ = handle.getUserCode();
        AppDate_ = new Datetime();
        // Calling the update hook here gives a new row update stamps that match its creation
        // stamps.
        onUpdatePost(handle);
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        // Runs on each update, and on insert through onInsertPost; AppUser_ and AppDate_ keep
        // their creation values.
        UpdateUser_ = handle.getUserCode();
        UpdateDate_ = new Datetime();
    }

    public Long getUID_() {
        return UID_;
    }

    public void setUID_(Long UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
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

    public void setIt_(Integer It_) {
        this.It_ = It_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double Num_) {
        this.Num_ = Num_;
    }

    public Integer getOrdIt_() {
        return OrdIt_;
    }

    public void setOrdIt_(Integer OrdIt_) {
        this.OrdIt_ = OrdIt_;
    }

    public String getOrdNo_() {
        return OrdNo_;
    }

    public void setOrdNo_(String OrdNo_) {
        this.OrdNo_ = OrdNo_;
    }

    public Double getOriUP_() {
        return OriUP_;
    }

    public void setOriUP_(Double OriUP_) {
        this.OriUP_ = OriUP_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String PartCode_) {
        this.PartCode_ = PartCode_;
    }

    public Double getRate1_() {
        return Rate1_;
    }

    public void setRate1_(Double Rate1_) {
        this.Rate1_ = Rate1_;
    }

    public String getCWCode_() {
        return CWCode_;
    }

    public void setCWCode_(String CWCode_) {
        this.CWCode_ = CWCode_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public Double getNum1_() {
        return Num1_;
    }

    public void setNum1_(Double Num1_) {
        this.Num1_ = Num1_;
    }

    public String getProcCode_() {
        return ProcCode_;
    }

    public void setProcCode_(String ProcCode_) {
        this.ProcCode_ = ProcCode_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public Double getSpareNum_() {
        return SpareNum_;
    }

    public void setSpareNum_(Double SpareNum_) {
        this.SpareNum_ = SpareNum_;
    }

    public String getWKNo_() {
        return WKNo_;
    }

    public void setWKNo_(String WKNo_) {
        this.WKNo_ = WKNo_;
    }

    public Double getCostUP_() {
        return CostUP_;
    }

    public void setCostUP_(Double CostUP_) {
        this.CostUP_ = CostUP_;
    }

    public Double getCurStock_() {
        return CurStock_;
    }

    public void setCurStock_(Double CurStock_) {
        this.CurStock_ = CurStock_;
    }

    public String getDesc_() {
        return Desc_;
    }

    public void setDesc_(String Desc_) {
        this.Desc_ = Desc_;
    }

    public Double getOriAmount_() {
        return OriAmount_;
    }

    public void setOriAmount_(Double OriAmount_) {
        this.OriAmount_ = OriAmount_;
    }

    public String getSpec_() {
        return Spec_;
    }

    public void setSpec_(String Spec_) {
        this.Spec_ = Spec_;
    }

    public String getUnit_() {
        return Unit_;
    }

    public void setUnit_(String Unit_) {
        this.Unit_ = Unit_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String AppUser_) {
        this.AppUser_ = AppUser_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime AppDate_) {
        this.AppDate_ = AppDate_;
    }

    public String getUpdateUser_() {
        return UpdateUser_;
    }

    public void setUpdateUser_(String UpdateUser_) {
        this.UpdateUser_ = UpdateUser_;
    }

    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    public void setUpdateDate_(Datetime UpdateDate_) {
        this.UpdateDate_ = UpdateDate_;
    }
}
