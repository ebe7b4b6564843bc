/*
 * Builds and removes a manufacturing bill of materials (MBOM) on top of an existing BOM document's
 * level-1 material rows and level-2 process rows. create collects the component tree of the
 * document's part through the recursive loadBomL1. It then tags every existing row as EBOM and
 * appends the collected rows as MBOM rows, numbered after the current highest It_. syncCreate does
 * the same from caller-supplied rows, finding the document by part code through searchBomTBNo.
 * delete and syncDelete drop the MBOM rows and clear the type tag on the rows left.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import org.springframework.stereotype.Component;

import site.diteng.common.pdm.entity.BomL1Entity;
import site.diteng.common.pdm.entity.BomL2Entity;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.entity.Bomb;
import site.diteng.common.pdm.entity.WorkStepEntity;

@Component
public class SvrMBOM implements IService {

    // 建立MBOM
    public DataSet create(IHandle handle, DataRow headIn) {
        var tbNo = headIn.getString("TBNo_");
        // The first Bomb row of the document supplies the part code that is the root of the tree
        // loadBomL1 walks.
        var bomb = EntityMany.open(handle, Bomb.class, tbNo).get(0);
        var partCode = bomb.getPartCode_();
        // 导入BOML1
        var dataL1 = new DataSet();
        // Passing tbNo limits only the top-level query to this document; deeper levels are
        // searched without a document filter.
        loadBomL1(handle, partCode, dataL1, tbNo);
        {
            var entityL1 = EntityMany.open(handle, BomL1Entity.class, tbNo);
            // Existing rows are tagged EBOM before new rows are built, so the delete paths can
            // tell them apart by BomType_.
            entityL1.updateAll(item -> item.setBomType_("EBOM"));

            // 更新IT_
            int maxL1It = entityL1.isEmpty() ? 0
                    : entityL1.stream().max(Comparator.comparingInt(BomL1Entity::getIt_)).get().getIt_();
            // 使用批量新增方式
            List<BomL1Entity> items = new ArrayList<>();
            while (dataL1.fetch()) {
                var item = new BomL1Entity();
                item.setTBNo_(tbNo);
                // Numbering continues from the highest existing It_, e.g. existing rows 1 to 4
                // give new rows 5, 6 and so on.
                maxL1It++;
                item.setIt_(maxL1It);
                item.setBomType_("MBOM");
                item.setPartCode_(dataL1.getString("PartCode_"));
                item.setProcCode_(dataL1.getString("ProcCode_"));
                item.setAssNum_(dataL1.getDouble("AssNum_"));
                item.setBaseNum_(dataL1.getInt("BaseNum_"));
                item.setLoseRate_(dataL1.getDouble("LoseRate_"));
                item.setFixedLoss_(dataL1.getDouble("FixedLoss_"));
                item.setUnit_(dataL1.getString("Unit_"));
                item.setFinal_(false);
                // Only the first collected row (recNo 1) becomes the main material, and Final_ is
                // false for every row added here.
                item.setMainMaterial_(dataL1.recNo() == 1);
                item.setSelect_(dataL1.getBoolean("Select_"));
                item.setAtCost_(dataL1.getBoolean("AtCost_"));
                item.setAxleNum_(dataL1.getDouble("AxleNum_"));
                item.setGenre_(dataL1.getString("Genre_"));
                items.add(item);
            }
            entityL1.insert(items);
        }

        // 导入BOML2
        {
            var entityL2 = EntityMany.open(handle, BomL2Entity.class, tbNo);
            entityL2.updateAll(item -> item.setBomType_("EBOM"));

            // 更新IT_
            int maxL2It = entityL2.isEmpty() ? 0
                    : entityL2.stream().max(Comparator.comparingInt(BomL2Entity::getIt_)).get().getIt_();
            // 使用批量新增方式
            List<BomL2Entity> l2Items = new ArrayList<>();

            // Process definitions are looked up from this batch cache by process code inside the
            // loop below.
            BatchCache<BomProcessEntity> bpList = EntityQuery.findBatch(handle, BomProcessEntity.class);

            // 新增工序
            List<String> procList = dataL1.records().stream()
                    .filter(item -> !Utils.isEmpty(item.getString("ProcCode_")) && !entityL2.dataSet().locate("ProcCode_", item.getString("ProcCode_")))
                    .map(item -> item.getString("ProcCode_")).distinct().toList();
            // procList holds each distinct, non-empty ProcCode_ from the collected rows that no
            // existing level-2 row already has, so a process shared by three materials yields one
            // new row.
            for (var procCode : procList) {
                var item = new BomL2Entity();
                item.setTBNo_(tbNo);
                maxL2It++;
                item.setIt_(maxL2It);
                item.setBomType_("MBOM");
                item.setProcCode_(procCode);

                // 工序信息
                var total = EntityMany.open(handle, WorkStepEntity.class, (Consumer<SqlWhere>) w -> w.eq("ProcCode_", procCode)).stream().mapToDouble(ws -> ws.getStdHour_()).sum();
                // Department and prices come from the cached process definition; standard time is
                // the sum of StdHour_ over all work steps with that process code, e.g. steps of
                // 0.5 and 1.2 give 1.7.
                var processEntity = bpList.get(procCode).get();
                item.setDeptCode_(processEntity.getDeptCode_());
                item.setMakeUP_(processEntity.getMakeUP_());
                item.setProcUP_(processEntity.getProcUP_());
                item.setStandardTime_(total);
                item.setFinal_(false);
                item.setEndProcess_(false);
                l2Items.add(item);
            }

            // 调整原来已有的工序
            for (BomL2Entity l2Item : entityL2) {
                // Each pre-existing row, now tagged EBOM, is copied as an MBOM row with the same
                // values but a new It_ after the newly added processes, so new processes are
                // numbered before the copies.
                var item = new BomL2Entity();
                item.setTBNo_(tbNo);
                maxL2It++;
                item.setIt_(maxL2It);
                item.setBomType_("MBOM");
                item.setProcCode_(l2Item.getProcCode_());
                item.setDeptCode_(l2Item.getDeptCode_());
                item.setMakeUP_(l2Item.getMakeUP_());
                item.setProcUP_(l2Item.getProcUP_());
                item.setStandardTime_(l2Item.getStandardTime_());
                item.setFinal_(l2Item.getFinal_());
                item.setEndProcess_(l2Item.getEndProcess_());
                l2Items.add(item);
            }
            // The loop above saw only pre-existing rows because nothing from l2Items is inserted
            // until this single batch insert.
            entityL2.insert(l2Items);
        }
        return new DataSet().setOk();
    }

    /**
     * Walks the component tree depth first, using dataOut as the accumulator shared by all calls.
     * Each query row is a material of a BOM for partCode whose header status is 0, 1 or 2, and
     * every material is expanded recursively whatever its level.
     */
    private void loadBomL1(IHandle handle, String partCode, DataSet dataOut, String tbNo) {
        var ds = new MysqlQuery(handle);
        ds.add("select l1.PartCode_,l1.ProcCode_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,l1.Unit_,");
        ds.add("l1.Select_,l1.MainMaterial_,l1.AtCost_,l1.AxleNum_,l1.Genre_,p.BomLevel_");
        ds.add("from %s b", "BOMB");
        ds.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH");
        ds.add("inner join %s p on p.CorpNo_=l1.CorpNo_ and p.Code_=l1.PartCode_", "PartInfo");
        var where = ds.addWhere();
        where.eq("b.CorpNo_", handle.getCorpNo()).eq("b.PartCode_", partCode);
        if (!Utils.isEmpty(tbNo)) {
            where.eq("b.TBNo_", tbNo);
        }
        where.in("h.Status_", List.of(0, 1, 2)).build();
        ds.openReadonly();
        while (ds.fetch()) {
            // Only parts with BomLevel_ 0 are collected; the others are still expanded by the
            // recursive call below.
            if (ds.getInt("BomLevel_") == 0) {
                // Rows are keyed by part plus process, and a successful locate moves dataOut's
                // cursor onto the match, so the else branch reads and edits that row.
                if (!dataOut.locate("PartCode_;ProcCode_", ds.getString("PartCode_"), ds.getString("ProcCode_"))) {
                    dataOut.append().copyRecord(ds.current());
                } else {
                    var baseNum = dataOut.getInt("BaseNum_");
                    // Adds the two quantities as fractions AssNum_/BaseNum_: an existing 1/2 and a
                    // new 1/3 give AssNum_ 1*3+1*2=5 over BaseNum_ 2*3=6.
                    dataOut.setValue("AssNum_", dataOut.getDouble("AssNum_") * ds.getInt("BaseNum_") + ds.getDouble("AssNum_") * baseNum);
                    dataOut.setValue("BaseNum_", baseNum * ds.getInt("BaseNum_"));
                }
            }
            // An empty tbNo drops the document filter, so the child part's BOMs are searched in
            // any document.
            loadBomL1(handle, ds.getString("PartCode_"), dataOut, "");
        }

    }

    // 删除MBOM
    public DataSet delete(IHandle handle, DataRow headIn) {
        var tbNo = headIn.getString("TBNo_");
        var entityL1 = EntityMany.open(handle, BomL1Entity.class, tbNo);
        // Removes the rows that the create paths added; the rows left are the former EBOM ones.
        entityL1.deleteIf(item -> "MBOM".equals(item.getBomType_()));
        int i = 1;
        // Clears the tag and renumbers It_ from 1 in iteration order, posting each row on its own.
        for (var l1 : entityL1) {
            l1.setBomType_("");
            l1.setIt_(i++);
            entityL1.post(l1);
        }

        var entityL2 = EntityMany.open(handle, BomL2Entity.class, tbNo);
        entityL2.deleteIf(item -> "MBOM".equals(item.getBomType_()));
        // Level-2 rows keep their It_ values; only the tag is cleared.
        entityL2.updateAll(item -> item.setBomType_(""));
        // If any rows remain, the one with the highest It_ is marked as the end process.
        if (entityL2.isPresent()) {
            var entity = entityL2.stream().max(Comparator.comparingInt(BomL2Entity::getIt_)).get();
            entity.setEndProcess_(true);
            entityL2.post(entity);
        }
        return new DataSet().setOk();
    }

    // 同步创建MBOM（手工）
    // 根据料号获取BOM型次
    public DataSet syncCreate(IHandle handle, DataSet dataIn) {
        // The head carries the part code, and the body rows are the materials to add.
        var partCode = dataIn.head().getString("PartCode_");
        var mq = searchBomTBNo(handle, partCode);
        // When no BOM matches, a message DataSet is returned without setOk and nothing is changed.
        if (mq.eof()) {
            return new DataSet().setMessage(String.format(Lang.as("料品 %s 对应的BOM表不存在！"), partCode));
        }

        // 导入BOML1
        var tbNo = mq.getString("TBNo_");
        // Only mq's current row is read, so if several documents match, the first one returned is
        // used.
        var entityL1 = EntityMany.open(handle, BomL1Entity.class, tbNo);
        entityL1.updateAll(item -> item.setBomType_("EBOM"));

        // 更新IT_
        int maxL1It = entityL1.isEmpty() ? 0
                : entityL1.stream().max(Comparator.comparingInt(BomL1Entity::getIt_)).get().getIt_();
        // 使用批量新增方式
        List<BomL1Entity> items = new ArrayList<>();
        while (dataIn.fetch()) {
            var item = new BomL1Entity();
            item.setTBNo_(tbNo);
            maxL1It++;
            item.setIt_(maxL1It);
            item.setBomType_("MBOM");
            item.setPartCode_(dataIn.getString("PartCode_"));
            item.setProcCode_(dataIn.getString("ProcCode_"));
            item.setAssNum_(dataIn.getDouble("AssNum_"));
            item.setBaseNum_(dataIn.getInt("BaseNum_"));
            item.setLoseRate_(dataIn.getDouble("LoseRate_"));
            item.setFixedLoss_(dataIn.getDouble("FixedLoss_"));
            item.setUnit_(dataIn.getString("Unit_"));
            // Final_ is copied from the BOM header for every new row, while create sets false;
            // MainMaterial_ comes from the input rows instead of row position.
            item.setFinal_(mq.getBoolean("Final_"));
            item.setMainMaterial_(dataIn.getBoolean("MainMaterial_"));
            item.setSelect_(dataIn.getBoolean("Select_"));
            item.setAtCost_(dataIn.getBoolean("AtCost_"));
            item.setAxleNum_(dataIn.getDouble("AxleNum_"));
            item.setGenre_(dataIn.getString("Genre_"));
            items.add(item);
        }
        entityL1.insert(items);

        // 导入BOML2
        {
            var entityL2 = EntityMany.open(handle, BomL2Entity.class, tbNo);
            entityL2.updateAll(item -> item.setBomType_("EBOM"));

            // 更新IT_
            int maxL2It = entityL2.isEmpty() ? 0
                    : entityL2.stream().max(Comparator.comparingInt(BomL2Entity::getIt_)).get().getIt_();
            // 使用批量新增方式
            List<BomL2Entity> l2Items = new ArrayList<>();

            BatchCache<BomProcessEntity> bpList = EntityQuery.findBatch(handle, BomProcessEntity.class);

            // 新增工序
            List<String> procList = dataIn.records().stream()
                    .filter(item -> !Utils.isEmpty(item.getString("ProcCode_")) && !entityL2.dataSet().locate("ProcCode_", item.getString("ProcCode_")))
                    .map(item -> item.getString("ProcCode_")).distinct().toList();
            // The same deduplication as in create, applied to the process codes of the input rows.
            for (var procCode : procList) {
                var item = new BomL2Entity();
                item.setTBNo_(tbNo);
                maxL2It++;
                item.setIt_(maxL2It);
                item.setBomType_("MBOM");
                item.setProcCode_(procCode);

                // 工序信息
                var total = EntityMany.open(handle, WorkStepEntity.class, (Consumer<SqlWhere>) w -> w.eq("ProcCode_", procCode)).stream().mapToDouble(ws -> ws.getStdHour_()).sum();
                var processEntity = bpList.get(procCode).get();
                item.setDeptCode_(processEntity.getDeptCode_());
                item.setMakeUP_(processEntity.getMakeUP_());
                item.setProcUP_(processEntity.getProcUP_());
                item.setStandardTime_(total);
                // New process rows also take Final_ from the header, while copied rows keep their
                // own value.
                item.setFinal_(mq.getBoolean("Final_"));
                item.setEndProcess_(false);
                l2Items.add(item);
            }

            // 调整原来已有的工序
            for (BomL2Entity l2Item : entityL2) {
                var item = new BomL2Entity();
                item.setTBNo_(tbNo);
                maxL2It++;
                item.setIt_(maxL2It);
                item.setBomType_("MBOM");
                item.setProcCode_(l2Item.getProcCode_());
                item.setDeptCode_(l2Item.getDeptCode_());
                item.setMakeUP_(l2Item.getMakeUP_());
                item.setProcUP_(l2Item.getProcUP_());
                item.setStandardTime_(l2Item.getStandardTime_());
                item.setFinal_(l2Item.getFinal_());
                item.setEndProcess_(l2Item.getEndProcess_());
                l2Items.add(item);
            }
            entityL2.insert(l2Items);
        }
        return new DataSet().setOk();
    }

    /**
     * Finds BOM headers in the caller's corporation that contain the part, leaving out status -1
     * and any header whose CusCode_ is neither empty nor null. The query is returned open so
     * callers can read TBNo_ and Final_.
     */
    private DataSet searchBomTBNo(IHandle handle, String partCode) {
        var mq = new MysqlQuery(handle);
        mq.add("select h.TBNo_,h.Final_");
        mq.add("from %s h", "BOMH");
        mq.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMB");
        var where = mq.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo()).eq("b.PartCode_", partCode).neq("h.Status_", -1);
        where.AND().eq("h.CusCode_", "").or().isNull("h.CusCode_",true).build();
        mq.openReadonly();
        return mq;
    }

    // 同步删除MBOM（手工）
    public DataSet syncDelete(IHandle handle, DataRow headIn) {
        var partCode = headIn.getString("PartCode_");
        // Performs the same removal as delete, with the document located by part code instead of
        // by document number.
        var mq = searchBomTBNo(handle, partCode);
        if (mq.eof()) {
            return new DataSet().setMessage(String.format(Lang.as("料品 %s 对应的BOM表不存在！"), partCode));
        }
        var tbNo = mq.getString("TBNo_");
        var entityL1 = EntityMany.open(handle, BomL1Entity.class, tbNo);
        entityL1.deleteIf(item -> "MBOM".equals(item.getBomType_()));
        int i = 1;
        for (var l1 : entityL1) {
            l1.setBomType_("");
            l1.setIt_(i++);
            entityL1.post(l1);
        }

        var entityL2 = EntityMany.open(handle, BomL2Entity.class, tbNo);
        entityL2.deleteIf(item -> "MBOM".equals(item.getBomType_()));
        entityL2.updateAll(item -> item.setBomType_(""));
        if (entityL2.isPresent()) {
            var entity = entityL2.stream().max(Comparator.comparingInt(BomL2Entity::getIt_)).get();
            entity.setEndProcess_(true);
            entityL2.post(entity);
        }
        return new DataSet().setOk();
    }
}
