package com.sytenix.sup.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import com.sytenix.sup.services.TAppSupInfo;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.services.CompanyGroupInfo;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableBusiCenterMode;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIFilesList;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.UIPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.PApiServices;
import site.diteng.common.sign.PApiToken;
import site.diteng.common.sign.ScmServices;
import site.diteng.common.ui.SelectAddressField;

/**
 * Supplier maintenance form. Prototype scope gives every lookup a fresh instance, so per-request
 * page state is never shared.
 */
@Webform(module = "Scm", name = "供应商资料维护", group = MenuGroupEnum.日常操作)
@Permission("purchase.base.manage")
@Component
@Scope("prototype")
public class TFrmSupInfo extends CustomForm {

    @Autowired
    public CurrencyRate currencyRate;

    @Autowired
    private TAppSupInfo supInfo;

    public interface Plugin_TFrmSupInfo_execute extends Plugin {
        void execute_attachSearch(VuiForm form, IHandle handle);

        void execute_searchSubCorpNo(final IHandle handle, final DataSet dataOut, final DataRow dataRow) throws DataQueryException;

        void append_appendField(final IHandle handle, final UIFormVertical form);

        void modify_appendField(final IHandle handle, final UIFormVertical form, final String shortName);
    }

    public interface Plugin_TFrmSupInfo_modify extends Plugin {
        void modify_attachColumn(UIPage page, UIFormVertical form, String supCode, String shortName);

        void update_attach_files(final IHandle handle, final String supCode, final String shortName);
    }

