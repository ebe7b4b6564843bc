/*
 * Maps one row of accounting_obj, keyed per company by Code_, and fills its audit fields when the
 * framework posts an insert or update.
 */
package site.diteng.common.accounting.entity;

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
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = "accounting_obj", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true) })
public class AccountingObjEntity extends CustomEntity {
    public enum ObjTypeEnum {
        部门, 供应商, 银行, 司机, 车队长, 其他
    }
    // Values that Used_ can hold.
    public enum ObjUsedEnum {
        使用中, 已停用
    }
    // Generated row key, covered by the unique index named PRIMARY.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;
    @Column(name = "公司别", length = 10)
    private String CorpNo_;
    // Together with CorpNo_ it forms the entity key.
    @Column(name = "Code_", length = 30)
    private String Code_;
    @Column(name = "名称", length = 100)
    private String Name_;
    // Null until set; nothing here gives it a default.
    @Column(name = "Used_")
    private ObjUsedEnum Used_;
    @Column(name = "AppUser_", length = 100)
    private String AppUser_;
    @Column(name = "AppDate_")
    private Datetime AppDate_;
    @Column(name = "UpdateUser_", length = 100)
    private String UpdateUser_;
    @Column(name = "UpdateDate_")
    private Datetime UpdateDate_;

    // CorpNo_ keeps a value the caller set and otherwise takes the handle's company. The creator
    // comes from the handle, and the call to onUpdatePost fills the updater fields too, so a new
    // row has both.
    @Override
    public void onInsertPost(IHandle handle) {
        if (CorpNo_ == null)
            CorpNo_ = handle.getCorpNo();
        AppUser_ = handle.getUserCode();
        AppDate_ = new Datetime();
        onUpdatePost(handle);
    }

    // Runs on each update post, recording the current user and time.
    @Override
    public void onUpdatePost(IHandle handle) {
        UpdateUser_ = handle.getUserCode();
        UpdateDate_ = new Datetime();
    }

    public Long getUID_() {
        return UID_;
    }

    public void setUID_(Long UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    // getObjCode_ and setObjCode_ read and write the Code_ field, the second half of the entity
    // key.
    public String getObjCode_() {
        return Code_;
    }

    public void setObjCode_(String ObjCode_) {
        this.Code_ = ObjCode_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String Name_) {
        this.Name_ = Name_;
    }

    public ObjUsedEnum getUsed_() {
        return Used_;
    }

    public void setUsed_(ObjUsedEnum Used_) {
        this.Used_ = Used_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String AppUser_) {
        this.AppUser_ = AppUser_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime AppDate_) {
        this.AppDate_ = AppDate_;
    }

    public String getUpdateUser_() {
        return UpdateUser_;
    }

    public void setUpdateUser_(String UpdateUser_) {
        this.UpdateUser_ = UpdateUser_;
    }

    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    public void setUpdateDate_(Datetime UpdateDate_) {
        this.UpdateDate_ = UpdateDate_;
    }
}
