/*
 * Declares the deprecated "TPur" module form, registered through @Webform with id 110 in the
 * management group and marked @Permission; it supplies a readme text and hands calls to the
 * default handler.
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
@Webform(module = "TPur", name = "进货管理", id = 110, group = MenuGroupEnum.管理模组)
@Permission
@Component
@Scope("prototype")
public class TPur extends ModuleForm {

    @Override
    public String getModuleReadme() {
        return Lang.as("管理供应商与采购单等数据");
    }

    /**
     * Every funcId, whatever its value, goes to callDefault; this class handles no function
     * itself.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
