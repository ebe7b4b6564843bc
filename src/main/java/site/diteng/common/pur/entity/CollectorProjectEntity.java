/*
 * Entity for table t_collector_project, keyed by corp_no_ and code_. It holds a named project with
 * callback_ and confirm_ text, plus an object type and a type stored as enums. Create and update
 * stamps are filled by the insert and update hooks.
 */
package site.diteng.common.pur.entity;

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
 * The key lists the lower-case fields corp_no_ and code_ exactly as they are declared below.
 */
@Entity
@EntityKey(fields = { "corp_no_", "code_" }, corpNo = true)
@Table(name = "t_collector_project", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true) })
public class CollectorProjectEntity extends CustomEntity {
    // Object types in declaration order: 通用 is 0, 盘点单 is 1 and 零售单 is 2.
    public enum CollectorObjTypeEnum {
        通用, 盘点单, 零售单;

        // 序号或名称
        public static CollectorObjTypeEnum of(String value) {
            // All-digit text is taken as an ordinal and any other text as a constant name: 1 gives
            // 盘点单, and 零售单 gives 零售单. A number past the last ordinal throws
            // ArrayIndexOutOfBoundsException. An unknown name such as -1 throws
            // IllegalArgumentException. Null reaches valueOf, which throws NullPointerException.
            return value != null && value.matches("\\d+") ? values()[Integer.parseInt(value)] : valueOf(value);
        }
    }
    // A single constant, 登记, with ordinal 0.
    public enum CollectorTypeEnum {
        登记;

        public static CollectorTypeEnum of(String value) {
            // Parses the same way as CollectorObjTypeEnum.of: 0 or 登记 give 登记, and any larger
            // number fails on the array index.
            return value != null && value.matches("\\d+") ? values()[Integer.parseInt(value)] : valueOf(value);
        }
    }
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;
    @Column(name = "公司别", length = 10)
    private String corp_no_;
    // code_ allows 30 characters, while name_, remark_, callback_ and confirm_ each allow 100.
    @Column(name = "代码", length = 30)
    private String code_;
    @Column(name = "callback_", length = 100)
    private String callback_;
    @Column(name = "confirm_", length = 100)
    private String confirm_;
    @Column(name = "名称", length = 100)
    private String name_;
    // No length is given for the enum columns or the times, so EntityUtils reports the annotation
    // default of 255 for them.
    @Column(name = "obj_type_")
    private CollectorObjTypeEnum obj_type_;
    @Column(name = "备注", length = 100)
    private String remark_;
    @Column(name = "type_")
    private CollectorTypeEnum type_;
    @Column(name = "create_user_", length = 100)
    private String create_user_;
    @Column(name = "create_time_")
    private Datetime create_time_;
    @Column(name = "update_user_", length = 100)
    private String update_user_;
    @Column(name = "update_time_")
    private Datetime update_time_;

    @Override
    public void onInsertPost(IHandle handle) {
        // Only a null corp_no_ is filled from the handle. Creator and creation time are always
        // reset, and onUpdatePost then fills the update pair as well.
        if (corp_no_ == null)
            corp_no_ = handle.getCorpNo();
        create_user_ = handle.getUserCode();
        create_time_ = new Datetime();
        onUpdatePost(handle);
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        // Called at the end of onInsertPost too, so every run of either hook overwrites
        // update_user_ and update_time_.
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

    public String getCallback_() {
        return callback_;
    }

    public void setCallback_(String callback_) {
        this.callback_ = callback_;
    }

    public String getConfirm_() {
        return confirm_;
    }

    public void setConfirm_(String confirm_) {
        this.confirm_ = confirm_;
    }

    public String getName_() {
        return name_;
    }

    public void setName_(String name_) {
        this.name_ = name_;
    }

    // Holds the constant itself; CollectorObjTypeEnum.of can turn a number or name into one.
    public CollectorObjTypeEnum getObj_type_() {
        return obj_type_;
    }

    public void setObj_type_(CollectorObjTypeEnum obj_type_) {
        this.obj_type_ = obj_type_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    // Holds a CollectorTypeEnum constant; CollectorTypeEnum.of converts text, with the same
    // failures on bad input.
    public CollectorTypeEnum getType_() {
        return type_;
    }

    public void setType_(CollectorTypeEnum type_) {
        this.type_ = type_;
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
        // A value set here is replaced whenever onUpdatePost runs.
        this.update_time_ = update_time_;
    }
}
