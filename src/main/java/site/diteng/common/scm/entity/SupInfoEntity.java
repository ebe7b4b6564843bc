/*
 * Entity for the supinfo table, one row per company and supplier code, with contact, tax, payment,
 * area, bank and link fields. The insert hook fills an unset company from the session and stamps
 * the creator into AppUser_ and AppDate_. It then calls the update hook, which stamps UpdateUser_
 * and UpdateDate_; updates restamp only those two. Most accessors pass the field through
 * unchanged, but getContact_ wraps its value in an Optional.
 */
package site.diteng.common.scm.entity;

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
import java.util.Optional;

/**
 * The entity key is company plus Code_, scoped to the company; UID_ carries the unique index named
 * PRIMARY.
 */
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = "supinfo", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true) })
public class SupInfoEntity extends CustomEntity {
    // the order is the stored SupType_ value, as TAppSupInfo.overview labels it
    public enum SupType {
        /**
         * Ordinal 0 is 普通供应商 and 5 is 物流供应商, so a stored SupType_ of 1 maps to 协力供应商 through
         * SupType.values()[1].
         */
        普通供应商, 协力供应商, 渠道供应商, 个体户供应商, 云仓供应商, 物流供应商
    }
    // Generated on insert; leave it null for new rows.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;
    // The company, code, name and remark columns use Chinese labels, not the field names.
    @Column(name = "公司别", length = 10)
    private String CorpNo_;
    @Column(name = "代码", length = 30)
    private String Code_;
    // Each String field below declares a length of 100.
    @Column(name = "PYCode_", length = 100)
    private String PYCode_;
    @Column(name = "Address_", length = 100)
    private String Address_;
    @Column(name = "Contact_", length = 100)
    private String Contact_;
    @Column(name = "Currency_", length = 100)
    private String Currency_;
    // The Boolean, Double and Integer wrappers below are null when never set, and unboxing them
    // then throws NullPointerException.
    @Column(name = "Depute_")
    private Boolean Depute_;
    // InitAmount_ is a nullable Double; the hooks set no default amount.
    @Column(name = "InitAmount_")
    private Double InitAmount_;
    @Column(name = "Mobile_", length = 100)
    private String Mobile_;
    @Column(name = "名称", length = 100)
    private String Name_;
    @Column(name = "ObjCode_", length = 100)
    private String ObjCode_;
    @Column(name = "PurCheckCode_", length = 100)
    private String PurCheckCode_;
    @Column(name = "备注", length = 100)
    private String Remark_;
    @Column(name = "ShortName_", length = 100)
    private String ShortName_;
    @Column(name = "TaxRate_")
    private Double TaxRate_;
    @Column(name = "TaxType_")
    private Integer TaxType_;
    @Column(name = "VineCorp_", length = 100)
    private String VineCorp_;
    @Column(name = "Accredit_")
    private Integer Accredit_;
    // AllowCreatePart_ and GetLastUP_ are plain nullable flags; the hooks give them no defaults.
    @Column(name = "AllowCreatePart_")
    private Boolean AllowCreatePart_;
    @Column(name = "ApDay_")
    private Integer ApDay_;
    // Area1_ through Area5_ are five separate string columns.
    @Column(name = "Area1_", length = 100)
    private String Area1_;
    @Column(name = "Area2_", length = 100)
    private String Area2_;
    @Column(name = "Area3_", length = 100)
    private String Area3_;
    @Column(name = "Area4_", length = 100)
    private String Area4_;
    @Column(name = "Area5_", length = 100)
    private String Area5_;
    @Column(name = "CWCode_", length = 100)
    private String CWCode_;
    @Column(name = "Disable_")
    private Boolean Disable_;
    // Discount_ is a Double with no range applied in this class.
    @Column(name = "Discount_")
    private Double Discount_;
    @Column(name = "ERPCode_", length = 100)
    private String ERPCode_;
    @Column(name = "Email_", length = 100)
    private String Email_;
    @Column(name = "Fax_", length = 100)
    private String Fax_;
    @Column(name = "Final_")
    private Boolean Final_;
    @Column(name = "GetLastUP_")
    private Boolean GetLastUP_;
    @Column(name = "InVine_")
    private Boolean InVine_;
    // Coordinates are stored as text, so any parsing to numbers is left to callers.
    @Column(name = "Latitude_", length = 100)
    private String Latitude_;
    @Column(name = "Longitude_", length = 100)
    private String Longitude_;
    // ObjType_ here is a free string, unlike the enum used for obj_type_ in PerSupInfoEntity.
    @Column(name = "ObjType_", length = 100)
    private String ObjType_;
    @Column(name = "PayClass_", length = 100)
    private String PayClass_;
    @Column(name = "PayDays_")
    private Integer PayDays_;
    @Column(name = "PayType_")
    private Integer PayType_;
    @Column(name = "RegCode_", length = 100)
    private String RegCode_;
    @Column(name = "ReportRemark_", length = 100)
    private String ReportRemark_;
    @Column(name = "SalesCode_", length = 100)
    private String SalesCode_;
    @Column(name = "SupAccountBank_", length = 100)
    private String SupAccountBank_;
    @Column(name = "SupAccountNo_", length = 100)
    private String SupAccountNo_;
    // Stored as an Integer index into SupType, not as the enum itself.
    @Column(name = "SupType_")
    private Integer SupType_;
    @Column(name = "Tel1_", length = 100)
    private String Tel1_;
    // AppUser_ and AppDate_ are the creation stamps set by onInsertPost.
    @Column(name = "AppUser_", length = 100)
    private String AppUser_;
    @Column(name = "AppDate_")
    private Datetime AppDate_;
    // UpdateUser_ and UpdateDate_ are set by onUpdatePost on both insert and update.
    @Column(name = "UpdateUser_", length = 100)
    private String UpdateUser_;
    @Column(name = "UpdateDate_")
    private Datetime UpdateDate_;

