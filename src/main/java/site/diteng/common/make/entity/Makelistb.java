/*
 * Maps one row of MakeListB onto a CustomEntity: part code, the quantity columns NeedNum_,
 * OrdNum_, TakeNum_, ReqNum_, CurStock_, DullAdd_ and DullDel_, the Finish_, Final_ and PurStatus_
 * columns, and two audit stamp pairs. The insert hook fills the company from the session when it
 * is unset, writes AppUser_ and AppDate_ as creation stamps, then runs the update hook, which
 * writes UpdateUser_ and UpdateDate_. Every other member just reads or writes its field.
 */
package site.diteng.common.make.entity;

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
 * Rows are identified by company, order number and order line. Unlike t_makelistb_secondary, the
 * part code is not in the key, so one order line maps to one row.
 */
@Entity
@EntityKey(fields = { "CorpNo_", "OrdNo_", "OrdIt_" }, corpNo = true)
@Table(name = "MakeListB", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true) })
public class Makelistb extends CustomEntity {
    // Values for PurStatus_. Its only constant, 待转采购, marks a line waiting to be turned into a
    // purchase, and a line with no purchase status holds null.
    public enum PurStatusEnum {
        待转采购
    }
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;
    @Column(name = "公司别", length = 10)
    private String CorpNo_;
    @Column(name = "OrdNo_", length = 30)
    private String OrdNo_;
    @Column(name = "OrdIt_")
    private Integer OrdIt_;
    @Column(name = "Finish_")
    private Integer Finish_;
    @Column(name = "NeedNum_")
    private Double NeedNum_;
    @Column(name = "OrdNum_")
    private Double OrdNum_;
    // Allows 100 characters, while the other entities here cap part codes at 30.
    @Column(name = "料号", length = 100)
    private String PartCode_;
    // No hook assigns it, so it stays null until a caller sets it.
    @Column(name = "PurStatus_")
    private PurStatusEnum PurStatus_;
    @Column(name = "TBDate_")
    private Datetime TBDate_;
    @Column(name = "TakeNum_")
    private Double TakeNum_;
    @Column(name = "DullAdd_")
    private Double DullAdd_;
    @Column(name = "DullDel_")
    private Double DullDel_;
    // Boolean wrapper: it can be null as well as true or false.
    @Column(name = "Final_")
    private Boolean Final_;
    @Column(name = "备注", length = 100)
    private String Remark_;
    @Column(name = "ReqNum_")
    private Double ReqNum_;
    @Column(name = "CurStock_")
    private Double CurStock_;
    // Creation stamp, paired with AppDate_ and written only by onInsertPost; updates leave it
    // alone.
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
        // Only null is replaced; a company code set beforehand, even an empty one, is kept.
        if (CorpNo_ == null)
            CorpNo_ = handle.getCorpNo();
        AppUser_ = handle.getUserCode();
        AppDate_ = new Datetime();
        // Reusing the update hook gives a new row UpdateUser_ and UpdateDate_ at once, instead of
        // null until its first update.
        onUpdatePost(handle);
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        // Overwrites both stamps with the session user and the current time on each run, whatever
        // a caller set.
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

    public String getOrdNo_() {
        return OrdNo_;
    }

    public void setOrdNo_(String OrdNo_) {
        this.OrdNo_ = OrdNo_;
    }

    public Integer getOrdIt_() {
        return OrdIt_;
    }

    public void setOrdIt_(Integer OrdIt_) {
        this.OrdIt_ = OrdIt_;
    }

    public Integer getFinish_() {
        return Finish_;
    }

    public void setFinish_(Integer Finish_) {
        this.Finish_ = Finish_;
    }

    public Double getNeedNum_() {
        return NeedNum_;
    }

    public void setNeedNum_(Double NeedNum_) {
        this.NeedNum_ = NeedNum_;
    }

    public Double getOrdNum_() {
        return OrdNum_;
    }

    public void setOrdNum_(Double OrdNum_) {
        this.OrdNum_ = OrdNum_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String PartCode_) {
        this.PartCode_ = PartCode_;
    }

    public PurStatusEnum getPurStatus_() {
        return PurStatus_;
    }

    public void setPurStatus_(PurStatusEnum PurStatus_) {
        this.PurStatus_ = PurStatus_;
    }

    public Datetime getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(Datetime TBDate_) {
        this.TBDate_ = TBDate_;
    }

    public Double getTakeNum_() {
        return TakeNum_;
    }

    public void setTakeNum_(Double TakeNum_) {
        this.TakeNum_ = TakeNum_;
    }

    public Double getDullAdd_() {
        return DullAdd_;
    }

    public void setDullAdd_(Double DullAdd_) {
        this.DullAdd_ = DullAdd_;
    }

    public Double getDullDel_() {
        return DullDel_;
    }

    public void setDullDel_(Double DullDel_) {
        this.DullDel_ = DullDel_;
    }

    // Returns the wrapper, so unboxing a null Final_ into boolean throws NullPointerException.
    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public Double getReqNum_() {
        return ReqNum_;
    }

    public void setReqNum_(Double ReqNum_) {
        this.ReqNum_ = ReqNum_;
    }

    public Double getCurStock_() {
        return CurStock_;
    }

    public void setCurStock_(Double CurStock_) {
        this.CurStock_ = CurStock_;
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

    // A date set here before insert is replaced by onInsertPost.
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

    // Replaced whenever onUpdatePost runs, including on insert.
    public void setUpdateDate_(Datetime UpdateDate_) {
        this.UpdateDate_ = UpdateDate_;
    }
}
