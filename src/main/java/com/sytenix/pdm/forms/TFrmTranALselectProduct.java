/*
 * Configures the type AL product-selection bean by assigning inherited TWebGatherProducts fields,
 * with price and input display turned on.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component("TFrmTranAL.selectProduct")
@Scope("prototype")
public class TFrmTranALselectProduct extends TWebGatherProducts {

    public TFrmTranALselectProduct() {
        super();
        this.ownerPage = "TFrmTranAL.modify";
        this.serviceCode = "TAppPartStock.SelectProduct";
        menuPath = new LinkedHashMap<>();
        menuPath.put("TStock", Lang.as("库存管理"));
        menuPath.put("TFrmTranAL", Lang.as("商品拆装单"));
        menuPath.put("TFrmTranAL.modify", Lang.as("修改"));
        setTb(TBType.AL.name());
        setShowPrice(true);
        setShowInput(true);
    }
}
