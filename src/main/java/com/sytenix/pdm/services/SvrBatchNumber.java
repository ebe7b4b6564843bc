/*
 * Manages production batch records and the serial numbers generated for each batch, then links
 * those serials to sales orders as they are scanned. Each public method reads its parameters from
 * the input head row and stops with a DataValidateException when a required field is missing. It
 * then queries or writes tables filtered by the current corp number and returns rows through the
 * output dataset. append inserts a BatchNumber row and its PartUnique serial rows in one
 * transaction, and delete removes both. scanSerialNumber marks a serial as sold with an OutObject_
 * string that starts with the order number, and scannedNumber and checkBCNum find rows by that
 * prefix.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.pdm.entity.BatchnumberEntity;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.CusInfoEntity;

/**
 * Registered as a prototype-scoped Spring component, so the container builds a fresh instance each
 * time the bean is requested.
 */
@Description("商品标识")
@Component
@Scope("prototype")
public class SvrBatchNumber extends CustomService {
    /**
     * Only scanDetail uses this, to turn the AppUser_ codes of scan records into display names.
     */
    @Autowired
    private UserList userList;

    /**
     * 下载生产批号
     */
    public boolean download() throws DataValidateException {
        // Returns the BatchNumber rows of the current corp for one part, narrowed to a single
        // batch when TBNo_ is supplied. The output head also carries the part's "Desc,Spec" text.
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), !headIn.hasValue("PartCode_"));
        String partCode = headIn.getString("PartCode_");

        // Conditions set with byField are combined with the select text added below when open
        // runs.
        BuildQuery f1 = new BuildQuery(this);
        f1.byField("CorpNo_", this.getCorpNo());
        f1.byField("PartCode_", partCode);
        if (headIn.hasValue("TBNo_")) {
            f1.byField("TBNo_", headIn.getString("TBNo_"));
        }
        f1.add("select * from %s", "BatchNumber");
        this.dataOut().appendDataSet(f1.open());
        // getDescSpec gives an empty string when the part code has no PartInfo row.
        this.dataOut().head().setValue("DescSpec", this.getDescSpec(partCode));
        return true;
    }

    /**
     * 追加生产批号
     */
    public boolean append() throws DataValidateException, WorkingException {
        // Runs the batch insert and the serial generation inside one transaction. If either step
        // throws before tx.commit, the work is left uncommitted when the try block closes the
        // transaction.
        try (Transaction tx = new Transaction(this);) {
            DataRow headIn = this.dataIn().head();
            DataValidateException.stopRun(Lang.as("商品料号不允许为空！"), !headIn.hasValue("PartCode_"));
            DataValidateException.stopRun(Lang.as("生产日期不允许为空！"), !headIn.hasValue("ProduceDate_"));
            DataValidateException.stopRun(Lang.as("生产批号不允许为空！"), !headIn.hasValue("TBNo_"));
            DataValidateException.stopRun(Lang.as("生产数量不允许为空！"), !headIn.hasValue("Num_"));
            String tbNo = headIn.getString("TBNo_");
            // isPresentThrow stops when a row with this batch number already exists. Otherwise
            // orElseInsert fills a new entity from the head fields.
            EntityOne.open(this, BatchnumberEntity.class, where -> {
                        where.eq("TBNo_", tbNo);
                    }).isPresentThrow(() -> new WorkingException(String.format(Lang.as("%s 生产批号重复请核查！"), tbNo)))
                    .orElseInsert(item -> {
                        item.setCorpNo_(this.getCorpNo());
                        item.setPartCode_(headIn.getString("PartCode_"));
                        item.setProduceDate_(headIn.getDatetime("ProduceDate_"));
                        item.setTBNo_(tbNo);
                        item.setNum_(headIn.getInt("Num_"));
                    });
            // 生成序列号
            this.createPartUnique(tbNo, headIn.getInt("Num_"));
            tx.commit();
            return true;
        }
    }

    /**
     * Updates only the date and quantity of an existing batch. No serial rows are added or
     * removed, so the PartUnique rows stay as append created them.
     */
    public boolean modify() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("生产日期不允许为空！"), !headIn.hasValue("ProduceDate_"));
        DataValidateException.stopRun(Lang.as("生产批号不允许为空！"), !headIn.hasValue("TBNo_"));
        DataValidateException.stopRun(Lang.as("生产数量不允许为空！"), !headIn.hasValue("Num_"));
        String tbNo = headIn.getString("TBNo_");
        EntityOne.open(this, BatchnumberEntity.class, where -> {
            where.eq("TBNo_", tbNo);
        }).isEmptyThrow(() -> new WorkingException(String.format(Lang.as("没有找到【%s】的生产批号，请核查！"), tbNo)))
                .update(item -> {
                    item.setProduceDate_(headIn.getDatetime("ProduceDate_"));
                    item.setNum_(headIn.getInt("Num_"));
                });
        return true;
    }

    /**
     * Deletes the batch and then each PartUnique row of the same corp and batch, all in one
     * transaction.
     */
    public boolean delete() throws DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(this);) {
            DataRow headIn = this.dataIn().head();
            DataValidateException.stopRun(Lang.as("生产批号不允许为空！"), !headIn.hasValue("TBNo_"));
            // 删除批号
            String tbNo = headIn.getString("TBNo_");
            EntityOne.open(this, BatchnumberEntity.class, where -> {
                where.eq("TBNo_", tbNo);
            }).isEmptyThrow(() -> new WorkingException(String.format(Lang.as("没有找到【%s】的生产批号，请核查！"), tbNo)))
                    .delete();
            // 删除序列号
            MysqlQuery cdsUn = new MysqlQuery(this);
            cdsUn.add("select * from %s", "PartUnique");
            cdsUn.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), escapeSql(tbNo));
            cdsUn.open();
            while (cdsUn.fetch()) {
                cdsUn.delete();
            }
            tx.commit();
            return true;
        }
    }

    /**
     * Lists the serials of one batch and adds scan counts from scanrecord. The counts are grouped
     * by serial and Type_: type 1 goes into SupNum and type 2 into CusNum. A serial with no scans
     * of a type gets no value in that column.
     */
    public boolean serialNumber() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("生产批号不允许为空！"), !headIn.hasValue("TBNo_"));
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsUn = new MysqlQuery(this);
        cdsUn.add("select * from %s", "PartUnique");
        cdsUn.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), escapeSql(tbNo));
        this.dataOut().appendDataSet(cdsUn.open());
        // scanrecord is queried only when the batch has serials, so byRange is never given an
        // empty list.
        if (this.dataOut().size() > 0) {
            List<String> list = new ArrayList<>();
            while (this.dataOut().fetch()) {
                list.add(this.dataOut().getString("SerialNumber_"));
            }
            // 得到扫描次数
            BuildQuery f2 = new BuildQuery(this);
            f2.byRange("SerialNumber_", list.toArray(new String[0]));
            f2.add("select SerialNumber_,Type_,count(*) Num from %s", "scanrecord");
            f2.setOrderText("group by SerialNumber_,Type_");
            MysqlQuery ds = f2.open();
            // The first fetch loop left the cursor at the end, so it is rewound before the second
            // pass writes the counts.
            this.dataOut().first();
            while (this.dataOut().fetch()) {
                if (ds.locate("SerialNumber_;Type_", this.dataOut().getString("SerialNumber_"), 1)) {
                    this.dataOut().setValue("SupNum", ds.getDouble("Num"));
                }
                if (ds.locate("SerialNumber_;Type_", this.dataOut().getString("SerialNumber_"), 2)) {
                    this.dataOut().setValue("CusNum", ds.getDouble("Num"));
                }
            }
        }
        return true;
    }

    /**
     * Marks the matching serial as status 2, which scanSerialNumber rejects, and records who
     * changed it and when.
     */
    public boolean cancelSerialNumber() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("生产批号不允许为空！"), !headIn.hasValue("TBNo_"));
        DataValidateException.stopRun(Lang.as("序列号不允许为空！"), !headIn.hasValue("SerialNumber_"));
        String tbNo = headIn.getString("TBNo_");
        String serialNumber = headIn.getString("SerialNumber_");
        MysqlQuery cdsUn = new MysqlQuery(this);
        cdsUn.add("select * from %s", "PartUnique");
        cdsUn.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), escapeSql(tbNo));
        cdsUn.add("and SerialNumber_='%s'", escapeSql(serialNumber));
        cdsUn.open();
        cdsUn.edit();
        cdsUn.setValue("Status_", 2);
        cdsUn.setValue("UpdateUser_", this.getUserCode());
        cdsUn.setValue("UpdateDate_", new Datetime());
        cdsUn.post();
        return true;
    }

    /**
     * Assigns one serial to a sales order. The order and the serial must both exist, the order
     * must still have room for more serials, and the serial must not already be sold (status 1) or
     * voided (status 2).
     */
    public boolean scanSerialNumber() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("销售单号不允许为空！"), !headIn.hasValue("TBNo_"));
        DataValidateException.stopRun(Lang.as("序列号不允许为空！"), !headIn.hasValue("SerialNumber_"));
        String tbNo = headIn.getString("TBNo_");
        // 读取销售单
        MysqlQuery cdsBC = new MysqlQuery(this);
        cdsBC.add("select * from %s", "TranB1H");
        // Only sales orders with Status_ 1 are accepted; any other status is reported as not
        // found.
        cdsBC.add("where CorpNo_='%s' and TBNo_='%s' and Status_=1", this.getCorpNo(), escapeSql(tbNo));
        cdsBC.open();
        String msg = String.format(Lang.as("没有找到【%s】销售单，请核查！"), tbNo);
        DataValidateException.stopRun(msg, cdsBC.eof());

        String serialNumber = headIn.getString("SerialNumber_");
        BuildQuery f = new BuildQuery(this);
        f.byField("pu.SerialNumber_", serialNumber);
        // The join supplies the batch's PartCode_, which the PartUnique row does not hold itself.
        f.add("select pu.*,bn.PartCode_ from %s pu", "PartUnique");
        f.add("inner join %s bn", "BatchNumber");
        f.add(" on bn.CorpNo_=pu.CorpNo_ and bn.TBNo_=pu.TBNo_");
        MysqlQuery cdsUn = f.open();
        DataValidateException.stopRun(String.format(Lang.as("序列号【%s】没有找到，请核查！"), serialNumber), cdsUn.eof());
        // 读取商品
        MysqlQuery cdsPartInfo = new MysqlQuery(this);
        cdsPartInfo.add("select * from %s", "PartInfo");
        cdsPartInfo.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), escapeSql(cdsUn.getString("PartCode_")));
        cdsPartInfo.open();
        // Same result format as getDescSpec: Desc_ "Bolt" with Spec_ "M6" gives "Bolt,M6", and an
        // empty Spec_ gives "Bolt".
        String descSpec = "";
        if (!cdsPartInfo.eof()) {
            descSpec = cdsPartInfo.getString("Desc_");
            if (!("".equals(cdsPartInfo.getString("Spec_")))) {
                descSpec = descSpec + "," + cdsPartInfo.getString("Spec_");
            }
        }

        // 检查扫描数量
        checkBCNum(tbNo, cdsUn.getString("PartCode_"), descSpec);

        msg = String.format(Lang.as("序列号【%s】已销售不允许重复扫描！"), serialNumber);
        DataValidateException.stopRun(msg, cdsUn.getInt("Status_") == 1);

        msg = String.format(Lang.as("序列号【%s】已作废不允许扫描！"), serialNumber);
        DataValidateException.stopRun(msg, cdsUn.getInt("Status_") == 2);

        // 分派出库
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        String cusCode = cdsBC.getString("CusCode_");
        // Builds "orderNo,customerCode,name", where the name comes from the customer cache through
        // getOrDefault keyed by cusCode. For example "SO001,C01,name". The leading "tbNo," is the
        // prefix that scannedNumber and checkBCNum match.
        String outObject = String.format("%s,%s,%s", tbNo, cusCode, cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
        cdsUn.edit();
        cdsUn.setValue("Status_", 1);
        // OutDate_ takes the sales order's date, not the time of the scan.
        cdsUn.setValue("OutDate_", cdsBC.getString("TBDate_"));
        cdsUn.setValue("OutObject_", outObject);
        cdsUn.setValue("UpdateUser_", this.getUserCode());
        cdsUn.setValue("UpdateDate_", new Datetime());
        cdsUn.post();

        // Returns the updated serial row. DescSpec is set on the current output record rather than
        // the head.
        this.dataOut().appendDataSet(cdsUn);
        this.dataOut().setValue("DescSpec", descSpec);
        return true;
    }

    /**
     * Returns the scan history of one serial and type, newest first, with the part's description
     * and the request keys echoed in the head. MaxRecord_, when given, caps the number of rows.
     */
    public boolean scanDetail() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("序列号不允许为空！"), !headIn.hasValue("SerialNumber_"));
        DataValidateException.stopRun(Lang.as("扫描类型不允许为空！"), !headIn.hasValue("Type_"));
        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), !headIn.hasValue("PartCode_"));
        String serialNumber = headIn.getString("SerialNumber_");
        String type = headIn.getString("Type_");
        String partCode = headIn.getString("PartCode_");
        this.dataOut().head().setValue("DescSpec", this.getDescSpec(partCode));
        this.dataOut().head().setValue("PartCode_", partCode);
        this.dataOut().head().setValue("SerialNumber_", serialNumber);
        BuildQuery f = new BuildQuery(this);
        f.byField("Type_", type);
        f.byField("SerialNumber_", serialNumber);
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        f.add("select * from %s", "scanrecord");
        f.setOrderText("order by AppDate_ desc");
        MysqlQuery ds = f.open();
        // Each AppName_ is filled before the dataset is appended, so the output carries the names.
        while (ds.fetch()) {
            String appUser = ds.getString("AppUser_");
            ds.setValue("AppName_", userList.getName(appUser));
        }

        this.dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * Lists every serial assigned to a sales order, found through the OutObject_ prefix, and adds
     * each part's description.
     */
    public boolean scannedNumber() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("销售单号不允许为空！"), !headIn.hasValue("TBNo_"));
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsUn = new MysqlQuery(this);
        cdsUn.add("select pu.*,bn.PartCode_ from %s pu ", "PartUnique");
        cdsUn.add("inner join %s bn on bn.CorpNo_=pu.CorpNo_ and pu.TBNo_=bn.TBNo_", "BatchNumber");
        // The %% becomes a literal %, giving LIKE 'tbNo,%'. The trailing comma keeps order SO1
        // from matching rows of SO10.
        cdsUn.add("where pu.CorpNo_='%s' and pu.OutObject_ like '%s,%%'", this.getCorpNo(), escapeSql(tbNo));
        cdsUn.open();
        while (cdsUn.fetch()) {
            String partCode = cdsUn.getString("PartCode_");
            // getDescSpec runs one PartInfo query per row.
            cdsUn.setValue("DescSpec", this.getDescSpec(partCode));
        }
        this.dataOut().appendDataSet(cdsUn);
        return true;
    }

    /**
     * Compares the ordered quantity of this part on the order with the number of serials already
     * assigned to the order. The serial count is not filtered by part. For example, TotalNum 3 and
     * SerialNum 3 stop the scan, while SerialNum 2 lets it continue.
     */
    private void checkBCNum(String tbNo, String partCode, String descSpec) throws DataValidateException {
        // 查询销售单数量
        MysqlQuery cdsBCB = new MysqlQuery(this);
        cdsBCB.add("select sum(Num_) as TotalNum from %s", "TranB1B");
        cdsBCB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), escapeSql(tbNo));
        cdsBCB.add(" and PartCode_='%s'", escapeSql(partCode));
        cdsBCB.open();
        double totalNum = cdsBCB.getDouble("TotalNum");

        // 查询销售单序列号数量
        MysqlQuery cdsUn = new MysqlQuery(this);
        cdsUn.add("select count(*) as SerialNum from %s", "PartUnique");
        cdsUn.add("where CorpNo_='%s' and OutObject_ like '%s,%%'", this.getCorpNo(), escapeSql(tbNo));
        cdsUn.open();
        double serialNum = cdsUn.getDouble("SerialNum");

        String msg = String.format(Lang.as("商品【%s】扫描的序列号已到达最大销售数量，不允许继续扫描！"), descSpec);
        DataValidateException.stopRun(msg, totalNum <= serialNum);
    }

    // 为生产批号批量生成序列号
    private void createPartUnique(String tbNo, int num) throws DataValidateException {
        for (int i = 0, count = 0; i < num; ) {
            // The serial is a leading "0" plus a random whole number formatted with "#".
            String serialNumber = "0" + Utils.formatFloat("#", Math.random() * 999999999999f);
            // Only 12-digit random parts give 13 characters. For example, 123456789012 gives
            // "0123456789012" and is kept, while 12345678901 gives 12 characters. A rejected
            // length restarts the loop through continue, before count++, so these retries never
            // reach the failure limit.
            if (serialNumber.length() != 13) {
                continue;
            }
            // 进一步确保同一个企业下的序列号绝对唯一
            MysqlQuery cdsUn = new MysqlQuery(this);
            cdsUn.add("select * from %s", "PartUnique");
            cdsUn.add("where CorpNo_='%s' and SerialNumber_='%s'", this.getCorpNo(), serialNumber);
            cdsUn.open();
            // A row is written only when no serial with the same value exists in this corp. A
            // clash counts as an attempt but not as an insert.
            if (cdsUn.eof()) {
                // 生成序列写数据库
                cdsUn.append();
                cdsUn.setValue("CorpNo_", this.getCorpNo());
                cdsUn.setValue("TBNo_", tbNo);
                cdsUn.setValue("SerialNumber_", serialNumber);
                cdsUn.setValue("AppUser_", this.getUserCode());
                cdsUn.setValue("AppDate_", new Datetime());
                cdsUn.setValue("UpdateUser_", this.getUserCode());
                cdsUn.setValue("UpdateDate_", new Datetime());
                cdsUn.post();
                i++;
            }
            count++;
            DataValidateException.stopRun(Lang.as("生成序列号失败！"), count == num * 2);
        }
    }

    /**
     * Returns "Desc,Spec", or just Desc_ when Spec_ is empty, or an empty string when the part has
     * no PartInfo row.
     */
    private String getDescSpec(String partCode) {
        MysqlQuery cdsPartInfo = new MysqlQuery(this);
        cdsPartInfo.add("select * from %s", "PartInfo");
        cdsPartInfo.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), escapeSql(partCode));
        cdsPartInfo.open();
        String descSpec = "";
        if (!cdsPartInfo.eof()) {
            descSpec = cdsPartInfo.getString("Desc_");
            if (!("".equals(cdsPartInfo.getString("Spec_")))) {
                descSpec = descSpec + "," + cdsPartInfo.getString("Spec_");
            }
        }
        return descSpec;
    }

    /**
     * Backslashes are doubled before quotes, so an input backslash cannot pair with a quote in the
     * '%s' literals. For example, a\'b becomes a\\''b. A null value becomes an empty string.
     */
    private static String escapeSql(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
