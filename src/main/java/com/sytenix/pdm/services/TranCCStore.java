/*
 * Loads and saves a header-plus-detail document: one header row from OrdSupplyH and its detail
 * rows from OrdSupplyB, both filtered by the session's company code and a document number. open
 * builds both queries in batch-save mode. It installs defaults for appended header rows and stamps
 * the update user and time before each header post. It then registers the two queries so callers
 * can reach them through getQuery. createHead generates a fresh number, opens it, and appends the
 * header row. save writes the header and then the renumbered detail rows inside one transaction,
 * so open or createHead must run before save.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.utils.BuildTBNo;

@Description("销售报价单")
@Component
@Scope("prototype")
public class TranCCStore extends Handle {
    private MysqlQuery cdsTranH;//主表
    private MysqlQuery cdsTranB;//从表
    /**
     * Queries are kept in the order they are added. If nothing was added before open, index 0 is
     * the header and index 1 is the detail.
     */
    private List<MysqlQuery> querys = new ArrayList<>();

    public MysqlQuery getQuery(int index) {
        return querys.get(index);
    }

    public TranCCStore addQuery(MysqlQuery item) {
        querys.add(item);
        return this;
    }

    // 打开单据
    public int open(String tbNo) {
        // A second open on the same instance throws, so each instance handles exactly one document
        // number.
        if (cdsTranH != null) {
            throw new RuntimeException(Lang.as("不允许打开多次！"));
        }
        cdsTranH = new MysqlQuery(this);
        cdsTranH.setBatchSave(true);
        cdsTranH.add("select * from %s ", "OrdSupplyH");
        cdsTranH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        cdsTranH.open();
        // Defaults for a newly appended header: type CC, today's date, status 0, not final, and
        // the current user as both creator and updater.
        cdsTranH.onAppend(ds -> {
            ds.setValue("CorpNo_", this.getCorpNo());
            ds.setValue("TB_", TBType.CC.name());
            ds.setValue("TBDate_", new FastDate());
            ds.setValue("Status_", 0);
            ds.setValue("Final_", false);
            ds.setValue("AppUser_", this.getUserCode());
            ds.setValue("AppDate_", new Datetime());
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
        });
        // Every header post, including the first, re-stamps the updater, so UpdateUser_ and
        // UpdateDate_ always reflect the last edit.
        cdsTranH.onBeforePost(ds -> {
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
        });

        cdsTranB = new MysqlQuery(this);
        cdsTranB.setBatchSave(true);
        cdsTranB.add("select * from %s ", "OrdSupplyB");
        cdsTranB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        cdsTranB.open();
        this.addQuery(cdsTranH).addQuery(cdsTranB);

        // Returns the header row count. A result of 0 means no document with this number exists,
        // which createHead depends on.
        return cdsTranH.size();
    }

    // 初始化单据
    public MysqlQuery createHead() throws WorkingException {
        String tbNo = BuildTBNo.CreateOfTB(this, TBType.CC);
        // A nonzero count means the freshly generated number is already in OrdSupplyH, so creation
        // is aborted before any row is appended.
        if (this.open(tbNo) != 0)
            throw new WorkingException(Lang.as("自动创建单号失败!"));
        cdsTranH.append();
        cdsTranH.setValue("TBNo_", tbNo);
        return cdsTranH;
    }

    // 保存单据
    public void save() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            // The customer code is checked before anything is written. An empty value reaches
            // stopRun with a true condition.
            String cusCode = cdsTranH.getString("CusCode_");
            if ("".equals(cusCode)) {
                DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), "".equals(cusCode));
            }
            cdsTranH.save();
            cdsTranB.first();
            // Each detail row's It_ is rewritten from its record position, so line numbers follow
            // the current row order. Each row also copies the header's Final_ flag.
            while (cdsTranB.fetch()) {
                cdsTranB.edit();
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.setValue("Final_", cdsTranH.getBoolean("Final_"));
                cdsTranB.post();
            }
            cdsTranB.save();
            // The commit is reached only after both saves succeed. If validation or a save throws,
            // the transaction closes uncommitted.
            tx.commit();
        }
    }
}
