/*
 * Maps t_assembly_change_h, the head row of a component change bill, with one row per company and
 * bill number. It holds tb_date_, src_code_, an optional manage_no_ and remark_, an integer
 * status_ and a final_ flag. The lines are stored in AssemblyChangeBEntity under the same corp_no_
 * and tb_no_. The insert and update hooks fill the audit columns from the handle's user.
 */
package com.sytenix.pdm.entity;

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
 * The business key is corp_no_ plus tb_no_, matching the unique uk_tb_no index. The database
 * rejects a second head with the same number in one company.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_" }, corpNo = true)
@Table(name = "t_assembly_change_h", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_tb_no", columnList = "corp_no_,tb_no_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("料品组件变更单单头")
public class AssemblyChangeHEntity extends CustomEntity {
    // Generated surrogate key. Heads are found through corp_no_ and tb_no_.
    @Id
    @GeneratedValue
    @Column(name = "主键", nullable = false, length = 19)
    private Long UID_;
    @Column(name = "公司别", nullable = false, length = 10)
    private String corp_no_;
    // Up to 20 characters, the same length as tb_no_ on the lines, so a head number always fits
    // there.
    @Column(name = "单据编号", nullable = false, length = 20)
    private String tb_no_;
    // A date column with no time part.
    @Column(name = "单据日期", nullable = false, columnDefinition = "date")
    private FastDate tb_date_;
    // Up to 30 characters, wider than the 18 allowed for part_code_ on the lines.
    @Column(name = "组件编号", nullable = false, length = 30)
    private String src_code_;
    // Only manage_no_ and remark_ are nullable. Every other column must be set before insert, and
    // the hooks fill the audit ones.
    @Column(name = "管理编号", length = 30)
    private String manage_no_;
    @Column(name = "备注", length = 100)
    private String remark_;
    // A plain integer with no range checked in this class.
    @Column(name = "状态", nullable = false, length = 11)
    private Integer status_;
    @Column(name = "生效否", nullable = false, length = 1)
    private Boolean final_;
    @Column(name = "建档人员", nullable = false, length = 10)
    private String create_user_;
    @Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;
    @Column(name = "更新人员", nullable = false, length = 10)
    private String update_user_;
    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;

    // After the base hook, both the creator and the updater are set to the current user and time,
    // so the non-null audit columns are filled on insert.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        create_user_ = handle.getUserCode();
        create_time_ = new Datetime();
        update_user_ = handle.getUserCode();
        update_time_ = new Datetime();
    }

    // Only the updater fields change on update. The creator fields keep their insert values.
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
    public String getTb_no_() { return tb_no_; }
    public void setTb_no_(String tb_no_) { this.tb_no_ = tb_no_; }
    public FastDate getTb_date_() { return tb_date_; }
    public void setTb_date_(FastDate tb_date_) { this.tb_date_ = tb_date_; }
    public String getSrc_code_() { return src_code_; }
    public void setSrc_code_(String src_code_) { this.src_code_ = src_code_; }
    public String getManage_no_() { return manage_no_; }
    public void setManage_no_(String manage_no_) { this.manage_no_ = manage_no_; }
    public String getRemark_() { return remark_; }
    public void setRemark_(String remark_) { this.remark_ = remark_; }
    public Integer getStatus_() { return status_; }
    public void setStatus_(Integer status_) { this.status_ = status_; }
    public Boolean getFinal_() { return final_; }
    public void setFinal_(Boolean final_) { this.final_ = final_; }
    public String getCreate_user_() { return create_user_; }
    public void setCreate_user_(String create_user_) { this.create_user_ = create_user_; }
    public Datetime getCreate_time_() { return create_time_; }
    public void setCreate_time_(Datetime create_time_) { this.create_time_ = create_time_; }
    public String getUpdate_user_() { return update_user_; }
    public void setUpdate_user_(String update_user_) { this.update_user_ = update_user_; }
    public Datetime getUpdate_time_() { return update_time_; }
    public void setUpdate_time_(Datetime update_time_) { this.update_time_ = update_time_; }
}
