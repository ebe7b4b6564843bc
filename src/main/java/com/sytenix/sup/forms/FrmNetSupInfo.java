/*
 * A web form, usable only when the corporation code is "000000", that lists third-party network
 * freight companies and offers pages to register and edit them. execute turns a search form into a
 * query for ApiNetInfoSearch and shows the result as stacked cards on phones or as a grid
 * elsewhere, with each row linking to modify by its code. append and modify each build a vertical
 * form of company fields. Each function opens its own per-user MemoryBuffer named after the
 * function and reads a "msg" value from it, then clears it so a message appears only once.
 */
package com.sytenix.sup.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.UsedEnum;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.csp.api.ApiNetInfoSearch;

/**
 * Prototype scope makes Spring create a new instance on each lookup instead of sharing one
 * singleton; the Permission annotation requires "conn.base.manage".
 */
@Component
@Scope("prototype")
@Webform(name = "第三方网货公司管理", group = MenuGroupEnum.日常操作, module = "McMenus")
@Permission("conn.base.manage")
public class FrmNetSupInfo extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);

        // Any corporation other than "000000" gets only the refusal message, and nothing else on
        // the page is built; append and modify repeat the same check.
        if (!"000000".equals(getCorpNo())) {
            return page.setMessage(Lang.as("您没有权限使用此菜单"));
        }

        // 设置页尾按钮组
        UIFooter footer = page.getFooter();
        // The footer button leads to the append function of this same form.
        footer.addButton(Lang.as("登记"), "FrmNetSupInfo.append");

        // 创建工具栏以及帮助信息
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("查询对接第三方网货公司列表。"));

        // The buffer key combines the user code with "FrmNetSupInfo", and search.buffer(buff)
        // hands it to the search form, so stored values are kept per user; try-with-resources
        // closes it on every return path, including the early failure return.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmNetSupInfo")) {
            VuiForm search = new VuiForm(page.getContent());
            search.action("FrmNetSupInfo");
            search.buffer(buff);
            search.dataRow(new DataRow());
            search.strict(false);
            search.templateId(this.getClass().getSimpleName());
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSubmitButton());
            search.addBlock(formStyle.getString(Lang.as("网货名称"), "name_")).fixed(search);
            // LinkedHashMap keeps insertion order, so the blank-key prompt is listed first,
            // followed by the enum constants in declaration order; each is keyed by its ordinal as
            // text, so the first constant is "0".
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            map.put("", Lang.as("请选择使用状态"));
            for (UsedEnum item : UsedEnum.values()) {
                map.put(item.ordinal() + "", item.name());
            }
            search.addBlock(formStyle.getString(Lang.as("使用状态"), "used_").toMap(map));
            search.loadConfig(this);
            // Request values are read into search.dataRow(), and that row becomes a one-row
            // DataSet for the service call below.
            search.readAll(getRequest(), "submit");

            // 读取服务
            DataSet dataOut = SpringBean.get(ApiNetInfoSearch.class).execute(this, search.dataRow().toDataSet());
            // If the search service fails, the page carries only its message and neither the cards
            // nor the grid are rendered.
            if (dataOut.isFail())
                return page.setMessage(dataOut.message());

            // Phones get one card per record, built from five block rows; other clients get a
            // single grid with one column per field.
            if (this.getClient().isPhone()) {// 手机端
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style = chunk.defaultStyle();
                // 行1：序号，网货公司简称，操作
                VuiBlock3101 block11 = new VuiBlock3101(chunk);
                block11.slot0(style.getIt());
                block11.slot1(style.getRowString(Lang.as("网货公司简称"), "short_name_"));
                // The link is built in a callback, so it reads code_ from whichever record of
                // dataOut is current when that row is rendered, not from the record that is
                // current now.
                block11.slot2(style.getOpera(() -> new UrlRecord().setSite("FrmNetSupInfo.modify")
                        .putParam("code", dataOut.getString("code_")).getUrl()));
                // 行2：网货公司全称
                VuiBlock1101 block21 = new VuiBlock1101(chunk);
                block21.slot0(style.getRowString(Lang.as("网货公司全称"), "name_"));
                // 行3：联系人，联系电话
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(style.getRowString(Lang.as("联系人"), "contact_"));
                block3.slot1(style.getRowString(Lang.as("联系电话"), "mobile_"));
                // 行4：网货公司访问地址
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(style.getRowString(Lang.as("网货公司访问地址"), "net_url_"));
                // 行5：使用状态
                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                // used_ holds a number, and toList maps it to the matching UsedEnum name for
                // display.
                block5.slot0(style.getRowNumber(Lang.as("使用状态"), "used_").toList(UsedEnum.values()));
            } else {// 电脑端
                // 列表展示
                VuiGrid grid = new VuiGrid(page.getContent());
                // The template id adds "_execute_grid" so the grid's saved layout is kept apart
                // from the search form's, which uses the bare class name.
                grid.templateId(this.getClass().getSimpleName() + "_execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                grid.addBlock(gridStyle.getIt());
                grid.addBlock(gridStyle.getString(Lang.as("网货公司全称"), "name_", 6));
                grid.addBlock(gridStyle.getString(Lang.as("网货公司简称"), "short_name_", 6));
                grid.addBlock(gridStyle.getString(Lang.as("联系人"), "contact_", 4));
                grid.addBlock(gridStyle.getString(Lang.as("联系电话"), "mobile_", 5));
                grid.addBlock(gridStyle.getString(Lang.as("网货公司访问地址"), "net_url_", 8));
                grid.addBlock(gridStyle.getOption(Lang.as("使用状态"), "used_", 3, UsedEnum.values()));
                // The operation column shows "内容" and links to modify with the row's code_; the
                // same deferred lookup as on phones picks the current record, and the display
                // setting forces the column to show.
                grid.addBlock(gridStyle.getOpera(2)).option("_content", Lang.as("内容"))
                        .onCallback("url", () -> new UrlRecord().setSite("FrmNetSupInfo.modify")
                                .putParam("code", dataOut.getString("code_")).getUrl())
                        .display(ViewDisplay.强制显示.ordinal());
                grid.loadConfig(this);
            }

            // 提示消息
            String msg = page.getValue(buff, "msg");
            // The message is shown once and then blanked in the buffer, so refreshing the list
            // does not repeat it.
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    public IPage append() {
        UICustomPage page = new UICustomPage(this);

        if (!"000000".equals(getCorpNo())) {
            return page.setMessage(Lang.as("您没有权限使用此菜单"));
        }

        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmNetSupInfo", Lang.as("第三方网货公司管理"));
        header.setPageTitle(Lang.as("登记"));

        UIToolbar toolbar = page.getToolBar(this);

        // 步骤说明
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("新增网货公司基本信息。"));

        // This buffer is named "FrmNetSupInfo.append", separate from the list's buffer, so a
        // message stored here is not seen by execute.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmNetSupInfo.append")) {
            UIFormVertical form = page.createForm();
            form.setAction("FrmNetSupInfo.append");
            form.setId("append");
            // 编号
            StringField code = new StringField(form, Lang.as("网货公司代码"), "code_");
            // The code, full name and short name are the only starred fields; the remaining fields
            // carry no star.
            code.setShowStar(true);
            // 网货公司全称
            StringField name = new StringField(form, Lang.as("网货公司全称"), "name_");
            name.setShowStar(true);
            // 网货公司简称
            StringField short_name = new StringField(form, Lang.as("网货公司简称"), "short_name_");
            short_name.setShowStar(true);
            // 信用代码
            StringField credit_code = new StringField(form, Lang.as("信用代码"), "credit_code_");
            // 网货访问地址
            StringField net_url = new StringField(form, Lang.as("访问地址"), "net_url_");
            // 联系人
            StringField contact = new StringField(form, Lang.as("联系人"), "contact_");
            // 联系电话
            StringField mobile = new StringField(form, Lang.as("手机号码"), "mobile_");
            // 地址
            StringField address = new StringField(form, Lang.as("企业地址信息"), "address_");
            // 备注
            new TextAreaField(form, Lang.as("备注"), "remark_");

            // The save button submits the form by its id "append", passing "append" as the submit
            // value.
            page.getFooter().addButton(Lang.as("保存"),
                    String.format("javascript:submitForm('%s','append')", form.getId()));

            // When readAll reports the "append" submission, the page shows the failure message and
            // returns at once, skipping the buffered message step below.
            if (("append").equals(form.readAll())) {
                page.setMessage(Lang.as("增加网货公司失败，请联络平台客服"));
                return page;
            }
            // 提示消息
            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;

    }

    public IPage modify() {
        UICustomPage page = new UICustomPage(this);

        if (!"000000".equals(getCorpNo())) {
            return page.setMessage(Lang.as("您没有权限使用此菜单"));
        }

        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmNetSupInfo", Lang.as("第三方网货公司管理"));
        header.setPageTitle(Lang.as("内容"));

        UIToolbar toolbar = page.getToolBar(this);

        // 步骤说明
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("修改网货公司基本信息。"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmNetSupInfo.modify")) {
            // The company code is read through page.getValue with this function's buffer, the same
            // call that reads msg further down.
            String code = page.getValue(buff, "code");
            // 获取服务
            DataSet svr = SpringBean.get(ApiNetInfoSearch.class)
                    .execute(this, DataRow.of("code_", code).toDataSet());

            // A failed lookup returns just the service message, and no edit form is built.
            if (svr.isFail()) {
                return page.setMessage(svr.message());
            }

            UIFormVertical form = page.createForm();
            form.setAction("FrmNetSupInfo.modify");
            form.setId("modify");
            // The form is filled from the current record of the lookup result, so its fields start
            // with the stored values for that code.
            form.setRecord(svr.current());

            // 编号
            new StringField(form, Lang.as("代码"), "code_").setHidden(true);
            // 网货公司全称
            StringField name = new StringField(form, Lang.as("网货公司全称"), "name_");
            name.setShowStar(true);
            // 网货公司简称
            StringField short_name = new StringField(form, Lang.as("网货公司简称"), "short_name_");
            short_name.setShowStar(true);
            // 信用代码
            StringField credit_code = new StringField(form, Lang.as("信用代码"), "credit_code_");
            // 网货访问地址
            StringField net_url = new StringField(form, Lang.as("访问地址"), "net_url_");
            // 联系人
            StringField contact = new StringField(form, Lang.as("联系人"), "contact_");
            // 联系电话
            StringField mobile = new StringField(form, Lang.as("手机号码"), "mobile_");
            // 地址
            StringField address = new StringField(form, Lang.as("企业地址信息"), "address_");
            // 使用状态
            new OptionField(form, Lang.as("使用状态"), "used_").copyValues(UsedEnum.values());
            // 备注
            new TextAreaField(form, Lang.as("备注"), "remark_");

            // As in append, the save button submits by form id, here "modify", passing "modify" as
            // the submit value.
            page.getFooter().addButton(Lang.as("保存"),
                    String.format("javascript:submitForm('%s','modify')", form.getId()));

            // On a "modify" submission the failure text is stored in this buffer and the browser
            // is redirected to modify with code_; on that next request the message step below
            // shows the text and then clears it.
            if (("modify").equals(form.readAll())) {
                buff.setValue("msg", Lang.as("修改网货公司功能失败，请联络平台客服"));
                return new RedirectPage(this, "FrmNetSupInfo.modify").put("code_", code);
            }

            // 提示消息
            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Function ids are resolved through callDefault in the superclass, with nothing added here.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
