/*
 * Maps the PartClass table of product classes, each identified by an industry plus a class code of
 * at most three characters, with a name, optional logo, sort value and audit fields. Only getters
 * and setters are present. @Describe supplies defaults for It_ and Industry_, while no hook here
 * fills the other non-nullable fields, UpdateKey_ included.
 */
package com.sytenix.pdm.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Describe;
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
 * The unique index on Industry_ and Code_ holds no CorpNo_, and the class has no corporation
 * field, so class codes are not split by corporation. For example, code 001 may exist once under
 * each industry but never twice under one.
 */
@Component
@Entity
@Table(name = "PartClass", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "Industry_", columnList = "Industry_,Code_", unique = true)
})
@SqlServer(type = SqlServerType.Mysql)
@Description("产品大类维护")
public class Partclass extends CustomEntity {

    @Id

    @GeneratedValue
    @Column(name = "主键", length = 10, nullable = false)
    private Integer UID_;

    // It_ is nullable but defaults to 0 through @Describe, so rows left unset share the value 0
    // when ordered by this column.
    @Column(name = "用于排序", length = 10, nullable = true)
    @Describe(def = "0")
    private Integer It_;

    // Industry_ is part of the unique key, and its default puts every row created without an
    // industry under one fixed value, where their Code_ values must not collide.
    @Column(name = "行业", length = 10, nullable = false)
    @Describe(def = "渔具用品")
    private String Industry_;

    @Column(name = "大类代码", length = 3, nullable = false)
    private String Code_;

    @Column(name = "大类名称", length = 30, nullable = false)
    private String Name_;

    // The logo reference is the only optional text column and may hold up to 255 characters.
    @Column(name = "大类Logo", length = 255, nullable = true)
    private String Class1Logo_;

    @Column(name = "建档人员", length = 10, nullable = false)
    private String UpdateUser_;

    @Column(name = "更新日期", nullable = false, columnDefinition = "datetime")
    private Datetime UpdateDate_;

    @Column(name = "建档人员", length = 10, nullable = false)
    private String AppUser_;

    @Column(name = "建档日期", nullable = false, columnDefinition = "datetime")
    private Datetime AppDate_;

    @Column(name = "更新标识", length = 38, nullable = false)
    private String UpdateKey_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        UID_ = uID_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer it_) {
        It_ = it_;
    }

    public String getIndustry_() {
        return Industry_;
    }

    public void setIndustry_(String industry_) {
        Industry_ = industry_;
    }

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String code_) {
        Code_ = code_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String name_) {
        Name_ = name_;
    }

    public String getClass1Logo_() {
        return Class1Logo_;
    }

    public void setClass1Logo_(String class1Logo_) {
        Class1Logo_ = class1Logo_;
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
