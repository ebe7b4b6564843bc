/*
 * Holds one row of table PartInfo, the record for a code within a corp. The row carries text
 * descriptors, three class strings, brand, spec, unit, several Double amounts, Integer status and
 * control values, a source enum, and creation and update stamps. Rows are identified by CorpNo_
 * and Code_, while the unique PRIMARY index covers UID_ alone. When the framework calls the insert
 * hook, a missing corp is taken from the handle and AppUser_ and AppDate_ record the creator. The
 * update hook then sets UpdateUser_ and UpdateDate_, and later update hook calls overwrite those
 * two again. No setter validates or derives any value.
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

/**
 * These key names match the capitalised Java fields CorpNo_ and Code_, case included, so renaming
 * either field requires the same change here.
 */
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = "PartInfo", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true) })
public class PartinfoEntity extends CustomEntity {
    // Nested public enums are reached by callers as PartinfoEntity.PartAudit and so on. Of the
    // three, only PartSourceEnum types a field in this class.
    public enum PartAudit {
        待审核, 审核通过, 审核拒绝
    }
    // PartSource_ holds 自制件, 外购件, 委外件 or null.
    public enum PartSourceEnum {
        自制件, 外购件, 委外件
    }
    public enum PartUsed {
        使用中, 已停用
    }
    // Generated id and the column of the unique PRIMARY index. It is not part of the EntityKey.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;
    @Column(name = "公司别", length = 10)
    private String CorpNo_;
    // Limited to 30 characters, shorter than LongCode_ and the other 100-character strings. It is
    // the second key field, after CorpNo_.
    @Column(name = "代码", length = 30)
    private String Code_;
    @Column(name = "PYCode_", length = 100)
    private String PYCode_;
    // Integer wrapper, null when unset. No range or level check is made here.
    @Column(name = "BomLevel_")
    private Integer BomLevel_;
    @Column(name = "BoxNum_")
    private Double BoxNum_;
    @Column(name = "Brand_", length = 100)
    private String Brand_;
    // The three class strings are independent 100-character values. This class does not check that
    // Class2_ or Class3_ belong under Class1_.
    @Column(name = "Class1_", length = 100)
    private String Class1_;
    @Column(name = "Class2_", length = 100)
    private String Class2_;
    @Column(name = "Class3_", length = 100)
    private String Class3_;
    @Column(name = "Classify_")
    private Integer Classify_;
    // The Double amounts CostUP_, InUP_, ListUP_, OutUP_, OutUP2_ and VipUP_ are stored exactly as
    // set, and none is derived from another here. Binary rounding applies, e.g. 0.1 + 0.2 gives
    // 0.30000000000000004, so compare them with a tolerance. Each can be null.
    @Column(name = "CostUP_")
    private Double CostUP_;
    @Column(name = "Desc_", length = 100)
    private String Desc_;
    @Column(name = "FileNum_")
    private Integer FileNum_;
    @Column(name = "InUP_")
    private Double InUP_;
    @Column(name = "LongCode_", length = 100)
    private String LongCode_;
    @Column(name = "Marque_", length = 100)
    private String Marque_;
    // Typed with PartSourceEnum, so only its three constants or null can be assigned.
    @Column(name = "PartSource_")
    private PartSourceEnum PartSource_;
    @Column(name = "Spec_", length = 100)
    private String Spec_;
    @Column(name = "SupCode_", length = 100)
    private String SupCode_;
    @Column(name = "Unit_", length = 100)
    private String Unit_;
    // Boolean wrapper with three states. getUseLotNumber_() returns it unchanged, so unboxing a
    // null result throws NullPointerException.
    @Column(name = "UseLotNumber_")
    private Boolean UseLotNumber_;
    // Held as an Integer code, with no range check or enum conversion in this class.
    @Column(name = "Used_")
    private Integer Used_;
    // AllowDiscount_ and the later Integer fields PartViewTop_, PushMonth_, SalesStatus_, Status_
    // and UPControl_ carry no checks. Their setters accept any Integer, including null and
    // negatives.
    @Column(name = "AllowDiscount_")
    private Integer AllowDiscount_;
    @Column(name = "CWCode_", length = 100)
    private String CWCode_;
    @Column(name = "DefaultCW_", length = 100)
    private String DefaultCW_;
    @Column(name = "EnDesc_", length = 100)
    private String EnDesc_;
    @Column(name = "ListUP_")
    private Double ListUP_;
    // Boolean wrapper like UseLotNumber_, so a null getLowerShelf_() result must be checked before
    // unboxing.
    @Column(name = "LowerShelf_")
    private Boolean LowerShelf_;
    @Column(name = "ObjType_", length = 100)
    private String ObjType_;
    @Column(name = "OutUP2_")
    private Double OutUP2_;
    @Column(name = "OutUP_")
    private Double OutUP_;
    @Column(name = "PartViewTop_")
    private Integer PartViewTop_;
    @Column(name = "PushMonth_")
    private Integer PushMonth_;
    @Column(name = "SalesStatus_")
    private Integer SalesStatus_;
    @Column(name = "Status_")
    private Integer Status_;
    @Column(name = "UPControl_")
    private Integer UPControl_;
    @Column(name = "VipUP_")
    private Double VipUP_;
    // Creation stamp pair with AppDate_. onInsertPost assigns both unconditionally, so values set
    // through setAppUser_ or setAppDate_ before insert are replaced.
    @Column(name = "AppUser_", length = 100)
    private String AppUser_;
    @Column(name = "AppDate_")
    private Datetime AppDate_;
    // Last-change stamp pair with UpdateDate_. onUpdatePost rewrites both on each call.
    @Column(name = "UpdateUser_", length = 100)
    private String UpdateUser_;
    @Column(name = "UpdateDate_")
    private Datetime UpdateDate_;

