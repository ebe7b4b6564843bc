/*
 * Rebuilds, inside one transaction, the stored MRP head and detail rows for the ECN number carried
 * by the queue message. Materials come from the ECN body grouped by part. For each one,
 * sourceLines collects open purchase, sales, production and material-issue lines through add, and
 * their remaining quantities are summed per source type. PartInfo and PartStock then supply stock
 * and safety stock for the balance and for the suggested return or purchase.
 */
package com.sytenix.pdm.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.queue.AbstractObjectQueue;

import com.sytenix.pdm.entity.ECNChangeMRPEntity;
import com.sytenix.pdm.queue.data.ECNChangeMRPData;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.make.entity.ECNChangeBEntity.OperaTypeEnum;
import site.diteng.common.pdm.entity.ECNChangeMRPDetailEntity;
import site.diteng.common.pdm.entity.ECNChangeMRPDetailEntity.SrcTypeEnum;

/**
 * Rebuilds the MRP analysis of one ECN: for every material of its body one t_ecn_change_mrp row
 * (stock, open purchase, sales, production and material needs, balance and suggestion) and one
 * detail row per open source line.
 */
@Component
@Description("ECN变更单料品MRP分析")
public class QueueECNChangeMRP extends AbstractObjectQueue<ECNChangeMRPData> {

    @Override
    public boolean execute(IHandle handle, ECNChangeMRPData data, MessageProps props) {
        String tbNo = data.getEcn_no_();
        // the highest operation type of each material decides whether it leaves the BOM
        MysqlQuery parts = new MysqlQuery(handle);
        // Grouping yields one head per material even when the part appears on several body lines
        // of the ECN.
        parts.add("select part_code_,max(opera_type_) as opera_type_ from %s", "t_ecn_change_b");
        parts.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_no_", tbNo).build();
        parts.add("group by part_code_");
        parts.openReadonly();
        try (Transaction tx = new Transaction(handle)) {
            // Old heads and details of this ECN are deleted before any insert, so rerunning the
            // message replaces the analysis instead of adding to it. The deletes and inserts only
            // become permanent at tx.commit(), which an exception thrown earlier skips.
            EntityMany<ECNChangeMRPEntity> heads = EntityMany.open(handle, ECNChangeMRPEntity.class, tbNo).deleteAll();
            SqlQuery details = EntityMany.open(handle, ECNChangeMRPDetailEntity.class, tbNo).deleteAll().dataSet();
            while (parts.fetch()) {
                String partCode = parts.getString("part_code_");
                OperaTypeEnum opera = parts.getEnum("opera_type_", OperaTypeEnum.class);
                DataSet lines = sourceLines(handle, partCode);
                // There is one slot per SrcTypeEnum value, indexed by ordinal; src_type_ is stored
                // as that same ordinal.
                double[] sums = new double[SrcTypeEnum.values().length];
                for (DataRow row : lines) {
                    SrcTypeEnum type = row.getEnum("src_type_", SrcTypeEnum.class);
                    sums[type.ordinal()] += row.getDouble("remain_num_");
                    details.append().copyRecord(row);
                    details.setValue("corp_no_", handle.getCorpNo()).setValue("tb_no_", tbNo).setValue("part_code_", partCode)
                            .setValue("it_", details.size()).setValue("src_type_", type.ordinal());
                    details.post();
                }
                MysqlQuery part = new MysqlQuery(handle);
                // The left join keeps a part that has no PartStock row.
                part.add("select p.Desc_,p.Spec_,p.Unit_,p.WarnNum_,p.MaxStock_,p.BomLevel_,s.Stock_ from %s p", "PartInfo");
                part.add("left join %s s on s.CorpNo_=p.CorpNo_ and s.Code_=p.Code_", "PartStock");
                part.addWhere().eq("p.CorpNo_", handle.getCorpNo()).eq("p.Code_", partCode).build();
                part.openReadonly();
                double stock = part.getDouble("Stock_");
                double warn = part.getDouble("WarnNum_");
                double pur = sums[SrcTypeEnum.待进货量.ordinal()], ord = sums[SrcTypeEnum.待出货量.ordinal()];
                double make = sums[SrcTypeEnum.待生产量.ordinal()], plan = sums[SrcTypeEnum.待领料量.ordinal()];
                // Example: stock 100, purchase 50, production 20, sales 80 and material 30 give a
                // balance of 100 + 50 + 20 - 80 - 30 = 60.
                double balance = stock + pur + make - ord - plan;
                // a material that leaves the BOM suggests returning (or stopping) what is above the
                // safety stock; one that stays or comes in suggests buying (or making) up to it
                boolean leaves = opera == OperaTypeEnum.原始数据 || opera == OperaTypeEnum.删除材料;
                // With safety stock 40 and balance 60, a leaving material suggests returning 20
                // and buying 0. A staying material with balance 10 suggests buying 30. Negative
                // results are clamped to 0.
                double back = leaves ? Math.max(0, balance - warn) : 0;
                double buy = leaves ? 0 : Math.max(0, warn - balance);
                heads.insert(item -> {
                    item.setTb_no_(tbNo);
                    item.setPart_code_(partCode);
                    item.setDesc_(part.getString("Desc_"));
                    item.setSpec_(part.getString("Spec_"));
                    item.setUnit_(part.getString("Unit_"));
                    item.setCur_stock_(stock);
                    item.setWarn_num_(warn);
                    item.setMax_stock_(part.getDouble("MaxStock_"));
                    item.setPur_num_(pur);
                    item.setOrd_num_(ord);
                    item.setMake_num_(make);
                    item.setPlan_num_(plan);
                    item.setBalance_num_(balance);
                    item.setSuggest_back_(back);
                    item.setSuggest_pur_(buy);
                    item.setBom_level_(part.getInt("BomLevel_"));
                    item.setUpdate_user_(handle.getUserCode());
                    item.setUpdate_date_(new Datetime());
                });
            }
            tx.commit();
        }
        return true;
    }

