/*
 * Maps table t_make_capacity, with one row per company, department and day. Each row holds a daily
 * capacity, the time already scheduled and the time left, all in seconds. Rows are found by
 * corp_no_, dept_code_ and date_, which a unique index also enforces, and a generated UID_ is the
 * primary key. The insert and update hooks fill the audit columns from the handle's user.
 */
package com.sytenix.make.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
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
 * The unique index uk_dept_code_date rejects a second row for the same company, department and
 * date. Writers must therefore update the existing day row instead of adding another.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "dept_code_", "date_" }, corpNo = true)
@Table(name = "t_make_capacity", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_dept_code_date", columnList = "corp_no_,dept_code_,date_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("部门每日产能")
public class MakeCapacityEntity extends CustomEntity {
    // Generated surrogate key. The business key is the unique index on company, department and
    // date.
    @Id
    @GeneratedValue
    @Column(name = "主键", nullable = false, length = 19)
    private Long UID_;
    @Column(name = "公司别", nullable = false, length = 10)
    private String corp_no_;
    @Column(name = "部门代码", nullable = false, length = 10)
    private String dept_code_;
    // A date column with no time part, so each row covers one whole day.
    @Column(name = "日期", nullable = false, columnDefinition = "date")
    private FastDate date_;
    // Daily capacity in seconds; for example, an 8-hour day is 28800.
    @Column(name = "每日产能(秒)", nullable = false, length = 11)
    private Integer work_times_;
    @Column(name = "已排产耗时(秒)", nullable = false, length = 11)
    private Integer used_times_;
    // Nothing in this class computes left_times_ from the other two fields, so the writer must
    // keep them consistent. For example, 28800 capacity with 10800 used leaves 18000.
    @Column(name = "剩余产能(秒)", nullable = false, length = 11)
    private Integer left_times_;
    @Column(name = "建档人员", nullable = false, length = 10)
    private String create_user_;
    @Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;
    @Column(name = "更新人员", nullable = false, length = 10)
    private String update_user_;
    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;

    // After the base hook, both the creator and the updater are set to the current user and time,
    // so none of the non-null audit columns is left empty on insert.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        create_user_ = handle.getUserCode();
        create_time_ = new Datetime();
        update_user_ = handle.getUserCode();
        update_time_ = new Datetime();
    }

    // Only the updater fields change on update. The creator fields keep the values set at insert.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        update_user_ = handle.getUserCode();
        update_time_ = new Datetime();
    }

    // Plain accessors. Audit values set through the setters are replaced whenever the hooks run.
    public Long getUID_() { return UID_; }
    public void setUID_(Long UID_) { this.UID_ = UID_; }
    public String getCorp_no_() { return corp_no_; }
    public void setCorp_no_(String corp_no_) { this.corp_no_ = corp_no_; }
    public String getDept_code_() { return dept_code_; }
    public void setDept_code_(String dept_code_) { this.dept_code_ = dept_code_; }
    public FastDate getDate_() { return date_; }
    public void setDate_(FastDate date_) { this.date_ = date_; }
    public Integer getWork_times_() { return work_times_; }
    public void setWork_times_(Integer work_times_) { this.work_times_ = work_times_; }
    public Integer getUsed_times_() { return used_times_; }
    public void setUsed_times_(Integer used_times_) { this.used_times_ = used_times_; }
    public Integer getLeft_times_() { return left_times_; }
    public void setLeft_times_(Integer left_times_) { this.left_times_ = left_times_; }
    public String getCreate_user_() { return create_user_; }
    public void setCreate_user_(String create_user_) { this.create_user_ = create_user_; }
    public Datetime getCreate_time_() { return create_time_; }
    public void setCreate_time_(Datetime create_time_) { this.create_time_ = create_time_; }
    public String getUpdate_user_() { return update_user_; }
    public void setUpdate_user_(String update_user_) { this.update_user_ = update_user_; }
    public Datetime getUpdate_time_() { return update_time_; }
    public void setUpdate_time_(Datetime update_time_) { this.update_time_ = update_time_; }
}
