/*
 * Persistent record of a company's own profile in s_ourinfo, keyed by company number alone. The
 * fields hold names, codes, address, four area columns, contact data and currency, plus a value of
 * the external Original type. The insert hook fills the company when absent, records the creator
 * and time, then calls the update hook. All other members are plain accessors.
 */
package site.diteng.common.admin.entity;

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
 * The key has only CorpNo_, so each company number maps to a single profile row. The unique index
 * PRIMARY is on UID_.
 */
@Entity
@EntityKey(fields = { "CorpNo_" }, corpNo = true)
@Table(name = "s_ourinfo", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true) })
public class OurInfoEntity extends CustomEntity {
    // Generated surrogate id, mapped to the column labelled primary key in Chinese.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;
    // Company number, up to 10 characters. It is the sole key field, so leaving it null until
    // insert makes onInsertPost take it from the handle.
    @Column(name = "公司别", length = 10)
    private String CorpNo_;
    // Raw integer with no mapping in this class. Nothing here checks which values it takes.
    @Column(name = "Status_")
    private Integer Status_;
    @Column(name = "名称", length = 100)
    private String Name_;
    @Column(name = "ShortName_", length = 100)
    private String ShortName_;
    @Column(name = "IndustryCode_", length = 100)
    private String IndustryCode_;
    @Column(name = "Address_", length = 100)
    private String Address_;
    // Area1_ to Area4_ are four independent text columns of up to 100 characters each. No relation
    // between them is enforced here.
    @Column(name = "Area1_", length = 100)
    private String Area1_;
    @Column(name = "Area2_", length = 100)
    private String Area2_;
    @Column(name = "Area3_", length = 100)
    private String Area3_;
    @Column(name = "Area4_", length = 100)
    private String Area4_;
    @Column(name = "Contact_", length = 100)
    private String Contact_;
    @Column(name = "Currency_", length = 100)
    private String Currency_;
    @Column(name = "Industry_", length = 100)
    private String Industry_;
    @Column(name = "ManagerPhone_", length = 100)
    private String ManagerPhone_;
    // Typed with the Original class from the admin.other package. The column stores whatever that
    // type maps to.
    @Column(name = "Original_")
    private site.diteng.common.admin.other.Original Original_;
    @Column(name = "Tel_", length = 100)
    private String Tel_;
    @Column(name = "CorpMailbox_", length = 100)
    private String CorpMailbox_;
    @Column(name = "Fax_", length = 100)
    private String Fax_;
    // AppUser_ and AppDate_ are set once by onInsertPost. UpdateUser_ and UpdateDate_ are
    // rewritten by onUpdatePost.
    @Column(name = "AppUser_", length = 100)
    private String AppUser_;
    @Column(name = "AppDate_")
    private Datetime AppDate_;
    @Column(name = "UpdateUser_", length = 100)
    private String UpdateUser_;
    @Column(name = "UpdateDate_")
    private Datetime UpdateDate_;

    // Fills a missing company, records the handle's user and the current time as creator, then
    // delegates to onUpdatePost.
    @Override
    public void onInsertPost(IHandle handle) {
        // A company already set by the caller is kept. Only null is replaced.
        if (CorpNo_ == null)
            CorpNo_ = handle.getCorpNo();
        AppUser_ = handle.getUserCode();
        AppDate_ = new Datetime();
        // Reusing the update hook gives a new row matching creator and updater users, with the
        // update time taken just after AppDate_.
        onUpdatePost(handle);
    }

    // Overwrites the last-updater fields on every call, including the one made from onInsertPost.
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

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer Status_) {
        this.Status_ = Status_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String Name_) {
        this.Name_ = Name_;
    }

    public String getShortName_() {
        return ShortName_;
    }

    public void setShortName_(String ShortName_) {
        this.ShortName_ = ShortName_;
    }

    public String getIndustryCode_() {
        return IndustryCode_;
    }

    public void setIndustryCode_(String IndustryCode_) {
        this.IndustryCode_ = IndustryCode_;
    }

    public String getAddress_() {
        return Address_;
    }

    public void setAddress_(String Address_) {
        this.Address_ = Address_;
    }

    public String getArea1_() {
        return Area1_;
    }

    public void setArea1_(String Area1_) {
        this.Area1_ = Area1_;
    }

    public String getArea2_() {
        return Area2_;
    }

    public void setArea2_(String Area2_) {
        this.Area2_ = Area2_;
    }

    public String getArea3_() {
        return Area3_;
    }

    public void setArea3_(String Area3_) {
        this.Area3_ = Area3_;
    }

    public String getArea4_() {
        return Area4_;
    }

    public void setArea4_(String Area4_) {
        this.Area4_ = Area4_;
    }

    public String getContact_() {
        return Contact_;
    }

    public void setContact_(String Contact_) {
        this.Contact_ = Contact_;
    }

    public String getCurrency_() {
        return Currency_;
    }

    public void setCurrency_(String Currency_) {
        this.Currency_ = Currency_;
    }

    public String getIndustry_() {
        return Industry_;
    }

    public void setIndustry_(String Industry_) {
        this.Industry_ = Industry_;
    }

    public String getManagerPhone_() {
        return ManagerPhone_;
    }

    public void setManagerPhone_(String ManagerPhone_) {
        this.ManagerPhone_ = ManagerPhone_;
    }

    public site.diteng.common.admin.other.Original getOriginal_() {
        return Original_;
    }

    public void setOriginal_(site.diteng.common.admin.other.Original Original_) {
        this.Original_ = Original_;
    }

    public String getTel_() {
        return Tel_;
    }

    public void setTel_(String Tel_) {
        this.Tel_ = Tel_;
    }

    public String getCorpMailbox_() {
        return CorpMailbox_;
    }

    public void setCorpMailbox_(String CorpMailbox_) {
        this.CorpMailbox_ = CorpMailbox_;
    }

    public String getFax_() {
        return Fax_;
    }

    public void setFax_(String Fax_) {
        this.Fax_ = Fax_;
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
