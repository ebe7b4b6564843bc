/*
 * Configures the shared product picker for the TBType.ML document. It returns to FrmTranML.modify
 * and queries TAppPartStock.SelectProduct. Only input is enabled.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component("FrmTranML.selectProduct")
@Scope("prototype")
public class FrmTranMLselectProduct extends TWebGatherProducts {

    public FrmTranMLselectProduct() {
        ownerPage = "FrmTranML.modify";
        serviceCode = "TAppPartStock.SelectProduct";
        // LinkedHashMap keeps breadcrumb entries in put order: stock module, document list, edit
        // page.
        menuPath = new LinkedHashMap<>();
        menuPath.put("TStock", Lang.as("库存管理"));
        menuPath.put("FrmTranML", Lang.as("杂项需求单"));
        menuPath.put("FrmTranML.modify", Lang.as("修改"));
        // 设置传票类型
        setTb(TBType.ML.name());
        setShowInput(true);
    }

}
