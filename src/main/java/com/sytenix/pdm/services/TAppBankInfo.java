/*
 * Maintains a company's bank and cash accounts in the scmbank table: listing them with balances,
 * creating, modifying, deleting, reading the default account and switching the usage state. Each
 * new account gets an object code from TAppObjType.Append through getObjCode, and that code is
 * stored on the account. A nonzero opening balance is written twice: first to the AcBankInit
 * record for the accounting start year-month (saveInitAmount), then to that month's BankAmount row
 * (saveToBankAmount). Append, Modify and Delete run inside one Transaction, so their related
 * writes are committed together only at the end. Every query is limited to the current
 * getCorpNo().
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.UsedEnum;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AccountingObjEntity;
import site.diteng.common.accounting.other.AccCodeNotFindException;
import site.diteng.common.accounting.services.TAppAccType2;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.AccInitYearMonth;
import site.diteng.common.cash.entity.AcBankInitEntity;
import site.diteng.common.cash.entity.BankConfigInfoEntity;
import site.diteng.common.cash.entity.BankInfoEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.sign.FinanceServices;

/**
 * Prototype scope makes Spring build a new instance for each bean lookup; getObjCode and Delete
 * get sibling services this way and fill their dataIn before calling them.
 */
@Component
@Scope("prototype")
public class TAppBankInfo extends CustomService {
    /**
     * Turns user codes into display names for the AppName and UpdateName columns that Download
     * adds.
     */
    @Autowired
    private UserList userList;
    /**
     * Supplies the default currency when the input gives none, both for new accounts and for the
     * seeded default accounts.
     */
    @Autowired
    public CurrencyRate currencyRate;
    // 获取最大顺序号
    public boolean maxIndex() {
        // Returns the largest It_ for the company as one row in dataOut; with no accounts SQL max
        // gives a single row whose It_ is null.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.add("select max(It_) as It_ from %s", "scmbank");
        MysqlQuery ds = f.open();
        dataOut().appendDataSet(ds);
        return true;
    }

