package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.SecurityPolice;
import com.sytenix.pdm.entity.ProcessDetailEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.AppDB;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.entity.WorkStepEntity;
import site.diteng.trade.api.ApiBomInfo;

@Component
@Scope("prototype")
public class TAppBOM extends CustomService implements ApiBomInfo {

    /**
     * 保存BOM_L2资料
     *
     * @throws DataException e
     */
    public boolean ModifyBOMH_L2() throws DataException {

        // 检测用户权限
        if (!SecurityPolice.check(this, "make.base.data", "update"))
            return fail(Lang.as("您没有BOM表修改权限，无法修改制程清单！"));

        // The header update and the detail rewrite go into one transaction. An exception before
        // commit leaves it closed without committing.
        try (Transaction tx = new Transaction(this)) {
            BuildQuery f1 = new BuildQuery(this);
            BuildQuery f2 = new BuildQuery(this);

            // 保存数据表头
            String TBNo = dataIn().head().getString("TBNo_");
            // Only an empty string is rejected here. An unknown number fails at the lookup below.
            if ("".equals(TBNo))
                throw new DataValidateException(Lang.as("单据编号不允许为空！"));
            // A header flagged Final_ in the input is rejected before anything is written.
            if (dataIn().head().getBoolean("Final_"))
                throw new DataValidateException(Lang.as("不能保存已生效的单据！"));

            f1.byField("CorpNo_", getCorpNo());
            f1.byField("TBNo_", TBNo);
            f1.setMaximum(1);
            f1.add("select * ").add("from %s", "BOMH").open();
            if (f1.dataSet().eof())
                throw new DataQueryException(Lang.as("找不到单据编号：%s"), TBNo);
            f1.dataSet().edit();
            f1.dataSet().copyRecord(dataIn().head());
            f1.dataSet().setValue("UpdateUser_", this.getUserCode());
            f1.dataSet().setValue("UpdateDate_", new Datetime());
            // UpdatePartLevel_ is overwritten only when the caller sends it. Otherwise the copied
            // header keeps its value.
            if (dataIn().head().exists("UpdatePartLevel_"))
                f1.dataSet().setValue("UpdatePartLevel_", dataIn().head().getBoolean("UpdatePartLevel_"));
            f1.dataSet().post();

            // 保存明细表
            f2.byField("CorpNo_", getCorpNo());
            f2.byField("TBNo_", TBNo);
            f2.add("select * from %s", "BOML2").open();
            f2.dataSet().first();
            // There is no next() call here: each delete() leaves the cursor on the following row,
            // so the loop ends only when every stored row is gone.
            while (!f2.dataSet().eof()) {
                // Process details are dropped only for process codes missing from the new input.
                // Codes that are sent again keep their details while their rows are rewritten
                // below.
                if (!dataIn().locate("ProcCode_", f2.dataSet().getString("ProcCode_")))
                    EntityMany.open(this, ProcessDetailEntity.class,
                            new String[]{TBNo, f2.dataSet().getString("ProcCode_")}).deleteAll();
                f2.dataSet().delete();
            }
            dataIn().first();
            while (!dataIn().eof()) {
                f2.dataSet().append();
                f2.dataSet().copyRecord(dataIn().current());
                f2.dataSet().setValue("CorpNo_", getCorpNo());
                f2.dataSet().setValue("TBNo_", TBNo);
                f2.dataSet().setValue("Final_", false);
                f2.dataSet().setValue("LeadDay_", dataIn().getInt("LeadDay_"));
                f2.dataSet().setValue("AppUser_", this.getUserCode());
                f2.dataSet().setValue("AppDate_", new Datetime());
                f2.dataSet().setValue("UpdateUser_", this.getUserCode());
                f2.dataSet().setValue("UpdateDate_", new Datetime());
                f2.dataSet().setValue("EndProcess_", false);
                f2.dataSet().post();

                dataIn().next();
            }
            // The last appended row is the final step of the route, so input order decides which
            // process gets EndProcess_. All other rows were posted with false. An empty input
            // leaves no rows and no end step.
            if (f2.dataSet().size() > 0) {
                f2.dataSet().last();
                f2.dataSet().edit();
                f2.dataSet().setValue("EndProcess_", true);
                f2.dataSet().post();
            }

            // 提交所有变更
            tx.commit();
            return true;
        } // end Transaction
    }

