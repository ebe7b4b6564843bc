/*
 * Persistent form of a department row in the dept table, identified within a company by its code.
 * The insert hook fills the company when absent and stamps the creating user and time. It then
 * hands off to the update hook, so a new row starts with matching creator and updater. Everything
 * else is plain field access, except that positions are returned wrapped in an Optional.
 */
package site.diteng.common.admin.entity;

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
import java.util.Optional;

/**
 * Rows are keyed by company plus code. The unique index named PRIMARY sits on the generated UID_
 * column instead.
 */
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = "dept", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true) })
public class DeptEntity extends CustomEntity {
    // Calculation mode held in CalType_. The two constants are the Chinese labels for piece-based
    // and time-based.
    public enum CalTypeEnum {
        计件, 计时
    }
    // Generated surrogate id. The Java field is UID_, but the mapped column carries the Chinese
    // label for primary key.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;
    // Company number, up to 10 characters. onInsertPost fills it from the handle only when it is
    // still null.
    @Column(name = "公司别", length = 10)
    private String CorpNo_;
    @Column(name = "代码", length = 30)
    private String Code_;
    @Column(name = "名称", length = 100)
    private String Name_;
    @Column(name = "ObjCode_", length = 100)
    private String ObjCode_;
    @Column(name = "PersonMachineryNum_")
    private Integer PersonMachineryNum_;
    @Column(name = "Positions_", length = 100)
    private String Positions_;
    @Column(name = "Amount_")
    private Double Amount_;
    @Column(name = "Assignee_", length = 100)
    private String Assignee_;
    @Column(name = "CalType_")
    private CalTypeEnum CalType_;
    @Column(name = "Depute_")
    private Boolean Depute_;
    @Column(name = "Disable_")
    private Boolean Disable_;
    @Column(name = "EfficiencyCoefficient_")
    private Double EfficiencyCoefficient_;
    @Column(name = "MakeDept_")
    private Boolean MakeDept_;
    @Column(name = "ProcCode_", length = 100)
    private String ProcCode_;
    @Column(name = "备注", length = 100)
    private String Remark_;
    // onInsertPost writes AppUser_ and AppDate_. onUpdatePost overwrites UpdateUser_ and
    // UpdateDate_ each time it runs.
    @Column(name = "AppUser_", length = 100)
    private String AppUser_;
    @Column(name = "AppDate_")
    private Datetime AppDate_;
    @Column(name = "UpdateUser_", length = 100)
    private String UpdateUser_;
    @Column(name = "UpdateDate_")
    private Datetime UpdateDate_;

    // Records the handle's user and the current time as creator, then calls onUpdatePost so the
    // update stamps are set as well.
    @Override
    public void onInsertPost(IHandle handle) {
        // Only null is replaced. An empty string set by the caller is kept unchanged.
        if (CorpNo_ == null)
            CorpNo_ = handle.getCorpNo();
        AppUser_ = handle.getUserCode();
        AppDate_ = new Datetime();
        // After this call the creator and the last updater are the same user. The update time is
        // taken just after the creation time.
        onUpdatePost(handle);
    }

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

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String Code_) {
        this.Code_ = Code_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String Name_) {
        this.Name_ = Name_;
    }

    public String getObjCode_() {
        return ObjCode_;
    }

    public void setObjCode_(String ObjCode_) {
        this.ObjCode_ = ObjCode_;
    }

    public Integer getPersonMachineryNum_() {
        return PersonMachineryNum_;
    }

    public void setPersonMachineryNum_(Integer PersonMachineryNum_) {
        this.PersonMachineryNum_ = PersonMachineryNum_;
    }

    // Unlike the other getters, this one wraps the value: a null column yields Optional.empty()
    // rather than null.
    public Optional<String> getPositions_() {
        return Optional.ofNullable(Positions_);
    }

    public void setPositions_(String Positions_) {
        this.Positions_ = Positions_;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double Amount_) {
        this.Amount_ = Amount_;
    }

    public String getAssignee_() {
        return Assignee_;
    }

    public void setAssignee_(String Assignee_) {
        this.Assignee_ = Assignee_;
    }

    public CalTypeEnum getCalType_() {
        return CalType_;
    }

    public void setCalType_(CalTypeEnum CalType_) {
        this.CalType_ = CalType_;
    }

    public Boolean getDepute_() {
        return Depute_;
    }

    public void setDepute_(Boolean Depute_) {
        this.Depute_ = Depute_;
    }

    public Boolean getDisable_() {
        return Disable_;
    }

    public void setDisable_(Boolean Disable_) {
        this.Disable_ = Disable_;
    }

    public Double getEfficiencyCoefficient_() {
        return EfficiencyCoefficient_;
    }

    public void setEfficiencyCoefficient_(Double EfficiencyCoefficient_) {
        this.EfficiencyCoefficient_ = EfficiencyCoefficient_;
    }

    public Boolean getMakeDept_() {
        return MakeDept_;
    }

    public void setMakeDept_(Boolean MakeDept_) {
        this.MakeDept_ = MakeDept_;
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
