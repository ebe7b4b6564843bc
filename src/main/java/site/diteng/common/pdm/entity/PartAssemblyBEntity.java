/*
 * Holds one row of table part_assembly_b: a part code listed under a code, with a sequence number,
 * a Double quantity, description, spec, remark and a select flag, plus creator and last-updater
 * stamps. Its key is corp_no_, code_ and part_code_. That is the corp_no_ and code_ pair that keys
 * PartAssemblyHEntity, with the part code added, so a part code is identified once per code within
 * a corp. When the framework calls the insert hook, a missing corp is filled from the handle and
 * the creator is recorded. The update hook then runs, so the update stamps are filled on a new row
 * as well.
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
@EntityKey(fields = { "corp_no_", "code_", "part_code_" }, corpNo = true)
@Table(name = "part_assembly_b", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true) })
public class PartAssemblyBEntity extends CustomEntity {
    // Generated value and the column of the unique PRIMARY index. Business lookups go through the
    // EntityKey fields instead.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;
    @Column(name = "公司别", length = 10)
    private String corp_no_;
    @Column(name = "代码", length = 30)
    private String code_;
    // Sequence number. It is not in the key, so nothing here stops two lines under the same code
    // from sharing a value.
    @Column(name = "序")
    private Integer it_;
    // Quantity as a Double wrapper, null when unset. Binary rounding applies, e.g. 0.1 + 0.2 gives
    // 0.30000000000000004, so compare sums with a tolerance.
    @Column(name = "ass_num_")
    private Double ass_num_;
    @Column(name = "create_user_", length = 100)
    private String create_user_;
    @Column(name = "desc_", length = 100)
    private String desc_;
    @Column(name = "料号", length = 100)
    private String part_code_;
    @Column(name = "备注", length = 100)
    private String remark_;
    @Column(name = "spec_", length = 100)
    private String spec_;
    @Column(name = "update_user_", length = 100)
    private String update_user_;
    @Column(name = "select_")
    private Boolean select_;
    @Column(name = "create_time_")
    private Datetime create_time_;
    @Column(name = "update_time_")
    private Datetime update_time_;

    // Only a null corp_no_ is replaced from the handle, so a corp the caller set beforehand is
    // kept. create_user_ and create_time_ are assigned unconditionally, so values set through
    // their setters before insert do not survive. The closing onUpdatePost call stamps the same
    // user as updater. The two Datetime objects are created separately, so creation and update
    // times can differ slightly.
    @Override
    public void onInsertPost(IHandle handle) {
        if (corp_no_ == null)
            corp_no_ = handle.getCorpNo();
        create_user_ = handle.getUserCode();
        create_time_ = new Datetime();
        onUpdatePost(handle);
    }

    // Overwrites both update stamps each time it runs, replacing anything set through
    // setUpdate_user_ or setUpdate_time_.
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

    public String getCode_() {
        return code_;
    }

    public void setCode_(String code_) {
        this.code_ = code_;
    }

    public Integer getIt_() {
        return it_;
    }

    public void setIt_(Integer it_) {
        this.it_ = it_;
    }

    public Double getAss_num_() {
        return ass_num_;
    }

    public void setAss_num_(Double ass_num_) {
        this.ass_num_ = ass_num_;
    }

    public String getCreate_user_() {
        return create_user_;
    }

    public void setCreate_user_(String create_user_) {
        this.create_user_ = create_user_;
    }

    public String getDesc_() {
        return desc_;
    }

    public void setDesc_(String desc_) {
        this.desc_ = desc_;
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

    public String getSpec_() {
        return spec_;
    }

    public void setSpec_(String spec_) {
        this.spec_ = spec_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }

    public void setUpdate_user_(String update_user_) {
        this.update_user_ = update_user_;
    }

    // Named like a boolean test but returns the Boolean wrapper. When select_ is null, using the
    // result in an if or with ! unboxes it and throws NullPointerException.
    public Boolean isSelect_() {
        return select_;
    }

    public void setSelect_(Boolean select_) {
        this.select_ = select_;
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
