/*
 * Maps one row of table WorkStep, a work step identified per corp by its step code. The row holds
 * a name, a group, a process code, a sequence number, standard hours and a wage, plus flags. Some
 * flags are Booleans and others are two-valued enums. Insert and update hooks fill the audit
 * columns: AppUser_ and AppDate_ on insert, UpdateUser_ and UpdateDate_ on every insert and
 * update. Apart from the hooks, the type only has plain getters and setters.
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
 * Records are identified by corp plus step code; the unique PRIMARY index is on the generated
 * UID_.
 */
@Entity
@EntityKey(fields = { "CorpNo_", "StepCode_" }, corpNo = true)
@Table(name = "WorkStep", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true) })
public class WorkStepEntity extends CustomEntity {
    // AutoEquipmentEnum, DataUpdateEnum and QualityInspectionEnum each have the same two
    // constants, 否 then 是, so changing their order changes which constant a given position refers
    // to.
    public enum AutoEquipmentEnum {
        否, 是
    }
    public enum DataUpdateEnum {
        否, 是
    }
    // MakeTypeEnum has a single constant, so a non-null MakeType_ can only be 扫码.
    public enum MakeTypeEnum {
        扫码
    }
    public enum QualityInspectionEnum {
        否, 是
    }
    // Generated identity, null until the row is stored.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;
    @Column(name = "公司别", length = 10)
    private String CorpNo_;
    @Column(name = "StepCode_", length = 30)
    private String StepCode_;
    @Column(name = "AppUser_", length = 100)
    private String AppUser_;
    // Sequence value of the step, kept in the column named 序 although the field is It_.
    @Column(name = "序")
    private Integer It_;
    // StdHour_ and StepWage_ are nullable Doubles; nothing here validates ranges or computes one
    // from the other.
    @Column(name = "StdHour_")
    private Double StdHour_;
    @Column(name = "UpdateUser_", length = 100)
    private String UpdateUser_;
    @Column(name = "AutoEquipment_")
    private AutoEquipmentEnum AutoEquipment_;
    // Unlike the enum flags, BarcodeInspect_, Disable_ and Piecework_ are Booleans and can be null
    // as well as true or false.
    @Column(name = "BarcodeInspect_")
    private Boolean BarcodeInspect_;
    @Column(name = "DataUpdate_")
    private DataUpdateEnum DataUpdate_;
    @Column(name = "Disable_")
    private Boolean Disable_;
    @Column(name = "GroupName_", length = 100)
    private String GroupName_;
    @Column(name = "MakeType_")
    private MakeTypeEnum MakeType_;
    @Column(name = "Piecework_")
    private Boolean Piecework_;
    @Column(name = "ProcCode_", length = 100)
    private String ProcCode_;
    @Column(name = "QualityInspection_")
    private QualityInspectionEnum QualityInspection_;
    @Column(name = "备注", length = 100)
    private String Remark_;
    @Column(name = "StepName_", length = 100)
    private String StepName_;
    @Column(name = "StepWage_")
    private Double StepWage_;
    // AppDate_ and UpdateDate_ are written by the hooks below; values set through their setters
    // are replaced when the row is inserted or updated.
    @Column(name = "AppDate_")
    private Datetime AppDate_;
    @Column(name = "UpdateDate_")
    private Datetime UpdateDate_;

    // The corp is filled from the handle only when unset, while AppUser_ and AppDate_ are always
    // set to the handle's user and now.
    @Override
    public void onInsertPost(IHandle handle) {
        if (CorpNo_ == null)
            CorpNo_ = handle.getCorpNo();
        AppUser_ = handle.getUserCode();
        AppDate_ = new Datetime();
        // Delegating to the update hook gives a new step its UpdateUser_ and UpdateDate_ straight
        // away.
        onUpdatePost(handle);
    }

    // Each update stamps the acting user and the current time, overwriting earlier update values.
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

    public String getStepCode_() {
        return StepCode_;
    }

    public void setStepCode_(String StepCode_) {
        this.StepCode_ = StepCode_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String AppUser_) {
        this.AppUser_ = AppUser_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer It_) {
        this.It_ = It_;
    }

    public Double getStdHour_() {
        return StdHour_;
    }

    public void setStdHour_(Double StdHour_) {
        this.StdHour_ = StdHour_;
    }

    public String getUpdateUser_() {
        return UpdateUser_;
    }

    public void setUpdateUser_(String UpdateUser_) {
        this.UpdateUser_ = UpdateUser_;
    }

    public AutoEquipmentEnum getAutoEquipment_() {
        return AutoEquipment_;
    }

    public void setAutoEquipment_(AutoEquipmentEnum AutoEquipment_) {
        this.AutoEquipment_ = AutoEquipment_;
    }

    public Boolean getBarcodeInspect_() {
        return BarcodeInspect_;
    }

    public void setBarcodeInspect_(Boolean BarcodeInspect_) {
        this.BarcodeInspect_ = BarcodeInspect_;
    }

    public DataUpdateEnum getDataUpdate_() {
        return DataUpdate_;
    }

    public void setDataUpdate_(DataUpdateEnum DataUpdate_) {
        this.DataUpdate_ = DataUpdate_;
    }

    public Boolean getDisable_() {
        return Disable_;
    }

    public void setDisable_(Boolean Disable_) {
        this.Disable_ = Disable_;
    }

    public String getGroupName_() {
        return GroupName_;
    }

    public void setGroupName_(String GroupName_) {
        this.GroupName_ = GroupName_;
    }

    public MakeTypeEnum getMakeType_() {
        return MakeType_;
    }

    public void setMakeType_(MakeTypeEnum MakeType_) {
        this.MakeType_ = MakeType_;
    }

    public Boolean getPiecework_() {
        return Piecework_;
    }

    public void setPiecework_(Boolean Piecework_) {
        this.Piecework_ = Piecework_;
    }

    public String getProcCode_() {
        return ProcCode_;
    }

    public void setProcCode_(String ProcCode_) {
        this.ProcCode_ = ProcCode_;
    }

    public QualityInspectionEnum getQualityInspection_() {
        return QualityInspection_;
    }

    public void setQualityInspection_(QualityInspectionEnum QualityInspection_) {
        this.QualityInspection_ = QualityInspection_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public String getStepName_() {
        return StepName_;
    }

    public void setStepName_(String StepName_) {
        this.StepName_ = StepName_;
    }

    public Double getStepWage_() {
        return StepWage_;
    }

    public void setStepWage_(Double StepWage_) {
        this.StepWage_ = StepWage_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime AppDate_) {
        this.AppDate_ = AppDate_;
    }

    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    public void setUpdateDate_(Datetime UpdateDate_) {
        this.UpdateDate_ = UpdateDate_;
    }
}
