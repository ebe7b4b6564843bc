/*
 * Routes every entry point through an ImageGather built with this form, a breadcrumb and an
 * owner-page key, with the file limit set to 10. Each method then returns the page that the
 * matching ImageGather method produces. Before delegating, execute, newExecute, append and modify
 * write "source" = "pc" into a per-user buffer under their owner-page key. delSalesImageUrl copies
 * the request's source parameter instead, and salesAppendUrl writes nothing. execute and append
 * share the key "FrmLowerAdvertisement" and modify uses its own key. newExecute, salesAppendUrl
 * and delSalesImageUrl all use "FrmLowerAdvertisement.newExecute", so these three share one
 * buffer.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.pdm.forms.ImageGather;

@Webform(module = "TLink", name = "下游广告设置", group = MenuGroupEnum.选购菜单)
@Permission("conn.base.manage")
@Component
@Scope("prototype")
public class FrmLowerAdvertisement extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        // 本页面
        String ownerPage = "FrmLowerAdvertisement";
        // 存缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), ownerPage)) {
            // The buffer is written and closed before ImageGather is created.
            buff.setValue("source", "pc"); // pc
        }

        // 面包屑
        Map<String, String> menuPath = new LinkedHashMap<>();
        menuPath.put("TLink", Lang.as("互联平台"));
        menuPath.put("FrmLowerAdvertisement", Lang.as("下游广告"));

        // execute passes 5 as the second argument, where every other method passes 10.
        var target = new ImageGather(this, 5, menuPath, ownerPage, this.getClass().getSimpleName());
        target.setMaxFileNumber(10);
        return target.exec();
    }

    public IPage newExecute() throws Exception {
        String ownerPage = "FrmLowerAdvertisement.newExecute";
        // 存缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), ownerPage)) {
            buff.setValue("source", "pc"); // pc
        }

        // 面包屑
        Map<String, String> menuPath = new LinkedHashMap<>();
        menuPath.put("TLink", Lang.as("互联平台"));
        menuPath.put("FrmLowerAdvertisement", Lang.as("下游广告"));

        // Uses the newExecute owner key and calls newExec instead of exec.
        var target = new ImageGather(this, 10, menuPath, ownerPage, this.getClass().getSimpleName());
        target.setMaxFileNumber(10);
        return target.newExec();
    }

    public IPage append() throws Exception {
        // 本页面
        String ownerPage = "FrmLowerAdvertisement";
        // 存缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), ownerPage)) {
            buff.setValue("source", "pc"); // pc
        }

        // 面包屑
        Map<String, String> menuPath = new LinkedHashMap<>();
        menuPath.put("TLink", Lang.as("互联平台"));
        menuPath.put("FrmLowerAdvertisement", Lang.as("下游广告"));

        var target = new ImageGather(this, 10, menuPath, ownerPage, this.getClass().getSimpleName());
        target.setMaxFileNumber(10);
        return target.append();
    }

    public IPage modify() throws Exception {
        // 本页面.方法名
        String ownerPage = "FrmLowerAdvertisement.modify";

        String uid = getRequest().getParameter("uid");

        // 存缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), ownerPage)) {
            buff.setValue("source", "pc"); // pc
            // uid is stored only when the request carries it, so a call without it leaves any uid
            // saved earlier under this key in place.
            if (uid != null) {
                buff.setValue("uid", uid);
            }
        }

        // 面包屑
        Map<String, String> menuPath = new LinkedHashMap<>();
        menuPath.put("TLink", Lang.as("互联平台"));
        menuPath.put("FrmLowerAdvertisement", Lang.as("下游广告"));

        var target = new ImageGather(this, 10, menuPath, ownerPage, this.getClass().getSimpleName());
        target.setMaxFileNumber(10);
        return target.modify();
    }

    /**
     * Writes no source; the shared newExecute buffer keeps whatever newExecute or delSalesImageUrl
     * stored last.
     */
    public IPage salesAppendUrl() throws Exception {
        // 本页面.方法名
        String ownerPage = "FrmLowerAdvertisement.newExecute";

        // 面包屑
        Map<String, String> menuPath = new LinkedHashMap<>();
        menuPath.put("TLink", Lang.as("互联平台"));
        menuPath.put("FrmLowerAdvertisement", Lang.as("下游广告"));
        // A third breadcrumb step leads back to the newExecute page.
        menuPath.put("FrmLowerAdvertisement.newExecute", Lang.as("商城广告维护"));

        var target = new ImageGather(this, 10, menuPath, ownerPage, this.getClass().getSimpleName());
        target.setMaxFileNumber(10);
        return target.salesAppendUrl();
    }

    /**
     * 商城广告图片删除
     */
    public IPage delSalesImageUrl() {
        // 本页面.方法名
        String ownerPage = "FrmLowerAdvertisement.newExecute";
        // The request's source value is stored unchanged, whereas every other method writes the
        // fixed "pc".
        String source = getRequest().getParameter("source");

        // 存缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), ownerPage)) {
            buff.setValue("source", source);
        }

        // 面包屑
        Map<String, String> menuPath = new LinkedHashMap<>();
        menuPath.put("TLink", Lang.as("互联平台"));
        // Unlike the other methods, this breadcrumb's second step points at salesAppendUrl.
        menuPath.put("FrmLowerAdvertisement.salesAppendUrl", Lang.as("促销图片维护"));

        var target = new ImageGather(this, 10, menuPath, ownerPage, this.getClass().getSimpleName());
        target.setMaxFileNumber(10);
        return target.delSalesImageUrl();
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
