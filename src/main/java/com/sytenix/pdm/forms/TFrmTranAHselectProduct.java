/*
 * Configures the type AH product-selection bean; among the display setters only setShowInput is
 * called, so price and spare keep the parent's values.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component("TFrmTranAH.selectProduct")
@Scope("prototype")
public class TFrmTranAHselectProduct extends TWebGatherProducts {

    public TFrmTranAHselectProduct() {
        super();
        this.ownerPage = "TFrmTranAH.modify";
        this.serviceCode = "TAppPartStock.SelectProduct";
        menuPath = new LinkedHashMap<>();
        menuPath.put("TStock", Lang.as("库存管理"));
        menuPath.put("TFrmTranAH", Lang.as("库别调拨单"));
        menuPath.put("TFrmTranAH.modify", Lang.as("修改"));
        // The type is handed over as a string via name(), which gives exactly the enum constant's
        // identifier "AH".
        setTb(TBType.AH.name());
        setShowInput(true);
    }
}
