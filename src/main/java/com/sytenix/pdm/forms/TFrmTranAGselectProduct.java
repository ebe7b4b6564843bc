/*
 * Configures the "TFrmTranAG.selectProduct" bean, a TWebGatherProducts whose constructor sets the
 * owner page, the "TAppTranOD.SelectProduct" service, a menu path and document type AG.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component("TFrmTranAG.selectProduct")
@Scope("prototype")
public class TFrmTranAGselectProduct extends TWebGatherProducts {

    public TFrmTranAGselectProduct() {
        super();
        this.ownerPage = "TFrmTranAG.modify";
        this.serviceCode = "TAppTranOD.SelectProduct";
        this.showAvaiSubject = true;    //显示可用商品查询条件
        menuPath = new LinkedHashMap<>();
        menuPath.put("TOrd", Lang.as("销售管理"));
        menuPath.put("TFrmTranAG", Lang.as("销售退货单"));
        menuPath.put("TFrmTranAG.modify", Lang.as("修改"));
        // TBType.AG.name() passes the enum constant's declared identifier as a plain string, so
        // renaming the constant changes the value stored.
        setTb(TBType.AG.name());
        setShowPrice(true);
        setShowInput(true);
    }
}
