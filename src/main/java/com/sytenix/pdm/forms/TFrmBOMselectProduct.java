/*
 * Registers the prototype-scoped bean TFrmBOM.selectProduct. It uses the same settings as
 * TFrmBOM.multipleBOM: it returns to TFrmBOM.modify, queries TAppPartStock.SelectProduct, shows
 * BOM levels, uses the OM type and has the same three-level breadcrumb.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component("TFrmBOM.selectProduct")
@Scope("prototype")
public class TFrmBOMselectProduct extends TWebGatherProducts {

    public TFrmBOMselectProduct() {
        this.ownerPage = "TFrmBOM.modify";
        this.serviceCode = "TAppPartStock.SelectProduct";
        this.showBomLevel = true;
        // The breadcrumb order follows insertion order: TMake, then TFrmBOM, then TFrmBOM.modify.
        this.menuPath = new LinkedHashMap<>();
        this.menuPath.put("TMake", Lang.as("生产管理"));
        this.menuPath.put("TFrmBOM", Lang.as("产品BOM表"));
        this.menuPath.put("TFrmBOM.modify", Lang.as("修改"));
        this.setTb(TBType.OM.name());
    }
}
