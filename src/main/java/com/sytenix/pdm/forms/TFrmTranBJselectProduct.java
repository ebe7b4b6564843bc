/*
 * Configures the "TFrmTranBJ.selectProduct" bean with owner page "TFrmTranBJ.modify" and the
 * "TAppPartStock.SelectProduct" service, turning on the input flag only.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component("TFrmTranBJ.selectProduct")
@Scope("prototype")
public class TFrmTranBJselectProduct extends TWebGatherProducts {

    public TFrmTranBJselectProduct() {
        super();
        this.ownerPage = "TFrmTranBJ.modify";
        this.serviceCode = "TAppPartStock.SelectProduct";
        // A fresh LinkedHashMap replaces any inherited map and keeps these entries in insertion
        // order, module key first.
        menuPath = new LinkedHashMap<>();
        menuPath.put("TOut", Lang.as("委外管理"));
        menuPath.put("TFrmTranBJ", Lang.as("委外领料单"));
        menuPath.put("TFrmTranBJ.modify", Lang.as("修改"));
        setTb(TBType.BA.name());
        setShowInput(true);
    }
}