    // 获取所有银行账户信息
    public boolean Download() throws DataValidateException {
        // Any filter below sets initBank to false, so default accounts are seeded only when an
        // unfiltered list comes back empty. A search for a name that does not exist therefore
        // returns nothing and creates nothing.
        DataRow headIn = dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("bi.CorpNo_", getCorpNo());
        // 未设置任何查询条件时，才允许自动初始化默认账户
        boolean initBank = true;
        if (headIn.hasValue("Name_")) {
            f.byField("bi.Name_", headIn.getString("Name_"));
            initBank = false;
        }
        if (headIn.hasValue("Type_")) {
            // The BankType enum is parsed from the input and compared by its ordinal, so Type_
            // holds the ordinal integer.
            f.byField("bi.Type_", headIn.getEnum("Type_", BankInfoEntity.BankType.class).ordinal());
            initBank = false;
        }
        if (headIn.hasValue("FastBank")) {
            // Only the presence of FastBank matters and its value is ignored; it removes the
            // collection account from the result.
            f.byParam("bi.Name_<>'代收账户'");
            initBank = false;
        }
        if (headIn.hasValue("Code_")) {
            f.byField("bi.Code_", headIn.getString("Code_"));
            initBank = false;
        }
        if (headIn.hasValue("Disable_")) {
            f.byField("bi.Disable_", headIn.getString("Disable_"));
            initBank = false;
        }
        if (headIn.hasValue("Used_")) {
            f.byField("Used_", headIn.getInt("Used_"));
            initBank = false;
        }
        if (headIn.hasValue("ShareInfo_")) {
            f.byField("ShareInfo_", headIn.getBoolean("ShareInfo_"));
            initBank = false;
        }
        if (headIn.hasValue("SearchText_")) {
            // byLink matches the search text against any of the five code, name and account
            // columns.
            f.byLink(new String[]{"bi.Code_", "bi.Name_", "bi.AccountName_", "bi.AccountNo_", "bi.AccountBank_"}, headIn.getString("SearchText_"));
            initBank = false;
        }
        f.add("select bi.UID_,bi.It_,bi.AccountName_,bi.Name_,bi.Type_,bi.AccountBank_,bi.AccountNo_,bi.IsDefault_,");
        f.add("bi.Currency_,bi.AppDate_,bi.UpdateUser_,bi.UpdateDate_,bi.Code_,ba.InitAmount_,ba.InAmount_,ba.OutAmount_,");
        f.add("bi.Disable_,bi.Automatic_,bi.DealType_,bi.PreHost_,bi.PrePassword_,bi.TermId_,bi.ShareInfo_,");
        f.add("bi.Custid_,bi.Cusopr_,bi.Remark_,bi.AppUser_,bi.Used_,bc.ConfigClass_,bc.ConfigContent_,ba.EndAmount_");
        f.add("from %s bi", "scmbank");
        // Balances are joined only for the accounting start year-month, so the four amount columns
        // are that month's figures. Accounts without a BankAmount row in that month come back with
        // null amounts from the left join.
        f.add("left join %s ba on bi.CorpNo_=ba.CorpNo_ and bi.Name_=ba.BankCode_ and ba.YM_='%s'", "BankAmount", AccInitYearMonth.getYearMonth(this));
        f.add("left join %s bc on bi.CorpNo_=bc.CorpNo_ and bi.Name_=bc.Name_", "scmbankconfig");
        f.setOrderText("order by bi.It_");
        MysqlQuery cdsTmp = f.open();
        // On an empty, unfiltered result the dataset is cleared, the two default accounts are
        // inserted, and attach re-runs the same command text so the new rows are read back.
        if (cdsTmp.eof() && initBank) {
            cdsTmp.clear();
            // 如果查询结果为空，则自动创建 现金 和 代收账户
            appendDefaultBank();
            cdsTmp.attach(f.getCommandText());
        }
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            // 检查编号是否存在
            if ("".equals(cdsTmp.getString("Code_"))) {
                cdsTmp.edit();
                cdsTmp.setValue("Code_", getObjCode(cdsTmp.getString("Name_")));
                cdsTmp.post();
            }
            dataOut().append();
            // All query columns are copied first; the two looked-up user names are then added to
            // the same output row.
            dataOut().current().copyValues(cdsTmp.current());

            // 补充授权人
            String appUser = cdsTmp.getString("AppUser_");
            dataOut().setValue("AppName", userList.getName(appUser));

            // 补充最后修改人
            String updateUser = cdsTmp.getString("UpdateUser_");
            dataOut().setValue("UpdateName", userList.getName(updateUser));
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private void appendDefaultBank() throws DataValidateException {
        // The list is opened with a UID_ = 0 condition and used here only for its two insert
        // calls.
        EntityMany<BankInfoEntity> loadList = EntityMany.open(this, BankInfoEntity.class,
                (SqlWhere where) -> where.eq("UID_", 0));
        //如果没有资料，让程序初始自动加两个账户:1.现金，2.代收账户
        //1.现金
        String cashCode = getObjCode(Lang.as("现金"));
        // The object code is created before the insert because getObjCode appends a TAppObjType
        // record and returns its Code_.
        loadList.insert(entity -> {
            entity.setCorpNo_(getCorpNo());
            entity.setIt_(1);
            entity.setCode_(cashCode);
            entity.setName_(Lang.as("现金"));
            entity.setAccountName_(Lang.as("(老板姓名)"));
            entity.setAccountBank_(Lang.as("(现金)"));
            entity.setAccountNo_("");
            entity.setInitAmount_(0D);
            entity.setIsDefault_(false);
            entity.setShareInfo_(false);
            entity.setUsed_(UsedEnum.使用中);
            entity.setCurrency_(currencyRate.DefaultCurrency());
        });
        //2.代收账户
        String collCode = getObjCode( Lang.as("代收账户"));
        // Same fields as the cash account apart from name, code and bank text.
        loadList.insert(entity -> {
            entity.setCorpNo_(getCorpNo());
            entity.setIt_(1);
            entity.setCode_(collCode);
            entity.setName_(Lang.as("代收账户"));
            entity.setAccountName_(Lang.as("(老板姓名)"));
            entity.setAccountBank_(Lang.as("(代收账户)"));
            entity.setAccountNo_("");
            entity.setInitAmount_(0D);
            entity.setIsDefault_(false);
            entity.setShareInfo_(false);
            entity.setUsed_(UsedEnum.使用中);
            entity.setCurrency_(currencyRate.DefaultCurrency());
        });
    }

    // 新增银行帐户
    @DataValidate(value = "Name_", message = "银行账户简称不允许为空！")
    public boolean Append() throws DataValidateException {
        // Everything up to tx.commit is written in this transaction: object code, account,
        // accounting object, API config and opening balances. An exception anywhere before the end
        // skips the commit.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();

            String bankName = headIn.getString("Name_");

            int it = headIn.getInt("It_");
            // An It_ of 0 means no order number was given, so the next one is max + 1. For
            // example, a largest It_ of 3 gives 4, and ifnull makes the first account 1.
            if (it == 0) {
                SqlQuery cdsTmp = new MysqlQuery(this);
                cdsTmp.add("select ifnull(max(It_),0) as It_ from %s where CorpNo_='%s'", "scmbank", getCorpNo());
                cdsTmp.open();
                if (!cdsTmp.eof()) {
                    it = cdsTmp.getInt("It_") + 1;
                } else {
                    it = 1;
                }
            }

            // 判断当前新增的银行是否是默认银行，如果是的话那就需要将原来的默认去除
            boolean def = headIn.getBoolean("IsDefault_");
            // Clearing IsDefault_ on the loaded accounts before the insert leaves the new account
            // as the only default.
            if (def) {
                // 将全部银行账户的是否默认字段都设置为False
                EntityMany.open(this, BankInfoEntity.class)
                        .updateAll((BankInfoEntity item) -> item.setIsDefault_(false));
            }

            // 判断表中是否中已经存在同名账户
            EntityOne<BankInfoEntity> loadOne = EntityOne.open(this, BankInfoEntity.class,
                    (SqlWhere where) -> where.eq("Name_", bankName));
            // The duplicate check runs before getObjCode, so a rejected name never reaches
            // object-code creation.
            if (!loadOne.isEmpty()) {
                throw new DataValidateException(String.format(Lang.as("银行帐户 %s 已经存在，不允许重复建立！"), bankName));
            }
            // 获取ObjCode，自动新增会计科目对象代码信息
            String bankCode = getObjCode(bankName);

            // 自动新增银行信息
            int it1 = it;
            // it1 is an effectively final copy of it, which the lambda needs because it was
            // reassigned above. orElseInsert inserts because loadOne is known to be empty here.
            loadOne.orElseInsert((BankInfoEntity entity) -> {
                entity.setCorpNo_(getCorpNo());
                entity.setIt_(it1);
                entity.setCode_(bankCode);
                entity.setName_(bankName);
                entity.setType_(headIn.getInt("Type_"));
                entity.setAccountName_(headIn.getString("AccountName_"));
                entity.setAccountBank_(headIn.getString("AccountBank_"));
                entity.setAccountNo_(headIn.getString("AccountNo_"));
                entity.setIsDefault_(headIn.getBoolean("IsDefault_"));
                entity.setShareInfo_(headIn.getBoolean("ShareInfo_"));
                entity.setDisable_(headIn.getBoolean("Disable_"));
                entity.setUsed_(UsedEnum.使用中);
                entity.setInitAmount_(headIn.getDouble("InitAmount_"));
                entity.setOriAmount_(0D);
                entity.setRemark_(headIn.getString("Remark_"));
                // An explicit currency wins; otherwise the company default is used.
                if (headIn.hasValue("Currency_")) {
                    entity.setCurrency_(headIn.getString("Currency_"));
                } else {
                    entity.setCurrency_(currencyRate.DefaultCurrency());
                }
            });
            // 自动新增会计科目对象代码信息
           FinanceServices.SvrAccountingObj.append.callLocal(this, DataRow.of(
                    "code_", bankCode,
                    "name_", bankName,
                    "obj_type_", AccountingObjEntity.ObjTypeEnum.银行
            ));

            // 如果新增银行帐户的过程中填写了API配置信息，那就自动新增到银行配置表中
            if (headIn.hasValue("ConfigClass_") && headIn.hasValue("ConfigContent_")) {
                // The config row is keyed by the account name and is written only when both config
                // fields are present; orElseInsert leaves an existing row unchanged.
                EntityOne.open(this, BankConfigInfoEntity.class, new String[]{bankName})
                        .orElseInsert((BankConfigInfoEntity item) -> {
                            item.setName_(bankName);
                            item.setConfigClass_(headIn.getString("ConfigClass_"));
                            item.setConfigContent_(headIn.getString("ConfigContent_"));
                        });
            }

            // 将建账金额自动写入BankAmount
            double initAmount = headIn.getDouble("InitAmount_");
            // A zero opening balance writes no balance records. saveInitAmount runs first because
            // it can throw when the opening record is already final, which stops the BankAmount
            // write too.
            if (initAmount != 0) {
                saveInitAmount(bankName, initAmount);
                saveToBankAmount(bankName, initAmount);
            }

            // The generated object code goes back to the caller in the output head.
            dataOut().head().setValue("Code_", bankCode);
            tx.commit();

            return true;
        }
    }

