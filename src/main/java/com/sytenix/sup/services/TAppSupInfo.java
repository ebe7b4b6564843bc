/*
 * Keeps supplier master data in the supinfo table for the current corp: it lists, creates,
 * modifies, enables, disables and finalizes supplier rows, and links them to other corps through
 * VineCorp_. Append and Modify first check the input, then post a SupInfoEntity, then update the
 * related records: bank account, accounting object, opening AP balance, enterprise address book,
 * the SyncERP upload and plugin hooks. AppendByCusApply, AppendSupInfoByCusVineCorp, validateSup
 * and cusAppendSup each build a supplier from another corp's OurInfo profile when no row already
 * carries that corp in VineCorp_. createCorpNo works the other way: it registers a new corp for an
 * existing supplier through CSP services, writes the new corp number back and creates a link card.
 * The plugin interfaces at the end let extensions add filters, veto an insert or react after a
 * save.
 */
package com.sytenix.sup.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IStatus;
import cn.cerc.mis.core.ISystemTable;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;

import com.sytenix.sup.forms.SupinfoProcessEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.AccBaseFactory;
import site.diteng.common.accounting.entity.AccountingObjEntity;
import site.diteng.common.accounting.entity.Acctype2Entity;
import site.diteng.common.accounting.services.TAppAccType2;
import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.other.CorpNotFindException;
import site.diteng.common.admin.other.Original;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.ErpServer;
import site.diteng.common.admin.services.cache.IndustryList;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.AccInitYearMonth;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.admin.utils.PyIme;
import site.diteng.common.ap.entity.AcCpInitEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.ObjectTypeEntity;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.forms.EnterpriseAddressBook;
import site.diteng.common.pdm.forms.ImageGather;
import site.diteng.common.pdm.forms.SourceType;
import site.diteng.common.pdm.utils.EntityUtils;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.ScmTools;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.csp.api.ApiLinkCard;
import site.diteng.csp.api.ApiLinkCard2;
import site.diteng.csp.api.ApiOurInfo;
import site.diteng.csp.api.ApiUserInfo;
import site.diteng.csp.api.ApiVineOptions;
import site.diteng.csp.api.CspServer;
import site.diteng.trade.api.ApiCusInfo;
import site.diteng.trade.api.ApiSupInfo;

/**
 * Prototype scope gives each lookup its own instance. The older boolean methods read dataIn() and
 * write dataOut() on that instance, while the newer ones take an IHandle and a DataRow and return
 * a fresh DataSet.
 */
@Component
@Scope("prototype")
@Description(value = "供应商管理")
public class TAppSupInfo extends CustomService implements ApiSupInfo {

    /**
     * Supplies the default currency in Append when the input carries no Currency_.
     */
    @Autowired
    public CurrencyRate currencyRate;
    /**
     * Cached corp profiles, used to validate the current corp in Append and to look up an upstream
     * corp's name, contact and address when a supplier is built from it.
     */
    @Autowired
    private OurInfoList ourInfoList;
    /**
     * Turns AppUser_ and UpdateUser_ codes into display names in Download.
     */
    @Autowired
    private UserList userList;
    /**
     * Searched by industry name in createCorpNo to find the industry code for the corp it
     * registers.
     */
    @Autowired
    private IndustryList industryList;
    /**
     * Supplies the book-info table name read by getSupInfoByCorpNo.
     */
    @Autowired
    private ISystemTable systemTable;

