/*
 * Maps one header row of t_ecn_change_h, keyed by corp_no_ and tb_no_, with a generated UID_ as
 * the unique PRIMARY index. ECNChangeBEntity lines share these two key fields and add it_. The
 * insert hook fills the company, sets both app_user_ and create_user_ to the current user and
 * records the creation time, then runs the update hook so the update stamps match. Later edits
 * refresh only update_user_ and update_time_.
 */
package site.diteng.common.make.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

@Entity
@EntityKey(fields = { "corp_no_", "tb_no_" }, corpNo = true)
@Table(name = "t_ecn_change_h", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true) })
public class ECNChangeHEntity extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;
    // corp_no_, tb_no_, part_code_ and remark_ map to column names that differ from the field
    // names, so raw queries against the table must use the Column names.
    @Column(name = "公司别", length = 10)
    private String corp_no_;
    @Column(name = "单号", length = 30)
    private String tb_no_;
    @Column(name = "app_user_", length = 100)
    private String app_user_;
    @Column(name = "bom_type_", length = 100)
    private String bom_type_;
    // change_bom_, change_need_ and final_ are Boolean objects, so an unset flag reads as null and
    // unboxing it in a condition throws NullPointerException.
    @Column(name = "change_bom_")
    private Boolean change_bom_;
    @Column(name = "change_need_")
    private Boolean change_need_;
    @Column(name = "final_")
    private Boolean final_;
    @Column(name = "manage_no_", length = 100)
    private String manage_no_;
    @Column(name = "obj_code_", length = 100)
    private String obj_code_;
    @Column(name = "料号", length = 100)
    private String part_code_;
    @Column(name = "备注", length = 100)
    private String remark_;
    // Plain Integer with no enum or range check here, so any value, null included, is stored as
    // given.
    @Column(name = "status_")
    private Integer status_;
    @Column(name = "subject_", length = 100)
    private String subject_;
    @Column(name = "update_user_", length = 100)
    private String update_user_;
    // Typed FastDate while the audit stamps use Datetime, so the document date and the creation
    // time are set and read through different types.
    @Column(name = "tb_date_")
    private FastDate tb_date_;
    @Column(name = "create_user_", length = 100)
    private String create_user_;
    @Column(name = "create_time_")
    private Datetime create_time_;
    @Column(name = "update_time_")
    private Datetime update_time_;

    // A caller-set corp_no_ is kept, but app_user_ is overwritten on every insert, so a value set
    // before saving does not survive. ECNChangeBEntity's hook leaves its app_user_ alone.
    @Override
    public void onInsertPost(IHandle handle) {
        if (corp_no_ == null)
            corp_no_ = handle.getCorpNo();
        app_user_ = handle.getUserCode();
        create_user_ = handle.getUserCode();
        create_time_ = new Datetime();
        onUpdatePost(handle);
    }

    // Refreshes only the update stamps and leaves app_user_, create_user_ and create_time_ as set
    // at insert.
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

    public String getApp_user_() {
        return app_user_;
    }

    public void setApp_user_(String app_user_) {
        this.app_user_ = app_user_;
    }

    public String getBom_type_() {
        return bom_type_;
    }

    public void setBom_type_(String bom_type_) {
        this.bom_type_ = bom_type_;
    }

    public Boolean getChange_bom_() {
        return change_bom_;
    }

    public void setChange_bom_(Boolean change_bom_) {
        this.change_bom_ = change_bom_;
    }

    public Boolean getChange_need_() {
        return change_need_;
    }

    public void setChange_need_(Boolean change_need_) {
        this.change_need_ = change_need_;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
    }

    public String getManage_no_() {
        return manage_no_;
    }

    public void setManage_no_(String manage_no_) {
        this.manage_no_ = manage_no_;
    }

    public String getObj_code_() {
        return obj_code_;
    }

    public void setObj_code_(String obj_code_) {
        this.obj_code_ = obj_code_;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public Integer getStatus_() {
        return status_;
    }

    public void setStatus_(Integer status_) {
        this.status_ = status_;
    }

    public String getSubject_() {
        return subject_;
    }

    public void setSubject_(String subject_) {
        this.subject_ = subject_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }

    public void setUpdate_user_(String update_user_) {
        this.update_user_ = update_user_;
    }

    // Neither hook fills tb_date_, so it holds only what a caller sets before saving.
    public FastDate getTb_date_() {
        return tb_date_;
    }

    public void setTb_date_(FastDate tb_date_) {
        this.tb_date_ = tb_date_;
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
