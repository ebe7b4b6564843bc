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
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIText;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.CompanyGroupInfo;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.PApiServices;
import site.diteng.common.sign.PApiToken;
import site.diteng.common.sign.ScmServices;
import site.diteng.common.ui.SelectAddressField;

@Webform(module = "Scm", name = "供应商资料维护", group = MenuGroupEnum.日常操作)
@Permission("purchase.base.manage")
@Component
@Scope("prototype")
public class TFrmSupInfo extends CustomForm {

    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Extension points for this form. Only append_appendField is called here.
     */
    public interface Plugin_TFrmSupInfo_execute extends Plugin {

        void execute_attachSearch(VuiForm form, IHandle handle);

        void execute_searchSubCorpNo(IHandle handle, DataSet data, DataRow head) throws DataQueryException;

        void append_appendField(IHandle handle, UIFormVertical form);

        void modify_appendField(IHandle handle, UIFormVertical form, String supCode);
    }

    public IPage updateFinal() {
        // Keyed by user and "TWebSup", so the message set here survives the redirect to the list
        // page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebSup")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            String fnl = getRequest().getParameter("opera");
            // With nothing checked, no service call is made. The message is kept in the per-user
            // buffer so the list page can show it after the redirect.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选需要修改的数据！"));
                return new RedirectPage(this, "TFrmSupInfo");
            }

            DataSet dataIn = new DataSet();
            // Only opera exactly "1" means make effective. Any other value, including a missing
            // one, means revoke.
            dataIn.head().setValue("Final_", "1".equals(fnl));
            // One row per checked code. Repeated codes are passed on as separate rows.
            for (String item : items) {
                dataIn.append();
                dataIn.setValue("SupCode_", item);
            }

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
     * The column setup page for the list grid, posting back to this same action.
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
     * Export is queued under the same "TWebSup" buffer key as the list page.
     */
    public IPage export() throws WorkingException {
        ExportExcelQueue exportExcelQueue = new ExportExcelQueue(this);
        return exportExcelQueue.export("TFrmSupInfo", "TWebSup", "TFrmSupInfo.export");
    }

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
            String ownerPage = jspPage.getValue(buff, "ownerPage");
            // Insert permission is checked before any field is built or any request value is read.
            if (!SecurityPolice.check(this, "purchase.base.manage", "insert")) {
                buff.setValue("msg", Lang.as("您没有增加权限，请您与管理员联系！"));
                return new RedirectPage(this, "TFrmSupInfo");
            }

            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmSupInfo.append");
            form.setId("append");

            // Plugin fields are added to the form before the built-in ones.
            PluginFactory.getPlugin(this, Plugin_TFrmSupInfo_execute.class).ifPresent(item -> {
                item.append_appendField(this, form);
            });
            OptionField fdSupType = new OptionField(form, Lang.as("供应商类别"), "SupType_");
            fdSupType.copyValues(SupInfoEntity.SupType.values());

            // For this customer, contact, mobile and address are marked as required.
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
            // Eleven digits starting with 1.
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
            // Digits only, so there is no sign or decimal point, and "0" is accepted.
            fdPayDays.setPattern("^\\d+$").setPlaceholder(Lang.as("请输入正整数"));

            new StringField(form, Lang.as("付款日"), "ApDay_").setPattern("^\\d+$")
                    .setPlaceholder(Lang.as("请输入正整数"));

            DoubleField fdTaxRate = new DoubleField(form, Lang.as("税率"), "TaxRate_");
            // Accepts an optional sign and decimal part, for example "13", "+13" or "-0.5".
            fdTaxRate.setPattern("[-+]?\\d+(?:\\.\\d+)?").setPlaceholder(Lang.as("请输入正确的数字"));

            CompanyGroupInfo group = new CompanyGroupInfo(this);
            // The opening payable is only offered outside a company group.
            if (!group.isGroupCorp()) {
                StringField fdInitAmount = new StringField(form, Lang.as("期初应付账款"), "InitAmount_");
                fdInitAmount.setPattern("[-+]?\\d+(?:\\.\\d+)?").setPlaceholder(Lang.as("请输入正确的数字"));
                fdInitAmount.setMark(new UIText().setText(Lang.as(
                        "新增该供应商资料，若还有该供应商的应付账款，请在此填写。若为本公司在供应商有预存款则以负数填写，若为欠款，则以正数的填写。填写完成后， 需要到【基本资料】模组下的【财务期初录入】程式进行生效。生效后，即在【采购对账单】显示为该供应商的“应付账款”。") ));
            }

