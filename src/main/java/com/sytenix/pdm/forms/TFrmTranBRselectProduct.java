/*
 * Configures the type BR product-selection bean over "TAppPartStock.SelectProduct"; setShowInput
 * is the only display setter called.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component("TFrmTranBR.selectProduct")
@Scope("prototype")
public class TFrmTranBRselectProduct extends TWebGatherProducts {

    public TFrmTranBRselectProduct() {
        super();
        this.ownerPage = "TFrmTranBR.modify";
        this.serviceCode = "TAppPartStock.SelectProduct";
        // Each key is paired with the label that Lang.as returns for the given text; keys run from
        // the module down to the modify page.
        menuPath = new LinkedHashMap<>();
        menuPath.put("TStock", Lang.as("库存管理"));
        menuPath.put("TFrmTranBR", Lang.as("库存报损单"));
        menuPath.put("TFrmTranBR.modify", Lang.as("修改"));
        setTb(TBType.BR.name());
        setShowInput(true);
    }
}
