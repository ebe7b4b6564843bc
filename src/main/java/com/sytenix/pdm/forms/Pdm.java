/*
 * A deprecated module entry form registered under module Pdm; it supplies a localized readme and
 * routes calls through the base dispatch.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.ModuleForm;

@Deprecated
@Permission
@Component
@Scope("prototype")
@Webform(module = "Pdm", name = "产品管理", group = MenuGroupEnum.管理模组)
public class Pdm extends ModuleForm {

    @Override
    public String getModuleReadme() {
        // The readme text goes through Lang.as to get the current language.
        return Lang.as("管理产品档案与BOM等资料");
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
