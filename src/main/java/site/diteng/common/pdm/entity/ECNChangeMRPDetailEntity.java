/*
 * Maps rows of t_ecn_change_mrp_detail: numbered lines under a document number per company, with
 * snake_case audit columns. The nested enum lists four kinds of pending quantity. The hooks follow
 * the same pattern as the other entities: the insert hook fills a missing company and the creator,
 * then reuses the update hook to set the last changer.
 */
package site.diteng.common.pdm.entity;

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
@EntityKey(fields = { "corp_no_", "tb_no_", "part_code_", "it_" }, corpNo = true)
@Table(name = "t_ecn_change_mrp_detail", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true) })
public class ECNChangeMRPDetailEntity extends CustomEntity {
    // Constants name pending quantities in this order: to be produced, to be drawn as material, to
    // be received and to be shipped. Java accepts these identifiers, and name() returns them
    // exactly as written.
    public enum SrcTypeEnum {
        待生产量, 待领料量, 待进货量, 待出货量
    }
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;
    @Column(name = "公司别", length = 10)
    private String corp_no_;
    @Column(name = "单号", length = 30)
    private String tb_no_;
    @Column(name = "序")
    private Integer it_;
    @Column(name = "create_user_", length = 100)
    private String create_user_;
    @Column(name = "create_time_")
    private Datetime create_time_;
    @Column(name = "update_user_", length = 100)
    private String update_user_;
    @Column(name = "update_time_")
    private Datetime update_time_;

    // corp_no_ is filled from the handle only when null. create_user_ and create_time_ always get
    // the handle's user and a new Datetime.
    @Override
    public void onInsertPost(IHandle handle) {
        if (corp_no_ == null)
            corp_no_ = handle.getCorpNo();
        create_user_ = handle.getUserCode();
        create_time_ = new Datetime();
        // Reusing the update hook sets update_user_ and update_time_ on a new row too. The two
        // times are separate objects and may differ slightly.
        onUpdatePost(handle);
    }

    // Replaces update_user_ and update_time_ on each call, so their setters' values do not survive
    // it.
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

    // A company set here before insert is kept by onInsertPost.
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
