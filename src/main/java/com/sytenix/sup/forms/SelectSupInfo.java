/*
 * Builds a supplier picker page that shows the current category's sub-category links and the
 * suppliers inside it, each with a select link. The current category comes from a per-user buffer,
 * falling back to ObjSupType. The search form, the request filters and that category feed one call
 * to the supplier download service. Rows whose code starts with ObjSupType become category links
 * and are deleted from the result. The remaining rows are shown as a chunk list on phones or a
 * grid on PC, and their select links point to the buffered selectTarget.
 */
package com.sytenix.sup.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.UrlMenu;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.LinkBothField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.ScmServices;

@Webform(module = "my", name = "选择供应商", group = MenuGroupEnum.其它工具)
@Permission("users")
@Component
@Scope("prototype")
public class SelectSupInfo extends CustomForm {
    /**
     * Serves two purposes: as the prefix that marks category rows in the service output, and as
     * the length of one category level, which the back link strips from the end of objType.
     */
    public final static String ObjSupType = "1002";

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetUrl section = new UISheetUrl(toolbar);
        UrlRecord url1 = section.addUrl();
        url1.setName(Lang.as("供应商资料维护"));
        url1.setSite("TFrmSupInfo");

        PassportRecord ps1 = new PassportRecord(this, "purchase.base.manage");
        PassportRecord ps2 = new PassportRecord(this, "acc.ap.manage");

        // The buffer is keyed by user code and form name and supplies selectTitle, selectTarget,
        // objType and msg; the try block closes it after the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectSupInfo")) {
            // 网页标题
            header.setPageTitle(buff.getString("selectTitle"));

            // Only the non-empty filter parameters are copied onto the search action, so
            // submitting a search keeps the same dePute, vineCorpOnly and original restrictions.
            UrlRecord actionUrl = new UrlRecord();
            actionUrl.setSite("SelectSupInfo");
            var dePute = getRequest().getParameter("dePute");
            if (!Utils.isEmpty(dePute))
                actionUrl.putParam("dePute", dePute);

            var vineCorpOnly = getRequest().getParameter("vineCorpOnly");
            if (!Utils.isEmpty(vineCorpOnly))
                actionUrl.putParam("vineCorpOnly", vineCorpOnly);

            var original = getRequest().getParameter("original");
            if (!Utils.isEmpty(original))
                actionUrl.putParam("original", original);

            var search = new VuiForm(jspPage.getContent());
            search
                    .buffer(buff)
                    .action(actionUrl.getUrl())
                    .dataRow(new DataRow())
                    .strict(false);
            var style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            search.loadConfig(this);
            // readAll must run before search.dataRow() is copied into headIn below, or the search
            // text would not reach the service.
            search.readAll(getRequest(), "submit");

            // 当前类型
            String objType = jspPage.getValue(buff, "objType");
            // An empty category falls back to the root code and is written back to the buffer, so
            // later requests start from the root.
            if ("".equals(objType)) {
                objType = ObjSupType;
                buff.setValue("objType", objType);
            }
            // Fixed filters ask for enabled, final suppliers of the current category; the search
            // form's fields are then merged in.
            var headIn = DataRow.of(
                    "Disable_", false,
                    "ObjType_", objType,
                    "Final_", true);
            headIn.copyValues(search.dataRow());
            // 按请求参数追加查询条件
            if (!Utils.isEmpty(dePute))
                headIn.setValue("dePute", dePute);
            // Boolean.valueOf yields true only for "true" in any letter case, so any other text
            // sends false; note the service keys VineCorpOnly and Original differ in case from the
            // request names.
            if (!Utils.isEmpty(vineCorpOnly))
                headIn.setValue("VineCorpOnly", Boolean.valueOf(vineCorpOnly));
            if (!Utils.isEmpty(original))
                headIn.setValue("Original", original);

