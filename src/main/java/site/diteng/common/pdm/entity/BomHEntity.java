/*
 * Maps one row of BOMH, keyed by CorpNo_ and TBNo_. OrdHeadEntity.getBOML1 joins this table to
 * BOML1 and BOMB and filters on its CusCode_ and Final_. The hooks fill the company when it is
 * unset, stamp the creator and updater on insert, and stamp only the updater on update. The rest
 * of the class is getters and setters.
 */
package site.diteng.common.pdm.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Table(name = "BOMH", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true) })
public class BomHEntity extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;
    // Filled from the handle on insert only while it is null.
    @Column(name = "公司别", length = 10)
    private String CorpNo_;
    @Column(name = "单号", length = 30)
    private String TBNo_;
    // Integer wrapper, null until set; check it before unboxing.
    @Column(name = "Status_")
    private Integer Status_;
    // Boolean wrapper, where null is a third state besides true and false.
    @Column(name = "UpdatePartLevel_")
    private Boolean UpdatePartLevel_;
    // AppDate_ and AppUser_ are overwritten by onInsertPost.
    @Column(name = "AppDate_")
    private Datetime AppDate_;
    @Column(name = "AppUser_", length = 100)
    private String AppUser_;
    // getBOML1 matches this against the requested customer code or an empty string, so a row with
    // an empty value matches whichever customer is asked for.
    @Column(name = "CusCode_", length = 100)
    private String CusCode_;
    // getBOML1 returns lines only from heads where this is true; a null value does not satisfy
    // that condition.
    @Column(name = "Final_")
    private Boolean Final_;
    @Column(name = "ManageNo_", length = 100)
    private String ManageNo_;
    @Column(name = "备注", length = 100)
    private String Remark_;
    // Uses FastDate while the audit columns use Datetime, so convert before comparing them.
    @Column(name = "TBDate_")
    private FastDate TBDate_;
    // UpdateDate_ and UpdateUser_ are rewritten by both hooks.
    @Column(name = "UpdateDate_")
    private Datetime UpdateDate_;
    @Column(name = "UpdateUser_", length = 100)
    private String UpdateUser_;
    @Column(name = "Ver_")
    private Integer Ver_;
    @Column(name = "TB_", length = 100)
    private String TB_;

    // Keeps a preset company, stamps the creator, then runs onUpdatePost so the updater columns
    // are also set on insert.
    @Override
    public void onInsertPost(IHandle handle) {
        if (CorpNo_ == null)
            CorpNo_ = handle.getCorpNo();
        AppUser_ = handle.getUserCode();
        AppDate_ = new Datetime();
        onUpdatePost(handle);
    }

    // Restamps only the updater columns; the creator columns stay as first written.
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

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer Status_) {
        this.Status_ = Status_;
    }

    public Boolean getUpdatePartLevel_() {
        return UpdatePartLevel_;
    }

    public void setUpdatePartLevel_(Boolean UpdatePartLevel_) {
        this.UpdatePartLevel_ = UpdatePartLevel_;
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

    public String getCusCode_() {
        return CusCode_;
    }

    public void setCusCode_(String CusCode_) {
        this.CusCode_ = CusCode_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public String getManageNo_() {
        return ManageNo_;
    }

    public void setManageNo_(String ManageNo_) {
        this.ManageNo_ = ManageNo_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public FastDate getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(FastDate TBDate_) {
        this.TBDate_ = TBDate_;
    }

    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    public void setUpdateDate_(Datetime UpdateDate_) {
        this.UpdateDate_ = UpdateDate_;
    }

    public String getUpdateUser_() {
        return UpdateUser_;
    }

    public void setUpdateUser_(String UpdateUser_) {
        this.UpdateUser_ = UpdateUser_;
    }

    public Integer getVer_() {
        return Ver_;
    }

    public void setVer_(Integer Ver_) {
        this.Ver_ = Ver_;
    }

    public String getTB_() {
        return TB_;
    }

    public void setTB_(String TB_) {
        this.TB_ = TB_;
    }
}
