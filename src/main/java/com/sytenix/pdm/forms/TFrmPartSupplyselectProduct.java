/*
 * Product picker used while editing purchase quotations, registered as
 * TFrmPartSupply.selectProduct. It reuses TWebGatherProducts with the TAppTranDA.SelectProduct
 * service, the CD document type and prices shown, and names TFrmPartSupply.modify as its owner
 * page.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component("TFrmPartSupply.selectProduct")
@Scope("prototype")
public class TFrmPartSupplyselectProduct extends TWebGatherProducts {

    public TFrmPartSupplyselectProduct() {
        super();
        this.ownerPage = "TFrmPartSupply.modify";
        this.serviceCode = "TAppTranDA.SelectProduct";
        // LinkedHashMap keeps insertion order, so the menu path reads purchasing, quotation,
        // modify.
        this.menuPath = new LinkedHashMap<>();
        this.menuPath.put("TPur", Lang.as("进货管理"));
        this.menuPath.put("TFrmPartSupply", Lang.as("采购报价单"));
        this.menuPath.put("TFrmPartSupply.modify", Lang.as("修改"));
        this.setTb(TBType.CD.name());
        this.setShowPrice(true);
    }
}
