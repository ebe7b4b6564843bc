/*
 * Maps a row of cusinfo, keyed by CorpNo_ and Code_, holding names, codes, a currency and an
 * OutUPLevel_ choice, plus creation and update audit fields. onInsertPost fills CorpNo_ from the
 * handle when it is null and stamps AppUser_ and AppDate_. It then calls onUpdatePost, which
 * stamps UpdateUser_ and UpdateDate_. These two methods hold all the logic; the other members are
 * accessors.
 */
package site.diteng.common.crm.entity;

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
@Table(name = "cusinfo", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true) })
public class CusInfoEntity extends CustomEntity {
    // The four constants' declaration order fixes their ordinal() values, 0 to 3, and the order of
    // values(). Inserting or reordering constants changes both.
    public enum OutUPLevelEnum {
        OutUP_, OutUP2_, ListUP_, VipUP_
    }
    // Assigned by the persistence layer through @GeneratedValue.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;
    // onInsertPost sets this from the handle only when it is still null, so an explicit corp wins.
    @Column(name = "公司别", length = 10)
    private String CorpNo_;
    // Mapped to column 代码 with length 30, and part of the key with CorpNo_.
    @Column(name = "代码", length = 30)
    private String Code_;
    // A free 100-character string; the setter neither checks it nor looks it up.
    @Column(name = "CommonCusCode_", length = 100)
    private String CommonCusCode_;
    // This customer's own Currency_ column. CurrencyRate takes its home currency from
    // OurInfoEntity, not from here.
    @Column(name = "Currency_", length = 100)
    private String Currency_;
    // Typed as OutUPLevelEnum and null until set, so switch statements on it must handle null
    // first.
    @Column(name = "OutUPLevel_")
    private OutUPLevelEnum OutUPLevel_;
    // SalesCode_, ShortName_ and ObjType_ are 100-character strings stored as given.
    @Column(name = "SalesCode_", length = 100)
    private String SalesCode_;
    @Column(name = "ShortName_", length = 100)
    private String ShortName_;
    @Column(name = "ObjType_", length = 100)
    private String ObjType_;
    // Overwritten with the handle's user on every onInsertPost call.
    @Column(name = "AppUser_", length = 100)
    private String AppUser_;
    @Column(name = "AppDate_")
    private Datetime AppDate_;
    // Set on insert too, because onInsertPost ends by calling onUpdatePost.
    @Column(name = "UpdateUser_", length = 100)
    private String UpdateUser_;
    @Column(name = "UpdateDate_")
    private Datetime UpdateDate_;

    // Order: corp fill, creation stamp, then onUpdatePost. AppDate_ and UpdateDate_ are separate
    // Datetime instances and can differ slightly.
    @Override
    public void onInsertPost(IHandle handle) {
        if (CorpNo_ == null)
            CorpNo_ = handle.getCorpNo();
        AppUser_ = handle.getUserCode();
        AppDate_ = new Datetime();
        onUpdatePost(handle);
    }

    // Writes only UpdateUser_ and UpdateDate_ and leaves the creation fields unchanged.
    @Override
    public void onUpdatePost(IHandle handle) {
        UpdateUser_ = handle.getUserCode();
        UpdateDate_ = new Datetime();
    }

    // Accessors below carry no checks and store references as given.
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

    public String getCommonCusCode_() {
        return CommonCusCode_;
    }

    public void setCommonCusCode_(String CommonCusCode_) {
        this.CommonCusCode_ = CommonCusCode_;
    }

    public String getCurrency_() {
        return Currency_;
    }

    public void setCurrency_(String Currency_) {
        this.Currency_ = Currency_;
    }

    public OutUPLevelEnum getOutUPLevel_() {
        return OutUPLevel_;
    }

    public void setOutUPLevel_(OutUPLevelEnum OutUPLevel_) {
        this.OutUPLevel_ = OutUPLevel_;
    }

    public String getSalesCode_() {
        return SalesCode_;
    }

    public void setSalesCode_(String SalesCode_) {
        this.SalesCode_ = SalesCode_;
    }

    public String getShortName_() {
        return ShortName_;
    }

    public void setShortName_(String ShortName_) {
        this.ShortName_ = ShortName_;
    }

    public String getObjType_() {
        return ObjType_;
    }

    public void setObjType_(String ObjType_) {
        this.ObjType_ = ObjType_;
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
