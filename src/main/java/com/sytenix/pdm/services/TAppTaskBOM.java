/*
 * Runs two BOM jobs for the session company. repairPartInfoBomLevel recomputes a part's BomLevel_
 * from its final BOMs, then walks breadth-first up through the products that use it as a material,
 * rewriting each level that changed and returning how many rows were written. syncSupBOM copies
 * bills from a supplier company into new draft OM bills, renaming every part code through
 * part_cus, and commits only after all requested bills are copied. level() memoizes its results
 * within a run and uses a path set plus MAX_DEPTH to stop on cycles and overly deep chains.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.utils.BuildTBNo;

// 后台BOM作业：修复商品料品层级（PartInfo.BomLevel_），同步上游BOM到本公司
@Component
@Scope("prototype")
public class TAppTaskBOM extends CustomService {
    /**
     * A chain of parts longer than this is cut off: the part past the limit counts as level 0
     * instead of being expanded further.
     */
    private static final int MAX_DEPTH = 30;

    // BomLevel_：无已生效BOM的为0，否则为其材料最大层级+1；层级有变时一并修复使用它的上阶商品
    public boolean repairPartInfoBomLevel() throws DataValidateException {
        String partCode = this.dataIn().head().getString("PartCode_");
        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), Utils.isEmpty(partCode));
        Map<String, Integer> levels = new HashMap<>();
        Deque<String> queue = new ArrayDeque<>();
        queue.add(partCode);
        Set<String> done = new HashSet<>();
        int count = 0;
        // The queue gives breadth-first order, and done stops a part reached through several
        // products from being checked twice.
        while (!queue.isEmpty()) {
            String code = queue.poll();
            if (!done.add(code))
                continue;
            MysqlQuery part = new MysqlQuery(this);
            part.add("select * from %s", "PartInfo");
            part.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Code_", code).build();
            part.open();
            // A code with no PartInfo row is skipped, and its products are not queued.
            if (part.eof())
                continue;
            // levels is shared across the whole walk, so each part's level is queried once per
            // run; every top-level call starts with a fresh path set.
            int level = level(code, levels, new HashSet<>());
            // An unchanged level stops the walk at that part, except for the starting part, whose
            // products are always checked. If start A keeps level 2, A's products are still
            // queued, but a product that keeps its level queues nothing.
            if (part.getInt("BomLevel_") == level && !code.equals(partCode))
                continue;
            if (part.getInt("BomLevel_") != level) {
                part.edit();
                part.setValue("BomLevel_", level);
                part.post();
                count++;
            }
            queue.addAll(parents(code));
        }
        this.dataOut().head().setValue("Count_", count);
        return true;
    }

    /**
     * A part's level is 0 without a final BOM in which it is the product, otherwise one more than
     * the highest level among the materials of those BOMs. Example: materials X with no BOM (0)
     * and Y at level 1 give 2.
     */
    private int level(String code, Map<String, Integer> levels, Set<String> path) {
        Integer cached = levels.get(code);
        if (cached != null)
            return cached;
        // A code already on the current path means a cycle; both this case and exceeding MAX_DEPTH
        // return 0 without caching.
        if (!path.add(code) || path.size() > MAX_DEPTH)
            return 0;
        List<String> boms = new ArrayList<>();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.TBNo_ from %s b", "BOMB");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH");
        ds.addWhere().eq("b.CorpNo_", this.getCorpNo()).eq("b.PartCode_", code).eq("h.Final_", true).build();
        ds.openReadonly();
        while (ds.fetch())
            boms.add(ds.getString("TBNo_"));
        int result = 0;
        // A final BOM with no material rows still gives 1, since max stays 0.
        if (!boms.isEmpty()) {
            MysqlQuery l1 = new MysqlQuery(this);
            l1.add("select distinct PartCode_ from %s", "BOML1");
            l1.addWhere().eq("CorpNo_", this.getCorpNo()).in("TBNo_", boms).build();
            l1.openReadonly();
            int max = 0;
            while (l1.fetch())
                max = Math.max(max, level(l1.getString("PartCode_"), levels, path));
            result = max + 1;
        }
        // Removing the code once its materials are done keeps path equal to the current chain, so
        // a material shared by two branches is not taken for a cycle.
        path.remove(code);
        levels.put(code, result);
        return result;
    }

    // 已生效BOM中以 code 为材料的成品
    private List<String> parents(String code) {
        List<String> list = new ArrayList<>();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select distinct b.PartCode_ from %s l1", "BOML1");
        ds.add("inner join %s h on h.CorpNo_=l1.CorpNo_ and h.TBNo_=l1.TBNo_", "BOMH");
        ds.add("inner join %s b on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOMB");
        // Matches material rows of final bills and returns the product code of each such bill;
        // distinct drops repeats when one product has several such bills.
        ds.addWhere().eq("l1.CorpNo_", this.getCorpNo()).eq("l1.PartCode_", code).eq("h.Final_", true).build();
        ds.openReadonly();
        while (ds.fetch())
            list.add(ds.getString("PartCode_"));
        return list;
    }

    // 将上游（SupCorpNo_）已生效的BOM按商品对照（part_cus）复制为本公司的草稿BOM
    public boolean syncSupBOM() throws DataValidateException, WorkingException {
        // The head carries SupCorpNo_, and each input record carries one supplier bill number in
        // TBNo_.
        String supCorpNo = this.dataIn().head().getString("SupCorpNo_");
        DataValidateException.stopRun(Lang.as("上游公司别不允许为空！"), Utils.isEmpty(supCorpNo));
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun(Lang.as("请先选择需要同步的单号！"), dataIn.eof());
        List<String> result = new ArrayList<>();
        // commit runs only after every bill is copied, so an exception from any syncOne call skips
        // it for the whole batch.
        try (Transaction tx = new Transaction(this)) {
            dataIn.first();
            while (dataIn.fetch())
                result.add(syncOne(supCorpNo, dataIn.getString("TBNo_")));
            tx.commit();
        }
        // The new bill numbers come back comma-joined in input order.
        this.dataOut().head().setValue("TBNo_", String.join(",", result));
        this.setMessage(String.format(Lang.as("同步上游产品BOM完成，新单号：%s"), String.join(",", result)));
        return true;
    }

    private String syncOne(String supCorpNo, String supTBNo) throws WorkingException {
        MysqlQuery supH = new MysqlQuery(this);
        supH.add("select * from %s", "BOMH");
        // Only supplier headers with Status_ 1 are copied.
        supH.addWhere().eq("CorpNo_", supCorpNo).eq("TBNo_", supTBNo).eq("Status_", 1).build();
        supH.openReadonly();
        if (supH.eof())
            throw new WorkingException(String.format(Lang.as("上游BOM %s 不存在或未生效！"), supTBNo));
        // Both bodies are mapped before a new number is taken, so an unmapped part fails the bill
        // before anything is written for it.
        MysqlQuery supB = mapped(supCorpNo, supTBNo, "BOMB");
        MysqlQuery supL1 = mapped(supCorpNo, supTBNo, "BOML1");

        String tbNo = BuildTBNo.CreateOfTB(this, TBType.OM);
        StringBuilder products = new StringBuilder();
        MysqlQuery b = emptyQuery("BOMB");
        supB.first();
        while (supB.fetch()) {
            String partCode = supB.getString("CusPartCode_");
            MysqlQuery exists = new MysqlQuery(this);
            exists.add("select TBNo_ from %s", "BOMB");
            exists.addWhere().eq("CorpNo_", this.getCorpNo()).eq("PartCode_", partCode).build();
            exists.openReadonly();
            // Any existing BOMB row for the mapped product in this company, whatever its status,
            // blocks the copy.
            if (!exists.eof())
                throw new WorkingException(String.format(Lang.as("商品 %s 已有BOM %s，不允许重复同步！"), partCode,
                        exists.getString("TBNo_")));
            // The header PartCode_ lists the first three products: five products give A;B;C;...
            // once the check below adds the dots.
            if (supB.recNo() <= 3)
                products.append(partCode).append(";");
            copyRow(b, supB, tbNo, partCode);
        }
        if (supB.size() > 3)
            products.append("...");
        MysqlQuery l1 = emptyQuery("BOML1");
        supL1.first();
        while (supL1.fetch())
            copyRow(l1, supL1, tbNo, supL1.getString("CusPartCode_"));

        // The header is posted last as a draft with Status_ 0, Final_ false and Ver_ 0, and the
        // supplier bill number is kept in ManageNo_.
        MysqlQuery h = emptyQuery("BOMH");
        h.append();
        h.setValue("CorpNo_", this.getCorpNo());
        h.setValue("TB_", TBType.OM.name());
        h.setValue("TBNo_", tbNo);
        h.setValue("TBDate_", new FastDate());
        h.setValue("Status_", 0);
        h.setValue("Final_", false);
        h.setValue("Ver_", 0);
        h.setValue("ManageNo_", supTBNo);
        h.setValue("UpdatePartLevel_", true);
        h.setValue("CusCode_", "");
        h.setValue("PartCode_", products.toString());
        h.setValue("Remark_", String.format(Lang.as("同步自上游 %s 的BOM %s"), supCorpNo, supTBNo));
        h.setValue("AppUser_", this.getUserCode());
        h.setValue("AppDate_", new Datetime());
        h.setValue("UpdateUser_", this.getUserCode());
        h.setValue("UpdateDate_", new Datetime());
        h.post();
        return tbNo;
    }

    // 上游单身，每行加本公司料号 CusPartCode_（part_cus 对照）；有未对照的料号时报错
    private MysqlQuery mapped(String supCorpNo, String supTBNo, String table) throws WorkingException {
        // Every row is checked before failing, so the error names all unmapped codes at once. The
        // mapped code lives only on the in-memory row, and the query is returned with its cursor
        // at the end, so callers call first() again.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", table);
        ds.addWhere().eq("CorpNo_", supCorpNo).eq("TBNo_", supTBNo).build();
        ds.add("order by It_");
        ds.openReadonly();
        List<String> missing = new ArrayList<>();
        while (ds.fetch()) {
            String partCode = ds.getString("PartCode_");
            MysqlQuery pc = new MysqlQuery(this);
            pc.add("select CusPart_ from %s", "part_cus");
            pc.addWhere().eq("CorpNo_", supCorpNo).eq("CusCorpNo_", this.getCorpNo()).eq("PartCode_", partCode).build();
            pc.openReadonly();
            if (pc.eof() || Utils.isEmpty(pc.getString("CusPart_")))
                missing.add(partCode);
            else
                ds.setValue("CusPartCode_", pc.getString("CusPart_"));
        }
        if (!missing.isEmpty())
            throw new WorkingException(String.format(Lang.as("上游料号 %s 尚未与本公司商品对照，无法同步！"), String.join(",", missing)));
        return ds;
    }

    /**
     * Opens the table with zero rows so the query can be used to append and post new rows.
     */
    private MysqlQuery emptyQuery(String table) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", table);
        ds.setMaximum(0);
        ds.open();
        return ds;
    }

    /**
     * Copies every source field except UID_, which is left for the new row, and CusPartCode_. It
     * then forces this company, the new bill number, the mapped part code, Final_ false and fresh
     * stamps for the current user.
     */
    private void copyRow(MysqlQuery target, MysqlQuery source, String tbNo, String partCode) {
        target.append();
        for (String field : source.fields().names()) {
            if (!"UID_".equals(field) && !"CusPartCode_".equals(field))
                target.setValue(field, source.getValue(field));
        }
        target.setValue("CorpNo_", this.getCorpNo());
        target.setValue("TBNo_", tbNo);
        target.setValue("PartCode_", partCode);
        target.setValue("Final_", false);
        target.setValue("AppUser_", this.getUserCode());
        target.setValue("AppDate_", new Datetime());
        target.setValue("UpdateUser_", this.getUserCode());
        target.setValue("UpdateDate_", new Datetime());
        target.post();
    }
}
