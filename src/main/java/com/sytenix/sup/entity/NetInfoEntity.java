/*
 * Entity for the p_net_info table, one row per code_ within a corp and also unique by short_name_
 * within it. The insert and update hooks fill the audit columns from the handle's user code and
 * the current time, so callers need not set them. The nested UK_Corp_ShortName maps the same table
 * with corp and short name as its entity key, for lookups by short name.
 */
package com.sytenix.sup.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.UsedEnum;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * The unique indexes let the database reject a second row with the same code_, or the same
 * short_name_, in one corp; UID_ is the primary key.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "code_" }, corpNo = true)
@Table(name = "p_net_info", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_code", columnList = "corp_no_,code_", unique = true),
        @Index(name = "UK_Corp_ShortName", columnList = "corp_no_,short_name_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("平台所对接网货公司")
public class NetInfoEntity extends CustomEntity {
    // UID_ is generated on insert and is not part of the entity key.
    @Id
    @GeneratedValue
    @Column(name = "主键", nullable = false, length = 19)
    private Long UID_;
    // corp_no_ is part of both unique keys and of the entity key.
    @Column(name = "公司别", nullable = false, length = 10)
    private String corp_no_;
    // code_ is limited to 10 characters and may not be null.
    @Column(name = "网货公司代码", nullable = false, length = 10)
    private String code_;
    @Column(name = "第三方平台全称", nullable = false, length = 30)
    private String name_;
    // short_name_ is the second lookup key, used by the nested class.
    @Column(name = "第三方平台简称", nullable = false, length = 30)
    private String short_name_;
    @Column(name = "网货公司信用代码", length = 30)
    private String credit_code_;
    @Column(name = "网货公司访问地址", length = 200)
    private String net_url_;
    @Column(name = "联系人", length = 30)
    private String contact_;
    @Column(name = "手机号码", length = 30)
    private String mobile_;
    @Column(name = "网货公司企业地址信息", length = 200)
    private String address_;
    @Column(name = "备注", length = 100)
    private String remark_;
    // Stored as a UsedEnum value and may not be null.
    @Column(name = "使用状态", nullable = false)
    private UsedEnum used_;
    // The four audit fields below are not null and are set by the hooks, not by callers.
    @Column(name = "建档人员", nullable = false, length = 10)
    private String create_user_;
    @Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;
    @Column(name = "更新人员", nullable = false, length = 10)
    private String update_user_;
    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;

    // On insert both the create and update pairs get the same user and a fresh Datetime; super
    // runs first.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        create_user_ = handle.getUserCode();
        create_time_ = new Datetime();
        update_user_ = handle.getUserCode();
        update_time_ = new Datetime();
    }

    // An update refreshes only the update pair, so the creator and creation time stay as inserted.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        update_user_ = handle.getUserCode();
        update_time_ = new Datetime();
    }

    // Plain accessors with no checks or conversion.
    public Long getUID_() { return UID_; }
    public void setUID_(Long UID_) { this.UID_ = UID_; }
    public String getCorp_no_() { return corp_no_; }
    public void setCorp_no_(String corp_no_) { this.corp_no_ = corp_no_; }
    public String getCode_() { return code_; }
    public void setCode_(String code_) { this.code_ = code_; }
    public String getName_() { return name_; }
    public void setName_(String name_) { this.name_ = name_; }
    public String getShort_name_() { return short_name_; }
    public void setShort_name_(String short_name_) { this.short_name_ = short_name_; }
    public String getCredit_code_() { return credit_code_; }
    public void setCredit_code_(String credit_code_) { this.credit_code_ = credit_code_; }
    public String getNet_url_() { return net_url_; }
    public void setNet_url_(String net_url_) { this.net_url_ = net_url_; }
    public String getContact_() { return contact_; }
    public void setContact_(String contact_) { this.contact_ = contact_; }
    public String getMobile_() { return mobile_; }
    public void setMobile_(String mobile_) { this.mobile_ = mobile_; }
    public String getAddress_() { return address_; }
    public void setAddress_(String address_) { this.address_ = address_; }
    public String getRemark_() { return remark_; }
    public void setRemark_(String remark_) { this.remark_ = remark_; }
    public UsedEnum getUsed_() { return used_; }
    public void setUsed_(UsedEnum used_) { this.used_ = used_; }
    public String getCreate_user_() { return create_user_; }
    public void setCreate_user_(String create_user_) { this.create_user_ = create_user_; }
    public Datetime getCreate_time_() { return create_time_; }
    public void setCreate_time_(Datetime create_time_) { this.create_time_ = create_time_; }
    public String getUpdate_user_() { return update_user_; }
    public void setUpdate_user_(String update_user_) { this.update_user_ = update_user_; }
    public Datetime getUpdate_time_() { return update_time_; }
    public void setUpdate_time_(Datetime update_time_) { this.update_time_ = update_time_; }

    // The same table looked up by its short name.
    @Entity
    @EntityKey(fields = { "corp_no_", "short_name_" }, corpNo = true)
    @Table(name = "p_net_info")
    @SqlServer(type = SqlServerType.Mysql)
    public static class UK_Corp_ShortName extends NetInfoEntity {
    }
}
