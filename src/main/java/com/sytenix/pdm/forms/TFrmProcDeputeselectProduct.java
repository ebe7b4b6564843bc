/*
 * Registers a prototype-scoped page under the bean name TFrmProcDepute.selectProduct that reuses
 * the inherited product-gathering behaviour. Its constructor sets the owning modify page, the
 * TAppPartStock.SelectProduct service, a three-level breadcrumb, the CE document type and price
 * display.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component("TFrmProcDepute.selectProduct")
@Scope("prototype")
public class TFrmProcDeputeselectProduct extends TWebGatherProducts {

    public TFrmProcDeputeselectProduct() {
        ownerPage = "TFrmProcDepute.modify";
        serviceCode = "TAppPartStock.SelectProduct";
        menuPath = new LinkedHashMap<>();;
        menuPath.put("TMake", Lang.as("生产管理"));
        menuPath.put("TFrmProcDepute", Lang.as("加工报价单"));
        menuPath.put("TFrmProcDepute.modify", Lang.as("修改"));

        setTb(TBType.CE.name());
        setShowPrice(true);
    }

}
