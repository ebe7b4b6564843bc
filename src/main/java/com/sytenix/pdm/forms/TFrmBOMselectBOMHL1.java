/*
 * Registers the prototype-scoped bean TFrmBOM.selectBOMHL1, a product picker on TWebGatherProducts
 * that queries TAppPartStock.SelectProduct with the OM type and a three-level breadcrumb. It sets
 * neither ownerPage nor showBomLevel, so those keep the base class values, and it turns on
 * showInput.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component("TFrmBOM.selectBOMHL1")
@Scope("prototype")
public class TFrmBOMselectBOMHL1 extends TWebGatherProducts {

    public TFrmBOMselectBOMHL1() {
        this.serviceCode = "TAppPartStock.SelectProduct";
        this.menuPath = new LinkedHashMap<>();
        this.menuPath.put("TMake", Lang.as("生产管理"));
        this.menuPath.put("TFrmBOM", Lang.as("产品BOM表"));
        this.menuPath.put("TFrmBOM.modify", Lang.as("修改"));
        this.setTb(TBType.OM.name());
        this.setShowInput(true);
    }
}
