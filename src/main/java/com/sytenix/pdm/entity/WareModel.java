/*
 * Plain data holder for a product category record. It combines the category's code, order and
 * names with the unit, the disable flag, and the department, asset, depreciation, lifetime and
 * account settings noted beside each field. It has no behaviour beyond getters and setters.
 */
package com.sytenix.pdm.entity;

/**
 * This is not an entity. The number fields are primitive ints and disable is a primitive boolean,
 * so an unset value reads as 0 or false rather than null, and a caller cannot tell an unset asset
 * type from type 0.
 */
public class WareModel {
    // 商品分类代码
    private String classCode;
    // 商品分类顺序
    private int it;
    // 商品分类名称
    private String className;
    // 商品类别名称
    private String wareName;
    // 单位
    private String unit;
    // 禁用否
    private boolean disable;
    // 默认管理部门
    private String defaultManageDept;
    // 资产类别
    private int assetType;
    // 折旧方法
    private int deprecationMethod;
    // 使用寿命
    private int serviceLife;
    // 贷方科目代码
    private String crAccCode;
    // 借方科目代码
    private String drAccCode;
    // 备注
    private String remark;

    public String getClassCode() {
        return classCode;
    }

    public void setClassCode(String classCode) {
        this.classCode = classCode;
    }

    public int getIt() {
        return it;
    }

    public void setIt(int it) {
        this.it = it;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getWareName() {
        return wareName;
    }

    public void setWareName(String wareName) {
        this.wareName = wareName;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * The boolean getter uses the is prefix, so bean-style tools see the property as disable.
     */
    public boolean isDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    public String getDefaultManageDept() {
        return defaultManageDept;
    }

    public void setDefaultManageDept(String defaultManageDept) {
        this.defaultManageDept = defaultManageDept;
    }

    public int getAssetType() {
        return assetType;
    }

    public void setAssetType(int assetType) {
        this.assetType = assetType;
    }

    /**
     * Returns the depreciation method as a bare int. No value is named or checked here, and the
     * setter accepts any int, negatives included.
     */
    public int getDeprecationMethod() {
        return deprecationMethod;
    }

    public void setDeprecationMethod(int deprecationMethod) {
        this.deprecationMethod = deprecationMethod;
    }

    public int getServiceLife() {
        return serviceLife;
    }

    public void setServiceLife(int serviceLife) {
        this.serviceLife = serviceLife;
    }

    public String getCrAccCode() {
        return crAccCode;
    }

    public void setCrAccCode(String crAccCode) {
        this.crAccCode = crAccCode;
    }

    public String getDrAccCode() {
        return drAccCode;
    }

    public void setDrAccCode(String drAccCode) {
        this.drAccCode = drAccCode;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
