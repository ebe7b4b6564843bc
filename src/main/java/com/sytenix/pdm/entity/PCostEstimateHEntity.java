/*
 * Holds the header of a cost estimate (成本估价单单头), one per document number per company. It records
 * the date, document type and the part being estimated, plus an optional customer or supplier and
 * management number. It also holds the quantity, unit and total cost, status and remark. Unlike
 * the other entities here, every setter returns this, so a header can be filled in one chained
 * expression such as new PCostEstimateHEntity().setTb_no_(no).setNum_(10.0). The insert hook
 * stamps creator and updater from the handle's user and the update hook refreshes only the updater
 * pair, both after the superclass hook.
 */
package com.sytenix.pdm.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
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
@EntityKey(fields = { "corp_no_", "tb_no_" }, corpNo = true)
@Table(name = "p_cost_estimate_h", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_tb_no", columnList = "corp_no_,tb_no_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("成本估价单单头")
public class PCostEstimateHEntity extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "主键", nullable = false, length = 19)
    private Long UID_;
    @Column(name = "公司别", nullable = false, length = 10)
    private String corp_no_;
    @Column(name = "单据编号", nullable = false, length = 20)
    private String tb_no_;
    // This is a date only, held as FastDate in a date column, unlike the datetime audit columns
    // below.
    @Column(name = "单据日期", nullable = false, columnDefinition = "date")
    private FastDate tb_date_;
    @Column(name = "单别", nullable = false, length = 4)
    private String tb_;
    @Column(name = "估价料品", nullable = false, length = 18)
    private String part_code_;
    // The customer or supplier code is optional, and one column serves both kinds of partner.
    @Column(name = "客户/供应商代码", length = 10)
    private String cus_code_;
    @Column(name = "管理编号", length = 30)
    private String manage_no_;
    @Column(name = "料品数量", nullable = false, precision = 18, scale = 4)
    private Double num_;
    // Unit cost and total cost are stored independently, and nothing here computes total_amount_
    // from num_ and amount_. A caller that changes either one has to update the total itself if
    // the two are meant to agree.
    @Column(name = "单位成本", nullable = false, precision = 18, scale = 4)
    private Double amount_;
    @Column(name = "总成本", nullable = false, precision = 18, scale = 4)
    private Double total_amount_;
    // Status is a required integer, and its allowed values are not defined in this class.
    @Column(name = "状态", nullable = false, length = 11)
    private Integer status_;
    @Column(name = "备注", length = 200)
    private String remark_;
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
    // Each setter returns the same instance, so assignments apply in call order and a later call
    // for the same field overwrites an earlier one.
    public PCostEstimateHEntity setUID_(Long UID_) { this.UID_ = UID_; return this; }
    public String getCorp_no_() { return corp_no_; }
    public PCostEstimateHEntity setCorp_no_(String corp_no_) { this.corp_no_ = corp_no_; return this; }
    public String getTb_no_() { return tb_no_; }
    public PCostEstimateHEntity setTb_no_(String tb_no_) { this.tb_no_ = tb_no_; return this; }
    public FastDate getTb_date_() { return tb_date_; }
    public PCostEstimateHEntity setTb_date_(FastDate tb_date_) { this.tb_date_ = tb_date_; return this; }
    public String getTb_() { return tb_; }
    public PCostEstimateHEntity setTb_(String tb_) { this.tb_ = tb_; return this; }
    public String getPart_code_() { return part_code_; }
    public PCostEstimateHEntity setPart_code_(String part_code_) { this.part_code_ = part_code_; return this; }
    public String getCus_code_() { return cus_code_; }
    public PCostEstimateHEntity setCus_code_(String cus_code_) { this.cus_code_ = cus_code_; return this; }
    public String getManage_no_() { return manage_no_; }
    public PCostEstimateHEntity setManage_no_(String manage_no_) { this.manage_no_ = manage_no_; return this; }
    public Double getNum_() { return num_; }
    public PCostEstimateHEntity setNum_(Double num_) { this.num_ = num_; return this; }
    public Double getAmount_() { return amount_; }
    public PCostEstimateHEntity setAmount_(Double amount_) { this.amount_ = amount_; return this; }
    public Double getTotal_amount_() { return total_amount_; }
    public PCostEstimateHEntity setTotal_amount_(Double total_amount_) { this.total_amount_ = total_amount_; return this; }
    public Integer getStatus_() { return status_; }
    public PCostEstimateHEntity setStatus_(Integer status_) { this.status_ = status_; return this; }
    public String getRemark_() { return remark_; }
    public PCostEstimateHEntity setRemark_(String remark_) { this.remark_ = remark_; return this; }
    public String getCreate_user_() { return create_user_; }
    // Audit fields can be set by hand, but the next matching hook overwrites them.
    public PCostEstimateHEntity setCreate_user_(String create_user_) { this.create_user_ = create_user_; return this; }
    public Datetime getCreate_time_() { return create_time_; }
    public PCostEstimateHEntity setCreate_time_(Datetime create_time_) { this.create_time_ = create_time_; return this; }
    public String getUpdate_user_() { return update_user_; }
    public PCostEstimateHEntity setUpdate_user_(String update_user_) { this.update_user_ = update_user_; return this; }
    public Datetime getUpdate_time_() { return update_time_; }
    public PCostEstimateHEntity setUpdate_time_(Datetime update_time_) { this.update_time_ = update_time_; return this; }
}
