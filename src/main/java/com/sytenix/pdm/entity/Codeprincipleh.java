/*
 * Maps one row of the codeprincipleh table, the header of a coding principle keyed by company and
 * category code under a major class code and a parent code. It holds the rule text, default brand,
 * classes, units and part source, along with code and serial lengths, two serial counters, a
 * level, and status, system and lock flags. Several columns carry @History, with Code_ marked as
 * master. The insert hook fills the company, the audit stamps, and defaults for the parent,
 * status, counters, level and flags. The update hook refreshes only the update stamp.
 */
package com.sytenix.pdm.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Describe;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.History;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.db.core.Utils;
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

import site.diteng.common.pdm.entity.PartinfoEntity;

/**
 * Rows are unique per CorpNo_ and Code_ through IX_Code_. IX_ClassCode_ and IX_Name_ index rows by
 * major class and by name within a company.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = Codeprincipleh.TABLE, //
        indexes = { //
                @Index(name = "PRIMARY", columnList = "UID_", unique = true), //
                @Index(name = "IX_Code_", columnList = "CorpNo_,Code_", unique = true), //
                @Index(name = "IX_Name_", columnList = "CorpNo_,Name_"), //
                @Index(name = "IX_ClassCode_", columnList = "CorpNo_,ClassCode_"), //
        })
@SqlServer(type = SqlServerType.Mysql)
@Description("编码原则设置-表头")
public class Codeprincipleh extends CustomEntity {
    // Shared with the @Table annotation so the table name is written in one place.
    public static final String TABLE = "codeprincipleh";

    @Id
    @GeneratedValue
    @Column(name = "主键UID", nullable = false, length = 19)
    private Long UID_;
    @Column(name = "公司别", nullable = false, length = 10)
    private String CorpNo_;
    @Column(name = "大类代码", nullable = false, length = 10)
    private String ClassCode_;
    @Column(name = "父级代码", nullable = false, length = 10)
    private String Parent_;
    // Code_ is the only @History column with master = true; the other marked columns omit it.
    @Column(name = "类别代码", nullable = false, length = 10)
    @History(master = true)
    private String Code_;
    @Column(name = "自定义编码", length = 10)
    @History
    private String CustomCode_;
    @Column(name = "类别名称", length = 30)
    private String Name_;
    @Column(name = "编码规则", nullable = false, length = 30)
    private String Rule_;
    @Column(name = "物料编码组成描述", length = 200)
    private String CodeDesc_;
    @Column(name = "仓别", length = 10)
    private String CWCode_;
    @Column(name = "品牌", nullable = false, length = 30)
    private String Brand_;
    @Column(name = "大类", nullable = false, length = 30)
    private String Class1_;
    @Column(name = "中类", length = 30)
    private String Class2_;
    @Column(name = "系列", length = 30)
    private String Class3_;
    @Column(name = "单位", length = 4)
    private String Unit_;
    @Column(name = "包装单位(副单位)", length = 4)
    private String Unit1_;
    // Stored with precision 18 and scale 4, so at most four decimal places are kept.
    @Column(name = "单位包装量(换算率)", precision = 18, scale = 4)
    private Double Rate1_;
    @Column(name = "商品来源", length = 11)
    @Describe(def = "0")
    private PartinfoEntity.PartSourceEnum PartSource_;
    // CodeLen_ and FlowLen_ are non-null columns that the insert hook does not default. Unlike
    // FlowNo_ and the other counters below, they are left for the caller to set.
    @Column(name = "编码长度", nullable = false, length = 11)
    private Integer CodeLen_;
    @Column(name = "状态", nullable = false, length = 11)
    @History
    private UsedEnum Used_;
    @Column(name = "系统内置", nullable = false, length = 1)
    @History
    private Boolean System_;
    @Column(name = "流水号长度", nullable = false, length = 11)
    private Integer FlowLen_;
    // FlowNo_ and LongFlowNo_ both start at 0 on insert when unset.
    @Column(name = "流水号", nullable = false, length = 11)
    private Integer FlowNo_;
    @Column(name = "长码流水号", nullable = false, length = 11)
    private Integer LongFlowNo_;
    @Column(name = "层级", nullable = false, length = 11)
    private Integer Level_;
    @Column(name = "锁定", nullable = false, length = 1)
    @History
    private Boolean Lock_;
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

    public String getClassCode_() {
        return ClassCode_;
    }

    public void setClassCode_(String classCode_) {
        ClassCode_ = classCode_;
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

    public String getRule_() {
        return Rule_;
    }

    public void setRule_(String rule_) {
        Rule_ = rule_;
    }

    /**
     * @return 物料编码组成描述
     */
    public String getCodeDesc_() {
        return CodeDesc_;
    }

    public void setCodeDesc_(String codeDesc_) {
        CodeDesc_ = codeDesc_;
    }

    public String getCWCode_() {
        return CWCode_;
    }

    public void setCWCode_(String CWCode_) {
        this.CWCode_ = CWCode_;
    }

    public String getBrand_() {
        return Brand_;
    }

    public void setBrand_(String brand_) {
        Brand_ = brand_;
    }

    public String getClass1_() {
        return Class1_;
    }

    public void setClass1_(String class1_) {
        Class1_ = class1_;
    }

    public String getClass2_() {
        return Class2_;
    }

    public void setClass2_(String class2_) {
        Class2_ = class2_;
    }

    public String getClass3_() {
        return Class3_;
    }

    public void setClass3_(String class3_) {
        Class3_ = class3_;
    }

    public String getUnit_() {
        return Unit_;
    }

    public void setUnit_(String unit_) {
        Unit_ = unit_;
    }

    public String getUnit1_() {
        return Unit1_;
    }

    public void setUnit1_(String unit1_) {
        Unit1_ = unit1_;
    }

    public Double getRate1_() {
        return Rate1_;
    }

    public void setRate1_(Double rate1_) {
        Rate1_ = rate1_;
    }

    public Integer getCodeLen_() {
        return CodeLen_;
    }

    public void setCodeLen_(Integer codeLen_) {
        CodeLen_ = codeLen_;
    }

    public UsedEnum getUsed_() {
        return Used_;
    }

    public void setUsed_(UsedEnum used_) {
        Used_ = used_;
    }

    public Integer getFlowLen_() {
        return FlowLen_;
    }

    public void setFlowLen_(Integer flowLen_) {
        FlowLen_ = flowLen_;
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

    /**
     * @return 商品来源
     */
    public PartinfoEntity.PartSourceEnum getPartSource_() {
        return PartSource_;
    }

    public void setPartSource_(PartinfoEntity.PartSourceEnum partSource_) {
        PartSource_ = partSource_;
    }

    public String getParent_() {
        return Parent_;
    }

    public void setParent_(String parent_) {
        Parent_ = parent_;
    }

    public Integer getFlowNo_() {
        return FlowNo_;
    }

    public void setFlowNo_(Integer flowNo_) {
        FlowNo_ = flowNo_;
    }

    public Integer getLongFlowNo_() {
        return LongFlowNo_;
    }

    public void setLongFlowNo_(Integer longFlowNo_) {
        LongFlowNo_ = longFlowNo_;
    }

    public Integer getLevel_() {
        return Level_;
    }

    public void setLevel_(Integer level_) {
        Level_ = level_;
    }

    public String getCustomCode_() {
        return CustomCode_;
    }

    public void setCustomCode_(String customCode_) {
        CustomCode_ = customCode_;
    }

    public Boolean getSystem_() {
        return System_;
    }

    public void setSystem_(Boolean system_) {
        System_ = system_;
    }

    public Boolean getLock_() {
        return Lock_;
    }

    public void setLock_(Boolean lock_) {
        Lock_ = lock_;
    }

    @Override
    public void onInsertPost(IHandle handle) {
        // The base hook runs before any field here is filled.
        super.onInsertPost(handle);
        // CorpNo_ is always taken from the session, overriding any value the caller set.
        this.setCorpNo_(handle.getCorpNo());
        // AppDate_ and UpdateDate_ come from two separate Datetime instances, so they can differ
        // slightly. Both are reset on every insert regardless of earlier values.
        this.setAppDate_(new Datetime());
        this.setUpdateDate_(new Datetime());
        // A parent that Utils.isEmpty reports as empty becomes the literal code "1000".
        if (Utils.isEmpty(getParent_())) {
            this.setParent_("1000");
        }
        // Each remaining default applies only when the field is null, so caller-supplied values,
        // including false or 0, are kept. Used_ becomes 未使用, FlowNo_, LongFlowNo_ and Level_
        // become 0, and System_ and Lock_ become false.
        if (getUsed_() == null) {
            this.setUsed_(UsedEnum.未使用);
        }
        if (getFlowNo_() == null) {
            this.setFlowNo_(0);
        }
        if (getLongFlowNo_() == null) {
            this.setLongFlowNo_(0);
        }
        if (getLevel_() == null) {
            this.setLevel_(0);
        }
        if (getSystem_() == null) {
            this.setSystem_(false);
        }
        if (getLock_() == null) {
            this.setLock_(false);
        }
        // Creator and updater are both set to the session user, so a fresh row shows the same
        // person for both.
        this.setAppUser_(handle.getUserCode());
        this.setUpdateUser_(handle.getUserCode());
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        // Only the update stamp changes on save. CorpNo_, AppUser_ and AppDate_ keep their insert
        // values, and no defaults are reapplied, so a field later set to null stays null here.
        super.onUpdatePost(handle);
        this.setUpdateDate_(new Datetime());
        this.setUpdateUser_(handle.getUserCode());
    }

}
