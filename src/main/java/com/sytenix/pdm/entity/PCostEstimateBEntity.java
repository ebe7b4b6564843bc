/*
 * Represents one line of a cost estimate (成本估价单单身). Each line carries a material code, an optional
 * process code and unit, and a unit price. It also holds the usage with a base quantity, a loss
 * rate and a fixed loss, a main-material flag, an amount and an effective flag, plus an optional
 * reference to a downstream document line. Its corp_no_ and tb_no_ columns match the key of
 * PCostEstimateHEntity, so lines can be matched to a header by those two values. The insert hook
 * stamps creator and updater and the update hook only the updater, each after the superclass hook.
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
 * Lines are unique by company, document and line number. IX_obj_no_ is non-unique, so many lines
 * may reference one downstream document number, and the index supports searching by company and
 * that number.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_", "it_" }, corpNo = true)
@Table(name = "p_cost_estimate_b", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_tb_no_it", columnList = "corp_no_,tb_no_,it_", unique = true),
        @Index(name = "IX_obj_no_", columnList = "corp_no_,obj_no_") })
@SqlServer(type = SqlServerType.Mysql)
@Description("成本估价单单身")
public class PCostEstimateBEntity extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "主键", nullable = false, length = 19)
    private Long UID_;
    @Column(name = "公司别", nullable = false, length = 10)
    private String corp_no_;
    @Column(name = "单据编号", nullable = false, length = 20)
    private String tb_no_;
    // This is the line number inside tb_no_, and nothing here assigns it. The caller picks one not
    // yet used by that document.
    @Column(name = "单序", nullable = false, length = 11)
    private Integer it_;
    // The material code is limited to 18 characters, the same length as part_code_ in the header.
    @Column(name = "材料编号", nullable = false, length = 18)
    private String part_code_;
    @Column(name = "制程代码", length = 10)
    private String proc_code_;
    @Column(name = "单位", length = 10)
    private String unit_;
    // Price, usage, loss rate, fixed loss and amount are each decimal(18,4) and non-nullable, so
    // each needs a value, zero included. No method here derives amount_ from the others.
    @Column(name = "单价", nullable = false, precision = 18, scale = 4)
    private Double price_;
    @Column(name = "用量", nullable = false, precision = 18, scale = 4)
    private Double ass_num_;
    // The base quantity is a whole number and is declared non-nullable. The class sets no range
    // for it.
    @Column(name = "底数", nullable = false, length = 11)
    private Integer base_num_;
    @Column(name = "损耗率", nullable = false, precision = 18, scale = 4)
    private Double lose_rate_;
    @Column(name = "固定损耗", nullable = false, precision = 18, scale = 4)
    private Double fixed_loss_;
    // This required flag marks the line as a main material. As a Boolean wrapper it can still be
    // null in memory until it is set.
    @Column(name = "主材料", nullable = false, length = 1)
    private Boolean main_material_;
    @Column(name = "单耗类别", length = 30)
    private String genre_code_;
    @Column(name = "金额", nullable = false, precision = 18, scale = 4)
    private Double amount_;
    // This is a required yes/no flag labelled 生效否 (effective or not). No method here changes it,
    // so only callers set it.
    @Column(name = "生效否", nullable = false, length = 1)
    private Boolean final_;
    @Column(name = "备注", length = 100)
    private String remark_;
    // The type (up to 4 characters), number and line columns together describe one downstream
    // document line. All three are nullable, and the class does not check that they are filled
    // together.
    @Column(name = "下游单别", length = 4)
    private String obj_tb_;
    @Column(name = "下游单号", length = 20)
    private String obj_no_;
    @Column(name = "下游单序", length = 11)
    private Integer obj_it_;
    @Column(name = "建档人员", nullable = false, length = 10)
    private String create_user_;
    @Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;
    @Column(name = "更新人员", nullable = false, length = 10)
    private String update_user_;
    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;

    @Override
    public void onInsertPost(IHandle handle) {
        // The superclass hook runs first, then creator and updater are stamped from the same user
        // code.
        super.onInsertPost(handle);
        create_user_ = handle.getUserCode();
        create_time_ = new Datetime();
        update_user_ = handle.getUserCode();
        update_time_ = new Datetime();
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        update_user_ = handle.getUserCode();
        update_time_ = new Datetime();
    }

    public Long getUID_() { return UID_; }
    public void setUID_(Long UID_) { this.UID_ = UID_; }
    public String getCorp_no_() { return corp_no_; }
    public void setCorp_no_(String corp_no_) { this.corp_no_ = corp_no_; }
    public String getTb_no_() { return tb_no_; }
    public void setTb_no_(String tb_no_) { this.tb_no_ = tb_no_; }
    public Integer getIt_() { return it_; }
    public void setIt_(Integer it_) { this.it_ = it_; }
    public String getPart_code_() { return part_code_; }
    public void setPart_code_(String part_code_) { this.part_code_ = part_code_; }
    public String getProc_code_() { return proc_code_; }
    public void setProc_code_(String proc_code_) { this.proc_code_ = proc_code_; }
    public String getUnit_() { return unit_; }
    public void setUnit_(String unit_) { this.unit_ = unit_; }
    public Double getPrice_() { return price_; }
    public void setPrice_(Double price_) { this.price_ = price_; }
    public Double getAss_num_() { return ass_num_; }
    public void setAss_num_(Double ass_num_) { this.ass_num_ = ass_num_; }
    public Integer getBase_num_() { return base_num_; }
    public void setBase_num_(Integer base_num_) { this.base_num_ = base_num_; }
    public Double getLose_rate_() { return lose_rate_; }
    public void setLose_rate_(Double lose_rate_) { this.lose_rate_ = lose_rate_; }
    public Double getFixed_loss_() { return fixed_loss_; }
    public void setFixed_loss_(Double fixed_loss_) { this.fixed_loss_ = fixed_loss_; }
    public Boolean getMain_material_() { return main_material_; }
    public void setMain_material_(Boolean main_material_) { this.main_material_ = main_material_; }
    public String getGenre_code_() { return genre_code_; }
    public void setGenre_code_(String genre_code_) { this.genre_code_ = genre_code_; }
    public Double getAmount_() { return amount_; }
    public void setAmount_(Double amount_) { this.amount_ = amount_; }
    public Boolean getFinal_() { return final_; }
    public void setFinal_(Boolean final_) { this.final_ = final_; }
    public String getRemark_() { return remark_; }
    public void setRemark_(String remark_) { this.remark_ = remark_; }
    public String getObj_tb_() { return obj_tb_; }
    public void setObj_tb_(String obj_tb_) { this.obj_tb_ = obj_tb_; }
    public String getObj_no_() { return obj_no_; }
    public void setObj_no_(String obj_no_) { this.obj_no_ = obj_no_; }
    public Integer getObj_it_() { return obj_it_; }
    public void setObj_it_(Integer obj_it_) { this.obj_it_ = obj_it_; }
    public String getCreate_user_() { return create_user_; }
    public void setCreate_user_(String create_user_) { this.create_user_ = create_user_; }
    public Datetime getCreate_time_() { return create_time_; }
    public void setCreate_time_(Datetime create_time_) { this.create_time_ = create_time_; }
    public String getUpdate_user_() { return update_user_; }
    public void setUpdate_user_(String update_user_) { this.update_user_ = update_user_; }
    public Datetime getUpdate_time_() { return update_time_; }
    public void setUpdate_time_(Datetime update_time_) { this.update_time_ = update_time_; }
}
