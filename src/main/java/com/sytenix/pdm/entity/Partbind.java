/*
 * Maps the partbind table, which records that a main part code is bound to another part code
 * within a corporation, with creator and creation time. It is a plain holder of getters and
 * setters with no insert hook, so CorpNo_, AppUser_ and AppDate_ must be filled by the caller.
 */
package com.sytenix.pdm.entity;

import cn.cerc.db.core.Datetime;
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
 * Uniqueness covers the ordered triple CorpNo_, MainCode_, BindCode_. Binding B to A twice is
 * rejected, but rows (A, B) and (B, A) are distinct and both allowed, so a two-way link takes two
 * rows.
 */
@Component
@Entity
@Table(name = "partbind", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_Code_", columnList = "CorpNo_,MainCode_,BindCode_", unique = true)
})
@SqlServer(type = SqlServerType.Mysql)
@Description("相关商品设置表")
public class Partbind extends CustomEntity {

    // The key is a Long of length 19, unlike the Integer keys of the other entities here, and this
    // table has no UpdateKey_ column.
    @Id

    @GeneratedValue
    @Column(name = "主键", length = 19, nullable = false)
    private Long UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String CorpNo_;

    @Column(name = "主商品料号", length = 18, nullable = false)
    private String MainCode_;

    @Column(name = "绑定料号", length = 18, nullable = false)
    private String BindCode_;

    @Column(name = "建档人员", length = 10, nullable = false)
    private String AppUser_;

    @Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
    private Datetime AppDate_;

    public Long getUID_() {
        return UID_;
    }

    public void setUID_(Long uID_) {
        UID_ = uID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public String getMainCode_() {
        return MainCode_;
    }

    public void setMainCode_(String mainCode_) {
        MainCode_ = mainCode_;
    }

    public String getBindCode_() {
        return BindCode_;
    }

    public void setBindCode_(String bindCode_) {
        BindCode_ = bindCode_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String appUser_) {
        AppUser_ = appUser_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime appDate_) {
        AppDate_ = appDate_;
    }

}
