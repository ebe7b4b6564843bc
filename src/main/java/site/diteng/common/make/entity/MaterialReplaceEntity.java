/*
 * Maps one row of t_material_replace onto a CustomEntity. Each row pairs a part_code_ with a
 * repart_code_ for one document, with an enable_ flag, a remark and who created and last changed
 * the row. The insert hook fills the company from the session when it is unset, stamps the creator
 * and creation time, then runs the update hook, which stamps the last editor and time. The other
 * members only read and write fields.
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

/**
 * A row is identified by company, document, part_code_ and repart_code_. One part can therefore be
 * paired with several repart_code_ values in the same document, once each.
 */
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_", "part_code_", "repart_code_" }, corpNo = true)
@Table(name = "t_material_replace", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true) })
public class MaterialReplaceEntity extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;
    @Column(name = "公司别", length = 10)
    private String corp_no_;
    @Column(name = "单号", length = 30)
    private String tb_no_;
    @Column(name = "料号", length = 30)
    private String part_code_;
    @Column(name = "repart_code_", length = 30)
    private String repart_code_;
    @Column(name = "create_user_", length = 100)
    private String create_user_;
    @Column(name = "update_user_", length = 100)
    private String update_user_;
    // Boolean wrapper that the hooks give no default: it can be null, true or false.
    @Column(name = "enable_")
    private Boolean enable_;
    @Column(name = "备注", length = 100)
    private String remark_;
    @Column(name = "create_time_")
    private Datetime create_time_;
    @Column(name = "update_time_")
    private Datetime update_time_;

    @Override
    public void onInsertPost(IHandle handle) {
        // Only null is replaced; a company code set beforehand, even an empty one, is kept.
        if (corp_no_ == null)
            corp_no_ = handle.getCorpNo();
        create_user_ = handle.getUserCode();
        create_time_ = new Datetime();
        // Running the update hook here gives a new row update_user_ and update_time_ at once.
        onUpdatePost(handle);
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        // Overwrites both stamps with the session user and the current time on every run, whatever
        // a caller set.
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

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public String getRepart_code_() {
        return repart_code_;
    }

    public void setRepart_code_(String repart_code_) {
        this.repart_code_ = repart_code_;
    }

    public String getCreate_user_() {
        return create_user_;
    }

    public void setCreate_user_(String create_user_) {
        this.create_user_ = create_user_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }

    public void setUpdate_user_(String update_user_) {
        this.update_user_ = update_user_;
    }

    // Returns the wrapper; unboxing a null enable_ throws NullPointerException.
    public Boolean getEnable_() {
        return enable_;
    }

    public void setEnable_(Boolean enable_) {
        this.enable_ = enable_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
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

    // Replaced whenever onUpdatePost runs.
    public void setUpdate_time_(Datetime update_time_) {
        this.update_time_ = update_time_;
    }
}
