/*
 * Maps rows of the BOML2 table to a persistent entity, with a generated UID_ backing the unique
 * PRIMARY index. Two framework hooks keep the audit columns current. The insert hook supplies the
 * company and records the creator, then reuses the update hook so a new row starts with an updater
 * as well. Every other member is a plain accessor that passes values through without checks.
 */
package site.diteng.common.pdm.entity;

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
 * The entity key names one line of a document: CorpNo_ scopes it, TBNo_ (column 单号) is the
 * document number and It_ (column 序) its sequence. UID_ stays outside the key.
 */
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Table(name = "BOML2", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true) })
public class BomL2Entity extends CustomEntity {
    // Generated identity, null on a freshly built instance until the framework assigns it.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;
    @Column(name = "公司别", length = 10)
    private String CorpNo_;
    @Column(name = "单号", length = 30)
    private String TBNo_;
    @Column(name = "序")
    private Integer It_;
    @Column(name = "BomType_", length = 100)
    private String BomType_;
    @Column(name = "DeptCode_", length = 100)
    private String DeptCode_;
    // EndProcess_ and Final_ are boxed Boolean, so null (never set) is a state apart from false.
    // Unboxing a null getter result throws NullPointerException.
    @Column(name = "EndProcess_")
    private Boolean EndProcess_;
    @Column(name = "Final_")
    private Boolean Final_;
    // MakeUP_, ProcUP_ and StandardTime_ are boxed Double and each stays null until set, so
    // arithmetic on the getter results needs a null check first.
    @Column(name = "MakeUP_")
    private Double MakeUP_;
    @Column(name = "ProcCode_", length = 100)
    private String ProcCode_;
    @Column(name = "ProcUP_")
    private Double ProcUP_;
    @Column(name = "StandardTime_")
    private Double StandardTime_;
    @Column(name = "AppDate_")
    private Datetime AppDate_;
    @Column(name = "AppUser_", length = 100)
    private String AppUser_;
    @Column(name = "UpdateDate_")
    private Datetime UpdateDate_;
    @Column(name = "UpdateUser_", length = 100)
    private String UpdateUser_;

    // Fills CorpNo_ from the handle only when it is null, so a company set beforehand is kept.
    // AppUser_ and AppDate_ are always overwritten with the handle's user and the current time.
    @Override
    public void onInsertPost(IHandle handle) {
        if (CorpNo_ == null)
            CorpNo_ = handle.getCorpNo();
        AppUser_ = handle.getUserCode();
        AppDate_ = new Datetime();
        // Delegating also sets UpdateUser_ and UpdateDate_ on a new row. The two Datetime objects
        // are built separately, so creation and update times may differ by a few milliseconds.
        onUpdatePost(handle);
    }

    // Overwrites the updater and update time each time it runs, so values put in through
    // setUpdateUser_ or setUpdateDate_ do not survive it. AppUser_ and AppDate_ are left alone,
    // keeping the creation stamp.
    @Override
    public void onUpdatePost(IHandle handle) {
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

    // Setting a value here before insert is the way to store a company other than the handle's,
    // since onInsertPost fills only a null.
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

    public String getBomType_() {
        return BomType_;
    }

    public void setBomType_(String BomType_) {
        this.BomType_ = BomType_;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public void setDeptCode_(String DeptCode_) {
        this.DeptCode_ = DeptCode_;
    }

    public Boolean getEndProcess_() {
        return EndProcess_;
    }

    public void setEndProcess_(Boolean EndProcess_) {
        this.EndProcess_ = EndProcess_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public Double getMakeUP_() {
        return MakeUP_;
    }

    public void setMakeUP_(Double MakeUP_) {
        this.MakeUP_ = MakeUP_;
    }

    public String getProcCode_() {
        return ProcCode_;
    }

    public void setProcCode_(String ProcCode_) {
        this.ProcCode_ = ProcCode_;
    }

    public Double getProcUP_() {
        return ProcUP_;
    }

    public void setProcUP_(Double ProcUP_) {
        this.ProcUP_ = ProcUP_;
    }

    public Double getStandardTime_() {
        return StandardTime_;
    }

    public void setStandardTime_(Double StandardTime_) {
        this.StandardTime_ = StandardTime_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime AppDate_) {
        this.AppDate_ = AppDate_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    // A value put here is replaced when onInsertPost runs.
    public void setAppUser_(String AppUser_) {
        this.AppUser_ = AppUser_;
    }

    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    public void setUpdateDate_(Datetime UpdateDate_) {
        this.UpdateDate_ = UpdateDate_;
    }

    public String getUpdateUser_() {
        return UpdateUser_;
    }

    public void setUpdateUser_(String UpdateUser_) {
        this.UpdateUser_ = UpdateUser_;
    }
}
