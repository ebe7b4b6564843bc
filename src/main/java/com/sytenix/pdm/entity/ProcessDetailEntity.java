/*
 * Maps t_process_detail, the cost lines of one process within one document. Each row names a cost
 * item, a price type from ProcessDetailType and a unit price. Rows are unique by company, document
 * number, process code and line number, which matches both the entity key and the
 * uk_tb_no_proc_code_it index. The CustomEntity insert and update hooks stamp the user and the
 * time; the getters and setters carry no checks.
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
 * The four-part key lets one document hold several processes and one process hold several numbered
 * lines. it_ must be distinct only within its document and process.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_", "proc_code_", "it_" }, corpNo = true)
@Table(name = "t_process_detail", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_tb_no_proc_code_it", columnList = "corp_no_,tb_no_,proc_code_,it_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("BOM制程成本明细")
public class ProcessDetailEntity extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "主键", nullable = false, length = 19)
    private Long UID_;
    @Column(name = "公司别", nullable = false, length = 10)
    private String corp_no_;
    @Column(name = "单据编号", nullable = false, length = 20)
    private String tb_no_;
    @Column(name = "制程代码", nullable = false, length = 10)
    private String proc_code_;
    @Column(name = "序", nullable = false, length = 11)
    private Integer it_;
    @Column(name = "成本项目", nullable = false, length = 50)
    private String name_;
    // Declared non-null, so each cost line must carry one of the two enum constants.
    @Column(name = "单价类别", nullable = false)
    private ProcessDetailType type_;
    // Scale 4 keeps four decimal places, and precision 18 leaves 14 digits before the point, so a
    // Double such as 12.34567 does not fit exactly. The Java side holds the price as a binary
    // floating-point value.
    @Column(name = "单价", nullable = false, precision = 18, scale = 4)
    private Double ori_up_;
    @Column(name = "备注", length = 100)
    private String remark_;
    @Column(name = "建档人员", nullable = false, length = 10)
    private String create_user_;
    @Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;
    @Column(name = "更新人员", nullable = false, length = 10)
    private String update_user_;
    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;

    // Insert hook: base handling first, then creator and updater take the handle's user code and
    // both times get a new Datetime from separate calls.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        create_user_ = handle.getUserCode();
        create_time_ = new Datetime();
        update_user_ = handle.getUserCode();
        update_time_ = new Datetime();
    }

    // Update hook: only update_user_ and update_time_ change, so the creation stamp is kept.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        update_user_ = handle.getUserCode();
        update_time_ = new Datetime();
    }

    public Long getUID_() { return UID_; }
    public void setUID_(Long UID_) { this.UID_ = UID_; }
    public String getCorp_no_() { return corp_no_; }
    public void setCorp_no_(String corp_no_) { this.corp_no_ = corp_no_; }
    public String getTb_no_() { return tb_no_; }
    public void setTb_no_(String tb_no_) { this.tb_no_ = tb_no_; }
    public String getProc_code_() { return proc_code_; }
    public void setProc_code_(String proc_code_) { this.proc_code_ = proc_code_; }
    public Integer getIt_() { return it_; }
    public void setIt_(Integer it_) { this.it_ = it_; }
    public String getName_() { return name_; }
    public void setName_(String name_) { this.name_ = name_; }
    public ProcessDetailType getType_() { return type_; }
    public void setType_(ProcessDetailType type_) { this.type_ = type_; }
    public Double getOri_up_() { return ori_up_; }
    public void setOri_up_(Double ori_up_) { this.ori_up_ = ori_up_; }
    public String getRemark_() { return remark_; }
    public void setRemark_(String remark_) { this.remark_ = remark_; }
    public String getCreate_user_() { return create_user_; }
    public void setCreate_user_(String create_user_) { this.create_user_ = create_user_; }
    public Datetime getCreate_time_() { return create_time_; }
    public void setCreate_time_(Datetime create_time_) { this.create_time_ = create_time_; }
    public String getUpdate_user_() { return update_user_; }
    public void setUpdate_user_(String update_user_) { this.update_user_ = update_user_; }
    public Datetime getUpdate_time_() { return update_time_; }
    public void setUpdate_time_(Datetime update_time_) { this.update_time_ = update_time_; }

    // Stored as the ordinal: 加工单价 rows add up to the process price, the others to the making price.
    public enum ProcessDetailType {
        /**
         * Declaration order gives 制造单价 ordinal 0 and 加工单价 ordinal 1. Inserting or reordering
         * constants would change which name an existing ordinal maps to.
         */
        制造单价, 加工单价
    }
}
