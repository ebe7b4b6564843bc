/*
 * Maps a row of ac_cp_per_init, which holds amount_ and final_ for a corp_no_, ym_ and per_code_.
 * The row also carries sup_code_ and creation and change audit fields. onInsertPost fills the corp
 * from the handle when it is absent and stamps the creator. It then calls onUpdatePost, so the
 * update pair is set on insert as well. The remaining members are accessors with no logic.
 */
package site.diteng.common.ap.entity;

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

/**
 * The key fields are corp_no_, ym_ and per_code_. sup_code_ is stored but is not among them, so
 * two rows can differ only in sup_code_ as far as the key is concerned.
 */
@Entity
@EntityKey(fields = { "corp_no_", "ym_", "per_code_" }, corpNo = true)
@Table(name = "ac_cp_per_init", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true) })
public class AcCpPerInitEntity extends CustomEntity {
    // Assigned through @GeneratedValue, not by callers.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;
    // Taken from the handle's corp on insert only when it is still null.
    @Column(name = "公司别", length = 10)
    private String corp_no_;
    @Column(name = "ym_", length = 30)
    private String ym_;
    @Column(name = "sup_code_", length = 30)
    private String sup_code_;
    @Column(name = "per_code_", length = 30)
    private String per_code_;
    // Boxed Double, so null is possible. Unboxing null into double throws NullPointerException.
    @Column(name = "amount_")
    private Double amount_;
    // Boxed Boolean, so compare it with Boolean.TRUE.equals to handle null.
    @Column(name = "final_")
    private Boolean final_;
    @Column(name = "备注", length = 100)
    private String remark_;
    // Replaced by the handle's user in onInsertPost, whatever was set before.
    @Column(name = "create_user_", length = 100)
    private String create_user_;
    @Column(name = "create_time_")
    private Datetime create_time_;
    @Column(name = "update_user_", length = 100)
    private String update_user_;
    @Column(name = "update_time_")
    private Datetime update_time_;

    // Fills the corp if missing, stamps the creator and time, then delegates to onUpdatePost.
    // Those are two separate new Datetime() calls, so the times can differ slightly.
    @Override
    public void onInsertPost(IHandle handle) {
        if (corp_no_ == null)
            corp_no_ = handle.getCorpNo();
        create_user_ = handle.getUserCode();
        create_time_ = new Datetime();
        onUpdatePost(handle);
    }

    // Touches only update_user_ and update_time_.
    @Override
    public void onUpdatePost(IHandle handle) {
        update_user_ = handle.getUserCode();
        update_time_ = new Datetime();
    }

    // Accessors pass values through unchanged and do no validation.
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

    public String getYm_() {
        return ym_;
    }

    public void setYm_(String ym_) {
        this.ym_ = ym_;
    }

    public String getSup_code_() {
        return sup_code_;
    }

    public void setSup_code_(String sup_code_) {
        this.sup_code_ = sup_code_;
    }

    public String getPer_code_() {
        return per_code_;
    }

    public void setPer_code_(String per_code_) {
        this.per_code_ = per_code_;
    }

    public Double getAmount_() {
        return amount_;
    }

    public void setAmount_(Double amount_) {
        this.amount_ = amount_;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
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
}
