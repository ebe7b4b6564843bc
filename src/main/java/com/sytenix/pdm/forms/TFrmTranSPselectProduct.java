/*
 * Configures the "TFrmTranSP.selectProduct" bean over "TAppPartStock.SelectProduct" for type SP,
 * with price, input and spare display all turned on.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component("TFrmTranSP.selectProduct")
@Scope("prototype")
public class TFrmTranSPselectProduct extends TWebGatherProducts {

    public TFrmTranSPselectProduct() {
        super();
        this.ownerPage = "TFrmTranSP.modify";
        this.serviceCode = "TAppPartStock.SelectProduct";
        // Only two menu entries are added, the list page and then its modify page, and the
        // LinkedHashMap keeps them in that order.
        menuPath = new LinkedHashMap<>();
        menuPath.put("TFrmTranSP", Lang.as("促销包设置"));
        menuPath.put("TFrmTranSP.modify", Lang.as("修改"));
        setTb(TBType.SP.name());
        setShowPrice(true);
        setShowInput(true);
        setShowSpare(true);
    }
}
