/*
 * Configures the shared product picker for the TBType.AO document. It returns to FrmTranAO.modify
 * and uses the stock product service. Both price and input are enabled.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component("FrmTranAO.selectProduct")
@Scope("prototype")
public class FrmTranAOselectProduct extends TWebGatherProducts {

    public FrmTranAOselectProduct() {
        ownerPage = "FrmTranAO.modify";
        serviceCode = "TAppPartStock.SelectProduct";
        // Insertion order of this LinkedHashMap fixes the breadcrumb order: module, document list,
        // edit page.
        menuPath = new LinkedHashMap<>();
        menuPath.put("TStock", Lang.as("库存管理"));
        menuPath.put("FrmTranAO", Lang.as("其他入库单"));
        menuPath.put("FrmTranAO.modify", Lang.as("修改"));
        // 设置传票类型
        setTb(TBType.AO.name());
        setShowPrice(true);
        setShowInput(true);
    }

}
