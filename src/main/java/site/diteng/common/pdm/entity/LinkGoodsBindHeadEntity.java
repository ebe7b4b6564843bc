/*
 * Maps rows of s_link_goods_bind_head, keyed by company and bind_sn_, each holding a bind name and
 * a bind weight. The insert hook supplies a missing company and records app_user_ and app_date_.
 * It then calls the update hook, which records update_user_ and update_date_ on each call.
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

@Entity
@EntityKey(fields = { "corp_no_", "bind_sn_" }, corpNo = true)
@Table(name = "s_link_goods_bind_head", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true) })
public class LinkGoodsBindHeadEntity extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;
    @Column(name = "公司别", length = 10)
    private String corp_no_;
    // bind_sn_ is declared up to 30 characters and forms the entity key together with corp_no_.
    // UID_ is generated separately.
    @Column(name = "bind_sn_", length = 30)
    private String bind_sn_;
    @Column(name = "bind_name_", length = 100)
    private String bind_name_;
    // bind_weight_ is a boxed Double and stays null until set. No range or sign is checked.
    @Column(name = "bind_weight_")
    private Double bind_weight_;
    @Column(name = "app_user_", length = 100)
    private String app_user_;
    @Column(name = "app_date_")
    private Datetime app_date_;
    @Column(name = "update_user_", length = 100)
    private String update_user_;
    @Column(name = "update_date_")
    private Datetime update_date_;

    // Keeps a caller-set corp_no_ and always overwrites app_user_ and app_date_ with the handle's
    // user and now.
    @Override
    public void onInsertPost(IHandle handle) {
        if (corp_no_ == null)
            corp_no_ = handle.getCorpNo();
        app_user_ = handle.getUserCode();
        app_date_ = new Datetime();
        // Delegating stamps the update columns on insert as well, with a second Datetime that may
        // differ slightly from app_date_.
        onUpdatePost(handle);
    }

    // Runs on each update and replaces whatever was set through setUpdate_user_ or
    // setUpdate_date_.
    @Override
    public void onUpdatePost(IHandle handle) {
        update_user_ = handle.getUserCode();
        update_date_ = new Datetime();
    }

    public Long getUID_() {
        return UID_;
    }

    public void setUID_(Long UID_) {
        this.UID_ = UID_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    // A company set here before insert survives onInsertPost, which fills only a null.
    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getBind_sn_() {
        return bind_sn_;
    }

    public void setBind_sn_(String bind_sn_) {
        this.bind_sn_ = bind_sn_;
    }

    public String getBind_name_() {
        return bind_name_;
    }

    public void setBind_name_(String bind_name_) {
        this.bind_name_ = bind_name_;
    }

    public Double getBind_weight_() {
        return bind_weight_;
    }

    public void setBind_weight_(Double bind_weight_) {
        this.bind_weight_ = bind_weight_;
    }

    public String getApp_user_() {
        return app_user_;
    }

    public void setApp_user_(String app_user_) {
        this.app_user_ = app_user_;
    }

    public Datetime getApp_date_() {
        return app_date_;
    }

    public void setApp_date_(Datetime app_date_) {
        this.app_date_ = app_date_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }

    public void setUpdate_user_(String update_user_) {
        this.update_user_ = update_user_;
    }

    public Datetime getUpdate_date_() {
        return update_date_;
    }

    public void setUpdate_date_(Datetime update_date_) {
        this.update_date_ = update_date_;
    }
}
