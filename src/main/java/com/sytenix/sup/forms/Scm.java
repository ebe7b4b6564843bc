/*
 * Registers the deprecated Scm supplier-management module in the module-group menu, gives it its
 * readme text, and sends function calls to the base module's default dispatcher.
 */
package com.sytenix.sup.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.ModuleForm;

@Webform(module = "Scm", name = "供应商管理", group = MenuGroupEnum.管理模组)
@Permission
@Component
@Scope("prototype")
@Deprecated
public class Scm extends ModuleForm {

    @Override
    public String getModuleReadme() {
        return Lang.as("管理供应商资料与报价");
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
