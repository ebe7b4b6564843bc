/*
 * Configures the shared product picker for the TBType.AM document. After selection it returns to
 * FrmTranAM.modify and queries TAppPartStock.SelectProduct. Of the display flags only input is
 * switched on.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component("FrmTranAM.selectProduct")
@Scope("prototype")
public class FrmTranAMselectProduct extends TWebGatherProducts {

    public FrmTranAMselectProduct() {
        ownerPage = "FrmTranAM.modify";
        serviceCode = "TAppPartStock.SelectProduct";
        // LinkedHashMap keeps insertion order, so the breadcrumb reads stock module, document
        // list, then edit page.
        menuPath = new LinkedHashMap<>();
        menuPath.put("TStock", Lang.as("库存管理"));
        menuPath.put("FrmTranAM", Lang.as("生产领料退回单"));
        menuPath.put("FrmTranAM.modify", Lang.as("修改"));
        // 设置传票类型
        setTb(TBType.AM.name());
        setShowInput(true);
    }
}