    // open lines of the part: purchases still to come in, sales still to go out, production still
    // to finish and material still to be taken, as src_* rows with num_, finish_num_, remain_num_
    private DataSet sourceLines(IHandle handle, String partCode) {
        // Rows are appended in the order purchase, sales, production, material issue; the caller
        // only sums them and copies each into the details.
        DataSet out = new DataSet();
        String corpNo = handle.getCorpNo();
        MysqlQuery pur = new MysqlQuery(handle);
        pur.add("select h.TB_,h.TBDate_,h.ManageNo_,b.TBNo_,b.It_,b.Num_,b.InNum_ as FinishNum_ from %s b", "PurB");
        pur.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurH");
        // Purchase lines count only on final headers with status above -1, and only while the line
        // is not finished.
        pur.addWhere().eq("b.CorpNo_", corpNo).eq("b.PartCode_", partCode).eq("h.Final_", true).eq("b.Finish_", 0)
                .gt("h.Status_", -1).build();
        add(out, pur, SrcTypeEnum.待进货量);
        MysqlQuery ord = new MysqlQuery(handle);
        ord.add("select h.TB_,h.TBDate_,h.ManageNo_,b.TBNo_,b.It_,b.Num_,b.OutNum_ as FinishNum_ from %s b", "OrdB");
        ord.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
        // Sales lines are limited to OD headers and skip lines marked MRPDisable_.
        ord.addWhere().eq("b.CorpNo_", corpNo).eq("b.PartCode_", partCode).eq("h.TB_", "OD").eq("h.Final_", true)
                .eq("b.Finish_", 0).eq("b.MRPDisable_", false).build();
        add(out, ord, SrcTypeEnum.待出货量);
        MysqlQuery make = new MysqlQuery(handle);
        // Production reads the same OrdB/OrdH tables as sales but takes MakeNum_ and InNum_ as
        // planned and finished. It only counts lines with MakeNum_ above 0 and MKFinish_ 0.
        make.add("select h.TB_,h.TBDate_,h.ManageNo_,b.TBNo_,b.It_,b.MakeNum_ as Num_,b.InNum_ as FinishNum_ from %s b", "OrdB");
        make.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
        make.addWhere().eq("b.CorpNo_", corpNo).eq("b.PartCode_", partCode).eq("h.Final_", true)
                .gt("b.MakeNum_", 0).eq("b.MKFinish_", 0).build();
        add(out, make, SrcTypeEnum.待生产量);
        MysqlQuery plan = new MysqlQuery(handle);
        // Aliasing each query's columns to TB_, TBDate_, ManageNo_, TBNo_, It_, Num_ and
        // FinishNum_ lets add read all four sources alike; here the order number and line come
        // from OrdNo_ and OrdIt_.
        plan.add("select h.TB_,h.TBDate_,h.ManageNo_,mb.OrdNo_ as TBNo_,mb.OrdIt_ as It_,mb.NeedNum_ as Num_,");
        plan.add("mb.TakeNum_ as FinishNum_ from %s mb", "MakeListB");
        plan.add("inner join %s h on h.CorpNo_=mb.CorpNo_ and h.TBNo_=mb.OrdNo_", "OrdH");
        plan.addWhere().eq("mb.CorpNo_", corpNo).eq("mb.PartCode_", partCode).eq("mb.Finish_", 0).build();
        add(out, plan, SrcTypeEnum.待领料量);
        return out;
    }

    private void add(DataSet out, MysqlQuery query, SrcTypeEnum type) {
        query.openReadonly();
        while (query.fetch()) {
            // Fully finished lines drop out. Num_ 100 with FinishNum_ 100 is skipped, while
            // FinishNum_ 60 adds a row with remain_num_ 40.
            double remain = query.getDouble("Num_") - query.getDouble("FinishNum_");
            if (remain <= 0)
                continue;
            out.append().setValue("src_type_", type.ordinal()).setValue("src_tb_", query.getString("TB_"))
                    .setValue("src_date_", query.getFastDate("TBDate_")).setValue("src_no_", query.getString("TBNo_"))
                    .setValue("src_it_", query.getInt("It_")).setValue("manage_no_", query.getString("ManageNo_"))
                    .setValue("num_", query.getDouble("Num_")).setValue("finish_num_", query.getDouble("FinishNum_"))
                    .setValue("remain_num_", remain);
        }
    }
}
