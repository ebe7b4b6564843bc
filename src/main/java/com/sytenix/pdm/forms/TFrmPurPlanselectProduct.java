/*
 * Registers a prototype-scoped page under the bean name TFrmPurPlan.selectProduct that reuses the
 * inherited product-gathering behaviour. Its constructor sets the owning modifyPur page, the
 * TAppPartStock.download service, a three-level breadcrumb, the MB document type and input
 * display.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component("TFrmPurPlan.selectProduct")
@Scope("prototype")
public class TFrmPurPlanselectProduct extends TWebGatherProducts {

    public TFrmPurPlanselectProduct() {
        ownerPage = "TFrmPurPlan.modifyPur";
        serviceCode = "TAppPartStock.download";
        menuPath = new LinkedHashMap<>();
        menuPath.put("TPur", Lang.as("进货管理"));
        menuPath.put("TFrmPurPlan", Lang.as("采购计划"));
        menuPath.put("TFrmPurPlan.modifyPur", Lang.as("修改"));

        setTb(TBType.MB.name());
        setShowInput(true);
    }

}
