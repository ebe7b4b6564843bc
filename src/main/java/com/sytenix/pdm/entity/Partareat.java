/*
 * Maps the partareat table, a per-corporation list of area codes, each with a sequence number, an
 * optional managing corporation and remark, and update and creation audit fields. The class only
 * holds values through getters and setters. Unlike PartareadEntity it overrides no insert hook, so
 * every non-nullable audit field, UpdateKey_ included, must be set by the code that saves it.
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
 * The unique index on CorpNo_ and Code_ lets each area code appear once per corporation, while the
 * same code may repeat in other corporations. The description text matches PartareadEntity's,
 * whose AreaCode_ also has length 30.
 */
@Component
@Entity
@Table(name = "partareat", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "CorpNo_", columnList = "CorpNo_,Code_", unique = true)
})
@SqlServer(type = SqlServerType.Mysql)
@Description("专卖商品区域列表")
public class Partareat extends CustomEntity {

    @Id

    @GeneratedValue
    @Column(name = "主键", length = 10, nullable = false)
    private Integer UID_;

    @Column(name = "企业编号", length = 10, nullable = false)
    private String CorpNo_;

    // It_ is non-nullable with no default, so a value must be supplied; nothing here keeps it
    // unique or ordered within a corporation.
    @Column(name = "序号", length = 11, nullable = false)
    private Integer It_;

    @Column(name = "专卖区域", length = 30, nullable = false)
    private String Code_;

    // ManageCorpNo_ and Remark_ are the only nullable columns, so a row with neither is still
    // complete.
    @Column(name = "专卖管理单位", length = 10, nullable = true)
    private String ManageCorpNo_;

    @Column(name = "备注", length = 50, nullable = true)
    private String Remark_;

    // An update pair and a creation pair are kept separately and set independently, so writing
    // UpdateUser_ and UpdateDate_ on an edit leaves AppUser_ and AppDate_ unchanged.
    @Column(name = "更新人员", length = 10, nullable = false)
    private String UpdateUser_;

    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime UpdateDate_;

    @Column(name = "建档人员", length = 10, nullable = false)
    private String AppUser_;

    @Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
    private Datetime AppDate_;

    @Column(name = "更新ID", length = 38, nullable = false)
    private String UpdateKey_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        UID_ = uID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer it_) {
        It_ = it_;
    }

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String code_) {
        Code_ = code_;
    }

    public String getManageCorpNo_() {
        return ManageCorpNo_;
    }

    public void setManageCorpNo_(String manageCorpNo_) {
        ManageCorpNo_ = manageCorpNo_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }

    public String getUpdateUser_() {
        return UpdateUser_;
    }

    public void setUpdateUser_(String updateUser_) {
        UpdateUser_ = updateUser_;
    }

    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    public void setUpdateDate_(Datetime updateDate_) {
        UpdateDate_ = updateDate_;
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

    public String getUpdateKey_() {
        return UpdateKey_;
    }

    public void setUpdateKey_(String updateKey_) {
        UpdateKey_ = updateKey_;
    }

}