    /**
     * Inserts or updates the BankAmount row keyed by company, start year-month and BankCode_,
     * which here holds the account name. A new row has EndAmount_ equal to the opening amount. An
     * existing row keeps its movements: opening 1000, in 300, out 200 gives an end balance of
     * 1100.
     */
    private void saveToBankAmount(String bankName, double initAmount) {
        String initYM = AccInitYearMonth.getYearMonth(this);
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("YM_", initYM);
        f.byField("BankCode_", bankName);
        f.add("select * from %s", "BankAmount");
        MysqlQuery cdsTmp = f.open();
        if (cdsTmp.eof()) {
            cdsTmp.append();
            cdsTmp.setValue("CorpNo_", getCorpNo());
            cdsTmp.setValue("YM_", initYM);
            cdsTmp.setValue("BankCode_", bankName);
            cdsTmp.setValue("InitAmount_", initAmount);
            cdsTmp.setValue("InAmount_", 0);
            cdsTmp.setValue("OutAmount_", 0);
            cdsTmp.setValue("EndAmount_", initAmount);
        } else {
            cdsTmp.edit();
            cdsTmp.setValue("InitAmount_", initAmount);
            cdsTmp.setValue("EndAmount_", initAmount + cdsTmp.getDouble("InAmount_") - cdsTmp.getDouble("OutAmount_"));
        }
        cdsTmp.post();
    }

