/*
 * Maps one row of the codeclass table, a major code category for one company, and records who
 * created and last changed it through the insert and update hooks. Besides plain columns it keeps
 * ClassifyLastNo_, a JSON record set in which each row pairs a specCode with its lastNo.
 * setTextClassifyLastNo_ splits a full part code into those two pieces using FlowLen_ and stores
 * them. getTextClassifyLastNo_ reads the stored number back for one specCode, giving 0 when none
 * is recorded.
 */
package com.sytenix.pdm.entity;

import cn.cerc.db.core.CacheLevelEnum;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Describe;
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
 * Rows are keyed by CorpNo_ plus Code_, which matches the unique IX_Code_ index. The key is
 * flagged as company-scoped and cached at the Redis level.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true, cache = CacheLevelEnum.Redis)
@Table(name = "codeclass", //
        indexes = {
                @Index(name = "PRIMARY", columnList = "UID_", unique = true), //
                @Index(name = "IX_Code_", columnList = "CorpNo_,Code_", unique = true), //
                @Index(name = "IX_Name_", columnList = "CorpNo_,Name_") //
        })
@SqlServer(type = SqlServerType.Mysql)
@Description("编码大类维护表")
public class CodeclassEntity extends CustomEntity {

    @Id
    @GeneratedValue
    @Column(name = "主键", nullable = false, length = 19)
    private Long UID_;
    @Column(name = "公司别", nullable = false, length = 10)
    private String CorpNo_;
    @Column(name = "大类代码", nullable = false, length = 10)
    private String Code_;
    @Column(name = "大类名称", nullable = false, length = 50)
    private String Name_;
    @Column(name = "最大长度", length = 11)
    @Describe(def = "12")
    private Integer MaxLength_;
    // FlowLen_ defaults to 3 through @Describe. It sets how many trailing characters of a part
    // code setTextClassifyLastNo_ treats as the serial number.
    @Column(name = "流水号长度", length = 11)
    @Describe(def = "3")
    private Integer FlowLen_;
    @Column(name = "尾号", length = 11)
    @Deprecated
    @Describe(def = "0")
    private Integer LastNo_;
    // Holds JSON text for a record set whose rows carry specCode and lastNo. The two text methods
    // below parse and rewrite it as a whole.
    @Column(name = "分类流水号")
    private String ClassifyLastNo_;
    @Column(name = "确认否", nullable = false, length = 1)
    private Boolean Final_;

    // 操作档更新
    @Column(name = "更新人员", nullable = false, length = 10)
    private String UpdateUser_;
    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime UpdateDate_;
    // 操作档建立
    @Column(name = "建档人员", nullable = false, length = 10)
    private String AppUser_;
    @Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
    private Datetime AppDate_;

    // Stamps both creator and last updater with the handle's user code and the current time, so a
    // new row starts with the same user in both. CorpNo_ is not filled here.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        this.setAppUser_(handle.getUserCode());
        this.setAppDate_(new Datetime());
        this.setUpdateUser_(handle.getUserCode());
        this.setUpdateDate_(new Datetime());
    }

    // Refreshes only the update pair, so AppUser_ and AppDate_ keep their insert values.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        this.setUpdateUser_(handle.getUserCode());
        this.setUpdateDate_(new Datetime());
    }

    public Long getUID_() {
        return UID_;
    }

    public void setUID_(Long UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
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

    public Integer getMaxLength_() {
        return MaxLength_;
    }

    public void setMaxLength_(Integer maxLength_) {
        this.MaxLength_ = maxLength_;
    }

    public Integer getFlowLen_() {
        return FlowLen_;
    }

    public void setFlowLen_(Integer flowLen_) {
        FlowLen_ = flowLen_;
    }

    @Deprecated
    public Integer getLastNo_() {
        return LastNo_;
    }

    @Deprecated
    public void setLastNo_(Integer lastNo_) {
        LastNo_ = lastNo_;
    }

    public String getClassifyLastNo_() {
        return ClassifyLastNo_;
    }

    public void setClassifyLastNo_(String classifyLastNo_) {
        ClassifyLastNo_ = classifyLastNo_;
    }

    /*
     * 获取分类流水号，按传入的规格编码在分类流水号记录中查找，找不到则返回 0
     */
    public Integer getTextClassifyLastNo_(String specCode) {
        // Parses ClassifyLastNo_ into a fresh DataSet on each call. An empty record set and a
        // missing specCode both give 0; otherwise lastNo is read through getInt.
        DataSet ds = new DataSet();
        ds.setJson(ClassifyLastNo_);
        if (ds.eof())
            return 0;
        else {
            if (ds.locate("specCode", specCode))
                return ds.getInt("lastNo");
            else
                return 0;
        }
    }

    /*
     * 设置分类流水号，传入物料编码，按流水号长度拆分出规格编码与流水号
     */
    public void setTextClassifyLastNo_(String partCode) {
        // 这里要按流水号长度拆分出规格及对应的流水号
        String lastNo = partCode.substring(partCode.length() - getFlowLen_());
        // Example: partCode "AB12005" with FlowLen_ 3 gives lastNo "005" and specCode "AB12".
        // FlowLen_ must be non-null and no longer than partCode, or unboxing or substring throws.
        String specCode = partCode.substring(0, partCode.length() - getFlowLen_());
        DataSet ds = new DataSet();
        ds.setJson(ClassifyLastNo_);
        // An empty record set first gets a row holding only specCode. The locate below then finds
        // it and fills in lastNo instead of taking the append branch.
        if (ds.eof()) {
            ds.append().setValue("specCode", specCode);
        }
        // An existing specCode has its lastNo overwritten, keeping one row per specCode. A new
        // specCode gets its own appended row.
        if (ds.locate("specCode", specCode)) {
            ds.setValue("lastNo", lastNo);
        } else {
            ds.append().setValue("specCode", specCode);
            ds.setValue("lastNo", lastNo);
        }
        // Serializes the whole set back, replacing the previous JSON text.
        ClassifyLastNo_ = ds.json();
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean final_) {
        Final_ = final_;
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

}
