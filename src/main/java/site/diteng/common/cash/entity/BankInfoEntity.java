/*
 * Maps a row of scmbank, keyed by CorpNo_ and Code_, holding account details, amounts, flags and
 * integer settings, plus AppUser_/AppDate_ and UpdateUser_/UpdateDate_ audit fields. onInsertPost
 * fills CorpNo_ from the handle if it is unset and stamps AppUser_ and AppDate_. It then calls
 * onUpdatePost to stamp the update pair. These audit writes are the only logic here, and every
 * other member is a plain accessor.
 */
package site.diteng.common.cash.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.UsedEnum;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = "scmbank", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true) })
public class BankInfoEntity extends CustomEntity {
    // The constants are declared as 银行 then 现金, so their ordinal() values are 0 and 1 and values()
    // returns them in that order.
    public enum BankType {
        银行, 现金
    }
    // Filled through @GeneratedValue, not by callers.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;
    // onInsertPost sets this from handle.getCorpNo() only while it is null.
    @Column(name = "公司别", length = 10)
    private String CorpNo_;
    // Mapped to column 代码 with length 30, and part of the key together with CorpNo_.
    @Column(name = "代码", length = 30)
    private String Code_;
    @Column(name = "AccCode_", length = 100)
    private String AccCode_;
    // Boxed Double, so it can be null. Unboxing a null into double throws NullPointerException;
    // OriAmount_ behaves the same way.
    @Column(name = "InitAmount_")
    private Double InitAmount_;
    @Column(name = "名称", length = 100)
    private String Name_;
    @Column(name = "AccountBank_", length = 100)
    private String AccountBank_;
    @Column(name = "AccountName_", length = 100)
    private String AccountName_;
    @Column(name = "AccountNo_", length = 100)
    private String AccountNo_;
    // Automatic_, DealType_ and Type_ are boxed Integers. They can be null, and their setters do
    // no range check.
    @Column(name = "Automatic_")
    private Integer Automatic_;
    @Column(name = "Currency_", length = 100)
    private String Currency_;
    @Column(name = "Cusopr_", length = 100)
    private String Cusopr_;
    @Column(name = "Custid_", length = 100)
    private String Custid_;
    @Column(name = "DealType_")
    private Integer DealType_;
    // Disable_, IsDefault_ and ShareInfo_ are boxed Booleans. Compare them with
    // Boolean.TRUE.equals so a null reads as false instead of throwing.
    @Column(name = "Disable_")
    private Boolean Disable_;
    @Column(name = "IsDefault_")
    private Boolean IsDefault_;
    // The Java field It_ maps to column 序, so the names differ between code and table.
    @Column(name = "序")
    private Integer It_;
    @Column(name = "OriAmount_")
    private Double OriAmount_;
    @Column(name = "PreHost_", length = 100)
    private String PreHost_;
    @Column(name = "备注", length = 100)
    private String Remark_;
    @Column(name = "ShareInfo_")
    private Boolean ShareInfo_;
    @Column(name = "TermId_", length = 100)
    private String TermId_;
    @Column(name = "Type_")
    private Integer Type_;
    // Holds the framework's UsedEnum directly and can be null when unset.
    @Column(name = "Used_")
    private UsedEnum Used_;
    // Replaced with the handle's user by onInsertPost, even if it was set earlier.
    @Column(name = "AppUser_", length = 100)
    private String AppUser_;
    @Column(name = "AppDate_")
    private Datetime AppDate_;
    // Rewritten by onUpdatePost, which onInsertPost also calls, so it is set on insert too.
    @Column(name = "UpdateUser_", length = 100)
    private String UpdateUser_;
    @Column(name = "UpdateDate_")
    private Datetime UpdateDate_;

    // Runs the corp fill, then the AppUser_/AppDate_ stamp, then onUpdatePost. The two Datetime
    // values are created separately and can differ slightly.
    @Override
    public void onInsertPost(IHandle handle) {
        if (CorpNo_ == null)
            CorpNo_ = handle.getCorpNo();
        AppUser_ = handle.getUserCode();
        AppDate_ = new Datetime();
        onUpdatePost(handle);
    }

    // Writes only UpdateUser_ and UpdateDate_ and leaves the creation pair alone.
    @Override
    public void onUpdatePost(IHandle handle) {
        UpdateUser_ = handle.getUserCode();
        UpdateDate_ = new Datetime();
    }

    // The accessors below pass values through without checks or copies.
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

    public String getAccCode_() {
        return AccCode_;
    }

    public void setAccCode_(String AccCode_) {
        this.AccCode_ = AccCode_;
    }

    public Double getInitAmount_() {
        return InitAmount_;
    }

    public void setInitAmount_(Double InitAmount_) {
        this.InitAmount_ = InitAmount_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String Name_) {
        this.Name_ = Name_;
    }

    public String getAccountBank_() {
        return AccountBank_;
    }

    public void setAccountBank_(String AccountBank_) {
        this.AccountBank_ = AccountBank_;
    }

    public String getAccountName_() {
        return AccountName_;
    }

    public void setAccountName_(String AccountName_) {
        this.AccountName_ = AccountName_;
    }

    public String getAccountNo_() {
        return AccountNo_;
    }

    public void setAccountNo_(String AccountNo_) {
        this.AccountNo_ = AccountNo_;
    }

    public Integer getAutomatic_() {
        return Automatic_;
    }

    public void setAutomatic_(Integer Automatic_) {
        this.Automatic_ = Automatic_;
    }

    public String getCurrency_() {
        return Currency_;
    }

    public void setCurrency_(String Currency_) {
        this.Currency_ = Currency_;
    }

    public String getCusopr_() {
        return Cusopr_;
    }

    public void setCusopr_(String Cusopr_) {
        this.Cusopr_ = Cusopr_;
    }

    public String getCustid_() {
        return Custid_;
    }

    public void setCustid_(String Custid_) {
        this.Custid_ = Custid_;
    }

    public Integer getDealType_() {
        return DealType_;
    }

    public void setDealType_(Integer DealType_) {
        this.DealType_ = DealType_;
    }

    public Boolean getDisable_() {
        return Disable_;
    }

    public void setDisable_(Boolean Disable_) {
        this.Disable_ = Disable_;
    }

    public Boolean getIsDefault_() {
        return IsDefault_;
    }

    public void setIsDefault_(Boolean IsDefault_) {
        this.IsDefault_ = IsDefault_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer It_) {
        this.It_ = It_;
    }

    public Double getOriAmount_() {
        return OriAmount_;
    }

    public void setOriAmount_(Double OriAmount_) {
        this.OriAmount_ = OriAmount_;
    }

    public String getPreHost_() {
        return PreHost_;
    }

    public void setPreHost_(String PreHost_) {
        this.PreHost_ = PreHost_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public Boolean getShareInfo_() {
        return ShareInfo_;
    }

    public void setShareInfo_(Boolean ShareInfo_) {
        this.ShareInfo_ = ShareInfo_;
    }

    public String getTermId_() {
        return TermId_;
    }

    public void setTermId_(String TermId_) {
        this.TermId_ = TermId_;
    }

    public Integer getType_() {
        return Type_;
    }

    public void setType_(Integer Type_) {
        this.Type_ = Type_;
    }

    public UsedEnum getUsed_() {
        return Used_;
    }

    public void setUsed_(UsedEnum Used_) {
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
