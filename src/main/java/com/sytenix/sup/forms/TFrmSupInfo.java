package com.sytenix.sup.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.MultipartFiles;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.UrlMenu;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import com.sytenix.sup.services.TAppSupInfo;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.CompanyGroupInfo;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.options.corp.EnableBusiCenterMode;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.LinkBothField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.VuiAppendEnvironment;
import site.diteng.common.my.forms.ui.VuiModifyEnvironment;
import site.diteng.common.my.forms.ui.VuiSearchEnvironment;
import site.diteng.common.my.forms.ui.VuiXlsEnvironment;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.ScmServices;

@Webform(module = "Scm", name = "供应商资料维护", group = MenuGroupEnum.日常操作)
@Permission("purchase.base.manage")
@Component
@Scope("prototype")
public class TFrmSupInfo extends CustomForm {

    /**
     * Extension hooks loaded through PluginFactory: one adds search fields, one adjusts the
     * downloaded rows, and two add fields to the append and modify forms.
     */
    public interface Plugin_TFrmSupInfo_execute extends Plugin {
        void execute_attachSearch(VuiForm search, IHandle handle);

        void execute_searchSubCorpNo(IHandle handle, DataSet dataOut, DataRow dataIn) throws DataQueryException;

        void append_appendField(IHandle handle, UIFormVertical form);

        void modify_appendField(IHandle handle, UIFormVertical form, String code);
    }

    private static final Logger log = LoggerFactory.getLogger(TFrmSupInfo.class);

    /**
     * Root supplier category code. Downloaded rows whose Code_ starts with it are shown as
     * category links, not as suppliers.
     */
    public static final String ObjSupType = "1002";
    /**
     * Row cap sent to the download service as MaxRecord_.
     */
    public static final int maxRecord = 5000;
    private static final MultipartFiles.MultipartFileEnum 附件 = MultipartFiles.MultipartFileEnum.file1;
    public static final String SUP_ANNEX = TFrmSupInfo.class.getSimpleName();

    @Autowired
    private OurInfoList ourInfoList;
    @Autowired
    public CurrencyRate currencyRate;
    @Autowired
    private ImageConfig imageConfig;
    @Autowired
    private TAppSupInfo supInfo;

    public IPage test() {
        return new VuiSearchEnvironment(this).getPage();
    }


    public IPage test_append() {
        return new VuiAppendEnvironment(this).getPage();
    }

    public IPage test_modify() {
        return new VuiModifyEnvironment(this).getPage();
    }

    public IPage xls() {
        return new VuiXlsEnvironment(this).getPage();
    }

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
        // In business-center mode a child corp gets no add, check-all, import, make-effective or
        // revoke controls.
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
        if (enableButton) {
            // Adding also needs the corp to be permitted by OurInfoList, even when the other
            // buttons are allowed.
            if (ourInfoList.isPermit(getCorpNo())) {
                footer.addButton(Lang.as("增加"), String.format("TFrmSupInfo.append?ownerPage=%s", uri));
            }
            footer.setCheckAllTargetId("checkBoxName");
        }

