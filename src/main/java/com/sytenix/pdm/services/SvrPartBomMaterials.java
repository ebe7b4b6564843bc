/*
 * Expands a part's manufacturing bill of materials into a flat, depth-first DataSet in which each
 * row carries a level label such as "1-2". searchMaterials checks the part, resets the shared
 * dataOut field and calls openBomList, which appends the part's component lines and recurses into
 * each one. A single AtomicInteger counts calls across the whole tree and stops the run at 999.
 * Supplier and process names come from batch caches loaded on first use and kept in fields, so
 * each prototype instance carries state between calls. getMaterials wraps the search and adds
 * company and user names to the head.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.scm.entity.SupInfoEntity;

@Component
@Scope("prototype")
public class SvrPartBomMaterials implements IService {
    private BatchCache<SupInfoEntity> supList;
    private BatchCache<BomProcessEntity> procBatch;
    /**
     * Written by every openBomList call; searchMaterials must create it before the first call.
     */
    private DataSet dataOut;

    /**
     * Validation failures and an unknown part are printed and returned as a DataSet carrying the
     * message instead of being thrown. On success the state is 1 and the head holds the part code
     * and name.
     */
    public DataSet searchMaterials(IHandle handle, DataRow headIn) {

        String partCode = headIn.getString("PartCode_");
        try {
            //  判断 partCode是否输入
            DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), Utils.isEmpty(partCode));
            // 判断 partCode 是否存在
            EntityOne<PartinfoEntity> partEntity = EntityOne.open(handle, PartinfoEntity.class, partCode)
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("该商品编号不存在")));

            dataOut = new DataSet();
            AtomicInteger atomic = new AtomicInteger();
            // An empty level marks the root, so top-level rows get "1", "2", ... and their
            // children "1-1", "1-2", ...
            openBomList(handle, partCode, "", atomic);

            ReportOptions report = new ReportOptions(handle);
            // When prices are hidden, CostUP_ and InUP_ are zeroed on every row after the tree is built.
            if (report.getShowInUP() == UserPriceControlEnum.upHide) {
                dataOut.first();
                while (dataOut.fetch()) {
                    dataOut.setValue("CostUP_", 0);
                    dataOut.setValue("InUP_", 0);
                }
            }

            // Spec is appended with a full-width comma, e.g. "Bolt" and "M6" give "Bolt，M6".
            String desc = partEntity.get().getDesc_();
            String spec = partEntity.get().getSpec_();
            if (Utils.isNotEmpty(spec)) {
                desc = String.format("%s，%s", desc, spec);
            }
            dataOut.head().setValue("Code_", (partEntity.get().getCode_()));
            dataOut.head().setValue("Name_", desc);
            return dataOut.setState(1);
        } catch (DataValidateException | DataQueryException e) {
            System.err.println(this.getClass().getName() + ":" + e.getMessage());
            SpringBean.printStackTrace(this.getClass());
            return new DataSet().setMessage(e.getMessage());
        }
    }

    /**
     * 递归构造dataOut
     *
     * @param handle   handle
     * @param partCode 商品编号
     * @param level    层级
     * @param atomic   递归计数
     */
    private void openBomList(IHandle handle, String partCode, String level, AtomicInteger atomic) throws DataValidateException {
        // The counter counts calls, including those for leaf parts, not depth, so the 999th call
        // anywhere in the tree stops the run, whether the BOM is cyclic or just large.
        atomic.incrementAndGet();
        if (atomic.get() >= 999) {
            throw new DataValidateException(Lang.as("BOM建立有误，请检查BOM结构"));
        }

        MysqlQuery dsBom = new MysqlQuery(handle);
        // Components are BOML1 lines of BOMs whose BOMB part is the parent, with header status 0,
        // 1 or 2 and an empty or MBOM type, joined to PartInfo for description, supplier and
        // prices.
        dsBom.add("select l1.*,pi.Desc_,pi.Spec_,pi.SupCode_,pi.InUP_,pi.CostUP_,pi.PartSource_");
        dsBom.add("from %s b", "BOMB");
        dsBom.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "BOMH");
        dsBom.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        dsBom.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", "PartInfo");
        dsBom.add("where b.CorpNo_='%s' and b.PartCode_='%s' and h.Status_ in(0,1,2) ", handle.getCorpNo(),
                escapeSql(partCode));
        dsBom.add("and (l1.BomType_='' or l1.BomType_='%s')", "MBOM");
        dsBom.openReadonly();

        // Child part codes are used to find each child's own BOM, which fills BomNo_ and Status_;
        // the results are sorted by AppDate_ descending before locate searches them.
        List<String> list2 = dsBom.records().stream().map(item -> item.getString("PartCode_")).toList();
        MysqlQuery ds2Bom = null;
        // The lookup is built only when there are child codes, so no query runs with an empty in
        // list.
        if (list2.size() > 0) {
            ds2Bom = new MysqlQuery(handle);
            ds2Bom.add("select b.TBNo_,b.PartCode_,b.AppDate_,h.Status_ from %s b", "BOMB");
            ds2Bom.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "BOMH");
            ds2Bom.addWhere()
                    .eq("b.CorpNo_", handle.getCorpNo())
                    .in("h.Status_", List.of(0, 1, 2))
                    .in("b.PartCode_", list2)
                    .build();
            ds2Bom.openReadonly();
            ds2Bom.setSort("AppDate_ DESC");
        }

        while (dsBom.fetch()) {
            dataOut.append();
            // recNo is the line's 1-based position, so the third line under level "2" gets "2-3".
            String level2 = ((Utils.isEmpty(level) ? "" : level + "-") + dsBom.recNo());

            dataOut.copyRecord(dsBom.current());
            // The head's TBNo_ comes from the first top-level row and is not overwritten.
            if (Utils.isEmpty(level)) {
                if (!dataOut.head().hasValue("TBNo_")) {
                    dataOut.head().setValue("TBNo_", dsBom.getString("TBNo_"));
                }
            }
            if (ds2Bom != null) {
                if (ds2Bom.locate("PartCode_", dataOut.getString("PartCode_"))) {
                    dataOut.setValue("BomNo_", ds2Bom.getString("TBNo_"));
                    dataOut.setValue("Status_", ds2Bom.getInt("Status_"));
                }
            }
            dataOut.setValue("level", level2);
            dataOut.setValue("SupName_", getSupName(handle, dsBom.getString("SupCode_")));
            dataOut.setValue("ProcName_", getProcName(handle, dsBom.getString("ProcCode_")));
            // A zero CostUP_ falls back to InUP_, e.g. CostUP_ 0 and InUP_ 3.5 give 3.5.
            double costUp = (dsBom.getDouble("CostUP_") == 0 ? dsBom.getDouble("InUP_") : dsBom.getDouble("CostUP_"));
            dataOut.setValue("CostUP_", costUp);
            // Recursing right after appending puts each child's rows directly below its parent;
            // each call opens its own dsBom, so the caller's cursor is undisturbed.
            openBomList(handle, dsBom.getString("PartCode_"), level2, atomic);
        }
    }

    /**
     * The names are added to the head even when the search returned an error DataSet.
     */
    public DataSet getMaterials(IHandle handle, String partCode) {
        DataSet dataSet = this.searchMaterials(handle, DataRow.of("PartCode_", partCode));
        dataSet.head().setValue("CorpName_", SpringBean.get(OurInfoList.class).getName(handle.getCorpNo()));
        dataSet.head().setValue("UserName_", SpringBean.get(UserList.class).getName(handle.getUserCode()));
        return dataSet;
    }

    /**
     * The process batch is loaded once per instance on the first call and then reused for every
     * row.
     */
    private String getProcName(final IHandle handle, String procCode) {
        if (procBatch == null) {
            procBatch = EntityQuery.findBatch(handle, BomProcessEntity.class);
        }
        return procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
    }

    private static String escapeSql(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    private String getSupName(final IHandle handle, String supCode) {
        if (supList == null) {
            supList = EntityQuery.findBatch(handle, SupInfoEntity.class);
        }
        return supList.getOrDefault(SupInfoEntity::getShortName_, supCode);
    }
}
