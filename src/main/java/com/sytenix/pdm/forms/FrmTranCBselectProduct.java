/*
 * Configures the shared product picker for the TBType.CB document under purchasing. Unlike the
 * stock-based pickers, it queries TAppTranDA.SelectProduct.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component("FrmTranCB.selectProduct")
@Scope("prototype")
public class FrmTranCBselectProduct extends TWebGatherProducts {

    /**
     * Only price is enabled here, and the input flag keeps the base default.
     */
    public FrmTranCBselectProduct() {
        ownerPage = "FrmTranCB.modify";
        serviceCode = "TAppTranDA.SelectProduct";
        menuPath = new LinkedHashMap<>();
        menuPath.put("TPur", Lang.as("进货管理"));
        menuPath.put("FrmTranCB", Lang.as("委外采购报价单"));
        menuPath.put("FrmTranCB.modify", Lang.as("修改"));
        // 设置传票类型
        setTb(TBType.CB.name());
        setShowPrice(true);
    }

}
