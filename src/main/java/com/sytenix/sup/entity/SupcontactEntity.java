/*
 * Maps one row of the MySQL table supcontact, a contact entry for a supplier. Each entry is
 * numbered by It_ within its company and supplier code. The caller fills in the key and contact
 * fields. The insert and update hooks stamp the audit columns from the handle's user code and the
 * current time, so those columns are never left to the caller once a hook has run.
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
 * The EntityKey fields CorpNo_, SupCode_ and It_, with corpNo = true, match the unique index
 * uk_supcode_it, so two contacts of the same supplier in one company need different It_ values.
 * UID_ is a generated key with its own unique index.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "SupCode_", "It_" }, corpNo = true)
@Table(name = "supcontact", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_supcode_it", columnList = "CorpNo_,SupCode_,It_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("供应商联系人")
public class SupcontactEntity extends CustomEntity {
    // The length of 19 covers the 19 digits of the largest long.
    @Id
    @GeneratedValue
    @Column(name = "主键", nullable = false, length = 19)
    private Long UID_;
    @Column(name = "公司别", nullable = false, length = 10)
    private String CorpNo_;
    @Column(name = "供应商代码", nullable = false, length = 10)
    private String SupCode_;
    // It_ numbers the contacts within one supplier and is part of the key, so it must be set
    // before the row is saved.
    @Column(name = "序", nullable = false, length = 11)
    private Integer It_;
    // The contact fields from Contact_ to Remark_ may be null, and only their lengths are bounded.
    @Column(name = "联系人", length = 30)
    private String Contact_;
    @Column(name = "邮箱", length = 50)
    private String Email_;
    @Column(name = "QQ", length = 20)
    private String QQ_;
    @Column(name = "手机号码", length = 30)
    private String Mobile_;
    @Column(name = "备注", length = 100)
    private String Remark_;
    // AppUser_ and AppDate_ are the creation pair, and UpdateUser_ and UpdateDate_ are the update
    // pair. All four are non-null and are filled by the hooks below.
    @Column(name = "建档人员", nullable = false, length = 10)
    private String AppUser_;
    @Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
    private Datetime AppDate_;
    @Column(name = "更新人员", nullable = false, length = 10)
    private String UpdateUser_;
    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime UpdateDate_;

    // The super hook runs first, and then both audit pairs get the handle's user code. Each time
    // comes from its own new Datetime().
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        AppUser_ = handle.getUserCode();
        AppDate_ = new Datetime();
        UpdateUser_ = handle.getUserCode();
        UpdateDate_ = new Datetime();
    }

    // Only UpdateUser_ and UpdateDate_ are rewritten, so AppUser_ and AppDate_ keep their insert
    // values.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        UpdateUser_ = handle.getUserCode();
        UpdateDate_ = new Datetime();
    }

    // These are plain accessors. Audit fields set through them are replaced when a hook runs.
    public Long getUID_() { return UID_; }
    public void setUID_(Long UID_) { this.UID_ = UID_; }
    public String getCorpNo_() { return CorpNo_; }
    public void setCorpNo_(String CorpNo_) { this.CorpNo_ = CorpNo_; }
    public String getSupCode_() { return SupCode_; }
    public void setSupCode_(String SupCode_) { this.SupCode_ = SupCode_; }
    public Integer getIt_() { return It_; }
    public void setIt_(Integer It_) { this.It_ = It_; }
    public String getContact_() { return Contact_; }
    public void setContact_(String Contact_) { this.Contact_ = Contact_; }
    public String getEmail_() { return Email_; }
    public void setEmail_(String Email_) { this.Email_ = Email_; }
    public String getQQ_() { return QQ_; }
    public void setQQ_(String QQ_) { this.QQ_ = QQ_; }
    public String getMobile_() { return Mobile_; }
    public void setMobile_(String Mobile_) { this.Mobile_ = Mobile_; }
    public String getRemark_() { return Remark_; }
    public void setRemark_(String Remark_) { this.Remark_ = Remark_; }
    public String getAppUser_() { return AppUser_; }
    public void setAppUser_(String AppUser_) { this.AppUser_ = AppUser_; }
    public Datetime getAppDate_() { return AppDate_; }
    public void setAppDate_(Datetime AppDate_) { this.AppDate_ = AppDate_; }
    public String getUpdateUser_() { return UpdateUser_; }
    public void setUpdateUser_(String UpdateUser_) { this.UpdateUser_ = UpdateUser_; }
    public Datetime getUpdateDate_() { return UpdateDate_; }
    public void setUpdateDate_(Datetime UpdateDate_) { this.UpdateDate_ = UpdateDate_; }
}
