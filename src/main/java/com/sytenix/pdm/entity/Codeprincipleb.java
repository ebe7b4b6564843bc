/*
 * Maps one line of the codeprincipleb table, an ordered part of a coding principle identified by
 * company, category code and sequence number It_. Each line has a Type_ code from 0 to 4, a
 * length, and flags for whether it joins the part code, the description name or the spec name. It
 * also holds two ordering numbers. The insert hook forces the company from the session and fills
 * ordering defaults. The update hook adds nothing beyond the base class.
 */
package com.sytenix.pdm.entity;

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
 * Keyed by CorpNo_, Code_ and It_, so one category code holds many sequenced lines. IX_SpecCode_
 * indexes lines by company and spec code.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Code_", "It_" }, corpNo = true)
@Table(name = Codeprincipleb.TABLE, //
        indexes = { //
                @Index(name = "PRIMARY", columnList = "UID_", unique = true), //
                @Index(name = "IX_CorpNo_", columnList = "CorpNo_,Code_"), //
                @Index(name = "IX_SpecCode_", columnList = "CorpNo_,SpecCode_"), //
        })
@SqlServer(type = SqlServerType.Mysql)
@Description("编码原则设置-表身")
public class Codeprincipleb extends CustomEntity {
    // Shared with the @Table annotation so the table name is written in one place.
    public static final String TABLE = "codeprincipleb";

    /*
     * 0.规格、1.类别、2.分隔符、3.流水号、4.特殊规格
     */
    public enum PrincipleType {
        /**
         * Constant order matters because each ordinal equals the Type_ code; for example, 分隔符 has
         * ordinal 2 and 流水号 has ordinal 3.
         */
        规格, 类别, 分隔符, 流水号, 特殊规格
    }

    @Id
    @GeneratedValue
    @Column(name = "主键UID", nullable = false, length = 19)
    private Long UID_;
    @Column(name = "公司别", nullable = false, length = 10)
    private String CorpNo_;
    @Column(name = "类别代码", nullable = false, length = 10)
    private String Code_;
    @Column(name = "序", nullable = false, length = 11)
    private Integer It_;
    @Column(name = "类型(0.规格1.类别2.分隔符3.流水号4.特殊规格)", nullable = false, length = 11)
    private Integer Type_;
    @Column(name = "规格类码", length = 10)
    private String SpecCode_;
    @Column(name = "规格名称", length = 50)
    private String SpecName_;
    @Column(name = "长度", nullable = false, length = 11)
    private Integer Size_;
    @Column(name = "生成物料码", nullable = false, length = 1)
    private Boolean IsPartCode_;
    @Column(name = "纳入品名栏", nullable = false, length = 1)
    private Boolean IsDescName_;
    @Column(name = "纳入规格栏", nullable = false, length = 1)
    private Boolean IsSpecName_;
    // Replaced by 99 on insert when it is null or 0.
    @Column(name = "规格次序", nullable = false, length = 11)
    private Integer SpecNameIt_;
    // Defaults to 0 on insert when null; unlike SpecNameIt_, an explicit 0 is kept.
    @Column(name = "品名规格排序", nullable = false, length = 11)
    private Integer DescSpecIt_;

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

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer it_) {
        It_ = it_;
    }

    /**
     * @return 0.规格 1.类别 2.分隔符 3.流水号 4.特殊规格
     */
    public Integer getType_() {
        return Type_;
    }

    public void setType_(Integer type_) {
        Type_ = type_;
    }

    public String getSpecCode_() {
        return SpecCode_;
    }

    public void setSpecCode_(String specCode_) {
        SpecCode_ = specCode_;
    }

    public String getSpecName_() {
        return SpecName_;
    }

    // This Boolean overload writes IsSpecName_, while the String overload below sets SpecName_. A
    // bare null argument is ambiguous between the two and will not compile, so cast it to pick
    // one.
    public void setSpecName_(Boolean specName_) {
        IsSpecName_ = specName_;
    }

    public Integer getSpecNameIt_() {
        return SpecNameIt_;
    }

    public void setSpecNameIt_(Integer specNameIt_) {
        SpecNameIt_ = specNameIt_;
    }

    public void setSpecName_(String specName_) {
        SpecName_ = specName_;
    }

    public Integer getSize_() {
        return Size_;
    }

    public void setSize_(Integer size_) {
        Size_ = size_;
    }

    public Boolean getPartCode_() {
        return IsPartCode_;
    }

    public void setPartCode_(Boolean partCode_) {
        IsPartCode_ = partCode_;
    }

    public Boolean getDescName_() {
        return IsDescName_;
    }

    public void setDescName_(Boolean descName_) {
        IsDescName_ = descName_;
    }

    public Integer getDescSpecIt_() {
        return DescSpecIt_;
    }

    public void setDescSpecIt_(Integer descSpecIt_) {
        DescSpecIt_ = descSpecIt_;
    }

    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        // CorpNo_ is always overwritten with the session company, even when the caller set another
        // value.
        this.setCorpNo_(handle.getCorpNo());
        // The null test runs first, so the comparison with 0 never unboxes a null Integer.
        if (SpecNameIt_ == null || SpecNameIt_ == 0) {
            this.setSpecNameIt_(99);
        }
        if (DescSpecIt_ == null) {
            this.setDescSpecIt_(0);
        }
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);

    }

}