    // Fills CorpNo_ from the handle only when it is null, records the creator and creation time,
    // then delegates to onUpdatePost. On a new row UpdateUser_ therefore equals AppUser_. The two
    // times come from separate Datetime objects and may differ slightly.
    @Override
    public void onInsertPost(IHandle handle) {
        if (CorpNo_ == null)
            CorpNo_ = handle.getCorpNo();
        AppUser_ = handle.getUserCode();
        AppDate_ = new Datetime();
        onUpdatePost(handle);
    }

    // Stamps the handle's user and a fresh Datetime, replacing any earlier update stamp.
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

    public String getPYCode_() {
        return PYCode_;
    }

    public void setPYCode_(String PYCode_) {
        this.PYCode_ = PYCode_;
    }

    public Integer getBomLevel_() {
        return BomLevel_;
    }

    public void setBomLevel_(Integer BomLevel_) {
        this.BomLevel_ = BomLevel_;
    }

    public Double getBoxNum_() {
        return BoxNum_;
    }

    public void setBoxNum_(Double BoxNum_) {
        this.BoxNum_ = BoxNum_;
    }

    public String getBrand_() {
        return Brand_;
    }

    public void setBrand_(String Brand_) {
        this.Brand_ = Brand_;
    }

    public String getClass1_() {
        return Class1_;
    }

    public void setClass1_(String Class1_) {
        this.Class1_ = Class1_;
    }

    public String getClass2_() {
        return Class2_;
    }

    public void setClass2_(String Class2_) {
        this.Class2_ = Class2_;
    }

    public String getClass3_() {
        return Class3_;
    }

    public void setClass3_(String Class3_) {
        this.Class3_ = Class3_;
    }

    public Integer getClassify_() {
        return Classify_;
    }

    public void setClassify_(Integer Classify_) {
        this.Classify_ = Classify_;
    }

    public Double getCostUP_() {
        return CostUP_;
    }

    public void setCostUP_(Double CostUP_) {
        this.CostUP_ = CostUP_;
    }

    public String getDesc_() {
        return Desc_;
    }

    public void setDesc_(String Desc_) {
        this.Desc_ = Desc_;
    }

    public Integer getFileNum_() {
        return FileNum_;
    }

    public void setFileNum_(Integer FileNum_) {
        this.FileNum_ = FileNum_;
    }

