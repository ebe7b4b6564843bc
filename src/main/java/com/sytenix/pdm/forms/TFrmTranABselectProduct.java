/*
 * Sets up the "TFrmTranAB.selectProduct" bean, a TWebGatherProducts that differs from its parent
 * only in the values its constructor assigns.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

/**
 * Prototype scope makes Spring build a new instance for each lookup, so the fields set below are
 * not shared between uses.
 */
@Component("TFrmTranAB.selectProduct")
@Scope("prototype")
public class TFrmTranABselectProduct extends TWebGatherProducts {

    public TFrmTranABselectProduct() {
        super();
        this.ownerPage = "TFrmTranAB.modify";
        this.serviceCode = "TAppTranDA.SelectProduct";
        menuPath = new LinkedHashMap<>();
        menuPath.put("TPur", Lang.as("进货管理"));
        menuPath.put("TFrmTranAB", Lang.as("进货单"));
        menuPath.put("TFrmTranAB.modify", Lang.as("修改"));
        setTb(TBType.AB.name());
        setShowPrice(true);
        setShowInput(true);
        setShowSpare(true);
    }
}
