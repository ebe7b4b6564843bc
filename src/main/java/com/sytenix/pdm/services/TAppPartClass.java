/*
 * Serves the part-record and order-list screens: it changes class, sales-status and shelf fields
 * on PartinfoEntity records, lists second- and third-level classes, lists sales and BE order
 * headers, merges order lines per part for download, and reads and edits the partsalessort
 * ranking. Most methods read their request from dataIn(), write results to dataOut() and return
 * true. Every change to a part record is followed by PushMallB2C.updatePartInfo with the saved
 * row, so the mall copy gets the same values. Download and BEDownload receive a handle and dataIn,
 * but they still fill this.dataOut() and filter by this.getCorpNo().
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.PushMallB2C;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.stock.services.TAppPartStock;

/**
 * 商品档案页面相关功能类
 */
@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class TAppPartClass extends CustomService {

    /**
     * Only DeleteItem writes to this logger.
     */
    private static final Logger log = LoggerFactory.getLogger(TAppPartClass.class);

    /**
     * Deletion is refused: the method logs an error and returns the result of fail with the
     * message, and no record is read or changed.
     */
    @Deprecated
    public boolean DeleteItem() {
        // 已弃用
        log.error("不支持从前台删除商品大类表中的任何记录!");
        return fail(Lang.as("商品大类, 不支持删除操作!"));
    }

    /**
     * Loads the part named by head PartCode_ and throws PartNotFindException when it is absent. A
     * class field takes part only when the head has a value for it and that value differs from the
     * stored one. For example, if stored Class1_ is "A", the head has Class1_ "A" and Class2_ is
     * absent, nothing is written and nothing is pushed.
     */
    public boolean UpdatePartClass() throws PartNotFindException {
        DataRow headIn = this.dataIn().head();
        String partCode = headIn.getString("PartCode_");

        //判断是否需要更新
        boolean hasUpdate = false;
        EntityOne<PartinfoEntity> cdsTmp = EntityOne.open(this, PartinfoEntity.class, partCode);
        PartinfoEntity entity = cdsTmp.getElseThrow(() -> new PartNotFindException(partCode));

        //判断是否需要更新
        if (headIn.hasValue("Class1_") && !entity.getClass1_().equals(headIn.getString("Class1_"))) {
            hasUpdate = true;
        }
        if (headIn.hasValue("Class2_") && !entity.getClass2_().equals(headIn.getString("Class2_"))) {
            hasUpdate = true;
        }
        if (headIn.hasValue("Class3_") && !entity.getClass3_().equals(headIn.getString("Class3_"))) {
            hasUpdate = true;
        }
        if (hasUpdate) {
            // Only the fields given in the head are set, so a class level the caller omitted keeps
            // its stored value.
            cdsTmp.update(item -> {
                if (headIn.hasValue("Class1_"))
                    item.setClass1_(headIn.getString("Class1_"));
                if (headIn.hasValue("Class2_"))
                    item.setClass2_(headIn.getString("Class2_"));
                if (headIn.hasValue("Class3_"))
                    item.setClass3_(headIn.getString("Class3_"));
            });
            // The row is read after update so that the mall push and the stock-side class update
            // both get the new class values, together with the stored Brand_.
            DataRow row = cdsTmp.current();
            PushMallB2C.updatePartInfo(this.getSession(), row);
            TAppPartStock.updateMongoPartClass(this, row.getString("Brand_"), row.getString("Class1_"), row.getString("Class2_"), row.getString("Class3_"));
        }
        return true;
    }

    /**
     * Injected lookup that turns the user codes on order rows into display names in GetFindList
     * and GetFindBEList.
     */
    @Autowired
    private UserList userList;

    /**
     * 商品销售状态更改
     */
    public boolean updatePartSales() throws DataValidateException, PartNotFindException {
        // All rows share one transaction, and commit is reached only after every row has been
        // saved and pushed. A missing part on any row throws before tx.commit runs.
        try (Transaction tx = new Transaction(this)) {
            // 判断商品编号是否为空
            DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), this.dataIn().eof());

            // The cursor is rewound so that the fetch loop starts at the first input row. An empty
            // dataIn has already been stopped by the eof check above.
            this.dataIn().first();
            while (this.dataIn().fetch()) {
                String partCode = this.dataIn().getString("PartCode_");
                EntityOne<PartinfoEntity> entityOne = EntityOne.open(this, PartinfoEntity.class, partCode)
                        .isEmptyThrow(() -> new PartNotFindException(partCode));
                // Each row carries its own SalesStatus_. The same value is also passed to
                // TAppPartStock.updatePartSalesSort for that part.
                entityOne.update(item -> item.setSalesStatus_(this.dataIn().getInt("SalesStatus_")));
                PushMallB2C.updatePartInfo(this.getSession(), entityOne.current());
                //更新商品销售排序
                TAppPartStock.updatePartSalesSort(this, partCode, this.dataIn().getInt("SalesStatus_"));
            }

            tx.commit();
        }
        return true;
    }

    /**
     * 商品下架状态更改
     */
    public boolean updateLowerShelf() throws DataValidateException, PartNotFindException {
        // Works like updatePartSales, but sets LowerShelf_ per row. It has no sales-sort step.
        try (Transaction tx = new Transaction(this)) {
            // 判断商品编号是否为空
            DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), this.dataIn().eof());

            this.dataIn().first();
            while (this.dataIn().fetch()) {
                String partCode = this.dataIn().getString("PartCode_");
                EntityOne<PartinfoEntity> entityOne = EntityOne.open(this, PartinfoEntity.class, partCode)
                        .isEmptyThrow(() -> new PartNotFindException(partCode));
                entityOne.update(item -> item.setLowerShelf_(this.dataIn().getBoolean("LowerShelf_")));
                PushMallB2C.updatePartInfo(this.getSession(), entityOne.current());
            }

            tx.commit();
        }

        return true;
    }

    /**
     * Returns the distinct Class2_ values under the given Class1_ for this corporation. The brand
     * is filtered only when it is not the empty string.
     */
    public boolean GetClass2List() {
        String brand = this.dataIn().head().getString("Brand_");
        String class1 = this.dataIn().head().getString("Class1_");

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select distinct Class2_ from %s", "PartInfo");
        SqlWhere cdsWhere = cdsTmp.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Class1_", class1);
        if (!"".equals(brand)) {
            cdsWhere.eq("Brand_", brand);
        }
        cdsWhere.build();
        cdsTmp.open();
        this.dataOut().appendDataSet(cdsTmp);

        // 原则
        if (CusMenus.isOrderMenu(this, "FrmPartPrinciple")) {
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select distinct Class2_ from %s", "codeprincipleh");
            SqlWhere where = ds.addWhere()
                    .eq("CorpNo_", this.getCorpNo())
                    .neq("Used_", PartinfoEntity.PartUsed.已停用.ordinal())
                    .eq("Level_", 2)
                    .eq("Name_", "")
                    .eq("Class1_", class1);
            if (Utils.isNotEmpty(brand))
                where.eq("Brand_", brand);
            where.build();

            ds.open();
            while (ds.fetch()) {
                if (!this.dataOut().locate("Class2_", ds.getString("Class2_"))) {
                    this.dataOut().append().setValue("Class2_", ds.getString("Class2_"));
                }
            }
        }

        return true;
    }

    /**
     * Class2_ may hold several codes separated by commas, and it is split into an IN list. For
     * example, "X,Y" matches both X and Y. The principle merge below follows the same rule at
     * level 3 and skips duplicates in the same way.
     */
    public boolean GetClass3List() {
        String brand = this.dataIn().head().getString("Brand_");
        String class1 = this.dataIn().head().getString("Class1_");
        String class2 = this.dataIn().head().getString("Class2_");

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select distinct pi.Class3_ from %s pi", "PartInfo");
        SqlWhere where = cdsTmp.addWhere();
        where.eq("pi.CorpNo_", this.getCorpNo());
        where.eq("pi.Class1_", class1).in("pi.Class2_", Arrays.asList(class2.split(",")));
        if (!"".equals(brand)) {
            where.eq("pi.Brand_", brand);
        }
        where.build();
        cdsTmp.open();
        this.dataOut().appendDataSet(cdsTmp);

        // 原则
        if (CusMenus.isOrderMenu(this, "FrmPartPrinciple")) {
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select distinct Class3_ from %s", "codeprincipleh");
            SqlWhere codeWhere = ds.addWhere()
                    .eq("CorpNo_", this.getCorpNo())
                    .neq("Used_", PartinfoEntity.PartUsed.已停用.ordinal())
                    .eq("Level_", 3)
                    .eq("Name_", "")
                    .eq("Class1_", class1)
                    .in("Class2_", Arrays.asList(class2.split(",")));
            if (Utils.isNotEmpty(brand))
                codeWhere.eq("Brand_", brand);
            codeWhere.build();

            ds.open();
            while (ds.fetch()) {
                if (!this.dataOut().locate("Class3_", ds.getString("Class3_"))) {
                    this.dataOut().append().setValue("Class3_", ds.getString("Class3_"));
                }
            }
        }

        return true;
    }

    /**
     * Lists TranB1H order headers for this corporation using whichever head filters are present.
     * TBDate_From turns on a range that ends at TBDate_To. When ShowAllCus is off, the list is
     * always limited to orders the current user entered, and any AppUser_ in the request is
     * ignored.
     */
    public boolean GetFindList() {
        DataRow headIn = this.dataIn().head();
        BuildQuery query = new BuildQuery(this);
        query.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            query.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("TB_")) {
            query.byField("h.TB_", headIn.getString("TB_"));
        }
        if (headIn.hasValue("Status_")) {
            query.byField("h.Status_", headIn.getInt("Status_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (headIn.hasValue("WHCode_")) {
            query.byField("h.WHCode_", headIn.getString("WHCode_"));
        }
        //订货权限目录
        if (PdmTools.enableUserAccredit(this))
            query.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        // 管理员可查看所有业务员订单
        if (ShowAllCus.isOn(this)) {
            if (headIn.hasValue("AppUser_")) {
                query.byField("h.AppUser_", headIn.getString("AppUser_"));
            }
        } else {
            query.byField("h.AppUser_", this.getUserCode());
        }
        // 是否不查看历史订单
        Variant day = new Variant();
        // isHideHistoryData fills day. For example, with 30 the list keeps only orders dated on or
        // after 30 days before today.
        if (HideHistory.isHideHistoryData(this, day))
            query.byParam(String.format("h.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -day.getInt())));
        // The select text is added after the filters. The accredit filter above refers to alias c,
        // which comes from the cusinfo join on the next line.
        query.add("select h.* from %s h", "TranB1H");
        query.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        query.setOrderText("order by h.TBNo_,h.TBDate_");
        DataSet dataOut = this.dataOut();
        dataOut.appendDataSet(query.open());
        // Customer short names come from one batch cache built for the whole result, not from a
        // query per row. A code with no customer gets the getOrDefault fallback.
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        dataOut.first();
        while (dataOut.fetch()) {
            String appUser = dataOut.getString("AppUser_");
            dataOut.setValue("AppName", userList.getName(appUser));

            String updateUser = dataOut.getString("UpdateUser_");
            dataOut.setValue("UpdateName", userList.getName(updateUser));

            //客户名称
            String cusCode = dataOut.getString("CusCode_");
            dataOut.setValue("CusName", cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));

            //业务员名称
            String salesCode = dataOut.getString("SalesCode_");
            dataOut.setValue("SalesName_", userList.getName(salesCode));
        }

        return true;
    }

    /**
     * Collects the TBNo_ of every input row and reads those orders' TranB1B lines, joined to
     * PartInfo for Class1_ and ReadmeUrl_. Lines of the same PartCode_ merge into one output row
     * with summed Num_. For example, lines of P1 with 2 and 3 give one P1 row with Num_ 5.
     */
    public DataSet Download(IHandle handle, DataSet dataIn) {
        // 单号
        List<Object> list = new ArrayList<>();
        dataIn.forEach(dr -> list.add(dr.getString("TBNo_")));
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select pi.Class1_,b.PartCode_,b.Desc_,b.Spec_,pi.ReadmeUrl_,b.Unit_,b.Num_");
        cdsTmp.add("from %s b", "TranB1B");
        cdsTmp.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        cdsTmp.addWhere()
                .eq("b.CorpNo_", this.getCorpNo())
                .in("b.TBNo_", list).build();
        cdsTmp.add("order by pi.Class1_,b.PartCode_");
        cdsTmp.openReadonly();

        // 合并储存
        DataSet dataSet = this.dataOut();
        while (cdsTmp.fetch()) {
            // On an empty output the eof check sends the first line straight to append. Otherwise
            // locate finds an existing row for the part, and that row's Num_ grows.
            if (!(dataSet.eof() || !dataSet.locate("PartCode_", cdsTmp.getString("PartCode_")))) {
                double num = dataSet.getDouble("Num_");
                dataSet.setValue("Num_", num + cdsTmp.getDouble("Num_"));
            } else {
                dataSet.append();
                dataSet.copyRecord(cdsTmp.current());
            }
        }

        // The output is sorted by class and then description, marked with state 1, and its storage
        // is disabled before it is returned.
        dataSet.setSort("Class1_", "Desc_");
        return dataSet.setState(1).disableStorage();
    }

    /**
     * Does the same per-part merge as Download, but reads the BE order lines in TranB2B.
     */
    public DataSet BEDownload(IHandle handle, DataSet dataIn) {
        // 单号
        List<Object> list = new ArrayList<>();
        dataIn.forEach(dr -> list.add(dr.getString("TBNo_")));
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select pi.Class1_,b.PartCode_,b.Desc_,b.Spec_,pi.ReadmeUrl_,b.Unit_,b.Num_");
        cdsTmp.add("from %s b", "TranB2B");
        cdsTmp.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        cdsTmp.addWhere()
                .eq("b.CorpNo_", this.getCorpNo())
                .in("b.TBNo_", list).build();
        cdsTmp.add("order by pi.Class1_,b.PartCode_");
        cdsTmp.openReadonly();

        // 合并储存
        DataSet dataSet = this.dataOut();
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            if (!dataSet.locate("PartCode_", cdsTmp.getString("PartCode_"))) {
                dataSet.append();
                dataSet.copyRecord(cdsTmp.current());
            } else {
                double num = dataSet.getDouble("Num_");
                dataSet.setValue("Num_", num + cdsTmp.getDouble("Num_"));
            }
        }

        dataSet.setSort("Class1_", "Desc_");
        return dataSet.setState(1).disableStorage();
    }

    /**
     * Lists TranB2H order headers with the same corporation, date, TB_, record-limit, accredit and
     * user rules as GetFindList. It has no warehouse filter and no hidden-history filter.
     */
    public boolean GetFindBEList() {
        DataRow headIn = this.dataIn().head();
        BuildQuery query = new BuildQuery(this);
        query.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            query.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("TB_")) {
            query.byField("h.TB_", headIn.getString("TB_"));
        }
        if (headIn.hasValue("Status_")) {
            //-2 表示不包含撤销的
            if (headIn.getInt("Status_") == -2) {
                query.byParam("h.Status_>-1");
            } else {
                query.byField("h.Status_", headIn.getInt("Status_"));
            }
        }
        if (headIn.hasValue("MaxRecord_")) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        }
        //订货权限目录
        if (PdmTools.enableUserAccredit(this))
            query.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        // 判断是否为管理者
        if (ShowAllCus.isOn(this)) {
            if (headIn.hasValue("AppUser_")) {
                query.byField("h.AppUser_", headIn.getString("AppUser_"));
            }
        } else {
            query.byField("h.AppUser_", this.getUserCode());
        }
        query.add("select h.*,c.ShortName_ as CusName_,vc.Name_ as CardName_");
        query.add("from %s h", "TranB2H");
        query.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        // The vipcard join is a left join, so orders without a card still appear. They have no
        // CardName_.
        query.add("left join %s vc on h.CorpNo_=vc.CorpNo_ and h.CardNo_=vc.Code_", "vipcard");
        query.setOrderText("order by h.TBNo_,h.TBDate_");

        MysqlQuery cdsTmp = query.open();
        // Names are filled into the query rows before the rows are copied to dataOut, so the
        // output gets AppName_, UpdateName_ and SalesName_ along with them.
        while (cdsTmp.fetch()) {
            // 处理 AppUser_
            String appUser = cdsTmp.getString("AppUser_");
            cdsTmp.setValue("AppName_", userList.getName(appUser));

            // 处理 UpdateUser_
            String updateUser = cdsTmp.getString("UpdateUser_");
            cdsTmp.setValue("UpdateName_", userList.getName(updateUser));

            //业务员名称
            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTmp.setValue("SalesName_", userList.getName(salesCode));
        }
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    //查询商品销量排序
    public boolean searchPartSales() {
        DataRow headIn = this.dataIn().head();
        BuildQuery query = new BuildQuery(this);
        query.byField("pt.CorpNo_", this.getCorpNo());

        if (headIn.hasValue("PartCode_")) {
            query.byField("pt.PartCode_", headIn.getString("PartCode_"));
        }

        if (headIn.hasValue("SalesStatus_")) {
            query.byField("pt.SalesStatus_", headIn.getInt("SalesStatus_"));
        }

        query.add("select pt.PartCode_,pt.SalesStatus_,pt.It_,pi.Desc_,pi.Spec_,pi.Brand_,pi.Unit_");
        query.add("from %s pt", "partsalessort");
        query.add("inner join %s pi on pt.CorpNo_=pi.CorpNo_ and pt.PartCode_=pi.Code_", "PartInfo");
        query.setOrderText("order by pt.It_,pt.PartCode_");

        query.open();
        this.dataOut().appendDataSet(query.dataSet());
        return true;
    }

    //更新商品排序
    public boolean updatePartSalesIt() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), "".equals(partCode));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsalessort");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("PartCode_", partCode).build();
        ds.open();
        if (!ds.eof()) {
            ds.edit();
            ds.setValue("It_", headIn.getInt("It_"));
            ds.post();
        }
        return true;
    }
}
