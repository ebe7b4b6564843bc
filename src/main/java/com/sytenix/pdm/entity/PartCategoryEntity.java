/*
 * Holds one company's inventory category row in t_part_category, where parent_code_ carries
 * another category's code. Category codes are unique per company. The non-unique index on corp_no_
 * and parent_code_ serves lookups by parent and lets many rows share one parent. The only
 * behaviour added to the CustomEntity base is a pair of insert and update hooks that stamp the
 * acting user and the time; the rest are unchecked accessors.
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

@Component
@Entity
@EntityKey(fields = { "corp_no_", "code_" }, corpNo = true)
@Table(name = "t_part_category", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_code", columnList = "corp_no_,code_", unique = true),
        @Index(name = "IX_parent_code_", columnList = "corp_no_,parent_code_") })
@SqlServer(type = SqlServerType.Mysql)
@Description("存货分类")
public class PartCategoryEntity extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "主键", nullable = false, length = 19)
    private Long UID_;
    @Column(name = "公司别", nullable = false, length = 10)
    private String corp_no_;
    @Column(name = "分类编号", nullable = false, length = 10)
    private String code_;
    // This column is non-null and has the same length of 10 as code_, so it can hold any category
    // code. A top-level row still needs some value here.
    @Column(name = "上级分类编号", nullable = false, length = 10)
    private String parent_code_;
    @Column(name = "分类名称", nullable = false, length = 30)
    private String name_;
    // This class never reads or changes serial_no_length_ or last_code_. Both are declared
    // non-null, so a new row needs them set before it is written.
    @Column(name = "流水号长度", nullable = false, length = 11)
    private Integer serial_no_length_;
    @Column(name = "最后流水号", nullable = false, length = 11)
    private Integer last_code_;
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

    // Insert hook: after the base handling, creator and updater both take the handle's user code.
    // Both times get a new Datetime, built by two separate calls.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        create_user_ = handle.getUserCode();
        create_time_ = new Datetime();
        update_user_ = handle.getUserCode();
        update_time_ = new Datetime();
    }

    // Update hook: refreshes only the updater and update time, so the creation stamp keeps the
    // value it had when loaded.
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
    public String getCode_() { return code_; }
    public void setCode_(String code_) { this.code_ = code_; }
    public String getParent_code_() { return parent_code_; }
    public void setParent_code_(String parent_code_) { this.parent_code_ = parent_code_; }
    public String getName_() { return name_; }
    public void setName_(String name_) { this.name_ = name_; }
    public Integer getSerial_no_length_() { return serial_no_length_; }
    public void setSerial_no_length_(Integer serial_no_length_) { this.serial_no_length_ = serial_no_length_; }
    public Integer getLast_code_() { return last_code_; }
    public void setLast_code_(Integer last_code_) { this.last_code_ = last_code_; }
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
}