    public Double getInUP_() {
        return InUP_;
    }

    public void setInUP_(Double InUP_) {
        this.InUP_ = InUP_;
    }

    public String getLongCode_() {
        return LongCode_;
    }

    public void setLongCode_(String LongCode_) {
        this.LongCode_ = LongCode_;
    }

    public String getMarque_() {
        return Marque_;
    }

    public void setMarque_(String Marque_) {
        this.Marque_ = Marque_;
    }

    public PartSourceEnum getPartSource_() {
        return PartSource_;
    }

    public void setPartSource_(PartSourceEnum PartSource_) {
        this.PartSource_ = PartSource_;
    }

    public String getSpec_() {
        return Spec_;
    }

    public void setSpec_(String Spec_) {
        this.Spec_ = Spec_;
    }

    public String getSupCode_() {
        return SupCode_;
    }

    public void setSupCode_(String SupCode_) {
        this.SupCode_ = SupCode_;
    }

    public String getUnit_() {
        return Unit_;
    }

    public void setUnit_(String Unit_) {
        this.Unit_ = Unit_;
    }

    public Boolean getUseLotNumber_() {
        return UseLotNumber_;
    }

    public void setUseLotNumber_(Boolean UseLotNumber_) {
        this.UseLotNumber_ = UseLotNumber_;
    }

    public Integer getUsed_() {
        return Used_;
    }

    public void setUsed_(Integer Used_) {
        this.Used_ = Used_;
    }

    public Integer getAllowDiscount_() {
        return AllowDiscount_;
    }

    public void setAllowDiscount_(Integer AllowDiscount_) {
        this.AllowDiscount_ = AllowDiscount_;
    }

    public String getCWCode_() {
        return CWCode_;
    }

    public void setCWCode_(String CWCode_) {
        this.CWCode_ = CWCode_;
    }

    public String getDefaultCW_() {
        return DefaultCW_;
    }

    public void setDefaultCW_(String DefaultCW_) {
        this.DefaultCW_ = DefaultCW_;
    }

    public String getEnDesc_() {
        return EnDesc_;
    }

    public void setEnDesc_(String EnDesc_) {
        this.EnDesc_ = EnDesc_;
    }

    public Double getListUP_() {
        return ListUP_;
    }

    public void setListUP_(Double ListUP_) {
        this.ListUP_ = ListUP_;
    }

    public Boolean getLowerShelf_() {
        return LowerShelf_;
    }

    public void setLowerShelf_(Boolean LowerShelf_) {
        this.LowerShelf_ = LowerShelf_;
    }

    public String getObjType_() {
        return ObjType_;
    }

    public void setObjType_(String ObjType_) {
        this.ObjType_ = ObjType_;
    }

    public Double getOutUP2_() {
        return OutUP2_;
    }

    public void setOutUP2_(Double OutUP2_) {
        this.OutUP2_ = OutUP2_;
    }

    public Double getOutUP_() {
        return OutUP_;
    }

    public void setOutUP_(Double OutUP_) {
        this.OutUP_ = OutUP_;
    }

    public Integer getPartViewTop_() {
        return PartViewTop_;
    }

    public void setPartViewTop_(Integer PartViewTop_) {
        this.PartViewTop_ = PartViewTop_;
    }

    public Integer getPushMonth_() {
        return PushMonth_;
    }

    public void setPushMonth_(Integer PushMonth_) {
        this.PushMonth_ = PushMonth_;
    }

    public Integer getSalesStatus_() {
        return SalesStatus_;
    }

    public void setSalesStatus_(Integer SalesStatus_) {
        this.SalesStatus_ = SalesStatus_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer Status_) {
        this.Status_ = Status_;
    }

    public Integer getUPControl_() {
        return UPControl_;
    }

    public void setUPControl_(Integer UPControl_) {
        this.UPControl_ = UPControl_;
    }

    public Double getVipUP_() {
        return VipUP_;
    }

    public void setVipUP_(Double VipUP_) {
        this.VipUP_ = VipUP_;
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
