/*
 * Holds one MRP result line for an ECN change document (ECN变更单), keyed by company, document number
 * and part code. Each line records the part's description, spec and unit, its stock figures,
 * pending quantities, a balance, suggested return and purchase quantities, and its BOM level.
 * Every quantity is a Double mapped to a decimal(18,4) column. The table audits only the updater,
 * with no creator pair, so both hooks do the same thing after the superclass hook: they stamp
 * update_user_ from the handle and update_date_ with a new Datetime. Nothing in this class
 * computes the quantities; they are stored as set.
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
@EntityKey(fields = { "corp_no_", "tb_no_", "part_code_" }, corpNo = true)
@Table(name = "t_ecn_change_mrp", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_tb_no_part_code", columnList = "corp_no_,tb_no_,part_code_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("ECN变更单MRP计算结果")
public class ECNChangeMRPEntity extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "主键", nullable = false, length = 19)
    private Long UID_;
    @Column(name = "公司别", nullable = false, length = 10)
    private String corp_no_;
    @Column(name = "单据编号", nullable = false, length = 20)
    private String tb_no_;
    @Column(name = "料品编号", nullable = false, length = 18)
    private String part_code_;
    // Description, spec and unit are the only nullable data columns. Every quantity below is
    // declared non-nullable, so each needs a value, zero included.
    @Column(name = "品名", length = 100)
    private String desc_;
    @Column(name = "规格", length = 100)
    private String spec_;
    @Column(name = "单位", length = 10)
    private String unit_;
    // Precision 18 and scale 4 allow at most four decimal places in the column, so 12.5 is held as
    // 12.5000. The Double field itself has no such limit.
    @Column(name = "库存", nullable = false, precision = 18, scale = 4)
    private Double cur_stock_;
    @Column(name = "安全库存下限", nullable = false, precision = 18, scale = 4)
    private Double warn_num_;
    @Column(name = "安全库存上限", nullable = false, precision = 18, scale = 4)
    private Double max_stock_;
    @Column(name = "待进货量", nullable = false, precision = 18, scale = 4)
    private Double pur_num_;
    @Column(name = "待出货量", nullable = false, precision = 18, scale = 4)
    private Double ord_num_;
    @Column(name = "待生产量", nullable = false, precision = 18, scale = 4)
    private Double make_num_;
    @Column(name = "待领料量", nullable = false, precision = 18, scale = 4)
    private Double plan_num_;
    // The balance (平衡量) and the two suggestion columns are stored results. No method here relates
    // them to the stock and pending fields above.
    @Column(name = "平衡量", nullable = false, precision = 18, scale = 4)
    private Double balance_num_;
    @Column(name = "建议退货(停产)", nullable = false, precision = 18, scale = 4)
    private Double suggest_back_;
    @Column(name = "建议采购(生产)", nullable = false, precision = 18, scale = 4)
    private Double suggest_pur_;
    // This is the part's level in the bill of materials, stored as an integer. The class sets no
    // range for it.
    @Column(name = "料品阶次", nullable = false, length = 11)
    private Integer bom_level_;
    @Column(name = "更新人员", nullable = false, length = 10)
    private String update_user_;
    // This datetime column is filled by both hooks from a new Datetime, not by the database.
    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_date_;

    // The insert sets the same update pair as an update would, because this table has no creator
    // columns. The superclass hook runs first.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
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
    public String getTb_no_() { return tb_no_; }
    public void setTb_no_(String tb_no_) { this.tb_no_ = tb_no_; }
    public String getPart_code_() { return part_code_; }
    public void setPart_code_(String part_code_) { this.part_code_ = part_code_; }
    public String getDesc_() { return desc_; }
    public void setDesc_(String desc_) { this.desc_ = desc_; }
    public String getSpec_() { return spec_; }
    public void setSpec_(String spec_) { this.spec_ = spec_; }
    public String getUnit_() { return unit_; }
    public void setUnit_(String unit_) { this.unit_ = unit_; }
    public Double getCur_stock_() { return cur_stock_; }
    public void setCur_stock_(Double cur_stock_) { this.cur_stock_ = cur_stock_; }
    public Double getWarn_num_() { return warn_num_; }
    public void setWarn_num_(Double warn_num_) { this.warn_num_ = warn_num_; }
    public Double getMax_stock_() { return max_stock_; }
    public void setMax_stock_(Double max_stock_) { this.max_stock_ = max_stock_; }
    public Double getPur_num_() { return pur_num_; }
    public void setPur_num_(Double pur_num_) { this.pur_num_ = pur_num_; }
    public Double getOrd_num_() { return ord_num_; }
    public void setOrd_num_(Double ord_num_) { this.ord_num_ = ord_num_; }
    public Double getMake_num_() { return make_num_; }
    public void setMake_num_(Double make_num_) { this.make_num_ = make_num_; }
    public Double getPlan_num_() { return plan_num_; }
    public void setPlan_num_(Double plan_num_) { this.plan_num_ = plan_num_; }
    public Double getBalance_num_() { return balance_num_; }
    public void setBalance_num_(Double balance_num_) { this.balance_num_ = balance_num_; }
    public Double getSuggest_back_() { return suggest_back_; }
    public void setSuggest_back_(Double suggest_back_) { this.suggest_back_ = suggest_back_; }
    public Double getSuggest_pur_() { return suggest_pur_; }
    public void setSuggest_pur_(Double suggest_pur_) { this.suggest_pur_ = suggest_pur_; }
    public Integer getBom_level_() { return bom_level_; }
    public void setBom_level_(Integer bom_level_) { this.bom_level_ = bom_level_; }
    public String getUpdate_user_() { return update_user_; }
    public void setUpdate_user_(String update_user_) { this.update_user_ = update_user_; }
    public Datetime getUpdate_date_() { return update_date_; }
    public void setUpdate_date_(Datetime update_date_) { this.update_date_ = update_date_; }
}
