/*
 * Configures the type BA product-selection bean over the "TAppPartStock.SelectProduct" service;
 * input is the only display flag set here.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component("TFrmTranBA.selectProduct")
@Scope("prototype")
public class TFrmTranBAselectProduct extends TWebGatherProducts {

    public TFrmTranBAselectProduct() {
        super();
        this.ownerPage = "TFrmTranBA.modify";
        this.serviceCode = "TAppPartStock.SelectProduct";
        // Replaces any map the parent created; the LinkedHashMap keeps the three entries in the
        // order they are added.
        menuPath = new LinkedHashMap<>();
        menuPath.put("TStock", Lang.as("库存管理"));
        menuPath.put("TFrmTranBA", Lang.as("生产领料单"));
        menuPath.put("TFrmTranBA.modify", Lang.as("修改"));
        setTb(TBType.BA.name());
        setShowInput(true);
    }
}
