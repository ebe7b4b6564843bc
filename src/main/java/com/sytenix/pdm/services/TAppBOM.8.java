package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.stock.services.TAppPartStock;
import site.diteng.trade.api.ApiBomInfo;

@Component
@Scope("prototype")
public class TAppBOM extends CustomService implements ApiBomInfo {

    private static String quoteText(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    private double getNewCDPrice(MysqlQuery ds, String partCode, double inUP) {
        ds.clear();
        ds.setMaximum(1);
        ds.add("select pb.OriUP_ from %s pb", "PartSupplyB");
        ds.add("inner join %s ph on ph.CorpNo_=pb.CorpNo_ and ph.TBNo_=pb.TBNo_", "PartSupplyH");
        ds.add("where pb.CorpNo_='%s' and pb.PartCode_='%s' and pb.Final_=true", this.getCorpNo(), partCode);
        ds.add("order by ph.TBDate_ desc");
        ds.open();
        return ds.eof() ? inUP : ds.getDouble("OriUP_");
    }

    /**
     * bom 详情
     */
    public boolean getSortData() throws TBNoNotFindException {
        DataRow headIn = this.dataIn().head();

        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "BOMH", this.getCorpNo(), tbNo);
        cdsTranH.open();

        if (cdsTranH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        dataOut().head().copyValues(cdsTranH.current());


        MysqlQuery cdsTranB = new MysqlQuery(this);
        cdsTranB.add("select b.* from %s b", "BOML1");
        cdsTranB.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), tbNo);
        cdsTranB.add("and (b.BomType_='' or b.BomType_='%s')", "MBOM");
        cdsTranB.add("order by convert(p.Class1_ using gbk),convert(p.Class2_ using gbk),convert(p.Class3_ using gbk),");
        cdsTranB.add("convert(p.Desc_ using gbk),convert(p.Spec_ using gbk)");