            // 调用服务，取出供应商信息
            ServiceSign svr = ScmServices.TAppSupInfo.Download.callLocal(this, headIn);
            // On failure the page returns with only the service message and no category links or
            // list.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIGroupBox levels = new UIGroupBox(jspPage.getContent());
            levels.setId("category");
            // Category rows become links that reload this page with objType set to their code, and
            // each is deleted so the list below shows only suppliers.
            while (dataOut.fetch()) {
                if (dataOut.getString("Code_").startsWith(ObjSupType)) {
                    UrlMenu url = new UrlMenu(levels);
                    url.setName(dataOut.getString("ShortName_"));
                    url.setUrl(String.format("SelectSupInfo?objType=%s", dataOut.getString("Code_")));
                    url.setCssStyle("padding-right:1.5em;");
                    dataOut.delete();
                }
            }

            UrlMenu urlParent = null;
            if (!"".equals(objType)) {
                // The back link appears only below the root: objType "1002" has length 4, which is
                // not greater than 4, so there is no link; "10021002" links to substring(0, 8 -
                // 4), i.e. "1002".
                if (objType.length() > ObjSupType.length()) {
                    urlParent = new UrlMenu(null);
                    urlParent.setName(Lang.as("返回上级"));
                    urlParent.setUrl(String.format("SelectSupInfo?objType=%s", objType.substring(0, objType.length() - ObjSupType.length())));
                }
            }
            if (urlParent != null) {
                // Appended after the category links, so "back" is shown last in the group.
                levels.addComponent(urlParent);
            }

            String selectText = Lang.as("选择");
            // 手机端
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                // The category loop left the cursor at the end, so the data set is rewound before
                // the chunk reads it.
                dataOut.first();
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkCommonStyle.getLinkBothField(dataOut, "", "ShortName_")
                        .url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("SupInfo");
                            url.putParam("code", dataOut.getString("Code_"));
                            url.setTarget("_blank");
                            return url.getUrl();
                        }));

                // 选择
                String selectTarget = buff.getString("selectTarget");
                block1.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    // The select link is selectTarget with the row's Code_ appended as the code
                    // parameter, matching the PC grid's link.
                    url.setSite(selectTarget + "?code=" + dataOut.getString("Code_"));
                    return url.getUrl();
                }).text(selectText));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("联系人"), "Contact_"));

                // Payables are shown only to holders of acc.ap.manage, and mobile numbers only to
                // holders of purchase.base.manage, the same rule as the PC columns.
                if (ps2.isExecute())
                    block2.slot1(chunkStyle.getRowNumber(Lang.as("应付账款"), "PRAmount"));

                if (ps1.isExecute()) {
                    VuiBlock1101 block3 = new VuiBlock1101(chunk);
                    block3.slot0(chunkStyle.getRowString(Lang.as("手机号码"), "Mobile_"));
                }
            } else {
                // PC端显示列功能
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                String selectTarget = buff.getString("selectTarget");
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                // Each row prints an anchor to selectTarget with the supplier code, labelled with
                // the localized "select" text.
                opera.createText((ds, html) -> {
                    String supCode = ds.getString("Code_");
                    html.print("<a href=\"%s?code=%s\">%s</a>", selectTarget, supCode, selectText);
                });

                new ItField(grid);
                // The column shows ShortName_ together with VineCorp_ and links to the supplier
                // detail page in a new tab.
                LinkBothField col1 = new LinkBothField(grid, Lang.as("供应商简称"), "ShortName_", "VineCorp_");
                col1.setShortName("");
                col1.createUrl((ds, url) -> {
                    url.setSite("SupInfo");
                    url.putParam("code", ds.getString("Code_"));
                    url.setTarget("_blank");
                });

                new StringField(grid, Lang.as("联系人"), "Contact_", 6);
                if (ps1.isExecute())
                    new StringField(grid, Lang.as("手机号码"), "Mobile_", 6);

                if (ps2.isExecute())
                    new DoubleField(grid, Lang.as("应付账款"), "PRAmount", 4);
            }

            // The buffered message is shown once, then cleared so it does not reappear on the next
            // load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        // No custom function ids; all go to the default dispatch.
        return super.callDefault(funcId);
    }

}
