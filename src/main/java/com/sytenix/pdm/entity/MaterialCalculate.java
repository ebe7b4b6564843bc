/*
 * Stores a material-usage calculation formula (材料用量计算公式) for a manufacturing process, one per
 * company and process code. Each row also holds the process name and a process type from
 * ProductTypeEnum. The formula is kept as text of up to 200 characters, and nothing in this class
 * parses or evaluates it. After calling the superclass hook, the insert hook sets creator and
 * updater from the handle's user and stamps both dates. The update hook refreshes only the updater
 * pair.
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

@Component
@Entity
@EntityKey(fields = { "corp_no_", "code_" }, corpNo = true)
@Table(name = "material_calculate", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_code", columnList = "corp_no_,code_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("材料用量计算公式")
public class MaterialCalculate extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "主键", nullable = false, length = 19)
    private Long UID_;
    @Column(name = "公司别", nullable = false, length = 10)
    private String corp_no_;
    @Column(name = "制造工艺代码", nullable = false, length = 10)
    private String code_;
    @Column(name = "制造工艺名称", nullable = false, length = 50)
    private String name_;
    // This is a required enum column whose values are edge banding, paper overlay and painting
    // (封边, 贴纸, 喷漆).
    @Column(name = "制造工艺类型", nullable = false)
    private ProductTypeEnum type_;
    // The formula is free text with no syntax check here. Whatever reads it has to cope with any
    // string of up to 200 characters.
    @Column(name = "计算公式", nullable = false, length = 200)
    private String formula_;
    @Column(name = "建档人员", nullable = false, length = 10)
    private String create_user_;
    @Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_date_;
    @Column(name = "更新人员", nullable = false, length = 10)
    private String update_user_;
    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_date_;

    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        create_user_ = handle.getUserCode();
        create_date_ = new Datetime();
        update_user_ = handle.getUserCode();
        update_date_ = new Datetime();
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        update_user_ = handle.getUserCode();
        update_date_ = new Datetime();
    }

    public Long getUID_() { return UID_; }
    public void setUID_(Long UID_) { this.UID_ = UID_; }
    public String getCorp_no_() { return corp_no_; }
    public void setCorp_no_(String corp_no_) { this.corp_no_ = corp_no_; }
    public String getCode_() { return code_; }
    public void setCode_(String code_) { this.code_ = code_; }
    public String getName_() { return name_; }
    public void setName_(String name_) { this.name_ = name_; }
    public ProductTypeEnum getType_() { return type_; }
    public void setType_(ProductTypeEnum type_) { this.type_ = type_; }
    public String getFormula_() { return formula_; }
    public void setFormula_(String formula_) { this.formula_ = formula_; }
    public String getCreate_user_() { return create_user_; }
    public void setCreate_user_(String create_user_) { this.create_user_ = create_user_; }
    public Datetime getCreate_date_() { return create_date_; }
    public void setCreate_date_(Datetime create_date_) { this.create_date_ = create_date_; }
    public String getUpdate_user_() { return update_user_; }
    public void setUpdate_user_(String update_user_) { this.update_user_ = update_user_; }
    public Datetime getUpdate_date_() { return update_date_; }
    public void setUpdate_date_(Datetime update_date_) { this.update_date_ = update_date_; }

    // Stored as the ordinal.
    public enum ProductTypeEnum {
        /**
         * With ordinal storage, 封边 is 0, 贴纸 is 1 and 喷漆 is 2. New constants go at the end, because
         * reordering or inserting constants would change what existing rows mean.
         */
        封边, 贴纸, 喷漆
    }
}