    private double getProcStdHour(String procCode) {
        return EntityMany.open(this, WorkStepEntity.class,
                        (Consumer<SqlWhere>) where -> where.eq("ProcCode_", procCode))
                .stream().mapToDouble(item -> item.getStdHour_()).sum();
    }

    public boolean ModifyBOMH_L2_body() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            // 得到当前表中的数据
            DownLoadBOMH_L2();
            // 循环整理表中编号所带入的数据
            DataSet dataIn = dataIn();
            DataSet dataOut = dataOut();
            dataIn.first();
            while (dataIn.fetch()) {
                // Incoming rows are matched to stored rows by It_. Only the fields they carry
                // overwrite stored values, so a caller can send a partial set of columns. Stored
                // rows that are not sent pass through unchanged.
                if (!dataOut.locate("It_", dataIn.getInt("It_")))
                    throw new DataQueryException(String.format(Lang.as("找不到序号为 %s 的记录"), dataIn.getInt("It_")));
                dataOut.copyRecord(dataIn.current(), dataIn.fields());
            }
            // 数据回传
            dataIn().clear();
            dataIn.head().copyValues(dataOut.head());
            dataIn.appendDataSet(dataOut);
            // ModifyBOMH_L2 can return false without throwing, for example on a permission
            // failure. The outer commit then does not happen.
            boolean result = ModifyBOMH_L2();
            if (result)
                tx.commit();
            return result;
        }
    }

    @Override
    public DataSet getBomDetailData(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("tbNo");
        DataValidateException.stopRun(Lang.as("记录号不允许为空！"), "".equals(tbNo));

        DataSet dataSet = new DataSet();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select P.Code_,P.Desc_,P.Spec_,B.AppDate_");
        query.add("from %s B", "BOMB");
        query.add("inner join %s P on B.PartCode_=P.Code_ and B.CorpNo_=P.CorpNo_ ", "PartInfo");
        SqlWhere where = query.addWhere();
        where.eq("B.CorpNo_", handle.getCorpNo());
        where.eq("B.TBNo_", tbNo);
        where.build();
        query.openReadonly();
        // Having no BOMB rows at all is an error. Rows without "/" just yield an empty result.
        DataValidateException.stopRun(String.format(Lang.as("单据 %s 记录不存在，无法获取打印数据"), tbNo), query.eof());
        query.first();
        while (query.fetch()) {
            String partCode = query.getString("Code_");
            // Only part codes containing "/" are printed. For "A100/2", the header gets PartCode_
            // "A100" and boxOrder "2". Each matching row overwrites the header fields, so the last
            // one wins.
            String[] parts = partCode.split("/");
            if (parts.length >= 2) {
                String[] descs = query.getString("Desc_").split("/");
                dataSet.head().setValue("PartCode_", parts[0]);
                dataSet.head().setValue("PartName", descs[0]);
                dataSet.head().setValue("Spec_", query.getString("Spec_"));
                dataSet.head().setValue("Date", query.getFastDate("AppDate_"));
                addBomList(handle, query.getString("Code_"), dataSet, tbNo, parts[1]);
            }
        }
        // This method always returns true, whether or not anything was added.
        return dataSet.setState(1);
    }

    private boolean addBomList(IHandle handle, String partCode, DataSet dataSet, String tbNo, String boxOrder) {
        ArrayList<String> list = new ArrayList<>();
        list.add(Lang.as("部件"));
        list.add(Lang.as("包材"));
        list.add(Lang.as("包材（纸品）"));
        MysqlQuery cdsBomlist = new MysqlQuery(handle);
        cdsBomlist.add("select l1.PartCode_,l1.Genre_,l1.Remark_,l1.AssNum_,l1.BaseNum_,");
        cdsBomlist.add("pi.Spec_,pi.PartType_,pi.Desc_,pi.Class2_,pi.Class3_");
        cdsBomlist.add("from %s b", "BOMB");
        cdsBomlist.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        cdsBomlist.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", "PartInfo");
        SqlWhere where = cdsBomlist.addWhere();
        where.eq("b.CorpNo_", handle.getCorpNo());
        where.eq("b.PartCode_", partCode);
        where.eq("b.TBNo_", tbNo);
        where.in("pi.Class2_", list);
        where.AND().eq("l1.BomType_", "").or().eq("l1.BomType_", "MBOM");
        where.build();
        cdsBomlist.openReadonly();

        DataSet classSet = new DataSet();
        if (!cdsBomlist.eof()) {
            while (cdsBomlist.fetch()) {
                String partCodeBom = cdsBomlist.getString("PartCode_");
                String class2 = cdsBomlist.getString("Class2_");
                // 部件 rows become detail lines. Packaging rows go only into the summary, and only
                // when both Class3_ and Spec_ are filled.
                if (Lang.as("部件").equals(class2)) {
                    dataSet.append();
                    dataSet.copyRecord(cdsBomlist.current());
                    dataSet.setValue("boxOrder", boxOrder);
                } else {
                    String class3 = cdsBomlist.getString("Class3_");
                    if (!Utils.isEmpty(class3) && !Utils.isEmpty(cdsBomlist.getString("Spec_"))) {
                        classSet.append();
                        classSet.setValue("Class3_", class3);
                        classSet.setValue("spec", String.format("%s=%s", cdsBomlist.getString("Spec_"),
                                cdsBomlist.getString("AssNum_")));

                    }
                }

                // 下级料号若另有BOM，则递归取其明细
                MysqlQuery cdsListLower = new MysqlQuery(handle);
                cdsListLower.add("select TBNo_ from %s", "BOMB");
                cdsListLower.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("PartCode_", partCodeBom).build();
                cdsListLower.openReadonly();
                // A child part with its own BOM row is expanded with the first TBNo_ found. Its
                // rows go into the same dataSet, and its packaging summary goes under the same
                // boxOrder.
                if (!cdsListLower.eof())
                    addBomList(handle, partCodeBom, dataSet, cdsListLower.getString("TBNo_"), boxOrder);
            }

            // The packaging summary is grouped by Class3_, with entries joined by "、". The first
            // group creates "(2)Box: S1=4、S2=1". Later groups, including ones from deeper levels,
            // are appended after two spaces.
            if (!classSet.eof()) {
                Map<String, List<DataRow>> detailMap = classSet.records()
                        .stream().collect(Collectors.groupingBy(i -> i.getString("Class3_")));

                for (String class3 : detailMap.keySet()) {
                    List<DataRow> value = detailMap.get(class3);
                    StringBuilder result = new StringBuilder();
                    for (DataRow dataRow : value) {
                        String spec = dataRow.getString("spec");
                        result.append(spec).append("、");
                    }
                    if (result.length() > 0)
                        result.deleteCharAt(result.length() - 1);
                    if (Utils.isEmpty(dataSet.head().getString(boxOrder)))
                        dataSet.head().setValue(boxOrder, String.format("(%s)%s: %s", boxOrder, class3, result));
                    else {
                        String oldResult = dataSet.head().getString(boxOrder);
                        dataSet.head().setValue(boxOrder, String.format("%s  %s: %s", oldResult,
                                class3, result));
                    }
                }
            }
        }
        return true;
    }

    /**
     * 通查制程代码取得制程名称
     *
     * @return 服务执行结构
     */
    @DataValidate("ProcCode_")
    public boolean GetProcName() {
        String ProcCode = dataIn().head().getString("ProcCode_");
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("Code_", ProcCode);
        f.setMaximum(1);
        f.add("select Name_ ").add("from %s ", "BOMProcess").open();
        if (f.dataSet().eof())
            return fail(Lang.as("制程代码不存在请检查！"));

        dataOut().head().setValue("Name_", f.dataSet().getString("Name_"));

        return true;
    }

    // 回传工程主件对应的部件号码
    public boolean GetBOMBDetail() {
        String TBNo = dataIn().head().getString("TBNo_");
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select PartCode_ from %s", "BOMB");
        cdsTmp.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", TBNo).build();
        cdsTmp.open();
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    @Override
    public String GetBOMProducts(String tbNo, boolean showAll) {
        return GetBOMProducts(tbNo, showAll, "");
    }

    //通过用一工程编码获得对应的产品描述
    public String GetBOMProducts(String tbNo, boolean showAll, String supCorpNo) {
        StringBuilder result = new StringBuilder();
        String corpNo;

        corpNo = this.getCorpNo();
        // A non-empty supCorpNo reads another corporation's BOM instead of the caller's.
        if (!Utils.isEmpty(supCorpNo))
            corpNo = supCorpNo;
        BuildQuery f = new BuildQuery(this);
        f.byField("bb.CorpNo_", corpNo);
        f.byField("bb.TBNo_", tbNo);
        f.byField("pi.CorpNo_", corpNo);
        // Only the first three parts are read, which bounds the joined text.
        f.setMaximum(3);
        f.add("select bb.PartCode_,pi.Desc_,pi.Spec_ ");
        f.add("from %s bb", "BOMB");
        f.add("inner join %s pi on pi.CorpNo_=bb.CorpNo_ and bb.PartCode_=pi.Code_", "PartInfo");


        MysqlQuery ds = f.open();
        // A single part is returned as-is, without the 50-character cap applied to lists.
        if (ds.size() == 1) {
            return BuildDescSpec(ds.current());
        } else {
            ds.first();
            while (ds.fetch()) {
                String str = BuildDescSpec(ds.current());
                result.append(str).append(";");

            }
            if (!"".equals(result.toString()))
                result = new StringBuilder(Utils.copy(result.toString(), 1, result.length() - 1));

            if (result.length() > 50 && !showAll)
                result = new StringBuilder(Utils.copy(result.toString(), 1, 47) + "...");

            return result.toString();
        }
    }

    //通过一组工程单据取得对应的产品描述
    public DataSet GetBOMProductsList(List<String> tbNoList, boolean showAll) {
        if (Utils.isEmpty(tbNoList)) {
            return new DataSet();
        }
        StringBuilder result = new StringBuilder();
        String corpNo;
        corpNo = this.getCorpNo();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select bb.TBNo_,bb.PartCode_,pi.Desc_,pi.Spec_ ");
        query.add("from %s bb", "BOMB");
        query.add("inner join %s pi on pi.CorpNo_=bb.CorpNo_ and bb.PartCode_=pi.Code_", "PartInfo");

        query.addWhere().eq("bb.CorpNo_", corpNo)
                .in("bb.TBNo_", tbNoList).eq("pi.CorpNo_", corpNo).build();
        query.add("order by bb.It_");
        query.open();

        // groupingBy builds a HashMap, so the output rows do not keep the order of tbNoList or of
        // It_.
        Map<String, List<DataRow>> map = query.records().stream().
                collect(Collectors.groupingBy(item -> item.getString("TBNo_")));
        DataSet ds = new DataSet();
        for (Map.Entry<String, List<DataRow>> entry : map.entrySet()) {
            String item = entry.getKey();
            List<DataRow> list = map.get(item);
            List<String> partCodes = new ArrayList<>();
            if (list.size() == 1) {
                DataRow row = list.get(0);
                // 如果需要简化描述，将result修改为TBNo记录号
                ds.createDataRow().setValue("TBNo_", item).setValue("Products_", BuildDescSpec(row));
                // ProductSite, Desc_ and Spec_ are filled only when a TBNo_ has a single part.
                ds.setValue("ProductSite", list.size());
                ds.setValue("Desc_", row.getString("Desc_"));
                ds.setValue("Spec_", row.getString("Spec_"));
                partCodes.add(row.getString("PartCode_"));
            } else {
                // At most three parts per TBNo_ go into Products_ and PartCodes.
                for (int i = 0; i < (list.size() > 3 ? 3 : list.size()); i++) {
                    String str = BuildDescSpec(list.get(i));
                    result.append(str).append(";");
                    partCodes.add(list.get(i).getString("PartCode_"));
                }
                if (!"".equals(result.toString()))
                    result = new StringBuilder(Utils.copy(result.toString(), 1, result.length() - 1));

                // When the text is over 50 characters and showAll is false, it is cut to 47
                // characters plus "...", 50 in all.
                if (result.length() > 50 && !showAll)
                    result = new StringBuilder(Utils.copy(result.toString(), 1, 47) + "...");
                // 如果需要简化描述，将result修改为TBNo记录号
                ds.createDataRow().setValue("TBNo_", item).setValue("Products_", result.toString());
                // result is shared across groups and must be reset here, or the next TBNo_ would
                // start with this one's text.
                result = new StringBuilder();
            }
            if (list.size() > 0) {
                ds.setValue("PartCode_", list.get(0).getString("PartCode_"));
                ds.setValue("PartCodes", String.join(" ，", partCodes));
            }
        }
        return ds;
    }


    /**
     * 取得制程表的下一个序号（当前最大序号加1）
     */
    public boolean GetIt() {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // ifnull turns an empty table into 0, so the first number is 1. With a current maximum of
        // 7, the next is 8. The maximum is taken over the whole corporation.
        cdsTmp.add("select ifnull(max(It_),0) as RecordCount from %s where CorpNo_='%s' ", "BOMProcess",
                getCorpNo());
        cdsTmp.open();
        if (!cdsTmp.eof())
            dataOut().head().setValue("RecordCount", cdsTmp.getInt("RecordCount") + 1);
        else
            dataOut().head().setValue("RecordCount", 1);
        return true;
    }

    public boolean DownloadDisableProc() {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        // Without Disable_ in the header, both enabled and disabled processes are returned.
        if (dataIn().head().exists("Disable_"))
            f.byField("Disable_", dataIn().head().getBoolean("Disable_"));
        f.add("select * from %s ", "BOMProcess");
        f.setOrderText("order by It_,Code_");
        MysqlQuery cdsTmp = f.open();
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    public boolean Update_Disable() throws DataQueryException {
        DataRow headIn = this.dataIn().head();
        boolean newDisable = headIn.getBoolean("NewDisable");
        String processCode = headIn.getString("Code_");

        // An unknown code throws instead of silently updating nothing.
        EntityOne.open(this, BomProcessEntity.class, processCode)
                .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("%s 制程代码不存在"), processCode)))
                .update(ent -> ent.setDisable_(newDisable));
        return true;
    }

    public boolean DeleteBOMProc() throws DataException {
        String procCode = this.dataIn().head().getString("Code_");
        if (Utils.isEmpty(procCode))
            throw new DataValidateException(Lang.as("制程代码不允许为空！"));
        EntityOne<BomProcessEntity> cdsTmp = EntityOne.open(this, BomProcessEntity.class, procCode)
                .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("制程代码 %s 未找到！"), procCode)));
        BomProcessEntity entity = cdsTmp.get();
        // A process must be disabled before it can be deleted.
        if (!entity.getDisable_()) {
            throw new DataValidateException(String.format(Lang.as("制程代码 %s 不在停用状态，不允许删除！"), procCode));
        }
        // A disabled process that is still referenced cannot be deleted either.
        if (AppDB.getProcTable(this).exists(procCode))
            throw new DataValidateException(String.format(Lang.as("制程 %s 正在使用中，无法删除！"), procCode));

        cdsTmp.delete();
        return true;
    }

}
