/*
 * Runs the product brand maintenance pages: a filtered brand list, a form to add a brand with an
 * optional logo, an edit form, deletion of a brand or its logo, and two Excel exports. execute
 * shows the list, append saves a new brand and redirects to modify, and modify posts back to
 * itself. Most handlers share a per-user MemoryBuffer keyed "TFrmPartBrand" to pass a one-shot
 * "msg" and the current "brand" across redirects; execute and modify show "msg" and then clear it.
 * exportBarCode uses its own buffer key, so its filters and messages stay apart from the other
 * pages.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.MultipartFiles;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.UploadField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.FieldMark;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.other.UIImageList;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.services.FileUpload;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.ScmServices;
import site.diteng.common.sign.StockServices;

@Webform(module = "Pdm", name = "商品品牌维护", group = MenuGroupEnum.基本设置)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class TFrmPartBrand extends CustomForm {
    // BrandLogo_，上传参数
    private static final MultipartFiles.MultipartFileEnum BrandLogo_ = MultipartFiles.MultipartFileEnum.file1;

    /**
     * Builds the brand list: reads the search form, turns the chosen filters into the Download
     * request, then renders either phone blocks or a desktop grid with an edit link per row plus
     * an export link.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("商品品牌维护"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加"), "TFrmPartBrand.append");

        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, "TFrmPartBrand");

        UISheetUrl section = new UISheetUrl(toolbar);
        section.addUrl().setSite("TFrmPartInfo").setName(Lang.as("商品资料维护"));
        section.addUrl().setSite("TWebCountBrandBC").setName(Lang.as("品牌销售统计"));
        section.addUrl().setSite("TWebCountBrandBE").setName(Lang.as("品牌零售统计"));

        // The buffer is opened for the whole request so the search form can persist its values and
        // any pending "msg" left by another handler can be shown and cleared at the end.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartBrand")) {
            // 设置网页自定义脚本代码
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
            });

            DataRow dataRow = new DataRow();
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(dataRow);
            search.action("TFrmPartBrand");

            SsrFormStyleDefault style = search.defaultStyle();

            // On a phone the filter blocks start hidden and a separate template id is used, so
            // phone and desktop search layouts are stored independently.
            int display;
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_" + "execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_" + "execute_search_pc");
            }

            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            // An empty key means "no filter" for this dropdown; only a non-empty choice is
            // forwarded to the service below.
            search.addBlock(style.getString(Lang.as("开放模式"), "ShareMode_")
                    .toMap("", Lang.as("所有模式"))
                    .toMap("0", Lang.as("不允许"))
                    .toMap("1", Lang.as("允许指定客户"))
                    .toMap("2", Lang.as("允许全部客户"))
            ).display(display);

            search.addBlock(style.getString(Lang.as("库存分享"), "StockShare_")
                    .toMap("", Lang.as("所有分享状态"))
                    .toMap("0", Lang.as("不分享"))
                    .toMap("1", Lang.as("分享"))
            ).display(display);

            // This dropdown has no empty option: "1" and "2" map to a boolean filter, while "3"
            // adds nothing to the request, so both enabled and disabled brands come back.
            search.addBlock(style.getString(Lang.as("停用状态"), "Disable_")
                    .toMap("1", Lang.as("未停用"))
                    .toMap("2", Lang.as("停用"))
                    .toMap("3", Lang.as("所有停用状态"))
            ).display(display);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            String searchBrand = search.dataRow().getString("SearchText_");
            String shareMode = search.dataRow().getString("ShareMode_");
            String disable = search.dataRow().getString("Disable_");
            String stockShare = search.dataRow().getString("StockShare_");
            // headIn only gets keys that narrow the search. For example, SearchText_ "",
            // ShareMode_ "1", Disable_ "3", StockShare_ "0" yields ShareMode_ "1" and StockShare_
            // false, with no Disable_ key.
            DataRow headIn = new DataRow();
            if (!"".equals(searchBrand)) {
                headIn.setValue("SearchText_", searchBrand);
            }
            if (!"".equals(shareMode)) {
                headIn.setValue("ShareMode_", shareMode);
            }
            if ("1".equals(disable)) {
                headIn.setValue("Disable_", false);
            }
            if ("2".equals(disable)) {
                headIn.setValue("Disable_", true);
            }
            if ("0".equals(stockShare)) {
                headIn.setValue("StockShare_", false);
            }
            if ("1".equals(stockShare)) {
                headIn.setValue("StockShare_", true);
            }
            // On failure the page returns early with only the message, so neither the list nor the
            // export link is built.
            ServiceSign svr = PdmServices.TAppSCMSupBrand.Download.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getString(Lang.as("品牌"), "Brand_").hideTitle(true));
                // The lambda reads Brand_ from dataOut when the link is rendered, not when it is
                // created, so the link uses whichever row is current at that moment.
                block1.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmPartBrand.modify");
                    url.putParam("brand", dataOut.getString("Brand_"));
                    return url.getUrl();
                }));
                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                List<String> list = new ArrayList<>();
                list.add(Lang.as("不允许"));
                list.add(Lang.as("允许指定客户"));
                list.add(Lang.as("允许全部客户"));
                // toList maps the stored number to a label by position: 0 is 不允许, 1 is 允许指定客户, 2
                // is 允许全部客户. This order must match the "0"/"1"/"2" codes used in the add and edit
                // forms.
                block11.slot0(chunkStyle.getRowNumber(Lang.as("开放模式"), "ShareMode_").toList(list));
                block11.slot1(chunkStyle.getRowBoolean(Lang.as("停用"), "Disable_"));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowBoolean(Lang.as("库存分享"), "StockShare_"));
                block2.slot1(chunkStyle.getRowString(Lang.as("拼音速查码"), "PYCode_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                new ItField(grid);
                new StringField(grid, Lang.as("品牌"), "Brand_", 6).setShortName("");
                RadioField col3 = new RadioField(grid, Lang.as("开放模式"), "ShareMode_", 6);
                // As in the phone layout, labels are added in code order 0, 1, 2 so the radio
                // column shows the right text for each ShareMode_ value.
                col3.add(Lang.as("不允许"), Lang.as("允许指定客户"), Lang.as("允许全部客户"));
                BooleanField col4 = new BooleanField(grid, Lang.as("停用"), "Disable_", 3);
                col4.setAlign("center");
                BooleanField col6 = new BooleanField(grid, Lang.as("库存分享"), "StockShare_", 4);
                col6.setAlign("center");
                new StringField(grid, Lang.as("拼音速查码"), "PYCode_", 7);
                new StringField(grid, Lang.as("备注"), "Remark_", 10);
                AbstractField opera = new OperaField(grid);
                // Each grid row gets an edit link that carries its own Brand_ value as the "brand"
                // parameter.
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmPartBrand.modify");
                    url.putParam("brand", record.getString("Brand_"));
                });
            }

            // 导出excel
            UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
            // The link carries the service id and export key returned by this Download call, so
            // export() can identify the exact query behind the list on screen.
            UrlRecord url = exportSection.addUrl();
            url.setName(Lang.as("导出XLS"));
            url.setSite("TFrmPartBrand.export");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // The message is shown once and then blanked in the buffer, so reloading the list does
            // not repeat a notice left by append or delete.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export for the list page, handing ExportExcelQueue this form's name and the
     * export function id.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmPartBrand", "TFrmPartBrand.export");
    }

    /**
     * Shows an empty add form on a plain visit. When the "opera" value is posted, it uploads the
     * logo, checks the input, calls the Append service and redirects to the edit page for the new
     * brand.
     */
    public Object append() throws FileUploadException, IOException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartBrand", Lang.as("商品品牌维护"));
        header.setPageTitle(Lang.as("登记新的品牌"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("商品品牌资料请依实际需求进行建立，品牌资料在使用后不允许删除，并且品牌资料分享模式改为不允许后，在【下游商家管理】中设置的品牌授权将被取消，"
                + "再次改为允许指定客户，需重新设置品牌授权，请认真操作！"));
        section.addLine(Lang.as("品牌Logo尺寸为：66*24"));

        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setSite("TWebCountBrandBC").setName(Lang.as("品牌销售统计"));
        section2.addUrl().setSite("TWebCountBrandBE").setName(Lang.as("品牌零售统计"));

        UIFormVertical form1 = jspPage.createForm();

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form1.getId()));

        form1.setAction("TFrmPartBrand.append");
        // multipart/form-data is required because the logo file travels with the other fields,
        // which FileUpload then parses.
        form1.setEnctype("multipart/form-data");

        AbstractField col1 = new StringField(form1, Lang.as("品牌"), "Brand_");
        col1.setRequired(true).setPlaceholder(Lang.as("不能为空"));

        OptionField col2 = new OptionField(form1, Lang.as("资料分享模式"), "ShareMode_");
        col2.setMark(FieldMark.get(Lang.as("资料分享模式")));
        col2.put("0", Lang.as("不允许"));
        col2.put("1", Lang.as("允许指定客户"));
        col2.put("2", Lang.as("允许全部客户"));

        new StringField(form1, Lang.as("备注"), "Remark_");

        BooleanField col4 = new BooleanField(form1, Lang.as("属性"), "Disable_");
        col4.setName(Lang.as("停用此品牌"));

        BooleanField col5 = new BooleanField(form1, Lang.as("库存分享"), "StockShare_");
        col5.setName(Lang.as("库存分享"));

        // 品牌Logo
        new UploadField(form1, Lang.as("品牌Logo"), BrandLogo_);

        // 校验表单内容
        form1.readAll();

        FileUpload up = new FileUpload(this);
        up.setUseMyOss(true);
        // Lists the parts FileUpload should read from the multipart body, the logo slot included;
        // every getValue below uses one of these names.
        up.setFieldName("opera", "Brand_", "ShareMode_", "Remark_", "Disable_", "StockShare_", BrandLogo_.name());
        String submit = up.getValue("opera");
        // A null or empty "opera" means this is the first display, so the empty form is returned
        // without saving.
        if (submit != null && !"".equals(submit)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartBrand")) {
                // 校验上传文件类型
                up.setFileType(new String[]{".jpg", ".jpeg", ".png",});
                // Unlike modify, append does not catch upload errors here; they leave the method
                // through its declared throws clause.
                up.upload();

                String brand = up.getValue("Brand_");
                String shareMode = up.getValue("ShareMode_");
                String remark = up.getValue("Remark_");
                // Only the exact value "1" counts as ticked; a missing or different value gives
                // false.
                boolean disable = "1".equals(up.getValue("Disable_"));
                boolean stockShare = "1".equals(up.getValue("StockShare_"));

                // A brand may be disabled only when ShareMode_ is "0". For example, ShareMode_ "2"
                // with the disable box ticked is rejected. A missing ShareMode_ also fails the "0"
                // test and is rejected when disabled.
                if (!"0".equals(shareMode) && disable) {
                    jspPage.setMessage(Lang.as("已分享于客户的品牌不允许停用！"));
                    return jspPage;
                }

                DataRow head = new DataRow();
                // The blank-name check runs after the share-mode check, so a blank, shared and
                // disabled entry reports the share-mode message first.
                if (brand == null || brand.trim().isEmpty()) {
                    jspPage.setMessage(Lang.as("商品品牌不能为空！"));
                    return jspPage;
                }
                head.setValue("Brand_", brand);

                // The limits count Java chars: a brand name over 30 chars or a remark over 100
                // chars stops the save before any service call.
                if (brand.length() > 30) {
                    jspPage.setMessage(Lang.as("商品品牌输入过长,请减少输入,最多允许输入30个字符!"));
                    return jspPage;
                }
                if (remark.length() > 100) {
                    jspPage.setMessage(Lang.as("备注输入过长,请减少输入,最多允许输入100个字符!"));
                    return jspPage;
                }

                // 品牌LOGO
                List<FileUpload.FileInfo> list = up.getFileList(BrandLogo_);
                // When a logo was uploaded, only the first file's id is sent; with no file the
                // list is null and FileId_ is left out.
                if (list != null) {
                    head.setValue("FileId_", list.get(0).getFileId());
                }

                head.setValue("Remark_", remark);
                head.setValue("Disable_", disable);
                head.setValue("ShareMode_", shareMode);
                head.setValue("StockShare_", stockShare);
                // On success the message goes into the buffer rather than onto this page, because
                // the response is a redirect and the next page reads "msg" from the buffer.
                ServiceSign svr = ScmServices.TAppSCMBrand.Append.callLocal(this, head);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                } else {
                    buff.setValue("msg", Lang.as("增加品牌成功！"));
                }

                // The brand is URL-encoded as UTF-8 so names with spaces or non-ASCII characters
                // pass intact in the modify query string.
                String brandutf8 = Utils.encode(brand, StandardCharsets.UTF_8.name());
                return new RedirectPage(this, String.format("TFrmPartBrand.modify?brand=%s", brandutf8));
            }
        }
        return jspPage;
    }

    /**
     * Loads one brand into the edit form, shows its current logo and, when "opera" is posted,
     * validates and saves through the Modify service. It then redirects back to itself so the
     * saved state is shown by a fresh GET.
     */
    public IPage modify() throws FileUploadException, IOException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartBrand", Lang.as("商品品牌维护"));
        header.setPageTitle(Lang.as("修改品牌资料"));

        UIFormVertical form1 = jspPage.createForm();

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form1.getId()));

        form1.setAction("TFrmPartBrand.modify");
        form1.setEnctype("multipart/form-data");

        AbstractField col1 = new StringField(form1, Lang.as("品牌"), "Brand_");
        // The brand name is read-only here; the save below sends the brand recovered from the
        // buffer, not a posted Brand_ value.
        col1.setRequired(true).setReadonly(true);

        OptionField col2 = new OptionField(form1, Lang.as("资料分享模式"), "ShareMode_");
        col2.setMark(FieldMark.get(Lang.as("资料分享模式")));
        col2.put("0", Lang.as("不允许"));
        col2.put("1", Lang.as("允许指定客户"));
        col2.put("2", Lang.as("允许全部客户"));

        new StringField(form1, Lang.as("显示次序"), "It_");
        new StringField(form1, Lang.as("备注"), "Remark_");

        BooleanField col4 = new BooleanField(form1, Lang.as("属性"), "Disable_");
        col4.setName(Lang.as("停用此品牌"));

        BooleanField col5 = new BooleanField(form1, Lang.as("属性"), "StockShare_");
        col5.setName(Lang.as("库存分享"));

        // 品牌Logo
        new UploadField(form1, Lang.as("品牌Logo"), BrandLogo_);

        // 校验表单内容
        form1.readAll();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartBrand")) {
            // Redirects back to this page carry no brand parameter, so the page relies on getValue
            // recovering "brand" through the shared buffer.
            String brand = jspPage.getValue(buff, "brand");

            UIToolbar toolbar = jspPage.getToolBar();
            UISheetUrl section1 = new UISheetUrl(toolbar);
            UrlRecord url = section1.addUrl();
            url.setName(Lang.as("导出商品条码"));
            url.setSite("TFrmPartBrand.exportBarCode");
            url.putParam("brand", brand);

            MyOss myOss = new MyOss(this);
            // The current logo link is read before any save so its file id can be sent as
            // OldFileId_, and its url reused for the preview further down.
            DataSet fileData = myOss.getFileLinkList(brand, true);

            FileUpload up = new FileUpload(this);
            up.setUseMyOss(true);
            up.setFieldName("opera", "Brand_", "ShareMode_", "It_", "Remark_", "Disable_", "StockShare_",
                    BrandLogo_.name());
            String submit = up.getValue("opera");
            if (submit != null && !"".equals(submit)) {
                // 校验上传文件类型
                up.setFileType(new String[]{".jpg", ".jpeg", ".png",});

                try {
                    // An upload failure is caught, stored as "msg", and answered with a redirect,
                    // so the error shows on the reloaded edit page.
                    up.upload();
                } catch (Exception e) {
                    buff.setValue("msg", Lang.as("上传文件出错,只允许上传jpg,jped,png类型文件,请检查并重新上传!"));
                    return new RedirectPage(this, "TFrmPartBrand.modify");
                }

                String it = up.getValue("It_");
                String remark = up.getValue("Remark_");
                String shareMode = up.getValue("ShareMode_");
                boolean disable = "1".equals(up.getValue("Disable_"));
                // Stock sharing defaults to false and becomes true only when the posted value is
                // exactly "1".
                boolean stockShare = false;

                // It_ must be one or more digits only: "12" passes, while "", "-1" and "1.5" are
                // rejected.
                if (!Pattern.compile("^\\d+$").matcher(it).matches()) {
                    buff.setValue("msg", Lang.as("【显示次序】输入错误,请重新输入,请输入正整数!"));
                    return new RedirectPage(this, "TFrmPartBrand.modify");
                }
                if (remark.length() > 100) {
                    buff.setValue("msg", Lang.as("【备注】输入过长,请减少输入,最多允许输入100个字符!"));
                    return new RedirectPage(this, "TFrmPartBrand.modify");
                }
                if ("1".equals(up.getValue("StockShare_"))) {
                    stockShare = true;
                }

                // Same share-mode rule as append. Here the message is set on the current page and
                // returned directly instead of going through the buffer and a redirect like the
                // checks above.
                if (!"0".equals(shareMode) && disable) {
                    jspPage.setMessage(Lang.as("已分享于客户的品牌不允许停用！"));
                    return jspPage;
                }

                // 品牌LOGO
                List<FileUpload.FileInfo> list = up.getFileList(BrandLogo_);

                DataRow head = new DataRow();
                // FileId_ is sent only when a new logo came with this post; otherwise only
                // OldFileId_ describes the logo.
                if (list != null) {
                    head.setValue("FileId_", list.get(0).getFileId());
                }
                head.setValue("Brand_", brand);
                head.setValue("It_", it);
                head.setValue("Remark_", remark);
                head.setValue("Disable_", disable);
                head.setValue("ShareMode_", shareMode);
                head.setValue("StockShare_", stockShare);
                // OldFileId_ is the existing logo's file_id_, or "" when the brand has no logo
                // yet.
                head.setValue("OldFileId_", fileData.eof() ? "" : fileData.getString("file_id_"));
                ServiceSign svr2 = ScmServices.TAppSCMBrand.Modify.callLocal(this, head);
                if (svr2.isFail()) {
                    jspPage.setMessage(svr2.message());
                    return jspPage;
                } else {
                    buff.setValue("msg", Lang.as("商品品牌修改成功！"));
                    // After a successful save the page redirects to itself so a browser refresh
                    // does not post the form again.
                    return new RedirectPage(this, "TFrmPartBrand.modify");
                }
            }

            // Loads the stored brand record; when the lookup succeeds but returns no row, an error
            // page naming the brand is shown instead of the form.
            DataRow params = DataRow.of("Brand", brand);
            ServiceSign svr1 = ScmServices.TAppSCMBrand.Search.callLocal(this, params);
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            if (svr1.dataOut().eof()) {
                return jspPage.showError(String.format(Lang.as("找不到品牌：%s"), brand));
            }

            // 获取图片
            String fileUrl = fileData.eof() ? "" : fileData.getString("url_");
            if (Utils.isNotEmpty(fileUrl)) {
                UrlRecord url2 = new UrlRecord();
                url2.setSite("TFrmPartBrand.delImageUrl");
                url2.putParam("brand", brand);

                UIGroupBox box = new UIGroupBox(jspPage.getContent());
                UIImageList iconFiles = new UIImageList(box, Lang.as("品牌Logo"));
                iconFiles.add(fileUrl, url2.getUrl());
            }

            // 更新表单内容
            form1.setRecord(svr1.dataOut().current());
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        // The help text and statistics links are added only on paths that reach the end of the
        // method; the early returns above skip them.
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("商品品牌资料请依实际需求进行建立，品牌资料在使用后不允许删除，并且品牌资料分享模式改为不允许后，在【下游商家管理】中设置的品牌授权将被取消，"
                + "再次改为允许指定客户，需重新设置品牌授权，请认真操作！"));
        section.addLine(Lang.as("品牌Logo尺寸为：66*24"));

        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setSite("TWebCountBrandBC").setName(Lang.as("品牌销售统计"));
        section2.addUrl().setSite("TWebCountBrandBE").setName(Lang.as("品牌零售统计"));

        return jspPage;
    }

    // 删除用户选择
    public IPage delete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartBrand")) {
            // The brand comes straight from the request parameter and is passed to the Delete
            // service in a one-field row.
            String brand = this.getRequest().getParameter("brand");
            ServiceSign svr = CrmServices.TAppCusShareBrand.Delete.callLocal(this,
                    DataRow.of("Brand_", brand));

            // On failure the brand and message are kept in the buffer so the edit page can reload
            // that brand and show why. On success the user goes back to the list, which shows the
            // success message.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                buff.setValue("brand", brand);
                return new RedirectPage(this, String.format("TFrmPartBrand.modify"));
            } else {
                buff.setValue("msg", String.format(Lang.as("商品品牌%s删除成功！"), brand));
            }
            return new RedirectPage(this, "TFrmPartBrand");
        }
    }

    // 删除品牌Logo
    public IPage delImageUrl() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartBrand")) {
            String brand = this.getRequest().getParameter("brand");
            LocalService svr = new LocalService(this, CrmServices.TAppCusShareBrand.delImageUrl.id());
            svr.dataIn().head().setValue("Brand_", brand);
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
                // The brand is written back only on failure. On success, modify relies on the
                // brand already held in the buffer from the earlier edit page visit.
                buff.setValue("brand", brand);
            } else {
                buff.setValue("msg", String.format(Lang.as("【%s】品牌Logo删除成功！"), brand));
            }

            return new RedirectPage(this, "TFrmPartBrand.modify");
        }
    }

    /**
     * Lists the products of one brand with their barcodes, filtered by product class and search
     * text, and offers an Excel export of that list.
     */
    public IPage exportBarCode() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartBrand", Lang.as("商品品牌维护"));
        header.addLeftMenu("TFrmPartBrand.modify", Lang.as("修改品牌资料"));
        header.setPageTitle(Lang.as("导出商品条码"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("导出商品条码"));

        // This buffer key differs from the other handlers', so the brand, search text and messages
        // kept here do not mix with the list and edit pages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartBrand.export")) {
            String brand = jspPage.getValue(buff, "brand");
            String searchText = jspPage.getValue(buff, "searchText");

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmPartBrand.exportBarCode");
            StringField fdBrand = new StringField(search, Lang.as("商品品牌"), "Brand_");
            fdBrand.setReadonly(true);
            search.current().setValue(fdBrand.getField(), brand);

            StringField fdpartClass = new StringField(search, Lang.as("商品类别"), "partClass_");
            fdpartClass.setDialog("showProductClassDialog");

            StringField fdsearchText = new StringField(search, Lang.as("商品搜索"), "SearchText_");
            search.current().setValue(fdsearchText.getField(), searchText);
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            search.readAll();

            // The class picker yields a "->" joined path. For example, "A->B->C" sets Class1_ A,
            // Class2_ B and Class3_ C. An empty value splits into one empty string, so Class1_ is
            // sent as "".
            String[] partClasses = fdpartClass.getString().split("->");
            DataRow head = new DataRow();
            head.setValue("Brand_", brand);

            if (partClasses.length > 0) {
                head.setValue("Class1_", partClasses[0]);
            }
            if (partClasses.length > 1) {
                head.setValue("Class2_", partClasses[1]);
            }
            if (partClasses.length > 2) {
                head.setValue("Class3_", partClasses[2]);
            }
            if (!"".equals(fdsearchText.getString())) {
                head.setValue("SearchText_", fdsearchText.getString());
            }

            // The request always carries Brand_ and Class1_; Class2_, Class3_ and SearchText_ are
            // added only when present.
            ServiceSign svr = StockServices.TAppPartStock.download_PartInfoForBrand.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url1 = section2.addUrl();
            url1.setName(Lang.as("导出商品条码"));
            // The export link carries this query's service id and export key, which export1 passes
            // on to ExportExcelQueue.
            url1.setSite("TFrmPartBrand.export1");
            url1.putParam("service", svr.id());
            url1.putParam("exportKey", svr.getExportKey());

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField col1 = new StringField(grid, Lang.as("商品类别"), "Class1_", 6);
            // Joins the class levels with "-", skipping empty ones. For example, Class1_ A,
            // Class2_ B and Class3_ "" print "A-B".
            col1.createText((record, html) -> {
                String partClass = record.getString("Class1_");
                if (!"".equals(record.getString("Class2_"))) {
                    partClass = partClass + "-" + record.getString("Class2_");
                }
                if (!"".equals(record.getString("Class3_"))) {
                    partClass = partClass + "-" + record.getString("Class3_");
                }
                html.print(partClass);
            });
            col1.setRole("partClass");

            DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "Code_");
            StringField col3 = new StringField(grid, Lang.as("商品单位"), "Unit_", 4);
            StringField col4 = new StringField(grid, Lang.as("内部条码"), "IDCode_", 6);
            StringField col5 = new StringField(grid, Lang.as("外箱条码"), "BoxCode_", 6);
            StringField col6 = new StringField(grid, Lang.as("商品条码"), "Barcode_", 6);
            StringField col7 = new StringField(grid, Lang.as("旧条码"), "OldBarcode_", 6);
            DoubleField col8 = new DoubleField(grid, Lang.as("零售价"), "ListUP_", 4);

            // On a phone the columns are regrouped into stacked lines; on a desktop they keep the
            // order in which they were created.
            if (getClient().isPhone()) {
                grid.addLine().addItem(col2);
                grid.addLine().addItem(col1, col8, col3);
                grid.addLine().addItem(col4);
                grid.addLine().addItem(col5);
                grid.addLine().addItem(col6);
                grid.addLine().addItem(col7);
            }

            // Shown once, then cleared in this page's own buffer key.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues the barcode export, naming the barcode page, the list export id and this handler's
     * own id for ExportExcelQueue.
     */
    public IPage export1() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmPartBrand.exportBarCode", "TFrmPartBrand.export",
                "TFrmPartBrand.export1");

    }

    /**
     * Routes a function id to the framework's default dispatch in CustomForm.callDefault.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
