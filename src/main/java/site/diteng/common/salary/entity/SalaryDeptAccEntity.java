/*
 * Entity for the salary_dept_acc table, one row per company and department, holding account code
 * columns. The insert hook fills the company from the session when it is unset and stamps the
 * creator and time. It then calls the update hook, so a new row's update fields start with the
 * same user. Each later update restamps only the update fields.
 */
package site.diteng.common.salary.entity;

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
 * The entity key is company plus department, scoped to the company, while UID_ carries the unique
 * index named PRIMARY.
 */
@Entity
@EntityKey(fields = { "corp_no_", "dept_code_" }, corpNo = true)
@Table(name = "salary_dept_acc", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true) })
public class SalaryDeptAccEntity extends CustomEntity {
    // Generated on insert; leave it null for new rows.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;
    // The column is named 公司别, not corp_no_.
    @Column(name = "公司别", length = 10)
    private String corp_no_;
    @Column(name = "dept_code_", length = 30)
    private String dept_code_;
    // Six cr_ code columns follow, plus dr_acc_code_, each a string of up to 100 characters.
    @Column(name = "cr_birth_code_", length = 100)
    private String cr_birth_code_;
    @Column(name = "cr_housing_code_", length = 100)
    private String cr_housing_code_;
    @Column(name = "cr_injury_code_", length = 100)
    private String cr_injury_code_;
    @Column(name = "cr_medical_code_", length = 100)
    private String cr_medical_code_;
    @Column(name = "cr_pension_code_", length = 100)
    private String cr_pension_code_;
    @Column(name = "cr_unemployment_code_", length = 100)
    private String cr_unemployment_code_;
    @Column(name = "dr_acc_code_", length = 100)
    private String dr_acc_code_;
    @Column(name = "create_user_", length = 100)
    private String create_user_;
    // Set by onInsertPost; updates do not touch it.
    @Column(name = "create_time_")
    private Datetime create_time_;
    @Column(name = "update_user_", length = 100)
    private String update_user_;
    @Column(name = "update_time_")
    private Datetime update_time_;

    @Override
    public void onInsertPost(IHandle handle) {
        // A company set by the caller is kept; only a null value takes the session's company.
        if (corp_no_ == null)
            corp_no_ = handle.getCorpNo();
        create_user_ = handle.getUserCode();
        create_time_ = new Datetime();
        // Reuses the update stamping, so both user fields get the same user, each with its own new
        // Datetime.
        onUpdatePost(handle);
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        // Runs on every update and overwrites any value given through the setters.
        update_user_ = handle.getUserCode();
        update_time_ = new Datetime();
    }

    public Long getUID_() {
        return UID_;
    }

    public void setUID_(Long UID_) {
        this.UID_ = UID_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    // A company set here before the insert hook runs is kept over the session default.
    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getDept_code_() {
        return dept_code_;
    }

    public void setDept_code_(String dept_code_) {
        this.dept_code_ = dept_code_;
    }

    public String getCr_birth_code_() {
        return cr_birth_code_;
    }

    public void setCr_birth_code_(String cr_birth_code_) {
        this.cr_birth_code_ = cr_birth_code_;
    }

    public String getCr_housing_code_() {
        return cr_housing_code_;
    }

    public void setCr_housing_code_(String cr_housing_code_) {
        this.cr_housing_code_ = cr_housing_code_;
    }

    public String getCr_injury_code_() {
        return cr_injury_code_;
    }

    public void setCr_injury_code_(String cr_injury_code_) {
        this.cr_injury_code_ = cr_injury_code_;
    }

    public String getCr_medical_code_() {
        return cr_medical_code_;
    }

    public void setCr_medical_code_(String cr_medical_code_) {
        this.cr_medical_code_ = cr_medical_code_;
    }

    public String getCr_pension_code_() {
        return cr_pension_code_;
    }

    public void setCr_pension_code_(String cr_pension_code_) {
        this.cr_pension_code_ = cr_pension_code_;
    }

    public String getCr_unemployment_code_() {
        return cr_unemployment_code_;
    }

    public void setCr_unemployment_code_(String cr_unemployment_code_) {
        this.cr_unemployment_code_ = cr_unemployment_code_;
    }

    public String getDr_acc_code_() {
        return dr_acc_code_;
    }

    public void setDr_acc_code_(String dr_acc_code_) {
        this.dr_acc_code_ = dr_acc_code_;
    }

    public String getCreate_user_() {
        return create_user_;
    }

    // onInsertPost replaces this value on insert.
    public void setCreate_user_(String create_user_) {
        this.create_user_ = create_user_;
    }

    public Datetime getCreate_time_() {
        return create_time_;
    }

    // Like create_user_, this value is replaced on insert.
    public void setCreate_time_(Datetime create_time_) {
        this.create_time_ = create_time_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }

    // Replaced on every insert and update.
    public void setUpdate_user_(String update_user_) {
        this.update_user_ = update_user_;
    }

    public Datetime getUpdate_time_() {
        return update_time_;
    }

    // Replaced on every insert and update with the current time.
    public void setUpdate_time_(Datetime update_time_) {
        this.update_time_ = update_time_;
    }
}
