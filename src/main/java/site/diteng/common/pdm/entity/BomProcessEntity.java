/*
 * Maps rows of the BOMProcess table, one per company and Code_. Each row holds Name_ (column 名称),
 * DeptCode_, Remark_ and several numeric and flag fields. Only the annotations and the two audit
 * hooks carry behaviour. The insert hook fills a missing company and records the creator before
 * reusing the update hook, which records the latest changer and time. All other members are
 * pass-through accessors.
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
 * The key pairs the company with Code_ (column 代码, up to 30 characters), so rows of one company
 * are told apart by Code_. UID_ only backs the PRIMARY index.
 */
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = "BOMProcess", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true) })
public class BomProcessEntity extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;
    @Column(name = "公司别", length = 10)
    private String CorpNo_;
    @Column(name = "代码", length = 30)
    private String Code_;
    @Column(name = "DeptCode_", length = 100)
    private String DeptCode_;
    // Disable_ is a boxed Boolean, so null, false and true are three distinct states. Unboxing a
    // null getter result throws NullPointerException.
    @Column(name = "Disable_")
    private Boolean Disable_;
    // MakeUP_, ProcUP_, Assistant_ and MachineHead_ are boxed Double and stay null until set. No
    // range or sign is checked on any of them.
    @Column(name = "MakeUP_")
    private Double MakeUP_;
    @Column(name = "名称", length = 100)
    private String Name_;
    @Column(name = "ProcUP_")
    private Double ProcUP_;
    @Column(name = "Assistant_")
    private Double Assistant_;
    // It_ (column 序) is an ordinary column here and not part of the key, so the key does not
    // prevent equal It_ values within one company.
    @Column(name = "序")
    private Integer It_;
    @Column(name = "MachineHead_")
    private Double MachineHead_;
    @Column(name = "备注", length = 100)
    private String Remark_;
    @Column(name = "AppUser_", length = 100)
    private String AppUser_;
    @Column(name = "AppDate_")
    private Datetime AppDate_;
    @Column(name = "UpdateUser_", length = 100)
    private String UpdateUser_;
    @Column(name = "UpdateDate_")
    private Datetime UpdateDate_;

    // CorpNo_ is taken from the handle only when null. AppUser_ and AppDate_ always get the
    // handle's user and a new Datetime.
    @Override
    public void onInsertPost(IHandle handle) {
        if (CorpNo_ == null)
            CorpNo_ = handle.getCorpNo();
        AppUser_ = handle.getUserCode();
        AppDate_ = new Datetime();
        // Reusing the update hook gives a new row its first UpdateUser_ and UpdateDate_, from a
        // second Datetime that may differ slightly from AppDate_.
        onUpdatePost(handle);
    }

    // Replaces the updater and update time on every call and never touches the creation columns.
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

    // Set this before insert to keep a company other than the handle's.
    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String Code_) {
        this.Code_ = Code_;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public void setDeptCode_(String DeptCode_) {
        this.DeptCode_ = DeptCode_;
    }

    public Boolean getDisable_() {
        return Disable_;
    }

    public void setDisable_(Boolean Disable_) {
        this.Disable_ = Disable_;
    }

    public Double getMakeUP_() {
        return MakeUP_;
    }

    public void setMakeUP_(Double MakeUP_) {
        this.MakeUP_ = MakeUP_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String Name_) {
        this.Name_ = Name_;
    }

    public Double getProcUP_() {
        return ProcUP_;
    }

    public void setProcUP_(Double ProcUP_) {
        this.ProcUP_ = ProcUP_;
    }

    public Double getAssistant_() {
        return Assistant_;
    }

    public void setAssistant_(Double Assistant_) {
        this.Assistant_ = Assistant_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer It_) {
        this.It_ = It_;
    }

    public Double getMachineHead_() {
        return MachineHead_;
    }

    public void setMachineHead_(Double MachineHead_) {
        this.MachineHead_ = MachineHead_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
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
