/*
 * Configures the TWebGatherProducts bean for type AD documents, backed by the
 * "TAppPartStock.SelectProduct" service and tied to the "TFrmTranAD.modify" owner page.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component("TFrmTranAD.selectProduct")
@Scope("prototype")
public class TFrmTranADselectProduct extends TWebGatherProducts {

    public TFrmTranADselectProduct() {
        super();
        this.ownerPage = "TFrmTranAD.modify";
        this.serviceCode = "TAppPartStock.SelectProduct";
        menuPath = new LinkedHashMap<>();
        menuPath.put("TStock", Lang.as("库存管理"));
        menuPath.put("TFrmTranAD", Lang.as("完工入库单"));
        menuPath.put("TFrmTranAD.modify", Lang.as("修改"));
        setTb(TBType.AD.name());
        // Only price and input are switched on; setShowSpare is not called, so the spare setting
        // keeps whatever value the parent gives it.
        setShowPrice(true);
        setShowInput(true);
    }
}
