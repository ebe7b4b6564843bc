/*
 * Maps t_collector_detail, which holds scan-collection details. Each row is one object code within
 * one project of one company, with a description, quantity, last scan time and remark. The entity
 * key and the unique index both cover corp_no_, proj_code_ and code_. The insert and update hooks
 * fill the company, audit and version fields from the handle, so callers do not set them.
 */
package com.sytenix.pur.entity;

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
 * 采集明细表
 */
@Component
@EntityKey(fields = { "corp_no_", "proj_code_", "code_" }, corpNo = true)
@Entity
@Table(name = CollectorDetailEntity.TABLE, indexes = { @Index(columnList = "UID_", name = "PRIMARY", unique = true),
        @Index(columnList = "corp_no_,proj_code_,code_", name = "uk_corp_proj_code", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("采集明细表")
public class CollectorDetailEntity extends CustomEntity {
    // The @Table annotation uses this constant, so other code can refer to the table name without
    // repeating the literal.
    public static final String TABLE = "t_collector_detail";

    @Id
    @GeneratedValue
    @Column(name = "主键ID", nullable = false, length = 11)
    private Integer UID_;

    @Column(name = "公司别", nullable = false, length = 10)
    private String corp_no_;

    @Column(name = "项目代码", nullable = false, length = 20)
    private String proj_code_;

    // code_ is nullable even though it is part of the unique key. MySQL unique indexes treat NULLs
    // as distinct, so several rows in one project with a null code_ do not collide.
    @Column(name = "对象代码(商品条码、菜品编号、身份证...)", length = 18)
    private String code_;

    @Column(name = "描述(名字、品名规格、单价...)", length = 100)
    private String desc_;

    // Precision 18 with scale 4 allows up to 14 integer digits and 4 decimals.
    @Column(name = "商品数量", nullable = false, precision = 18, scale = 4)
    private Double num_;

    // This is the only nullable timestamp. Neither hook sets it, so the caller must update it on
    // each scan.
    @Column(name = "最后扫码时间", nullable = true, columnDefinition = "datetime")
    private Datetime last_scan_time_;

    @Column(name = "备注", nullable = true, length = 100)
    private String remark_;

    @Column(name = "更新人", nullable = false, length = 10)
    private String update_user_;

    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;

    @Column(name = "创建人", nullable = false, length = 10)
    private String create_user_;

    @Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;

    // Set to 1 on insert. The update hook does not change it.
    @Column(name = "版本号", nullable = false, length = 11)
    private Integer version_;

    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        this.setCreate_time_(new Datetime());
        this.setUpdate_time_(new Datetime());
        this.setCorp_no_(handle.getCorpNo());
        this.setCreate_user_(handle.getUserCode());
        this.setUpdate_user_(handle.getUserCode());
        this.setVersion_(1);
    }

    @Override
    public void onUpdatePost(IHandle iHandle) {
        super.onUpdatePost(iHandle);
        this.setUpdate_time_(new Datetime());
        this.setCorp_no_(iHandle.getCorpNo());
        this.setUpdate_user_(iHandle.getUserCode());
    }

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        UID_ = uID_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getProj_code_() {
        return proj_code_;
    }

    public void setProj_code_(String proj_code_) {
        this.proj_code_ = proj_code_;
    }

    public String getCode_() {
        return code_;
    }

    public void setCode_(String code_) {
        this.code_ = code_;
    }

    public String getDesc_() {
        return desc_;
    }

    public void setDesc_(String desc_) {
        this.desc_ = desc_;
    }

    public Double getNum_() {
        return num_;
    }

    public void setNum_(Double num_) {
        this.num_ = num_;
    }

    public Datetime getLast_scan_time_() {
        return last_scan_time_;
    }

    public void setLast_scan_time_(Datetime last_scan_time_) {
        this.last_scan_time_ = last_scan_time_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }

    public void setUpdate_user_(String update_user_) {
        this.update_user_ = update_user_;
    }

    public Datetime getUpdate_time_() {
        return update_time_;
    }

    public void setUpdate_time_(Datetime update_time_) {
        this.update_time_ = update_time_;
    }

    public String getCreate_user_() {
        return create_user_;
    }

    public void setCreate_user_(String create_user_) {
        this.create_user_ = create_user_;
    }

    public Datetime getCreate_time_() {
        return create_time_;
    }

    public void setCreate_time_(Datetime create_time_) {
        this.create_time_ = create_time_;
    }

    public Integer getVersion_() {
        return version_;
    }

    public void setVersion_(Integer version_) {
        this.version_ = version_;
    }
}
