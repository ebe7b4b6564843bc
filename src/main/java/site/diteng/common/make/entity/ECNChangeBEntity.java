/*
 * Maps one line of the t_ecn_change_b table. corp_no_, tb_no_ and it_ form the entity key, so it_
 * tells apart lines under the same tb_no_, while ECNChangeHEntity keys on corp_no_ and tb_no_
 * alone. UID_ is generated and carries the unique PRIMARY index. The insert hook fills the
 * company, creator and creation time, then calls the update hook so update_user_ and update_time_
 * match on a new row. Numeric and flag fields are boxed, so unset values are null.
 */
package site.diteng.common.make.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

@Entity
@EntityKey(fields = { "corp_no_", "tb_no_", "it_" }, corpNo = true)
@Table(name = "t_ecn_change_b", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true) })
public class ECNChangeBEntity extends CustomEntity {
    // The field opera_type_ is typed with this enum rather than an Integer, so the persistence
    // layer decides how it is written to the column.
    public enum OperaTypeEnum {
        原始数据, 数据变更, 新增材料, 删除材料, 替换材料
    }
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;
    // corp_no_, tb_no_, it_, part_code_ and remark_ map to column names that differ from the field
    // names, so queries must use the Column names.
    @Column(name = "公司别", length = 10)
    private String corp_no_;
    @Column(name = "单号", length = 30)
    private String tb_no_;
    @Column(name = "序")
    private Integer it_;
    @Column(name = "app_user_", length = 100)
    private String app_user_;
    // ass_num_, fixed_loss_ and lose_rate_ are Double while base_num_ is Integer, so base_num_
    // cannot hold a fractional value.
    @Column(name = "ass_num_")
    private Double ass_num_;
    @Column(name = "base_num_")
    private Integer base_num_;
    @Column(name = "fixed_loss_")
    private Double fixed_loss_;
    @Column(name = "lose_rate_")
    private Double lose_rate_;
    @Column(name = "opera_type_")
    private OperaTypeEnum opera_type_;
    @Column(name = "料号", length = 100)
    private String part_code_;
    @Column(name = "proc_code_", length = 100)
    private String proc_code_;
    @Column(name = "备注", length = 100)
    private String remark_;
    @Column(name = "update_user_", length = 100)
    private String update_user_;
    // select_ and final_ are Boolean objects, so isSelect_ and getFinal_ return null when never
    // set. Callers testing them in a condition must handle null to avoid an unboxing
    // NullPointerException.
    @Column(name = "select_")
    private Boolean select_;
    @Column(name = "final_")
    private Boolean final_;
    @Column(name = "create_user_", length = 100)
    private String create_user_;
    @Column(name = "create_time_")
    private Datetime create_time_;
    @Column(name = "update_time_")
    private Datetime update_time_;

    // Unlike the hook in ECNChangeHEntity, this one does not touch app_user_. It keeps a
    // caller-set corp_no_ and always overwrites create_user_ and create_time_.
    @Override
    public void onInsertPost(IHandle handle) {
        if (corp_no_ == null)
            corp_no_ = handle.getCorpNo();
        create_user_ = handle.getUserCode();
        create_time_ = new Datetime();
        onUpdatePost(handle);
    }

    // Only the update stamps change, so creation data stays fixed across edits.
    @Override
    public void onUpdatePost(IHandle handle) {
        update_user_ = handle.getUserCode();
        update_time_ = new Datetime();
    }

    public Long getUID_() {
        return UID_;
    }

    public void setUID_(Long UID_) {
        this.UID_ = UID_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getTb_no_() {
        return tb_no_;
    }

    public void setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
    }

    public Integer getIt_() {
        return it_;
    }

    public void setIt_(Integer it_) {
        this.it_ = it_;
    }

    public String getApp_user_() {
        return app_user_;
    }

    public void setApp_user_(String app_user_) {
        this.app_user_ = app_user_;
    }

    public Double getAss_num_() {
        return ass_num_;
    }

    public void setAss_num_(Double ass_num_) {
        this.ass_num_ = ass_num_;
    }

    public Integer getBase_num_() {
        return base_num_;
    }

    public void setBase_num_(Integer base_num_) {
        this.base_num_ = base_num_;
    }

    public Double getFixed_loss_() {
        return fixed_loss_;
    }

    public void setFixed_loss_(Double fixed_loss_) {
        this.fixed_loss_ = fixed_loss_;
    }

    public Double getLose_rate_() {
        return lose_rate_;
    }

    public void setLose_rate_(Double lose_rate_) {
        this.lose_rate_ = lose_rate_;
    }

    public OperaTypeEnum getOpera_type_() {
        return opera_type_;
    }

    public void setOpera_type_(OperaTypeEnum opera_type_) {
        this.opera_type_ = opera_type_;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public String getProc_code_() {
        return proc_code_;
    }

    public void setProc_code_(String proc_code_) {
        this.proc_code_ = proc_code_;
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

    public Boolean isSelect_() {
        return select_;
    }

    public void setSelect_(Boolean select_) {
        this.select_ = select_;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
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

    public Datetime getUpdate_time_() {
        return update_time_;
    }

    public void setUpdate_time_(Datetime update_time_) {
        this.update_time_ = update_time_;
    }
}
