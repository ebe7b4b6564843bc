/*
 * Configures a TWebGatherProducts page bean for type AA documents by filling its inherited fields
 * in the constructor; no method is overridden.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component("TFrmTranAA.selectProduct")
@Scope("prototype")
public class TFrmTranAAselectProduct extends TWebGatherProducts {

    public TFrmTranAAselectProduct() {
        super();
        this.ownerPage = "TFrmTranAA.modify";
        this.serviceCode = "TAppTranDA.SelectProduct";
        // A LinkedHashMap keeps insertion order, so the three entries stay ordered from the module
        // key down to the modify page.
        menuPath = new LinkedHashMap<>();
        menuPath.put("TOut", Lang.as("委外管理"));
        menuPath.put("TFrmTranAA", Lang.as("委外入库单"));
        menuPath.put("TFrmTranAA.modify", Lang.as("修改"));
        setTb(TBType.AA.name());
        setShowPrice(true);
        setShowInput(true);
        setShowSpare(true);
    }
}
