/*
 * Entity for table TranA2B, keyed by company, TBNo_ and It_. Each row carries PurNo_ and PurIt_
 * text, a generated UID_ under the unique PRIMARY index, and audit stamps filled by the hooks.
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

@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Table(name = "TranA2B", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true) })
public class Trana2b extends CustomEntity {
    // Generated key kept outside the EntityKey, which uses CorpNo_, TBNo_ and It_.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;
    @Column(name = "公司别", length = 10)
    private String CorpNo_;
    @Column(name = "单号", length = 30)
    private String TBNo_;
    // It_ is an Integer that can be null, even though it is part of the key.
    @Column(name = "序")
    private Integer It_;
    // PurIt_ is a String of up to 100 characters, while the row's own It_ is an Integer.
    @Column(name = "PurIt_", length = 100)
    private String PurIt_;
    // PurNo_ allows 100 characters, more than the 30 of TBNo_ in this class.
    @Column(name = "PurNo_", length = 100)
    private String PurNo_;
    @Column(name = "AppUser_", length = 100)
    private String AppUser_;
    @Column(name = "AppDate_")
    private Datetime AppDate_;
    @Column(name = "UpdateUser_", length = 100)
    private String UpdateUser_;
    @Column(name = "UpdateDate_")
    private Datetime UpdateDate_;

    @Override
    public void onInsertPost(IHandle handle) {
        // A company that is already set is kept; otherwise the handle's company is used. Creator
        // and creation time are set on every insert, and onUpdatePost then adds the update pair.
        if (CorpNo_ == null)
            CorpNo_ = handle.getCorpNo();
        AppUser_ = handle.getUserCode();
        AppDate_ = new Datetime();
        onUpdatePost(handle);
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        // Also run at the end of onInsertPost, so values stored through the update setters are
        // overwritten.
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

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer It_) {
        this.It_ = It_;
    }

    public String getPurIt_() {
        return PurIt_;
    }

    public void setPurIt_(String PurIt_) {
        // No length check runs here; EntityUtils.validateEntityFieldLength can test a value
        // against the 100 limit.
        this.PurIt_ = PurIt_;
    }

    public String getPurNo_() {
        return PurNo_;
    }

    public void setPurNo_(String PurNo_) {
        // Stored as given; the 100-character limit is applied only where validateEntityFieldLength
        // is called.
        this.PurNo_ = PurNo_;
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
        // A value set here is replaced whenever onUpdatePost runs.
        this.UpdateDate_ = UpdateDate_;
    }
}
