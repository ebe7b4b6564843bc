/*
 * Serves supplier price quotations. Each quotation is a header row in PartSupplyH plus item rows
 * in PartSupplyB, keyed by corporation and document number. The query methods build SQL from the
 * request head and add supplier or process names from batch caches. Save, called through the
 * permission-checked append and modify, writes the header and items in one transaction, logs price
 * changes and renumbers the items. update_status sends each request to the void, cancel or confirm
 * routine; each one reloads the document through OpenTranDetail_1 before it checks permissions and
 * state. The plugin interfaces at the end let extensions add output fields or contract data.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;

import com.sytenix.sup.forms.SupinfoProcessEntity;
import com.sytenix.sup.services.TAppSupInfo;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.CsmAccessEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.SupplyQuotationGrade;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.ord.services.TBChangeLog;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.CsmServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.stock.bo.SyncERP;

/**
 * Prototype scope makes Spring create a new instance for every lookup instead of sharing a
 * singleton.
 */
@Component
@Scope("prototype")
public class TAppPartSupply extends CustomService {
    /**
     * Turns user codes into display names in download and getReportData.
     */
    @Autowired
    private UserList userList;
    /**
     * Supplies the corporation short name printed by getReportData.
     */
    @Autowired
    private OurInfoList ourInfoList;

    /**
     * Returns, for one supplier, the most recent confirmed quotation line of each part. Type_
     * "today" keeps only documents dated today. "unQuote" keeps parts whose latest quote is older
     * than today and that have no confirmed quote today. Any other Type_ returns every latest
     * line. The supplier short name goes into the output head.
     */
    public boolean searchQuotePartDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();

        // stopRun throws when its condition is true, so an empty supplier code ends the call
        // before any query runs.
        DataValidateException.stopRun(Lang.as("供应商代码不能为空"),
                !headIn.hasValue("SupCode_"));
        String supCode = headIn.getString("SupCode_");
        String type = headIn.getString("Type_");

        // 1.获取参数
        BuildQuery f = new BuildQuery(this);
        // These conditions filter the outer query; the derived table below writes its own
        // corporation and Final_ filter into its SQL text.
        f.byField("ph.CorpNo_", getCorpNo());
        f.byField("ph.SupCode_", supCode);
        f.byField("ph.Final_", true);