    @Override
    public void onInsertPost(IHandle handle) {
        // A company set by the caller is kept; only a null value takes the session's company.
        if (CorpNo_ == null)
            CorpNo_ = handle.getCorpNo();
        AppUser_ = handle.getUserCode();
        AppDate_ = new Datetime();
        // On insert, the update stamps receive the same user as AppUser_.
        onUpdatePost(handle);
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        // Runs on every update and replaces any values given through the setters.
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

    // A company set here before the insert hook runs is kept over the session default.
    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public String getCode_() {
        return Code_;
    }

    // Together with the company, this forms the entity key.
    public void setCode_(String Code_) {
        this.Code_ = Code_;
    }

    public String getPYCode_() {
        return PYCode_;
    }

    public void setPYCode_(String PYCode_) {
        this.PYCode_ = PYCode_;
    }

    public String getAddress_() {
        return Address_;
    }

    public void setAddress_(String Address_) {
        this.Address_ = Address_;
    }

    // Unlike the other getters, this returns an Optional that is empty when Contact_ is null, so
    // callers must unwrap it.
    public Optional<String> getContact_() {
        return Optional.ofNullable(Contact_);
    }

    // The setter still takes a plain String, so the getter and setter types differ.
    public void setContact_(String Contact_) {
        this.Contact_ = Contact_;
    }

    public String getCurrency_() {
        return Currency_;
    }

    public void setCurrency_(String Currency_) {
        this.Currency_ = Currency_;
    }

    public Boolean getDepute_() {
        return Depute_;
    }

    public void setDepute_(Boolean Depute_) {
        this.Depute_ = Depute_;
    }

    public Double getInitAmount_() {
        return InitAmount_;
    }

    // Accepts null; the hooks do not fill it.
    public void setInitAmount_(Double InitAmount_) {
        this.InitAmount_ = InitAmount_;
    }

    public String getMobile_() {
        return Mobile_;
    }

    public void setMobile_(String Mobile_) {
        this.Mobile_ = Mobile_;
    }

    public String getName_() {
        return Name_;
    }

    // Name_ maps to the column 名称, while ShortName_ keeps its own column.
    public void setName_(String Name_) {
        this.Name_ = Name_;
    }

    public String getObjCode_() {
        return ObjCode_;
    }

    public void setObjCode_(String ObjCode_) {
        this.ObjCode_ = ObjCode_;
    }

    public String getPurCheckCode_() {
        return PurCheckCode_;
    }

    public void setPurCheckCode_(String PurCheckCode_) {
        this.PurCheckCode_ = PurCheckCode_;
    }

    public String getRemark_() {
        return Remark_;
    }

    // Remark_ maps to the column 备注 and is separate from ReportRemark_.
    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public String getShortName_() {
        return ShortName_;
    }

    public void setShortName_(String ShortName_) {
        this.ShortName_ = ShortName_;
    }

    public Double getTaxRate_() {
        return TaxRate_;
    }

    public void setTaxRate_(Double TaxRate_) {
        this.TaxRate_ = TaxRate_;
    }

    public Integer getTaxType_() {
        return TaxType_;
    }

    public void setTaxType_(Integer TaxType_) {
        this.TaxType_ = TaxType_;
    }

    public String getVineCorp_() {
        return VineCorp_;
    }

    public void setVineCorp_(String VineCorp_) {
        this.VineCorp_ = VineCorp_;
    }

    public Integer getAccredit_() {
        return Accredit_;
    }

    // Accredit_ is an Integer; this class enforces no range on it.
    public void setAccredit_(Integer Accredit_) {
        this.Accredit_ = Accredit_;
    }

    public Boolean getAllowCreatePart_() {
        return AllowCreatePart_;
    }

    public void setAllowCreatePart_(Boolean AllowCreatePart_) {
        this.AllowCreatePart_ = AllowCreatePart_;
    }

    public Integer getApDay_() {
        return ApDay_;
    }

    public void setApDay_(Integer ApDay_) {
        this.ApDay_ = ApDay_;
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

    public String getArea5_() {
        return Area5_;
    }

    public void setArea5_(String Area5_) {
        this.Area5_ = Area5_;
    }

    public String getCWCode_() {
        return CWCode_;
    }

    public void setCWCode_(String CWCode_) {
        this.CWCode_ = CWCode_;
    }

    public Boolean getDisable_() {
        return Disable_;
    }

    // Disable_ and Final_ are separate flags, and either can be null.
    public void setDisable_(Boolean Disable_) {
        this.Disable_ = Disable_;
    }

    public Double getDiscount_() {
        return Discount_;
    }

    public void setDiscount_(Double Discount_) {
        this.Discount_ = Discount_;
    }

    public String getERPCode_() {
        return ERPCode_;
    }

    public void setERPCode_(String ERPCode_) {
        this.ERPCode_ = ERPCode_;
    }

    public String getEmail_() {
        return Email_;
    }

    public void setEmail_(String Email_) {
        this.Email_ = Email_;
    }

    public String getFax_() {
        return Fax_;
    }

    public void setFax_(String Fax_) {
        this.Fax_ = Fax_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    // A null Final_ is neither true nor false; compare with Boolean.TRUE to treat null as false.
    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public Boolean getGetLastUP_() {
        return GetLastUP_;
    }

    public void setGetLastUP_(Boolean GetLastUP_) {
        this.GetLastUP_ = GetLastUP_;
    }

    public Boolean getInVine_() {
        return InVine_;
    }

    // InVine_ is a nullable flag; VineCorp_ is a separate string field.
    public void setInVine_(Boolean InVine_) {
        this.InVine_ = InVine_;
    }

    public String getLatitude_() {
        return Latitude_;
    }

    public void setLatitude_(String Latitude_) {
        this.Latitude_ = Latitude_;
    }

    public String getLongitude_() {
        return Longitude_;
    }

    public void setLongitude_(String Longitude_) {
        this.Longitude_ = Longitude_;
    }

    public String getObjType_() {
        return ObjType_;
    }

    public void setObjType_(String ObjType_) {
        this.ObjType_ = ObjType_;
    }

    public String getPayClass_() {
        return PayClass_;
    }

    public void setPayClass_(String PayClass_) {
        this.PayClass_ = PayClass_;
    }

    public Integer getPayDays_() {
        return PayDays_;
    }

    // PayDays_ and PayType_ are independent Integers; neither setter checks a range.
    public void setPayDays_(Integer PayDays_) {
        this.PayDays_ = PayDays_;
    }

    public Integer getPayType_() {
        return PayType_;
    }

    public void setPayType_(Integer PayType_) {
        this.PayType_ = PayType_;
    }

    public String getRegCode_() {
        return RegCode_;
    }

    public void setRegCode_(String RegCode_) {
        this.RegCode_ = RegCode_;
    }

    public String getReportRemark_() {
        return ReportRemark_;
    }

    public void setReportRemark_(String ReportRemark_) {
        this.ReportRemark_ = ReportRemark_;
    }

    public String getSalesCode_() {
        return SalesCode_;
    }

    public void setSalesCode_(String SalesCode_) {
        this.SalesCode_ = SalesCode_;
    }

    public String getSupAccountBank_() {
        return SupAccountBank_;
    }

    public void setSupAccountBank_(String SupAccountBank_) {
        this.SupAccountBank_ = SupAccountBank_;
    }

    public String getSupAccountNo_() {
        return SupAccountNo_;
    }

    // SupAccountBank_ and SupAccountNo_ are set independently; nothing here ties one to the other.
    public void setSupAccountNo_(String SupAccountNo_) {
        this.SupAccountNo_ = SupAccountNo_;
    }

    // To map to the enum, use SupType.values()[getSupType_()]. A null value throws
    // NullPointerException on unboxing, and a value outside 0 to 5 throws
    // ArrayIndexOutOfBoundsException.
    public Integer getSupType_() {
        return SupType_;
    }

    // Keep the value within 0 to 5 so that it maps to one of the six SupType entries.
    public void setSupType_(Integer SupType_) {
        this.SupType_ = SupType_;
    }

    public String getTel1_() {
        return Tel1_;
    }

    public void setTel1_(String Tel1_) {
        this.Tel1_ = Tel1_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    // onInsertPost replaces this value on insert.
    public void setAppUser_(String AppUser_) {
        this.AppUser_ = AppUser_;
    }

    // Null on a new object until onInsertPost runs.
    public Datetime getAppDate_() {
        return AppDate_;
    }

    // onInsertPost replaces this value on insert with the current time.
    public void setAppDate_(Datetime AppDate_) {
        this.AppDate_ = AppDate_;
    }

    public String getUpdateUser_() {
        return UpdateUser_;
    }

    // Replaced on every insert and update.
    public void setUpdateUser_(String UpdateUser_) {
        this.UpdateUser_ = UpdateUser_;
    }

    // Null on a new object until onInsertPost or onUpdatePost runs.
    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    // Replaced on every insert and update with the current time.
    public void setUpdateDate_(Datetime UpdateDate_) {
        this.UpdateDate_ = UpdateDate_;
    }
}