    //响应作业 TAppObjType.Append
    public String getObjCode(String bankName) throws DataValidateException {
        // A fresh TAppObjType is filled with parent code, name, remark and IgnoreError, then
        // Append is called directly. Its output Code_ becomes the account's object code; a false
        // return raises an exception.
        TAppObjType app = Application.getBean(this, TAppObjType.class);
        DataRow headIn = app.dataIn().head();
        headIn.setValue("PCode_", "1004");
        headIn.setValue("Name_", bankName);
        headIn.setValue("Remark_", Lang.as("(由银行帐户自动建立)"));
        headIn.setValue("IgnoreError", true);
        if (app.Append()) {
            return app.dataOut().head().getString("Code_");
        } else {
            throw new DataValidateException(Lang.as("无法建立对象资料！"));
        }
    }

    // 修改银行帐户
    public boolean Modify() throws DataValidateException {
        // Runs in one transaction, so a failed balance sync also skips the account update.
        try (Transaction tx = new Transaction(this)) {
            String bankName = dataIn().head().getString("Name_");
            DataRow headIn = dataIn().head();

            // 判断当前新增的银行是否是默认银行，如果是的话那就需要将原来的默认去除
            boolean def = headIn.getBoolean("IsDefault_");
            // The defaults are cleared before the update, which then sets this account's
            // IsDefault_ to def, so at most this account stays default.
            if (def) {
                // 将全部银行账户的是否默认字段都设置为False
                EntityMany.open(this, BankInfoEntity.class)
                        .updateAll((BankInfoEntity item) -> item.setIsDefault_(false));
            }

            // The account is found by Name_; Name_ is the lookup key and is never changed, so an
            // account cannot be renamed here.
            EntityOne<BankInfoEntity> loadOne = EntityOne.open(this, BankInfoEntity.class,
                    (SqlWhere where) -> where.eq("Name_", bankName))
                    .isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("银行帐户 %s 不存在，无法执行删除动作！"), bankName)));
            //查看期初余额是否改变，如果变了，则同步更新期初资料
            boolean saveInit = false;
            // The stored opening amount is compared with the input. Only a change syncs AcBankInit
            // and BankAmount, and a finalized opening record makes this throw.
            if (loadOne.get().getInitAmount_() != headIn.getDouble("InitAmount_")) {
                saveInitAmount(bankName, headIn.getDouble("InitAmount_"));
                saveToBankAmount(bankName, headIn.getDouble("InitAmount_"));
                saveInit = true;
            }
            // After the balance writes, the entity is reloaded so the update starts from the row
            // as it is currently stored.
            if (saveInit)
                loadOne = EntityOne.open(this, BankInfoEntity.class, (SqlWhere where) -> where.eq("Name_", bankName));
            // Code_, Type_ and Used_ are not touched here; Currency_ changes only when the input
            // provides it.
            loadOne.update(entity -> {
                entity.setIt_(headIn.getInt("It_"));
                entity.setAccountName_(headIn.getString("AccountName_"));
                entity.setAccountBank_(headIn.getString("AccountBank_"));
                entity.setAccountNo_(headIn.getString("AccountNo_"));
                entity.setIsDefault_(def);
                entity.setShareInfo_(headIn.getBoolean("ShareInfo_"));
                entity.setDisable_(headIn.getBoolean("Disable_"));
                entity.setInitAmount_(headIn.getDouble("InitAmount_"));
                entity.setRemark_(headIn.getString("Remark_"));
                entity.setPreHost_(headIn.getString("PreHost_"));
                entity.setTermId_(headIn.getString("TermId_"));
                entity.setAutomatic_(headIn.getInt("Automatic_"));
                entity.setDealType_(headIn.getInt("DealType_"));
                entity.setCustid_(headIn.getString("Custid_"));
                entity.setCusopr_(headIn.getString("Cusopr_"));
                if (headIn.hasValue("Currency_")) {
                    entity.setCurrency_(headIn.getString("Currency_"));
                }
            });

            tx.commit();
            return true;
        }
    }
    // 默认银行资料获取
    public boolean getDefBank() throws DataValidateException {
        //判断是否有默认银行资料
        @SuppressWarnings("unchecked")
        EntityMany<BankInfoEntity> bankMany = EntityMany.open(this, BankInfoEntity.class,
                (SqlWhere where) -> where.eq("IsDefault_", true));
        // The first account flagged as default supplies the name; without one the cash account's
        // name is returned.
        if (bankMany.isPresent()) {
            dataOut().head().setValue("Name_", bankMany.get(0).getName_());
        } else {
            dataOut().head().setValue("Name_", Lang.as("现金"));
        }
        return true;
    }

    // 删除银行帐户
    public boolean Delete() throws AccCodeNotFindException, WorkingException, DataValidateException, DataQueryException {
        // The accounting subject and object code are deleted before the usage checks. A later
        // exception skips tx.commit, so those deletions are not committed.
        try (Transaction tx = new Transaction(this)) {
            String bankName = dataIn().head().getString("Name_");

            EntityOne<BankInfoEntity> loadOne = EntityOne.open(this, BankInfoEntity.class,
                    (SqlWhere where) -> where.eq("Name_", bankName))
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("银行帐户 %s 不存在，无法执行删除动作！"), bankName));

            BankInfoEntity entity = loadOne.get();
            // 删除科目资料
            String accCode = entity.getAccCode_();
            // The accounting subject is deleted only when AccCode_ is set and still exists in
            // AccType2; a false return from TAppAccType2.Delete means it is in use.
            if (!Utils.isEmpty(accCode) && DBExists(String.format("select * from %s where CorpNo_='%s' and Code_='%s'", "AccType2", getCorpNo(), accCode))) {
                TAppAccType2 app2 = Application.getBean(this, TAppAccType2.class);
                app2.dataIn().head().setValue("Code_", accCode);
                if (!app2.Delete()) {
                    throw new WorkingException(String.format(Lang.as("银行帐户 %s 已被使用，不允许删除！"), bankName));
                }
            }
            // 删除对象代码
            if (!Utils.isEmpty(entity.getCode_())) {
                // The object code created by getObjCode is removed through TAppObjType.Delete.
                TAppObjType app1 = Application.getBean(this, TAppObjType.class);
                app1.dataIn().head().setValue("Code_", entity.getCode_());
                if (!app1.Delete()) {
                    throw new WorkingException(Lang.as("无法删除相关连的对象代码！"));
                }
            }

            {
                // 检查收款资料
                BuildQuery f1 = new BuildQuery(this);
                f1.byField("CorpNo_", getCorpNo());
                f1.byField("BankName_", bankName);
                // One row is enough to prove that receipts use this account, so the fetch is
                // capped at 1.
                f1.setMaximum(1);
                f1.add("select * from %s", "ARCashH");
                f1.open();
                if (!f1.dataSet().eof()) {
                    throw new DataValidateException(Lang.as("该银行帐号已存在收款数据，无法删除该银行帐号！"));
                }

            }

            {
                // 检查付款资料
                BuildQuery f2 = new BuildQuery(this);
                f2.byField("CorpNo_", getCorpNo());
                f2.byField("BankName_", bankName);
                // Payments are checked the same way; any match blocks the delete.
                f2.setMaximum(1);
                f2.add("select * from %s", "APCashH");
                f2.open();
                if (!f2.dataSet().eof()) {
                    throw new DataValidateException(Lang.as("该银行帐号已存在付款数据，无法删除该银行帐号！"));
                }
            }

            // 删除银行帐户信息
            loadOne.delete();

            tx.commit();
            return true;
        }
    }

    /**
     * 存入银行账号期初金额
     * @throws DataValidateException 期初余额已经生效，不允许修改
     */
    private void saveInitAmount(String bankCode, double initAmount) throws DataValidateException {
        // 判断账户期初余额单据是否生效
        String initYM = AccInitYearMonth.getYearMonth(this);

        // The opening record is keyed by start year-month and the bankCode parameter, which
        // callers pass as the account name.
        EntityOne<AcBankInitEntity> entityOne = EntityOne.open(this, AcBankInitEntity.class, initYM, bankCode);
        if (entityOne.isPresent()) {
            AcBankInitEntity entity = entityOne.get();
            // An unchanged amount returns before the final check, so resubmitting the same value
            // succeeds even on a finalized record. For example, a final record of 500 and an input
            // of 500 passes.
            if (entity.getAmount_() == initAmount) {
                return;
            }
            // A finalized record with a different amount cannot be changed.
            if (entity.getFinal_()) {
                throw new DataValidateException(String.format(Lang.as("银行帐户 %s 的期初余额已经生效，不允许变更！"), bankCode));
            }
            //存储期初修改信息
            entityOne.update((AcBankInitEntity item) -> item.setAmount_(initAmount));
        } else {
            //1.期初资料未生成 2.新增
            entityOne.orElseInsert((AcBankInitEntity item) -> {
                // A new opening record starts as not final, so later edits remain allowed.
                item.setYm_(initYM);
                item.setBank_name_(bankCode);
                item.setAmount_(initAmount);
                item.setFinal_(false);
                item.setRemark_(Lang.as("银行基本资料录入"));
            });
        }
    }

    /**
     * 设置银行帐户是否可用
     *
     * @return 如果成功返回True，否则抛出异常
     * @throws DataValidateException 如果银行账号当前期末余额不为0，则无法停用该账号
     */
    public boolean updateUsed() throws DataValidateException, DataQueryException {
        // Changes only Used_ on the account found by Name_ and rejects an empty name through
        // stopRun.
        DataRow headIn = dataIn().head();

        String name = headIn.getString("Name_");
        DataValidateException.stopRun(Lang.as("银行名称不允许为空！"), Utils.isEmpty(name));
        Enum<?> used = headIn.getEnum("Used_", UsedEnum.class);
        // 序号2表示停用
        if (used.ordinal() == 2) {
            // The balance check runs only for UsedEnum ordinal 2 and reads the current calendar
            // month, not the accounting start month. With no BankAmount row the change is allowed;
            // a nonzero EndAmount_ blocks it.
            BuildQuery f = new BuildQuery(this);
            String yearMonth = new Datetime().getYearMonth();
            f.byField("CorpNo_", getCorpNo());
            f.byField("YM_", yearMonth);
            f.byField("BankCode_", name);
            f.add("select * from %s", "BankAmount");
            MysqlQuery ds = f.open();
            if (!ds.eof()) {
                double amount = ds.getDouble("EndAmount_");
                if (amount != 0) {
                    throw new DataValidateException(String.format(Lang.as("银行账户 %s 当前期末余额不为0，不允许停用"), name));
                }
            }
        }
        // A missing account raises DataQueryException. The parsed enum is cast back to UsedEnum
        // for the setter.
        EntityOne.open(this, BankInfoEntity.class, (SqlWhere where) -> where.eq("Name_", name))
                .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("银行账户 %s 不存在，无法执行！"), name)))
                .update(item -> item.setUsed_((UsedEnum) used));
        return true;
    }
}
