/*
 * Loads and saves one purchase document: the header row from PurH and its lines from PurB for the
 * current corp. open must run once before save, getTranH or getTranB, and a second open throws.
 * save rebuilds the header amounts from the line totals, renumbers It_ to match row order, then
 * saves the header and lines in one transaction.
 */
package com.sytenix.pur.services;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.pur.services.DaStore;

@Description("采购订单")
@Component
@Scope("prototype")
public class DaStoreImpl extends Handle implements DaStore {
    private MysqlQuery cdsTranH;
    private MysqlQuery cdsTranB;

    /**
     * Holds the queries in the order they were added, so after open index 0 is the header and
     * index 1 is the lines.
     */
    private List<MysqlQuery> querys = new ArrayList<>();

    public MysqlQuery getQuery(int index) {
        return querys.get(index);
    }

    public DaStoreImpl addQuery(MysqlQuery item) {
        querys.add(item);
        return this;
    }

    @Override
    public int open(String tbNo) {
        // open can run only once per instance; a non-null header query means it has already run.
        if (cdsTranH != null) {
            throw new RuntimeException(Lang.as("不允许打开多次！"));
        }
        cdsTranH = new MysqlQuery(this);
        cdsTranH.setBatchSave(true);
        cdsTranB = new MysqlQuery(this);
        cdsTranB.setBatchSave(true);

        cdsTranH.add("select * from %s ", "PurH");
        cdsTranH.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        cdsTranH.open();
        cdsTranB.add("select * from %s ", "PurB");
        cdsTranB.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        cdsTranB.add("order by It_");
        cdsTranB.open();
        addQuery(cdsTranH).addQuery(cdsTranB);
        // Returns the number of header rows, so 0 means this corp has no document with that
        // number.
        return cdsTranH.size();
    }

    @Override
    public void save() throws WorkingException, DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            // 更新单据主档
            SumRecord sum = new SumRecord(cdsTranB);
            sum.addField("OriAmount_").run();
            cdsTranH.edit();
            double toriAmount = sum.getDouble("OriAmount_");
            CurrencyRate currencyRate = new CurrencyRate();
            // Without the FrmCurrencyRate menu both fields take the raw total. With it, Amount_ is
            // formatted for the document's Currency_, and TOriAmount_ is the total times ExRate_
            // in the default currency; for example, a total of 100 at ExRate_ 7 gives 700 before
            // formatting.
            if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                cdsTranH.setValue("Amount_", toriAmount);
                cdsTranH.setValue("TOriAmount_", toriAmount);
            } else {
                cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), toriAmount));
                cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this),
                        toriAmount * cdsTranH.getDouble("ExRate_")));
            }
            cdsTranH.post();

            // 处理单据明档的项次
            cdsTranB.first();
            while (!cdsTranB.eof()) {
                if (cdsTranB.getInt("It_") != cdsTranB.recNo()) {
                    cdsTranB.edit();
                    cdsTranB.setValue("It_", cdsTranB.recNo());
                    cdsTranB.post();
                }
                cdsTranB.next();
            }
            // 保存单据主档及明档
            cdsTranH.save();
            cdsTranB.save();
            tx.commit();
        }

    }

    @Override
    public MysqlQuery getTranH() {
        return cdsTranH;
    }

    @Override
    public MysqlQuery getTranB() {
        return cdsTranB;
    }

}
