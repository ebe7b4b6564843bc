/*
 * Maps one body line of a combined product to the s_link_goods_bind_body table: the item that
 * belongs to a bind_sn_, its quantity, whether it is a gift, and who created and last changed it.
 * The two post hooks fill the four audit fields, so callers set only the business columns.
 */
package com.sytenix.pdm.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * A corp may hold each item only once per bind_sn_, because the entity key and the unique index
 * both cover corp_no_, bind_sn_ and item_code_. UID_ is the generated row id.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "bind_sn_", "item_code_" }, corpNo = true)
@Table(name = "s_link_goods_bind_body", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_bind_sn_item_code", columnList = "corp_no_,bind_sn_,item_code_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("组合商品单身")
public class S_link_goods_bind_body extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "主键", nullable = false, length = 19)
    private Long UID_;
    @Column(name = "公司别", nullable = false, length = 10)
    private String corp_no_;
    @Column(name = "组合商品货号", nullable = false, length = 30)
    private String bind_sn_;
    @Column(name = "商品编号", nullable = false, length = 18)
    private String item_code_;
    // item_quantity_ and is_gift_ are declared nullable = false and this class gives them no
    // default, so the caller must set both before an insert.
    @Column(name = "数量", nullable = false, length = 11)
    private Integer item_quantity_;
    @Column(name = "赠品", nullable = false, length = 1)
    private Boolean is_gift_;
    @Column(name = "建档人员", nullable = false, length = 10)
    private String app_user_;
    @Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
    private Datetime app_date_;
    @Column(name = "更新人员", nullable = false, length = 10)
    private String update_user_;
    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_date_;

    // Calls super first, then stamps creator and updater with the handle's user code and two fresh
    // Datetime values, so a new line starts with matching app_ and update_ fields.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        app_user_ = handle.getUserCode();
        app_date_ = new Datetime();
        update_user_ = handle.getUserCode();
        update_date_ = new Datetime();
    }

    // Only the update_ pair changes here; app_user_ and app_date_ keep the values written at
    // insert.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        update_user_ = handle.getUserCode();
        update_date_ = new Datetime();
    }

    public Long getUID_() { return UID_; }
    public void setUID_(Long UID_) { this.UID_ = UID_; }
    public String getCorp_no_() { return corp_no_; }
    public void setCorp_no_(String corp_no_) { this.corp_no_ = corp_no_; }
    public String getBind_sn_() { return bind_sn_; }
    public void setBind_sn_(String bind_sn_) { this.bind_sn_ = bind_sn_; }
    public String getItem_code_() { return item_code_; }
    public void setItem_code_(String item_code_) { this.item_code_ = item_code_; }
    public Integer getItem_quantity_() { return item_quantity_; }
    public void setItem_quantity_(Integer item_quantity_) { this.item_quantity_ = item_quantity_; }
    public Boolean getIs_gift_() { return is_gift_; }
    public void setIs_gift_(Boolean is_gift_) { this.is_gift_ = is_gift_; }
    public String getApp_user_() { return app_user_; }
    public void setApp_user_(String app_user_) { this.app_user_ = app_user_; }
    public Datetime getApp_date_() { return app_date_; }
    public void setApp_date_(Datetime app_date_) { this.app_date_ = app_date_; }
    public String getUpdate_user_() { return update_user_; }
    public void setUpdate_user_(String update_user_) { this.update_user_ = update_user_; }
    public Datetime getUpdate_date_() { return update_date_; }
    public void setUpdate_date_(Datetime update_date_) { this.update_date_ = update_date_; }
}
