/*
 * Maps table BatchNumber, with one row per company and TBNo_. Each row records PartCode_,
 * ProduceDate_ and an integer Num_. It uses CamelCase column names and AppUser_/AppDate_ for the
 * creation audit, which the hooks fill the same way as the other entities. A non-unique index on
 * CorpNo_ and PartCode_ supports lookups of all rows for one part.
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
 * TBNo_ alone is unique within a company, so one number cannot appear for two parts.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Table(name = "BatchNumber", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_tbno", columnList = "CorpNo_,TBNo_", unique = true),
        @Index(name = "IX_PartCode_", columnList = "CorpNo_,PartCode_") })
@SqlServer(type = SqlServerType.Mysql)
@Description("商品生产批号")
public class BatchnumberEntity extends CustomEntity {
    // Generated surrogate key. Rows are found through CorpNo_ and TBNo_.
    @Id
    @GeneratedValue
    @Column(name = "主键", nullable = false, length = 19)
    private Long UID_;
    @Column(name = "公司别", nullable = false, length = 10)
    private String CorpNo_;
    @Column(name = "商品编号", nullable = false, length = 18)
    private String PartCode_;
    // Up to 30 characters, wider than the 20 used for tb_no_ in the change bill entities.
    @Column(name = "生产批号", nullable = false, length = 30)
    private String TBNo_;
    // A datetime column, so a time of day is kept along with the date.
    @Column(name = "生产日期", nullable = false, columnDefinition = "datetime")
    private Datetime ProduceDate_;
    // An Integer, so fractional quantities cannot be stored.
    @Column(name = "生产数量", nullable = false, length = 11)
    private Integer Num_;
    @Column(name = "建档人员", nullable = false, length = 10)
    private String AppUser_;
    @Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
    private Datetime AppDate_;
    @Column(name = "更新人员", nullable = false, length = 10)
    private String UpdateUser_;
    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime UpdateDate_;

    // After the base hook, AppUser_/AppDate_ and UpdateUser_/UpdateDate_ all get the current user
    // and time, so every non-null audit column is filled on insert.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        AppUser_ = handle.getUserCode();
        AppDate_ = new Datetime();
        UpdateUser_ = handle.getUserCode();
        UpdateDate_ = new Datetime();
    }

    // Only UpdateUser_ and UpdateDate_ change on update. AppUser_ and AppDate_ keep their insert
    // values.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        UpdateUser_ = handle.getUserCode();
        UpdateDate_ = new Datetime();
    }

    // Plain accessors. Audit values set through the setters are replaced whenever the hooks run.
    public Long getUID_() { return UID_; }
    public void setUID_(Long UID_) { this.UID_ = UID_; }
    public String getCorpNo_() { return CorpNo_; }
    public void setCorpNo_(String CorpNo_) { this.CorpNo_ = CorpNo_; }
    public String getPartCode_() { return PartCode_; }
    public void setPartCode_(String PartCode_) { this.PartCode_ = PartCode_; }
    public String getTBNo_() { return TBNo_; }
    public void setTBNo_(String TBNo_) { this.TBNo_ = TBNo_; }
    public Datetime getProduceDate_() { return ProduceDate_; }
    public void setProduceDate_(Datetime ProduceDate_) { this.ProduceDate_ = ProduceDate_; }
    public Integer getNum_() { return Num_; }
    public void setNum_(Integer Num_) { this.Num_ = Num_; }
    public String getAppUser_() { return AppUser_; }
    public void setAppUser_(String AppUser_) { this.AppUser_ = AppUser_; }
    public Datetime getAppDate_() { return AppDate_; }
    public void setAppDate_(Datetime AppDate_) { this.AppDate_ = AppDate_; }
    public String getUpdateUser_() { return UpdateUser_; }
    public void setUpdateUser_(String UpdateUser_) { this.UpdateUser_ = UpdateUser_; }
    public Datetime getUpdateDate_() { return UpdateDate_; }
    public void setUpdateDate_(Datetime UpdateDate_) { this.UpdateDate_ = UpdateDate_; }
}
