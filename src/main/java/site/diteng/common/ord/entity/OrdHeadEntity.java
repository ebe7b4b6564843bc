/*
 * Maps one row of the OrdH table, keyed by CorpNo_ and TBNo_. The insert hook fills the company
 * when it is unset and stamps the creator and updater; the update hook restamps only the updater.
 * The class also carries a static query, getBOML1, which joins BOML1 lines to their BOMH head and
 * BOMB rows and lists customer-specific lines ahead of generic ones.
 */
package site.diteng.common.ord.entity;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

/**
 * Same key pair as OrdBodyEntity without It_, so one head row matches by key any number of body
 * rows.
 */
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Table(name = "OrdH", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true) })
public class OrdHeadEntity extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;
    @Column(name = "公司别", length = 10)
    private String CorpNo_;
    @Column(name = "单号", length = 30)
    private String TBNo_;
    @Column(name = "CusCode_", length = 100)
    private String CusCode_;
    @Column(name = "ManageNo_", length = 100)
    private String ManageNo_;
    // Integer wrapper that stays null until set, so check it for null before unboxing.
    @Column(name = "Status_")
    private Integer Status_;
    @Column(name = "TBDate_")
    private Datetime TBDate_;
    @Column(name = "WHCode_", length = 100)
    private String WHCode_;
    @Column(name = "AppUser_", length = 100)
    private String AppUser_;
    @Column(name = "AppDate_")
    private Datetime AppDate_;
    @Column(name = "UpdateUser_", length = 100)
    private String UpdateUser_;
    @Column(name = "UpdateDate_")
    private Datetime UpdateDate_;

    // Keeps a preset company, stamps the creator, then calls onUpdatePost so the updater columns
    // are filled on insert too.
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

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public String getCusCode_() {
        return CusCode_;
    }

    public void setCusCode_(String CusCode_) {
        this.CusCode_ = CusCode_;
    }

    public String getManageNo_() {
        return ManageNo_;
    }

    public void setManageNo_(String ManageNo_) {
        this.ManageNo_ = ManageNo_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer Status_) {
        this.Status_ = Status_;
    }

    public Datetime getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(Datetime TBDate_) {
        this.TBDate_ = TBDate_;
    }

    public String getWHCode_() {
        return WHCode_;
    }

    public void setWHCode_(String WHCode_) {
        this.WHCode_ = WHCode_;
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

    // 客户（或通用）已生效的产品 BOM
    public static DataSet getBOML1(IHandle handle, String cusCode, String partCode) {
        MysqlQuery query = new MysqlQuery(handle);
        // The %s placeholders take the table names. Each l1 line is tied to its BOM head h by
        // company and document number.
        query.add("select l1.* from %s l1 inner join %s h on h.CorpNo_=l1.CorpNo_ and h.TBNo_=l1.TBNo_", "BOML1", "BOMH");
        // Joining b on the same document key lets the where clause filter by b.PartCode_.
        query.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "BOMB"); // the product's BOM
        // Limits rows to the current company, the given part and heads whose Final_ is true. The
        // in list holds cusCode and an empty string, so both a customer BOM and a generic one
        // match. A null cusCode becomes an empty string: null gives in ('', ''), which leaves only
        // generic heads.
        query.addWhere().eq("l1.CorpNo_", handle.getCorpNo()).eq("b.PartCode_", partCode).eq("h.Final_", true)
                .in("h.CusCode_", java.util.List.of(cusCode == null ? "" : cusCode, "")).build();
        // An empty CusCode_ sorts before any non-empty one, so descending order puts customer rows
        // first. For example, with cusCode C01 the C01 lines come first and the generic lines
        // follow. No order is set for lines within one head.
        query.add("order by h.CusCode_ desc");
        // The opened query itself is returned as the DataSet. When no head matches, it is empty
        // rather than null.
        query.openReadonly();
        return query;
    }
}
