/*
 * Backs the supplier maintenance screens: a searchable supplier list, forms to add and edit
 * suppliers, and child screens for outsourced processes, extra bank accounts and contacts,
 * attachment upload and download, Excel import and export, a map view and per-supplier option
 * settings. Each public method returning IPage handles one request. It builds UI components, calls
 * local or remote services (ScmServices, PdmServices, FinanceServices, CsmServices, the injected
 * TAppSupInfo) and then renders the page or redirects. State between requests is kept in per-user
 * MemoryBuffer entries. The "TWebSup" entry is shared by the list, add, edit and status endpoints
 * and carries objType, code and a one-shot "msg" that the next page shows and then clears. Plugin
 * interfaces declared here let PluginFactory-loaded plugins add search fields and form fields,
 * adjust results and react after saves.
 */
package com.sytenix.sup.forms;
import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.local.cn.amap.AMapInfo;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DiskFileItem;
import cn.cerc.mis.core.FormQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.MultipartFiles;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.fields.UploadField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.PhoneLine;
import cn.cerc.ui.other.UrlMenu;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.sytenix.sup.services.TAppSupInfo;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import jxl.write.WriteException;
import org.apache.commons.fileupload2.core.FileUploadException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.CompanyGroupInfo;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.options.corp.EnableBusiCenterMode;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.other.option.IObjOption;
import site.diteng.common.doc.utils.ChangeApplyUtils;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.LinkBothField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIFilesList;
import site.diteng.common.my.forms.ui.Vine012Upload;
import site.diteng.common.my.forms.ui.VuiAppendEnvironment;
import site.diteng.common.my.forms.ui.VuiModifyEnvironment;
import site.diteng.common.my.forms.ui.VuiSearchEnvironment;
import site.diteng.common.my.forms.ui.VuiXlsEnvironment;
import site.diteng.common.my.forms.ui.amap.UIHotMap;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.page.UIPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.utils.FileIcon;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.CsmServices;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.PApiServices;
import site.diteng.common.sign.PApiToken;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.ScmServices;
import site.diteng.common.ui.SelectAddressField;

/**
 * Spring creates a new instance of this form for each injection (prototype scope). The class
 * permission code "purchase.base.manage" is the same code the methods pass to SecurityPolice.check
 * for their insert, update, export and nullify actions.
 */
@Webform(module = "Scm", name = "供应商资料维护", group = MenuGroupEnum.日常操作)
@Permission("purchase.base.manage")
@Component
@Scope("prototype")
public class TFrmSupInfo extends CustomForm {

    /**
     * Extension points for the list, add and edit pages. execute runs execute_attachSearch on
     * every plugin before the search form reads the request, and execute_searchSubCorpNo after the
     * Download service returns. append and modify call only the single plugin returned by
     * getPlugin, and modify passes the supplier short name as the code argument.
     */
    public interface Plugin_TFrmSupInfo_execute extends Plugin {
        void execute_attachSearch(VuiForm search, IHandle handle);

        void execute_searchSubCorpNo(IHandle handle, DataSet dataOut, DataRow dataIn) throws DataQueryException;

        void append_appendField(IHandle handle, UIFormVertical form);

        void modify_appendField(IHandle handle, UIFormVertical form, String code);
    }

    /**
     * Root category code. objType falls back to it when none is known, and list rows whose Code_
     * starts with it are shown as category links instead of suppliers.
     */
    public static final String ObjSupType = "1002";
    /**
     * Row cap sent to the Download service as MaxRecord_. The search form's own "maxRecord" field
     * defaults to 500 and travels separately inside the copied search row.
     */
    public static final int maxRecord = 5000;
    /**
     * Upload field id for supplier attachments. supUploadFile creates its UploadField with it, and
     * uploadFile stores only file items whose file id equals it.
     */
    private static final MultipartFiles.MultipartFileEnum 附件 = MultipartFiles.MultipartFileEnum.file1;

    /**
     * Checked with the current corp number to decide whether the list footer shows the Add button.
     */
    @Autowired
    private OurInfoList ourInfoList;
    /**
     * Fills the currency options on the add and edit forms and supplies the default currency when
     * the currency field is not shown.
     */
    @Autowired
    public CurrencyRate currencyRate;
    /**
     * Supplies the device icon image paths shown on the map page.
     */
    @Autowired
    private ImageConfig imageConfig;
    /**
     * Service used for the outsourced process records: search, append, download, modify and
     * delete.
     */
    @Autowired
    private TAppSupInfo supInfo;

    /**
     * Builds a page from the search environment wrapper for this form; nothing else on this class
     * calls it.
     */
    public IPage test() {
        return new VuiSearchEnvironment(this).getPage();
    }


    /**
     * Same pattern as test, using the append environment wrapper.
     */
    public IPage test_append() {
        return new VuiAppendEnvironment(this).getPage();
    }

    /**
     * Same pattern as test, using the modify environment wrapper.
     */
    public IPage test_modify() {
        return new VuiModifyEnvironment(this).getPage();
    }

    /**
     * Same pattern as test, using the spreadsheet environment wrapper.
     */
    public IPage xls() {
        return new VuiXlsEnvironment(this).getPage();
    }

    /**
     * Renders the supplier list. It builds the search form and reads the category code, then calls
     * the Download service. Category rows are split out into navigation links, and the remaining
     * suppliers go into a card layout on phones or a grid elsewhere. Toolbar links and footer
     * buttons depend on permissions and on whether the list shows active or disabled suppliers.
     */
    @Override
    public IPage execute() throws DataQueryException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        jspPage.addScriptFile("js/accounting/FrmAccountingObj.js");
        jspPage.addScriptFile("js/base/supplier/TFrmSupInfo.js");
        header.setPageTitle(Lang.as("供应商资料维护"));
        // 取回最后菜单路径
        String uri = getRequest().getRequestURI();

        // 是否在从属公司打开
        Boolean enableButton = true;
        // In business-center mode a child corp is read-only here. enableButton then hides the Add,
        // import, make-effective and revoke controls on this page.
        if (EnableBusiCenterMode.isOn(this)) {
            CompanyGroupInfo companyGroupInfo = new CompanyGroupInfo(this);
            if (companyGroupInfo.isChildCorp()) {
                enableButton = false;
            }
        }

