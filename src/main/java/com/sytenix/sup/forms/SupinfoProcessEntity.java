/*
 * Maps the MySQL table supinfo_process. Each row ties a supplier code and a process code within
 * one corp to a department code, a line code and a remark, and carries audit columns and a row
 * version. The framework calls the onInsertPost and onUpdatePost hooks, which fill the audit user
 * and time from the handle, so callers only set the business fields.
 */
package com.sytenix.sup.forms;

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
import jakarta.persistence.Version;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * The entity key and the uk_cop_sup_proc unique index use the same three columns, so a corp can
 * hold each supplier and process pair only once. UID_ is a separate generated surrogate key behind
 * the PRIMARY index.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "sup_code_", "proc_code_" }, corpNo = true)
@Table(name = SupinfoProcessEntity.TABLE, indexes = {
    @Index(name = "PRIMARY", columnList = "UID_", unique = true),
    @Index(name = "uk_cop_sup_proc", columnList = "corp_no_,sup_code_,proc_code_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("厂商委外制程")
public class SupinfoProcessEntity extends CustomEntity {

    // The @Table annotation reads the table name from this constant, so code that needs the name
    // shares one definition.
    public static final String TABLE = "supinfo_process";

    // The generated value fills this column on insert, so callers leave it null for new rows.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "帐套代码", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "厂商代码", length = 10, nullable = false)
    private String sup_code_;

    @Column(name = "制程代码", length = 10, nullable = false)
    private String proc_code_;

    @Column(name = "车间代码", length = 28, nullable = false)
    private String dept_code_;

    @Column(name = "线别代码", length = 28, nullable = false)
    private String line_code_;

    @Column(name = "备注", length = 100, nullable = false)
    private String remark_;

    @Column(name = "更新人员", length = 10, nullable = false)
    private String update_user_;

    // The Datetime type is stored through an explicit datetime column definition, as is
    // create_time_ below.
    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;

    @Column(name = "创建人员", length = 10, nullable = false)
    private String create_user_;

    @Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;

    // JPA's @Version marks this column as the row version used for optimistic-lock checks on
    // update.
    @Version
    @Column(name = "行版本号", length = 11, nullable = false)
    private Integer version_;

    // super runs first so the base insert handling finishes before the audit fields are stamped.
    // The create and update columns both get the handle's user code. The two times come from
    // separate new Datetime() calls and can differ by a few milliseconds.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        this.setCreate_user_(handle.getUserCode());
        this.setCreate_time_(new Datetime());
        this.setUpdate_user_(handle.getUserCode());
        this.setUpdate_time_(new Datetime());
    }

    // Only the update pair is restamped here, so create_user_ and create_time_ keep the values
    // written at insert.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        this.setUpdate_user_(handle.getUserCode());
        this.setUpdate_time_(new Datetime());
    }

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        UID_ = uID_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getSup_code_() {
        return sup_code_;
    }

    public void setSup_code_(String sup_code_) {
        this.sup_code_ = sup_code_;
    }

    public String getProc_code_() {
        return proc_code_;
    }

    public void setProc_code_(String proc_code_) {
        this.proc_code_ = proc_code_;
    }

    public String getDept_code_() {
        return dept_code_;
    }

    public void setDept_code_(String dept_code_) {
        this.dept_code_ = dept_code_;
    }

    public String getLine_code_() {
        return line_code_;
    }

    public void setLine_code_(String line_code_) {
        this.line_code_ = line_code_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }

    public void setUpdate_user_(String update_user_) {
        this.update_user_ = update_user_;
    }

    public Datetime getUpdate_time_() {
        return update_time_;
    }

    public void setUpdate_time_(Datetime update_time_) {
        this.update_time_ = update_time_;
    }

    public String getCreate_user_() {
        return create_user_;
    }

    public void setCreate_user_(String create_user_) {
        this.create_user_ = create_user_;
    }

    public Datetime getCreate_time_() {
        return create_time_;
    }

    public void setCreate_time_(Datetime create_time_) {
        this.create_time_ = create_time_;
    }

    public Integer getVersion_() {
        return version_;
    }

    public void setVersion_(Integer version_) {
        this.version_ = version_;
    }
}