        // Per-user buffer under "TWebSup". It keeps objType and a pending msg between requests and
        // is closed when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TWebSup"})) {
            jspPage.addScriptFile("js/base/supplier/TFrmSupInfo.js");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            {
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
                    // Phones hide the filters by default and use their own template. PC lets the
                    // user choose which filters to show.
                    if (isPhone()) {
                        display = ViewDisplay.默认隐藏.ordinal();
                        search.templateId(this.getClass().getSimpleName() + "_execute_search");
                    } else {
                        display = ViewDisplay.选择显示.ordinal();
                        search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
                    }

                    search.addBlock(searchStyle.getDate(Lang.as("建档起始"), "AppDate_From").pattern("\\d{4}-\\d{2}-\\d{2}")).display(display);
                    search.addBlock(searchStyle.getDate(Lang.as("建档截止"), "AppDate_To").pattern("\\d{4}-\\d{2}-\\d{2}")).display(display);
                    search.addBlock(searchStyle.getString(Lang.as("供应商状态"), "Disable_").toMap("false", Lang.as("使用中")).toMap("true", Lang.as("已停用"))).display(display);
                    search.addBlock(searchStyle.getString(Lang.as("生效状态"), "Final_").toMap("", Lang.as("所有状态")).toMap("false", Lang.as("未生效")).toMap("true", Lang.as("已生效"))).display(display);
                    search.addBlock(searchStyle.getDate(Lang.as("更新起始"), "UpdateDate_From").pattern("\\d{4}-\\d{2}-\\d{2}")).display(display);
                    search.addBlock(searchStyle.getDate(Lang.as("更新截止"), "UpdateDate_To").pattern("\\d{4}-\\d{2}-\\d{2}")).display(display);
                    // 供应商类别筛选
                    LinkedHashMap<String, String> supTypeEnumMap = new LinkedHashMap<>();
                    // Filter values are enum ordinals as strings, e.g. "0" for the first SupType,
                    // and the labels are translated enum names. Reordering SupType changes what a
                    // saved filter value selects.
                    for (SupInfoEntity.SupType supType : SupInfoEntity.SupType.values()) {
                        supTypeEnumMap.put("" + supType.ordinal(), supType.name());
                    }
                    Map<String, String> supTypeMap = Lang.get(SupInfoEntity.SupType.class, supTypeEnumMap);
                    search.addBlock(searchStyle.getString(Lang.as("供应商类别"), "SupType_").toMap("", Lang.as("所有类别")).toMap(supTypeMap)).display(display);
                }
                // Plugin fields are added before loadConfig and readAll so they load and read
                // values from the request like the built-in fields.
                pluginsList.forEach(plugin -> plugin.execute_attachSearch(search, this));
                search.loadConfig(this);
                search.readAll(getRequest(), "submit", "search");
            }

            // 只读取未停用(0)或已停用的供应商(1)
            int disable = Utils.strToIntDef(search.dataRow().getString("Disable_"), 0);

            // 类别代码
            String objType = jspPage.getValue(buff, "objType");
            // An empty category falls back to the root and is saved in the buffer, so later
            // requests start there.
            if ("".equals(objType)) {
                objType = ObjSupType;
                buff.setValue("objType", objType);
            } else {
                // 上级类别代码
                jspPage.put("parentCode", objType.substring(0, objType.length() - 4));
            }

            // 返回上级
            UrlMenu urlParent = null;
            // Root "1002" is exactly four characters, so no back link is shown at the top level.
            if (!"".equals(objType) && objType.length() > 4) {
                urlParent = new UrlMenu(null);
                urlParent.setName(Lang.as("返回上级"));
                urlParent.setUrl(String.format("TFrmSupInfo?objType=%s", objType.substring(0, objType.length() - 4)));
            }

            jspPage.put("disable", disable);
            jspPage.put("nextPage", "TFrmPaidAP.addSingle");

            DataRow dataIn = new DataRow();
            // MaxRecord_ and ObjType_ are set after the copy, so they override any same-named
            // search values.
            dataIn.copyValues(search.dataRow());
            dataIn.setValue("MaxRecord_", maxRecord);
            dataIn.setValue("ObjType_", objType);
            ServiceSign svr = ScmServices.TAppSupInfo.Download.callLocal(this, dataIn);
            // On failure the page returns early with only the message, without the grid, toolbar
            // links or the make-effective and revoke buttons.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Plugins may change dataOut before category rows are split off, so rows they add also
            // pass through that split.
            for (Plugin_TFrmSupInfo_execute item : pluginsList) {
                item.execute_searchSubCorpNo(this, dataOut, dataIn);
            }

            // 分类目录
            UIGroupBox levels = new UIGroupBox(jspPage.getContent());
            levels.setId("category");
            // Category rows become links and are deleted from dataOut, so only supplier rows reach
            // the grid or chunk below.
            while (dataOut.fetch()) {
                if (dataOut.getString("Code_").startsWith(ObjSupType)) {
                    UrlMenu url = new UrlMenu(levels);
                    url.setName(dataOut.getString("ShortName_"));
                    url.setUrl(String.format("TFrmSupInfo?objType=%s", dataOut.getString("Code_")));
                    url.setCssStyle("padding-right:1.5em;");
                    dataOut.delete();
                }
            }
            if (urlParent != null) {
                levels.addComponent(urlParent);
            }

            // The fetch loop leaves the cursor at the end, so rewind before testing for remaining
            // supplier rows.
            dataOut.first();
            if (!dataOut.eof()) {
                UIForm form = new UIForm(jspPage.getContent());
                form.setId("form2");
                form.addHidden("PCode", "1002");
                form.addHidden("categoryTag", "sup");
                // Phones get stacked chunk blocks and PC gets a grid. Both render from the same
                // dataOut.
                if (this.getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(form);
                    chunk.dataSet(dataOut);

                    SsrBlockStyleDefault style = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();
                    {
                        VuiBlock310101 codeBlock = new VuiBlock310101(chunk);
                        // These suppliers are evaluated per row while rendering, so they read
                        // whichever dataOut row is current at that point.
                        codeBlock.slot0(style.getCheckboxIt("checkBoxName", () -> dataOut.getString("Code_")));
                        codeBlock.slot1(chunkStyle.getLinkBothField(dataOut, "", "ShortName_").url(() -> {
                            UrlRecord rowUrl = new UrlRecord();
                            rowUrl.setSite("SupInfo");
                            rowUrl.putParam("code", dataOut.getString("Code_"));
                            return rowUrl.getUrl();
                        }));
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
                        // PRAmount is printed as a raw double string, without the grid's number
                        // formatting.
                        amountBlock.slot0(chunkStyle.getCustomString(Lang.as("应付账款"), "PRAmount", () -> "" + dataOut.getDouble("PRAmount")));
                        amountBlock.slot1(chunkStyle.getCustomString(Lang.as("状态"), "Disable_", () -> dataOut.getBoolean("Disable_") ? Lang.as("已停用") : Lang.as("使用中")));
                        amountBlock.ratio(1, 2);
                    }

                    {
                        VuiBlock1101 categoryBlock = new VuiBlock1101(chunk);
                        categoryBlock.slot0(style.getString(Lang.as("所属分类"), "ObjName_"));
                    }
                } else {
                    DataGrid grid = jspPage.createGrid(form, dataOut);
                    grid.setDataSet(dataOut);
                    {
                        // 复选框列
                        AbstractField select = null;
                        // The checkbox column is built only when disable is 0. Its id and name
                        // match the checkAllTargetId set on the footer.
                        if (disable == 0) {
                            select = new StringField(grid, Lang.as("选择"), "checkbox", 2);
                            select.setAlign("center");
                            select.setShortName("");
                            select.createText((record, html) -> html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>", record.getString("Code_")));
                        }
                        new ItField(grid);

                        // 供应商代码
                        StringField codeCol = new StringField(grid, Lang.as("供应商代码"), "Code_", 4);

                        // 供应商简称
                        LinkBothField shortNameCol = new LinkBothField(grid, Lang.as("供应商简称"), "ShortName_", "VineCorp_");
                        shortNameCol.setShortName("");
                        shortNameCol.createUrl((record, rowUrl) -> {
                            rowUrl.setSite("SupInfo");
                            rowUrl.putParam("code", record.getString("Code_"));
                        });

                        new StringField(grid, Lang.as("联系人"), "Contact_", 6);
                        new StringField(grid, Lang.as("电话号码"), "Tel1_", 6);
                        new StringField(grid, Lang.as("手机号码"), "Mobile_", 6);

                        new DoubleField(grid, Lang.as("应付账款"), "PRAmount", 4);
                        BooleanField disableCol = new BooleanField(grid, Lang.as("状态"), "Disable_", 4);
                        disableCol.setBooleanText(Lang.as("已停用"), Lang.as("使用中"));

                        // 生效状态
                        BooleanField finalCol = new BooleanField(grid, Lang.as("生效状态"), "Final_", 4);
                        finalCol.setBooleanText(Lang.as("已生效"), Lang.as("未生效"));

                        // 所属分类
                        StringField objNameCol = new StringField(grid, Lang.as("所属分类"), "ObjName_", 8);

                        // 内容链接
                        OperaField opera = new OperaField(grid);
                        opera.setShortName("").setValue(Lang.as("内容"));
                        opera.createUrl((record, rowUrl) -> {
                            rowUrl.setSite("TFrmSupInfo.modify");
                            rowUrl.putParam("code", record.getString("Code_"));
                        });

                        // Only the code and category columns are passed as items to
                        // GridColumnsManager.loadFromMongo, along with whether the grid has rows.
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
            // Runs client-side updateObjType() from the loaded scripts, not a server action.
            sheetUrl.addUrl().setName(Lang.as("分类授权管控")).setSite("javascript:updateObjType()");
            sheetUrl.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmSupInfo.setCustomGrid");
            // The map view is listed only for super users.
            if (isSuperUser()) {
                sheetUrl.addUrl().setName(Lang.as("供应商地图分布")).setSite("TFrmSupInfo.hotmap");
            }
            sheetUrl.addUrl().setName(Lang.as("生成对象代码")).setSite("javascript:appendAll('FrmAccountingObj.appendAll', '2')");

            // 通过云仓校验时才显示此功能
            if (site.diteng.common.admin.utils.DitengCommon.checkCsmVerify(this)) {
                sheetUrl.addUrl().setName(Lang.as("同步供应商至云仓")).setSite("javascript:showCsmCorpNoDialog('',(row)=>submitFinish('TFrmSupInfo.syncSupToCsm','form2',row));");
            }

            // Import and export links need output rights on purchase.base.manage. Import also
            // needs enableButton.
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
                // Export passes this query's service id and export key, so the exported sheet
                // matches the rows shown.
                exportUrl.putParam("service", svr.id());
                exportUrl.putParam("exportKey", svr.getExportKey());

            }

            // Make-effective and revoke are offered only when the search is not for disabled
            // suppliers. Both post form2 to updateFinal with "1" or "0".
            if (!search.dataRow().getBoolean("Disable_")) {
                if (enableButton) {
                    footer.addButton(Lang.as("生效"), "javascript:submitForm('form2','1','TFrmSupInfo.updateFinal')");
                    footer.addButton(Lang.as("撤销"), "javascript:submitForm('form2','0','TFrmSupInfo.updateFinal')");
                }
            }

            // msg is a one-shot notice left in the buffer by another action. It is cleared after
            // being shown so it appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

}