        f.add("select pb.TBNo_,pb.It_,pb.PartCode_,pb.Unit_,ph.SupCode_,pb.Desc_,pb.Spec_,pb.OriUP_ from %s ph", "PartSupplyH");
        f.add("inner join %s pb on ph.CorpNo_=pb.CorpNo_ and ph.TBNo_=pb.TBNo_", "PartSupplyB");
        // The derived table keeps the highest item UID_ per supplier and part among confirmed
        // documents. For example, if part P has confirmed lines with UID_ 10 and 25 for this
        // supplier, only the line with UID_ 25 joins through.
        f.add("inner join (select max(b.UID_) as UID_,h.SupCode_ from %s h", "PartSupplyH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "PartSupplyB");
        f.add("where h.CorpNo_='%s' and h.Final_=1 group by h.SupCode_,b.PartCode_) s on s.UID_=pb.UID_ and s.SupCode_=ph.SupCode_", getCorpNo());
        if ("today".equals(type)) {
            f.byField("ph.TBDate_", new FastDate());
        } else if ("unQuote".equals(type)) {
            // Two conditions together: the latest quote is not dated today, and the part is not on
            // any confirmed quote of this supplier dated today.
            f.byParam(String.format("ph.TBDate_<>'%s'", new FastDate()));
            // The subquery lists the parts this supplier quoted today on confirmed documents. The
            // supplier code passes through Utils.safeString before it is formatted into the SQL.
            f.byParam(String.format("pb.PartCode_ not in (select PartCode_ from %s ph inner join %s pb on ph.CorpNo_=pb.CorpNo_ and ph.TBNo_=pb.TBNo_ where ph.CorpNo_='%s' and ph.Final_=1 and ph.TBDate_='%s' and ph.SupCode_='%s')", "PartSupplyH", "PartSupplyB", getCorpNo(), new FastDate(), Utils.safeString(supCode)));
        }

        // The rows are copied into the service output, and the supplier name is then set on that
        // output's head.
        DataSet dataOut = dataOut().appendDataSet(f.open());
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        dataOut.head().setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, supCode));
        return true;
    }

    /**
     * Builds one row per supplier with confirmed quotations, or only the requested supplier when
     * SupCode_ is given. For each row it adds the supplier name, the count of distinct parts ever
     * quoted, the count quoted today, and their difference. For example, 12 parts in total with 5
     * quoted today gives UnQuotePart_ 7.
     */
    public boolean searchQuotePartSum() {
        DataRow headIn = dataIn().head();

        // 1.获取参数
        BuildQuery f = new BuildQuery(this);
        f.add("select SupCode_ from %s", "PartSupplyH");
        f.byField("CorpNo_", getCorpNo());
        if (headIn.hasValue("SupCode_")) {
            f.byField("SupCode_", headIn.getString("SupCode_"));
        }
        f.byField("Final_", true);
        // The group by clause is passed as order text so that it lands after the where conditions
        // and each supplier appears once.
        f.setOrderText("group by SupCode_");
        DataSet dataOut = f.open();

        // 2.处理主体
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        // One query object serves both counts for every supplier; each helper clears it before
        // building its own SQL.
        MysqlQuery ds = new MysqlQuery(this);
        while (dataOut.fetch()) {
            // 2.1.计算数据
            String supCode = dataOut.getString("SupCode_");
            int sumQuotePart = getSumQuotePart(ds, supCode);
            int todayQuotePart = getTodayQuotePart(ds, supCode);
            // 2.2.封装数据
            dataOut.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, supCode));
            dataOut.setValue("SumQuotePart_", sumQuotePart);
            dataOut.setValue("TodayQuotePart_", todayQuotePart);
            dataOut.setValue("UnQuotePart_", sumQuotePart - todayQuotePart);
        }
        // The rows were enriched in the local result set, and the whole set is then appended to
        // the service output.
        dataOut().appendDataSet(dataOut);
        return true;
    }

    /**
     * Counts distinct part codes on this supplier's confirmed documents dated today, so a part
     * quoted on two documents today counts once. The shared query is cleared first so SQL or rows
     * from the previous call are not mixed in.
     */
    private int getTodayQuotePart(MysqlQuery ds, String supCode) {
        ds.clear();
        ds.add("select count(distinct PartCode_) as PartNum_ from %s ph", "PartSupplyH");
        ds.add("inner join %s pb on ph.CorpNo_=pb.CorpNo_ and ph.TBNo_=pb.TBNo_", "PartSupplyB");
        ds.addWhere().eq("ph.CorpNo_", getCorpNo()).eq("ph.SupCode_", supCode).build();
        ds.add("and ph.Final_=1");
        ds.add("and ph.TBDate_='%s'", new FastDate());
        ds.open();
        return ds.getInt("PartNum_");
    }

    /**
     * Same count as getTodayQuotePart with no date filter, so it covers every confirmed document
     * of the supplier.
     */
    private int getSumQuotePart(MysqlQuery ds, String supCode) {
        ds.clear();
        ds.add("select count(distinct PartCode_) as PartNum_ from %s ph", "PartSupplyH");
        ds.add("inner join %s pb on ph.CorpNo_=pb.CorpNo_ and ph.TBNo_=pb.TBNo_", "PartSupplyB");
        ds.addWhere().eq("ph.CorpNo_", getCorpNo()).eq("ph.SupCode_", supCode).build();
        ds.add("and ph.Final_=1");
        ds.open();
        return ds.getInt("PartNum_");
    }

    // 暂存单据
    public boolean Save() throws TBNoNotFindException, DataValidateException, DataException {
        // Saves a draft quotation. It checks the supplier, assigns a number when TBNo_ is empty
        // and inserts or updates the header. It then deletes stored items missing from the input,
        // updates or appends the input items with change-log entries, renumbers It_, reloads the
        // document with names, and runs the contract plugins. commit is reached only after all of
        // these steps finish.
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);

            DataRow headIn = dataIn().head();
            // The input head is rejected when Final_ is set, because copyRecord below copies
            // Final_ from the input and a draft save must not mark the document confirmed.
            if (headIn.getBoolean("Final_")) {
                throw new DataValidateException(Lang.as("调用错误，不能保存已生效的数据！"));
            }

            // 检查供应商资料是否有效
            MysqlQuery cdsSup = new MysqlQuery(this);
            // The supplier must exist in supinfo for this corporation, otherwise the save stops
            // before anything is written.
            cdsSup.add("select Code_ from %s", "supinfo");
            cdsSup.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", headIn.getString("SupCode_")).build();
            cdsSup.open();
            if (cdsSup.eof()) {
                throw new DataValidateException(Lang.as("供应商不存在，请检查您的输入或退出系统再试一次！"));
            }

            // A TB_ value that TBType does not recognise falls back to CD, the type used for the
            // number, header and change log.
            TBType tb = TBType.ofElse(headIn.getString("TB_"), TBType.CD);
            String tbNo = headIn.getString("TBNo_");
            // An empty number means a new document, and BuildTBNo issues the next number for the
            // type.
            if ("".equals(tbNo)) {
                tbNo = BuildTBNo.CreateOfTB(this, tb);
            }
            // Loads any stored header and items for the number. A newly issued number finds none,
            // so the header is appended.
            OpenTranDetail_1(cdsTranH, cdsTranB, tbNo);
            if (cdsTranH.eof()) {
                cdsTranH.append();
                // Creator and creation time are set only when the header is first appended, so
                // later edits keep them.
                cdsTranH.setValue("AppUser_", this.getUserCode());
                cdsTranH.setValue("AppDate_", new Datetime());
            } else {
                // The stored header is checked again, because an input Final_ of false does not
                // prove that the saved document is still a draft.
                if (cdsTranH.getBoolean("Final_")) {
                    throw new DataValidateException(Lang.as("调用错误，不能保存已生效的数据！"));
                }
                cdsTranH.edit();
            }
            // Read before the input overwrites it, so the plugin step can tell when the contract
            // flag goes from true to false.
            boolean oldIsContract = cdsTranH.getBoolean("IsContract_");
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
            cdsTranH.copyRecord(headIn,
                    "TBDate_,ManageNo_,SupCode_,Remark_,Status_,Final_,ProcCode_".split(","));
            cdsTranH.setValue("TB_", tb.name());
            cdsTranH.setValue("TBNo_", tbNo);
            // Optional header fields are written only when present, so an edit that omits them
            // keeps the stored values.
            if (headIn.hasValue("TaxType_")) {
                cdsTranH.setValue("TaxType_", headIn.getInt("TaxType_"));
            }
            if (headIn.hasValue("TaxRate_")) {
                cdsTranH.setValue("TaxRate_", headIn.getDouble("TaxRate_"));
            }
            // 报价币种及报价期限;
            if (headIn.hasValue("CurrencyCode_")) {
                cdsTranH.setValue("CurrencyCode_", headIn.getString("CurrencyCode_"));
            }
            if (headIn.hasValue("EndDate_")) {
                cdsTranH.setValue("EndDate_", headIn.getFastDate("EndDate_"));
            }
            if (headIn.hasValue("CurrencyRate_")) {
                cdsTranH.setValue("CurrencyRate_", headIn.getDouble("CurrencyRate_"));
            }

            cdsTranH.setValue("UpdateUser_", getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());

            // 合同信息;
            cdsTranH.setValue("IsContract_", headIn.getBoolean("IsContract_"));
            if (headIn.hasValue("ContractAmount_")) {
                cdsTranH.setValue("ContractAmount_", headIn.getDouble("ContractAmount_"));
            }
            cdsTranH.post();

            // dataIn().size() counts item rows. Input with 1000 or more rows is refused unless the
            // head carries isAsync.
            if (dataIn().size() >= 1000 && !headIn.getBoolean("isAsync")) {
                throw new DataValidateException(Lang.as("单身记录超过1000笔，不允许保存，请您分多张单据保存！"));
            }
            DataSet dataIn = dataIn();
            //2.将已删除的数据更新到CdsTran;
            cdsTranB.first();
            // Any stored item whose It_ is absent from the input was removed by the user. It is
            // logged as a price change to 0 and deleted. No next() call follows delete, so the
            // loop relies on the deletion moving the cursor on.
            while (!cdsTranB.eof()) {
                //3.1、从采集中找不到了，说明是删除的数据
                if (dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                    cdsTranB.next();
                    continue;
                }
                TBChangeLog obj = new TBChangeLog();
                obj.setTb(tb.name());
                obj.setTbNo(tbNo);
                obj.setIt(cdsTranB.getInt("It_"));
                obj.setLog(Lang.as("采购报价单删除商品") + "`" + cdsTranB.getString("PartCode_"));
                obj.setField("ExUP_");
                obj.setFieldName(Lang.as("原币报价"));
                obj.setOldValue(cdsTranB.getString("ExUP_"));
                obj.setNewValue("0");
                obj.save(this);
                cdsTranB.delete();
            }

            // Read from the header just posted, so it holds the input CurrencyRate_ when one was
            // given and the stored rate otherwise.
            double currencyRate = cdsTranH.getDouble("CurrencyRate_");
            // 传入的单身数据追加到 cdsTranB 中
            dataIn.first();
            // Input rows are matched to stored items by It_. A matched row is edited and logged
            // only when ExUP_ changed. An unmatched row is appended with its descriptive fields
            // and logged as new. Both paths then receive the price and quantity fields below.
            while (dataIn.fetch()) {
                //日志记录
                TBChangeLog obj = new TBChangeLog();
                obj.setTb(tb.name());
                obj.setTbNo(tbNo);
                obj.setField("ExUP_");
                obj.setFieldName(Lang.as("原币报价"));
                obj.setNewValue(dataIn.getString("ExUP_"));
                if (cdsTranB.locate("It_", dataIn.getInt("It_"))) {
                    cdsTranB.edit();
                    //日志记录
                    if (cdsTranB.getDouble("ExUP_") != dataIn.getDouble("ExUP_")) {
                        obj.setIt(cdsTranB.getInt("It_"));
                        obj.setOldValue(cdsTranB.getString("ExUP_"));
                        obj.setLog(Lang.as("采购报价单修改商品报价") + "`" + dataIn.getString("PartCode_"));
                        obj.save(this);
                    }
                } else {
                    cdsTranB.append();
                    cdsTranB.setValue("CorpNo_", this.getCorpNo());
                    cdsTranB.setValue("TBNo_", tbNo);
                    cdsTranB.setValue("It_", dataIn.getInt("It_"));
                    cdsTranB.setValue("PartCode_", dataIn.getString("PartCode_"));
                    cdsTranB.setValue("Desc_", dataIn.getString("Desc_"));
                    cdsTranB.setValue("Spec_", dataIn.getString("Spec_"));
                    cdsTranB.setValue("Unit_", dataIn.getString("Unit_"));

                    cdsTranB.setValue("BoxUnit_", dataIn.getString("BoxUnit_"));
                    cdsTranB.setValue("BoxNum_", dataIn.getDouble("BoxNum_"));
                    // New items start unconfirmed; UpdateStatus1 sets Final_ on every item when
                    // the document is confirmed.
                    cdsTranB.setValue("Final_", false);
                    obj.setOldValue("0");
                    obj.setIt(dataIn.getInt("It_"));
                    obj.setLog(Lang.as("采购报价单新增商品") + "`" + dataIn.getString("PartCode_"));
                    obj.save(this);
                }
                double exUP = dataIn.getDouble("ExUP_");
                double boxExUP = dataIn.getDouble("BoxExUP_");
                cdsTranB.setValue("ExUP_", exUP);//原币报价
                cdsTranB.setValue("BoxExUP_", boxExUP);

                // When no local-currency price is sent it is derived from the foreign price: ExUP_
                // 10 at CurrencyRate_ 7.1 gives OriUP_ 71.
                if (!dataIn.current().hasValue("OriUP_")) {//本币报价
                    cdsTranB.setValue("OriUP_", exUP * currencyRate);//默认原币报价*汇率
                } else {
                    cdsTranB.setValue("OriUP_", dataIn.getDouble("OriUP_"));
                }

                // The box price follows the same rule: BoxExUP_ times the header rate unless
                // BoxOriUP_ is supplied.
                if (!dataIn.current().hasValue("BoxOriUP_")) {//箱规报价
                    cdsTranB.setValue("BoxOriUP_", boxExUP * currencyRate);
                } else {
                    cdsTranB.setValue("BoxOriUP_", dataIn.getDouble("BoxOriUP_"));
                }
                cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));

                cdsTranB.setValue("TaxUP_", dataIn.getDouble("TaxUP_"));
                // Batch bounds are overwritten only when sent, so an edit that omits them keeps
                // the stored range.
                if (dataIn.current().hasValue("MinNum_")) {
                    cdsTranB.setValue("MinNum_", dataIn.getDouble("MinNum_"));
                }
                if (dataIn.current().hasValue("MaxNum_")) {
                    cdsTranB.setValue("MaxNum_", dataIn.getDouble("MaxNum_"));
                }
                cdsTranB.post();
            }
            //3.重排序
            cdsTranB.first();
            // After deletions the items may read 1, 3, 4; they are renumbered by record position
            // to 1, 2, 3. This runs after all matching by It_ is done.
            while (cdsTranB.fetch()) {
                cdsTranB.edit();
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.post();
            }

            // Reloads header and items with the supplier short name and process name for the
            // output. It throws TBNoNotFindException when the joined header is not found.
            OpenTranDetail(cdsTranH, cdsTranB, tbNo);

            this.dataOut().head().copyValues(cdsTranH.current());
            this.dataOut().appendDataSet(cdsTranB);
            // The plugins add contract data while the document is flagged as a contract. They
            // remove it only when the flag was cleared by this save. Both calls run before commit.
            List<Plugin_TAppPartSupply_modify> pluginsList = PluginFactory.getPlugins(this, Plugin_TAppPartSupply_modify.class);
            if (cdsTranH.getBoolean("IsContract_")) { // 存在价格合同时，追加插件的关联数据
                for (Plugin_TAppPartSupply_modify plugins : pluginsList) {
                    plugins.modify_appendExtend(this, headIn, cdsTranH, cdsTranB);
                }
            }

            // 当取消标签时，删除对应插件的关联数据
            if (oldIsContract && !cdsTranH.getBoolean("IsContract_")) {
                for (Plugin_TAppPartSupply_modify plugins : pluginsList) {
                    plugins.modify_deleteExtend(this, tbNo, cdsTranB);
                }
            }
            tx.commit();
        }
        return true;
    }

    /**
     * Loads a header joined to supinfo, so a document whose supplier is missing from supinfo
     * counts as not found and raises TBNoNotFindException. It adds ProcName_ from the process
     * cache and then loads all item columns.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException {
        cdsTranH.clear();
        cdsTranH.add("select si.ShortName_,psh.CorpNo_,psh.TB_,psh.TBNo_,psh.TBDate_,psh.SupCode_,psh.EndDate_,");
        cdsTranH.add("psh.ManageNo_,psh.Remark_,psh.Final_,psh.UpdateUser_,psh.UpdateDate_,psh.CurrencyCode_,");
        cdsTranH.add("psh.AppUser_,psh.AppDate_,psh.Status_,psh.TaxType_,psh.TaxRate_,psh.CurrencyRate_,");
        cdsTranH.add("psh.ProcCode_,IsContract_,ContractAmount_");
        cdsTranH.add("from %s psh", "PartSupplyH");
        cdsTranH.add("inner join %s si on psh.CorpNo_=si.CorpNo_ and psh.SupCode_=si.Code_", "supinfo");
        cdsTranH.addWhere().eq("psh.CorpNo_", getCorpNo()).eq("psh.TBNo_", tbNo).build();
        cdsTranH.open();
        if (cdsTranH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        BatchCache<BomProcessEntity> processList = EntityQuery.findBatch(this, BomProcessEntity.class);
        cdsTranH.setValue("ProcName_", processList.getOrDefault(BomProcessEntity::getName_, cdsTranH.getString("ProcCode_")));

        cdsTranB.clear();
        cdsTranB.add("select * from %s", "PartSupplyB");
        cdsTranB.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranB.open();
    }

    /**
     * Plain load of header and items with no join. An unknown number leaves both empty, and each
     * caller checks eof itself.
     */
    private void OpenTranDetail_1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo) {
        cdsTranH.clear();
        cdsTranH.add("select * from %s", "PartSupplyH");
        cdsTranH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", ATBNo).build();
        cdsTranH.open();

        cdsTranB.clear();
        cdsTranB.add("select * from %s", "PartSupplyB");
        cdsTranB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", ATBNo).build();
        cdsTranB.open();
    }

    /**
     * 搜索单据
     */
    public boolean Search_PartSupply() {
        // Lists quotation headers with the supplier name, filtered by the optional head fields,
        // and then lets the plugins add columns to the output.
        DataRow headIn = dataIn().head();

        // 1.获取参数
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TB_")) {
            f.byField("h.TB_", headIn.getString("TB_"));
        }
        if (headIn.hasValue("SupCode_")) {
            f.byField("h.SupCode_", headIn.getString("SupCode_"));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("Status_")) {
            // A Status_ above -2 matches exactly. -2 or lower selects every status above -1,
            // leaving out voided documents (voiding sets -1).
            if (headIn.getInt("Status_") > -2) {
                f.byField("h.Status_", headIn.getInt("Status_"));
            } else {
                f.byParam("h.Status_>-1");
            }
        }

        // With ShowAllCus on, the request's AppUser_ is used as the filter; otherwise only
        // documents created by the calling user are listed.
        if (ShowAllCus.isOn(this)) {
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        } else {
            f.byField("h.AppUser_", this.getUserCode());
        }

        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        // 报价单号、供应商名称模糊
        if (headIn.hasValue("SearchText_")) {
            // SearchText_ matches loosely against the document number or the supplier short name.
            f.byLink(new String[]{"h.TBNo_", "si.ShortName_"}, headIn.getString("SearchText_").trim());
        }

        // 2.检索数据
        f.add("select h.CorpNo_,h.TB_,h.TBNo_,h.TBDate_,h.SupCode_,ContractAmount_,");
        f.add("h.ManageNo_,h.Remark_,h.Status_,h.Final_,h.UpdateUser_,h.UpdateDate_,IsContract_,");
        f.add("h.AppUser_,h.AppDate_,si.ShortName_ as SupName_ from %s h ", "PartSupplyH");
        f.add("inner join %s si on h.CorpNo_=si.CorpNo_ and h.SupCode_=si.Code_ ", "supinfo");

        f.open();
        dataOut().appendDataSet(f.dataSet());

        // Plugins run after the rows are appended, so they can add fields to the rows already in
        // the output.
        PluginFactory.getPlugins(this, Plugin_TAppPartSupply_Search_PartSupply.class)
                .forEach(plugin -> plugin.Search_PartSupply_extendField(this, dataOut())
                );
        return true;
    }

    /**
     * 新增
     */
    public boolean append() throws TBNoNotFindException, DataValidateException, DataException {
        // Requires insert permission on the material quotation resource; fail returns false with
        // the message instead of saving. append and modify share Save, which decides between a new
        // and an existing document from TBNo_.
        if (!SecurityPolice.check(this, "make.stdcost.material", "insert")) {
            return this.fail(Lang.as("权限不足，您没有报价单新增权限"));
        }
        return this.Save();
    }

    /**
     * 修改
     */
    public boolean modify() throws TBNoNotFindException, DataValidateException, DataException {
        // Same as append but requires update permission.
        if (!SecurityPolice.check(this, "make.stdcost.material", "update")) {
            return this.fail(Lang.as("权限不足，您没有报价单修改权限"));
        }
        return this.Save();
    }

    /**
     * 下载
     */
    public boolean download() throws TBNoNotFindException {
        // Returns one quotation by number: the header with supplier and process names, AppName and
        // UpdateName resolved from the user cache, all item rows, and any plugin fields. An
        // unknown number throws TBNoNotFindException from OpenTranDetail.
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        String ATBNo = this.dataIn().head().getString("TBNo_");

        OpenTranDetail(cdsTranH, cdsTranB, ATBNo);

        dataOut().head().copyValues(cdsTranH.current());
        String appUser = cdsTranH.getString("AppUser_");
        dataOut().head().setValue("AppName", userList.getName(appUser));
        String updateUser = cdsTranH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName", userList.getName(updateUser));
        dataOut().appendDataSet(cdsTranB);

        PluginFactory.getPlugins(this, Plugin_TAppPartSupply_download.class)
                .forEach(plugins -> plugins.download_extendField(this, dataOut())
                );
        return true;
    }

    /**
     * 变更状态
     */
    public boolean update_status() throws TBNoNotFindException, DataException, ServiceExecuteException {
        // Changes a quotation's status inside one transaction: -1 voids it, 0 returns it to draft,
        // 1 confirms it. Any other value throws. commit runs only after the chosen routine
        // returns.
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            //判断状态是否有效订单;
            Integer Status = this.dataIn().head().getInt("Status_");
            //单据号是否有效;
            String TBNo = this.dataIn().head().getString("TBNo_");

            switch (Status) {
                case -1:
                    // 作废报价单
                    UpdateStatus3(cdsTranH, cdsTranB, TBNo);
                    break;
                case 0:
                    // 撤销采购或外协单
                    UpdateStatus0(cdsTranH, cdsTranB, TBNo);
                    break;
                case 1:
                    // 生效采购或外协单
                    UpdateStatus1(cdsTranH, cdsTranB, TBNo);
                    break;
                default:
                    throw new DataValidateException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(Status));
            }
            tx.commit();
        }
        return true;
    }

    // 恢复为待确认状态
    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo) throws TBNoNotFindException, DataValidateException {
        // Returns a confirmed quotation to draft. It checks the cancel permission, blocks
        // documents created from cloud-warehouse consignment, refuses drafts and voided ones,
        // clears Final_ on header and items, uploads the result to SyncERP and writes a history
        // entry.
        OpenTranDetail_1(cdsTranH, cdsTranB, ATBNo);

        // The message names purchase or outsourcing by whether the number starts with the CD type
        // name.
        PassportRecord ps = new PassportRecord(this, "make.stdcost.material");
        DataValidateException.stopRun(String.format(Lang.as("您没有%s报价单撤销权限，不允许撤销！"),
                ATBNo.startsWith(TBType.CD.name()) ? Lang.as("采购") : Lang.as("委外")),
                !ps.isCancel());

        // 如果是厂商寄售的单据不允许手动撤销掉
        if (!Utils.isEmpty(cdsTranH.getString("ManageNo_"))
                && cdsTranH.getString("ManageNo_").startsWith(TBType.CD.name())
                && cdsTranH.getString("ManageNo_").contains("_")) {
            // ManageNo_ looks like a CD-prefixed value with an underscore, and the second segment
            // is taken as the warehouse code; "CD123_W01" gives "W01".
            String whCode = cdsTranH.getString("ManageNo_").split("_")[1];
            // When an approved consignment access exists for that warehouse, the consignment
            // corporation is asked whether this number came from it. Any returned row blocks a
            // manual cancel, unless the request is marked isAsync.
            CsmAccessEntity csmEntity = EntityOne.open(this, CsmAccessEntity.class, where -> where
                    .eq("corp_no_", getCorpNo())
                    .eq("status_", CsmAccessEntity.AccessStatus.通过)
                    .eq("wh_code_", whCode)).get();
            if (csmEntity != null) {
                RemoteToken config = new RemoteToken(this, csmEntity.getCsm_corp_no_());
                DataSet dataOut = CsmServices.SvrTranCD.checkCsmCDNo.callRemote(config,
                        DataRow.of("cdNo", ATBNo)).dataOut();
                if (!dataOut.eof() && !dataIn().head().getBoolean("isAsync")) {
                    throw new DataValidateException(String.format(Lang.as(
                            "此单据 %s 为云仓单据抛转，不允许手动撤销!"), ATBNo));
                }
            }
        }

        // Status 0 is already draft and -1 is voided, so neither can be cancelled.
        if (cdsTranH.getInt("Status_") == 0) {
            throw new DataValidateException(Lang.as("不可以重复撤消单据！"));
        }
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"),
                    cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));
        }
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 修改单身数据
        cdsTranB.first();
        // Every item loses Final_ as well, matching the header.
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
        }

        // The header and items are packed into one DataSet and uploaded under the TranCD type
        // together with the request input.
        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(dataIn(), "TranCD", ds);

        // 提示信息
        String tempStr = String.format(Lang.as("%s 撤销了确认状态的%s报价单 %s"), this.getSession().getUserName(),
                ATBNo.startsWith(TBType.CD.name()) ? Lang.as("采购") : Lang.as("委外"), ATBNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    // 恢复为已确认状态
    private boolean UpdateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo) throws DataException {
        // Confirms a draft. It checks the confirm permission and that the document exists;
        // outsourced CB documents also need an outsourcing supplier and a process. It sets Final_
        // on header and items, checking item prices and optional batch ranges, uploads to SyncERP,
        // links supplier and process when missing, and writes history.
        OpenTranDetail_1(cdsTranH, cdsTranB, ATBNo);

        PassportRecord ps = new PassportRecord(this, "make.stdcost.material");
        DataValidateException.stopRun(String.format(Lang.as("您没有%s报价单生效权限，不允许生效！"),
                ATBNo.startsWith(TBType.CD.name()) ? Lang.as("采购") : Lang.as("委外")),
                !ps.isFinish());
        // Checked after the permission test, so a caller without rights gets the permission
        // message even for an unknown number.
        DataValidateException.stopRun(Lang.as("找不到单据编号：") + ATBNo, cdsTranH.eof());

        String supCode = cdsTranH.getString("SupCode_");
        String procCode = cdsTranH.getString("ProcCode_");

        // CB documents are outsourcing quotes: the supplier must exist and have Depute_ set, and
        // ProcCode_ must not be empty.
        if (ATBNo.startsWith(TBType.CB.name())) {
            EntityOne<SupInfoEntity> entity = EntityOne.open(this, SupInfoEntity.class, supCode)
                    .isEmptyThrow(() -> new DataValidateException(Lang.as("供应商不存在！")));
            if (!entity.get().getDepute_()) {
                throw new DataValidateException(Lang.as("供应商不是委外供应商！"));
            }

            DataValidateException.stopRun(Lang.as("没有设置制程，不允许生效单据！"), Utils.isEmpty(procCode));
        }

        DataValidateException.stopRun(Lang.as("不可以重复确认单据！"), cdsTranH.getInt("Status_") == 1);
        // A document with no items cannot be confirmed.
        DataValidateException.stopRun(Lang.as("单身记录为空，不允许确认单据！"), cdsTranB.eof());

        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // With SupplyQuotationGrade on, two items for the same part with identical MinNum_ and
        // MaxNum_ are refused. For example, rows 2 and 5 both for part P with 0–100 stop the call
        // at row 5, and the message names both rows.
        boolean supply = SupplyQuotationGrade.isOn(this);
        DataSet verification = new DataSet();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            //检查所有报价商品，本位币报价为0不允许生效；
            if (cdsTranB.getDouble("OriUP_") == 0) {
                throw new DataValidateException(String.format(Lang.as("序 %d 单身价格为0，不允许生效！"), cdsTranB.getInt("It_")));
            }
            if (supply) {
                // 同一个品号，最小批次及最大批次数字一样的不允许生效
                String partCode = cdsTranB.getString("PartCode_");
                // The batch bounds are read as integers, so the duplicate test compares
                // whole-number values.
                int minNum = cdsTranB.getInt("MinNum_");
                int maxNum = cdsTranB.getInt("MaxNum_");
                if (verification.locate("PartCode_;MinNum_;MaxNum_",
                        partCode, minNum, maxNum)) {
                    throw new DataValidateException(String.format(Lang.as("序 %d 和序 %d 最小批次及最大批次相同，不允许生效！"),
                            cdsTranB.getInt("It_"), verification.getInt("It_")));
                }
                // Each checked item is copied into the verification set so later rows can be
                // compared against it.
                verification.append().copyRecord(cdsTranB.current());
            }
            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);
            cdsTranB.post();
        }

        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(dataIn(), "TranCD", ds);

        // After confirmation, an outsourcing quote makes sure the supplier is linked to the
        // process, adding the link through TAppSupInfo when none exists; a failed add throws.
        if (ATBNo.startsWith(TBType.CB.name())) {
            EntityOne<SupinfoProcessEntity> entityOne = EntityOne.open(this, SupinfoProcessEntity.class,
                    supCode, procCode);
            if (entityOne.isEmpty()) {
                SpringBean.get(TAppSupInfo.class).appendProc(this,
                                DataRow.of("sup_code_", supCode, "proc_code_", procCode))
                        .elseThrow();
            }
        }

        // 提示信息
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的%s报价单 %s"), this.getSession().getUserName(),
                ATBNo.startsWith(TBType.CD.name()) ? Lang.as("采购") : Lang.as("委外"), ATBNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    // 作废
    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo) throws TBNoNotFindException, DataValidateException, ServiceExecuteException {
        // Voids a draft. It needs the recycle permission and refuses documents already voided or
        // still confirmed. It sets Status_ to -1 and calls clearObj for each item.
        OpenTranDetail_1(cdsTranH, cdsTranB, ATBNo);

        PassportRecord ps = new PassportRecord(this, "make.stdcost.material");
        DataValidateException.stopRun(String.format(Lang.as("您没有%s报价单作废权限，不允许作废！"),
                        ATBNo.startsWith(TBType.CD.name()) ? Lang.as("采购") : Lang.as("委外")),
                !ps.isRecycle());

        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        }
        // A confirmed document must first be cancelled to draft, which clears Final_, before it
        // can be voided.
        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // Each item's number and It_ are passed to the local clearObj service; a failed call
        // throws through isOkElseThrow.
        while (cdsTranB.fetch()) {
            String tbNo = cdsTranB.getString("TBNo_");
            int it = cdsTranB.getInt("It_");

            PdmServices.SvrTranCO.clearObj.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "It_", it))
                    .isOkElseThrow();
        }
        // 提示信息
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的%s报价单 %s"), this.getSession().getUserName(),
                ATBNo.startsWith(TBType.CD.name()) ? Lang.as("采购") : Lang.as("委外"), ATBNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * 查找单身明细
     */
    public boolean Search_PartSupplyBDetail() {
        // Lists quotation item lines joined with header fields, filtered by the optional head
        // fields, and fills SupName_ for each row from the supplier cache.
        DataRow headIn = dataIn().head();
        //保存SQL结构
        BuildQuery f = new BuildQuery(this);
        // Counts the user filters given; TB_ is not counted. With none at all the result is capped
        // at 100 rows.
        int total = 0;
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TB_")) {
            f.byField("h.TB_", headIn.getString("TB_"));
        }
        if (headIn.hasValue("SupCode_")) {
            f.byField("h.SupCode_", headIn.getString("SupCode_"));
            total++;
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
            total++;
        }
        if (headIn.hasValue("Status_")) {
            // Here only -2 means "not voided", while any other value matches exactly.
            // Search_PartSupply applies the broader rule to any value of -2 or less.
            if (headIn.getInt("Status_") == -2) {
                f.byParam("h.Status_>-1");
            } else {
                f.byField("h.Status_", headIn.getInt("Status_"));
            }
            total++;
        }

        if (headIn.hasValue("AppUser_")) {
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
            total++;
        }
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));
            total++;
        }
        // The PartCode_ input matches loosely against item description, specification or part
        // code.
        if (headIn.hasValue("PartCode_")) {
            f.byLink(new String[]{"b.Desc_", "b.Spec_", "b.PartCode_"},
                    headIn.getString("PartCode_"));
            total++;
        }
        if (total > 0) {
            if (headIn.hasValue("MaxRecord_")) {
                f.setMaximum(headIn.getInt("MaxRecord_"));
            }
        } else {
            f.setMaximum(100); //如果无查询条件,只返回100笔数据
        }

        f.add("select b.TBNo_,b.It_,b.PartCode_,b.OriUP_,b.ExUP_,b.Remark_,b.Final_,b.BoxOriUP_,b.BoxExUP_,b.BoxNum_,");
        f.add("b.Desc_,b.Spec_,b.Unit_,h.SupCode_,h.CurrencyCode_,h.CurrencyRate_,b.MaxNum_,b.MinNum_,b.BoxUnit_");
        f.add("from %s h ", "PartSupplyH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PartSupplyB");
        MysqlQuery cdsTmp = f.open();
        DataSet dataOut = this.dataOut().appendDataSet(cdsTmp);

        // The cursor is reset before the loop so every copied row receives its supplier name.
        dataOut.first();
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        while (dataOut.fetch()) {
            String supCode = dataOut.getString("SupCode_");
            dataOut.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, supCode));
        }
        return true;
    }

    //////////////导出报表/////////////////

    public DataSet getReportData(IHandle handle, DataRow headIn)
            throws DataValidateException, TBNoNotFindException {
        // Builds print data for one quotation through the given handle: a header row with
        // supplier, process, creator, corporation and printing-user names, followed by all item
        // rows. An empty or unknown number throws.
        DataValidateException.stopRun(Lang.as("单据号不得为空"),
                !headIn.hasValue("TBNo_"));
        String tbNo = headIn.getString("TBNo_");

        DataSet dataOut = new DataSet();
        MysqlQuery cbH = new MysqlQuery(handle);
        cbH.add("select * from %s", "PartSupplyH");
        cbH.addWhere().eq("TBNo_", tbNo).eq("CorpNo_", handle.getCorpNo()).build();
        cbH.openReadonly();
        if (cbH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        // Called on the read-only header before the display-name columns are set on its current
        // row.
        cbH.disableStorage();
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(handle, SupInfoEntity.class);
        BatchCache<BomProcessEntity> processList = EntityQuery.findBatch(handle, BomProcessEntity.class);
        cbH.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, cbH.getString("SupCode_")))
                .setValue("ProcName_", processList.getOrDefault(BomProcessEntity::getName_, cbH.getString("ProcCode_")))
                .setValue("AppName_", userList.getName(cbH.getString("AppUser_")))
                .setValue("CorpName_", ourInfoList.getShortName(handle.getCorpNo()))
                .setValue("PrintName_", userList.getName(handle.getUserCode()));

        dataOut.head().copyValues(cbH.current());

        // 查找子表
        MysqlQuery cbB = new MysqlQuery(handle);
        cbB.add("select * from %s", "PartSupplyB");
        cbB.addWhere().eq("TBNo_", tbNo).eq("CorpNo_", handle.getCorpNo()).build();
        cbB.openReadonly();
        dataOut.appendDataSet(cbB);

        // The result is marked OK and returned to the caller rather than placed in dataOut.
        return dataOut.setOk();
    }

    /**
     * Returns up to MaxRecord_ confirmed (Status_ 1) contract quotations of one supplier, or 50
     * when no limit is given, ordered by number and date. SearchText_ must equal the document
     * number. The plugins receive the opened query to add fields.
     */
    public DataSet searchContract(IHandle handle, DataRow headIn) {
        MysqlQuery mq = new MysqlQuery(handle);
        mq.add("select TBNo_,TBDate_,ContractAmount_,Remark_");
        mq.add("from %s", "partsupplyh");
        SqlWhere where = mq.addWhere();
        where.eq("CorpNo_", handle.getCorpNo())
                .eq("Status_", 1)
                .eq("IsContract_", true);
        where.eq("SupCode_", headIn.getString("SupCode_"));
        if (headIn.hasValue("SearchText_")) {
            where.eq("TBNo_", headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            where.between("TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));
        }
        where.build();

        if (headIn.hasValue("MaxRecord_")) {
            mq.setMaximum(headIn.getInt("MaxRecord_"));
        } else {
            mq.setMaximum(50);
        }

        mq.add("order by TBNo_,TBDate_");
        mq.openReadonly();

        PluginFactory.getPlugins(this, Plugin_TAppPartSupply_searchContract.class)
                .forEach(plugins -> plugins.searchContract_extendField(handle, mq)
                );
        return mq.setOk();
    }


    /**
     * Extension point called at the end of download, after the head and items are in dataOut.
     */
    public interface Plugin_TAppPartSupply_download extends Plugin {
        void download_extendField(IHandle handle, DataSet dataOut);
    }

    /**
     * Called inside Save's transaction before commit. Append runs when the saved header is a
     * contract, and delete runs when the contract flag changed from true to false.
     */
    public interface Plugin_TAppPartSupply_modify extends Plugin {
        void modify_appendExtend(IHandle handle, DataRow dataIn, MysqlQuery tranOrderH,
                                 MysqlQuery tranOrderB) throws DataException;

        void modify_deleteExtend(IHandle handle, String orderNo, MysqlQuery tranOrderB);
    }

    /**
     * Extension point called by searchContract with the opened query, so it can add fields to the
     * returned rows.
     */
    public interface Plugin_TAppPartSupply_searchContract extends Plugin {
        void searchContract_extendField(IHandle handle, DataSet dataOut);
    }

    /**
     * Extension point called by Search_PartSupply after the header rows are in dataOut.
     */
    public interface Plugin_TAppPartSupply_Search_PartSupply extends Plugin {
        void Search_PartSupply_extendField(IHandle handle, DataSet dataOut);
    }

}
