package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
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
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.entity.PartAssemblyHEntity;
import site.diteng.common.pdm.utils.PartInfoImage;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.stock.bo.GetStockTotal;
import site.diteng.trade.api.ApiBomInfo;

/**
 * With prototype scope, each injection point or lookup gets a new instance.
 */
@Component
@Scope("prototype")
public class TAppBOM extends CustomService implements ApiBomInfo {
    @Autowired
    private UserList userList;

    // 下载用料清单单头及单身
    public boolean DownloadBOMH_B() throws DataQueryException {
        BuildQuery f1 = new BuildQuery(this);
        BuildQuery f2 = new BuildQuery(this);
        String TBNo = this.dataIn().head().getString("TBNo_");
        if (Utils.isEmpty(TBNo))
            throw new DataQueryException(Lang.as("\u5355\u636e\u7f16\u53f7\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"));

        // 根据单据编号取得表单数据
        f1.byField("bh.CorpNo_", this.getCorpNo());
        f1.byField("bh.TBNo_", TBNo);
        // TBNo_ together with CorpNo_ is expected to match one header, and only the first row is
        // read.
        f1.setMaximum(1);
        f1.add("select ");
        f1.add("bh.CorpNo_,bh.TB_,bh.TBNo_,bh.TBDate_,");
        f1.add("bh.CusCode_,bh.ManageNo_,bh.Ver_,bh.Status_,bh.Final_,bh.Remark_,");
        f1.add("bh.AppUser_,bh.AppDate_,bh.UpdateUser_,bh.UpdateDate_,bh.UpdatePartLevel_ ");
        f1.add("from %s bh ", "BOMH");
        f1.open();
        if (f1.dataSet().eof())
            throw new DataQueryException(String.format(Lang.as("\u5355\u636e\u7f16\u53f7 %s \u4e0d\u5b58\u5728\uff01"), TBNo));
        this.dataOut().head().copyValues(f1.dataSet().current());
        String cusCode = f1.dataSet().getString("CusCode_");
        if (!Utils.isEmpty(cusCode)) {
            // A code starting with "S" is looked up as a supplier, any other code as a customer.
            // An empty code leaves CusName unset.
            if (cusCode.startsWith("S")) {
                BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
                this.dataOut().head().setValue("CusName", supList.getOrDefault(SupInfoEntity::getShortName_, cusCode));
            } else {
                BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
                this.dataOut().head().setValue("CusName", cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            }
        }
        String appUser = f1.dataSet().getString("AppUser_");
        this.dataOut().head().setValue("AppName", this.userList.getName(appUser));
        String updateUser = f1.dataSet().getString("UpdateUser_");
        this.dataOut().head().setValue("UpdateName", this.userList.getName(updateUser));

        // 根据表单取得表身数据
        f2.byField("B.CorpNo_", this.getCorpNo());
        f2.byField("B.TBNo_", TBNo);
        f2.add("select P.Desc_,P.Spec_,P.ReadmeUrl_,");
        f2.add("B.CorpNo_,B.TBNo_,B.It_,B.PartCode_,B.Final_,");
        f2.add("B.AppUser_,B.AppDate_,B.UpdateUser_,B.UpdateDate_ ");
        f2.add("from %s B ", "BOMB");
        f2.add("inner join %s P on B.PartCode_=P.Code_ and B.CorpNo_=P.CorpNo_ ", "PartInfo");
        f2.open();
        DataSet dataOut = this.dataOut().appendDataSet(f2.dataSet());
        dataOut.first();
        // AppName and UpdateName are resolved per body row through the user cache. An unknown code
        // yields whatever UserList returns for it.
        while (dataOut.fetch()) {
            String bodyAppUser = dataOut.getString("AppUser_");
            dataOut.setValue("AppName", this.userList.getName(bodyAppUser));
            String bodyUpdateUser = dataOut.getString("UpdateUser_");
            dataOut.setValue("UpdateName", this.userList.getName(bodyUpdateUser));
        }
        return true;
    }

    // 修改用料清单单头及单身
    public boolean ModifyBOMH_B() throws DataException {
        // 权限检查
        if (!SecurityPolice.check(this, "make.base.data", "update"))
            return fail(Lang.as("\u60a8\u6ca1\u6709BOM\u8868\u4fee\u6539\u6743\u9650\uff0c\u65e0\u6cd5\u4fee\u6539\uff01"));

        // The date is checked before the transaction opens, so a missing date fails without
        // touching the database.
        DataValidateException.stopRun(Lang.as("\u5355\u636e\u65e5\u671f\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"), !this.dataIn().head().hasValue("TBDate_"));

        boolean result = false;
        try (Transaction tx = new Transaction(this)) {
            BuildQuery f1 = new BuildQuery(this);
            BuildQuery f2 = new BuildQuery(this);
            StringBuilder APartCode = new StringBuilder();
            String TBNo = this.dataIn().head().getString("TBNo_");
            if ("".equals(TBNo))
                throw new DataValidateException(Lang.as("\u5355\u636e\u7f16\u53f7\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"));
            // Final_ is read from the incoming header, not from the stored row.
            if (this.dataIn().head().getBoolean("Final_"))
                throw new DataValidateException(Lang.as("\u4e0d\u80fd\u4fdd\u5b58\u5df2\u751f\u6548\u7684\u5355\u636e\uff01"));

            // 根据单据编号取得表单数据
            f1.byField("CorpNo_", this.getCorpNo());
            f1.byField("TBNo_", TBNo);
            f1.setMaximum(1);
            f1.add("select * ");
            f1.add("from %s", "BOMH");
            f1.open();
            if (f1.dataSet().eof()) {
                throw new DataQueryException(Lang.as("\u627e\u4e0d\u5230\u5355\u636e\u7f16\u53f7\uff1a%s"), TBNo);
            }

            // 表单数据提交
            f1.dataSet().edit();
            f1.dataSet().copyRecord(this.dataIn().head(), f1.dataSet().fields());
            int i = 0;
            this.dataIn().first();
            while (!this.dataIn().eof()) {
                APartCode.append(this.dataIn().getString("PartCode_")).append(";");
                // Stops after three body rows. Two rows A and B give "A;B;", and three or more
                // rows give the first three codes followed by "...".
                if (++i == 3)
                    break; // 假如没有这一行，就是将表身的所有料件编号都抓取到，生成一串文字
                this.dataIn().next();
            }
            if (i == 3)
                f1.dataSet().setValue("PartCode_", APartCode + "...");
            else
                f1.dataSet().setValue("PartCode_", APartCode.toString());
            f1.dataSet().setValue("UpdateUser_", getUserCode());
            f1.dataSet().setValue("UpdateDate_", new Datetime());
            if (this.dataIn().head().exists("UpdatePartLevel_")) {
                f1.dataSet().setValue("UpdatePartLevel_", this.dataIn().head().getBoolean("UpdatePartLevel_"));
            } else {
                f1.dataSet().setValue("UpDatePartLevel_", false);
            }
            f1.dataSet().post();

            // 根据表单取得表身数据
            f2.byField("CorpNo_", this.getCorpNo());
            f2.byField("TBNo_", TBNo);
            f2.add("select * from %s", "BOMB");
            f2.open();

            // 先将表身资料清空，再行新增
            f2.dataSet().first();
            // Each delete removes the current row, so the loop ends when the dataset is empty.
            // Every save replaces the whole body.
            while (!f2.dataSet().eof())
                f2.dataSet().delete();

            // 表身数据提交
            this.dataIn().first();
            // Body rows are rebuilt from the input, so AppUser_ and AppDate_ are reset to the
            // current user and time on every save. TBNo_ is forced to the header number whatever
            // the input rows carry.
            while (!this.dataIn().eof()) {
                f2.dataSet().append();
                f2.dataSet().copyRecord(this.dataIn().current(), f2.dataSet().fields());
                f2.dataSet().setValue("TBNo_", TBNo);
                f2.dataSet().setValue("AppUser_", this.getUserCode());
                f2.dataSet().setValue("AppDate_", new Datetime());
                f2.dataSet().setValue("UpdateUser_", this.getUserCode());
                f2.dataSet().setValue("UpdateDate_", new Datetime());
                f2.dataSet().post();
                this.dataIn().next();
            }
            // Header update, body delete and body insert commit together. Any exception before
            // this line leaves the transaction uncommitted.
            tx.commit();
            result = true;
        }
        return result;
    }

    // 下载用料清单单头及明细资料
    public boolean DownloadBOMH_L1() throws DataQueryException {
        BuildQuery f1 = new BuildQuery(this);
        BuildQuery f2 = new BuildQuery(this);
        String TBNo = dataIn().head().getString("TBNo_");
        if (Utils.isEmpty(TBNo)) {
            throw new DataQueryException(Lang.as("\u5355\u636e\u7f16\u53f7\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"));
        }

        // 根据单据编号取得表单数据
        f1.byField("bh.CorpNo_", this.getCorpNo());
        f1.byField("bh.TBNo_", TBNo);
        f1.setMaximum(1);
        f1.add("select ");
        f1.add("bh.CorpNo_,bh.TB_,bh.TBNo_,bh.TBDate_,");
        f1.add("bh.CusCode_,bh.ManageNo_,bh.Ver_,bh.Status_,bh.Final_,bh.Remark_,");
        f1.add("bh.AppUser_,bh.AppDate_,bh.UpdateUser_,bh.UpdateDate_,bh.UpdatePartLevel_ ");
        f1.add("from %s bh ", "BOMH");
        f1.open();
        if (f1.dataSet().eof()) {
            throw new DataQueryException(String.format(Lang.as("\u5355\u636e\u7f16\u53f7 %s \u4e0d\u5b58\u5728\uff01"), TBNo));
        }
        this.dataOut().head().copyValues(f1.dataSet().current());
        String cusCode = f1.dataSet().getString("CusCode_");
        // Unlike DownloadBOMH_B, an empty CusCode_ here falls into the customer branch.
        if (!Utils.isEmpty(cusCode) && cusCode.startsWith("S")) {
            BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
            dataOut().head().setValue("CusName", supList.getOrDefault(SupInfoEntity::getShortName_, cusCode));
        } else {
            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            dataOut().head().setValue("CusName", cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));
        }
        String appUser = f1.dataSet().getString("AppUser_");
        this.dataOut().head().setValue("AppName", this.userList.getName(appUser));
        String updateUser = f1.dataSet().getString("UpdateUser_");
        this.dataOut().head().setValue("UpdateName", this.userList.getName(updateUser));

        // 根据筛选明细表单取得表身数据，并以下面SQL语句的结果集作为输出返回给客户端对象dataOut
        this.dataOut().head().setValue("Products_", this.GetBOMProducts(f1.dataSet().getString("TBNo_"), true));

        f2.byField("bl1.CorpNo_", this.getCorpNo());
        f2.byField("bl1.TBNo_", TBNo);
        if (dataIn().head().hasValue("PartCode_")) {
            f2.byLink(new String[]{"bl1.PartCode_", "p.Desc_", "p.Spec_"}, dataIn().head().getString("PartCode_"));
        }
        f2.add("select p.Desc_,p.Spec_,p.ReadmeUrl_,p.SupCode_,p.PartSource_,");
        f2.add("bl1.CorpNo_,bl1.TBNo_,p.BomLevel_,bl1.It_,bl1.ProcCode_,bl1.BomType_,");
        f2.add("bl1.PartCode_,bl1.AssNum_,bl1.BaseNum_,bl1.Unit_,bl1.LoseRate_,bl1.FixedLoss_,bl1.AxleNum_,");
        f2.add("bl1.Remark_,bl1.Final_,bl1.MainMaterial_,bl1.AppUser_,bl1.AppDate_,");
        f2.add("bl1.UpdateUser_,bl1.UpdateDate_,bl1.Genre_,bl1.Select_,p.FileNum_,bl1.AtCost_");
        f2.add("from %s bl1 ", "BOML1");
        f2.add("inner join %s p on bl1.CorpNo_=p.CorpNo_ and bl1.PartCode_=p.Code_ ", "PartInfo");
        f2.setOrderText("order by bl1.It_");
        f2.open();

        // 输出表身数据
        DataSet dataOut = dataOut().appendDataSet(f2.dataSet());
        List<String> partCodes = dataOut.records().stream().map(item -> item.getString("PartCode_")).toList();
        PartInfoImage partInfoImage = new PartInfoImage(this, partCodes);
        // 采购资料权限
        PassportRecord ps = new PassportRecord(this, "purchase.base.manage");
        boolean isExecute = ps.isExecute();
        // 采购供应商查询
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        // 工序名称
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        // 工区
        BatchCache<PartAssemblyHEntity> assemblyList = EntityQuery.findBatch(this, PartAssemblyHEntity.class);

        dataOut.first();
        //料号list
        List<String> list2 = dataOut.records()
                .stream()
                .map(item -> item.getString("PartCode_"))
                .toList();
        //查询料件关联BOM数据
        MysqlQuery ds2_bom = null;
        // The lookup runs only when there are body rows, so an empty IN list is never built.
        if (list2.size() > 0) {
            ds2_bom = new MysqlQuery(this);
            ds2_bom.add("select b.TBNo_,b.PartCode_,b.AppDate_,h.Status_ from %s b", "BOMB");
            ds2_bom.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "BOMH");
            ds2_bom.addWhere()
                    .eq("b.CorpNo_", getCorpNo())
                    .in("h.Status_", List.of(0, 1, 2))
                    .in("b.PartCode_", list2).build();
            ds2_bom.openReadonly();
            // Newest AppDate_ comes first, so locate below returns the most recent BOM in status
            // 0, 1 or 2 that uses the part.
            ds2_bom.setSort("AppDate_ DESC");
        }
        String bomType = dataIn().head().getString("BomType_");

