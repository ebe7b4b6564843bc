/*
 * Maintains a dictionary of quantity units and how many decimal places each keeps. execute lists
 * and filters entries, modify edits one, and append adds one. Each action builds a UICustomPage,
 * sends its data to the matching SvrUnitDictionary service (search, download, modify, append)
 * through callLocal, and turns any failure into a page message. Per-user MemoryBuffers keyed by
 * form name carry the search criteria, the unit being edited and a one-time msg between requests.
 * Each listed row links to modify with its unit_, and the footer links to append.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.sign.PdmServices;

/**
 * Every action of this form needs the base.account.manage permission, and prototype scope makes
 * Spring create a new instance on each lookup.
 */
@Permission("base.account.manage")
@Component
@Scope("prototype")
@Webform(module = "it", name = "数量单位精确度维护", group = MenuGroupEnum.基本设置)
public class FrmUnitDictionary extends CustomForm {

    /**
     * Builds the list page in three steps: a search form filled from the request, the service
     * search, then a card view on phones or a grid on desktops.
     */
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        // This buffer is keyed by user and FrmUnitDictionary and backs both the search form and
        // the msg flash below. The try block closes it once the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmUnitDictionary")) {

            VuiForm search = new VuiForm(page.getContent());
            search.buffer(buff);
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_"));

            // On phones the extra filters start hidden. On desktops they become selectable and the
            // form switches to the _pc template id, so the display mode and the template change
            // together.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(style.getString(Lang.as("单位"), "unit_")).display(display);
            // The enable_ filter offers the codes 1 (enabled) and 0 (not enabled).
            search.addBlock(style.getString(Lang.as("启用否"), "enable_")
                    .toMap("1", Lang.as("已启用"))
                    .toMap("0", Lang.as("未启用")))
                    .display(display);

            search.loadConfig(this);
            // readAll fills search.dataRow() from the request, and that row is passed as-is to the
            // service as the search criteria.
            search.readAll(getRequest(), "opera", "search");

            ServiceSign svr = PdmServices.SvrUnitDictionary.search.callLocal(this, search.dataRow());
            // A failed search replaces the whole list with the service message.
            if (svr.isFail()) {
                return page.setMessage(svr.dataOut().message());
            }

