/*
 * Maps one row of the MySQL table p_net_info_option, which holds one named option value for each
 * company, net code and option code. The key fields are filled by the caller. The two insert and
 * update hooks overwrite the audit fields, so the creator and updater come from the handle's user
 * and the current time. Anything set on those fields through their setters is replaced once a hook
 * runs.
 */
package com.sytenix.sup.entity;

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
 * The EntityKey fields, with corpNo = true, match the unique index uk_net_code_option_code, so a
 * company has at most one row per net code and option code. UID_ is a separate generated key with
 * its own unique index.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "net_code_", "option_code_" }, corpNo = true)
@Table(name = "p_net_info_option", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_net_code_option_code", columnList = "corp_no_,net_code_,option_code_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("网货公司参数")
public class NetInfoOptionEntity extends CustomEntity {
    // The length of 19 fits the 19 digits of the largest long value.
    @Id
    @GeneratedValue
    @Column(name = "主键", nullable = false, length = 19)
    private Long UID_;
    @Column(name = "公司别", nullable = false, length = 10)
    private String corp_no_;
    @Column(name = "网货公司代码", nullable = false, length = 10)
    private String net_code_;
    // The option code is part of the key and may be up to 30 characters long.
    @Column(name = "参数代码", nullable = false, length = 30)
    private String option_code_;
    // The name and the value are the only columns that may be null.
    @Column(name = "参数名称", length = 50)
    private String option_name_;
    @Column(name = "参数值", length = 200)
    private String option_value_;
    @Column(name = "建档人员", nullable = false, length = 10)
    private String create_user_;
    @Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;
    @Column(name = "更新人员", nullable = false, length = 10)
    private String update_user_;
    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;

    // The super hook runs first, and then both audit pairs are set from the handle's user code. A
    // new row therefore starts with creator equal to updater, and each time comes from its own new
    // Datetime().
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        create_user_ = handle.getUserCode();
        create_time_ = new Datetime();
        update_user_ = handle.getUserCode();
        update_time_ = new Datetime();
    }

    // Only the update pair changes here, so create_user_ and create_time_ keep the values written
    // at insert.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        update_user_ = handle.getUserCode();
        update_time_ = new Datetime();
    }

    // These are plain accessors. Audit values set through them are overwritten when onInsertPost
    // or onUpdatePost runs.
    public Long getUID_() { return UID_; }
    public void setUID_(Long UID_) { this.UID_ = UID_; }
    public String getCorp_no_() { return corp_no_; }
    public void setCorp_no_(String corp_no_) { this.corp_no_ = corp_no_; }
    public String getNet_code_() { return net_code_; }
    public void setNet_code_(String net_code_) { this.net_code_ = net_code_; }
    public String getOption_code_() { return option_code_; }
    public void setOption_code_(String option_code_) { this.option_code_ = option_code_; }
    public String getOption_name_() { return option_name_; }
    public void setOption_name_(String option_name_) { this.option_name_ = option_name_; }
    public String getOption_value_() { return option_value_; }
    public void setOption_value_(String option_value_) { this.option_value_ = option_value_; }
    public String getCreate_user_() { return create_user_; }
    public void setCreate_user_(String create_user_) { this.create_user_ = create_user_; }
    public Datetime getCreate_time_() { return create_time_; }
    public void setCreate_time_(Datetime create_time_) { this.create_time_ = create_time_; }
    public String getUpdate_user_() { return update_user_; }
    public void setUpdate_user_(String update_user_) { this.update_user_ = update_user_; }
    public Datetime getUpdate_time_() { return update_time_; }
    public void setUpdate_time_(Datetime update_time_) { this.update_time_ = update_time_; }
}