        // 加载运行在本方法的所有外接插件
        List<Plugin_TFrmSupInfo_execute> pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmSupInfo_execute.class);

        // 底部按钮设定
        UIFooter footer = jspPage.getFooter();
        // The Add button needs both a non-child corp and ourInfoList permission. Its ownerPage
        // parameter carries this request's URI, which append later compares with "/TFrmSupInfo" to
        // choose where to go after saving.
        if (enableButton) {
            if (ourInfoList.isPermit(getCorpNo())) {
                footer.addButton(Lang.as("增加"), String.format("TFrmSupInfo.append?ownerPage=%s", uri));
            }
            // The select-all checkbox targets "checkBoxName". That is the name of the row
            // checkboxes whose values updateFinal and syncSupToCsm read as supplier codes.
            footer.setCheckAllTargetId("checkBoxName");
        }

        // Buffer shared with append, modify, updateFinal, stop and other endpoints under the user
        // code and "TWebSup". It holds objType and the one-shot "msg" between requests.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TWebSup"})) {
            jspPage.addScriptFile("js/base/supplier/TFrmSupInfo.js");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            {
                // Defaults used when nothing else supplies a value: up to 500 rows, only active
                // suppliers (Disable_ "false") and only effective ones (Final_ "true").
                DataRow searchData = new DataRow();
                searchData.setValue("maxRecord", 500);
                searchData.setValue("Disable_", "false");
                searchData.setValue("Final_", "true");
                search.action("TFrmSupInfo");
                search.strict(false);
                search.dataRow(searchData);
                search.buffer(buff);

                SsrFormStyleDefault searchStyle = search.defaultStyle();
                {
                    // 搜索栏
                    search.addBlock(searchStyle.getSearchTextButton().field("SearchText_").autofocus(true));

                    // 搜索条件
                    int display;
                    // Phones get a template with conditions hidden by default. Other clients get
                    // the PC template with the conditions shown selectively. The same display
                    // ordinal is applied to every condition block below.
                    if (isPhone()) {
                        display = ViewDisplay.默认隐藏.ordinal();
                        search.templateId(this.getClass().getSimpleName() + "_execute_search");
                    } else {
                        display = ViewDisplay.选择显示.ordinal();
                        search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
                    }

                    // The date conditions accept only the yyyy-mm-dd shape, for example
                    // 2000-01-31.
                    search.addBlock(searchStyle.getDate(Lang.as("建档起始"), "AppDate_From").pattern("\\d{4}-\\d{2}-\\d{2}")).display(display);
                    search.addBlock(searchStyle.getDate(Lang.as("建档截止"), "AppDate_To").pattern("\\d{4}-\\d{2}-\\d{2}")).display(display);
                    search.addBlock(searchStyle.getString(Lang.as("供应商状态"), "Disable_").toMap("false", Lang.as("使用中")).toMap("true", Lang.as("已停用"))).display(display);
                    // The empty option means no filter on the effective state; "false" and "true"
                    // select uneffective and effective suppliers.
                    search.addBlock(searchStyle.getString(Lang.as("生效状态"), "Final_").toMap("", Lang.as("所有状态")).toMap("false", Lang.as("未生效")).toMap("true", Lang.as("已生效"))).display(display);
                    search.addBlock(searchStyle.getDate(Lang.as("更新起始"), "UpdateDate_From").pattern("\\d{4}-\\d{2}-\\d{2}")).display(display);
                    search.addBlock(searchStyle.getDate(Lang.as("更新截止"), "UpdateDate_To").pattern("\\d{4}-\\d{2}-\\d{2}")).display(display);
                    // 供应商类别筛选
                    LinkedHashMap<String, String> supTypeEnumMap = new LinkedHashMap<>();
                    // Builds type options keyed by each enum constant's ordinal as a string, so
                    // the first constant becomes "0". Lang.get then turns the constant names into
                    // display text for the dropdown.
                    for (SupInfoEntity.SupType supType : SupInfoEntity.SupType.values()) {
                        supTypeEnumMap.put("" + supType.ordinal(), supType.name());
                    }
                    Map<String, String> supTypeMap = Lang.get(SupInfoEntity.SupType.class, supTypeEnumMap);
                    search.addBlock(searchStyle.getString(Lang.as("供应商类别"), "SupType_").toMap("", Lang.as("所有类别")).toMap(supTypeMap)).display(display);
                }
                // Plugins add their search fields before loadConfig and readAll run, so their
                // fields are filled from the request together with the built-in ones.
                pluginsList.forEach(plugin -> plugin.execute_attachSearch(search, this));
                search.loadConfig(this);
                search.readAll(getRequest(), "submit", "search");
            }

            // 只读取未停用(0)或已停用的供应商(1)
            int disable = search.dataRow().getBoolean("Disable_") ? 1 : 0;

            // 类别代码
            String objType = jspPage.getValue(buff, "objType");
            // An empty category code falls back to the root code and is stored in the buffer so
            // later requests reuse it. Otherwise the parent is the code minus its last four
            // characters, so "10020003" gives "1002".
            if ("".equals(objType)) {
                objType = ObjSupType;
                buff.setValue("objType", objType);
            } else {
                // 上级类别代码
                jspPage.put("parentCode", objType.substring(0, objType.length() - 4));
            }

            // 返回上级
            UrlMenu urlParent = null;
            // The back link is offered only below the root level. A four-character code such as
            // "1002" gets none, while "10020003" links to "1002".
            if (!"".equals(objType) && objType.length() > 4) {
                urlParent = new UrlMenu(null);
                urlParent.setName(Lang.as("返回上级"));
                urlParent.setUrl(String.format("TFrmSupInfo?objType=%s", objType.substring(0, objType.length() - 4)));
            }

            // disable is 1 when the form asks for disabled suppliers and 0 otherwise. The grid
            // uses it to decide whether to draw the checkbox column.
            jspPage.put("disable", disable);
            jspPage.put("nextPage", "TFrmPaidAP.addSingle");

            // The service input is every search field, plus MaxRecord_ and ObjType_ set after the
            // copy so they override any same-named search values.
            DataRow dataIn = new DataRow();
            dataIn.copyValues(search.dataRow());
            dataIn.setValue("MaxRecord_", maxRecord);
            dataIn.setValue("ObjType_", objType);
            // On failure the page returns early with only the header, search form and Add button.
            // The toolbar links and the effective/revoke buttons are never added.
            ServiceSign svr = ScmServices.TAppSupInfo.Download.callLocal(this, dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Plugins may add to or change the downloaded rows before category rows are separated
            // out.
            for (Plugin_TFrmSupInfo_execute item : pluginsList) {
                item.execute_searchSubCorpNo(this, dataOut, dataIn);
            }

            // 分类目录
            UIGroupBox levels = new UIGroupBox(jspPage.getContent());
            // The "category" box collects one link per subcategory row plus the optional back
            // link.
            levels.setId("category");
            // Each row whose Code_ starts with the root code becomes a category link and is
            // deleted from dataOut, so only supplier rows remain for the grid below.
            while (dataOut.fetch()) {
                if (dataOut.getString("Code_").startsWith(ObjSupType)) {
                    UrlMenu url = new UrlMenu(levels);
                    url.setName(dataOut.getString("ShortName_"));
                    url.setUrl(String.format("TFrmSupInfo?objType=%s", dataOut.getString("Code_")));
                    url.setCssStyle("padding-right:1.5em;");
                    dataOut.delete();
                }
            }
            // The back link is appended after all subcategory links.
            if (urlParent != null) {
                levels.addComponent(urlParent);
            }

            // Rewinds after the category pass. An empty remainder skips the grid; the "no data"
            // message appears only when the request carried a "submit" parameter.
            dataOut.first();
            if (!dataOut.eof()) {
                // The form id "form2" is what the footer and toolbar JavaScript submit to
                // updateFinal and syncSupToCsm, carrying the checked codes.
                UIForm form = new UIForm(jspPage.getContent());
                form.setId("form2");
                form.addHidden("PCode", "1002");
                form.addHidden("categoryTag", "sup");
                // Phones get stacked card blocks bound to the same dataset. Other clients get the
                // DataGrid branch below.
                if (this.getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(form);
                    chunk.dataSet(dataOut);

                    SsrBlockStyleDefault style = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();
                    {
                        VuiBlock310101 codeBlock = new VuiBlock310101(chunk);
                        // The card checkbox uses the same "checkBoxName" name as the grid
                        // checkbox, with the supplier code as its value.
                        codeBlock.slot0(style.getCheckboxIt("checkBoxName", () -> dataOut.getString("Code_")));
                        // The short name links to the SupInfo page for the row's code, built fresh
                        // for each row while the chunk renders.
                        codeBlock.slot1(chunkStyle.getLinkBothField(dataOut, "", "ShortName_").url(() -> {
                            UrlRecord rowUrl = new UrlRecord();
                            rowUrl.setSite("SupInfo");
                            rowUrl.putParam("code", dataOut.getString("Code_"));
                            return rowUrl.getUrl();
                        }));
                        // The card's operation link opens the edit page for the row's code.
                        codeBlock.slot2(style.getOpera(() -> {
                            UrlRecord rowUrl = new UrlRecord();
                            rowUrl.setSite("TFrmSupInfo.modify");
                            rowUrl.putParam("code", dataOut.getString("Code_"));
                            return rowUrl.getUrl();
                        }));
                    }

                    {
                        VuiBlock3201 contactBlock = new VuiBlock3201(chunk);
                        contactBlock.slot0(style.getString(Lang.as("联系人"), "Contact_"));
                        contactBlock.slot1(style.getString(Lang.as("电话号码"), "Tel1_"));
                        contactBlock.slot2(style.getString(Lang.as("手机号码"), "Mobile_"));
                    }

                    {
                        VuiBlock2201 amountBlock = new VuiBlock2201(chunk);
                        // Payable amount is shown as the plain string form of the double.
                        amountBlock.slot0(chunkStyle.getCustomString(Lang.as("应付账款"), "PRAmount", () -> "" + dataOut.getDouble("PRAmount")));
                        amountBlock.slot1(chunkStyle.getCustomString(Lang.as("状态"), "Disable_", () -> dataOut.getBoolean("Disable_") ? Lang.as("已停用") : Lang.as("使用中")));
                        // Gives the amount and status slots a 1:2 width split.
                        amountBlock.ratio(1, 2);
                    }

                    {
                        VuiBlock1101 categoryBlock = new VuiBlock1101(chunk);
                        categoryBlock.slot0(style.getString(Lang.as("所属分类"), "ObjName_"));
                    }
                } else {
                    // Desktop layout: one grid row per supplier left after the category rows were
                    // removed.
                    DataGrid grid = jspPage.createGrid(form, dataOut);
                    grid.setDataSet(dataOut);
                    {
                        // 复选框列
                        AbstractField select = null;
                        // Checkboxes appear only when listing active suppliers (disable 0). This
                        // matches the make-effective and revoke buttons, which are also added only
                        // for active listings.
                        if (disable == 0) {
                            select = new StringField(grid, Lang.as("选择"), "checkbox", 2);
                            select.setAlign("center");
                            select.setShortName("");
                            // Writes a raw checkbox whose value is the row's Code_, for submission
                            // with form2.
                            select.createText((record, html) -> html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>", record.getString("Code_")));
                        }
                        // Adds the row-number column.
                        new ItField(grid);

                        // 供应商代码
                        StringField codeCol = new StringField(grid, Lang.as("供应商代码"), "Code_", 4);

                        // 供应商简称
                        LinkBothField shortNameCol = new LinkBothField(grid, Lang.as("供应商简称"), "ShortName_", "VineCorp_");
                        shortNameCol.setShortName("");
                        // The short-name cell links to SupInfo with the row's supplier code.
                        shortNameCol.createUrl((record, rowUrl) -> {
                            rowUrl.setSite("SupInfo");
                            rowUrl.putParam("code", record.getString("Code_"));
                        });

                        new StringField(grid, Lang.as("联系人"), "Contact_", 6);
                        new StringField(grid, Lang.as("电话号码"), "Tel1_", 6);
                        new StringField(grid, Lang.as("手机号码"), "Mobile_", 6);

                        new DoubleField(grid, Lang.as("应付账款"), "PRAmount", 4);
                        BooleanField disableCol = new BooleanField(grid, Lang.as("状态"), "Disable_", 4);
                        // true shows as disabled and false as in use.
                        disableCol.setBooleanText(Lang.as("已停用"), Lang.as("使用中"));

                        // 生效状态
                        BooleanField finalCol = new BooleanField(grid, Lang.as("生效状态"), "Final_", 4);
                        finalCol.setBooleanText(Lang.as("已生效"), Lang.as("未生效"));

                        // 所属分类
                        StringField objNameCol = new StringField(grid, Lang.as("所属分类"), "ObjName_", 8);

                        // 内容链接
                        OperaField opera = new OperaField(grid);
                        // The content link on each row opens the edit page for that supplier code.
                        opera.setShortName("").setValue(Lang.as("内容"));
                        opera.createUrl((record, rowUrl) -> {
                            rowUrl.setSite("TFrmSupInfo.modify");
                            rowUrl.putParam("code", record.getString("Code_"));
                        });

                        // Only the code and category columns are passed to GridColumnsManager. The
                        // last argument tells it whether the grid currently has rows.
                        List<AbstractField> items = new ArrayList<>();
                        items.add(codeCol);
                        items.add(objNameCol);
                        GridColumnsManager gcm = new GridColumnsManager(this, grid);
                        gcm.loadFromMongo("TFrmSupInfo", items, grid.dataSet().size() > 0);
                    }
                }
            } else if (getRequest().getParameter("submit") != null) {
                jspPage.setMessage(Lang.as("没有找到符合条件的数据，请重新查询！"));
            }
            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmSupInfo");

            UISheetUrl sheetUrl = new UISheetUrl(toolbar);
            // Category access control runs a page script function instead of opening a form URL.
            sheetUrl.addUrl().setName(Lang.as("分类授权管控")).setSite("javascript:updateObjType()");
            sheetUrl.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmSupInfo.setCustomGrid");
            // The map view link is offered to super users only.
            if (isSuperUser()) {
                sheetUrl.addUrl().setName(Lang.as("供应商地图分布")).setSite("TFrmSupInfo.hotmap");
            }
            // Calls the page script appendAll with the FrmAccountingObj.appendAll action and the
            // argument '2'.
            sheetUrl.addUrl().setName(Lang.as("生成对象代码")).setSite("javascript:appendAll('FrmAccountingObj.appendAll', '2')");

            // 通过云仓校验时才显示此功能
            if (site.diteng.common.admin.utils.DitengCommon.checkCsmVerify(this)) {
                // The dialog returns a chosen row, and submitFinish then posts form2 to
                // syncSupToCsm. That endpoint reads the target corp from the asyncCorpNo
                // parameter.
                sheetUrl.addUrl().setName(Lang.as("同步供应商至云仓")).setSite("javascript:showCsmCorpNoDialog('',(row)=>submitFinish('TFrmSupInfo.syncSupToCsm','form2',row));");
            }

            // The import and export links need output rights on the same permission code; import
            // additionally needs a non-child corp.
            PassportRecord ps = new PassportRecord(this, "purchase.base.manage");
            if (ps.isOutput()) {

                if (enableButton) {
                    UISheetUrl importSection = new UISheetUrl(toolbar);
                    importSection.setCaption(Lang.as("导入数据"));
                    UrlRecord importUrl = importSection.addUrl();
                    importUrl.setSite("TFrmSupInfo.importExcel");
                    importUrl.setName(Lang.as("+批次导入供应商"));
                }
                                
                UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
                UrlRecord exportUrl = exportSection.addUrl();
                exportUrl.setName(Lang.as("导出XLS"));
                exportUrl.setSite("TFrmSupInfo.export");
                // The export link carries the id and export key of the Download call made above,
                // so export() works from that same query.
                exportUrl.putParam("service", svr.id());
                exportUrl.putParam("exportKey", svr.getExportKey());

            }

            // Make-effective sends opera '1' and revoke sends '0' through form2 to updateFinal.
            // Both appear only for active listings on a non-child corp.
            if (!search.dataRow().getBoolean("Disable_")) {
                if (enableButton) {
                    footer.addButton(Lang.as("生效"), "javascript:submitForm('form2','1','TFrmSupInfo.updateFinal')");
                    footer.addButton(Lang.as("撤销"), "javascript:submitForm('form2','0','TFrmSupInfo.updateFinal')");
                }
            }

            // Shows a message left by a redirecting endpoint once, then clears it so a reload does
            // not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Sets the effective flag for every checked supplier, then redirects to the list with the
     * outcome stored in the TWebSup "msg".
     */
    public IPage updateFinal() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebSup")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            String fnl = getRequest().getParameter("opera");
            // Nothing checked: no service call is made, and only the reminder message is stored.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选需要修改的数据！"));
                return new RedirectPage(this, "TFrmSupInfo");
            }

            // One request covers all checked codes. Final_ in the head applies to every row, and
            // each row holds one SupCode_. For opera "1" and codes A and B, that is Final_ true
            // with two rows.
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("Final_", "1".equals(fnl));
            for (String item : items) {
                dataIn.append();
                dataIn.setValue("SupCode_", item);
            }

            // A service failure message replaces the success text. Either way the list page shows
            // it after the redirect.
            ServiceSign svr = ScmServices.TAppSupInfo.updateFinal.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", String.format(Lang.as("%s成功"), "1".equals(fnl) ? Lang.as("生效")
                        : Lang.as("撤销")));
            }
            return new RedirectPage(this, "TFrmSupInfo");
        }
    }

    /**
     * Opens the shared grid-customisation page, titled and returning to TFrmSupInfo, and posting
     * back to this action.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TFrmSupInfo", Lang.as("供应商资料维护"));
        page.setOwnerPage("TFrmSupInfo");
        page.setAction("TFrmSupInfo.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Delegates to the export queue with this form's name, the "TWebSup" buffer key and this
     * action as the export target.
     */
    public IPage export() throws WorkingException {
        ExportExcelQueue exportExcelQueue = new ExportExcelQueue(this);
        return exportExcelQueue.export("TFrmSupInfo", "TWebSup", "TFrmSupInfo.export");
    }

    /**
     * Shows the add form on first load and saves when the request carries a non-empty "opera".
     * Validation failures and service errors re-render the form with a message; success redirects.
     */
    @SuppressWarnings("deprecation")
    public IPage append() throws DataException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);

        header.addLeftMenu("TFrmSupInfo", Lang.as("供应商资料维护"));
        header.setPageTitle(Lang.as("增加供应商资料"));

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(
                Lang.as("带 * 号的栏位为必填项，关键栏位有给出相应的说明，如有疑问请点击栏位后面的问号按钮"));
        section.addLine(Lang.as("供应商资料一经建立不允许删除，只能启用或者停用！"));
        section.addLine(Lang.as("帐套编号：帐套编号由系统默认生成，不能修改！"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebSup")) {
            // ownerPage is read before the permission check. After a save it decides between
            // opening the new record and returning to the calling page.
            String ownerPage = jspPage.getValue(buff, "ownerPage");
            // Without insert rights no form is built; the message goes to TWebSup and the user
            // returns to the list.
            if (!SecurityPolice.check(this, "purchase.base.manage", "insert")) {
                buff.setValue("msg", Lang.as("您没有增加权限，请您与管理员联系！"));
                return new RedirectPage(this, "TFrmSupInfo");
            }

            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmSupInfo.append");
            form.setId("append");

            // At most one plugin adds its fields, and they come before the standard fields.
            PluginFactory.getPlugin(this, Plugin_TFrmSupInfo_execute.class).ifPresent(item -> {
                item.append_appendField(this, form);
            });
            OptionField fdSupType = new OptionField(form, Lang.as("供应商类别"), "SupType_");
            fdSupType.copyValues(SupInfoEntity.SupType.values());

            // When this customer plugin is enabled, contact, mobile and address get the required
            // star; modify enforces the same three fields on save.
            boolean isJiangShan = PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class);
            StringField fdShortName = new StringField(form, Lang.as("供应商简称"), "ShortName_");
            fdShortName.setMark(new UIText().setText(Lang.as("在此填写供应商的简称")));
            fdShortName.setShowStar(true);

            StringField fdName = new StringField(form, Lang.as("供应商全称"), "Name_");
            fdName.setMark(new UIText().setText(Lang.as("若供应商全称为空，则默认与供应商简称一致")));

            StringField fdContact = new StringField(form, Lang.as("联系人"), "Contact_");
            fdContact.setMark(new UIText().setText(Lang.as("在此处填写供应商联系人的姓名")));
            if (isJiangShan) {
                fdContact.setShowStar(true);
            }

            StringField fdMobile = new StringField(form, Lang.as("手机号码"), "Mobile_");
            fdMobile.setMark(new UIText().setText(Lang.as("为方便向该供应商下单时通知对方，不允许为空！")));
            // The mobile field pattern requires eleven digits starting with 1.
            fdMobile.setPattern("1\\d{10}");
            if (isJiangShan) {
                fdMobile.setShowStar(true);
            }

            StringField fdTel1 = new StringField(form, Lang.as("电话号码"), "Tel1_");
            StringField fdERPCode = new StringField(form, Lang.as("ERP供应商代码"), "ERPCode_");
            StringField fdFax = new StringField(form, Lang.as("传真号码"), "Fax_");
            StringField fdEmail = new StringField(form, Lang.as("电子邮箱"), "Email_");
            StringField fdSalesCode = new StringField(form, Lang.as("业务人员"), "SalesCode_");

            new StringField(form, Lang.as("营业执照编号"), "RegCode_");

            OptionField fdPayType = new OptionField(form, Lang.as("付款方式"), "PayType_");
            fdPayType.put("0", Lang.as("0.现金"));
            fdPayType.put("1", Lang.as("1.月结"));
            fdPayType.put("2", Lang.as("2.代收"));

            StringField fdPayDays = new StringField(form, Lang.as("付款天数"), "PayDays_");
            // Payment days and payment day accept only digit strings, so "30" passes while "-1"
            // and "3.5" do not.
            fdPayDays.setPattern("^\\d+$").setPlaceholder(Lang.as("请输入正整数"));

            new StringField(form, Lang.as("付款日"), "ApDay_").setPattern("^\\d+$")
                    .setPlaceholder(Lang.as("请输入正整数"));

            DoubleField fdTaxRate = new DoubleField(form, Lang.as("税率"), "TaxRate_");
            // The tax rate pattern allows an optional sign and an optional decimal part, such as
            // "13", "+0.5" or "-2.25".
            fdTaxRate.setPattern("[-+]?\\d+(?:\\.\\d+)?").setPlaceholder(Lang.as("请输入正确的数字"));

            // The opening payable field is shown only for corps that are not group corps. On save
            // its value is read from the raw request parameter instead of the field.
            CompanyGroupInfo group = new CompanyGroupInfo(this);
            if (!group.isGroupCorp()) {
                StringField fdInitAmount = new StringField(form, Lang.as("期初应付账款"), "InitAmount_");
                fdInitAmount.setPattern("[-+]?\\d+(?:\\.\\d+)?").setPlaceholder(Lang.as("请输入正确的数字"));
                fdInitAmount.setMark(new UIText().setText(Lang.as(
                        "新增该供应商资料，若还有该供应商的应付账款，请在此填写。若为本公司在供应商有预存款则以负数填写，若为欠款，则以正数的填写。填写完成后， 需要到【基本资料】模组下的【财务期初录入】程式进行生效。生效后，即在【采购对账单】显示为该供应商的“应付账款”。") ));
            }

            OptionField fdCurrency = null;
            // The currency selector exists only when the currency-rate menu is ordered. loadTo
            // fills its options and returns the initial value stored in the form.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                fdCurrency = new OptionField(form, Lang.as("币别"), "Currency_");
                form.current().setValue(fdCurrency.getField(), currencyRate.loadTo(this, fdCurrency));
            }

            StringField fdDiscount = new StringField(form, Lang.as("折扣率"), "Discount_");
            // The discount defaults to "1", meaning no discount, until the request supplies a
            // value.
            form.current().setValue(fdDiscount.getField(), "1");
            fdDiscount.setMark(new UIText().setText(
                    Lang.as("此栏位为折扣，默认折扣率为1，如与该供应商的交易，进货都打8折，那么“折扣率”则填写0.8（进货价*折扣率=实际进价）， 若无折扣，则为1，不得填写0。修改此栏位后，将影响后续新开的采购单、进货单取价，请您务必小心！") ));

            StringField fdRemark = new StringField(form, Lang.as("备注"), "Remark_");

            BooleanField fdDepute = new BooleanField(form, Lang.as("委外供应商（外发）"), "Depute_");
            fdDepute.setMark(new UIText().setText(Lang.as("若为委外供应商，请勾选此选项！")));

            // One address widget feeds three form values: "depart" (backslash-separated regions),
            // "detail" (street text) and "lonlat" (coordinates).
            AbstractField fdAddress = new SelectAddressField(form, Lang.as("联系地址"),
                    "depart", "detail", "lonlat")
                    .setDialog("showQuickSite2Dialog", "detail", "",
                            "lonlat", null, "true", "");
            if (isJiangShan) {
                fdAddress.setShowStar(true);
            }

            // readAll copies request values into the form, so every getString below sees what the
            // user posted. The Save button then submits with the form's id.
            form.readAll();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));

            // An empty opera means first display; nothing is validated or saved.
            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            DataRow dataRow = form.current();
            // The stored address is the region path with its backslashes removed followed by the
            // detail text, so "A\B\C" and "D" give "ABCD".
            String address = String.format("%s%s", dataRow.getString("depart")
                    .replaceAll("\\\\", ""), dataRow.getString("detail"));

            // Text fields that may hold spaces are trimmed here. Mobile and phone are stored
            // exactly as posted.
            DataRow head = new DataRow();
            head.setValue("SupType_", fdSupType.getInt());
            head.setValue("ShortName_", fdShortName.getString().trim());
            head.setValue("ERPCode_", fdERPCode.getString().trim());
            head.setValue("Contact_", fdContact.getString().trim());
            head.setValue("Name_", fdName.getString().trim());
            head.setValue("Mobile_", fdMobile.getString());
            head.setValue("Tel1_", fdTel1.getString());
            head.setValue("Address_", address);
            head.setValue("Email_", fdEmail.getString().trim());
            head.setValue("Remark_", fdRemark.getString().trim());
            head.setValue("PayType_", fdPayType.getInt());
            head.setValue("Fax_", fdFax.getString().trim());
            head.setValue("SalesCode_", fdSalesCode.getString().trim());
            // Opening payable and payment day come straight from the request, so the opening
            // payable is empty when its field was not shown.
            head.setValue("InitAmount_", getRequest().getParameter("InitAmount_"));
            head.setValue("ApDay_", getRequest().getParameter("ApDay_"));
            head.setValue("Discount_", fdDiscount.getDouble());
            head.setValue("subCorpNos", form.current().getString("subCorpNos"));

            // each case falls through so that all higher-level areas are filled as well
            String[] depart = dataRow.getString("depart").split("\\\\");
            // Splitting "A\B\C" gives three parts, so Area3_ is C, Area2_ B and Area1_ A. An empty
            // region string splits into one empty part, so only Area1_ is set, to "". More than
            // four parts sets no Area fields, since there is no default case.
            switch (depart.length) {
            case 4:
                head.setValue("Area4_", depart[3]);
            case 3:
                head.setValue("Area3_", depart[2]);
            case 2:
                head.setValue("Area2_", depart[1]);
            case 1:
                head.setValue("Area1_", depart[0]);
            }

            // Area5_ keeps the detail text on its own so the edit page can redisplay it.
            if (dataRow.hasValue("detail")) {
                head.setValue("Area5_", dataRow.getString("detail"));
            }

            // The length checks run on trimmed text before any service call. Short names are
            // capped at 30 characters and full names at 80.
            if (fdShortName.getString().trim().length() > 30) {
                jspPage.setMessage(Lang.as("【供应商简称】输入过长,请减少输入,最多允许输入30个字符"));
                return jspPage;
            }

            if (fdName.getString().trim().length() > 80) {
                jspPage.setMessage(Lang.as("【供应商全称】输入过长,请减少输入,最多允许输入80个字符"));
                return jspPage;
            }

            // The selected currency is used when the selector exists; otherwise the corp's default
            // currency from currencyRate.
            if (fdCurrency != null) {
                head.setValue("Currency_", fdCurrency.getString());
            } else {
                head.setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }

            if (fdTaxRate != null) {
                head.setValue("TaxRate_", fdTaxRate.getDouble());
            }

            head.setValue("Depute_", fdDepute.getBoolean());
            // New suppliers always start with GetLastUP_ false.
            head.setValue("GetLastUP_", false);
            // The new supplier goes into whatever category code the list page last stored in the
            // TWebSup buffer.
            head.setValue("ObjType_", jspPage.getValue(buff, "objType"));
            head.setValue("RegCode_", form.current().getString("RegCode_"));

            // An empty short name stops the save. The geocoding branch below is reached only when
            // a short name is present.
            if ("".equals(fdShortName.getString())) {
                jspPage.setMessage(Lang.as("供应商简称不可以为空，请重新输入！"));
                return jspPage;
            } else if (!Utils.isEmpty(address) && !dataRow.hasValue("lonlat")) {
                // Geocoding is tried only when there is an address and the user picked no
                // coordinates. The remote result's "location_" is split on the comma, with the
                // first part stored as longitude and the second as latitude.
                ServiceSign svr = PApiServices.SvrGeocode.execute.callRemote(new PApiToken(this),
                        DataRow.of("address_", address));
                if (!svr.isFail() && !svr.dataOut().eof()) {
                    String position = svr.dataOut().getString("location_");
                    if (!Utils.isEmpty(position)) {
                        String[] positionArr = position.split(",");
                        head.setValue("Longitude_", positionArr[0]);
                        head.setValue("Latitude_", positionArr[1]);
                    }
                }
            }

            // Coordinates picked in the dialog take precedence and overwrite any geocoded ones.
            if (dataRow.hasValue("lonlat")) {
                String[] positionArr = dataRow.getString("lonlat").split(",");
                head.setValue("Longitude_", positionArr[0]);
                head.setValue("Latitude_", positionArr[1]);
            }

            // On success, returning to the list page URI "/TFrmSupInfo" opens the new supplier's
            // edit page using the Code_ the service returns. Any other caller gets the "added"
            // message and is sent back to ownerPage.
            ServiceSign svr = ScmServices.TAppSupInfo.Append.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            } else if ("/TFrmSupInfo".equals(ownerPage)) {
                String newSupCode = svr.dataOut().head().getString("Code_");
                return new RedirectPage(this, String.format("TFrmSupInfo.modify?code=%s", newSupCode));
            } else {
                buff.setValue("msg", Lang.as("新增成功"));
                return new RedirectPage(this, ownerPage);
            }
        }
    }

    /**
     * Hooks for the edit page: modify_attachColumn adds content after the footer is built, and
     * update_attach_files runs only after the Modify service succeeds. Every plugin found is
     * called, with the supplier code and short name.
     */
    public interface Plugin_TFrmSupInfo_modify extends Plugin {
        void modify_attachColumn(UIPage page, UIFormVertical form, String supCode, String shortName);

        void update_attach_files(final IHandle handle, final String supCode, final String shortName);
    }

    /**
     * Loads one supplier, fills the edit form with its stored values, and adds help, related
     * links, the outsourced-process grid and the attachment list. When opera is posted it
     * validates, saves through the Modify service and redirects back to itself.
     */
    public IPage modify() throws DataException {
        UICustomPage page = new UICustomPage(this);
        UIHeader title = page.getHeader();
        title.addLeftMenu("TFrmSupInfo", Lang.as("供应商资料维护"));
        title.setPageTitle(Lang.as("修改供应商资料"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebSup")) {
            // The supplier code comes through the TWebSup buffer. After a save the redirect omits
            // the code, and the reload looks it up here again.
            String supCode = page.getValue(buff, "code");
            page.addScriptFile("js/base/TFrmSupInfo_Modify-1.js");

            // A failed call, or an empty result at 762, stops with the service message and no
            // form.
            ServiceSign handle = ScmServices.TAppSupInfo.Download.callLocal(this, DataRow.of("Code_", supCode));
            if (handle.isFail()) {
                page.setMessage(handle.dataOut().message());
                return page;
            }

            DataSet dataOut = handle.dataOut();
            if (dataOut.eof()) {
                page.setMessage(handle.dataOut().message());
                return page;
            }
            // The short name is captured before the form is built because the plugin hooks receive
            // it; the form value may later change on submit.
            String shortName = dataOut.getString("ShortName_");

            UIToolbar toolbar = page.getToolBar(this);
            UISheetHelp sheetHelp = new UISheetHelp(toolbar);
            sheetHelp.addLine(Lang.as("供应商代码：") + dataOut.getString("Code_"));
            sheetHelp.addLine(Lang.as("帐套编号：") + dataOut.getString("VineCorp_"));
            sheetHelp.addLine(Lang.as("帐套编号由系统默认生成，不能修改！"));
            // Creator and updater names link to their user pages through the stored user codes.
            sheetHelp.addLine("%s<a href=\"UserInfo?code=%s\">%s</a>", Lang.as("建档人员："), dataOut.getString("AppUser_"),
                    dataOut.getString("AppName"));
            sheetHelp.addLine(Lang.as("建档时间：%s"), dataOut.getString("AppDate_"));
            sheetHelp.addLine("%s<a href=\"UserInfo?code=%s\">%s</a>", Lang.as("更新人员："), dataOut.getString("UpdateUser_"),
                    dataOut.getString("UpdateName"));
            sheetHelp.addLine(Lang.as("更新时间：%s"), dataOut.getString("UpdateDate_"));

            UISheetUrl sheetUrl = new UISheetUrl(toolbar);
            sheetUrl.addUrl().setSite("TFrmSupInfo.registerMoreContact").setName(Lang.as("登记更多联系人"))
                    .putParam("supCode", supCode);
            sheetUrl.addUrl().setSite("TFrmSupInfo.registerMoreBank").setName(Lang.as("登记供应商银行帐号"))
                    .putParam("supCode", supCode);
            // The quick-pay link passes the supplier code to the payment page as "code".
            sheetUrl.addUrl().setSite("TFrmPaidAP.append").setName(Lang.as("快速付款")).putParam("code", supCode);
            sheetUrl.addUrl().setSite("TFrmSupInfo.supUploadFile").setName(Lang.as("夹带附档")).putParam("supCode", supCode);
            // Same child-corp rule as the list: the parameter settings link, and the save, stop
            // and enable buttons below, need a non-child corp.
            Boolean enableButton = true;
            if (EnableBusiCenterMode.isOn(this)) {
                CompanyGroupInfo companyGroupInfo = new CompanyGroupInfo(this);
                if (companyGroupInfo.isChildCorp()) {
                    enableButton = false;
                }
            }
            if (enableButton) {
                UrlRecord urlParm = sheetUrl.addUrl();
                urlParm.setName(Lang.as("供应商参数设置"));
                urlParm.setSite("TFrmSupInfo.ownerDetail");
                urlParm.putParam("objCode", supCode);
            }

            // The script passes two booleans to page_main: whether the user has update rights, and
            // whether the supplier is disabled. Lacking rights also sets the page message.
            page.addScriptCode(html -> {
                boolean modifyCompetence = true;
                if (!SecurityPolice.check(this, "purchase.base.manage", "update")) {
                    page.setMessage(
                            Lang.as("您没有修改权限，所以无法修改，若要修改，请与管理员联系！"));
                    modifyCompetence = false;
                }
                html.print("page_main(%s,%s);", modifyCompetence, dataOut.getBoolean("Disable_"));
            });

            UIFormVertical form = page.createForm();
            form.setAction("TFrmSupInfo.modify");
            form.setId("modify");

            // The single plugin receives the short name in its code parameter.
            PluginFactory.getPlugin(this, Plugin_TFrmSupInfo_execute.class).ifPresent(item -> item.modify_appendField(this, form, shortName));

            OptionField fdSupType = new OptionField(form, Lang.as("供应商类别"), "SupType_");
            // A supplier with a VineCorp_ account keeps its current type, which is shown read-only
            // as the only option. Others can choose any type.
            if (!"".equals(dataOut.getString("VineCorp_"))) {
                fdSupType.put(dataOut.getString("SupType_"), dataOut.getEnum("SupType_", SupInfoEntity.SupType.class).name());
                fdSupType.setReadonly(true);
            } else {
                fdSupType.copyValues(SupInfoEntity.SupType.values());
            }
            form.current().setValue(fdSupType.getField(), dataOut.getInt("SupType_"));

            StringField fdShortName = new StringField(form, Lang.as("供应商简称"), "ShortName_");
            fdShortName.setMark(new UIText().setText(Lang.as("在此填写供应商的简称")));
            fdShortName.setShowStar(true);
            form.current().setValue(fdShortName.getField(), shortName);

            StringField fdName = new StringField(form, Lang.as("供应商全称"), "Name_");
            fdName.setMark(new UIText().setText(Lang.as("若供应商全称为空，则默认与供应商简称一致")));
            form.current().setValue(fdName.getField(), dataOut.getString("Name_"));

            StringField fdContact = new StringField(form, Lang.as("联系人"), "Contact_");
            fdContact.setMark(new UIText().setText(Lang.as("在此处填写供应商联系人的姓名")));
            fdContact.setShowStar(true);
            form.current().setValue(fdContact.getField(), dataOut.getString("Contact_"));

            StringField fdMobile = new StringField(form, Lang.as("手机号码"), "Mobile_");
            fdMobile.setMark(new UIText().setText(Lang.as("为方便向该供应商下单时通知对方，不允许为空！")));
            fdMobile.setShowStar(true);
            form.current().setValue(fdMobile.getField(), dataOut.getString("Mobile_"));

            StringField fdTel1 = new StringField(form, Lang.as("电话号码"), "Tel1_");
            form.current().setValue(fdTel1.getField(), dataOut.getString("Tel1_"));

            StringField fdERPCode = new StringField(form, Lang.as("ERP供应商代码"), "ERPCode_");
            form.current().setValue(fdERPCode.getField(), dataOut.getString("ERPCode_"));

            StringField fdFax = new StringField(form, Lang.as("传真号码"), "Fax_");
            form.current().setValue(fdFax.getField(), dataOut.getString("Fax_"));

            StringField fdEmail = new StringField(form, Lang.as("电子邮箱"), "Email_");
            form.current().setValue(fdEmail.getField(), dataOut.getString("Email_"));

            StringField fdSalesCode = new StringField(form, Lang.as("业务人员"), "SalesCode_");
            form.current().setValue(fdSalesCode.getField(), dataOut.getString("SalesCode_"));

            StringField fdRegCode = new StringField(form, Lang.as("营业执照编号"), "RegCode_");
            form.current().setValue(fdRegCode.getField(), dataOut.getString("RegCode_"));

            StringField fdPayDays = new StringField(form, Lang.as("付款天数"), "PayDays_");
            fdPayDays.setPattern("^\\d+$").setPlaceholder(Lang.as("请输入正整数"));
            form.current().setValue(fdPayDays.getField(), dataOut.getString("PayDays_"));

            StringField fdApDay = new StringField(form, Lang.as("付款日"), "ApDay_");
            fdApDay.setPattern("^\\d+$").setPlaceholder(Lang.as("请输入正整数"));
            form.current().setValue(fdApDay.getField(), dataOut.getString("ApDay_"));

            OptionField fdPayType = new OptionField(form, Lang.as("付款方式"), "PayType_");
            fdPayType.put("0", Lang.as("0.现金"));
            fdPayType.put("1", Lang.as("1.月结"));
            fdPayType.put("2", Lang.as("2.代收"));
            form.current().setValue(fdPayType.getField(), dataOut.getInt("PayType_"));

            DoubleField fdTaxRate = new DoubleField(form, Lang.as("税率"), "TaxRate_");
            fdTaxRate.setPattern("[-+]?\\d+(?:\\.\\d+)?").setPlaceholder(Lang.as("请输入正确的数字"));
            form.current().setValue(fdTaxRate.getField(), dataOut.getDouble("TaxRate_"));

            CompanyGroupInfo group = new CompanyGroupInfo(this);
            if (!group.isGroupCorp()) {
                StringField fdInitAmount = new StringField(form, Lang.as("期初应付账款"), "InitAmount_");
                fdInitAmount.setPattern("[-+]?\\d+(?:\\.\\d+)?").setPlaceholder(Lang.as("请输入正确的数字"));
                fdInitAmount.setMark(new UIText().setText(Lang.as(
                        "新增该供应商资料，若还有该供应商的应付账款，请在此填写。若为本公司在供应商有预存款则以负数填写，若为欠款，则以正数的填写。填写完成后， 需要到【基本资料】模组下的【财务期初录入】程式进行生效。生效后，即在【采购对账单】显示为该供应商的“应付账款”。")));
                form.current().setValue(fdInitAmount.getField(), dataOut.getDouble("InitAmount_"));
            }

            OptionField fdCurrency = null;
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                fdCurrency = new OptionField(form, Lang.as("币别"), "Currency_");
                currencyRate.loadTo(this, fdCurrency);
                form.current().setValue(fdCurrency.getField(), dataOut.getString("Currency_"));
            }

            StringField fdDiscount = new StringField(form, Lang.as("折扣率"), "Discount_");
            fdDiscount.setPattern("[-+]?\\d+(?:\\.\\d+)?").setPlaceholder(Lang.as("请输入正确的数字"));
            fdDiscount.setMark(new UIText().setText(Lang.as(
                    "此栏位为折扣，默认折扣率为1，如与该供应商的交易，进货都打8折，那么“折扣率”则填写0.8（进货价*折扣率=实际进价）， 若无折扣，则为1，不得填写0。修改此栏位后，将影响后续新开的采购单、进货单取价，请您务必小心！")));
            form.current().setValue(fdDiscount.getField(), dataOut.getDouble("Discount_"));

            StringField fdRemark = new StringField(form, Lang.as("备注"), "Remark_");
            form.current().setValue(fdRemark.getField(), dataOut.getString("Remark_"));

            // Bank name and account are display-only here because they are maintained on the bank
            // accounts page. They are still sent back unchanged in the save request.
            StringField fdSupAccountBank = new StringField(form, Lang.as("银行名称"), "SupAccountBank_");
            fdSupAccountBank.setReadonly(true);
            form.current().setValue(fdSupAccountBank.getField(), dataOut.getString("SupAccountBank_"));

            StringField fdSupAccountNo = new StringField(form, Lang.as("银行帐号"), "SupAccountNo_");
            fdSupAccountNo.setReadonly(true);
            form.current().setValue(fdSupAccountNo.getField(), dataOut.getString("SupAccountNo_"));

            // The purchase check code is drawn as a password input, but its stored value is placed
            // in the form.
            StringField fdPurCheckCode = new StringField(form, Lang.as("采购查看码"), "PurCheckCode_");
            fdPurCheckCode.setHtmType("password");
            form.current().setValue(fdPurCheckCode.getField(), dataOut.getString("PurCheckCode_"));
            TextAreaField fdReportRemark = null;
            // The report remark field exists only when the corp enables it. It stays null
            // otherwise, so the save skips ReportRemark_.
            if (CorpConfig.enableSupReportRemark(this)) {
                fdReportRemark = new TextAreaField(form, Lang.as("备注申明"), "ReportRemark_");
                fdReportRemark.setRows(5);
                form.current().setValue(fdReportRemark.getField(), dataOut.getString("ReportRemark_"));
            }

            BooleanField fdDepute = new BooleanField(form, Lang.as("委外供应商（外发）"), "Depute_");
            fdDepute.setMark(new UIText().setText(Lang.as("若为委外供应商，请勾选此选项！")));
            form.current().setValue(fdDepute.getField(), dataOut.getBoolean("Depute_"));

            // A hidden field carries the supplier code in the posted form.
            StringField fdcode = new StringField(form, "", "code");
            fdcode.setHidden(true);
            form.current().setValue(fdcode.getField(), supCode);

            StringField fdCWCode = null;
            // The outsourced warehouse selector is built only for suppliers stored as outsourced.
            // The save reads it under the same stored condition, so it exists whenever it is read.
            if (dataOut.getBoolean("Depute_")) {
                fdCWCode = new StringField(form, Lang.as("委外仓别"), "CWCode_");
                fdCWCode.setDialog(DialogConfig.showPartStockDialog(), "5").setValue(dataOut.getString("CWCode_"))
                        .setReadonly(true);
                fdCWCode.setPlaceholder(Lang.as("请点击选择仓别"));
            }

            // A hidden field carries the stored disabled flag into the form.
            StringField fdforbid = new StringField(form, "", "forbid");
            fdforbid.setHidden(true);
            form.current().setValue(fdforbid.getField(), dataOut.getBoolean("Disable_"));

            // 联系地址
            new SelectAddressField(form, Lang.as("联系地址"), "depart", "detail", "lonlat").setDialog("showQuickSite2Dialog",
                    "detail", "", "lonlat", null, "true", "").setShowStar(true);
            // Rebuilds the backslash-joined region path from the stored parts, the reverse of the
            // split done on save. Area1_ A and Area2_ B give "A\B".
            String departSrc = "";
            if (dataOut.current().hasValue("Area1_")) {
                departSrc = dataOut.getString("Area1_");
            }
            if (dataOut.current().hasValue("Area2_")) {
                departSrc = departSrc + "\\" + dataOut.getString("Area2_");
            }
            if (dataOut.current().hasValue("Area3_")) {
                departSrc = departSrc + "\\" + dataOut.getString("Area3_");
            }
            if (dataOut.current().hasValue("Area4_")) {
                departSrc = departSrc + "\\" + dataOut.getString("Area4_");
            }
            form.current().setValue("depart", departSrc);

            // The detail text prefers Area5_ and falls back to the full Address_ for records
            // without it.
            if (dataOut.current().hasValue("Area5_")) {
                form.current().setValue("detail", dataOut.getString("Area5_"));
            } else {
                form.current().setValue("detail", dataOut.getString("Address_"));
            }

            // Coordinates are shown as "longitude,latitude" only when a longitude is stored.
            if (dataOut.current().hasValue("Longitude_")) {
                String lonlat = String.format("%s,%s", dataOut.getString("Longitude_"), dataOut.getString("Latitude_"));
                form.current().setValue("lonlat", lonlat);
            }

            // readAll runs after the stored values are set, so posted values replace them on
            // submit.
            form.readAll();

            MyOss myOss = new MyOss(this);

            // The attachment list is loaded before the process grid because the grid's container
            // choice depends on whether it has entries.
            DataSet partFile = myOss.getFileLinkList(supCode, true);
            // This reads the outsourced flag from the form after readAll, so a posted value
            // decides whether the process section appears.
            boolean depute = form.current().getBoolean("Depute_");
            if (depute) {
                sheetUrl.addUrl().setName("增加委外制程").setSite("TFrmSupInfo.appendProc").putParam("supCode", supCode);
                // Outsourced processes for this supplier. A failure only sets the message, and the
                // grid still renders.
                DataSet dataSet = supInfo.searchProc(this, DataRow.of("sup_code_", supCode));

                if (dataSet.isFail()) {
                    page.setMessage(dataSet.message());
                }

                UIComponent parent = null;
                // With attachments present the process grid sits in its own grouped box; otherwise
                // it goes straight into the page content.
                if (!partFile.eof()) {
                    parent = new UIGroupBox(page.getContent());
                    parent.setCssClass("tbList");
                } else {
                    parent = page.getContent();
                }

                new UIDiv(parent).setText(Lang.as("委外制程"));
                DataGrid grid = page.createGrid(parent, dataSet);
                new ItField(grid); // 行号
                new StringField(grid, Lang.as("制程代码"), "proc_code_", 6);
                new StringField(grid, Lang.as("制程名称"), "proc_name_", 6);
                new StringField(grid, Lang.as("车间名称"), "dept_name_", 6);
                new StringField(grid, Lang.as("线别名称"), "line_name_", 6);
                new StringField(grid, Lang.as("备注"), "remark_", 12);

                // Each process row links to its edit page using both the supplier and process
                // codes.
                new OperaField(grid).createUrl((row, url) -> {
                    url.setSite("TFrmSupInfo.modifyProc");
                    url.putParam("supCode", row.getString("sup_code_"));
                    url.putParam("procCode", row.getString("proc_code_"));
                });
            }

            // The attachment list uploads to uploadFile, links to the full attachment page, and
            // downloads through downloadFile with the supplier code.
            UIFilesList filesList = new UIFilesList(page.getContent(), "TFrmSupInfo.uploadFile",
                    new UrlRecord().setSite("TFrmSupInfo.supUploadFile").putParam("supCode", supCode).getUrl());
            filesList.setFormId("TFrmSupInfo");
            filesList.addHidden("supCode", supCode);
            filesList.setDataSet(partFile);
            filesList.getDonwloadUrl().setSite("TFrmSupInfo.downloadFile").putParam("supCode", supCode);

            UIFooter footer = page.getFooter();
            // A disabled supplier gets only an Enable button; an active one gets Save and Disable.
            // All of them need update rights and a non-child corp.
            if (SecurityPolice.check(this, "purchase.base.manage", "update") && enableButton) {
                if (dataOut.getBoolean("Disable_")) {
                    footer.addButton(Lang.as("启用"), "javascript:enableSup(1);");
                } else {
                    footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));
                    footer.addButton(Lang.as("停用"), "javascript:enableSup(0);");
                }
            }

            // The same plugin list is reused after a successful save for update_attach_files.
            List<Plugin_TFrmSupInfo_modify> pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmSupInfo_modify.class);
            for (Plugin_TFrmSupInfo_modify plugins : pluginsList) {
                plugins.modify_attachColumn(page, form, supCode, shortName);
            }

            // Without opera this is a plain view: any one-shot message from a previous redirect is
            // shown and cleared.
            String submit = this.getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                String msg = page.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
            } else {
                // Checks run in this order: short name present, then the customer plugin's
                // required fields, then length caps of 30 and 80 on trimmed text.
                DataRow dataRow = form.current();
                if ("".equals(fdShortName.getString())) {
                    page.setMessage(Lang.as("供应商简称不能为空！"));
                    return page;
                }

                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    if ("".equals(fdContact.getString())) {
                        page.setMessage(Lang.as("联系人不能为空！"));
                        return page;
                    }
                    if ("".equals(fdMobile.getString())) {
                        page.setMessage(Lang.as("手机号码不能为空！"));
                        return page;
                    }

                    if (!dataRow.hasValue("depart")) {
                        page.setMessage(Lang.as("联系地址不能为空！"));
                        return page;
                    }
                }

                if (fdShortName.getString().trim().length() > 30) {
                    page.setMessage(Lang.as("【供应商简称】输入过长,请减少输入,最多允许输入30个字符"));
                    return page;
                }

                if (fdName.getString().trim().length() > 80) {
                    page.setMessage(Lang.as("【供应商全称】输入过长,请减少输入,最多允许输入80个字符"));
                    return page;
                }

                // Same address composition as in append: region path without backslashes, then the
                // detail text.
                String address = String.format("%s%s", dataRow.getString("depart").replaceAll("\\\\", ""),
                        dataRow.getString("detail"));

                // Unlike append, contact, ERP code, email, remark, fax and sales code are sent
                // untrimmed.
                DataRow headIn = new DataRow();
                headIn.setValue("Code_", supCode);
                headIn.setValue("SupType_", fdSupType.getInt());
                headIn.setValue("ShortName_", fdShortName.getString().trim());
                headIn.setValue("ERPCode_", fdERPCode.getString());
                headIn.setValue("Contact_", fdContact.getString());
                headIn.setValue("Name_", fdName.getString().trim());
                headIn.setValue("Mobile_", fdMobile.getString());
                headIn.setValue("Tel1_", fdTel1.getString());
                headIn.setValue("Address_", address);
                headIn.setValue("subCorpNos", form.current().getString("subCorpNos"));
                headIn.setValue("subCorpNoReadonly", form.current().getString("sub_corp_no_readonly_"));

                // Same geocoding rule as append, except that a result without a comma still sets
                // the longitude and skips the latitude.
                if (!Utils.isEmpty(address) && !dataRow.hasValue("lonlat")) {
                    // 自动获取经纬度
                    ServiceSign SvrGeocode = PApiServices.SvrGeocode.execute.callRemote(new PApiToken(this), DataRow.of("address_", address));
                    if (!SvrGeocode.isFail() && !SvrGeocode.dataOut().eof()) {
                        String position = SvrGeocode.dataOut().getString("location_");
                        if (!Utils.isEmpty(position)) {
                            String[] positionArr = position.split(",");
                            headIn.setValue("Longitude_", positionArr[0]);
                            if (positionArr.length > 1) {
                                headIn.setValue("Latitude_", positionArr[1]);
                            }
                        }
                    }
                }

                // Coordinates chosen in the dialog overwrite geocoded ones; a value without a
                // comma sets only the longitude.
                if (dataRow.hasValue("lonlat")) {
                    String[] positionArr = dataRow.getString("lonlat").split(",");
                    headIn.setValue("Longitude_", positionArr[0]);
                    if (positionArr.length > 1) {
                        headIn.setValue("Latitude_", positionArr[1]);
                    }
                }
                headIn.setValue("Email_", fdEmail.getString());
                headIn.setValue("Remark_", fdRemark.getString());
                headIn.setValue("Fax_", fdFax.getString());
                headIn.setValue("SalesCode_", fdSalesCode.getString());
                headIn.setValue("Discount_", fdDiscount.getDouble());
                // The account number is taken from the stored record, not the form.
                headIn.setValue("VineCorp_", dataOut.getString("VineCorp_"));
                // The stored currency is a placeholder that the selector or the default currency
                // overwrites just below.
                headIn.setValue("Currency_", dataOut.getString("Currency_"));
                headIn.setValue("PayType_", fdPayType.getInt());
                headIn.setValue("GetLastUP_", false);
                headIn.setValue("Depute_", fdDepute.getBoolean());
                // Opening payable comes from the raw request, so it is empty when the field is
                // hidden for group corps.
                headIn.setValue("InitAmount_", getRequest().getParameter("InitAmount_"));
                headIn.setValue("AllowCreatePart_", false);
                // The warehouse is sent only for suppliers stored as outsourced, the same
                // condition under which its field was built.
                if (dataOut.getBoolean("Depute_")) {
                    headIn.setValue("CWCode_", fdCWCode.getString("CWCode_"));
                }
                if (fdCurrency != null) {
                    headIn.setValue("Currency_", fdCurrency.getString());
                } else {
                    headIn.setValue("Currency_", currencyRate.getDefaultCurrency(this));
                }
                headIn.setValue("TaxRate_", fdTaxRate.getDouble());

                if (fdReportRemark != null) {
                    headIn.setValue("ReportRemark_", fdReportRemark.getString());
                }

                // The read-only bank fields are posted back with the values they were filled with.
                headIn.setValue("SupAccountBank_", fdSupAccountBank.getString());
                headIn.setValue("SupAccountNo_", fdSupAccountNo.getString());
                headIn.setValue("PurCheckCode_", fdPurCheckCode.getString());
                headIn.setValue("ApDay_", fdApDay.getString());
                headIn.setValue("PayDays_", fdPayDays.getString());
                headIn.setValue("RegCode_", form.current().getString("RegCode_"));
                // 联系地址分段
                String[] depart = dataRow.getString("depart").split("\\\\");
                // The same fall-through as in append fills Area4_ down to Area1_, with an explicit
                // break and default. "A\B" sets Area2_ B and Area1_ A.
                switch (depart.length) {
                case 4:
                    headIn.setValue("Area4_", depart[3]);
                case 3:
                    headIn.setValue("Area3_", depart[2]);
                case 2:
                    headIn.setValue("Area2_", depart[1]);
                case 1:
                    headIn.setValue("Area1_", depart[0]);
                    break;
                default:
                    break;
                }
                if (dataRow.hasValue("detail")) {
                    headIn.setValue("Area5_", dataRow.getString("detail"));
                }

                // On failure the form is re-rendered with the posted values and the service
                // message.
                handle = ScmServices.TAppSupInfo.Modify.callLocal(this, headIn);
                if (handle.isFail()) {
                    page.setMessage(handle.dataOut().message());
                    return page;
                }
                {
                    /*
                     * 为某些需要自定义的逻辑，预留更新的分支点
                     */
                    for (Plugin_TFrmSupInfo_modify plugins : pluginsList) {
                        // Runs only after a successful save, once per modify plugin.
                        plugins.update_attach_files(this, supCode, shortName);
                    }
                }

                // The success text waits in the buffer and appears after the redirect reloads this
                // page.
                buff.setValue("msg", String.format(Lang.as("供应商代码为%s的相关信息保存成功！"), supCode));
                return new RedirectPage(this, "TFrmSupInfo.modify");

            }
        }
        return page;
    }

    /**
     * 增加供应商委外制程
     *
     * @return 页面
     * @throws DataException 异常
     */
    public IPage appendProc() throws DataException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmSupInfo.modify", "修改供应商资料");
        header.setPageTitle(Lang.as("增加委外制程"));

        UISheetHelp section = page.getToolBar().getSheetHelp();
        section.addLine("为委外厂商分配生产制程");

        // This page keeps its own buffer key, so the supplier code reached through the toolbar
        // link's "supCode" parameter is remembered separately from the main form.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSupInfo.appendProc")) {
            String supCode = page.getValue(buff, "supCode");
            // A missing supplier code stops before the form is built.
            if (Utils.isEmpty(supCode)) {
                return page.setMessage("厂商代码不允许为空");
            }

            UIFormVertical form = page.createForm();
            form.setAction("TFrmSupInfo.appendProc");
            // The process code and name are filled only by the process picker dialog, since the
            // field is read-only and required.
            new CodeNameField(form, Lang.as("制程名称"), "proc_code_")
                    .setNameField("proc_name_")
                    .setReadonly(true)
                    .setPlaceholder("请选择生产制程")
                    .setRequired(true)
                    .setShowStar(true)
                    .setDialog("showBOMProcessDialogDialog");
            new StringField(form, Lang.as("备注"), "remark_");
            form.readAll();

            UIFooter footer = page.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form.getId()));
            // Saving happens only when opera is "append", the value the Save button submits.
            String submit = getRequest().getParameter("opera");
            if (!"append".equals(submit)) {
                return page;
            }

            // The service receives the whole posted form row with the supplier code added.
            DataRow headIn = form.current();
            headIn.setValue("sup_code_", supCode);

            // elseThrow raises on a failed call, and the returned dataset is also checked for a
            // failure message before redirecting.
            DataSet dataOut = supInfo.appendProc(this, headIn).elseThrow();
            if (dataOut.isFail()) {
                return page.setMessage(dataOut.message());
            }

            // The success note goes into the buffer of TFrmSupInfo.modifyProc, the redirect target
            // below.
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSupInfo.modifyProc")) {
                buff1.setValue("msg", Lang.as("委外线程增加成功"));
            }
            // After adding, the user lands on that process's edit page, where the success note
            // stored above is shown.
            String procCode = headIn.getString("proc_code_");
            return new RedirectPage(this, UrlRecord.builder("TFrmSupInfo.modifyProc")
                    .put("supCode", supCode).put("procCode", procCode).build().getUrl());
        }
    }

    /**
     * 修改制程
     *
     * @return 页面
     * @throws DataException 异常
     */
    public IPage modifyProc() throws DataException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmSupInfo.modify", "修改供应商资料");
        header.setPageTitle(Lang.as("修改委外制程"));

        UISheetHelp section = page.getToolBar().getSheetHelp();
        section.addLine("为委外厂商分配生产制程");

        // Shares its buffer key with appendProc's success note and with deleteProc's error
        // messages. Both codes are required before the record is loaded.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSupInfo.modifyProc")) {
            String supCode = page.getValue(buff, "supCode");
            if (Utils.isEmpty(supCode)) {
                return page.setMessage("厂商代码不允许为空");
            }
            String procCode = page.getValue(buff, "procCode");
            if (Utils.isEmpty(procCode)) {
                return page.setMessage("制程代码不允许为空");
            }
            // The stored record is copied into the form before the fields are declared, so they
            // display the stored values. Only the remark is editable.
            DataSet dataOut = supInfo.downloadProc(this, DataRow.of("sup_code_", supCode, "proc_code_", procCode)).elseThrow();
            UIFormVertical form = page.createForm();
            form.setAction("TFrmSupInfo.modifyProc");
            form.current().copyValues(dataOut.current());
            new StringField(form, Lang.as("制程代码"), "proc_code_").setReadonly(true);
            new StringField(form, Lang.as("制程名称"), "proc_name_").setReadonly(true);
            new StringField(form, Lang.as("车间名称"), "dept_name_").setReadonly(true);
            new StringField(form, Lang.as("线别名称"), "line_name_").setReadonly(true);
            new StringField(form, Lang.as("备注"), "remark_");
            form.readAll();

            UIFooter footer = page.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form.getId()));
            // Delete is a plain link to deleteProc carrying both codes, not a form submit.
            String delUrl = UrlRecord.builder("TFrmSupInfo.deleteProc")
                    .put("supCode", supCode).put("procCode", procCode).build().getUrl();
            footer.addButton(Lang.as("删除"), delUrl);
            String submit = getRequest().getParameter("opera");
            // Only opera "modify" saves. Success stores its note in the TWebSup buffer and returns
            // to the supplier's edit page.
            if ("modify".equals(submit)) {
                DataRow headIn = form.current();
                headIn.setValue("sup_code_", supCode);
                headIn.setValue("proc_code_", procCode);
                DataSet svr2 = supInfo.modifyProc(this, headIn).elseThrow();
                if (svr2.isFail()) {
                    return page.setMessage(svr2.message());
                }
                try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebSup")) {
                    buff2.setValue("msg", Lang.as("委外制程修改成功"));
                }
                return new RedirectPage(this, UrlRecord.builder("TFrmSupInfo.modify")
                        .put("code", supCode).build().getUrl());
            }
            // Shows and clears a message stored by appendProc or deleteProc.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }


    /**
     * 删除制程
     *
     * @return 页面
     * @throws DataException 异常
     */
    public IPage deleteProc() throws DataException {
        // Validation and service errors go to modifyProc's buffer and redirect there. The codes
        // come only from request parameters.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSupInfo.modifyProc")) {
            String supCode = getRequest().getParameter("supCode");
            if (Utils.isEmpty(supCode)) {
                buff.setValue("msg", "厂商代码不允许为空");
                return new RedirectPage(this, "TFrmSupInfo.modifyProc");
            }
            String procCode = getRequest().getParameter("procCode");
            if (Utils.isEmpty(procCode)) {
                buff.setValue("msg", "制程代码不允许为空");
                return new RedirectPage(this, "TFrmSupInfo.modifyProc");
            }
            DataSet dataOut = supInfo.deleteProc(this, DataRow.of("sup_code_", supCode, "proc_code_", procCode)).elseThrow();
            if (dataOut.isFail()) {
                buff.setValue("msg", dataOut.message());
                return new RedirectPage(this, "TFrmSupInfo.modifyProc");
            }
            // Success returns to the supplier edit page, which reads its one-shot message from
            // TWebSup.
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebSup")) {
                buff2.setValue("msg", Lang.as("委外制程删除成功"));
            }
            return new RedirectPage(this,
                    UrlRecord.builder("TFrmSupInfo.modify").put("code", supCode).build().getUrl());
        }
    }

    /**
     * 注册更多银行
     *
     * @return 页面
     */
    public IPage registerMoreBank() {
        // Lists a supplier's bank accounts with view and delete links, and offers an Add button
        // unless the corp is a child corp.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSupInfo", Lang.as("供应商资料维护"));
        header.addLeftMenu("TFrmSupInfo.modify", Lang.as("修改"));
        header.setPageTitle(Lang.as("登记供应商银行帐号"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("登记供应商更多银行帐号，序1的银行将默认应用到供应商资料与付款单中的供应商账户中"));

        UIFooter footer = jspPage.getFooter();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmSupInfo.registerMoreBank")) {
            // The supplier code is kept under this page's own buffer key so that redirects from
            // deleteSupBank can reload the list.
            String supCode = jspPage.getValue(buff, "supCode");
            if (!new CompanyGroupInfo(this).isChildCorp()) {
                footer.addButton(Lang.as("增加"), "TFrmSupInfo.appendSupBank?supCode=" + supCode);
            }

            // The header shows the supplier's short name, or the raw code when the cached lookup
            // finds nothing.
            BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
            section.addLine(Lang.as("当前供应商：%s"), sl.getOrDefault(SupInfoEntity::getShortName_, supCode));

            // Loads every bank row for the supplier; a failure shows only the message.
            ServiceSign svr = PdmServices.SvrSupBank.download.callLocal(this, DataRow.of("SupCode_", supCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            {
                var it = new StringField(grid, Lang.as("序"), "It_", 3);
                var col1 = new StringField(grid, Lang.as("户名"), "AccountBank_", 4);
                col1.setShortName("");
                var col2 = new StringField(grid, Lang.as("银行名称"), "Name_", 5);
                var col3 = new StringField(grid, Lang.as("银行帐号"), "AccountNo_", 4);
                var col4 = new StringField(grid, Lang.as("银行代码"), "Code_", 5);
                var col5 = new StringField(grid, Lang.as("备注"), "Remark_", 8);
                // Row actions are offered to non-child corps only. Each passes the supplier code
                // and the row's It_ sequence number.
                if (!new CompanyGroupInfo(this).isChildCorp()) {
                    var opera1 = new OperaField(grid, Lang.as("查看"), 3);
                    opera1.setShortName("");
                    opera1.setValue(Lang.as("内容"));
                    opera1.createUrl((record, url) -> {
                        url.setSite("TFrmSupInfo.modifySupBank");
                        url.putParam("supCode", supCode);
                        url.putParam("it", record.getString("It_"));
                    });
                    var opera2 = new OperaField(grid);
                    opera2.setShortName("");
                    opera2.setValue(Lang.as("删除"));
                    opera2.createUrl((record, url) -> {
                        url.setSite("TFrmSupInfo.deleteSupBank");
                        url.putParam("supCode", supCode);
                        url.putParam("it", record.getString("It_"));
                    });
                    // 手机版
                    if (getClient().isPhone()) {
                        // Phone layout stacks four lines: sequence, holder and actions; bank name
                        // and account; bank code; remark.
                        grid.addLine().addItem(it, col1, opera1, opera2);
                        grid.addLine().addItem(col2, col3).setTable(true);
                        grid.addLine().addItem(col4).setTable(true);
                        grid.addLine().addItem(col5);
                    }
                } else {
                    if (getClient().isPhone()) {
                        grid.addLine().addItem(it, col1);
                        grid.addLine().addItem(col2, col3).setTable(true);
                        grid.addLine().addItem(col4).setTable(true);
                        grid.addLine().addItem(col5);
                    }
                }
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 新增银行帐号
     *
     * @return 页面
     */
    public IPage appendSupBank() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSupInfo", Lang.as("供应商资料维护"));
        header.addLeftMenu("TFrmSupInfo.modify", Lang.as("修改"));
        header.addLeftMenu("TFrmSupInfo.registerMoreBank", Lang.as("登记供应商银行帐号"));
        header.setPageTitle(Lang.as("新增银行帐号"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("新增银行帐号"));

        // The supplier code comes only from the request parameter, which the Add link on the list
        // sets.
        String supCode = getRequest().getParameter("supCode");

        UIFormVertical form1 = jspPage.createForm();
        form1.setAction("TFrmSupInfo.appendSupBank");
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form1.getId()));
        {
            // A hidden field keeps the supplier code in the posted form so that repeated additions
            // stay on the same supplier.
            var col1 = new StringField(form1, Lang.as("供应商代码"), "supCode");
            col1.setHidden(true);
            form1.current().setValue(col1.getField(), supCode);

            var col2 = new StringField(form1, Lang.as("户名"), "AccountBank_");
            col2.setPlaceholder(Lang.as("户名不允许为空！"));

            var col3 = new StringField(form1, Lang.as("银行名称"), "Name_");
            col3.setPlaceholder(Lang.as("银行名称不允许为空！"));

            var col4 = new StringField(form1, Lang.as("银行帐号"), "AccountNo_");
            col4.setPlaceholder(Lang.as("银行帐号不允许为空！"));

            new StringField(form1, Lang.as("银行代码"), "Code_");

            new StringField(form1, Lang.as("备注"), "Remark_");
        }
        form1.readAll();

        // Any non-empty opera saves. The form is then cleared apart from the supplier code, so
        // another account can be entered straight away.
        String submit = getRequest().getParameter("opera");
        if (submit != null && !"".equals(submit)) {
            DataRow dataIn = new DataRow();
            dataIn.setValue("SupCode_", supCode);
            // copyValues adds the form values, including the hidden "supCode", after SupCode_ is
            // set.
            dataIn.copyValues(form1.current());

            ServiceSign svr = PdmServices.SvrSupBank.append.callLocal(this, dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // Plugins are notified only after the append succeeds, and receive the same row the
            // service got.
            List<Plugin_TFrmSupInfoContactAndBank_execute> pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmSupInfoContactAndBank_execute.class);
            pluginsList.forEach(item -> item.bank_append(this, dataIn));

            jspPage.setMessage(Lang.as("添加成功，您可以继续添加或返回！"));
            form1.current().clear();
            form1.current().setValue("supCode", supCode);
        }
        return jspPage;
    }

    /**
     * Used by the category redirect endpoints to log results that lack the redirect prefix.
     */
    private static final Logger log = LoggerFactory.getLogger(TFrmSupInfo.class);

    /**
     * Notification hooks for the contact and bank pages. Each runs after its service call succeeds
     * and receives the DataRow sent to that call.
     */
    public interface Plugin_TFrmSupInfoContactAndBank_execute extends Plugin {
        void contact_append(IHandle handle, DataRow dataIn);

        void contact_modify(IHandle handle, DataRow dataIn);

        void contact_delete(IHandle handle, DataRow dataIn);

        void bank_append(IHandle handle, DataRow dataIn);

        void bank_modify(IHandle handle, DataRow dataIn);

        void bank_delete(IHandle handle, DataRow dataIn);
    }

    /**
     * Loads one bank account by supplier code and sequence, binds it to the form, and saves it
     * back when opera is posted.
     */
    public IPage modifySupBank() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSupInfo", Lang.as("供应商资料维护"));
        header.addLeftMenu("TFrmSupInfo.modify", Lang.as("修改"));
        header.addLeftMenu("TFrmSupInfo.registerMoreBank", Lang.as("登记供应商银行帐号"));
        header.setPageTitle(Lang.as("修改银行帐号"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改供应商银行帐号"));

        // 取得参数
        final String supCode = getRequest().getParameter("supCode");
        // Supplier and sequence come from the request parameters that the list's row links set.
        final String it = getRequest().getParameter("it");
        var svr = PdmServices.SvrSupBank.download.callLocal(this, DataRow.of("SupCode_", supCode, "It_", it));
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }

        var dataOut = svr.dataOut();
        UIFormVertical form1 = jspPage.createForm();

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form1.getId()));

        form1.setAction("TFrmSupInfo.modifySupBank");
        // Binding the loaded row means the fields display the stored values, and readAll then
        // overlays posted ones.
        form1.setRecord(dataOut.current());
        new StringField(form1, Lang.as("序"), "It_").setReadonly(true);
        var col2 = new StringField(form1, Lang.as("户名"), "AccountBank_");
        col2.setPlaceholder(Lang.as("户名不允许为空！"));

        new StringField(form1, Lang.as("银行名称"), "Name_").setPlaceholder(Lang.as("银行名称不允许为空！"));
        new StringField(form1, Lang.as("银行帐号"), "AccountNo_").setPlaceholder(Lang.as("银行帐号不允许为空！"));
        new StringField(form1, Lang.as("银行代码"), "Code_");
        new StringField(form1, Lang.as("备注"), "Remark_");
        // Hidden supCode and it fields keep both keys in the posted form.
        new StringField(form1, "", "supCode").setHidden(true);
        new StringField(form1, "", "it").setHidden(true);
        form1.readAll();

        // 提交后处理资料
        String submit = getRequest().getParameter("opera");
        if (submit != null && !"".equals(submit)) {
            DataRow dataIn = new DataRow();
            dataIn.setValue("SupCode_", supCode);
            dataIn.setValue("It_", it);
            // The keys are set first, then the form values copied over them. The form's It_ comes
            // from the loaded record.
            dataIn.copyValues(form1.current());
            var svr2 = PdmServices.SvrSupBank.modify.callLocal(this, dataIn);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }

            // 插件处理
            List<Plugin_TFrmSupInfoContactAndBank_execute> pluginsList = PluginFactory.getPlugins(this,
                    Plugin_TFrmSupInfoContactAndBank_execute.class);
            // Plugins see the same row sent to the modify service.
            pluginsList.forEach(item -> item.bank_modify(this, dataIn));

            jspPage.setMessage(Lang.as("修改成功！"));
        }
        return jspPage;
    }

    /**
     * Deletes one bank account and returns to the list. The outcome message goes to the list
     * page's buffer key, and plugins run only on success.
     */
    public IPage deleteSupBank() {
        final String supCode = getRequest().getParameter("supCode");
        final String it = getRequest().getParameter("it");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSupInfo.registerMoreBank")) {
            DataRow headIn = DataRow.of("SupCode_", supCode, "It_", it);
            var svr = PdmServices.SvrSupBank.delete.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));

                // 插件处理
                List<Plugin_TFrmSupInfoContactAndBank_execute> pluginsList = PluginFactory.getPlugins(this,
                        Plugin_TFrmSupInfoContactAndBank_execute.class);
                pluginsList.forEach(item -> item.bank_delete(this, headIn));
            }
        }
        // The redirect carries the supplier code so the list reloads for the same supplier.
        return new RedirectPage(this, "TFrmSupInfo.registerMoreBank?supCode=" + supCode);
    }

    /**
     * Contact counterpart of registerMoreBank: the same buffer pattern, child-corp rule and phone
     * layout, over contact rows.
     */
    public IPage registerMoreContact() {
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmSupInfo", Lang.as("供应商资料维护"));
        header.addLeftMenu("TFrmSupInfo.modify", Lang.as("修改"));
        header.setPageTitle(Lang.as("登记更多联系人"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("登记供应商更多联系人，序1的联系人将更新供应商资料主要联系人栏位"));
        UIFooter footer = jspPage.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSupInfo.registerMoreContact")) {
            final String supCode = jspPage.getValue(buff, "supCode");
            if (!new CompanyGroupInfo(this).isChildCorp()) {
                footer.addButton(Lang.as("增加"), "TFrmSupInfo.appendContact?supCode=" + supCode);
            }

            BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
            section.addLine(Lang.as("当前供应商：%s"), sl.getOrDefault(SupInfoEntity::getShortName_, supCode));

            // Loads every contact row for the supplier; a failure shows only the message.
            var svr = PdmServices.SvrSupContact.download.callLocal(this, DataRow.of("SupCode_", supCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            StringField it = new StringField(grid, Lang.as("序"), "It_", 3);
            StringField col1 = new StringField(grid, Lang.as("姓名"), "Contact_", 4);
            col1.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("手机号码"), "Mobile_", 5);
            StringField col3 = new StringField(grid, Lang.as("QQ号码"), "QQ_", 4);
            StringField col4 = new StringField(grid, Lang.as("邮箱"), "Email_", 5);
            StringField col5 = new StringField(grid, Lang.as("备注"), "Remark_", 8);

            // View and delete links are offered to non-child corps only, keyed by supplier code
            // and It_.
            if (!new CompanyGroupInfo(this).isChildCorp()) {
                OperaField opera1 = new OperaField(grid, Lang.as("查看"), 3);
                opera1.setShortName("");
                opera1.setValue(Lang.as("内容"));
                opera1.createUrl((record, url) -> {
                    url.setSite("TFrmSupInfo.modifyContact");
                    url.putParam("supCode", supCode);
                    url.putParam("it", record.getString("It_"));
                });
                OperaField opera2 = new OperaField(grid);
                opera2.setShortName("");
                opera2.setValue(Lang.as("删除"));
                opera2.createUrl((record, url) -> {
                    url.setSite("TFrmSupInfo.deleteContact");
                    url.putParam("supCode", supCode);
                    url.putParam("it", record.getString("It_"));
                });

                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1, opera1, opera2);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4).setTable(true);
                    grid.addLine().addItem(col5);
                }
            } else {
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4).setTable(true);
                    grid.addLine().addItem(col5);
                }
            }

            // Shows and clears a message stored by deleteContact.
            final String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Adds a contact for the supplier given in the request. After a successful save the form is
     * cleared apart from the supplier code, ready for the next entry.
     */
    public IPage appendContact() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSupInfo", Lang.as("供应商资料维护"));
        header.addLeftMenu("TFrmSupInfo.modify", Lang.as("修改"));
        header.addLeftMenu("TFrmSupInfo.registerMoreContact", Lang.as("登记更多联系人"));
        header.setPageTitle(Lang.as("新增联系人"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("新增更多联系人员"));
        // 取得参数
        final String supCode = getRequest().getParameter("supCode");

        UIFormVertical form1 = jspPage.createForm();
        form1.setAction("TFrmSupInfo.appendContact");

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form1.getId()));

        StringField col1 = new StringField(form1, Lang.as("供应商代码"), "supCode");
        col1.setHidden(true);
        form1.current().setValue(col1.getField(), supCode);

        var col2 = new StringField(form1, Lang.as("姓名"), "Contact_");
        col2.setPlaceholder(Lang.as("姓名不允许为空！"));
        // The name is marked required only in the UI; this method sends the row to the service
        // without checking it.
        col2.setMark(new UIText(form1).setText(Lang.as("姓名不允许为空！")));

        new StringField(form1, Lang.as("手机号码"), "Mobile_");
        new StringField(form1, Lang.as("QQ号码"), "QQ_");
        new StringField(form1, Lang.as("邮箱"), "Email_");
        new StringField(form1, Lang.as("备注"), "Remark_");
        form1.readAll();

        // 提交后处理资料
        String submit = getRequest().getParameter("opera");
        if (submit != null && !"".equals(submit)) {
            DataRow dataIn = new DataRow();
            dataIn.setValue("SupCode_", supCode);
            // The service row is SupCode_ followed by every posted form value, including the
            // hidden supCode.
            dataIn.copyValues(form1.current());
            var svr = PdmServices.SvrSupContact.append.callLocal(this, dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            // 插件处理
            List<Plugin_TFrmSupInfoContactAndBank_execute> pluginsList = PluginFactory.getPlugins(this,
                    Plugin_TFrmSupInfoContactAndBank_execute.class);
            // Plugins are notified after the append succeeds.
            pluginsList.forEach(item -> item.contact_append(this, dataIn));

            jspPage.setMessage(Lang.as("添加成功，您可以继续添加或返回！"));
            form1.current().clear();
            form1.current().setValue("supCode", supCode);
        }
        return jspPage;
    }

    /**
     * Loads one contact by supplier code and sequence and saves edits. Unlike appendContact, an
     * empty name is rejected here before the service is called.
     */
    public IPage modifyContact() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSupInfo", Lang.as("供应商资料维护"));
        header.addLeftMenu("TFrmSupInfo.modify", Lang.as("修改"));
        header.addLeftMenu("TFrmSupInfo.registerMoreContact", Lang.as("登记更多联系人"));
        header.setPageTitle(Lang.as("修改联系人"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改更多联系人员"));

        //  取得参数
        final String supCode = getRequest().getParameter("supCode");
        final String it = getRequest().getParameter("it");
        // Both keys come from the row link's request parameters.
        var svr = PdmServices.SvrSupContact.download.callLocal(this, DataRow.of("SupCode_", supCode, "It_", it));

        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }

        var dataOut = svr.dataOut();
        UIFormVertical form1 = jspPage.createForm();

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form1.getId()));

        form1.setAction("TFrmSupInfo.modifyContact");
        // Binding the loaded row lets the fields show stored values until readAll overlays posted
        // ones.
        form1.setRecord(dataOut.current());
        new StringField(form1, Lang.as("序"), "It_").setReadonly(true);

        var col2 = new StringField(form1, Lang.as("姓名"), "Contact_");
        col2.setPlaceholder(Lang.as("姓名不允许为空！"));
        col2.setMark(new UIText(form1).setText(Lang.as("姓名不允许为空！")));

        new StringField(form1, Lang.as("手机号码"), "Mobile_");
        new StringField(form1, Lang.as("QQ号码"), "QQ_");
        new StringField(form1, Lang.as("邮箱"), "Email_");
        new StringField(form1, Lang.as("备注"), "Remark_");
        new StringField(form1, "", "supCode").setHidden(true);
        new StringField(form1, "", "it").setHidden(true);
        form1.readAll();

        // 提交后处理资料
        String submit = getRequest().getParameter("opera");
        if (submit != null && !"".equals(submit)) {
            // The name is read after readAll, so it reflects the posted value.
            String contact = col2.getString();
            if ("".equals(contact)) {
                jspPage.setMessage(Lang.as("联系人姓名不允许为空！"));
                return jspPage;
            }

            // Keys first, then the posted form values, sent to the modify service.
            DataRow dataIn2 = new DataRow();
            dataIn2.setValue("SupCode_", supCode);
            dataIn2.setValue("It_", it);
            dataIn2.copyValues(form1.current());
            var svr2 = PdmServices.SvrSupContact.modify.callLocal(this, dataIn2);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }

            // 插件处理
            List<Plugin_TFrmSupInfoContactAndBank_execute> pluginsList = PluginFactory.getPlugins(this,
                    Plugin_TFrmSupInfoContactAndBank_execute.class);
            // Plugins are notified after the modify succeeds.
            pluginsList.forEach(item -> item.contact_modify(this, dataIn2));

            jspPage.setMessage(Lang.as("修改成功！"));
        }
        return jspPage;
    }

    /**
     * Deletes one contact and returns to the contact list. The outcome message goes to that page's
     * buffer key, and plugins run only on success.
     */
    public IPage deleteContact() {
        final String supCode = getRequest().getParameter("supCode");
        final String it = getRequest().getParameter("it");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSupInfo.registerMoreContact")) {
            DataRow headIn = DataRow.of("SupCode_", supCode, "It_", it);
            var svr = PdmServices.SvrSupContact.delete.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));

                // 插件处理
                List<Plugin_TFrmSupInfoContactAndBank_execute> pluginsList = PluginFactory.getPlugins(this,
                        Plugin_TFrmSupInfoContactAndBank_execute.class);
                pluginsList.forEach(item -> item.contact_delete(this, headIn));

            }
        }
        return new RedirectPage(this, "TFrmSupInfo.registerMoreContact?supCode=" + supCode);
    }

    /**
     * Runs the category-move form through FormQuery and turns its result into a redirect. An empty
     * result returns null.
     */
    public IPage moveCategory() throws Exception {
        String form = FormQuery.call(this, "TFrmMoveCategory");
        if (Utils.isEmpty(form)) {
            return null;
        }
        // 如果有重定向标识，先去掉
        if (form.startsWith("redirect:")) {
            // Strips the prefix, so "redirect:TFrmSupInfo" becomes "TFrmSupInfo". A result without
            // the prefix is logged and used unchanged.
            form = form.substring("redirect:".length());
        } else {
            log.warn("错误的重定向方式：{}", form);
        }
        return new RedirectPage(this, form);
    }

    /**
     * Same redirect handling as moveCategory, for the category object add action.
     */
    public IPage appendCusObject() throws Exception {
        String form = FormQuery.call(this, "TFrmMoveCategory.appendCusObject");
        if (Utils.isEmpty(form)) {
            return null;
        }
        // 如果有重定向标识，先去掉
        if (form.startsWith("redirect:")) {
            form = form.substring("redirect:".length());
        } else {
            log.warn("错误的重定向方式：{}", form);
        }
        return new RedirectPage(this, form);
    }

    /**
     * Same redirect handling as moveCategory, for the category object delete action.
     */
    public IPage deleteCusObject() throws Exception {
        String form = FormQuery.call(this, "TFrmMoveCategory.deleteCusObject");
        if (Utils.isEmpty(form))
            return null;
        if (form.startsWith("redirect:")) {
            // 9 is the length of "redirect:".
            form = form.substring(9);
        } else {
            log.warn("错误的重定向方式：{}", form);
        }
        return new RedirectPage(this, form);
    }

    /**
     * Toggles a supplier's disabled state and redirects to its edit page with a result message. A
     * failed service call throws WorkingException instead of redirecting.
     */
    public IPage stop() throws WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);
        String code = getRequest().getParameter("code");
        // The request carries the current state, so it is inverted: forbid "false" (active) sends
        // NewDisable true, and "true" sends false.
        boolean forbid = !Boolean.parseBoolean(getRequest().getParameter("forbid"));
        String ownerPage = getRequest().getParameter("ownerPage");
        if (ownerPage == null || "".equals(ownerPage))
            ownerPage = "SelectSupInfo";
        jspPage.put("ownerPage", ownerPage);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebSup")) {
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("NewDisable", forbid);
            dataIn.head().setValue("MaxRecord_", 5000);
            // The code row is added only when a code is present; otherwise the request holds just
            // the head.
            if (code != null && !"".equals(code)) {
                dataIn.append();
                dataIn.setValue("Code_", code);
            }

            ServiceSign svr = ScmServices.TAppSupInfo.update_SupInfo_Disable.callLocal(this, dataIn);
            if (svr.isFail()) {
                throw new WorkingException(svr.dataOut().message());
            }
            if (forbid)
                buff.setValue("msg", Lang.as("该供应商已成功停用！"));
            else
                buff.setValue("msg", Lang.as("该供应商已成功启用！"));
            return new RedirectPage(this, "TFrmSupInfo.modify?code=" + code);
        }
    }

    /**
     * Creates an account number for a supplier through the service, then opens the link enrolment
     * detail for the LinkCard_ the service returns. Any problem returns to the edit page with a
     * message.
     */
    public IPage createCorpNo() {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebSup")) {
            String code = jspPage.getValue(buff, "code");
            if ("".equals(code)) {
                buff.setValue("msg", Lang.as("协力商代码不允许为空！"));
                return new RedirectPage(this, "TFrmSupInfo.modify");
            }

            ServiceSign svr = ScmServices.TAppSupInfo.createCorpNo.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmSupInfo.modify");
            }

            DataRow headOut = svr.dataOut().head();
            String linkCard = headOut.getString("LinkCard_");

            UrlRecord url = new UrlRecord();
            url.setSite("TFrmVineLinkEnroll.detail");
            url.putParam("cardNo", linkCard);
            return new RedirectPage(this, url.getUrl());
        }
    }

    /**
     * Renders the upload form and handles its two actions. "Download template" streams the
     * template and returns null; "Import" appends each uploaded file's rows through excelAppend.
     * Errors are written into the form as escaped text.
     */
    public IPage importExcel() throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSupInfo", Lang.as("供应商资料维护"));
        header.setPageTitle(Lang.as("导入资料"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("注：若excel文件数据较多，建议您分多次进行导入！"));
        section.addLine(Lang.as("付款方式取值为：0=现金；1=月结(默认)，进价折扣率可不填，默认值为1"));

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        new UIText(form).setText(String.format("<p style=\"margin: 1em 0 1em 1em\">%s</p>", Lang.as("请选择要上传的excel文件：")));

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        // The buttons have no owning component at creation and are attached to the form
        // afterwards. Their "true" data is what ImportExcel exposes in the head as exportTemplate
        // or importFile.
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");

        jspPage.addScriptCode((html) -> {
            html.println("$('button[name=%s]').click(function(){", btn2.getId());
            html.println("    showMsg('%s');", Lang.as("系统正在导入您的客户资料..."));
            html.println("});");
            html.println("$(\"#%s\").css('margin-left', '1em');", input.getId());
        });

        // ImportExcel reads the multipart request and is set to this form's template id before
        // init.
        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmSupInfo.importExcel");
            imp.init(this);

            // Exporting the template writes the response directly, so no page is returned.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }

            // Each row of imp.dataSet() is passed to readFileData, and excelAppend runs once for
            // each.
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();
                if (dataSet.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    while (dataSet.fetch()) {
                        DataSet data = imp.readFileData(dataSet.current());
                        excelAppend(data, form);
                    }
                }
            }
        } catch (ColumnValidateException err) {
            // Row and column indexes are shown one-based, so an error at row 0, column 2 reads as
            // row 1, column 3.
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(String.format(Lang.as("第%d行第%d列：%s"), err.getRow() + 1, err.getCol() + 1, err.getMessage()))));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
        }
        return jspPage;
    }

    /**
     * Appends every data row through the Append service and sorts the outcomes into success,
     * duplicate-ignored and failed lists. It writes those lists into the form and keeps them as
     * JSON for resultExport.
     */
    private void excelAppend(DataSet data, UIForm form) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSupInfo.importExcel")) {
            // Clearing first means the buffer holds only the lists from the most recent call.
            buff.clear();
            Map<String, List<String>> msgMap = new HashMap<>();
            msgMap.put("success", new ArrayList<>());
            msgMap.put("fail", new ArrayList<>());
            msgMap.put("ignore", new ArrayList<>());

            DataSet success = new DataSet();  //添加成功
            DataSet fail = new DataSet();   //失败
            DataSet ignore = new DataSet(); //重复忽略

            data.first();
            while (data.fetch()) {
                DataRow dataIn = new DataRow();
                dataIn.copyValues(data.current());
                dataIn.setValue("GetLastUP_", false);
                // A payment type that does not parse falls back to 1, so "" gives 1 and "0" stays
                // 0.
                dataIn.setValue("PayType_", Utils.strToIntDef(dataIn.getString("PayType_"), 1));

                ServiceSign svr = ScmServices.TAppSupInfo.Append.callLocal(this, dataIn);
                if (svr.isFail()) {
                    // A failure message containing the translated "duplicate not allowed" text
                    // counts as an ignored duplicate. Every other failure is listed with its short
                    // name and reason.
                    if (svr.dataOut().message().contains(Lang.as("不允许重复"))) {
                        msgMap.get("ignore").add(svr.dataOut().message());
                        ignore.append().copyRecord(data.current());
                    } else {
                        fail.append().copyRecord(data.current());
                        msgMap.get("fail").add(String.format(Lang.as("客户简称 %s 导入失败，原因：%s"), data.getString("ShortName_"), svr.dataOut().message()));
                    }
                    continue;
                }
                String msg = String.format(Lang.as("[%s,%s]导入成功！"), svr.dataOut().head().getString("Code_"), dataIn.getString("ShortName_"));
                msgMap.get("success").add(msg);
                success.append().copyRecord(data.current());
            }

            new UIText(form).setText(String.format("<p>%s<a href='TFrmSupInfo.resultExport?type=success'>%s</a></p>", Lang.as("导入成功:"), Lang.as("点击下载导入成功的供应商资料")));
            new UIText(form).setText("<textarea rows='5' style='width: 60%' readonly='readonly' class='improtArea'>" + getListString(msgMap.get("success")) + "</textarea>");
            new UIText(form).setText(String.format("<p>%s<a href='TFrmSupInfo.resultExport?type=fail'>%s</a></p>", Lang.as("导入失败:"), Lang.as("点击下载导入失败的供应商资料")));
            new UIText(form).setText("<textarea rows='5' style='width: 60%' readonly='readonly' class='improtArea'>" + getListString(msgMap.get("fail")) + "</textarea>");
            new UIText(form).setText(String.format("<p>%s<a href='TFrmSupInfo.resultExport?type=ignore'>%s</a></p>", Lang.as("重复导入忽略:"), Lang.as("点击下载忽略的供应商资料")));
            new UIText(form).setText("<textarea rows='5' style='width: 60%' readonly='readonly' class='improtArea'>" + getListString(msgMap.get("ignore")) + "</textarea>");
            // Each list is stored as JSON under the key that resultExport's "type" parameter
            // names: success, fail or ignore.
            buff.setValue("success", success.json());
            buff.setValue("fail", fail.json());
            buff.setValue("ignore", ignore.json());
        }

    }

    /**
     * Streams one of the lists saved by excelAppend as a spreadsheet, using the import template.
     * The "type" request parameter picks the buffer key.
     */
    public void resultExport() throws WriteException, IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSupInfo.importExcel")) {
            String type = getRequest().getParameter("type");
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmSupInfo.importExcel");
            imp.init(this);
            DataSet dataOut = new DataSet();
            dataOut.setJson(buff.getString(type));
            imp.setDataSet(dataOut);
            imp.exportTemplate();
        }
    }

    /**
     * Joins the messages with newlines and escapes the result for the textarea, so ["a<b", "c"]
     * becomes "a&lt;b\nc".
     */
    private String getListString(List<String> list) {
        StringBuilder item = new StringBuilder();
        for (String str : list) {
            if (item.length() > 0) {
                item.append("\n").append(str);
            } else {
                item.append(str);
            }
        }
        return escapeHtml(item.toString());
    }

    /**
     * A null input returns null. Otherwise the five HTML-significant characters are replaced, so
     * "a<b" becomes "a&lt;b".
     */
    private String escapeHtml(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Shows the supplier map. The active supplier count comes from the SupInfoPosition bean, and
     * the map loads its points from getPositionList.
     */
    public IPage hotmap() {
        // 初始化基本界面文件
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader top = jspPage.getHeader();
        top.addLeftMenu("TFrmSupInfo", Lang.as("供应商资料维护"));
        top.setPageTitle(Lang.as("供应商地图分布"));
        // 加载js脚本文件
        jspPage.addScriptFile("js/hotmap.js");
        jspPage.addScriptCode((html) -> html.println("initDeviceIcon('deviceBox');"));

        // 设置右侧表单帮助
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("1、滑动鼠标滚轮可放大和缩小地图页面"));
        section1.addLine(Lang.as("2、对着地图按住鼠标左键滑动可移动地图"));

        // 查询使用中供应商的总数量
        SupInfoPosition supInfo = Application.getBean(this, SupInfoPosition.class);
        // The data summary shows the bean's total count.
        UISheetHelp section2 = new UISheetHelp(toolbar);
        section2.setCaption(Lang.as("数据汇总"));
        section2.addLine(String.format(Lang.as("使用中供应商数量：%s"), supInfo.getTotal(this)));

        // The map fetches its data from this form's getPositionList action and starts at a fixed
        // coordinate pair.
        UIHotMap map = new UIHotMap(jspPage, jspPage.getContent(), "TFrmSupInfo.getPositionList");
        map.setPosition("108.919244,34.539972");

        // 非手机端显示设备切换图标
        if (!getClient().isPhone()) {
            // On non-phone clients, the device box shows the PC icon in kanban mode and the kanban
            // icon otherwise. The hover image starts hidden.
            UIDiv deviceBox = new UIDiv(jspPage.getContent());
            deviceBox.setId("deviceBox");
            boolean isKanban = jspPage.getForm().getClient().isKanban();
            new UIImage(deviceBox).setSrc(isKanban ? imageConfig.Device_Pc() : imageConfig.Device_Kanban());
            new UIImage(deviceBox).setSrc(isKanban ? imageConfig.Device_Pc_Hover() : imageConfig.Device_Kanban_Hover()).setCssStyle("display: none;");
        }
        return jspPage;
    }

    /**
     * Returns the bean's positions as JSON under "list". Any exception becomes a false result
     * carrying the exception message.
     */
    public IPage getPositionList() {
        // 自定义返回json数据
        JsonPage jspPage = new JsonPage(this);
        SupInfoPosition supInfo = Application.getBean(this, SupInfoPosition.class);
        try {
            Set<AMapInfo> list = supInfo.getList(this);
            jspPage.put("list", list);
        } catch (Exception e) {
            return jspPage.setResultMessage(false, e.getMessage());
        }
        return jspPage.setResultMessage(true, "success");
    }

  /**
   * Attachment page for one supplier: an upload form posting to uploadFile, and a grid of existing
   * attachments with view, download and delete links. A one-shot message from the upload, download
   * or delete endpoints is shown at the end.
   */
  public IPage supUploadFile() {
    var jspPage = new Vine012Upload(this);
    jspPage.addScriptCode(html -> {
      html.println("$('#grid').viewer({");
      html.println("  url: 'data-original',");
      html.println("  rotatable: true,");
      html.println("  scalable: false,");
      html.println("  fullscreen: false,");
      html.println("  title: false,");
      html.println("});");
      html.println("$('.imgGridClass').click(function(event) {");
      html.println("  event.stopPropagation();");
      html.println("});");
    });

    var header = jspPage.getHeader();
    header.addLeftMenu("TFrmSupInfo.modify", Lang.as("修改供应商资料"));
    header.setPageTitle(Lang.as("附档"));

    setName(Lang.as("夹带附档"));

    // This buffer key is shared with uploadFile, downloadFile and deleteFile, which leave their
    // messages and the supplier code here.
    try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSupInfo.supUploadFile")) {
      var supCode = jspPage.getValue(buff, "supCode");
      if (Utils.isEmpty(supCode)) {
        jspPage.setMessage(Lang.as("供应商代码不允许为空"));
        return jspPage;
      }
      jspPage.addScriptFile("js/modifyDocument-7.js");
      var toolbar = jspPage.getToolBar(this);

      // 添加说明
      var section1 = new UISheetHelp(toolbar);
      section1.addLine(Lang.as("查看和上传附档文件"));
      // 显示编辑区
      var upload = jspPage.createUploadView(buff);
      // Phones get an extra tip about camera upload failures.
      if (getClient().isPhone()) {
        upload.setTips(Lang.as("温馨提示：点击上面【选择文件】按钮，出现相机拍照失败时，请先使用手机自带相机拍照，再返回本应用选择刚才拍的图片进行上传。"));
      }
      upload.setAction("TFrmSupInfo.uploadFile");
      var field01 = new StringField(upload, Lang.as("供应商代码"), "supCode");
      field01.setHidden(true);
      // The upload field uses the 附件 id, which uploadFile checks before storing, and allows
      // several files at once.
      var field02 = new UploadField(upload, Lang.as("附件"), 附件);
      field02.setMultiple(true);
      upload.current().setValue("supCode", supCode); //设定默认值
      var buttons = new ButtonField(upload.getButtons(), Lang.as("上传"), "submit", "upload");
      buttons.setOnclick("updateStatus()");
      upload.readAll();

      // 显示附档列表
      var myOss = new MyOss(this);
      // Rows with a key2_ value are removed, the same slot uploadSupAnnex fills with an attachment
      // type. Only plain attachments remain.
      var ds = myOss.getFileLinkList(supCode, true);
      while (ds.fetch()) {
        if (Utils.isNotEmpty(ds.getString("key2_"))) {
          ds.delete();
        }
      }

      var grid = jspPage.createGrid(jspPage.getContent(), ds);
      var col0 = new ItField(grid);
      var col1 = new StringField(grid, Lang.as("文件名"), "name_", 10);
      col1.setShortName("");
      // File names link to their stored URL only for users with export rights. Images on phones
      // get no link.
      if (SecurityPolice.check(this, "purchase.base.manage", "export")) {
        col1.createUrl((record_, url) -> {
          var myUrl = record_.getString("url_");
          if (getClient().isPhone() && FileIcon.isImage(myUrl)) { //如果是图片且为手机端，则不显示下载链接
            url.setSite(null);
          } else {
            url.setSite(myUrl);
            url.setTarget("_blank");
          }
        });
      }

      var col2_ = new StringField(grid, Lang.as("文件类型"), "imageBox", 6);
      // Image files show their own picture, larger on phones. Other files show a type icon with
      // the class that stops clicks from reaching the row.
      col2_.createText((data, html) -> {
        var url = data.getString("url_");
        var imgGridClass = "imgGridClass";
        var iconString = "<img style='max-height:1.25rem;' src='%s' class='%s'>";
        if (FileIcon.isImage(url)) {
          imgGridClass = "";
          if (getClient().isPhone()) {
            iconString = "<img style='height: 2rem;width: auto;' src='%s' class='%s'>";
          }
        }
        String icon = FileIcon.getIcon(url);
        html.print(iconString, icon, imgGridClass);
      });

      var col2 = new DoubleField(grid, Lang.as("文件大小"), "size_", 4);
      // Size is shown in kilobytes with up to two decimals, so 2048 bytes reads "2KB".
      col2.createText((record_, html) -> html.print(Utils.formatFloat("#.##", record_.getDouble("size_") / 1024) + "KB"));
      var col3 = new DateTimeField(grid, Lang.as("上传时间"), "create_time_");

      OperaField opera1 = null;
      // The download column exists only on non-phone clients.
      if (this.getClient().isPhone() ? false : true) {
        opera1 = new OperaField(grid);
        opera1.setShortName("").setValue(Lang.as("下载")).createUrl((record_, url) -> {
          url.setSite("TFrmSupInfo.downloadFile");
          url.putParam("fileId", record_.getString("file_id_"));
          url.putParam("fileName", record_.getString("name_"));
          url.putParam("supCode", supCode);
        });
      }

      OperaField opera2 = null;
      // Every row gets a delete link carrying the file id, file name and supplier code.
      opera2 = new OperaField(grid);
      opera2.setShortName("").setValue(Lang.as("删除")).createUrl((record_, url) -> {
        url.setSite("TFrmSupInfo.deleteFile");
        url.putParam("fileId", record_.getString("file_id_"));
        url.putParam("fileName", record_.getString("name_"));
        url.putParam("supCode", supCode);
      });

      // 手机端单独排列序号、文件名、下载、删除及文件类型
      if (this.getClient().isPhone()) {
        // 序，文件名，下载，删除
        grid.addLine().addItem(col0, col1, opera1, opera2);
        grid.addLine().addItem(col2_);
      }
      // A phone line holds size and upload time together as a table.
      PhoneLine line = grid.addLine().addItem(col2).setTable(true);
      if (col3 != null) {
        line.addItem(col3);
      }

      // 显示提示信息
      String msg = jspPage.getValue(buff, "msg");
      if (!"".equals(msg)) {
        jspPage.setMessage(msg);
        buff.setValue("msg", "");
      }
    }
    return jspPage;
  }

  /**
   * Stores uploaded files as attachments of the supplier. Users without insert rights instead get
   * a change-apply document created for the files, with a message describing whether it was
   * created and sent. Every path redirects back to the attachment page.
   */
  public IPage uploadFile() throws DataValidateException, IOException {
    var supCode = getRequest().getParameter("supCode");
    var uploadFiles = MultipartFiles.get(this);

    // The message and the fallback supplier code are taken from the attachment page's buffer key.
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSupInfo.supUploadFile")) {
      // 检查是否有本档的上传权限，如果没有，就尝试生成一张变更申请单
      if (!SecurityPolice.check(this, "purchase.base.manage", "insert")) {
        // The helper reports "errorMsg" when creating the document failed and "OAErrorMsg" when
        // only sending it for approval failed; neither means it was created and sent.
        var errorMsg = ChangeApplyUtils.createChangeApply(this, uploadFiles, TFrmSupInfo.class.getSimpleName(), supCode);
        if (errorMsg.hasValue("errorMsg")) {
          String msg = String.format(Lang.as("您没有上传权限，自动生成文件变更申请单失败：%s，请联系客服！"), errorMsg.getString("errorMsg"));
          buff.setValue("msg", msg);
        } else if (errorMsg.hasValue("OAErrorMsg")) {
          String msg = String.format(Lang.as("您没有上传权限，文件变更申请单自动送签失败：%s，请前往手动送签！"), errorMsg.getString("OAErrorMsg"));
          buff.setValue("msg", msg);
        } else {
          String msg = Lang.as("您没有上传权限，已自动生成文件变更申请单，请联系签核人员进行审核！");
          buff.setValue("msg", msg);
        }
        // When the request lacks supCode, the code kept in the buffer is used for the redirect.
        return new RedirectPage(this, String.format("TFrmSupInfo.supUploadFile?supCode=%s", Utils.isEmpty(supCode) ? buff.getValue("supCode") : supCode));
      }
    }

    String fileName = "";
    // File items and form fields may arrive in any order. A "supCode" form field replaces the
    // request parameter for the items that follow it.
    for (var fileItem : uploadFiles) {
      if (!fileItem.isFormField()) {
        // Empty file parts are skipped; a non-empty file without a supplier code throws.
        if (fileItem.getSize() > 0) {
          if (Utils.isEmpty(supCode))
            throw new DataValidateException(Lang.as("供应商代码不能为空"));

          // The name is lower-cased before the comparison characters are blanked. "=" is replaced
          // first, so "A>=B.txt" becomes "a> b.txt" and then "a  b.txt". It only serves to mark
          // that a file was handled.
          fileName = fileItem.getName().toLowerCase().replace("=", " ").replace(">=", " ").replace("<=", " ").replace("<>", " ").replace(">", " ").replace("<", " ");
          // Only the attachment field's files are uploaded and linked under this class's simple
          // name as key1, with the supplier code as data0.
          if (TFrmSupInfo.附件 == fileItem.getFileId()) {
            MyOss myOss = new MyOss(this);
            var fileId = myOss.upload(fileItem);
            // supCode can change inside the loop, so the lambda needs an effectively final copy.
            String supCode_ = supCode;
            myOss.appendLink(fileId, supCode, item -> {
              item.key1(TFrmSupInfo.class.getSimpleName());
              item.data0(supCode_);
            });
          }
        }
      } else {
        if ("supCode".equals(fileItem.getFieldName())) {
          // Re-reads the multipart field's bytes as ISO-8859-1 and decodes them as UTF-8 to
          // restore non-ASCII codes.
          supCode = new String(fileItem.getString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        }
      }
    }
    // The message depends only on whether some file was handled, not on the field id check.
    try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSupInfo.supUploadFile")) {
      if (!"".equals(fileName))
        buff.setValue("msg", Lang.as("附件上传成功！"));
      else
        buff.setValue("msg", Lang.as("请先选择需要上传的附件！"));
    }
    return new RedirectPage(this, String.format("TFrmSupInfo.supUploadFile?supCode=%s", supCode));
  }

  public IPage upload() {
    List<DiskFileItem> uploadFiles = MultipartFiles.get(this);
    DiskFileItem fileItem = uploadFiles.get(0);
    if (fileItem.isFormField()) {
      fileItem = uploadFiles.stream()
          .filter((f) -> (!f.isFormField() && f.getSize() != 0))
          .findFirst().orElse(fileItem);
    }
    return null;
  }

  /**
   * Streams a stored file to the client as a download. Without export rights it redirects back to
   * the attachment page with a message. It returns null because the response body is written
   * directly.
   */
  public IPage downloadFile() throws IOException {
    var fileId = getRequest().getParameter("fileId");
    var fileName = getRequest().getParameter("fileName");
    var supCode = getRequest().getParameter("supCode");
    try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSupInfo.supUploadFile")) {
      if (!SecurityPolice.check(this, "purchase.base.manage", "export")) {
        buff.setValue("msg", Lang.as("您没有下载权限，请您与管理员联系！"));
        return new RedirectPage(this, String.format("TFrmSupInfo.supUploadFile?supCode=%s", supCode));
      }
    }

    // The response is reset before the headers are set, so the file name and content type are the
    // only headers this method adds.
    getResponse().reset();
    getResponse().setContentType("application/octet-stream;charset=UTF-8");
    // The file name is URL-encoded as UTF-8 so non-ASCII names survive in Content-Disposition.
    fileName = Utils.encode(fileName, StandardCharsets.UTF_8.name());
    getResponse().addHeader("Content-Disposition", "attachment;filename=" + fileName);
    // 将文档写到客户端
    final var myOss = new MyOss(this);
    // An unknown id leaves a response with headers and no body. A found file bumps its download
    // count before being streamed from the MongoOSS bucket.
    var file = myOss.findById(fileId);
    if (file.isPresent()) {
      myOss.updateDownloadTimes(fileId, supCode, "*", "*");
      MongoOSS.bucket().downloadToStream(file.get().getId(), getResponse().getOutputStream());
    }
    return null;
  }

  /**
   * Removes one attachment link for the supplier after a nullify-rights check and returns to the
   * attachment page.
   */
  public IPage deleteFile() {
    try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSupInfo.supUploadFile")) {
      var fileId = getRequest().getParameter("fileId");
      var fileName = getRequest().getParameter("fileName");
      var supCode = getRequest().getParameter("supCode");
      if (!SecurityPolice.check(this, "purchase.base.manage", "nullify")) {
        buff.setValue("msg", Lang.as("您没有删除权限，请您与管理员联系！"));
        return new RedirectPage(this, String.format("TFrmSupInfo.supUploadFile?supCode=%s", supCode));
      }
      // The success text is stored first and overwritten by the exception message if the removal
      // throws.
      buff.setValue("msg", fileName + Lang.as("已删除！"));
      try {
        var myOss = new MyOss(this);
        myOss.deleteLink(fileId, supCode, item -> item.key1(TFrmSupInfo.class.getSimpleName()));
      } catch (Exception e) {
        buff.setValue("msg", e.getMessage());
      }
      return new RedirectPage(this, String.format("TFrmSupInfo.supUploadFile?supCode=%s", supCode));
    }
  }

  /**
   * Sends the checked suppliers to another corp through the remote asyncSupInfo service, then
   * returns to the list with the outcome message.
   */
  public IPage syncSupToCsm() throws Exception {
    try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebSup")) {
      // Codes come from the list's "checkBoxName" checkboxes submitted with form2.
      String[] items = getRequest().getParameterValues("checkBoxName");
      List<Object> list = new ArrayList<Object>();
      if (items != null && items.length > 0) {
        list.addAll(Arrays.asList(items));
      }

      //获取供应商对象
      var entity = EntityMany.open(this, SupInfoEntity.class, (Consumer<SqlWhere>) where -> {
        // The IN filter is added only when codes were checked; with none, the query has no code
        // condition.
        if (!list.isEmpty()) {
          where.in("Code_", list);
        }
      });

      // The dataset is made writable so the head can carry net_corp_no_, the sending corp.
      var dataSet = entity.dataSet().setReadonly(false);
      //设置当前账套
      dataSet.head().setValue("net_corp_no_", this.getCorpNo());
      // The target corp chosen in the list's dialog builds the remote token for the call.
      String asyncCorpNo = getRequest().getParameter("asyncCorpNo");
      var svr = CsmServices.SvrCsmSupInfo.asyncSupInfo.callRemote(new RemoteToken(this, asyncCorpNo), dataSet);

      if (svr.isFail()) {
        buff.setValue("msg", svr.message());
        return new RedirectPage(this, "TFrmSupInfo");
      }

      buff.setValue("msg", Lang.as("操作成功！"));
      return new RedirectPage(this, "TFrmSupInfo");
    }
  }

  /**
   * Lists a supplier's option parameters with their current state and a set link for each.
   */
  public IPage ownerDetail() throws DataException {
    var jspPage = new UICustomPage(this);
    String objCode = getRequest().getParameter("objCode");

    var header = jspPage.getHeader();
    header.addLeftMenu("TFrmSupInfo.modify?code=" + objCode, Lang.as("供应商资料"));
    header.setPageTitle(Lang.as("供应商参数设置"));
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSupInfo.ownerDetail")) {
      // Searches the options for this object code with obj_option_ set to 1.
      var svr = FinanceServices.SvrObjOption.searchSupOption
          .callLocal(this, DataRow.of("obj_code_", objCode, "obj_option_", 1));
      if (svr.isFail()) {
        return jspPage.setMessage(svr.message());
      }

      var dataOut = svr.dataOut();
      var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
      var it = new ItField(grid).setAlign("center");
      var name = new StringField(grid, Lang.as("参数描述"), "name_", 30);
      var value = new StringField(grid, Lang.as("当前状态"), "value_", 10).setAlign("center");
      value.setShortName("");
      value.createText((row_, html_) -> {
        var valueStr = row_.getString("value_");
        var beanName = row_.getString("code_");
        // The bean name is code_ unchanged when its first two characters are already upper case;
        // otherwise the first letter is lower-cased. "SupOption" gives "supOption", while
        // "ABOption" stays the same.
        if (!beanName.substring(0, 2).toUpperCase().equals(beanName.substring(0, 2))) {
          beanName = row_.getString("code_").substring(0, 1).toLowerCase() + row_.getString("code_").substring(1);
        }
        // The matching IObjOption bean turns the stored value into its display text.
        IObjOption cusOption = (IObjOption) Application.getBean(this, beanName);
        html_.println(cusOption.getFieldName(valueStr));
      });
      var setting = new OperaField(grid);
      setting.setShortName("");
      setting.setValue(Lang.as("设置"));
      // The set link carries obj_code_ and code_, the names ownerModify reads.
      setting.createUrl((record_, url_) -> {
        url_.setSite("TFrmSupInfo.ownerModify");
        url_.putParam("obj_code_", objCode);
        url_.putParam("code_", record_.getString("code_"));
      });

      if (this.getClient().isPhone()) {
        // 序号、设置；参数描述、当前状态
        grid.addLine().addItem(it, setting);
        grid.addLine().addItem(name, value).setTable(true);
      }
    }

    return jspPage;
  }

    /**
     * key1 tag for typed supplier annexes. It equals the simple class name, the same key1 used for
     * plain attachments; the annex type in key2 tells them apart.
     */
    public static final String SUP_ANNEX = TFrmSupInfo.class.getSimpleName();

    /**
     * Edits one option parameter. The option bean adds its own fields to the form; a submit saves
     * through ownerModify and redirects back with a message stored in this page's buffer.
     */
    public IPage ownerModify() throws DataException {

        // UI 定义
        UICustomPage jspPage = new UICustomPage(this);

        // obj_code_ and code_ come through this page's own buffer key.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSupInfo.ownerModify")) {
            String objCode = jspPage.getValue(buff, "obj_code_");
            String code = jspPage.getValue(buff, "code_");

            // header
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmSupInfo.ownerDetail?objCode=" + objCode, Lang.as("供应商参数设置"));
            header.setPageTitle(Lang.as("设置"));

            // Searches by object code and option code; an empty result reports that the parameter
            // does not exist.
            ServiceSign svr = FinanceServices.SvrObjOption.searchSupOption.callLocal(this, DataRow.of(//
                    "obj_code_", objCode, //
                    "code_", code));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            if (svr.dataOut().eof()) {
                return jspPage.setMessage(String.format(Lang.as("参数 %s 不存在"), code));
            }
            DataRow current = svr.dataOut().current();

            // form 定义
            UIFormVertical form = jspPage.createForm();
            // The form is bound to the loaded option row, and the hidden obj_code_ and code_
            // fields post both keys back.
            form.setRecord(current);
            form.setId("form");
            form.setAction("TFrmSupInfo.ownerModify");
            form.setCssClass("ownerModify");

            // 取得option
            String beanName = code;
            // Same bean-name rule as ownerDetail: lower-case the first letter unless the first two
            // characters are upper case.
            if (!(beanName.substring(0, 2).toUpperCase().equals(beanName.substring(0, 2)))) {
                beanName = code.substring(0, 1).toLowerCase() + code.substring(1);
            }
            new StringField(form, Lang.as("对象代码"), "obj_code_").setHidden(true);
            new StringField(form, Lang.as("参数代码"), "code_").setHidden(true);
            IObjOption cusOption = (IObjOption) Application.getBean(this, beanName);

            // The bean decides which editing fields the form gets for this option.
            cusOption.setField(form);
            // footer
            jspPage.getFooter().addButton(Lang.as("保存"),
                    String.format("javascript:submitForm('%s','ownerModify')", form.getId()));

            // 保存数据
            String sumbit = form.readAll();
            // readAll returns the submit value, and a non-empty one saves the whole form row.
            if (!Utils.isEmpty(sumbit)) {
                ServiceSign modify = FinanceServices.SvrObjOption.ownerModify.callLocal(this, form.current());
                if (modify.isFail()) {
                    buff.setValue("msg", modify.message());
                } else {
                    buff.setValue("msg", Lang.as("修改成功"));
                }
                // The redirect carries objCode and code as parameters.
                return new RedirectPage(this,
                        new UIUrl().setSite("TFrmSupInfo.ownerModify").putParam("objCode", objCode)
                                .putParam("code", code).getHref());
            } else if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    // 上传附件
    public IPage uploadSupAnnex() throws FileUploadException, IOException, WorkingException, DataValidateException {
        // 获取上传的文件
        List<DiskFileItem> uploadFiles = MultipartFiles.get(this);
        // 先取第一项
        DiskFileItem fileItem = uploadFiles.get(0);
        // The first multipart item may be a plain form field. In that case the first non-empty
        // file item is used, or the original item when none exists.
        if (fileItem.isFormField()) {
            // 寻找第一个 存在数据的文件 若没有则返回原值
            fileItem = uploadFiles.stream().filter((item) -> !item.isFormField() && item.getSize() != 0).findFirst()
                    .orElse(fileItem);
        }
        // 获取文件的fileId
        String oldFileId = getRequest().getParameter("fileId");
        // 获取厂商代码
        String code = getRequest().getParameter("code");
        // Code, short name and type are all required; any missing one throws DataValidateException
        // before storage is touched.
        if (Utils.isEmpty(code)) {
            throw new DataValidateException(Lang.as("上传失败，厂商代码为空！"));
        }
        // 获取厂商名称
        String shortName = getRequest().getParameter("shortName");
        if (Utils.isEmpty(shortName)) {
            throw new DataValidateException(Lang.as("上传失败，厂商名称为空！"));
        }
        // 获取文件的附件类型
        String type = getRequest().getParameter("type");
        if (Utils.isEmpty(type)) {
            throw new DataValidateException(Lang.as("上传失败，附件类型为空！"));
        }

        // 上传附件
        MyOss myOss = new MyOss(this);
        // A replacement first removes the old link for this supplier and type, then uploads the
        // new file and links it under the same key1 and key2.
        if (Utils.isNotEmpty(oldFileId)) {
            myOss.deleteLink(oldFileId, code, item -> {
                item.key1(SUP_ANNEX);
                item.key2(type);
            });
        }
        String newFileId = myOss.upload(fileItem);
        myOss.appendLink(newFileId, code, item -> {
            item.key1(SUP_ANNEX);
            item.key2(type);
            item.data0(code);
        });

        // 是总部且启用业务中心模式需要共享更新下级分公司
        if (DitengCommon.isServiceCenter(this) && EnableBusiCenterMode.isOn(this)) {
            // In business-center mode at the service center, the change is repeated for every
            // group corp holding a supplier with the same short name. toMap keys them by CorpNo_
            // and throws IllegalStateException when two rows share one.
            DataSet dataOut = ScmServices.TAppSupInfo.searchGroupByShortName
                    .callLocal(this, DataRow.of("ShortName_", shortName)).dataOut();
            if (!dataOut.eof()) {
                // 取得厂商集团内的数据
                Map<String, String> collect = dataOut.records().stream()
                        .collect(Collectors.toMap(row -> row.getString("CorpNo_"), row -> row.getString("Code_")));

                // Each corp's supplier gets the same new file id, with the head office code in
                // data0; the file is uploaded only once.
                for (Map.Entry<String, String> entry : collect.entrySet()) {
                    String corpNo = entry.getKey();
                    String supCode = entry.getValue();
                    MyOss oss = new MyOss(corpNo, getUserCode());

                    // 删除原附件
                    if (Utils.isNotEmpty(oldFileId)) {
                        oss.deleteLink(oldFileId, supCode, item -> {
                            item.key1(SUP_ANNEX);
                            item.key2(type);
                        });
                    }

                    // 上传附件
                    oss.appendLink(newFileId, supCode, item -> {
                        item.key1(SUP_ANNEX);
                        item.key2(type);
                        item.data0(code);
                    });
                }
            }
        }

        // 响应前端 将文件url/fileId返回
        DataRow data = DataRow.of("path_", myOss.getUrl(newFileId, null).get(), "fileId_", newFileId);
        // The response body is the DataRow holding the file URL and id. The method returns null so
        // no page or redirect follows.
        getResponse().getWriter().print(data);

        // 不需要前端跳转了留空
        return null;
    }

    // 删除附件
    public IPage deleteSupAnnex()
            throws FileUploadException, IOException, WorkingException, DataValidateException {

        // Removes a typed annex link. Each missing parameter stores a TWebSup message and returns
        // to the edit page before anything is deleted.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebSup")) {
            // 获取fileId
            String fileId = getRequest().getParameter("fileId");
            if (Utils.isEmpty(fileId)) {
                buff.setValue("msg", Lang.as("删除失败，fileId不允许为空！"));
                return new RedirectPage(this, "TFrmSupInfo.modify");
            }

            // 获取厂商代码
            String code = getRequest().getParameter("code");
            if (Utils.isEmpty(code)) {
                buff.setValue("msg", Lang.as("删除失败，厂商代码不允许为空！"));
                return new RedirectPage(this, "TFrmSupInfo.modify");
            }
            // 获取厂商名称
            String shortName = getRequest().getParameter("shortName");
            if (Utils.isEmpty(shortName)) {
                buff.setValue("msg", Lang.as("删除失败，厂商名称不允许为空！"));
                return new RedirectPage(this, "TFrmSupInfo.modify");
            }
            // 获取文件的附件类型
            String type = getRequest().getParameter("type");
            if (Utils.isEmpty(type)) {
                buff.setValue("msg", Lang.as("删除失败，附件类型不允许为空！"));
                return new RedirectPage(this, "TFrmSupInfo.modify");
            }

            // The link is matched by file id, supplier code, the annex key1 tag and the type in
            // key2.
            MyOss myOss = new MyOss(this);
            // 删除当前附件
            myOss.deleteLink(fileId, code, item -> {
                item.key1(SUP_ANNEX);
                item.key2(type);
            });

            // 是总部且启用业务中心模式需要共享更新下级分公司
            if (DitengCommon.isServiceCenter(this) && EnableBusiCenterMode.isOn(this)) {
                // Same group fan-out as uploadSupAnnex: the matching link is removed from each
                // group corp's supplier with the same short name.
                DataSet dataOut = ScmServices.TAppSupInfo.searchGroupByShortName
                        .callLocal(this, DataRow.of("ShortName_", shortName)).dataOut();
                if (!dataOut.eof()) {
                    // 取得厂商集团内的数据
                    Map<String, String> collect = dataOut.records().stream()
                            .collect(Collectors.toMap(row -> row.getString("CorpNo_"), row -> row.getString("Code_")));

                    // 删除集团内下级附件
                    for (Map.Entry<String, String> entry : collect.entrySet()) {
                        String corpNo = entry.getKey();
                        String supCode = entry.getValue();
                        MyOss oss = new MyOss(corpNo, getUserCode());

                        // 删除原附件
                        oss.deleteLink(fileId, supCode, item -> {
                            item.key1(SUP_ANNEX);
                            item.key2(type);
                        });
                    }
                }
            }
        }

        // 前端指向这里 任然是跳转回供应商修改界面（即此窗口重新加载一次）
        return new RedirectPage(this, "TFrmSupInfo.modify");
    }

    /**
     * Dispatch by function id goes through the base class default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