            DataSet dataOut = svr.dataOut();
            if (page.isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                VuiBlock310101 block = new VuiBlock310101(chunk);
                block.slot0(chunkStyle.getIt());
                // The lambda reads unit_ from dataOut's current record each time it is called, not
                // from a value captured when it was defined.
                block.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmUnitDictionary.modify");
                    url.putParam("unit_", dataOut.getString("unit_"));
                    return url.getUrl();
                }).text(Lang.as("修改")));

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getString(Lang.as("单位"), "unit_"));
                block2.slot1(chunkStyle.getString(Lang.as("小数保留位数"), "decimal_reserve_"));
                block2.slot2(chunkStyle.getBoolean(Lang.as("启用否"), "enable_")
                        .trueText(Lang.as("已启用"))
                        .falseText(Lang.as("未启用")));

                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowString(Lang.as("备注"), "remark_"));
            } else {
                UIForm formGrid = new UIForm(page.getContent());
                formGrid.setId("formGrid");
                DataGrid grid = page.createGrid(formGrid, dataOut);
                new ItField(grid);
                new StringField(grid, Lang.as("单位"), "unit_", 4);
                new StringField(grid, Lang.as("小数保留位数"), "decimal_reserve_", 4);
                BooleanField col3 = new BooleanField(grid, Lang.as("启用否"), "enable_", 4);
                col3.setBooleanText(Lang.as("已启用"), Lang.as("未启用"));
                new StringField(grid, Lang.as("备注"), "remark_", 4);

                OperaField operaField = new OperaField(grid, Lang.as("操作"), 2);
                operaField.setValue(Lang.as("修改"));
                operaField.setShortName("");
                // Each row's edit link points to FrmUnitDictionary.modify with that row's unit_,
                // which is the key modify uses to download the record.
                operaField.createUrl((record1, url) -> url.setSite("FrmUnitDictionary.modify").putParam("unit_", record1.getString("unit_")));
            }

            // 提示信息
            String msg = page.getValue(buff, "msg");
            // A buffered message is shown once and then blanked, so it does not appear again on
            // the next visit.
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }

            UIFooter footer = page.getFooter();
            footer.addButton(Lang.as("增加"), "FrmUnitDictionary.append");
        }
        return page;
    }

    /**
     * Edits one unit. It looks up unit_, downloads the record and shows it with unit_ read-only. A
     * submitted form goes to the modify service and is then redirected back here.
     */
    public IPage modify() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("查看单位字典详情"));
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmUnitDictionary")) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmUnitDictionary.modify")) {
                // The success path redirects without a unit_ parameter, so after a save this
                // lookup must supply the unit again from the modify buffer.
                String unit = page.getValue(buff, "unit_");
                // With no unit, nothing is downloaded and the page shows only the message.
                if (Utils.isEmpty(unit)) {
                    return page.setMessage(Lang.as("单位不允许为空"));
                }

                ServiceSign svr = PdmServices.SvrUnitDictionary.download.callLocal(this, DataRow.of("unit_", unit));
                if (svr.isFail()) {
                    return page.setMessage(svr.dataOut().message());
                }
                DataRow current = svr.dataOut().current();

                UIFormVertical form = page.createForm();
                form.setRecord(current);
                new StringField(form, Lang.as("单位"), "unit_").setReadonly(true);
                StringField fdDecimal = new StringField(form, Lang.as("小数保留位数"), "decimal_reserve_");
                // The pattern accepts one or more digits, e.g. 2 or 10, and rejects values such as
                // 1.5 or -1.
                fdDecimal.setPattern("^\\d+$").setPlaceholder(Lang.as("请输入正整数"));
                new BooleanField(form, Lang.as("启用否"), "enable_");
                new StringField(form, Lang.as("备注"), "remark_");

                UIFooter footer = page.getFooter();
                // The button submits the form with the action name modify, so the post comes back
                // to this same method.
                footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s', 'modify')", form.getId()));

                // 接受表单提交内容
                String submit = form.readAll();
                // readAll returns a non-empty string only when the form was submitted, so a plain
                // page view skips the save.
                if (!Utils.isEmpty(submit)) {
                    ServiceSign svr2 = PdmServices.SvrUnitDictionary.modify.callLocal(this, form.current());
                    if (svr2.isFail()) {
                        return page.setMessage(svr2.dataOut().message());
                    } else {
                        buff.setValue("msg", Lang.as("修改成功"));
                        // Redirecting after a save stops a browser refresh from posting again. The
                        // success text travels in the buffer and the block below shows it once.
                        return new RedirectPage(this, "FrmUnitDictionary.modify");
                    }
                }

                // 提示信息
                String msg = page.getValue(buff, "msg");
                if (!Utils.isEmpty(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }

        return page;
    }

    /**
     * Adds a unit; unit_ and decimal_reserve_ are required. A submitted form goes straight to the
     * append service, and on success the same page is returned with a message naming the new unit.
     */
    public IPage append() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("新增单位字典"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmUnitDictionary.append")) {
            UIFormVertical form = page.createForm();
            new StringField(form, Lang.as("单位"), "unit_").setShowStar(true).setRequired(true);
            StringField fdDecimal = new StringField(form, Lang.as("小数保留位数"), "decimal_reserve_");
            fdDecimal.setShowStar(true).setRequired(true);
            fdDecimal.setPattern("^\\d+$").setPlaceholder(Lang.as("请输入正整数"));
            new BooleanField(form, Lang.as("启用否"), "enable_");
            new StringField(form, Lang.as("备注"), "remark_");

            // 提交表单
            UIFooter footer = page.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s', 'append')", form.getId()));

            // 接受表单提交内容
            if (!Utils.isEmpty(form.readAll())) {
                DataRow current = form.current();
                ServiceSign svr = PdmServices.SvrUnitDictionary.append.callLocal(this, current);
                if (svr.isFail()) {
                    return page.setMessage(svr.dataOut().message());
                }
                // The unit code fills the %s; for unit kg, the localized success text contains kg.
                buff.setValue("msg", String.format(Lang.as("单位 %s 新增成功"), current.getString("unit_")));

                // 提示信息
                String msg = page.getValue(buff, "msg");
                if (!Utils.isEmpty(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }

        return page;
    }

    /**
     * Passes funcId to the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