    /**
     * Shows a supplier for editing and, when opera is posted, validates and saves it, then
     * redirects back to this page.
     */
    public IPage modify() throws DataException {
        UICustomPage page = new UICustomPage(this);
        UIHeader title = page.getHeader();
        title.addLeftMenu("TFrmSupInfo", Lang.as("供应商资料维护"));
        title.setPageTitle(Lang.as("修改供应商资料"));

        // The supplier code is read through the per-user buffer named "TWebSup". The same buffer
        // carries the post-save message across the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebSup")) {
            String supCode = page.getValue(buff, "code");
            page.addScriptFile("js/base/TFrmSupInfo_Modify-1.js");

            // Loads the supplier by code. On a failed call or an empty result, only the header and
            // the message are shown and nothing else is built.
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
            String shortName = dataOut.getString("ShortName_");

            UIToolbar toolbar = page.getToolBar(this);
            UISheetHelp sheetHelp = new UISheetHelp(toolbar);
            sheetHelp.addLine(Lang.as("供应商代码：") + dataOut.getString("Code_"));
            sheetHelp.addLine(Lang.as("帐套编号：") + dataOut.getString("VineCorp_"));
            sheetHelp.addLine(Lang.as("帐套编号由系统默认生成，不能修改！"));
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
            sheetUrl.addUrl().setSite("TFrmPaidAP.append").setName(Lang.as("快速付款")).putParam("code", supCode);
            sheetUrl.addUrl().setSite("TFrmSupInfo.supUploadFile").setName(Lang.as("夹带附档")).putParam("supCode", supCode);
            // Under business-centre mode a child company only views suppliers. This flag hides the
            // parameter-settings link and, together with the update permission, the footer save,
            // enable and disable buttons.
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

            // Runs when the page is rendered. It tells the page script whether the user may edit
            // and whether the supplier is disabled.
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

            // Called before any built-in field is added, so fields added by a plugin are created
            // ahead of the supplier type.
            PluginFactory.getPlugin(this, Plugin_TFrmSupInfo_execute.class).ifPresent(item -> item.modify_appendField(this, form, shortName));

            OptionField fdSupType = new OptionField(form, Lang.as("供应商类别"), "SupType_");
            // A supplier linked to an account set keeps its current type. The option list is
            // reduced to that single value and made read-only.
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
            // The pattern allows digits only, e.g. "30"; a sign or decimal point is rejected.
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
            // Accepts an optional sign, digits and an optional fraction, e.g. "-1.5" or "13". ".5"
            // does not match.
            fdTaxRate.setPattern("[-+]?\\d+(?:\\.\\d+)?").setPlaceholder(Lang.as("请输入正确的数字"));
            form.current().setValue(fdTaxRate.getField(), dataOut.getDouble("TaxRate_"));

            CompanyGroupInfo group = new CompanyGroupInfo(this);
            if (!group.isGroupCorp()) {
                // Group companies do not get the opening payable field.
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
            // The effective price is price times rate, e.g. 100 x 0.8 = 80. A rate of 1 means no
            // discount.
            fdDiscount.setMark(new UIText().setText(Lang.as(
                    "此栏位为折扣，默认折扣率为1，如与该供应商的交易，进货都打8折，那么“折扣率”则填写0.8（进货价*折扣率=实际进价）， 若无折扣，则为1，不得填写0。修改此栏位后，将影响后续新开的采购单、进货单取价，请您务必小心！")));
            form.current().setValue(fdDiscount.getField(), dataOut.getDouble("Discount_"));

            StringField fdRemark = new StringField(form, Lang.as("备注"), "Remark_");
            form.current().setValue(fdRemark.getField(), dataOut.getString("Remark_"));

            StringField fdSupAccountBank = new StringField(form, Lang.as("银行名称"), "SupAccountBank_");
            fdSupAccountBank.setReadonly(true);
            form.current().setValue(fdSupAccountBank.getField(), dataOut.getString("SupAccountBank_"));

            StringField fdSupAccountNo = new StringField(form, Lang.as("银行帐号"), "SupAccountNo_");
            fdSupAccountNo.setReadonly(true);
            form.current().setValue(fdSupAccountNo.getField(), dataOut.getString("SupAccountNo_"));

            StringField fdPurCheckCode = new StringField(form, Lang.as("采购查看码"), "PurCheckCode_");
            // Rendered as a password input so the check code is masked on screen.
            fdPurCheckCode.setHtmType("password");
            form.current().setValue(fdPurCheckCode.getField(), dataOut.getString("PurCheckCode_"));
            TextAreaField fdReportRemark = null;
            if (CorpConfig.enableSupReportRemark(this)) {
                fdReportRemark = new TextAreaField(form, Lang.as("备注申明"), "ReportRemark_");
                fdReportRemark.setRows(5);
                form.current().setValue(fdReportRemark.getField(), dataOut.getString("ReportRemark_"));
            }

            BooleanField fdDepute = new BooleanField(form, Lang.as("委外供应商（外发）"), "Depute_");
            fdDepute.setMark(new UIText().setText(Lang.as("若为委外供应商，请勾选此选项！")));
            form.current().setValue(fdDepute.getField(), dataOut.getBoolean("Depute_"));

            // Hidden field that posts the supplier code back with the form.
            StringField fdcode = new StringField(form, "", "code");
            fdcode.setHidden(true);
            form.current().setValue(fdcode.getField(), supCode);

            StringField fdCWCode = null;
            // The outsourcing warehouse field exists only when the stored record is already
            // outsourced. Ticking the box on this page does not add it until the next load.
            if (dataOut.getBoolean("Depute_")) {
                fdCWCode = new StringField(form, Lang.as("委外仓别"), "CWCode_");
                fdCWCode.setDialog(DialogConfig.showPartStockDialog(), "5").setValue(dataOut.getString("CWCode_"))
                        .setReadonly(true);
                fdCWCode.setPlaceholder(Lang.as("请点击选择仓别"));
            }

            // Hidden field carrying the disabled flag with the form.
            StringField fdforbid = new StringField(form, "", "forbid");
            fdforbid.setHidden(true);
            form.current().setValue(fdforbid.getField(), dataOut.getBoolean("Disable_"));

            // 联系地址
            new SelectAddressField(form, Lang.as("联系地址"), "depart", "detail", "lonlat").setDialog("showQuickSite2Dialog",
                    "detail", "", "lonlat", null, "true", "").setShowStar(true);
            // Rebuilds the area path joined with backslashes. This is the same separator that the
            // save branch splits on, so the levels round-trip into Area1_ to Area4_.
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

            // Area5_ holds the detail part of a segmented address. Older records without it fall
            // back to the whole Address_.
            if (dataOut.current().hasValue("Area5_")) {
                form.current().setValue("detail", dataOut.getString("Area5_"));
            } else {
                form.current().setValue("detail", dataOut.getString("Address_"));
            }

            // Coordinates are shown as "lon,lat", the same format the save branch splits on the
            // comma.
            if (dataOut.current().hasValue("Longitude_")) {
                String lonlat = String.format("%s,%s", dataOut.getString("Longitude_"), dataOut.getString("Latitude_"));
                form.current().setValue("lonlat", lonlat);
            }

            // Loads the request values into the form, on top of the stored values set above. The
            // validation, the Depute_ check and the headIn values below read what the form holds
            // after this.
            form.readAll();

            MyOss myOss = new MyOss(this);

            DataSet partFile = myOss.getFileLinkList(supCode, true);
            // Read from the form after readAll, so on a submit the posted checkbox decides whether
            // the process section is shown.
            boolean depute = form.current().getBoolean("Depute_");
            if (depute) {
                sheetUrl.addUrl().setName("增加委外制程").setSite("TFrmSupInfo.appendProc").putParam("supCode", supCode);
                DataSet dataSet = supInfo.searchProc(this, DataRow.of("sup_code_", supCode));

                // A failed process query only sets the message; the grid is still built from
                // whatever dataset came back.
                if (dataSet.isFail()) {
                    page.setMessage(dataSet.message());
                }

                UIComponent parent = null;
                // With attachments present, the process grid is wrapped in its own group box;
                // otherwise it goes straight into the content area.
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

                new OperaField(grid).createUrl((row, url) -> {
                    url.setSite("TFrmSupInfo.modifyProc");
                    url.putParam("supCode", row.getString("sup_code_"));
                    url.putParam("procCode", row.getString("proc_code_"));
                });
            }

            UIFilesList filesList = new UIFilesList(page.getContent(), "TFrmSupInfo.uploadFile",
                    new UrlRecord().setSite("TFrmSupInfo.supUploadFile").putParam("supCode", supCode).getUrl());
            filesList.setFormId("TFrmSupInfo");
            filesList.addHidden("supCode", supCode);
            filesList.setDataSet(partFile);
            filesList.getDonwloadUrl().setSite("TFrmSupInfo.downloadFile").putParam("supCode", supCode);

            UIFooter footer = page.getFooter();
            if (SecurityPolice.check(this, "purchase.base.manage", "update") && enableButton) {
                // A disabled supplier offers only "enable". An active one offers save and disable.
                // The argument to enableSup is the target state (1 enable, 0 disable).
                if (dataOut.getBoolean("Disable_")) {
                    footer.addButton(Lang.as("启用"), "javascript:enableSup(1);");
                } else {
                    footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));
                    footer.addButton(Lang.as("停用"), "javascript:enableSup(0);");
                }
            }

