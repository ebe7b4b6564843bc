/*
 * Fills the inherited fields for type OD: owner page "TFrmTranOD.modify", service
 * "TAppTranOD.SelectProduct", showAvaiSubject, a three-entry menu path and all three display
 * flags.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

/**
 * Because of prototype scope, Spring creates one instance per request for this bean name, so state
 * set in the constructor is not shared.
 */
@Component("TFrmTranOD.selectProduct")
@Scope("prototype")
public class TFrmTranODselectProduct extends TWebGatherProducts {

    public TFrmTranODselectProduct() {
        super();
        this.ownerPage = "TFrmTranOD.modify";
        this.serviceCode = "TAppTranOD.SelectProduct";
        this.showAvaiSubject = true;    //显示可用商品查询条件
        menuPath = new LinkedHashMap<>();
        menuPath.put("TOrd", Lang.as("销售管理"));
        menuPath.put("TFrmTranOD", Lang.as("销售订单"));
        menuPath.put("TFrmTranOD.modify", Lang.as("修改"));
        setTb(TBType.OD.name());
        setShowPrice(true);
        setShowInput(true);
        setShowSpare(true);
    }
}
