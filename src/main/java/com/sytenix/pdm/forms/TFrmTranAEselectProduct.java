/*
 * Fills the inherited TWebGatherProducts settings for type AE documents: owner page, service code,
 * menu path and the price and input display flags.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component("TFrmTranAE.selectProduct")
@Scope("prototype")
public class TFrmTranAEselectProduct extends TWebGatherProducts {

    public TFrmTranAEselectProduct() {
        super();
        // These assignments run after super(), so they replace any values the parent constructor
        // put in the same fields.
        this.ownerPage = "TFrmTranAE.modify";
        this.serviceCode = "TAppPartStock.SelectProduct";
        menuPath = new LinkedHashMap<>();
        menuPath.put("TStock", Lang.as("库存管理"));
        menuPath.put("TFrmTranAE", Lang.as("库存盘点单"));
        menuPath.put("TFrmTranAE.modify", Lang.as("修改"));
        setTb(TBType.AE.name());
        setShowPrice(true);
        setShowInput(true);
    }
}