            // The plugin list is fetched once. It is used both to decorate the page here and,
            // after a successful save, to run update_attach_files.
            List<Plugin_TFrmSupInfo_modify> pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmSupInfo_modify.class);
            for (Plugin_TFrmSupInfo_modify plugins : pluginsList) {
                plugins.modify_attachColumn(page, form, supCode, shortName);
            }

            // With no opera parameter this is a plain view. A one-shot message left by a previous
            // save is shown and then cleared so it does not appear again. Any other value runs
            // validation and saves.
            String submit = this.getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                String msg = page.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
            } else {
                DataRow dataRow = form.current();
                if ("".equals(fdShortName.getString())) {
                    page.setMessage(Lang.as("供应商简称不能为空！"));
                    return page;
                }

                // This customer additionally requires contact, mobile and address. The checks run
                // in order, and the first failure stops the save.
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

                // Limits apply to the trimmed text: 30 characters for the short name and 80 for
                // the full name. The trimmed value is what gets saved.
                if (fdShortName.getString().trim().length() > 30) {
                    page.setMessage(Lang.as("【供应商简称】输入过长,请减少输入,最多允许输入30个字符"));
                    return page;
                }

                if (fdName.getString().trim().length() > 80) {
                    page.setMessage(Lang.as("【供应商全称】输入过长,请减少输入,最多允许输入80个字符"));
                    return page;
                }

                // The area path loses its backslash separators and the detail text is appended
                // directly. For example, depart "A\B\C" with detail "X" gives "ABCX".
                String address = String.format("%s%s", dataRow.getString("depart").replaceAll("\\\\", ""),
                        dataRow.getString("detail"));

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
                // These keys come from whatever the form holds; no field created in this method
                // supplies them.
                headIn.setValue("subCorpNos", form.current().getString("subCorpNos"));
                headIn.setValue("subCorpNoReadonly", form.current().getString("sub_corp_no_readonly_"));

                // Geocoding runs only when there is an address and the user picked no coordinates.
                // A chosen lonlat always takes precedence and is applied just below.
                if (!Utils.isEmpty(address) && !dataRow.hasValue("lonlat")) {
                    // 自动获取经纬度
                    ServiceSign SvrGeocode = PApiServices.SvrGeocode.execute.callRemote(new PApiToken(this), DataRow.of("address_", address));
                    if (!SvrGeocode.isFail() && !SvrGeocode.dataOut().eof()) {
                        String position = SvrGeocode.dataOut().getString("location_");
                        if (!Utils.isEmpty(position)) {
                            // The location is expected as "longitude,latitude". If there is no
                            // comma, only Longitude_ is set and Latitude_ is left out of the
                            // update.
                            String[] positionArr = position.split(",");
                            headIn.setValue("Longitude_", positionArr[0]);
                            if (positionArr.length > 1) {
                                headIn.setValue("Latitude_", positionArr[1]);
                            }
                        }
                    }
                }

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
                // The account set code is always taken from the stored record; the page offers no
                // way to change it.
                headIn.setValue("VineCorp_", dataOut.getString("VineCorp_"));
                headIn.setValue("Currency_", dataOut.getString("Currency_"));
                headIn.setValue("PayType_", fdPayType.getInt());
                // Both flags are always sent as false from this page.
                headIn.setValue("GetLastUP_", false);
                headIn.setValue("Depute_", fdDepute.getBoolean());
                // Taken from the raw request parameter. For group companies the field is not
                // rendered, so the value is whatever the request carries, normally null.
                headIn.setValue("InitAmount_", getRequest().getParameter("InitAmount_"));
                headIn.setValue("AllowCreatePart_", false);
                // This tests the stored Depute_ flag, not the submitted one, because fdCWCode is
                // only created when the stored flag was true. Testing the form value would
                // dereference a null field once a user ticks Depute_ on a supplier that was not
                // outsourced before.
                if (dataOut.getBoolean("Depute_")) {
                    headIn.setValue("CWCode_", fdCWCode.getString("CWCode_"));
                }
                // Replaces the Currency_ set from the stored record above. The chosen currency is
                // used when the currency menu is ordered; otherwise the default currency is used.
                if (fdCurrency != null) {
                    headIn.setValue("Currency_", fdCurrency.getString());
                } else {
                    headIn.setValue("Currency_", currencyRate.getDefaultCurrency(this));
                }
                headIn.setValue("TaxRate_", fdTaxRate.getDouble());

                if (fdReportRemark != null) {
                    headIn.setValue("ReportRemark_", fdReportRemark.getString());
                }

                // The bank fields are read-only on this page, so they normally send back the
                // stored values.
                headIn.setValue("SupAccountBank_", fdSupAccountBank.getString());
                headIn.setValue("SupAccountNo_", fdSupAccountNo.getString());
                headIn.setValue("PurCheckCode_", fdPurCheckCode.getString());
                headIn.setValue("ApDay_", fdApDay.getString());
                headIn.setValue("PayDays_", fdPayDays.getString());
                headIn.setValue("RegCode_", form.current().getString("RegCode_"));
                // 联系地址分段
                String[] depart = dataRow.getString("depart").split("\\\\");
                // Deliberate fall-through: each case also fills every shallower level. For "A\B\C"
                // the length is 3, so Area3_=C, Area2_=B and Area1_=A. A path with more than four
                // segments hits default and sets no Area field. An empty depart splits to one
                // empty segment, so Area1_ is set to "".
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
                        // Runs only after Modify succeeded. A failed save returns before any
                        // plugin is told to update.
                        plugins.update_attach_files(this, supCode, shortName);
                    }
                }

                // The message is stored in the user buffer before redirecting, so the following
                // GET of this page can display it once.
                buff.setValue("msg", String.format(Lang.as("供应商代码为%s的相关信息保存成功！"), supCode));
                return new RedirectPage(this, "TFrmSupInfo.modify");

            }
        }
        return page;
    }

}