            OptionField fdCurrency = null;
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                fdCurrency = new OptionField(form, Lang.as("币别"), "Currency_");
                // The currency list is loaded, and its returned default is preselected.
                form.current().setValue(fdCurrency.getField(), currencyRate.loadTo(this, fdCurrency));
            }

            StringField fdDiscount = new StringField(form, Lang.as("折扣率"), "Discount_");
            // A rate of 1 means no discount. For example, at 0.8 a price of 100 is bought at 80.
            form.current().setValue(fdDiscount.getField(), "1");
            fdDiscount.setMark(new UIText().setText(
                    Lang.as("此栏位为折扣，默认折扣率为1，如与该供应商的交易，进货都打8折，那么“折扣率”则填写0.8（进货价*折扣率=实际进价）， 若无折扣，则为1，不得填写0。修改此栏位后，将影响后续新开的采购单、进货单取价，请您务必小心！") ));

            StringField fdRemark = new StringField(form, Lang.as("备注"), "Remark_");

            BooleanField fdDepute = new BooleanField(form, Lang.as("委外供应商（外发）"), "Depute_");
            fdDepute.setMark(new UIText().setText(Lang.as("若为委外供应商，请勾选此选项！")));

            AbstractField fdAddress = new SelectAddressField(form, Lang.as("联系地址"),
                    "depart", "detail", "lonlat")
                    .setDialog("showQuickSite2Dialog", "detail", "",
                            "lonlat", null, "true", "");
            if (isJiangShan) {
                fdAddress.setShowStar(true);
            }

            form.readAll();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));

            // With no opera parameter this is the first display, so the empty form is returned and
            // nothing is saved.
            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            DataRow dataRow = form.current();
            // Address_ is the region path with its backslash separators removed, followed by the
            // street detail. For example, depart "A\B\C" and detail "D" give "ABCD".
            String address = String.format("%s%s", dataRow.getString("depart")
                    .replaceAll("\\\\", ""), dataRow.getString("detail"));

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
            // InitAmount_ is read from the raw request because the field exists only for non-group
            // companies. When it is not shown, the value is null.
            head.setValue("InitAmount_", getRequest().getParameter("InitAmount_"));
            head.setValue("ApDay_", getRequest().getParameter("ApDay_"));
            head.setValue("Discount_", fdDiscount.getDouble());
            head.setValue("subCorpNos", form.current().getString("subCorpNos"));

            // each case falls through so that all higher-level areas are filled as well
            String[] depart = dataRow.getString("depart").split("\\\\");
            // An empty depart still splits into one empty segment, so Area1_ is set to an empty
            // string. More than four segments matches no case, and no Area field is set.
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

            if (dataRow.hasValue("detail")) {
                head.setValue("Area5_", dataRow.getString("detail"));
            }

            if (fdShortName.getString().trim().length() > 30) {
                jspPage.setMessage(Lang.as("【供应商简称】输入过长,请减少输入,最多允许输入30个字符"));
            }

            if (fdName.getString().trim().length() > 80) {
                jspPage.setMessage(Lang.as("【供应商全称】输入过长,请减少输入,最多允许输入80个字符"));
            }

            // Without the currency menu, the company default currency is used.
            if (fdCurrency != null) {
                head.setValue("Currency_", fdCurrency.getString());
            } else {
                head.setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }

            if (fdTaxRate != null) {
                head.setValue("TaxRate_", fdTaxRate.getDouble());
            }

            head.setValue("Depute_", fdDepute.getBoolean());
            // New suppliers never start with last-price lookup enabled.
            head.setValue("GetLastUP_", false);
            head.setValue("ObjType_", jspPage.getValue(buff, "objType"));
            head.setValue("RegCode_", form.current().getString("RegCode_"));

            // An empty short name returns the form before any geocoding call or save.
            if ("".equals(fdShortName.getString())) {
                jspPage.setMessage(Lang.as("供应商简称不可以为空，请重新输入！"));
                return jspPage;
            } else if (!Utils.isEmpty(address) && !dataRow.hasValue("lonlat")) {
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

            // A point picked in the address dialog always wins over the geocoded one, because it
            // is applied last.
            if (dataRow.hasValue("lonlat")) {
                String[] positionArr = dataRow.getString("lonlat").split(",");
                head.setValue("Longitude_", positionArr[0]);
                head.setValue("Latitude_", positionArr[1]);
            }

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
}
