/*
 * Registers the prototype-scoped bean TFrmBOM.multipleBOM, a product picker built on
 * TWebGatherProducts. The constructor only sets its configuration: it returns to TFrmBOM.modify,
 * queries TAppPartStock.SelectProduct, shows BOM levels, uses the OM document type and has a
 * three-level breadcrumb.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component("TFrmBOM.multipleBOM")
@Scope("prototype")
public class TFrmBOMmultipleBOM extends TWebGatherProducts {

    public TFrmBOMmultipleBOM() {
        this.ownerPage = "TFrmBOM.modify";
        this.serviceCode = "TAppPartStock.SelectProduct";
        this.showBomLevel = true;
        // The LinkedHashMap keeps the breadcrumb entries in the order they are put.
        this.menuPath = new LinkedHashMap<>();
        this.menuPath.put("TMake", Lang.as("生产管理"));
        this.menuPath.put("TFrmBOM", Lang.as("产品BOM表"));
        this.menuPath.put("TFrmBOM.modify", Lang.as("修改"));
        this.setTb(TBType.OM.name());
    }
}
