/*
 * Maps rows of the BOMProcessEncode table, carrying Code_, CusCode_, PartCode_ and Remark_ per
 * company. Unlike the document-line entities here, the entity key is CorpNo_ plus the generated
 * UID_. The key therefore includes the value the database assigns. Insert and update hooks record
 * who created and last changed a row, and when.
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
@EntityKey(fields = { "CorpNo_", "UID_" }, corpNo = true)
@Table(name = "BOMProcessEncode", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true) })
public class BomProcessEncodeEntity extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;
    @Column(name = "公司别", length = 10)
    private String CorpNo_;
    // Code_ maps to column 代码 and PartCode_ to column 料号. They are declared at lengths 30 and 100.
    @Column(name = "代码", length = 30)
    private String Code_;
    @Column(name = "CusCode_", length = 100)
    private String CusCode_;
    @Column(name = "料号", length = 100)
    private String PartCode_;
    @Column(name = "备注", length = 100)
    private String Remark_;
    @Column(name = "AppUser_", length = 100)
    private String AppUser_;
    @Column(name = "AppDate_")
    private Datetime AppDate_;
    @Column(name = "UpdateUser_", length = 100)
    private String UpdateUser_;
    @Column(name = "UpdateDate_")
    private Datetime UpdateDate_;

    // Keeps a CorpNo_ the caller has set and otherwise takes the handle's company. Creator user
    // and time are always reset to the handle's user and now, then onUpdatePost stamps that same
    // user as updater.
    @Override
    public void onInsertPost(IHandle handle) {
        if (CorpNo_ == null)
            CorpNo_ = handle.getCorpNo();
        AppUser_ = handle.getUserCode();
        AppDate_ = new Datetime();
        onUpdatePost(handle);
    }

    // Runs on each update, and on every insert through onInsertPost. It replaces UpdateUser_ and
    // UpdateDate_ and leaves the creation stamp untouched.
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

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String Code_) {
        this.Code_ = Code_;
    }

    public String getCusCode_() {
        return CusCode_;
    }

    public void setCusCode_(String CusCode_) {
        this.CusCode_ = CusCode_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String PartCode_) {
        this.PartCode_ = PartCode_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    // AppUser_ and AppDate_ set through these setters before an insert are replaced by
    // onInsertPost.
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
