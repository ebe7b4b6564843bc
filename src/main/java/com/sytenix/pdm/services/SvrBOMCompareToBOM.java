/*
 * Compares the bills of materials of two parts, A and B, and returns one row per component and
 * process with its quantity on each side and a verdict. Both BOMs are read with the same filters,
 * merged on the PartCode_ and ProcCode_ pair, and each newly added row is enriched with part and
 * process data by setPartInfo. When the requested depth is 2, setPartInfo also replaces
 * sub-assembly rows with their own final components, recursively. Each row is then given a
 * ResultType, rows are removed according to the chosen display mode, and the rest are sorted by
 * part classes, description, spec and process.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Strict;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;

@Component
@Description("BOM表对比")
public class SvrBOMCompareToBOM
        extends CustomEntityService<SvrBOMCompareToBOM.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    /**
     * type set to 2 turns on multi-level expansion in setPartInfo; searchTab picks which rows
     * survive (0 to 4), and filterTheSame is only read when searchTab is 0, where a null counts as
     * false.
     */
    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "料号A", nullable = false)
        String partCode1;
        @Column(name = "料号B", nullable = false)
        String partCode2;
        @Column(name = "展开阶次", nullable = false)
        Integer type;
        @Column(name = "过滤相同结果", nullable = false)
        Boolean filterTheSame;
        @Column(name = "显示方式", nullable = false)
        Integer searchTab;
    }

    /**
     * Written to Result_ and read back with getEnum, so the display-mode filter compares enum
     * values, not strings.
     */
    public enum ResultType {
        无差异, 用量不同, A料品无此项, B料品无此项
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // Only BOM headers with status 0, 1 or 2 and a blank customer code are read; the second
        // query repeats the same filters for part B.
        BuildQuery bomQuery1 = new BuildQuery(handle);
        bomQuery1.byField("a.CorpNo_", handle.getCorpNo());
        bomQuery1.byField("a.PartCode_", headIn.partCode1);
        bomQuery1.byRange("h.Status_", new int[]{0, 1, 2});
        bomQuery1.byParam("ltrim(rtrim(h.CusCode_))=''");
        bomQuery1.byParam(String.format("b.BomType_='' or b.BomType_='%s'", "MBOM"));
        // Aliasing the quantity as AssNum1_ here and AssNum2_ below keeps A and B quantities in
        // separate columns of the merged set.
        bomQuery1.add("select b.ProcCode_,b.PartCode_,b.AssNum_ as AssNum1_");
        bomQuery1.add("from %s a", "BOMB");
        bomQuery1.add("inner join %s b on a.CorpNo_=b.CorpNo_ and a.TBNo_=b.TBNo_", "BOML1");
        bomQuery1.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH");
        DataSet cdsBOM1 = bomQuery1.openReadonly();
        BuildQuery bomQuery2 = new BuildQuery(handle);
        bomQuery2.byField("a.CorpNo_", handle.getCorpNo());
        bomQuery2.byField("a.PartCode_", headIn.partCode2);
        bomQuery2.byRange("h.Status_", new int[]{0, 1, 2});
        bomQuery2.byParam("ltrim(rtrim(h.CusCode_))=''");
        bomQuery2.byParam(String.format("b.BomType_='' or b.BomType_='%s'", "MBOM"));
        bomQuery2.add("select b.ProcCode_,b.PartCode_,b.AssNum_ as AssNum2_");
        bomQuery2.add("from %s a", "BOMB");
        bomQuery2.add("inner join %s b on a.CorpNo_=b.CorpNo_ and a.TBNo_=b.TBNo_", "BOML1");
        bomQuery2.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH");
        DataSet cdsBOM2 = bomQuery2.openReadonly();

        // Loaded once and passed to every setPartInfo call, recursive ones included, so part and
        // process lookups are shared across the whole comparison.
        var partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        var processList = EntityQuery.findBatch(handle, BomProcessEntity.class);

        DataSet dataOut = new DataSet();
        // 合并数据表
        while (cdsBOM1.fetch()) {
            // A rows are appended without a duplicate check, and SrcPart_ records which side a row
            // came from.
            dataOut.append().copyRecord(cdsBOM1.current());
            dataOut.setValue("SrcPart_", 1);
            setPartInfo(handle, partList, processList, dataOut, headIn);
        }
        while (cdsBOM2.fetch()) {
            // A match means the component and process pair exists in both BOMs; the row already
            // has its part info, so only B's quantity and the combined source marker are set.
            if (dataOut.locate("PartCode_;ProcCode_", cdsBOM2.getString("PartCode_"), cdsBOM2.getString("ProcCode_"))) {
                dataOut.setValue("AssNum2_", cdsBOM2.getDouble("AssNum2_"));
                dataOut.setValue("SrcPart_", "1,2");
            } else {
                dataOut.append().copyRecord(cdsBOM2.current());
                dataOut.setValue("SrcPart_", 2);
                setPartInfo(handle, partList, processList, dataOut, headIn);
            }
        }

        // 数据比对
        dataOut.first();
        while (dataOut.fetch()) {
            switch (dataOut.getString("SrcPart_")) {
                case "1":
                    // B料号无此项
                    dataOut.setValue("Result_", ResultType.B料品无此项);
                    break;
                case "2":
                    // A料号无此项
                    dataOut.setValue("Result_", ResultType.A料品无此项);
                    break;
                case "1,2":
                    // 用量不同
                    if (dataOut.getDouble("AssNum1_") != dataOut.getDouble("AssNum2_")) {
                        dataOut.setValue("Result_", ResultType.用量不同);
                    } else {
                        // 无差异
                        dataOut.setValue("Result_", ResultType.无差异);
                    }
                    break;
            }
            String srcPart = dataOut.getString("SrcPart_");
            ResultType result = dataOut.getEnum("Result_", ResultType.class);
            // 过滤查询结果
            if ((headIn.searchTab == 0 && Optional.ofNullable(headIn.filterTheSame).orElse(false) && result == ResultType.无差异)
                    || (headIn.searchTab == 1 && result != ResultType.B料品无此项)
                    || (headIn.searchTab == 2 && result != ResultType.A料品无此项)
                    || (headIn.searchTab == 3 && !srcPart.contains("1"))
                    || (headIn.searchTab == 4 && !srcPart.contains("2"))) {
                // Mode 1 keeps only rows found in A alone, mode 2 keeps only rows found in B
                // alone, modes 3 and 4 keep rows present in A or in B respectively, and mode 0
                // drops identical rows only when filterTheSame is set.
                dataOut.delete();
            }
        }
        dataOut.setSort("Class1_", "Class2_", "Class3_", "Desc_", "Spec_", "ProcCode_");

        return dataOut.setOk();
    }

    /**
     * Works on dataOut's current record, which must already hold PartCode_, ProcCode_ and
     * SrcPart_; it throws when the part code is not in the part cache.
     */
    private void setPartInfo(IHandle handle, BatchCache<PartinfoEntity> partList, BatchCache<BomProcessEntity> processList, DataSet dataOut, HeadInEntity headIn) throws DataException {
        String partCode = dataOut.getString("PartCode_");
        PartinfoEntity partInfo = partList.get(partCode)
                .orElseThrow(() -> new DataQueryException(Lang.as("找不到商品编号：%s"), partCode));
        dataOut.setValue("Desc_", partInfo.getDesc_());
        dataOut.setValue("Spec_", partInfo.getSpec_());
        dataOut.setValue("Unit_", partInfo.getUnit_());
        dataOut.setValue("PartSource_", partInfo.getPartSource_());
        dataOut.setValue("BomLevel_", partInfo.getBomLevel_());
        dataOut.setValue("Class1_", partInfo.getClass1_());
        dataOut.setValue("Class2_", partInfo.getClass2_());
        dataOut.setValue("Class3_", partInfo.getClass3_());
        String procCode = dataOut.getString("ProcCode_");
        // An unknown process code does not fail here; the cache's default is used for ProcName_.
        dataOut.setValue("ProcName_", processList.getOrDefault(BomProcessEntity::getName_, procCode));
        // Expansion applies only to parts whose BomLevel_ is above zero; the parent row is removed
        // and its final components take its place.
        if (headIn.type == 2 && partInfo.getBomLevel_() > 0) {
            String srcPart = dataOut.getString("SrcPart_");
            // setPartInfo is only reached for rows whose SrcPart_ is 1 or 2, so the quantity side
            // follows that marker.
            String assNumField = srcPart.equals("1") ? "AssNum1_" : "AssNum2_";
            double assNum = dataOut.getDouble(assNumField);
            // The parent quantity is read before the row is deleted, because every child quantity
            // is scaled by it.
            dataOut.delete();
            BuildQuery bomQuery = new BuildQuery(handle);
            bomQuery.byField("a.CorpNo_", handle.getCorpNo());
            bomQuery.byField("a.PartCode_", partCode);
            bomQuery.byField("b.Final_", true);
            bomQuery.byRange("h.Status_", new int[]{0, 1, 2});
            bomQuery.byParam("ltrim(rtrim(h.CusCode_))=''");
            bomQuery.byParam(String.format("b.BomType_='' or b.BomType_='%s'", "MBOM"));
            bomQuery.add("select b.ProcCode_,b.PartCode_,b.AssNum_ as %s", assNumField);
            bomQuery.add("from %s a", "BOMB");
            bomQuery.add("inner join %s b on a.CorpNo_=b.CorpNo_ and a.TBNo_=b.TBNo_", "BOML1");
            bomQuery.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH");
            DataSet cdsBOM = bomQuery.openReadonly();
            while (cdsBOM.fetch()) {
                if (dataOut.locate("PartCode_;ProcCode_", cdsBOM.getString("PartCode_"), cdsBOM.getString("ProcCode_"))) {
                    // Child quantities accumulate: with a parent quantity of 2 and a child AssNum_
                    // of 3, an existing row holding 1.5 becomes 7.5.
                    dataOut.setValue(assNumField, dataOut.getDouble(assNumField) + assNum * cdsBOM.getDouble(assNumField));
                    // A child that matches a row from the other BOM turns that row into a shared
                    // row.
                    if (!dataOut.getString("SrcPart_").equals(srcPart)) {
                        dataOut.setValue("SrcPart_", "1,2");
                    }
                } else {
                    dataOut.append().copyRecord(cdsBOM.current());
                    dataOut.setValue(assNumField, assNum * cdsBOM.getDouble(assNumField));
                    dataOut.setValue("SrcPart_", srcPart);
                    // The new child is enriched and, if it has its own BomLevel_ above zero,
                    // expanded in turn, so the recursion ends only at parts without a BOM level.
                    setPartInfo(handle, partList, processList, dataOut, headIn);
                }
            }
        }
    }
}
