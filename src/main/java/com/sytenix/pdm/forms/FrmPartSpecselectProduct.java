/*
 * Sets up the product-picking page used from the spec code modify page: it fills the base class's
 * settings for the return page, the product service, BOM level display, the breadcrumb path and
 * the follow-up type.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component(value = "FrmPartSpec.selectProduct")
@Scope(value = "prototype")
public class FrmPartSpecselectProduct extends TWebGatherProducts {

    public FrmPartSpecselectProduct() {
        ownerPage = "FrmPartSpec.modify";
        serviceCode = "TAppPartStock.SelectProduct";
        // 是否显示BOM
        showBomLevel = true;
        // 菜单路径
        {
            // A LinkedHashMap keeps the breadcrumb entries in insertion order, list page first,
            // then modify.
            menuPath = new LinkedHashMap<>();
            menuPath.put("FrmPartSpec", Lang.as("规格代码定义"));
            menuPath.put("FrmPartSpec.modify", Lang.as("修改"));
        }
        // 后续执行类参数
        setTb(TBType.GGQD.name());
    }
}
