/*
 * Maps one row of the cussales table, tying a customer code to a sales code within a company, with
 * CorpNo_, CusCode_ and SalesCode_ as the entity key and the generated UID_ as the unique PRIMARY
 * index. The insert hook fills in the company and the creating user and time, then reuses the
 * update hook, so a new row starts with matching update stamps. Status_ and Source_ are stored as
 * plain Integers, and the nested enums give their numbering through ordinal order.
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
@EntityKey(fields = { "CorpNo_", "CusCode_", "SalesCode_" }, corpNo = true)
@Table(name = "cussales", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true) })
public class Cussales extends CustomEntity {
    // Ordinals are 手动 = 0 and 同步 = 1; nothing in this class converts Source_ to or from this enum.
    public enum CusSalesSource {
        手动, 同步
    }
    // Its ordinal is what setStatus_(CusSalesStatus) stores, 使用中 = 0 and 已停用 = 1, so reordering
    // constants or inserting new ones changes the meaning of rows already saved.
    public enum CusSalesStatus {
        使用中, 已停用
    }
    // UID_ and CorpNo_ map to column names that differ from the field names, and the Column name
    // is the one used in the table.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;
    @Column(name = "公司别", length = 10)
    private String CorpNo_;
    @Column(name = "CusCode_", length = 30)
    private String CusCode_;
    @Column(name = "SalesCode_", length = 30)
    private String SalesCode_;
    @Column(name = "AppUser_", length = 100)
    private String AppUser_;
    @Column(name = "Level_", length = 100)
    private String Level_;
    @Column(name = "Source_")
    private Integer Source_;
    @Column(name = "Status_")
    private Integer Status_;
    @Column(name = "AppDate_")
    private Datetime AppDate_;
    @Column(name = "UpdateUser_", length = 100)
    private String UpdateUser_;
    @Column(name = "UpdateDate_")
    private Datetime UpdateDate_;

    // Keeps a CorpNo_ the caller already set, otherwise takes the handle's company. AppUser_ and
    // AppDate_ are always overwritten with the current user and time, then onUpdatePost stamps the
    // same user as updater.
    @Override
    public void onInsertPost(IHandle handle) {
        if (CorpNo_ == null)
            CorpNo_ = handle.getCorpNo();
        AppUser_ = handle.getUserCode();
        AppDate_ = new Datetime();
        onUpdatePost(handle);
    }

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

    public String getCusCode_() {
        return CusCode_;
    }

    public void setCusCode_(String CusCode_) {
        this.CusCode_ = CusCode_;
    }

    public String getSalesCode_() {
        return SalesCode_;
    }

    public void setSalesCode_(String SalesCode_) {
        this.SalesCode_ = SalesCode_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String AppUser_) {
        this.AppUser_ = AppUser_;
    }

    public String getLevel_() {
        return Level_;
    }

    public void setLevel_(String Level_) {
        this.Level_ = Level_;
    }

    public Integer getSource_() {
        return Source_;
    }

    public void setSource_(Integer Source_) {
        this.Source_ = Source_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer Status_) {
        this.Status_ = Status_;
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

    // Stores status.ordinal(), so 已停用 becomes 1. A null status throws NullPointerException, and a
    // bare null argument does not compile because it matches both setStatus_ overloads.
    public void setStatus_(CusSalesStatus status) {
        this.Status_ = status.ordinal();
    }
}
