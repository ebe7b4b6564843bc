/*
 * Maps one line of BOML1, keyed by CorpNo_, TBNo_ and It_. TBNo_ ties each line to a BOMH head,
 * which is the join OrdHeadEntity.getBOML1 uses. Numeric and flag columns are wrapper types with
 * no defaults here. The hooks handle the audit columns as the other entities do.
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
 * A three-field key: one document number can hold many lines, told apart by It_.
 */
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Table(name = "BOML1", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true) })
public class BomL1Entity extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;
    @Column(name = "公司别", length = 10)
    private String CorpNo_;
    @Column(name = "单号", length = 30)
    private String TBNo_;
    // Integer wrapper, null until set.
    @Column(name = "序")
    private Integer It_;
    // AssNum_ is a Double and BaseNum_ an Integer. Arithmetic that combines them unboxes both and
    // throws NullPointerException if either is null.
    @Column(name = "AssNum_")
    private Double AssNum_;
    @Column(name = "BaseNum_")
    private Integer BaseNum_;
    @Column(name = "BomType_", length = 100)
    private String BomType_;
    @Column(name = "Genre_", length = 100)
    private String Genre_;
    // getBOML1 filters on the part code held in BOMB, not on this line's part code.
    @Column(name = "料号", length = 100)
    private String PartCode_;
    @Column(name = "ProcCode_", length = 100)
    private String ProcCode_;
    @Column(name = "备注", length = 100)
    private String Remark_;
    @Column(name = "Unit_", length = 100)
    private String Unit_;
    // Rewritten by both hooks.
    @Column(name = "UpdateDate_")
    private Datetime UpdateDate_;
    // AppDate_ and AppUser_ are written only by onInsertPost and overwrite any value set earlier.
    @Column(name = "AppDate_")
    private Datetime AppDate_;
    @Column(name = "AppUser_", length = 100)
    private String AppUser_;
    // AtCost_, Final_, MainMaterial_ and Select_ are Boolean wrappers that may be null, so test
    // them with Boolean.TRUE.equals.
    @Column(name = "AtCost_")
    private Boolean AtCost_;
    @Column(name = "AxleNum_")
    private Double AxleNum_;
    // This line's Final_ is separate from the BOMH Final_ that getBOML1 filters on.
    @Column(name = "Final_")
    private Boolean Final_;
    // FixedLoss_ and LoseRate_ are Double wrappers, so check them for null before using them in
    // any calculation.
    @Column(name = "FixedLoss_")
    private Double FixedLoss_;
    @Column(name = "LoseRate_")
    private Double LoseRate_;
    @Column(name = "MainMaterial_")
    private Boolean MainMaterial_;
    @Column(name = "Select_")
    private Boolean Select_;
    // Rewritten by both hooks.
    @Column(name = "UpdateUser_", length = 100)
    private String UpdateUser_;

    // Keeps a preset company, stamps the creator, then calls onUpdatePost so the updater is set on
    // insert too.
    @Override
    public void onInsertPost(IHandle handle) {
        if (CorpNo_ == null)
            CorpNo_ = handle.getCorpNo();
        AppUser_ = handle.getUserCode();
        AppDate_ = new Datetime();
        onUpdatePost(handle);
    }

    // Overwrites UpdateUser_ and UpdateDate_ each time it runs, including from onInsertPost.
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

    public Double getAssNum_() {
        return AssNum_;
    }

    public void setAssNum_(Double AssNum_) {
        this.AssNum_ = AssNum_;
    }

    public Integer getBaseNum_() {
        return BaseNum_;
    }

    public void setBaseNum_(Integer BaseNum_) {
        this.BaseNum_ = BaseNum_;
    }

    public String getBomType_() {
        return BomType_;
    }

    public void setBomType_(String BomType_) {
        this.BomType_ = BomType_;
    }

    public String getGenre_() {
        return Genre_;
    }

    public void setGenre_(String Genre_) {
        this.Genre_ = Genre_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String PartCode_) {
        this.PartCode_ = PartCode_;
    }

    public String getProcCode_() {
        return ProcCode_;
    }

    public void setProcCode_(String ProcCode_) {
        this.ProcCode_ = ProcCode_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public String getUnit_() {
        return Unit_;
    }

    public void setUnit_(String Unit_) {
        this.Unit_ = Unit_;
    }

    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    public void setUpdateDate_(Datetime UpdateDate_) {
        this.UpdateDate_ = UpdateDate_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime AppDate_) {
        this.AppDate_ = AppDate_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String AppUser_) {
        this.AppUser_ = AppUser_;
    }

    public Boolean getAtCost_() {
        return AtCost_;
    }

    public void setAtCost_(Boolean AtCost_) {
        this.AtCost_ = AtCost_;
    }

    public Double getAxleNum_() {
        return AxleNum_;
    }

    public void setAxleNum_(Double AxleNum_) {
        this.AxleNum_ = AxleNum_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public Double getFixedLoss_() {
        return FixedLoss_;
    }

    public void setFixedLoss_(Double FixedLoss_) {
        this.FixedLoss_ = FixedLoss_;
    }

    public Double getLoseRate_() {
        return LoseRate_;
    }

    public void setLoseRate_(Double LoseRate_) {
        this.LoseRate_ = LoseRate_;
    }

    public Boolean getMainMaterial_() {
        return MainMaterial_;
    }

    public void setMainMaterial_(Boolean MainMaterial_) {
        this.MainMaterial_ = MainMaterial_;
    }

    public Boolean getSelect_() {
        return Select_;
    }

    public void setSelect_(Boolean Select_) {
        this.Select_ = Select_;
    }

    public String getUpdateUser_() {
        return UpdateUser_;
    }

    public void setUpdateUser_(String UpdateUser_) {
        this.UpdateUser_ = UpdateUser_;
    }
}