        MyOss myOss = new MyOss(this);
        // HasMBOM is set before the BomType_ filter, so a row that is deleted still marks the
        // head.
        while (dataOut.fetch()) {
            //判断是否存在MBOM
            if ("MBOM".equals(dataOut.getString("BomType_")))
                dataOut.head().setValue("HasMBOM", true);

            //根据终端传入的bomType过滤表身
            if (!Utils.isEmpty(bomType) && !Utils.isEmpty(dataOut.getString("BomType_")) && !dataOut.getString("BomType_").equals(bomType)) {
                dataOut.delete();
                continue;
            }

            String bodyAppUser = dataOut.getString("AppUser_");
            dataOut.setValue("AppName", this.userList.getName(bodyAppUser));
            String bodyUpdateUser = dataOut.getString("UpdateUser_");
            dataOut.setValue("UpdateName", this.userList.getName(bodyUpdateUser));

            dataOut.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, dataOut.getString("SupCode_")));

            String procCode = dataOut.getString("ProcCode_");
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
            dataOut.setValue("ProcName_", procName);

            // SupName_ is filled first and then blanked, so users without purchase permission
            // always get an empty supplier name.
            if (!isExecute) {
                //没有权限清空采购信息
                dataOut.setValue("SupName_", "");
            }

            //回填表身组装工区名称
            String genre = dataOut.getString("Genre_");
            dataOut.setValue("GenreName_", assemblyList.getOrDefault(PartAssemblyHEntity::getName_, genre));

            //回填现有库存
            String partCode = dataOut.getString("PartCode_");
            // One stock query is made per body row.
            dataOut.setValue("CurStock_", GetStockTotal.getStockNum(this, this.getCorpNo(), partCode));

            //回填料号图片
            dataOut.setValue("ImgUrl_", partInfoImage.getPartImage(partCode));

            //回填料件附件数量
            if (dataIn().head().getBoolean("ShowAccessoryNum")) {
                DataSet partFile = myOss.getFileLinkList(partCode);
                List<DataRow> list = partFile.records()
                        .stream().filter(f -> !"mainImages".equals(f.getString("key2_"))
                                && !"otherImages".equals(f.getString("key2_")))
                        .toList();
                dataOut.setValue("PartAccessoryNum", list.size());
            }

            //回填关联BOM数据
            if (ds2_bom != null && ds2_bom.locate("PartCode_", dataOut.getString("PartCode_"))) {
                dataOut.setValue("BomNo_", ds2_bom.getString("TBNo_"));
                dataOut.setValue("Status_", ds2_bom.getInt("Status_"));
            }
        }
        return true;
    }

    /**
     * Corp and transaction come from the passed handle, not from this service. The result holds no
     * rows, only the ok flag.
     */
    public DataSet modify_bomhl1_it(IHandle handle, DataSet dataIn) throws DataQueryException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        int oldIt = headIn.getInt("old_it_");
        if (oldIt <= 0) {
            throw new DataQueryException("\u65e7\u6b21\u5e8f\u5fc5\u987b\u5927\u4e8e0");
        }
        // Decimal input is rounded up, so 2.3 becomes 3. This lets a caller aim between two rows,
        // and the result must still be at least 1.
        int newIt = Utils.ceil(headIn.getDouble("new_it_"));
        if (newIt <= 0) {
            throw new DataQueryException("\u65b0\u6b21\u5e8f\u5fc5\u987b\u5927\u4e8e0\uff0c\u652f\u6301\u7528\u5c0f\u6570\u8c03\u6574");
        }
        if (oldIt == newIt) {
            throw new DataQueryException("\u65b0\u65e7\u6b21\u5e8f\u4e00\u6837\uff0c\u4e0d\u9700\u8981\u518d\u6b21\u4fee\u6539");
        }

        MysqlQuery query = new MysqlQuery(handle);
        // 查询所有符合条件的表身
        query.add("select * from %s", "BOML1");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        query.open();
        if (query.eof()) {
            throw new DataQueryException(String.format("%s \u6750\u6599\u6e05\u5355\u4e0d\u5b58\u5728", tbNo));
        }
        // This check assumes It_ runs 1..n with no gaps. Any oldIt above the row count is rejected
        // before anything is edited.
        if (oldIt > query.size()) {
            throw new DataQueryException("\u65e7\u6b21\u5e8f\u4e0d\u5b58\u5728\uff0c\u8bf7\u5237\u65b0\u91cd\u8bd5");
        }
        // 旧次序至新次序之间的次序需要重新编排
        int min = Math.min(oldIt, newIt);
        int max = Math.max(oldIt, newIt);
        // Worked example with oldIt 5 and newIt 2: min 2, max 5, offset +1. Rows 2, 3 and 4 become
        // 3, 4 and 5, and row 5 becomes 2. With oldIt 2 and newIt 5 the offset is -1: rows 3, 4
        // and 5 become 2, 3 and 4, and row 2 becomes 5. Rows outside min..max are never touched.
        int offset = oldIt > newIt ? 1 : -1;
        try (Transaction tx = new Transaction(handle)) {
            // Each new It_ is stored negated, so the shifted rows never hold a positive It_ that
            // another row still holds while the loop runs.
            while (query.fetch()) {
                int it = query.getInt("It_");
                if (it < min || it > max) {
                    continue;
                }
                query.edit();
                if (it == oldIt) {
                    // 次序等于旧次序时，该行次序应变为新次序
                    query.setValue("It_", newIt * -1);
                } else {
                    // 其他行依次顺移一位，填补旧次序留下的空位
                    query.setValue("It_", (it + offset) * -1);
                }
                query.post();
            }
            // 上方先将调整过的 It_ 改成负数以避免冲突，接下来再统一转回正数
            query.first();
            // Only the rows negated above are flipped back. Both passes run in one transaction, so
            // no negative It_ is committed.
            while (query.fetch()) {
                int it = query.getInt("It_");
                if (it < 0) {
                    query.edit();
                    query.setValue("It_", it * -1);
                    query.post();
                }
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }
}
