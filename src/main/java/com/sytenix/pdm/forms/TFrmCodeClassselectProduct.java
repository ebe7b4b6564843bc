/*
 * Sets up the inherited product-gathering page for the code-class editor. It returns to
 * FrmCodeClass.modify, queries through TAppPartStock.SelectProduct with BOM levels shown, adds a
 * two-level breadcrumb, and sets TBType CLQD.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component("FrmCodeClass.selectProduct")
@Scope("prototype")
public class TFrmCodeClassselectProduct extends TWebGatherProducts {

    public TFrmCodeClassselectProduct() {
        super();
        this.ownerPage = "FrmCodeClass.modify";
        this.serviceCode = "TAppPartStock.SelectProduct";
        this.showBomLevel = true;
        this.menuPath = new LinkedHashMap<>();
        this.menuPath.put("FrmCodeClass", Lang.as("编码类别维护"));
        this.menuPath.put("FrmCodeClass.modify", Lang.as("修改"));
        this.setTb(TBType.CLQD.name());
    }

}
