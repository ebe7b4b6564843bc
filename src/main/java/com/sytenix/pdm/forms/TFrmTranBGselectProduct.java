/*
 * Configures the type BG product-selection bean, backed by "TAppTranDA.SelectProduct", with price
 * and input shown and spare left to the parent.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component("TFrmTranBG.selectProduct")
@Scope("prototype")
public class TFrmTranBGselectProduct extends TWebGatherProducts {

    public TFrmTranBGselectProduct() {
        super();
        this.ownerPage = "TFrmTranBG.modify";
        this.serviceCode = "TAppTranDA.SelectProduct";
        menuPath = new LinkedHashMap<>();
        menuPath.put("TPur", Lang.as("进货管理"));
        menuPath.put("TFrmTranBG", Lang.as("进货退回单"));
        menuPath.put("TFrmTranBG.modify", Lang.as("修改"));
        // name() yields the constant's identifier, so the type string stored here is "BG".
        setTb(TBType.BG.name());
        setShowPrice(true);
        setShowInput(true);
    }
}
