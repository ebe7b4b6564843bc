/*
 * Configures the shared product picker for the TBType.BI document. It returns to FrmTranBI.modify
 * and queries TAppPartStock.SelectProduct. Only input is enabled, and the price flag keeps the
 * base default.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component("FrmTranBI.selectProduct")
@Scope("prototype")
public class FrmTranBIselectProduct extends TWebGatherProducts {

    public FrmTranBIselectProduct() {
        ownerPage = "FrmTranBI.modify";
        serviceCode = "TAppPartStock.SelectProduct";
        // Entries are shown in the order put, from module down to edit page.
        menuPath = new LinkedHashMap<>();
        menuPath.put("TStock", Lang.as("库存管理"));
        menuPath.put("FrmTranBI", Lang.as("杂项领料单"));
        menuPath.put("FrmTranBI.modify", Lang.as("修改"));
        // 设置传票类型
        setTb(TBType.BI.name());
        setShowInput(true);
    }

}
