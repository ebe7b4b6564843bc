/*
 * Maps the partsalesarea table, which sets a protection status for a combination of part, sales
 * area and store customer code, together with the brand corporation and update audit fields. The
 * class has no generated key and no insert hook, so rows are identified only by their composite
 * index. All eight fields are non-nullable and must be set by the caller.
 */
package com.sytenix.pdm.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * The PRIMARY index is PartCode_, SalesArea_ and CusCode_ without BrandCorpNo_, so each part, area
 * and store combination can exist only once in the whole table, even across different brand
 * corporations.
 */
@Component
@Entity
@Table(name = "partsalesarea", indexes = { @Index(name = "PRIMARY", columnList = "PartCode_,SalesArea_,CusCode_", unique = true)
})
@SqlServer(type = SqlServerType.Mysql)
@Description("商品专卖区域设置")
public class Partsalesarea extends CustomEntity {

    @Column(name = "品牌企业编号", length = 10, nullable = false)
    private String BrandCorpNo_;

    @Column(name = "商品编号", length = 18, nullable = false)
    private String PartCode_;

    @Column(name = "专卖区域", length = 30, nullable = false)
    private String SalesArea_;

    @Column(name = "专卖店代码", length = 10, nullable = false)
    private String CusCode_;

    // Status_ is an Integer with no default, and its values are not constrained here.
    @Column(name = "专卖保护状态", length = 11, nullable = false)
    private Integer Status_;

    @Column(name = "更新人员", length = 10, nullable = false)
    private String UpdateUser_;

    // Only update audit fields exist, with no creation pair, so rewriting a row keeps no record of
    // who first created it.
    @Column(name = "更新日期", nullable = false, columnDefinition = "datetime")
    private Datetime UpdateDate_;

    @Column(name = "更新标识", length = 38, nullable = false)
    private String UpdateKey_;

    public String getBrandCorpNo_() {
        return BrandCorpNo_;
    }

    public void setBrandCorpNo_(String brandCorpNo_) {
        BrandCorpNo_ = brandCorpNo_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String partCode_) {
        PartCode_ = partCode_;
    }

    public String getSalesArea_() {
        return SalesArea_;
    }

    public void setSalesArea_(String salesArea_) {
        SalesArea_ = salesArea_;
    }

    public String getCusCode_() {
        return CusCode_;
    }

    public void setCusCode_(String cusCode_) {
        CusCode_ = cusCode_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer status_) {
        Status_ = status_;
    }

    public String getUpdateUser_() {
        return UpdateUser_;
    }

    public void setUpdateUser_(String updateUser_) {
        UpdateUser_ = updateUser_;
    }

    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    public void setUpdateDate_(Datetime updateDate_) {
        UpdateDate_ = updateDate_;
    }

    public String getUpdateKey_() {
        return UpdateKey_;
    }

    public void setUpdateKey_(String updateKey_) {
        UpdateKey_ = updateKey_;
    }

}
