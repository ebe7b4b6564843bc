/*
 * Configures the TWebGatherProducts bean for type MK, with the "TAppTranOD.SelectProduct" service
 * and both showAvaiSubject and showBomLevelSearch switched on.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component("TFrmTranMK.selectProduct")
@Scope("prototype")
public class TFrmTranMKselectProduct extends TWebGatherProducts {

    public TFrmTranMKselectProduct() {
        super();
        this.ownerPage = "TFrmTranMK.modify";
        this.serviceCode = "TAppTranOD.SelectProduct";
        this.showAvaiSubject = true;        //显示可用商品查询条件
        this.showBomLevelSearch = true;
        this.menuPath = new LinkedHashMap<>();
        this.menuPath.put("TMake", Lang.as("生产管理"));
        this.menuPath.put("TFrmTranMK", Lang.as("生产订单"));
        this.menuPath.put("TFrmTranMK.modify", Lang.as("修改"));
        this.setTb(TBType.MK.name());
        // Input is the only display setter called, so the price and spare settings keep whatever
        // values the parent constructor left in them.
        this.setShowInput(true);
    }
}
