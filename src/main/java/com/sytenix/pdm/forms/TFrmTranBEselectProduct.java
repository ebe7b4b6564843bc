/*
 * Sets the inherited TWebGatherProducts fields for type BE: owner page "TFrmTranBE.modify", the
 * "TAppTranOD.SelectProduct" service, showAvaiSubject, menu path and all three display flags.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

/**
 * Prototype scope means Spring creates a new object each time this bean name is requested, so
 * these fields belong to one instance.
 */
@Component("TFrmTranBE.selectProduct")
@Scope("prototype")
public class TFrmTranBEselectProduct extends TWebGatherProducts {

    public TFrmTranBEselectProduct() {
        super();
        this.ownerPage = "TFrmTranBE.modify";
        this.serviceCode = "TAppTranOD.SelectProduct";
        this.showAvaiSubject = true;    //显示可用商品查询条件
        menuPath = new LinkedHashMap<>();
        menuPath.put("TRetail", Lang.as("零售管理"));
        menuPath.put("TFrmTranBE", Lang.as("零售单"));
        menuPath.put("TFrmTranBE.modify", Lang.as("修改"));
        setTb(TBType.BE.name());
        setShowPrice(true);
        setShowInput(true);
        setShowSpare(true);
    }
}
