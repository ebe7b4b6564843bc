/*
 * Loads or creates one online purchase order as a head query on TranDEH and a body query on
 * TranDEB. Both queries are filtered by the session's company and one order number. open is the
 * entry point and may run only once per instance. createHead calls open with a freshly built
 * number and appends the head row, whose defaults come from the onAppend hook. save renumbers and
 * syncs the body rows, stores them, totals their OriAmount_ into the head and commits everything
 * in one transaction.
 */
package com.sytenix.pur.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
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

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.utils.BuildTBNo;

@Description("在线采购单")
@Component
@Scope("prototype")
public class TranDEStore extends Handle {
    private MysqlQuery cdsTranH;
    private MysqlQuery cdsTranB;

    /**
     * open fills this list with the head first and the body second, so after one open and no
     * earlier addQuery, index 0 is the head and index 1 is the body.
     */
    private List<MysqlQuery> querys = new ArrayList<>();

    public MysqlQuery createHead() {
        String tbNo = BuildTBNo.CreateOfTB(this, TBType.DE);
        // A non-zero row count means a head with the new number already exists, so the order
        // cannot be created under that number.
        if (open(tbNo) != 0)
            throw new RuntimeException(Lang.as("自动创建单号失败!"));
        cdsTranH.append();
        cdsTranH.setValue("TBNo_", tbNo);
        return cdsTranH;
    }

    public MysqlQuery getQuery(int index) {
        return querys.get(index);
    }

    public TranDEStore addQuery(MysqlQuery item) {
        querys.add(item);
        return this;
    }

    /**
     * Returns the number of head rows found, which is 0 when the order does not exist yet. A
     * second call on the same instance throws because the head query is already set.
     */
    public int open(String tbNo) {
        if (cdsTranH != null)
            throw new RuntimeException(Lang.as("不允许打开多次！"));

        cdsTranH = new MysqlQuery(this);
        cdsTranH.setBatchSave(true);
        cdsTranH.add("select * from %s ", "TranDEH");
        cdsTranH.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        cdsTranH.open();
        // These defaults apply to every row appended to the head, including the one createHead
        // adds.
        cdsTranH.onAppend(ds -> {
            // 给主档相关字段赋初值
            ds.setValue("CorpNo_", getCorpNo());
            ds.setValue("TB_", TBType.DE.name());
            ds.setValue("TBDate_", new FastDate());
            ds.setValue("Status_", 0);
            ds.setValue("Final_", false);
            ds.setValue("TOriAmount_", 0.0);
            // The expected receive date defaults to three days after today's date.
            ds.setValue("ReceiveDate_", new FastDate().inc(Datetime.DateType.Day, 3).getDate());
            ds.setValue("Process_", 0);
            ds.setValue("AppDate_", new Datetime());
            ds.setValue("UpdateDate_", new Datetime());
        });
        cdsTranH.onBeforePost((ds) -> {
            // 每次修订时要写入最后的修订日期
            ds.setValue("UpdateDate_", new Datetime());
        });

        cdsTranB = new MysqlQuery(this);
        cdsTranB.setBatchSave(true);
        cdsTranB.add("select * from %s ", "TranDEB");
        cdsTranB.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        cdsTranB.open();

        this.addQuery(cdsTranH);
        this.addQuery(cdsTranB);

        // 如果没有数据则返回0
        return cdsTranH.size();
    }

    //保存
    public void save() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            // Each body row's It_ becomes its current record position, so lines are renumbered in
            // their present order without gaps.
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                cdsTranB.edit();
                cdsTranB.setValue("It_", cdsTranB.recNo());
                // 同步单头的Final_字段
                cdsTranB.setValue("Final_", cdsTranH.getBoolean("Final_"));
                cdsTranB.post();
            }
            cdsTranB.save();

            // 汇总单身金额
            SumRecord sum = new SumRecord(cdsTranB);
            sum.addField("OriAmount_");
            sum.run();

            // This check runs after the body is stored but before commit, so an order placed with
            // one's own company throws and the transaction is never committed.
            DataValidateException.stopRun(Lang.as("不允许给自己帐套下在线采购订单！"),
                    cdsTranH.getString("CorpNo_").equals(cdsTranH.getString("CusCorpNo_")));

            // 更新主表的金额
            cdsTranH.edit();
            cdsTranH.setValue("TOriAmount_", sum.getValue("OriAmount_"));
            cdsTranH.post();
            cdsTranH.save();
            tx.commit();
        }
    }
}