    /**
     * Lists suppliers of the current corp. Filters from the head are collected on a BuildQuery,
     * plugins may add more, and then the SQL text is assembled with a left join to this month's AP
     * balance. Each fetched row then gets a class path name, user names and possibly a blanked
     * phone, plugins post-process the set, and it is returned read-only with state 1.
     */
    public DataSet Download(IHandle handle, DataSet dataIn) throws DataQueryException {
        DataRow headIn = dataIn.head();

        // Conditions added through byField, byParam, byLink and byBetween are held by the
        // BuildQuery and placed into the WHERE of the select text added later, so the order of
        // these blocks does not change the SQL.
        BuildQuery f = new BuildQuery(this);
        f.byField("si.CorpNo_", getCorpNo());
        if (headIn.hasValue("Code_"))
            f.byField("si.Code_", headIn.getString("Code_"));
        if (headIn.hasValue("Disable_"))
            f.byField("si.Disable_", headIn.getBoolean("Disable_"));
        if (headIn.hasValue("Final_"))
            f.byField("si.Final_", headIn.getBoolean("Final_"));
        if (headIn.hasValue("ERPSupCode"))
            f.byField("si.ERPCode_", headIn.getString("ERPSupCode"));
        // When free text is given, the ObjType_ filter is skipped both here and at the
        // getObjTypeList step below, so a text search covers every class.
        boolean hasSearchText = !"".equals(headIn.getString("SearchText_").trim());
        if (!hasSearchText && headIn.hasValue("ObjType_")) {
            f.byField("si.ObjType_", headIn.getString("ObjType_"));
        }

        // With user accreditation enabled, a row is kept only if its ObjType_ starts with one of
        // the ObjCode_ values granted to this user in UserAccredit. The left(...,length(ObjCode_))
        // test is a prefix match, so a grant of "1002" admits "10020003" and every deeper code
        // under it.
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s'"
                            + " and left(si.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit",
                    getCorpNo(), getUserCode()));
        }

        // A true VineCorpOnly keeps only linked suppliers (VineCorp_ neither null nor empty) and
        // false keeps only unlinked ones. With no value, no link filter is applied.
        if (headIn.hasValue("VineCorpOnly")) {
            if (headIn.getBoolean("VineCorpOnly")) {
                f.byParam("(si.VineCorp_ is not null) and (si.VineCorp_!='')");
            } else {
                f.byParam("(si.VineCorp_ is null) or (si.VineCorp_='')");
            }
        }

        // The upper bound is pushed one day later, so rows stamped at any time during the To day
        // still fall inside. A To day D is sent as D+1.
        if (headIn.hasValue("AppDate_From")) {
            f.byBetween("si.AppDate_", headIn.getFastDate("AppDate_From"),
                    dataIn().head().getFastDate("AppDate_To").inc(Datetime.DateType.Day, 1));
        }
        if (headIn.hasValue("UpdateDate_From")) {
            f.byBetween("si.UpdateDate_", headIn.getFastDate("UpdateDate_From"),
                    dataIn().head().getFastDate("UpdateDate_To").inc(Datetime.DateType.Day, 1));
        }

        // SearchText_ takes precedence over the lower-case searchText. byLink matches the text
        // against any of the nine listed columns, including phone, remark and linked corp.
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"si.Code_", "si.ShortName_", "si.Name_",
                            "si.PYCode_", "si.Tel1_", "si.Remark_", "si.Contact_", "si.VineCorp_", "si.Mobile_"},
                    headIn.getString("SearchText_"));
        } else if (headIn.hasValue("searchText")) {
            f.byLink(new String[]{"si.Code_", "si.ShortName_", "si.Name_",
                            "si.PYCode_", "si.Tel1_", "si.Remark_", "si.Contact_", "si.VineCorp_", "si.Mobile_"},
                    headIn.getString("searchText"));
        }

        if (headIn.hasValue("SupType_")) {
            f.byField("si.SupType_", headIn.getInt("SupType_"));
        }

        // dePute passes through getDepute, so "true" or "1" filters on 1, "false" or "0" filters
        // on 0, and any other text filters on 1.
        if (headIn.hasValue("dePute"))
            f.byField("si.Depute_", getDepute(headIn.getString("dePute")));

        // MaxRecord_ caps the number of rows returned. Without it the BuildQuery default applies.
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));

        // The same plugin list is used twice: attachWhere runs here before the SQL text exists,
        // and afterOpen runs after every row has been decorated.
        List<Plugin_TAppSupInfo_Download> pluginsList = PluginFactory.getPlugins(handle,
                Plugin_TAppSupInfo_Download.class);
        for (Plugin_TAppSupInfo_Download item : pluginsList) {
            item.Download_attachWhere(handle, f, headIn);
        }

        // PRAmount is EndAmount_ from ARAPamount for the current year-month with TB_='AP'. The
        // left join keeps suppliers that have no balance row, leaving their PRAmount null.
        f.add("select si.*,a.EndAmount_ as PRAmount ");
        f.add("from %s si", "supinfo");

        f.add(
                "left join %s a on a.CorpNo_='%s' and a.CorpNo_=si.CorpNo_ "
                        + "and si.Code_=a.ObjCode_ and a.YM_=%s and a.TB_='AP'",
                "ARAPamount", getCorpNo(), new Datetime().getYearMonth());

        // Without NotSearchPayee the rows are grouped by SupType_ before code. With it they are
        // ordered by code alone.
        if (!headIn.hasValue("NotSearchPayee")) {
            f.setOrderText("order by si.SupType_,si.Code_");
        } else {
            f.setOrderText("order by si.Code_");
        }

        SqlQuery cdsTmp = f.openReadonly();

        // Adds an empty IsType_ column to the opened set so that later steps and plugins can write
        // it.
        cdsTmp.fields().add("IsType_");

        // Only a class-filtered search without free text hands the result set, the class code and
        // "ShortName_" to PdmTools.getObjTypeList.
        if (!hasSearchText && headIn.hasValue("ObjType_")) {
            PdmTools.getObjTypeList(this, cdsTmp,
                    headIn.getString("ObjType_"), "ShortName_");
        }

        // Class names are loaded in one batch and the purchase.base.manage passport once, so the
        // row loop below makes no per-row lookups for them.
        var typeList = EntityQuery.findBatch(handle, ObjectTypeEntity.class);
        PassportRecord ps = new PassportRecord(this, "purchase.base.manage");
        for (cdsTmp.first(); cdsTmp.fetch(); ) {

            String objType = cdsTmp.getString("ObjType_");
            // Only the exact code "1002" starts with the localized unclassified label. Any longer
            // code starts with null and is named by the loop alone.
            String objName = "1002".equals(objType) ? Lang.as("未分类") : null;

            // Class codes grow by four characters per level, and the loop strips four at a time
            // while prepending each level's name. For "100200030004" it looks up that code (name
            // C), then "10020003" (name B), which gives "B-C", and it stops at "1002" because a
            // length of 4 ends the loop, so the root level is never added.
            while (objType.length() > 4) {
                String temp = typeList.getOrDefault(ObjectTypeEntity::getName_, objType);
                if (objName != null)
                    objName = String.join("-", temp, objName);
                else
                    objName = temp;

                objType = objType.substring(0, objType.length() - 4);
            }
            cdsTmp.setValue("ObjName_", objName);
            String appUser = cdsTmp.getString("AppUser_");
            // Both spellings of each name column are filled with the same value, so callers
            // reading either AppName/AppName_ or UpdateName/UpdateName_ get it.
            cdsTmp.setValue("AppName", userList.getName(appUser));
            cdsTmp.setValue("AppName_", userList.getName(appUser));

            String updateUser = cdsTmp.getString("UpdateUser_");
            cdsTmp.setValue("UpdateName", userList.getName(updateUser));
            cdsTmp.setValue("UpdateName_", userList.getName(updateUser));

            // Users without execute rights on purchase.base.manage get Tel1_ blanked in every
            // returned row.
            if (!ps.isExecute())
                cdsTmp.setValue("Tel1_", "");
        }

        for (Plugin_TAppSupInfo_Download item : pluginsList) {
            item.Download_afterOpen(handle, headIn, cdsTmp);
        }
        return cdsTmp.setState(1);
    }

    // 0_false 1_true
    private int getDepute(String depute) {
        // Converts the dePute text to 0 or 1. The map has four keys, and anything else, including
        // "" or "yes", yields 1.
        Map<String, Integer> hashMap = new HashMap<>();
        hashMap.put("true", 1);
        hashMap.put("false", 0);
        hashMap.put("1", 1);
        hashMap.put("0", 0);
        return hashMap.containsKey(depute) ? hashMap.get(depute) : 1;
    }

    // 新增供应商资料
    public boolean Append() throws SupNotFindException, WorkingException, ServiceExecuteException, DataException {
        // Creates one supplier from the dataIn head. Validation runs first, then the code is
        // chosen, the entity is built and posted, and afterwards the bank account, accounting
        // object, opening balance, address-book entry, plugin hooks and SyncERP upload follow in
        // that order. It returns false when a plugin vetoes or through fail() when the user may
        // not create in the class. Most other problems throw.
        DataRow headIn = dataIn().head();

        // 验证该帐套资料
        try {
            // If the current corp's profile fails validation, a group sync request (group_sync_
            // present) returns true having created nothing. Any other caller gets a new
            // DataValidateException that carries only the original message.
            ourInfoList.validate(getCorpNo());
        } catch (DataValidateException e) {// 集团同步时忽略校验
            if (headIn.hasValue("group_sync_")) {
                return true;
            } else {
                throw new DataValidateException(e.getMessage());
            }
        }

        // 验证供应商简称
        String strName = headIn.getString("ShortName_");
        // The short name must be non-empty and at most 30 characters. The address check below
        // allows at most 200 characters.
        DataValidateException.stopRun(Lang.as("供应商简称不允许为空！"), "".equals(strName));
        DataValidateException.stopRun(Lang.as("供应商简称目前只支持30个字符，请勿超出长度！"), strName.length() > 30);

        DataValidateException.stopRun(Lang.as("供应商联系地址目前只支持200个字符，请勿超出长度！"),
                headIn.getString("Address_").length() > 200);

        // 验证ERP代码的长度
        String erpCode = headIn.getString("ERPCode_");
        // The ERPCode_ length is checked against the length declared for that field on
        // SupInfoEntity.
        EntityUtils.validateEntityFieldLength(SupInfoEntity.class, "ERPCode_", erpCode.length());

        // 验证供应商联系人、电话及地址
        boolean isAsync = headIn.getBoolean("isAsync");
        // isAsync skips this contact check, the class-rights check and the VineCorp_ uniqueness
        // check. Otherwise, when that customer plugin is enabled, contact, mobile and address are
        // all required.
        if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) && !isAsync) {
            String contact = headIn.getString("Contact_");
            String mobile = headIn.getString("Mobile_");
            String address = headIn.getString("Address_");
            if ("".equals(contact))
                throw new DataValidateException(Lang.as("联系人不允许为空！"));
            if ("".equals(mobile))
                throw new DataValidateException(Lang.as("手机号码不允许为空！"));
            if ("".equals(address))
                throw new DataValidateException(Lang.as("联系地址不允许为空！"));
        }

        // FinanceTools2.checkInitSystem runs before any write, so a corp it rejects gets no
        // partial supplier.
        FinanceTools2.checkInitSystem(this);

        // 供应商分类，默认为 1002
        String type = "1002";
        // ObjType_ falls back to "1002" when the input has none.
        if (headIn.hasValue("ObjType_"))
            type = headIn.getString("ObjType_");
        String objType = type;

        // Without rights to create objects under this class (and when not async), the call returns
        // through fail() before anything is written.
        if (!PdmTools.allowCreateChildObject(this, objType) && !isAsync)
            return fail(Lang.as("您无权在当前分类下建立对象!"));

        // 如果存在ERP编号，则不允许用户手工输入的供应商编号重复
        if (!"".equals(erpCode)) {
            // If another supplier already carries this ERPCode_, this throws DataQueryException
            // naming the code.
            EntityOne.open(this, SupInfoEntity.class, where -> where.eq("ERPCode_", erpCode))
                    .isPresentThrow(() -> new DataQueryException(String.format(
                            Lang.as("指定供应商代码 %s 已经存在！"), erpCode)));
        }

        // The short name (plus EntrustCode_ when given) must not already exist. The empty
        // EntityOne left after this check is kept in query and later receives the new row through
        // query.post(entity), and its current() row is what SyncERP uploads.
        EntityOne<SupInfoEntity> query = EntityOne
                .open(this, SupInfoEntity.class, where -> {
                    // 判断是否简称重复
                    where.eq("ShortName_", Utils.safeString(strName));
                    if (headIn.hasValue("EntrustCode_")) {
                        where.eq("EntrustCode_", headIn.getString("EntrustCode_"));
                    }
                }).isPresentThrow(() -> new DataQueryException(
                        String.format(Lang.as("供应商简称 %s 已经存在, 不允许重复!"), strName)));
        String vineCorp = headIn.getString("VineCorp_");
        // A non-empty VineCorp_ may belong to only one supplier. Async calls skip this check.
        if (!"".equals(vineCorp) && !isAsync) {
            EntityOne.open(this, SupInfoEntity.class,
                            where -> where.eq("VineCorp_", vineCorp))
                    .isPresentThrow(() -> new DataQueryException(
                            Lang.as("该企业编号已被使用，请勿重复使用！")));
        }

        // Users holding the finish right on purchase.base.manage create the supplier already final
        // (Final_ true). All other users create it non-final.
        boolean fnlCompetence = SecurityPolice.check(this, "purchase.base.manage", "finish");

        String remark = headIn.getString("Remark_");
        EntityUtils.validateEntityFieldLength(SupInfoEntity.class, "Remark_", remark.length());

        // 自定义编号处理
        String supCode = headIn.getBoolean("SyncCustomize_") ? headIn.getString("Code_")
                : ScmTools.createCustomerNo(this, "S");

        // 创建供应商资料
        SupInfoEntity entity = new SupInfoEntity();
        entity.setCorpNo_(getCorpNo());
        entity.setCode_(supCode);
        entity.setShortName_(headIn.getString("ShortName_"));
        entity.setName_(headIn.getString("Name_"));
        entity.setContact_(headIn.getString("Contact_"));
        entity.setMobile_(headIn.getString("Mobile_"));
        entity.setTel1_(headIn.getString("Tel1_"));
        entity.setFax_(headIn.getString("Fax_"));
        entity.setEmail_(headIn.getString("Email_"));
        entity.setSalesCode_(headIn.getString("SalesCode_"));
        // RegCode_ and the later optional fields are set only when the input has a value, leaving
        // the entity's own default otherwise.
        if (headIn.hasValue("RegCode_"))
            entity.setRegCode_(headIn.getString("RegCode_"));
        entity.setPayType_(headIn.getInt("PayType_"));
        entity.setGetLastUP_(headIn.getBoolean("GetLastUP_"));
        entity.setInitAmount_(headIn.getDouble("InitAmount_"));
        entity.setAddress_(headIn.getString("Address_"));
        entity.setRemark_(remark);
        entity.setERPCode_(headIn.getString("ERPCode_"));
        entity.setDepute_(headIn.getBoolean("Depute_"));// 是否委外
        entity.setSupType_(headIn.getInt("SupType_"));// 供应商类型
        if (headIn.hasValue("Longitude_"))
            entity.setLongitude_(headIn.getString("Longitude_"));
        if (headIn.hasValue("Latitude_"))
            entity.setLatitude_(headIn.getString("Latitude_"));
        // AllowCreatePart_ defaults to false when it is absent.
        if (headIn.hasValue("AllowCreatePart_")) {
            entity.setAllowCreatePart_(headIn.getBoolean("AllowCreatePart_"));
        } else {
            entity.setAllowCreatePart_(false);
        }
        if (headIn.hasValue("TaxType_")) {
            entity.setTaxType_(headIn.getInt("TaxType_"));
        }
        if (headIn.hasValue("TaxRate_")) {
            entity.setTaxRate_(headIn.getDouble("TaxRate_"));
        }
        entity.setObjType_(objType);

        // Without Currency_ the supplier takes currencyRate's default currency.
        if (headIn.hasValue("Currency_")) {
            entity.setCurrency_(headIn.getString("Currency_"));
        } else {
            entity.setCurrency_(currencyRate.DefaultCurrency());
        }

        // The PY code is derived from the short name, and an empty full name is replaced by the
        // short name.
        entity.setPYCode_(PyIme.GetShortCode(entity.getShortName_()));
        if ("".equals(entity.getName_()))
            entity.setName_(entity.getShortName_());

        // Discount_ defaults to 1.0 when it is absent.
        if (headIn.hasValue("Discount_")) {
            entity.setDiscount_(headIn.getDouble("Discount_"));
        } else {
            entity.setDiscount_(1.0);
        }

        if (headIn.hasValue("CWCode_"))
            entity.setCWCode_(headIn.getString("CWCode_"));

        // New suppliers always start enabled with Accredit_ 3. InitAmount_ is set again here with
        // the same input value.
        entity.setDisable_(false);
        entity.setAccredit_(3);
        entity.setInitAmount_(headIn.getDouble("InitAmount_"));

        if (headIn.hasValue("PayClass_"))
            entity.setPayClass_(headIn.getString("PayClass_"));

        if (headIn.hasValue("PayDays_"))
            entity.setPayDays_(headIn.getInt("PayDays_"));

        if (headIn.hasValue("ApDay_")) {
            entity.setApDay_(headIn.getInt("ApDay_"));
        }

        // 增加企业编号
        entity.setVineCorp_(vineCorp);

        // Final_ follows the finish right checked above.
        if (fnlCompetence) {
            entity.setFinal_(true);
        } else {
            entity.setFinal_(false);
        }

        if (headIn.hasValue("Area1_"))
            entity.setArea1_(headIn.getString("Area1_"));
        if (headIn.hasValue("Area2_"))
            entity.setArea2_(headIn.getString("Area2_"));
        if (headIn.hasValue("Area3_"))
            entity.setArea3_(headIn.getString("Area3_"));
        if (headIn.hasValue("Area4_"))
            entity.setArea4_(headIn.getString("Area4_"));
        if (headIn.hasValue("Area5_"))
            entity.setArea5_(headIn.getString("Area5_"));

        // Each Append plugin may veto. The first false return ends Append with false before
        // query.post, so no supplier row is inserted.
        List<Plugin_TAppSupInfo_Append> pluginsList = PluginFactory.getPlugins(this,
                Plugin_TAppSupInfo_Append.class);
        for (Plugin_TAppSupInfo_Append plugin : pluginsList) {
            if (!plugin.Append_verifyPost(this, headIn, dataOut(), entity)) {
                return false;
            }
        }
        // The bank name and account number are copied onto the supplier row, and the block after
        // the post also registers them as a separate bank record.
        if (headIn.hasValue("SupAccountBank_")) {
            entity.setSupAccountBank_(headIn.getString("SupAccountBank_"));
            entity.setSupAccountNo_(headIn.getString("SupAccountNo_"));
        }
        // Inserts the supplier. The steps below need the saved code and UID_, so they must stay
        // after this call.
        query.post(entity);

        // 登记供应商银行账户
        if (headIn.hasValue("SupAccountBank_")) {
            // The bank record takes SupAccountName as its Name_. A failed local call throws
            // through elseThrow.
            var dataIn = new DataRow();
            dataIn.setValue("SupCode_", supCode);
            dataIn.setValue("AccountBank_", headIn.getString("SupAccountBank_"));
            dataIn.setValue("Name_", headIn.getString("SupAccountName"));
            dataIn.setValue("AccountNo_", headIn.getString("SupAccountNo_"));
            PdmServices.SvrSupBank.append.callLocal(this, dataIn).elseThrow();
        }

        // 创建会计往来对象
        FinanceServices.SvrAccountingObj.append.callLocal(this,
                DataRow.of(
                        "code_", supCode,
                        "name_", entity.getName_(),
                        "obj_type_", AccountingObjEntity.ObjTypeEnum.供应商));

        // An opening AP balance is written only for a non-zero InitAmount_. SaveInitAmount keys it
        // by the initial year-month and this code.
        double initAmount = entity.getInitAmount_();
        if (initAmount != 0) {
            SaveInitAmount(supCode, initAmount);
        }

        // An address-book entry is saved only when the mobile is exactly 11 characters, all
        // numeric, and a contact is present. For example, an 11-digit mobile with an empty contact
        // is skipped.
        var contact = entity.getContact_().orElse("");
        var mobile = entity.getMobile_();
        var phoneLen = mobile.length() == 11;
        if (phoneLen && Utils.isNumeric(mobile) && !"".equals(contact)) {
            EnterpriseAddressBook eab = new EnterpriseAddressBook(SourceType.supInfo, entity.getUID_());
            eab.setAddress(entity.getAddress_())
                    .setCorpCode(vineCorp)
                    .setCorpName(entity.getName_())
                    .setContact(contact)
                    .setPhone(mobile)
                    .save(this);
        }

        // 向客户端返回当前供应商代码
        dataOut().head().setValue("Code_", supCode);
        // UID_ is available only after the post, which is why the code and UID_ are returned here.
        dataOut().head().setValue("UID_", entity.getUID_());
        // NetSupCode_ is written back into the input head so that Append_afterOpen plugins can
        // read the code that was used.
        headIn.setValue("NetSupCode_", supCode);

        for (Plugin_TAppSupInfo_Append item : pluginsList) {
            item.Append_afterOpen(this, headIn);
        }
        // The SyncERP upload is skipped whenever the SyncERPToVine key exists, even if it holds no
        // value. Otherwise the posted row is copied into a new DataSet head and uploaded.
        if (!headIn.exists("SyncERPToVine")) {
            var dataSet = new DataSet();
            dataSet.head().copyValues(query.current());
            new SyncERP(this).upload(dataIn(), "SupCode", dataSet);
        }

        return true;
    }

    @Description("新增供应商资料（客户接入申请）")
    @DataValidates(value = {@DataValidate(value = "SupCorpNo_", name = "供应商帐套"),
            @DataValidate(value = "CusCode_", name = "客户代码")})
    public DataSet AppendByCusApply(IHandle handle, DataRow headIn)
            throws SupNotFindException, DataException,
            ServiceExecuteException, CorpNotFindException {
        // Handles a link request from an upstream corp. If a supplier already carries SupCorpNo_
        // in VineCorp_, its code is returned and nothing else happens. Otherwise a supplier is
        // built from that corp's profile and, in one transaction, the upstream corp's customer
        // record is told this corp's number before the commit.
        var supCorpNo = headIn.getString("SupCorpNo_");
        DataValidateException.stopRun(Lang.as("上游供应商帐套不允许为空"), "".equals(supCorpNo));

        EntityOne<SupInfoEntity> cdsTmp = EntityOne.open(handle, SupInfoEntity.class,
                where -> where.eq("VineCorp_", supCorpNo));
        // An existing link returns only the code, without the remote update that the create path
        // performs.
        if (cdsTmp.isPresent()) {
            return new DataSet().append()
                    .setValue("Code_", cdsTmp.get().getCode_())
                    .setState(1);
        }

        // An unknown upstream corp raises CorpNotFindException before any code is generated.
        var ourInfo = ourInfoList.get(supCorpNo)
                .orElseThrow(() -> new CorpNotFindException(supCorpNo));

        String shortName = ourInfo.getShortName_();

        // 供应商简称不允许重复
        EntityOne.open(handle, SupInfoEntity.class, where -> where.eq("ShortName_", shortName))
                .isPresentThrow(() -> new DataQueryException(
                        Lang.as("供应商简称 %s 已经存在, 不允许重复!"), shortName));

        // The supplier code is generated before the transaction opens.
        String supCode = ScmTools.createCustomerNo(handle, "S");

        try (Transaction tx = new Transaction(handle)) {
            // cdsTmp is known to be empty here, so orElseInsert always inserts.
            cdsTmp.orElseInsert(item -> {
                item.setCorpNo_(handle.getCorpNo());
                item.setCode_(supCode);
                item.setShortName_(shortName);
                item.setName_(ourInfo.getName_());
                item.setCurrency_(ourInfo.getCurrency_());
                item.setInitAmount_(0.0);
                item.setContact_(ourInfo.getContact_());
                item.setAddress_(ourInfo.getAddress_());
                item.setTel1_(ourInfo.getTel_());
                // The profile's Tel_ fills both Tel1_ and Mobile_. SalesCode_ is the current corp
                // number followed by "01".
                item.setMobile_(ourInfo.getTel_());
                item.setSalesCode_(handle.getCorpNo() + "01");
                item.setInVine_(false);
                item.setDepute_(false);
                item.setObjType_("1002");
                item.setPYCode_(PyIme.GetShortCode(ourInfo.getShortName_()));
                item.setPayType_(1);
                item.setAllowCreatePart_(false);
                item.setVineCorp_(supCorpNo);
                item.setDisable_(false);
                item.setGetLastUP_(false);
                item.setAccredit_(3);
            });

            // 更新上游客户资料
            var svr = ErpServer.target(ApiCusInfo.class, supCorpNo);
            svr.updateByCusCode(handle, DataRow.of(
                    "DownCusCode_", headIn.getString("CusCode_"),
                    "CusCorpNo_", handle.getCorpNo()
            )).elseThrow();

            tx.commit();
        }

        return new DataSet().append()
                .setValue("Code_", supCode)
                .setState(1);
    }

    /**
     * Updates an existing supplier from the dataIn head. Some fields are always overwritten and
     * others only when present. It then moves the opening balance, pushes the name to the
     * accounting object, refreshes the address book, uploads through SyncERP and calls the Modify
     * plugins.
     */
    public boolean Modify() throws SupNotFindException, ServiceExecuteException, DataException, WorkingException {
        DataRow headIn = dataIn().head();
        String supCode = headIn.getString("Code_");

        String erpCode = headIn.getString("ERPCode_");
        EntityUtils.validateEntityFieldLength(SupInfoEntity.class, "ERPCode_", erpCode.length());

        String remark = headIn.getString("Remark_");
        EntityUtils.validateEntityFieldLength(SupInfoEntity.class, "Remark_", remark.length());

        DataValidateException.stopRun(Lang.as("供应商联系地址目前只支持200个字符，请勿超出长度！"),
                headIn.getString("Address_").length() > 200);

        // A supplier that does not exist raises SupNotFindException before any field is touched.
        EntityOne<SupInfoEntity> cdsTmp = EntityOne.open(this, SupInfoEntity.class, supCode)
                .isEmptyThrow(() -> new SupNotFindException(supCode));

        SupInfoEntity entity = cdsTmp.get();

        // Unlike the hasValue-guarded fields further down, these are always overwritten, so a
        // caller that omits one replaces it with whatever the head yields for a missing field.
        entity.setName_(headIn.getString("Name_"));
        entity.setCurrency_(headIn.getString("Currency_"));
        entity.setContact_(headIn.getString("Contact_"));
        entity.setMobile_(headIn.getString("Mobile_"));
        entity.setTel1_(headIn.getString("Tel1_"));
        entity.setFax_(headIn.getString("Fax_"));
        entity.setEmail_(headIn.getString("Email_"));
        entity.setSalesCode_(headIn.getString("SalesCode_"));
        // RegCode_ uses exists rather than hasValue, so a key that is present but empty clears the
        // stored value.
        if (headIn.exists("RegCode_")) {
            entity.setRegCode_(headIn.getString("RegCode_"));
        }

        entity.setPayType_(headIn.getInt("PayType_"));
        entity.setGetLastUP_(headIn.getBoolean("GetLastUP_"));
        entity.setAddress_(headIn.getString("Address_"));
        // AllowCreatePart_, SupType_ and PayType_ are always overwritten here, whereas Append
        // defaults some of them.
        entity.setAllowCreatePart_(headIn.getBoolean("AllowCreatePart_"));
        entity.setRemark_(remark);
        entity.setERPCode_(erpCode);
        entity.setSupType_(headIn.getInt("SupType_"));
        if (headIn.hasValue("Longitude_"))
            entity.setLongitude_(headIn.getString("Longitude_"));
        if (headIn.hasValue("Latitude_"))
            entity.setLatitude_(headIn.getString("Latitude_"));
        if (headIn.hasValue("CWCode_"))
            entity.setCWCode_(headIn.getString("CWCode_"));
        if (headIn.hasValue("Depute_"))
            entity.setDepute_(headIn.getBoolean("Depute_"));
        if (headIn.hasValue("Area1_"))
            entity.setArea1_(headIn.getString("Area1_"));
        if (headIn.hasValue("Area2_"))
            entity.setArea2_(headIn.getString("Area2_"));
        if (headIn.hasValue("Area3_"))
            entity.setArea3_(headIn.getString("Area3_"));
        if (headIn.hasValue("Area4_"))
            entity.setArea4_(headIn.getString("Area4_"));
        if (headIn.hasValue("Area5_"))
            entity.setArea5_(headIn.getString("Area5_"));

        String shortName = headIn.getString("ShortName_");

        List<Plugin_TAppSupInfo_Modify> pluginsList = PluginFactory.getPlugins(this, Plugin_TAppSupInfo_Modify.class);

        // 简称变更时不允许与其他供应商重复
        String oldShortName = entity.getShortName_();
        // The old short name is stored in the input head so that modify_afterPost plugins can see
        // what it was.
        headIn.setValue("OldShortName_", oldShortName);
        // The duplicate check runs only when the short name changes. Plugins may add conditions to
        // the same where before it runs, and the PY code is refreshed together with the name.
        if (!shortName.equals(oldShortName)) {
            EntityOne.open(this, SupInfoEntity.class, where -> {
                        // 判断是否简称重复
                        where.eq("ShortName_", Utils.safeString(shortName));

                        for (var item : pluginsList)
                            item.modify_verifyShortName(this, where, entity);
                    })
                    .isPresentThrow(() -> new DataQueryException(String
                            .format(Lang.as("供应商简称 %s 已经存在, 不允许重复!"), shortName)));
            entity.setShortName_(shortName);
            entity.setPYCode_(PyIme.GetShortCode(shortName));
        }

        if (headIn.hasValue("TaxType_")) {
            entity.setTaxType_(headIn.getInt("TaxType_"));
        }

        if (headIn.hasValue("TaxRate_")) {
            entity.setTaxRate_(headIn.getDouble("TaxRate_"));
        }

        entity.setReportRemark_(headIn.getString("ReportRemark_"));
        entity.setSupAccountBank_(headIn.getString("SupAccountBank_"));
        entity.setSupAccountNo_(headIn.getString("SupAccountNo_"));
        // A change of the purchase check code writes a one-year history entry naming the user but
        // not the code itself.
        if (!headIn.getString("PurCheckCode_").equals(entity.getPurCheckCode_())) {
            String tempStr = String.format(Lang.as("%s 修改了采购查看码"), getSession().getUserName());
            HistoryLevel.Year1.append(this, tempStr);
        }
        entity.setPurCheckCode_(headIn.getString("PurCheckCode_"));
        // ApDay_ is always overwritten, while PayClass_ and PayDays_ below change only when
        // present.
        entity.setApDay_(headIn.getInt("ApDay_"));
        if (headIn.hasValue("PayClass_"))
            entity.setPayClass_(headIn.getString("PayClass_"));
        if (headIn.hasValue("PayDays_"))
            entity.setPayDays_(headIn.getInt("PayDays_"));

        double oldInit = entity.getInitAmount_();
        double newInit = headIn.getDouble("InitAmount_");
        boolean changeInit = false;
        // The stored amount changes only if it differs by at least 0.01. With 100.00 stored, an
        // input of 100.004 leaves both the supplier and the opening row alone, while 100.50
        // updates both.
        if (Math.abs(oldInit - newInit) >= 0.01) {
            entity.setInitAmount_(headIn.getDouble("InitAmount_"));
            changeInit = true;
        }

        // Discount_ uses exists, so a present key is applied even when its value is empty.
        if (headIn.exists("Discount_")) {
            entity.setDiscount_(headIn.getDouble("Discount_"));
        }

        String vineCorp = headIn.getString("VineCorp_");
        // A new VineCorp_ must not belong to any other supplier, and this supplier's own code is
        // excluded from the check. An empty input leaves the stored link untouched, so this method
        // cannot unlink.
        if (!"".equals(vineCorp)) {
            EntityOne.open(this, SupInfoEntity.class,
                            where -> where.eq("VineCorp_", vineCorp).neq("Code_", supCode))
                    .isPresentThrow(() -> new DataQueryException(
                            Lang.as("该企业编号已被使用，请勿重复使用！")));
            entity.setVineCorp_(vineCorp);
        }

        // Posts the supplier before the opening-balance and accounting steps, which read its
        // stored values.
        cdsTmp.post(entity);

        // 修改期初应付余额
        if (changeInit) {
            // A new value of zero updates an existing opening-balance row and adds no new
            // one.
            SaveInitAmount(supCode, headIn.getDouble("InitAmount_"));
        }

        // 推送修改后的数据到会计
        if (!Utils.isEmpty(entity.getObjCode_())) {
            // The accounting object is found through the supplier's ObjCode_, and only its name is
            // updated. It is skipped when no object is found.
            EntityOne<AccountingObjEntity> accObj =
                    EntityOne.open(this, AccountingObjEntity.class, entity.getObjCode_());
            if (!accObj.isEmpty()) {
                accObj.update(Item -> Item.setName_(headIn.getString("Name_")));
            }
        }

        // The same 11-digit numeric mobile and non-empty contact rule as in Append decides whether
        // the address book is refreshed. Here the corp code is the stored VineCorp_.
        var contact = entity.getContact_().orElse("");
        var mobile = entity.getMobile_();
        var phoneLen = mobile.length() == 11;

        if (phoneLen && Utils.isNumeric(mobile) && !"".equals(contact)) {
            EnterpriseAddressBook eab = new EnterpriseAddressBook(SourceType.supInfo, entity.getUID_());
            eab.setCorpCode(entity.getVineCorp_())
                    .setCorpName(entity.getName_())
                    .setAddress(entity.getAddress_())
                    .setPhone(mobile)
                    .setContact(contact)
                    .save(this);
        }

        // The SyncERPToVine key skips the upload, the same way as in Append.
        if (!headIn.exists("SyncERPToVine")) {
            var dataSet = new DataSet();
            dataSet.head().copyValues(cdsTmp.current());
            new SyncERP(this).upload(dataIn(), "SupCode", dataSet);
        }

        // Modify plugins run last, after the post and the SyncERP upload.
        for (var item : pluginsList)
            item.modify_afterPost(this, headIn);

        return true;
    }

    @Description("根据供应商代码取得相应的会计科目")
    public DataSet getAccCode(IHandle handle, DataSet dataIn) throws SupNotFindException, DataValidateException {
        // Wraps GetAccCodeBySup and returns the resolved account code in the head as accCode.
        String accCode = GetAccCodeBySup(dataIn.head().getString("supCode"));
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("accCode", accCode);
        return dataOut.setState(1);
    }

    /**
     * @param supCode 供应商代码
     * @return 会计科目
     */
    private String GetAccCodeBySup(String supCode) throws SupNotFindException, DataValidateException {
        // Resolves the payable account for a supplier and may create one. The code starts from the
        // configured root, or from the supplier's AccCode_ when set. That code is returned
        // directly if the account exists and is assist-controlled or already has child accounts.
        // Otherwise an existing AccCode_ is returned, or else a child of the root is created and
        // saved into AccCode_.
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_='%s' and Code_='%s'", "supinfo", getCorpNo(),
                Utils.safeString(supCode));
        cdsTmp.open();
        if (cdsTmp.eof()) {
            throw new SupNotFindException(supCode);
        }
        TAppAccType2 app = Application.getBean(this, TAppAccType2.class);

        // For a supplier with no AccCode_ whose root account already has children, the check below
        // returns the root itself. If the root has no children and is not assist-controlled, a new
        // child account is created instead.
        String accCode1 = AccBaseFactory.get(this).ACC_2100_ROOT();
        if (!Utils.isEmpty(cdsTmp.getString("AccCode_")))
            accCode1 = cdsTmp.getString("AccCode_");

        var accEntity
                = EntityOne.open(this, Acctype2Entity.class, accCode1);

        // 科目存在且为辅助核算或已有下级科目时直接使用
        if (accEntity.get() != null && (accEntity.get().getAssistControl_()
                || !app.getAccMaximum(this, DataRow.of("AccCode_", accCode1)).eof()))
            return accCode1;

        String result;
        // A stored AccCode_ whose account exists but fails the check above is still returned as it
        // is.
        if (!Utils.isEmpty(cdsTmp.getString("AccCode_")) && !accEntity.isEmpty()) {
            result = cdsTmp.getString("AccCode_");
        } else {
            // The new account's name combines the localized prefix with the trimmed short name and
            // the code, and the supplier code is also passed to AppendItem.
            String accName = String.format(Lang.as("应付帐款-%s(%s)"),
                    Utils.trim(cdsTmp.getString("ShortName_")), supCode);
            String accCode = app.AppendItem(AccBaseFactory.get(this).ACC_2100_ROOT(), accName, supCode,
                    true);
            result = accCode;
            // The new code is saved on the raw supinfo query, so the next call finds AccCode_ set.
            cdsTmp.edit();
            cdsTmp.setValue("AccCode_", accCode);
            cdsTmp.post();
        }
        return result;
    }

    @Description("根据供应商代码取得相应的对象代码")
    public DataSet getObjCode(IHandle handle, DataSet dataIn) throws SupNotFindException {
        // Returns the supplier's ObjCode_ in objCode, and both branches yield the stored value. A
        // supplier that is not found raises SupNotFindException.
        DataSet dataOut = new DataSet();
        String supCode = dataIn.head().getString("supCode");
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_='%s' and Code_='%s'", "supinfo", getCorpNo(),
                Utils.safeString(supCode));
        cdsTmp.open();
        if (cdsTmp.eof()) {
            throw new SupNotFindException(supCode);
        }
        String objCode = cdsTmp.getString("ObjCode_");
        if (!"".equals(objCode)) {
            dataOut.head().setValue("objCode", objCode);
        } else {
            dataOut.head().setValue("objCode", "");
        }
        return dataOut.setState(1);
    }

    /**
     * Keeps the opening AP row keyed by the initial year-month and supplier code. Zero adds
     * no new row, and final rows cannot change.
     */
    private void SaveInitAmount(String supCode, double initAmount)
            throws SupNotFindException, WorkingException, DataValidateException {
        // The initial year-month comes from the corp's accounting setup, so every supplier's
        // opening row shares that period.
        String initYM = AccInitYearMonth.getYearMonth(this);

        var entityOne = EntityOne.open(this, AcCpInitEntity.class, initYM, supCode);

        if (entityOne.isPresent()) {
            var entity = entityOne.get();
            // Equality is tested before Final_, so sending the stored amount again returns
            // silently even on a final row. The comparison is exact, with no 0.01 tolerance.
            if (entity.getAmount_().doubleValue() == initAmount) {
                return; // 如果相等则不更新
            } else if (entity.getFinal_()) {
                throw new DataValidateException(
                        String.format(Lang.as("供应商 %s 的期初应付帐款已经生效，不允许变更！"), supCode));
            } else {
                entityOne.update(item -> item.setAmount_(initAmount));
            }
        } else if (initAmount != 0) {
            entityOne.orElseInsert(item -> {
                item.setYm_(initYM);
                item.setSup_code_(supCode);
                item.setAmount_(initAmount);
                item.setFinal_(false);
                item.setRemark_(Lang.as("供应商基本资料录入"));
            });
        }
    }

    // 修改供应商资料中的对像分类
    public boolean UpdateObjType() throws SupNotFindException, DataValidateException {
        // Moves every supplier listed in the dataIn rows to the class given in the head, all in
        // one transaction. A missing supplier throws and nothing is committed. One history entry
        // names all the moved codes and the target class.
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = dataIn();
            String objType = dataIn.head().getString("ObjType_");
            if ("".equals(objType)) {
                throw new DataValidateException(Lang.as("对象分类代码不允许为空！"));
            }
            // The class must begin with "1002": "10020005" passes and "1003" is rejected.
            if (!Utils.copy(objType, 1, "1002".length()).equals("1002")) {
                throw new DataValidateException(Lang.as("不能接受的对象分类代码！"));
            }
            StringBuilder supCodes = new StringBuilder();
            for (dataIn.first(); dataIn.fetch(); ) {
                String supCode = dataIn.getString("Code_");

                EntityOne.open(this, SupInfoEntity.class, supCode)
                        .isEmptyThrow(() -> new SupNotFindException(supCode))
                        .update(item -> item.setObjType_(objType));

                // Codes are joined with a trailing comma, and the substring call below drops the
                // last character.
                supCodes.append(supCode).append(",");
            }
            // Uses the class name when one is found, otherwise the class code itself.
            String objectName =
                    EntityQuery.findOne(this, ObjectTypeEntity.class, objType)
                            .map(ObjectTypeEntity::getName_)
                            .orElse(objType);

            String str = String.format(Lang.as("%s 将供应商 %s 进行了移动分类，移动至 %s 下。"),
                    getSession().getUserName(), supCodes.substring(0, supCodes.length() - 1), objectName);

            HistoryLevel.Year1.append(this, str);
            tx.commit();
        }

        return true;
    }

    // 启用或者禁用供应商
    public boolean update_SupInfo_Disable() throws DataQueryException {
        // Enables or disables every supplier listed in the dataIn rows, using NewDisable from the
        // head. The commit happens only when at least one supplier was found. Otherwise the
        // finally block closes the transaction uncommitted.
        Transaction tx = new Transaction(this);
        try {
            StringBuffer supCode = new StringBuffer();
            // Builds a quoted list from the input rows, so codes S1 and S2 become 'S1','S2' for
            // the IN clause.
            for (dataIn().first(); dataIn().fetch(); ) {
                if ("".equals(supCode.toString()))
                    supCode.append(String.format("'%s'", Utils.safeString(dataIn().getString("Code_"))));
                else
                    supCode.append(String.format(",'%s'", Utils.safeString(dataIn().getString("Code_"))));
            }
            MysqlQuery cdsSup = new MysqlQuery(this);
            cdsSup.add("select * from %s where CorpNo_='%s' and Code_ in(%s)", "supinfo", getCorpNo(), supCode);
            cdsSup.open();
            boolean result = !cdsSup.eof();

            List<String> objCodeList = new ArrayList<>();
            boolean newDisable = dataIn().head().getBoolean("NewDisable");
            while (cdsSup.fetch()) {
                String code = cdsSup.getString("Code_");
                // A supplier already in the target state sets a message and stops the loop. Rows
                // updated before it stay updated and are still committed when result is true.
                if (newDisable == cdsSup.getBoolean("Disable_")) {
                    setMessage(String.format(Lang.as("供应商%s已经被其他人执行更新，请确认！"), cdsSup.getString("Code_")));
                    break;
                }

                // The stored ERPCode_ is copied into the matching input row, so the SyncERP upload
                // below carries it.
                if (dataIn().locate("Code_", code)) {
                    dataIn().setValue("ERPCode_", cdsSup.getString("ERPCode_"));
                }
                cdsSup.edit();
                cdsSup.setValue("Disable_", newDisable);
                cdsSup.setValue("UpdateUser_", getUserCode());
                cdsSup.setValue("UpdateDate_", new Datetime());
                cdsSup.post();
                String tempStr = String.format(Utils.iif(newDisable, Lang.as("停用了供应商"), Lang.as("重新启用供应商"))
                        + "%s-%s", cdsSup.getString("Code_"), cdsSup.getString("ShortName_"));
                HistoryLevel.Year1.append(this, tempStr);
                // The ObjCode_ values collected here drive the accounting-object update, which
                // marks them stopped or in use to match NewDisable.
                objCodeList.add(cdsSup.getString("ObjCode_"));
            }

            // 同步更新会计往来对象
            if (!Utils.isEmpty(objCodeList)) {
                EntityMany.open(this, AccountingObjEntity.class, where -> where.in("code_", objCodeList))
                        .updateAll(item -> item.setUsed_(newDisable
                                ? AccountingObjEntity.ObjUsedEnum.已停用 : AccountingObjEntity.ObjUsedEnum.使用中));
            }

            for (Plugin_TAppSupInfo_update_SupInfo_Disable item : PluginFactory.getPlugins(this,
                    Plugin_TAppSupInfo_update_SupInfo_Disable.class)) {
                // Plugins receive the input rows after the supplier rows and accounting objects
                // have been changed, before any upload.
                item.update_SupInfo_Disable_afterOpen(this, dataIn(), dataOut());
            }

            // 向上游同步数据
            if (result) {
                // Each input row is uploaded separately with SupInfoUsed set true, and only then
                // is the transaction committed.
                for (dataIn().first(); dataIn().fetch(); ) {
                    // 向上游同步供应商数据
                    var dataSet = new DataSet();
                    dataSet.head().copyValues(dataIn().current());
                    dataSet.head().setValue("SupInfoUsed", true);
                    new SyncERP(this).upload(dataIn(), "SupCode", dataSet);
                }
                tx.commit();
            }
            return result;
        } finally {
            tx.close();
        }
    }

    // 根据单据日期查询供应商资料
    public boolean Get_SupInfo() {
        // Returns the corp's suppliers that have at least one final TranA2H document of type AB,
        // AA or BG dated within the range. Both ends of the range are inclusive, and the result is
        // ordered by code.
        String fromDate = dataIn().head().getFastDate("TBDate_From").getDate();
        String toDate = dataIn().head().getFastDate("TBDate_To").getDate();

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "supinfo");
        cdsTmp.add("where CorpNo_='%s' and exists(select * from %s", getCorpNo(), "TranA2H");
        cdsTmp.add("where TB_ in('AB','AA','BG') and TBDate_ between '%s' and '%s' and Final_=1", fromDate, toDate);
        cdsTmp.add("and CorpNo_='%s' and SupInfo.Code_=SupCode_)", getCorpNo());
        cdsTmp.add("order by Code_");
        cdsTmp.open();
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    // 根据ERP代码获取供应商简称
    public boolean Get_ShortName() {
        // Looks up a short name by ERPCode_. The first match is returned, and "" when there is
        // none.
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select ShortName_ from %s where CorpNo_='%s' and ERPCode_='%s'", "supinfo", getCorpNo(),
                Utils.safeString(dataIn().head().getString("ERPCode_")));

        cdsTmp.open();
        dataOut().head().setValue("ShortName_", cdsTmp.eof() ? "" : cdsTmp.getString("ShortName_"));
        return true;
    }

    // 根据代码停用供应商
    public boolean Stop_SupInfo() {
        // Sets Disable_ true without checking its current value, returns the full row and logs it.
        // It does not touch the accounting object and does not upload through SyncERP.
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_='%s' and Code_='%s'", "supinfo", getCorpNo(),
                Utils.safeString(dataIn().head().getString("Code_")));
        cdsTmp.open();
        if (cdsTmp.eof()) {
            return fail(String.format(Lang.as("供应商代码 %s 没有找到！"), dataIn().head().getString("Code_")));
        }

        cdsTmp.edit();
        cdsTmp.setValue("Disable_", true);
        cdsTmp.post();

        dataOut().head().copyValues(cdsTmp.current());
        String tempStr = String.format(Lang.as("停用了供应商 %s-%s"), dataIn().head().getString("Code_"),
                cdsTmp.getString("ShortName_"));
        HistoryLevel.Year1.append(this, tempStr);
        return true;

    }

    public boolean Search_PaymentInfo() throws DataValidateException {
        // The input Code_ is matched against scmbank's CorpNo_, not against the current corp, so
        // this lists another corp's bank accounts that are marked for sharing.
        String bankCode = dataIn().head().getString("Code_");
        if ("".equals(bankCode)) {
            throw new DataValidateException(Lang.as("银行账户代码不允许为空！"));
        }
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("Select * from %s where CorpNo_='%s' and ShareInfo_=1", "scmbank", Utils.safeString(bankCode));
        cdsTmp.open();
        if (cdsTmp.eof()) {
            return fail(Lang.as("对不起，对方没有登记或开放查询付款帐号资料！"));
        }
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    public boolean DownLoadSingle_1() throws DataException {
        // Copies a single supplier row into the output head. An empty code and a missing row each
        // throw.
        String code = dataIn().head().getString("Code_");
        if ("".equals(code)) {
            throw new DataValidateException(Lang.as("供应商代码不允许为空，请确认！"));
        }

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("Code_", code);
        f.add("select * from %s", "supinfo");
        MysqlQuery cdsTmp = f.open();
        // 如没找到数据,则返回错误信息
        if (cdsTmp.eof()) {
            throw new DataQueryException(Lang.as("该供应商基本信息未找到，请确认！"));
        }

        dataOut().head().copyValues(cdsTmp.current());
        return true;

    }

    // 依据上游帐套建立供应商资料
    public boolean AppendSupInfoByCusVineCorp() throws DataException,
            ServiceExecuteException, CorpNotFindException {
        // Processes each input row's SupCode_, which is treated as an upstream corp number. It
        // returns the supplier already linked to that corp or creates one from its profile. No
        // transaction wraps the loop, so rows created before a failing one remain.
        var dataIn = dataIn();
        for (dataIn.first(); dataIn.fetch(); ) {
            var supCorpNo = dataIn.getString("SupCode_");

            DataValidateException.stopRun(Lang.as("上游供应商帐套不允许为空"), "".equals(supCorpNo));

            EntityOne<SupInfoEntity> cdsTmp1 = EntityOne.open(this, SupInfoEntity.class,
                    where -> where.eq("VineCorp_", supCorpNo));
            // Existing links are returned as they are, and the loop moves on to the next row.
            if (cdsTmp1.isPresent()) {
                dataOut().appendDataSet(cdsTmp1.dataSet());
                continue;
            }

            var ourInfo = ourInfoList.get(supCorpNo)
                    .orElseThrow(() -> new CorpNotFindException(supCorpNo));

            String shortName = ourInfo.getShortName_();

            // 供应商简称不允许重复
            EntityOne.open(this, SupInfoEntity.class, where -> where.eq("ShortName_", shortName))
                    .isPresentThrow(() -> new DataQueryException(
                            Lang.as("供应商简称 %s 已经存在, 不允许重复!"), shortName));

            String supCode = ScmTools.createCustomerNo(this, "S");

            cdsTmp1.orElseInsert(item -> {
                item.setCorpNo_(getCorpNo());
                item.setCode_(supCode);
                item.setShortName_(ourInfo.getShortName_());
                item.setName_(ourInfo.getName_());
                item.setCurrency_(ourInfo.getCurrency_());
                item.setInitAmount_(0.0);
                item.setContact_(ourInfo.getContact_());
                item.setAddress_(ourInfo.getAddress_());
                item.setTel1_(ourInfo.getTel_());
                item.setMobile_(ourInfo.getTel_());
                // SalesCode_ here is the current user's code, unlike AppendByCusApply, which uses
                // the corp number plus "01".
                item.setSalesCode_(getUserCode());
                item.setInVine_(false);
                item.setDepute_(false);
                item.setObjType_("1002");
                item.setPYCode_(PyIme.GetShortCode(ourInfo.getShortName_()));
                item.setPayType_(1);
                item.setAllowCreatePart_(false);
                item.setVineCorp_(supCorpNo);
                item.setDisable_(false);
                item.setGetLastUP_(false);
                item.setAccredit_(3);
            });

            dataOut().appendDataSet(cdsTmp1.dataSet());
        }
        return true;
    }

    // 查询供应商的进货笔数、退货笔数、进货金额、退货金额
    public boolean getPurInfo() throws DataValidateException {
        DataRow dataIn = dataIn().head();

        String supCode = dataIn.getString("SupCode_");

        DataValidateException.stopRun(Lang.as("供应商代码不允许为空！"), "", supCode);

        BuildQuery f = new BuildQuery(this);
        f.add("select sum(TInNum_) as TInNum_,");
        f.add("sum(TOutNum_) as TOutNum_,");
        f.add("sum(TInOriAmount_) as TInOriAmount_,");
        f.add("sum(TOutOriAmount_) as TOutOriAmount_");
        f.add("from (");
        f.add("select max(case when h.TB_ in('AB','AA') then 1 else 0 end) as TInNum_,");
        f.add("max(case when h.TB_='BG' then 1 else 0 end) as TOutNum_,");
        f.add("sum(case when h.TB_ in('AB','AA') then b.OriAmount_ else 0 end) as TInOriAmount_,");
        f.add("sum(case when h.TB_='BG' then b.OriAmount_ else 0 end) as TOutOriAmount_");
        f.add("from %s h", "TranA2H");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        // Only documents with Status_=1 count. The date bounds are compared as the strings the
        // caller sends.
        f.add("where h.CorpNo_='%s'", getCorpNo());
        f.add("and h.TBDate_ between '%s' and '%s'", Utils.safeString(dataIn.getString("TBDate_From")),
                Utils.safeString(dataIn.getString("TBDate_To")));
        f.add("and h.TB_ in('AB', 'AA', 'BG')");
        f.add("and h.SupCode_='%s' and h.Status_=1", Utils.safeString(supCode));
        f.add("group by h.TBNo_");
        f.add(")t");
        f.open();
        dataOut().appendDataSet(f.dataSet());

        return true;
    }

    /**
     * Makes sure a supplier exists that links to SupCorpNo_ and returns its short name, code and
     * the upstream corp's readme. When none exists, one is created from the corp profile in a
     * transaction. This path fixes the currency to CNY, PayType_ to 0 and Discount_ to 1.0, and
     * adds its own remark.
     */
    public boolean validateSup() throws ServiceExecuteException, DataQueryException,
            CorpNotFindException {
        DataRow headIn = dataIn().head();
        String supCorpNo = headIn.getString("SupCorpNo_");
        if ("".equals(supCorpNo)) {
            return fail(Lang.as("调用错误，供应商帐套不允许为空！"));
        }
        BuildQuery f1 = new BuildQuery(this);
        // Only the first linked row is read, even if several suppliers carry this VineCorp_.
        f1.setMaximum(1);
        f1.byField("CorpNo_", getCorpNo());
        f1.byField("VineCorp_", supCorpNo);
        f1.add("select * from %s", "supinfo");
        MysqlQuery cdsTmp1 = f1.open();
        DataRow headOut = dataOut().head();
        if (!cdsTmp1.eof()) {
            headOut.setValue("ShortName_", cdsTmp1.getString("ShortName_"));
            headOut.setValue("SupCode_", cdsTmp1.getString("Code_"));
            DataRow tmp = getMongoBookInfo(supCorpNo);
            headOut.setValue("readme_", tmp.getString("readme_"));
            return true;
        }
        try (Transaction tx = new Transaction(this)) {
            var ourinfo = ourInfoList.get(supCorpNo)
                    .orElseThrow(() -> new CorpNotFindException(supCorpNo));

            cdsTmp1.append();
            cdsTmp1.setValue("CorpNo_", getCorpNo());
            // The code is assigned before the short-name check. If that check throws, the
            // try-with-resources closes without a commit.
            cdsTmp1.setValue("Code_", ScmTools.createCustomerNo(this, "S"));

            String shortName = ourinfo.getShortName_();

            EntityOne
                    .open(this, SupInfoEntity.class, where -> where.eq("ShortName_", shortName))
                    .isPresentThrow(() -> new DataQueryException(Lang.as("供应商简称 %s 已经存在, 不允许重复!"), shortName));

            cdsTmp1.setValue("ShortName_", shortName);
            cdsTmp1.setValue("Name_", ourinfo.getName_());
            cdsTmp1.setValue("ObjType_", "1002");
            cdsTmp1.setValue("PYCode_", PyIme.GetShortCode(cdsTmp1.getString("ShortName_")));
            cdsTmp1.setValue("Discount_", 1.0);
            cdsTmp1.setValue("Contact_", ourinfo.getContact_());
            cdsTmp1.setValue("Tel1_", ourinfo.getTel_());
            cdsTmp1.setValue("Email_", ourinfo.getCorpMailbox_());
            cdsTmp1.setValue("Fax_", ourinfo.getFax_());
            cdsTmp1.setValue("Address_", ourinfo.getAddress_());
            cdsTmp1.setValue("VineCorp_", supCorpNo);
            cdsTmp1.setValue("Currency_", "CNY");
            cdsTmp1.setValue("InitAmount_", 0.0);
            cdsTmp1.setValue("AllowCreatePart_", false);
            cdsTmp1.setValue("Disable_", false);
            cdsTmp1.setValue("InVine_", false);
            cdsTmp1.setValue("Depute_", false);
            cdsTmp1.setValue("GetLastUP_", false);
            cdsTmp1.setValue("PayType_", 0);
            cdsTmp1.setValue("Accredit_", 3);
            cdsTmp1.setValue("Remark_", Lang.as("在线采购作业时系统自动建立"));
            // This raw query fills the creation and update audit fields directly, with UpdateKey_
            // set to a new GUID.
            cdsTmp1.setValue("AppDate_", new Datetime());
            cdsTmp1.setValue("AppUser_", getUserCode());
            cdsTmp1.setValue("UpdateUser_", getUserCode());
            cdsTmp1.setValue("UpdateDate_", new Datetime());
            cdsTmp1.setValue("UpdateKey_", Utils.newGuid());
            cdsTmp1.post();
            tx.commit();

            headOut.setValue("ShortName_", ourinfo.getShortName_());
            headOut.setValue("SupCode_", cdsTmp1.getString("Code_"));
            DataRow tmp = getMongoBookInfo(supCorpNo);
            headOut.setValue("readme_", tmp.getString("readme_"));
        }
        return true;
    }

    /**
     * Copies the supplier row into the output head when it is found. A missing supplier still
     * returns true with an empty head.
     */
    public boolean getSupInfo() {
        DataRow headIn = dataIn().head();
        String supCode = headIn.getString("SupCode_");

        if ("".equals(supCode)) {
            return fail(Lang.as("调用错误，供应商代码不允许为空！"));
        }
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("Code_", supCode);
        f.add("select * from %s", "supinfo");
        f.open();
        if (!f.dataSet().eof()) {
            dataOut().head().copyValues(f.dataSet().current());
        }
        return true;
    }

    /**
     * Lists the enabled suppliers that have a non-empty VineCorp_, optionally narrowed to one
     * upstream corp.
     */
    public boolean getSupList() {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("Disable_", 0);
        f.byParam("VineCorp_<>''");
        f.byParam("VineCorp_ is not null");
        if (dataIn().head().hasValue("SupCorpNo_")) {
            f.byField("VineCorp_", dataIn().head().getString("SupCorpNo_"));
        }
        f.add("select Code_,VineCorp_,ShortName_,Contact_,Mobile_,Tel1_");
        f.add("from %s", "supinfo");
        f.open();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * Throws if this corp has no enabled linked supplier. It then fetches the link cards in which
     * this corp is the customer, overlays the local VineCorp_ and short name on each card whose
     * SupCode_ matches, and adds book info from Mongo to every card.
     */
    public DataSet getSupLink(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select ShortName_,VineCorp_ from %s ", "supinfo");
        cdsTmp.add("where CorpNo_='%s' and Disable_=0 and VineCorp_<>'' and VineCorp_ is not null",
                handle.getCorpNo());
        cdsTmp.add("order by VineCorp_");
        cdsTmp.openReadonly();
        DataValidateException.stopRun(
                Lang.as("您未与任何系统供应商建立互联，无法获取供应商帐套信息！"),
                cdsTmp.eof());

        // 调用关系卡接口获取上游供应商数据，并合并本地的供应商简称
        DataSet linkCard = CspServer.target(ApiLinkCard.class)
                .getLinkInfo(handle, DataRow.of("CusCorpNo_", handle.getCorpNo(), "Check_", false));
        // Cards are sorted by application date, newest first. Cards without a local match keep
        // whatever VineCorp_ the service returned.
        linkCard.setSort("AppDate_ DESC");
        while (linkCard.fetch()) {
            if (cdsTmp.locate("VineCorp_", linkCard.getString("SupCode_"))) {
                linkCard.setValue("VineCorp_", cdsTmp.getString("VineCorp_"));
                linkCard.setValue("ShortName_", cdsTmp.getString("ShortName_"));
            }
        }
        // first() repositions the cursor after the fetch loop has run to the end.
        linkCard.first();
        for (DataRow record : linkCard) {
            DataRow row = getMongoBookInfo(record.getString("VineCorp_"));
            record.setValue("readme_", row.getString("readme_"));
            record.setValue("attestCategory_", row.getInt("attestCategory_"));
            record.setValue("iconImage_", row.getString("iconImage_"));
        }
        return linkCard.setState(1);
    }

    /**
     * Lists the corps that allow mall sharing. locate on VineCorp_ adds each corp only once.
     * Mobile_ comes from the corp's Tel_, and book info comes from Mongo.
     */
    public boolean getSupMail() {
        DataSet cdsTmp = CspServer.target(ApiVineOptions.class)
                .getAllowMallShareCorp(this, DataRow.of());
        DataSet dataOut = dataOut();
        while (cdsTmp.fetch()) {
            if (!dataOut.locate("VineCorp_", cdsTmp.getString("CorpNo_"))) {
                dataOut.append();
                dataOut.setValue("VineCorp_", cdsTmp.getString("CorpNo_"));
                dataOut.setValue("ShortName_", cdsTmp.getString("ShortName_"));
                dataOut.setValue("Contact_", cdsTmp.getString("Contact_"));
                dataOut.setValue("Mobile_", cdsTmp.getString("Tel_"));
                DataRow row = getMongoBookInfo(cdsTmp.getString("CorpNo_"));
                dataOut.setValue("readme_", row.getString("readme_"));
                dataOut.setValue("attestCategory_", row.getInt("attestCategory_"));
                dataOut.setValue("iconImage_", row.getString("iconImage_"));
            }
        }
        return true;
    }

    /**
     * 获取各上游供应商帐套中的商品广告，参数 SupCorpNo_、Source_、SrcType_
     */
    public boolean getSupCorpNoAD() {
        // For each enabled linked supplier corp, or only the given SupCorpNo_, asks that corp's
        // own ApiSupInfo.getSupAD for its ads and appends them all. A failing remote call throws
        // and stops the loop.
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select VineCorp_ from %s", "supinfo");
        ds.add("where CorpNo_='%s' and Disable_=0", getCorpNo());
        // ifnull(...,'') excludes both null and empty VineCorp_ values.
        ds.add("and ifnull(VineCorp_,'')<>''");
        if (headIn.hasValue("SupCorpNo_")) {
            ds.add("and VineCorp_='%s'", Utils.safeString(headIn.getString("SupCorpNo_")));
        }
        ds.open();
        for (; ds.fetch(); ) {
            String supCorpNo = ds.getString("VineCorp_");
            // This local dataOut holds one corp's remote result, while dataOut() is the service
            // output the results are appended to.
            DataSet dataOut = ErpServer.target(ApiSupInfo.class, supCorpNo)
                    .getSupAD(this, DataRow.of(
                            "Source_", headIn.getString("Source_"),
                            "SrcType_", headIn.getString("SrcType_")
                    ))
                    .elseThrow();
            dataOut().appendDataSet(dataOut);
        }
        return true;
    }

    /**
     * Registers a new corp for an existing supplier that has no VineCorp_ yet. Everything is
     * checked first: name, contact, mobile format, that no corp or user already owns the mobile,
     * and the address. Then the corp is created through ApiOurInfo, its number is written into
     * VineCorp_, a link card is created and the step is logged permanently. The local transaction
     * commits only after every step succeeds.
     */
    public IStatus createCorpNo(DataSet dataIn, DataSet dataOut) throws Exception {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn.head();
            DataValidateException.stopRun(Lang.as("协力供应商代码不允许为空!"), !headIn.hasValue("Code_"));
            String code = headIn.getString("Code_");
            EntityOne<SupInfoEntity> cdsSup = EntityOne.open(this, SupInfoEntity.class, code)
                    .isEmptyThrow(() -> new DataValidateException(Lang.as("找不到对应的协力供应商信息!")));

            SupInfoEntity supInfo = cdsSup.get();

            String supCorpNo = supInfo.getVineCorp_();
            // A supplier that is already linked to a corp is rejected.
            DataValidateException.stopRun(Lang.as("协力供应商的帐套已存在!"), !"".equals(supCorpNo));

            String shortName = supInfo.getShortName_();
            DataValidateException.stopRun(Lang.as("协力供应商简称不允许为空!"), "".equals(shortName));

            String name = supInfo.getName_();
            DataValidateException.stopRun(Lang.as("协力供应商全称不允许为空!"), "".equals(name));

            String contact = supInfo.getContact_().orElse("");
            DataValidateException.stopRun(Lang.as("联系人不允许为空!"), "".equals(contact));

            // A null or empty mobile becomes "" so that the whitespace strip and the checks below
            // run safely.
            String mobile = Utils.isEmpty(supInfo.getMobile_()) ? "" : supInfo.getMobile_();

            mobile = mobile.replaceAll("\\s+", "");

            DataValidateException.stopRun(Lang.as("手机号码不允许为空!"), "".equals(mobile));
            // After whitespace is removed the mobile must be "1" followed by ten digits, so "100
            // 0000 0000" becomes "10000000000" and passes.
            DataValidateException.stopRun(Lang.as("协力供应商的手机号码格式无效!"), !mobile.matches("1\\d{10}"));
            // 判断帐套是否存在，存在则无法建立帐套互联
            DataValidateException.stopRun(Lang.as("已经有帐套的手机号码，不能建立互联关系，请来联系客服处理"), existsCorpNo(mobile));
            // 手机号已注册帐号时不允许建立互联
            DataValidateException.stopRun(Lang.as("已经有帐号的手机号码，不能建立互联关系，请来联系客服处理"), existsUserCode(mobile));

            //整理地址
            String address = supInfo.getAddress_();
            DataValidateException.stopRun(Lang.as("协力供应商的联系地址不允许为空"), "".equals(address));
            String area1 = "";
            String area2 = "";
            // The markers are tried in order. The first one found splits off area1, including the
            // marker, from the address. The next one found in the remainder splits off area2 and
            // ends the loop. "甲省乙市丙区丁路" gives "甲省", "乙市" and "丙区丁路", while "乙市丙区X" gives "乙市",
            // "丙区" and "X".
            String[] arr = {Lang.as("省"), Lang.as("市"), Lang.as("区"), Lang.as("县")};
            for (String str : arr) {
                int index = address.indexOf(str);
                if (index == -1) {
                    continue;
                }
                if (!"".equals(area1)) {
                    area2 = address.substring(0, index + 1);
                    address = address.substring(index + 1);
                    break;
                }
                area1 = address.substring(0, index + 1);
                address = address.substring(index + 1);
            }

            // 创建帐套
            DataRow headIn2 = new DataRow();
            // The new corp takes the current corp's Industry_. Its IndustryCode_ is the code of
            // the industry whose name matches the fixed label, and a RuntimeException is raised
            // when no such industry exists.
            String industry = ourInfoList.get(getCorpNo()).orElseThrow(() -> new CorpNotFindException(getCorpNo()))
                    .getIndustry_();

            String industryCode = industryList.stream()
                    .filter(item -> "制造业普及版".equals(item.getName_()))// 只需要制造业普及版的帐套
                    .findFirst()
                    .orElseThrow(() -> new RuntimeException(String.format(Lang.as("【%s】行业找不到，请联系客服处理！"), "制造业普及版")))
                    .getCode_();

            headIn2.setValue("Industry_", industry);
            headIn2.setValue("IndustryCode_", industryCode);
            headIn2.setValue("ShortName_", shortName);
            headIn2.setValue("Name_", name);
            headIn2.setValue("Contact_", contact);
            headIn2.setValue("MaxUserNum_", 3);
            headIn2.setValue("Tel_", mobile);
            headIn2.setValue("ManagerPhone_", mobile);
            headIn2.setValue("Area1_", area1);
            headIn2.setValue("Area2_", area2);
            headIn2.setValue("Address_", address);
            headIn2.setValue("PaymentType_", 1);
            headIn2.setValue("Status_", 1);
            headIn2.setValue("Remark_", supInfo.getRemark_());
            var svr2 = CspServer.target(ApiOurInfo.class)
                    .Append(this, headIn2.toDataSet());
            // A failed corp creation throws with the service's message. Otherwise the returned
            // CorpNo_ becomes the supplier's link.
            DataValidateException.stopRun(svr2.message(), svr2.isFail());
            supCorpNo = svr2.getString("CorpNo_");

            // Copies the corp number into an effectively final local so the lambda can capture it.
            String newSupCorpNo = supCorpNo;
            cdsSup.update(item -> item.setVineCorp_(newSupCorpNo));

            // 建立互联关系卡
            String linkCardNo = createLink(supCorpNo, code);

            dataOut.head().setValue("SupCorpNo_", supCorpNo);
            dataOut.head().setValue("LinkCard_", linkCardNo);

            String tempStr = String.format(Lang.as("%s 依照协力商 %s 的资料创建了上游帐套 %s"), getSession().getUserName(), code, supCorpNo);
            HistoryLevel.Forever.append(this, tempStr);

            tx.commit();
        }
        return success();
    }

    // 判断帐套手机是否存在
    private boolean existsCorpNo(String mobile) throws ServiceExecuteException {
        // True when the CSP service finds a corp whose manager phone is this mobile.
        DataSet cdsTmp = CspServer.target(ApiOurInfo.class)
                .checkManagerPhone(this, mobile);
        return !cdsTmp.eof();
    }

    // 判断帐号手机是否存在
    private boolean existsUserCode(String mobile) throws ServiceExecuteException {
        // A failed lookup raises a RuntimeException rather than being treated as "no user".
        var cdsTmp = CspServer.target(ApiUserInfo.class).checkMobile(this, DataRow.of("Mobile_", mobile).toDataSet());
        if (cdsTmp.isFail())
            throw new RuntimeException(cdsTmp.message());
        return !cdsTmp.eof();
    }

    // 建立关系卡
    private String createLink(String supCorpNo, String code) throws DataValidateException {
        // Builds the link card with this corp as customer and the new corp as supplier. It is
        // marked final, its AccEndDate_ is 1188 months from today and its customer level is 2. The
        // card also records both sides' codes: the upstream customer code and the local supplier
        // code. The CardNo_ is returned, and a failure throws.
        DataRow headIn = new DataRow();
        headIn.setValue("CusCode_", getCorpNo());
        headIn.setValue("SupCode_", supCorpNo);
        headIn.setValue("CardType_", 0);
        headIn.setValue("Final_", true);
        headIn.setValue("AccEndDate_", new FastDate().inc(Datetime.DateType.Month, 1188));
        headIn.setValue("CusUPLevel_", 2);
        String downCusCode = getCusCode(supCorpNo);
        headIn.setValue("DownCusCode_", downCusCode);
        headIn.setValue("UpSupCode_", code);
        headIn.setValue("Remark_", Lang.as("关联上游协力供应商自动建立"));
        var svr = CspServer.target(ApiLinkCard2.class).Append(this, headIn);
        DataValidateException.stopRun(svr.message(), svr.isFail());
        return svr.head().getString("CardNo_");
    }

    // 获取客户编号，返回编号，若存在原先编号则不建立
    private String getCusCode(String supCorpNo) throws DataValidateException {
        // 判断有无客户代码
        var dataCus1 = ErpServer.target(ApiCusInfo.class, supCorpNo)
                .getCusInfoByCusCorpNo(this, DataRow.of("CusCorpNo_", getCorpNo()));
        DataValidateException.stopRun(dataCus1.message(), !dataCus1.isOk());
        // An existing customer record for this corp in the upstream corp is reused as it is.
        if (!dataCus1.eof())
            return dataCus1.getString("Code_");
        // 在上游建立客户资料
        var dataIn = new DataSet();
        // Otherwise the upstream corp creates that customer through a remote call under a token
        // for that corp, and the lookup then runs again.
        dataIn.append().setValue("CusCode_", getCorpNo());
        var svr2 = CrmServices.TAppCusInfo.AppendCusInfoByCusVineCorp.callRemote(new RemoteToken(this, supCorpNo), dataIn);
        DataValidateException.stopRun(svr2.message(), !svr2.isOk());
        // 重新获取客户资料
        var dataCus3 = ErpServer.target(ApiCusInfo.class, supCorpNo)
                .getCusInfoByCusCorpNo(this, DataRow.of("CusCorpNo_", getCorpNo()));
        DataValidateException.stopRun(dataCus3.message(), !dataCus3.isOk());
        // If the record is still missing after creation, the call throws rather than returning an
        // empty code.
        DataValidateException.stopRun(Lang.as("系统异常，更新客户供应商资料失败"), dataCus3.eof());
        return dataCus3.getString("Code_");
    }

    // 从 Mongo 获取帐套的介绍、认证类别及图标
    private DataRow getMongoBookInfo(String corpNo) {
        // Reads the corp's readme, attestation category and icon from Mongo. With no document an
        // empty DataRow is returned, so callers read the default values.
        MongoQuery attr = new MongoQuery(this);
        attr.add("select readme_,attestCategory_,iconImage_ from %s",
                MongoTable.getBookInfo());
        attr.add("where corpNo_='%s'", Utils.safeString(corpNo));
        attr.open();
        return attr.eof() ? new DataRow() : attr.current();
    }

    public boolean getSupAPAmount() {
        double total = 0;
        DataRow headIn = dataIn().head();
        // The sign of the current month's AP end amount is flipped, so a stored -500 is reported
        // as APAmount_ 500.
        String cusCode = headIn.getString("SupCode_");
        if ("".equals(cusCode)) {
            return fail(Lang.as("供应商代码不允许为空！"));
        }
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select EndAmount_ from %s where CorpNo_='%s' and ObjCode_='%s' and YM_=%s and TB_='AP'",
                "ARAPamount", getCorpNo(), Utils.safeString(cusCode), new Datetime().getYearMonth());
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            total = cdsTmp.getDouble("EndAmount_");
        }
        dataOut().head().setValue("APAmount_", -total);
        return true;
    }

    public boolean writeSupVineCorp() throws DataQueryException {
        DataRow headIn = dataIn().head();
        // Overwrites VineCorp_ unconditionally, so an empty input clears the link. Only a missing
        // supplier throws.
        String supCode = headIn.getString("SupCode_");
        String vineCorp = headIn.getString("VineCorp_");

        if (Utils.isEmpty(supCode))
            return fail(Lang.as("供应商代码不允许为空"));
        EntityOne
                .open(this, SupInfoEntity.class, supCode)
                .isEmptyThrow(() -> new DataQueryException(
                        String.format(Lang.as("未查到供应商基本信息，供应商代码：%s"), supCode)))
                .update(item -> item.setVineCorp_(vineCorp));
        return true;
    }

    public DataSet updateFinal(IHandle handle, DataSet dataIn) throws SupNotFindException, DataValidateException, DataQueryException {
        // A single Final_ from the head applies to every input row. Setting true needs the finish
        // right and setting false needs the cancel right. Rows updated before a failing row stay
        // updated, because no transaction wraps the loop.
        boolean fnl = dataIn.head().getBoolean("Final_");
        while (dataIn.fetch()) {
            String supCode = dataIn.getString("SupCode_");
            if (Utils.isEmpty(supCode)) {
                throw new DataValidateException(Lang.as("供应商代码不允许为空！"));
            }
            var cdsTmp = EntityOne
                    .open(this, SupInfoEntity.class, supCode)
                    .isEmptyThrow(() -> new SupNotFindException(supCode));

            String procCode = "purchase.base.manage";
            boolean fnlCompetence = SecurityPolice.check(this, procCode, "finish");
            boolean canCompetence = SecurityPolice.check(this, procCode, "cancel");
            if (!fnlCompetence && fnl)
                throw new DataValidateException(Lang.as("很遗憾，您未有生效供应商的权限，无法操作"));
            if (!canCompetence && !fnl)
                throw new DataValidateException(Lang.as("很遗憾，您未有撤销供应商的权限，无法操作"));
            cdsTmp.update(item -> item.setFinal_(fnl));
        }
        // updateFinal plugins run once, after all rows have been updated.
        for (var item : PluginFactory.getPlugins(this, Plugin_TAppSupInfo_updateFinal.class)) {
            item.updateFinal_afterOpen(this, dataIn);
        }
        return new DataSet().setState(1);
    }

    public DataSet getSupAsShortName(IHandle handle, DataRow headIn) {
        // Only the keys present in the head become conditions, and the result is returned with OK
        // status even when no row matches.
        var entitySup = EntityOne.open(handle, SupInfoEntity.class, where -> {
            if (headIn.hasValue("Code_")) {
                where.eq("Code_", headIn.getString("Code_"));
            }
            if (headIn.hasValue("ShortName_")) {
                where.eq("ShortName_", headIn.getString("ShortName_"));
            }
            if (headIn.hasValue("Disable_")) {
                where.eq("Disable_", headIn.getBoolean("Disable_"));
            }
        });
        return entitySup.dataSet().setOk();
    }

    @Description("查询厂商资料的分类")
    public DataSet overview(IHandle handle, DataRow headIn) {
        // Counts the enabled suppliers per SupType_. Types 0 to 4 get their own labels, and any
        // other type number falls into the last label.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select (case when SupType_=0 then '普通供应商' when SupType_=1 then '协力供应商' ");
        query.add("when SupType_=2 then '渠道供应商' when SupType_=3 then '个体户供应商' when SupType_=4 then '云仓供应商' else '物流供应商' end) as key_,");
        query.add("count(*) as value_");
        query.add("from %s", "supinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        query.add("and disable_=0 ");
        query.add("group by SupType_");
        query.openReadonly();
        return query.setOk();
    }

    @Description("根据供应商简称查询集团内的数据")
    @DataValidate(value = "ShortName_", name = "供应商简称不允许为空")
    public DataSet searchGroupByShortName(IHandle handle, DataRow headIn) {
        // Searches the group's sub-corps when there are any, otherwise only the current corp.
        // CorpName_ shows the sub-corp's name, or its number when the map has none.
        Map<String, String> map = DitengCommon.getSubCorpMap(handle);

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "supinfo");
        SqlWhere where = query.addWhere();
        if (Utils.isEmpty(map)) {
            where.eq("CorpNo_", handle.getCorpNo());

        } else
            where.in("CorpNo_", map.keySet());

        where.eq("ShortName_", headIn.getString("ShortName_")).build();
        query.openReadonly();
        while (query.fetch()) {
            query.setValue("CorpName_", map.getOrDefault(query.getString("CorpNo_"), query.getString("CorpNo_")));
        }
        return query.setOk();
    }

    @DataValidate("SupCorpNo_")
    public DataSet getSupCode(IHandle handle, DataRow headIn) {
        // Only the first supplier linked to SupCorpNo_ is considered. The result is an error when
        // no supplier is linked or when that supplier is disabled.
        String supCorpNo = Utils.safeString(headIn.getString("SupCorpNo_"));
        DataSet dataOut = new DataSet();
        MysqlQuery cdsSup = new MysqlQuery(handle);
        cdsSup.add("select Code_,Disable_ from %s", "supinfo");
        cdsSup.add("where CorpNo_='%s' and VineCorp_='%s'", handle.getCorpNo(),
                supCorpNo);
        cdsSup.open();

        if (cdsSup.eof()) {
            dataOut.setMessage(String.format(Lang.as("CorpNo %s 未查询到 %s 供应商"),
                    handle.getCorpNo(), headIn.getString("SupCorpNo_")));
            return dataOut.setError();
        }
        if (cdsSup.getBoolean("Disable_")) {
            dataOut.setMessage(String.format(Lang.as("%s 供应商已停用"),
                    headIn.getString("SupCorpNo_")));
            return dataOut.setError();
        }

        dataOut.head().setValue("SupCode_", cdsSup.getString("Code_"));
        return dataOut.setOk();
    }

    @Override
    @DataValidate("Source_")
    public DataSet getSupAD(IHandle handle, DataRow headIn) {
        String corpNo = handle.getCorpNo();
        String source = Utils.safeString(headIn.getString("Source_"));
        // SrcType_ selects the folder from ImageGather.folders, with 5 as the default key. Files
        // are looked up under that folder name joined to the source with "-".
        String srcType =
                ImageGather.folders.get(headIn.hasValue("SrcType_") ? headIn.getInt("SrcType_") : 5);

        MyOss myOss = new MyOss(handle);
        DataSet supFile = myOss.getFileLinkList(corpNo, null,
                corpNo, null,
                srcType + "-" + source, true);

        DataSet ds = new DataSet();
        // Each file's url_, data1_ and data2_ become FileUrl_, PartCode_ and ExternalLinks_.
        while (supFile.fetch()) {
            ds.append();
            ds.setValue("FileUrl_", supFile.getString("url_"));
            ds.setValue("PartCode_", supFile.getString("data1_"));
            ds.setValue("ExternalLinks_", supFile.getString("data2_"));
        }
        return ds.setOk().disableStorage();
    }

    @DataValidate("SupCorpNo_")
    public DataSet getSupInfoByCorpNo(IHandle handle, DataRow headIn) {
        var supCorpNo = Utils.safeString(headIn.getString("SupCorpNo_"));
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        // Returns the book-info row of the given corp from the system table.
        cdsTmp.add("select * from %s where CorpNo_='%s'",
                systemTable.getBookInfo(),
                supCorpNo);
        return cdsTmp.open().setOk().disableStorage();
    }

    @DataValidate("SupCorpNo_")
    public DataSet getSupInfoBySupCorpNo(IHandle handle, DataRow headIn) {
        String supCorpNo = Utils.safeString(headIn.getString("SupCorpNo_"));
        String cusCorpNo = handle.getCorpNo();
        MysqlQuery cdsSup = new MysqlQuery(handle);
        // Returns every local supplier row linked to that upstream corp.
        cdsSup.add("select * from %s where CorpNo_='%s' and VineCorp_='%s'",
                "supinfo",
                cusCorpNo, supCorpNo);
        return cdsSup.open().setOk().disableStorage();
    }

    @DataValidate("SupCorpNo_")
    public DataSet cusAppendSup(IHandle handle, DataRow headIn) {
        // Creates a local supplier for an upstream corp or reuses the existing one, and returns
        // its code either way. An unknown corp returns a DataSet carrying only a message.
        String supCorpNo = Utils.safeString(headIn.getString("SupCorpNo_"));
        var one = ourInfoList.get(supCorpNo);
        if (one.isEmpty()) {
            return new DataSet()
                    .setMessage(String.format(Lang.as("%s 帐套代码不存在"), supCorpNo));
        }

        OurInfoEntity ourInfo = one.get();
        Original original = ourInfo.getOriginal_();

        EntityOne<SupInfoEntity> cdsTmp1 = EntityOne.open(
                handle, SupInfoEntity.class,
                where -> where.eq("VineCorp_", supCorpNo)
        );

        // The code is decided before orElseInsert so both paths return it, and a new number is
        // generated only when no link exists.
        final String code;
        if (cdsTmp1.isPresent()) {
            code = cdsTmp1.get().getCode_();
        } else {
            code = ScmTools.createCustomerNo(handle, "S");
        }

        cdsTmp1.orElseInsert(item -> {
            item.setCorpNo_(handle.getCorpNo());
            item.setCode_(code);
            item.setShortName_(ourInfo.getShortName_());
            item.setName_(ourInfo.getName_());
            item.setCurrency_(ourInfo.getCurrency_());
            item.setInitAmount_(0.0);
            // A corp whose origin is CSM gets the 云仓供应商 supplier type. Others keep the entity's
            // default type.
            if (original == Original.CSM) {
                item.setSupType_(SupInfoEntity.SupType.云仓供应商.ordinal());
            }
            item.setContact_(ourInfo.getContact_());
            item.setAddress_(getAddress(ourInfo));
            item.setTel1_(ourInfo.getTel_());
            // Mobile_ comes from the corp's manager phone, unlike the other creators, which copy
            // Tel_.
            item.setMobile_(ourInfo.getManagerPhone_());
            item.setSalesCode_(handle.getUserCode());
            item.setInVine_(false);
            item.setDepute_(false);
            item.setObjType_("1002");
            item.setPYCode_(PyIme.GetShortCode(ourInfo.getShortName_()));
            item.setPayType_(1);
            item.setAllowCreatePart_(false);
            item.setVineCorp_(supCorpNo);
            item.setDisable_(false);
            item.setGetLastUP_(false);
            item.setAccredit_(3);
            item.setRemark_(Lang.as("上游创建互联"));
        });
        var dataOut = new DataSet();
        dataOut.head().setValue("SupCode_", code);
        return dataOut.setOk();
    }

    @NotNull
    private static String getAddress(OurInfoEntity ourInfo) {
        // Concatenates the trimmed area parts and the address with no separators. " 甲省", "乙市" and
        // "丁路" give "甲省乙市丁路", and area 5 is not included.
        String address = "";
        if (Utils.isNotEmpty(ourInfo.getArea1_())) {
            address += ourInfo.getArea1_().trim();
        }
        if (Utils.isNotEmpty(ourInfo.getArea2_())) {
            address += ourInfo.getArea2_().trim();
        }
        if (Utils.isNotEmpty(ourInfo.getArea3_())) {
            address += ourInfo.getArea3_().trim();
        }
        if (Utils.isNotEmpty(ourInfo.getArea4_())) {
            address += ourInfo.getArea4_().trim();
        }
        if (Utils.isNotEmpty(ourInfo.getAddress_())) {
            address += ourInfo.getAddress_().trim();
        }
        return address;
    }

    @DataValidate("SupCorpNo_")
    public DataSet getMySupCodeByCusCorpNo(IHandle handle, DataRow headIn) {
        // Returns the code of the enabled supplier linked to the given upstream corp, and an empty
        // set when there is none.
        String supCorpNo = Utils.safeString(headIn.getString("SupCorpNo_"));
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select Code_ from %s", "supinfo");
        cdsTmp.add("where CorpNo_='%s' and VineCorp_='%s' and Disable_=0",
                handle.getCorpNo(),
                supCorpNo);
        return cdsTmp.open().setOk().disableStorage();
    }

    /**
     * 本方法作为上游调用下游，实现互联接口
     * 根据供应商代码，修改相应的供应商的帐套
     */
    @DataValidates({@DataValidate("SupCorpNo_"), @DataValidate("SupCode_")})
    public DataSet updateVineCorp(IHandle handle, DataRow headIn) {
        // Called by an upstream corp. Only when the stored VineCorp_ differs is it rewritten and
        // SupType_ set to 1. A matching value leaves the row untouched.
        String supCorpNo = Utils.safeString(headIn.getString("SupCorpNo_"));
        String supCode = Utils.safeString(headIn.getString("SupCode_"));
        var cdsSup = EntityOne.open(handle, SupInfoEntity.class, supCode);

        if (cdsSup.isEmpty()) {
            return new DataSet()
                    .setMessage(String.format(Lang.as("【%s】的供应商资料中不存在代码为【%s】的资料"), handle.getCorpNo(), supCode));
        }

        //执行更新操作
        if (!supCorpNo.equals(cdsSup.get().getVineCorp_())) {
            cdsSup.update(item -> {
                item.setVineCorp_(supCorpNo);
                item.setSupType_(1);
            });
        }
        return new DataSet().setOk();
    }

    @DataValidate(value = "UpSupCode_", message = "客户代码不允许为空")
    public DataSet updateBySupCode(IHandle handle, DataRow headIn) {
        // A missing supplier returns a message-only DataSet from inside the try, so the
        // transaction closes uncommitted. An absent SupCorpNo_ writes an empty VineCorp_.
        String upSupCode = Utils.safeString(headIn.getString("UpSupCode_"));
        String supCorpNo = Utils.safeString(headIn.getString("SupCorpNo_"));
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery dsSup = new MysqlQuery(handle);
            dsSup.add("select * from %s", "supinfo");
            dsSup.add("where CorpNo_='%s'", handle.getCorpNo());
            dsSup.add("and Code_='%s'", upSupCode);
            dsSup.open();

            if (dsSup.eof())
                return new DataSet()
                        .setMessage(String.format(Lang.as("厂商代码【%s】不存在，无法修改！"),
                                upSupCode));
            dsSup.edit();
            dsSup.setValue("VineCorp_", supCorpNo);
            dsSup.post();
            tx.commit();
        }
        return new DataSet().setOk();
    }

    @DataValidate("sup_code_")
    public DataSet searchProc(IHandle handle, DataRow headIn) throws DataException {
        String supCode = headIn.getString("sup_code_");

        // The set is made writable so that the looked-up names can be added to each row.
        DataSet dataSet = EntityMany.open(handle, SupinfoProcessEntity.class, supCode).dataSet();
        dataSet.setReadonly(false);

        var bomsList = EntityQuery.findBatch(handle, BomProcessEntity.class);
        var deptList = EntityQuery.findBatch(handle, DeptEntity.class);

        // Process, department and line names come from lists loaded in one batch. The department
        // and line codes are both looked up in the department list.
        while (dataSet.fetch()) {
            String prcCode = dataSet.getString("proc_code_");
            dataSet.setValue("proc_name_",
                    bomsList.getOrDefault(BomProcessEntity::getName_, prcCode));
            String deptCode = dataSet.getString("dept_code_");
            String lineCode = dataSet.getString("line_code_");
            dataSet.setValue("dept_name_",
                    deptList.getOrDefault(DeptEntity::getName_, deptCode));
            dataSet.setValue("line_name_",
                    deptList.getOrDefault(DeptEntity::getName_, lineCode));
        }
        return dataSet.setOk();
    }

    @DataValidates(value = {
            @DataValidate("sup_code_"),
            @DataValidate("proc_code_")
    })
    public DataSet appendProc(IHandle handle, DataRow headIn) throws DataException {
        // Registers an outsourced process for a supplier. Two departments are created through
        // appendDeputeDept, a workshop under the process department's parent and a line under that
        // workshop, and then the link row that records both is inserted.
        String supCode = headIn.getString("sup_code_");
        String procCode = headIn.getString("proc_code_");

        var supInfo =
                EntityOne.open(handle, SupInfoEntity.class, supCode)
                        .isEmptyThrow(() -> new DataValidateException("厂商资料不存在"))
                        .get();
        String shortName = supInfo.getShortName_();

        var procInfo =
                EntityOne.open(handle, BomProcessEntity.class, procCode)
                        .isEmptyThrow(() -> new DataValidateException("制程信息不存在"))
                        .get();
        String workshop = procInfo.getDeptCode_();
        //判断有无委外部门，即工序有无进行维护
        if (Utils.isEmpty(workshop)) {
            throw new DataQueryException(Lang.as("制程 %s 没有维护部门，请先维护"), procCode);
        }
        // The parent is the process department code minus its last four characters, so "00010002"
        // gives "0001".
        String center = workshop.substring(0, workshop.length() - 4);
        String procName = procInfo.getName_();
        String deptName = String.join("-", procName, "委外车间");
        String lineName = String.join("-", procName, "委外", shortName);

        // A duplicate is rejected before any department is created, and the same check is repeated
        // on insert.
        EntityOne
                .open(handle, SupinfoProcessEntity.class, supCode, procCode)
                .isPresentThrow(() -> new DataValidateException("制程代码不允许重复登记"));
        var dataDept = PdmServices.TAppDept.appendDeputeDept.callLocal(handle, DataRow.of(
                        "Name_", deptName,
                        "PCode_", center))
                .elseThrow();
        String deptCode = dataDept.head().getString("Code_");
        var dataLine = PdmServices.TAppDept.appendDeputeDept.callLocal(handle, DataRow.of(
                        "Name_", lineName,
                        "PCode_", deptCode))
                .elseThrow();
        String lineCode = dataLine.head().getString("Code_");

        EntityOne
                .open(handle, SupinfoProcessEntity.class, supCode, procCode)
                .isPresentThrow(() -> new DataValidateException("制程代码不允许重复登记"))
                .orElseInsert(item -> {
                    item.setCorp_no_(handle.getCorpNo());
                    item.setSup_code_(supCode);
                    item.setProc_code_(procCode);
                    item.setDept_code_(deptCode);
                    item.setLine_code_(lineCode);
                    item.setRemark_(headIn.getString("remark_"));
                });
        return new DataSet().setOk();
    }

    @DataValidates(value = {
            @DataValidate("sup_code_"),
            @DataValidate("proc_code_")
    })
    public DataSet downloadProc(IHandle handle, DataRow headIn) throws DataException {
        String supCode = headIn.getString("sup_code_");
        String procCode = headIn.getString("proc_code_");

        // Returns the process link row with the process, department and line names added.
        DataSet dataSet = EntityOne
                .open(handle, SupinfoProcessEntity.class, supCode, procCode)
                .isEmptyThrow(() -> new DataValidateException("委外制程不存在"))
                .dataSet();
        dataSet.setReadonly(false);

        var procInfo =
                EntityOne.open(handle, BomProcessEntity.class, procCode)
                        .isEmptyThrow(() -> new DataValidateException("制程信息不存在"))
                        .get();
        dataSet.setValue("proc_name_", procInfo.getName_());

        String deptCode = dataSet.getString("dept_code_");
        String lineCode = dataSet.getString("line_code_");

        var deptList = EntityQuery.findBatch(handle, DeptEntity.class);
        dataSet.setValue("dept_name_",
                deptList.getOrDefault(DeptEntity::getName_, deptCode));
        dataSet.setValue("line_name_",
                deptList.getOrDefault(DeptEntity::getName_, lineCode));
        return dataSet.setOk();
    }

    @DataValidates(value = {
            @DataValidate("sup_code_"),
            @DataValidate("proc_code_")
    })
    public DataSet modifyProc(IHandle handle, DataRow headIn) throws DataException {
        String supCode = headIn.getString("sup_code_");
        String procCode = headIn.getString("proc_code_");

        // Only the remark can change. Departments and codes stay as appendProc set them.
        EntityOne
                .open(handle, SupinfoProcessEntity.class, supCode, procCode)
                .isEmptyThrow(() -> new DataValidateException("委外制程不存在"))
                .update(item -> item.setRemark_(headIn.getString("remark_")));
        return new DataSet().setOk();
    }

    @DataValidates(value = {
            @DataValidate("sup_code_"),
            @DataValidate("proc_code_")
    })
    public DataSet deleteProc(IHandle handle, DataRow headIn) throws DataException {
        String supCode = headIn.getString("sup_code_");
        String procCode = headIn.getString("proc_code_");

        // Deletes only the link row. The departments that appendProc created are not removed.
        EntityOne
                .open(handle, SupinfoProcessEntity.class, supCode, procCode)
                .isEmptyThrow(() -> new DataValidateException("委外制程不存在"))
                .delete();
        return new DataSet().setOk();
    }

    public DataSet getSupInfo(IHandle handle, DataRow headIn) {
        // A missing code and an unknown supplier each return a DataSet carrying only a message.
        if (!headIn.hasValue("SupCode_"))
            return new DataSet().setMessage(Lang.as("供应商代码为空！"));
        String supCode = headIn.getString("SupCode_");
        var entity = EntityOne.open(handle, SupInfoEntity.class, supCode);
        if (entity.isEmpty())
            return new DataSet().setMessage(String.format("供应商 %s 不存在！", supCode));
        return entity.dataSet().setOk();
    }

    /**
     * Download plugins add conditions to the BuildQuery before the SQL is built, then post-process
     * the decorated rows.
     */
    public interface Plugin_TAppSupInfo_Download extends Plugin {

        void Download_attachWhere(IHandle handle, BuildQuery f, DataRow headIn) throws DataQueryException;

        void Download_afterOpen(IHandle handle, DataRow headIn, DataSet dataSet) throws DataQueryException;

    }

    /**
     * Append_verifyPost can veto the insert by returning false. Append_afterOpen runs after the
     * insert, when NetSupCode_ is in the head.
     */
    public interface Plugin_TAppSupInfo_Append extends Plugin {

        boolean Append_verifyPost(IHandle handle, DataRow headIn, DataSet dataOut, SupInfoEntity entity) throws DataQueryException;

        void Append_afterOpen(IHandle handle, DataRow headIn) throws DataValidateException;

    }

    /**
     * Modify ignores the boolean from modify_verifyShortName and uses only the conditions it adds
     * to the where.
     */
    public interface Plugin_TAppSupInfo_Modify extends Plugin {

        boolean modify_verifyShortName(IHandle handle, SqlWhere where, SupInfoEntity entity);

        void modify_afterPost(IHandle handle, DataRow headIn) throws DataValidateException;
    }

    /**
     * Called after the supplier rows and accounting objects are changed, before the SyncERP upload
     * and the commit.
     */
    public interface Plugin_TAppSupInfo_update_SupInfo_Disable extends Plugin {

        void update_SupInfo_Disable_afterOpen(IHandle handle, DataSet dataIn, DataSet dataOut) throws DataQueryException;

    }

    /**
     * Called once with the whole input after every row's Final_ has been updated.
     */
    public interface Plugin_TAppSupInfo_updateFinal extends Plugin {

        void updateFinal_afterOpen(IHandle handle, DataSet dataIn) throws DataQueryException;

    }

}
