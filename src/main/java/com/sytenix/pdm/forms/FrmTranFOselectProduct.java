/*
 * Configures the shared product picker for the TBType.FO document under sales. It queries
 * TAppTranOD.SelectProduct and returns to FrmTranFO.modify.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component("FrmTranFO.selectProduct")
@Scope("prototype")
public class FrmTranFOselectProduct extends TWebGatherProducts {

    public FrmTranFOselectProduct() {
        ownerPage = "FrmTranFO.modify";
        serviceCode = "TAppTranOD.SelectProduct";
        menuPath = new LinkedHashMap<>();
        menuPath.put("TOrd", Lang.as("销售管理"));
        menuPath.put("FrmTranFO", Lang.as("预测订单"));
        menuPath.put("FrmTranFO.modify", Lang.as("修改"));
        // 设置传票类型
        setTb(TBType.FO.name());
        // Price is switched off explicitly rather than left at the base default, while input stays
        // on.
        setShowPrice(false);
        setShowInput(true);
    }

}