        cdsTranB.open();
        dataOut().appendDataSet(cdsTranB);
        return true;
    }

    /**
     * 查找没有bom的商品
     *
     * @return true
     */
    public boolean searchNoBOM() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        boolean searchTBNo = headIn.hasValue("TBNo_");

        f.byField("pi.CorpNo_", this.getCorpNo());
        f.byParam("pi.Used_<2");
        if (!headIn.hasValue("TBNo_")) {
            f.byParam("pi.PartSource_=1 or pi.PartSource_=2");
            f.byField("pi.BomLevel_", 0);
        }
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("Desc_")) {
            f.byParam(String.format("pi.Desc_ like '%%%s%%'", quoteText(headIn.getString("Desc_"))));
        }
        if (headIn.hasValue("Spec_")) {
            f.byParam(String.format("pi.Spec_ like '%%%s%%'", quoteText(headIn.getString("Spec_"))));
        }
        if (headIn.hasValue("SearchText_")) {
            String SQLCmd = TAppPartStock.AddSearch("pi", Utils.replace(headIn.getString("SearchText_"), "*", ""));
            f.byParam(String.format(" %s ", Utils.copy(SQLCmd, 1, SQLCmd.length())));
        }
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));

        if (headIn.hasValue("CheckOrdNum"))
            f.byParam("ps.OrdNum_<>0 or ps.MakeNum_<>0");

        f.add("select pi.Code_ as PartCode_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_,pi.Unit_,pi.DeptCode_,");
        f.add("ps.OrdNum_,pi.BomLevel_,pi.PartSource_ from %s pi", "PartInfo");
        f.add("inner join %s ps on pi.CorpNo_=ps.CorpNo_ and pi.Code_=ps.Code_", "PartStock");
        if (searchTBNo) {
            f.add("inner join %s b on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "OrdB");
            f.byField("b.TBNo_", headIn.getString("TBNo_"));
        }

        MysqlQuery ds = f.openReadonly();
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);

        List<String> items = new ArrayList<>();
        if (headIn.hasValue("TBNo_")) {
            ds.forEach(row -> items.add(row.getString("PartCode_")));
        }

        ds.first();
        while (ds.fetch()) {
            if (!(searchTBNo && (!searchTBNo || ds.getInt("BomLevel_") != 0
                    || ds.getInt("PartSource_") != 1 && ds.getInt("PartSource_") != 2))) {
                dataOut().append();
                dataOut().copyRecord(ds.current(),
                        new String[]{"PartCode_", "Class1_", "Class2_", "Class3_", "Desc_", "Spec_", "Unit_", "OrdNum_"});
                String deptName = findDeptBatch
                        .getOrDefault(DeptEntity::getName_, dataOut().getString("DeptCode_"));
                dataOut().setValue("DeptName_", deptName);
            }
        }

        if (!items.isEmpty()) {
            checkL1BOM(items, dataOut());
        }

        return true;
    }

    /**
     * 逐层查找已生效BOM的材料中尚未建立BOM的自制或委外商品
     **/
    private void checkL1BOM(List<String> items, DataSet dataOut) {
        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", getCorpNo());
        f.byRange("b.PartCode_", items.toArray(new String[0]));
        f.byParam("b.Final_=1");
        f.byParam(String.format("l1.BomType_='' or l1.BomType_='%s'", "MBOM"));
        f.add("select l1.PartCode_,p.BomLevel_,p.Class1_,p.Class2_,p.Class3_,p.Desc_,p.Spec_,p.Unit_,p.DeptCode_");
        f.add("from %s b", "BOMB");
        f.add("inner join %s l1 on l1.CorpNo_=b.CorpNo_ and l1.TBNo_=b.TBNo_", "BOML1");
        f.add("inner join %s p on p.CorpNo_=l1.CorpNo_ and p.Code_=l1.PartCode_ and p.PartSource_ in (1,2)", "PartInfo");

        MysqlQuery ds = f.openReadonly();
        if (ds.eof()) {
            return;
        }

        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        List<String> items1 = new ArrayList<>();
        while (ds.fetch()) {
            if (ds.getInt("BomLevel_") == 0 && !dataOut.locate("PartCode_", ds.getString("PartCode_"))) {
                dataOut.append();
                dataOut.copyRecord(ds.current(),
                        new String[]{"PartCode_", "Class1_", "Class2_", "Class3_", "Desc_", "Spec_", "Unit_"});
                String deptName = findDeptBatch
                        .getOrDefault(DeptEntity::getName_, ds.getString("DeptCode_"));
                dataOut.setValue("DeptName_", deptName);
            }
            items1.add(ds.getString("PartCode_"));
        }
        checkL1BOM(items1, dataOut);
    }

    /**
     * 获取订单未完成的商品列表，且未生成的BOM
     *
     * @return true
     */
    public boolean searchNoBOMByNotFinishOD() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);

        f.byField("pi.CorpNo_", this.getCorpNo());
        f.byParam("pi.Used_<2");
        f.byParam("pi.PartSource_=1 or pi.PartSource_=2");
        f.byField("pi.BomLevel_", 0);
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("Desc_")) {
            f.byParam(String.format("pi.Desc_ like '%%%s%%'", quoteText(headIn.getString("Desc_"))));
        }
        if (headIn.hasValue("Spec_")) {
            f.byParam(String.format("pi.Spec_ like '%%%s%%'", quoteText(headIn.getString("Spec_"))));
        }
        if (headIn.hasValue("SearchText_")) {
            String SQLCmd = TAppPartStock.AddSearch("pi", Utils.replace(headIn.getString("SearchText_"), "*", ""));
            f.byParam(String.format(" %s ", Utils.copy(SQLCmd, 1, SQLCmd.length())));
        }
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));

        f.add("select distinct pi.Code_ as PartCode_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_,pi.Unit_,");
        f.add("pi.DeptCode_ from %s pi", "PartInfo");
        f.add("inner join %s b on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ and b.Finish_=0 and b.OutNum_=0 and b.Final_=1", "OrdB");

        MysqlQuery ds = f.openReadonly();
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        while (ds.fetch()) {
            dataOut().append();
            dataOut().copyRecord(ds.current(),
                    new String[]{"PartCode_", "Class1_", "Class2_", "Class3_", "Desc_", "Spec_", "Unit_"});
            String deptName = findDeptBatch
                    .getOrDefault(DeptEntity::getName_, dataOut().getString("DeptCode_"));
            dataOut().setValue("DeptName_", deptName);
        }

        return true;
    }

    /**
     * 导入材料清单
     *
     * @return true
     */
    public boolean importMaterial() throws DataException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), Utils.isEmpty(tbNo));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "BOML1");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        ds.open();
        if (!ds.eof()) {
            throw new DataQueryException(String.format(Lang.as("BOM表 %s 当前材料清单不为空，不允许导入！"), tbNo));
        }

        var dataIn = dataIn();
        DataValidateException.stopRun(Lang.as("导入数据为空，无法执行！"), dataIn.eof());

        try (Transaction tx = new Transaction(this)) {
            Map<String, String> process = new HashMap<>();
            EntityQuery.findMany(this, BomProcessEntity.class)
                    .forEach(entity -> process.put(entity.getName_(), entity.getCode_()));
            MysqlQuery cdsTmp = new MysqlQuery(this);
            dataIn.first();
            while (dataIn.fetch()) {
                String partCode = dataIn.getString("PartCode_");
                String desc = dataIn.getString("Desc_");
                String spec = dataIn.getString("Spec_");
                if (!Utils.isEmpty(partCode)) {
                    cdsTmp.clear();
                    cdsTmp.add("select * from %s where CorpNo_='%s' and Code_='%s'",
                            "PartInfo", getCorpNo(), partCode);
                    cdsTmp.openReadonly();
                    if (cdsTmp.eof()) {
                        throw new DataQueryException(Lang.as("找不到商品编号：%s"), partCode);
                    }
                } else {
                    cdsTmp.clear();
                    cdsTmp.add("select * from %s", "PartInfo");
                    cdsTmp.add("where CorpNo_='%s' and Desc_='%s' and Spec_='%s'", this.getCorpNo(),
                            desc, spec);
                    cdsTmp.openReadonly();
                    if (cdsTmp.eof()) {
                        throw new DataQueryException(String.format(Lang.as("品名规格[%s,%s]在系统中不存在对应料号"), desc, spec));
                    }
                    partCode = cdsTmp.getString("Code_");
                }
                String unit = cdsTmp.getString("Unit_");

                String procName = dataIn.getString("ProcName_");
                if (Utils.isEmpty(procName)) {
                    throw new DataQueryException(Lang.as("制程不允许为空！"));
                }

                String procCode = process.get(procName);
                if (Utils.isEmpty(procCode)) {
                    throw new DataValidateException(String.format(Lang.as("制程 %s 在系统中不存在对应代码！"), procName));
                }

                if (!ds.locate("PartCode_;ProcCode_", partCode, procCode)) {
                    ds.append();
                    ds.setValue("CorpNo_", this.getCorpNo());
                    ds.setValue("TBNo_", tbNo);
                    ds.setValue("It_", dataIn.recNo());
                    ds.setValue("PartCode_", partCode);
                    ds.setValue("ProcCode_", procCode);
                    ds.setValue("BomType_", "");
                    ds.setValue("Unit_", unit);
                    ds.setValue("AssNum_", dataIn.getDouble("AssNum_"));
                    ds.setValue("BaseNum_", dataIn.getDouble("BaseNum_"));
                    ds.setValue("LoseRate_", dataIn.getDouble("LoseRate_"));
                    ds.setValue("FixedLoss_", dataIn.getDouble("FixedLoss_"));
                    ds.setValue("AxleNum_", dataIn.getDouble("AxleNum_"));
                    ds.setValue("Final_", false);
                    ds.setValue("Remark_", dataIn.getString("Remark_"));
                    ds.setValue("Genre_", dataIn.getString("Genre_"));
                    ds.setValue("UpdateUser_", this.getUserCode());
                    ds.setValue("UpdateDate_", new Datetime());
                    ds.setValue("AppUser_", this.getUserCode());
                    ds.setValue("AppDate_", new Datetime());
                    ds.post();
                }
            }
            tx.commit();
        }

        return true;
    }

    public boolean searchSupUnDownloadBOM() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String supCorpNo = headIn.getString("SupCorpNo_");
        DataValidateException.stopRun(Lang.as("供应商帐套不允许为空！"), Utils.isEmpty(supCorpNo));
        BuildQuery f2 = new BuildQuery(this);
        if (headIn.hasValue("PartCode_")) {
            String SQLCmd = TAppPartStock.AddSearch("pi", Utils.replace(headIn.getString("PartCode_"), "*", ""));
            f2.byParam(Utils.copy(SQLCmd, 1, SQLCmd.length()));
        }
        f2.setMaximum(1);

        f2.byField("b.CorpNo_", supCorpNo);
        f2.byParam("b.TBNo_=bh.TBNo_");
        f2.add("select b.TBNo_ ");
        f2.add("from %s b inner join %s pi ", "BOMB", "PartInfo");
        f2.add("on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ");

        BuildQuery f1 = new BuildQuery(this);

        f1.byField("bh.CorpNo_", supCorpNo);
        if (headIn.hasValue("TBDate_From"))
            f1.byBetween("bh.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("TBNo_"))
            f1.byField("bh.TBNo_", headIn.getString("TBNo_"));

        if (headIn.hasValue("PartCode_")) f1.byParam(String.format("exists(%s)", f2.getCommandText()));
        if (headIn.hasValue("Class1_"))
            f1.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f1.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f1.byField("pi.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("Brand_"))
            f1.byField("pi.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("MaxRecord_"))
            f1.setMaximum(headIn.getInt("MaxRecord_"));
        f1.byField("bh.Status_", 1);
        f1.byParam("b2.PartCode_ is null");
        f1.add("select distinct bh.TBDate_,bh.TBNo_,ci.ShortName_ as CusName,bh.ManageNo_,bh.Ver_,pc.CusPart_,b2.PartCode_");
        f1.add("from %s bh", "BOMH");
        f1.add("inner join %s b1 on b1.CorpNo_=bh.CorpNo_ and b1.TBNo_=bh.TBNo_", "BOMB");
        f1.add("inner join %s p on b1.CorpNo_=p.CorpNo_ and b1.PartCode_=p.Code_", "PartInfo");
        f1.add("left join %s ci on bh.CorpNo_=ci.CorpNo_ and bh.CusCode_=ci.Code_", "cusinfo");
        f1.add("left join %s pc on pc.CorpNo_='%s' and pc.CusCorpNo_='%s' and b1.PartCode_=pc.PartCode_",
                "part_cus", supCorpNo, this.getCorpNo());
        f1.add("left join %s b2 on b2.CorpNo_='%s' and b2.PartCode_=pc.CusPart_",
                "BOMB", this.getCorpNo());
        f1.setOrderText("order by bh.TBDate_,bh.TBNo_");
        MysqlQuery cdsTmp = f1.openReadonly();
        DataSet dataOut = dataOut();
        while (cdsTmp.fetch()) {
            dataOut.append().current().copyValues(cdsTmp.current());
            String bomProducts = GetBOMProducts(cdsTmp.getString("TBNo_"), false, supCorpNo);
            dataOut.setValue("Products_", bomProducts);
        }
        return true;
    }

}
