/*
 * Serves product master rows (PartInfo) and their stock rows (PartStock) for the current account
 * set (CorpNo_). It offers read queries, image-count updates, seeding of fixed virtual products,
 * import of parts from an upstream supplier's account, and merging of two part codes into one. The
 * merge path runs DuplicateProduct, which records the merge and calls updateTables_mssql; that
 * method in turn runs mergePart_Cus and modifyMakelist before rewriting part codes across many
 * tables. DuplicateProduct then moves initial stock with updateInitStockToNewCode, may copy fields
 * with syncPartInfo, and queues stock, MRP and BOM-level recalculation. The import path runs
 * AppendFromSup, which gets the price level through getCusOutUPLevel and calls importSupPart for
 * each row under a per-account lock; importSupPart then registers the mapping on both sides
 * through appendPartCus_Sup and getSupCode.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.queue.AsyncServiceData;

import com.sytenix.pdm.queue.QueuePartAccessoryNotice;
import com.sytenix.pdm.queue.data.PartAccessoryChangeSendMsgData;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.PushMallB2C;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.services.cache.ErpServer;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.AccInitYearMonth;
import site.diteng.common.admin.services.options.corp.AllowDiyPartCode;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableSyncERP;
import site.diteng.common.admin.task.CallStockData;
import site.diteng.common.admin.task.QueueCallMRPStock;
import site.diteng.common.admin.task.QueueCallPartStock;
import site.diteng.common.admin.task.QueueCallRequest;
import site.diteng.common.admin.utils.PyIme;
import site.diteng.common.admin.utils.TStringList;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.common.crm.services.TAppCusShareBrand;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.forms.TVirtualProduct;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.TAppProductBarcode;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.stock.services.TAppPartStock;
import site.diteng.trade.api.ApiCusInfo;
import site.diteng.trade.api.ApiPartInfo;

/**
 * 商品基本资料服务
 */
@Component
@Scope("prototype")
public class TAppPartInfo extends CustomService implements ApiPartInfo {
    /**
     * Used by checkDuplicateStatus and updateTables_mssql to record a failure before it is turned
     * into a message or a new exception.
     */
    private static final Logger log = LoggerFactory.getLogger(TAppPartInfo.class);

    /**
     * Injected user cache, read only by download_DuplicateProduct to turn AppUser_ codes into
     * display names.
     */
    @Autowired
    private UserList userList;

    // 下载重复商品记录
    public DataSet download_DuplicateProduct(IHandle handle) {

        // Reads the merge records of the current account whose AppDate_ is on or after the date
        // held by a new FastDate, so older merges are left out of the list.
        MysqlQuery cdsTmp = new MysqlQuery(handle);

        cdsTmp.add("select DisablePartCode_,PartCode_,AppUser_,AppDate_ from %s", "DuplicateProduct");
        cdsTmp.add("where CorpNo_='%s' and AppDate_>='%s'", handle.getCorpNo(), new FastDate().getDate());
        DataSet dataOut = cdsTmp.open().disableStorage();

        // first() resets the cursor so the fetch loop visits every row and adds the computed
        // AppName column to each one.
        dataOut.first();
        while (dataOut.fetch()) {
            String appUser = dataOut.getString("AppUser_");
            dataOut.setValue("AppName", userList.getName(appUser));
        }
        // The rows are sorted newest first only after all names are filled, so the sort also
        // covers the added column.
        dataOut.setSort(new String[] { "AppDate_ DESC" });
        return dataOut.setOk();
    }

    // 下载商品资料及库存
    @Override
    public DataSet download_PartInfo(IHandle handle, DataRow headIn) {
        // Returns master and stock columns for every part of the account, or for one part when
        // Code_ is given. Because of the inner join, a part that has no PartStock row is left out
        // of the result.
        BuildQuery f = new BuildQuery(handle);
        f.byField("pi.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("Code_"))
            f.byField("pi.Code_", headIn.getString("Code_"));
        f.add("select pi.CorpNo_,pi.Code_,pi.Desc_,pi.Spec_,pi.Unit_,pi.BoxUnit_,pi.CWCode_,");
        f.add("pi.BoxNum_,pi.PYCode_,pi.FileNum_,pi.Option_,pi.DeptCode_,pi.SupCode_,pi.PartSource_,");
        f.add("pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,ps.InitStock_,ps.Stock_,pi.UseLotNumber_,pi.LongCode_");
        f.add("from %s pi", "PartInfo");
        f.add("inner join %s ps on pi.CorpNo_=ps.CorpNo_ and pi.Code_=ps.Code_", "PartStock");
        return f.open().disableStorage().setOk();
    }

    // 判断合并的两个商品代码是否同时开启或关闭批号管理
    @DataValidates({ @DataValidate("EnableCode"),
            @DataValidate("DisableCode") })
    public DataSet checkDuplicateStatus(IHandle handle, DataRow headIn) {
        // Checks a planned merge before it runs: both codes must exist, both must have the same
        // lot-number setting, and neither may already be a retired code in DuplicateProduct. Each
        // failure is thrown as a DataValidateException and caught below, so the caller always
        // receives a DataSet and never an exception.
        try {
            String enableCode = headIn.getString("EnableCode");
            String disableCode = headIn.getString("DisableCode");
            // 取两个料件是否开启批号管理
            Boolean useLotNumber_en = EntityQuery.findOne(handle, PartinfoEntity.class, enableCode).orElseThrow(() -> new DataValidateException(Lang.as("商品编号不存在！") + enableCode)).getUseLotNumber_();
            Boolean useLotNumber_di = EntityQuery.findOne(handle, PartinfoEntity.class, disableCode).orElseThrow(() -> new DataValidateException(Lang.as("商品编号不存在！") + disableCode)).getUseLotNumber_();
            // 两个物料都启用批号管理或都不启用批号管理可进行合并，如一个启用批号和另一个不启用是不允许合并的
            if ((useLotNumber_en && !useLotNumber_di) || (!useLotNumber_en && useLotNumber_di)) {
                throw new DataValidateException(Lang.as("合并的两个料号需同时开启或关闭批号管理才能进行合并，不允许一个开启一个关闭"));
            }
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", "DuplicateProduct");
            // Only DisablePartCode_ is searched. A code that has already absorbed others, and so
            // appears only in PartCode_, may still take part in a new merge. A code that has
            // already been retired is refused, whether it is now offered as the kept code or as
            // the retired one.
            query.add("where CorpNo_='%s' and DisablePartCode_ in('%s','%s')", handle.getCorpNo(),
                    Utils.safeString(enableCode), Utils.safeString(disableCode));
            query.openReadonly();
            if (!query.eof()) {
                // The message names whichever of the two codes matched the first record found.
                throw new DataValidateException(String.format(Lang.as("商品料号 %s 已经被合并过，不允许再次合并！"), query.getString("DisablePartCode_").equals(enableCode) ? enableCode : disableCode));
            }
            // State 1 tells the caller that every check passed. The returned set holds no rows,
            // because the query found none.
            return query.setState(1).disableStorage();
        } catch (DataValidateException e) {
            log.error(e.getMessage(), e);
            return new DataSet().setMessage(e.getMessage());
        }
    }

    // 商品料号合并
    public boolean DuplicateProduct() throws DataException, PartNotFindException {
        // Every write below happens inside this transaction. The commit at the end is reached only
        // when no step has thrown, so a failure in any step leaves the merge uncommitted.
        try (Transaction tx = new Transaction(this)) {
            String enableCode = dataIn().head().getString("EnableCode");
            String disableCode = dataIn().head().getString("DisableCode");
            // When true, most fields of the retired part overwrite those of the kept part (see
            // syncPartInfo).
            boolean syncPartInfo = dataIn().head().getBoolean("syncPartInfo");
            MysqlQuery query = new MysqlQuery(this);
            // Repeats the duplicate-merge guard from checkDuplicateStatus inside the transaction,
            // so a direct call still cannot retire a code twice.
            query.add("select * from %s", "DuplicateProduct");
            query.add("where CorpNo_='%s' and DisablePartCode_ in('%s','%s')", getCorpNo(),
                    Utils.safeString(enableCode), Utils.safeString(disableCode));
            query.open();
            if (!query.eof()) {
                throw new DataQueryException(String.format(Lang.as("商品料号 %s 已经被合并过，不允许再次合并！"), query.getString("DisablePartCode_").equals(enableCode) ? enableCode : disableCode));
            }
            // The merge record is written before the two parts are loaded. If either part is
            // missing, the exception below abandons the transaction together with this record.
            query.append();
            query.setValue("CorpNo_", getCorpNo());
            query.setValue("DisablePartCode_", disableCode);
            query.setValue("PartCode_", enableCode);
            query.setValue("AppDate_", new Datetime());
            query.setValue("AppUser_", getUserCode());
            query.setValue("UpdateKey_", Utils.newGuid());
            query.post();

            EntityOne<PartinfoEntity> entityOne = EntityOne.open(this, PartinfoEntity.class, disableCode).isEmptyThrow(() -> new PartNotFindException(disableCode));
            PartinfoEntity dsPart = entityOne.get();//取出被合料号
            EntityOne<PartinfoEntity> entityOne2 = EntityOne.open(this, PartinfoEntity.class, enableCode).isEmptyThrow(() -> new PartNotFindException(enableCode));
            PartinfoEntity ds2 = entityOne2.get();//取出保留料号

            // Part codes are rewritten in the dependent tables first. The lot flags are passed so
            // that the lot tables are rewritten only when both parts use lot numbers.
            // updateTables_mssql returns true or throws, so this false branch only acts as a
            // guard.
            if (!updateTables_mssql(enableCode, disableCode, ds2.getUseLotNumber_(), dsPart.getUseLotNumber_()))
                throw new DataValidateException(Lang.as("执行更新失败，请重试！"));

            // The retired part must have a stock row. Without one the merge stops here, even
            // though the table rewrite above already ran inside the same uncommitted transaction.
            MysqlQuery cdsTmp = new MysqlQuery(this);
            cdsTmp.add("select * from %s where CorpNo_='%s' and Code_='%s'", "PartStock", getCorpNo(),
                    Utils.safeString(disableCode));
            cdsTmp.open();
            if (cdsTmp.eof())
                throw new PartNotFindException(disableCode);
            // Used_ 2 marks a disabled part, the same value GetPartInfoDetail filters on. When the
            // retired part is already disabled, only the merge record and the table rewrite are
            // kept; the stock transfer, field copy and recalculation queues are all skipped.
            if (dsPart.getUsed_() == 2) {
                // 被合并料号已经被停用了，不再合并库存
            } else {
                // The initial stock is read before it is zeroed so it can be added to the kept
                // part. For example, 30 on the retired part and 50 on the kept part end as 0 and
                // 80.
                double initstock = cdsTmp.getDouble("InitStock_");
                cdsTmp.edit();
                cdsTmp.setValue("InitStock_", 0);
                cdsTmp.setValue("UpdateDate_", new Datetime());
                cdsTmp.setValue("UpdateUser_", getUserCode());
                cdsTmp.post();
                // After each post, the changed row is also passed to PushMallB2C, so the mall copy
                // follows the stock and part changes made here.
                PushMallB2C.updateStockTotal(getSession(),cdsTmp.current());

                // 停用被合料件
                dsPart.setUsed_(2);
                dsPart.post();
                PushMallB2C.updatePartInfo(getSession(), entityOne.current());

                // 如需同步商品资料，则先将被合并料号的资料复制到保留料号上
                if(syncPartInfo) {
                    // syncPartInfo returns a new entity built from a DataRow, so ds2 is replaced
                    // here and the field copy must happen before the BOM level is set and the row
                    // is posted.
                    ds2 = syncPartInfo(ds2, dsPart);
                }

                // 将商品阶次结构拷贝到保留的商品上
                ds2.setBomLevel_(dsPart.getBomLevel_());
                entityOne2.post(ds2);
                PushMallB2C.updatePartInfo(getSession(), entityOne2.current());

                // The kept part's stock row is touched only when there is stock to move. A missing
                // row there throws and rolls the merge back.
                if (initstock != 0) {
                    updateInitStockToNewCode(enableCode, initstock);
                }

                // 发送需要更新商品库存的MQ
                String ym = AccInitYearMonth.getYearMonth(this);
                // Each code gets its own message group with its own serial number, so the kept and
                // retired parts are recalculated as separate queued jobs.
                MessageGroup group1 = new MessageGroup(this, String.format(Lang.as("自动库存回算(合并商品料号引起)，保留料号：%s"), enableCode));
                QueueCallPartStock queue1 = SpringBean.get(QueueCallPartStock.class);
                group1.addItem(queue1.getToLocal(this, new CallStockData(getCorpNo(), getUserCode(), ym, enableCode)));
                group1.setSerialNumber(Utils.getGuid());
                group1.start();

                MessageGroup group2 = new MessageGroup(this, String.format(Lang.as("自动库存回算(合并商品料号引起)，停用料号：%s"), disableCode));
                QueueCallPartStock queue2 = SpringBean.get(QueueCallPartStock.class);
                group2.addItem(queue2.getToLocal(this, new CallStockData(getCorpNo(), getUserCode(), ym, disableCode)));
                group2.setSerialNumber(Utils.getGuid());
                group2.start();

                // 发送需要更新商品MRP的MQ
                QueueCallMRPStock queue3 = SpringBean.get(QueueCallMRPStock.class);
                MessageGroup group3 = new MessageGroup(this, String.format(Lang.as("自动MRP回算(合并商品料号引起)，保留料号：%s"), enableCode));
                group3.addItem(queue3.getToLocal(this, DataRow.of("PartCode_", enableCode)));
                group3.start();

                QueueCallMRPStock queue4 = SpringBean.get(QueueCallMRPStock.class);
                MessageGroup group4 = new MessageGroup(this, String.format(Lang.as("自动MRP回算(合并商品料号引起)，停用料号：%s"), disableCode));
                group4.addItem(queue4.getToLocal(this, DataRow.of("PartCode_", disableCode)));
                group4.start();

                // 异步修复商品基本资料里料品类别
                AsyncServiceData app5 = new AsyncServiceData(this);
                app5.setService(PdmServices.TAppTaskBOM.repairPartInfoBomLevel);
                app5.dataIn().head().setValue("UserCode_", getUserCode());
                app5.dataIn().head().setValue("PartCode_", enableCode);
                app5.setSubject(Lang.as("修复商品基本资料中料品类别，保留料号：") + enableCode);
                SpringBean.get(QueueCallRequest.class).appendToLocal(app5);

                AsyncServiceData app6 = new AsyncServiceData(this);
                app6.setService(PdmServices.TAppTaskBOM.repairPartInfoBomLevel);
                app6.dataIn().head().setValue("UserCode_", getUserCode());
                app6.dataIn().head().setValue("PartCode_", disableCode);
                app6.setSubject(Lang.as("修复商品基本资料中料品类别，停用料号：") + disableCode);
                SpringBean.get(QueueCallRequest.class).appendToLocal(app6);

            }
            // 提交数据
            tx.commit();
        }
        // The merge reports success by returning true. Any failure has already left the method as
        // an exception.
        return true;
    }

    /**
     * 以disPart资料为基础，同步到enPart上
     * @param ePart enPart资料
     * @param dPart disPart资料
     * @return 合并后的enPart资料
     */
    private PartinfoEntity syncPartInfo(PartinfoEntity ePart, PartinfoEntity dPart) {
        // Copies the retired part onto the kept part by converting both entities to DataRows. For
        // example, if the retired part has Desc_ "A" and the kept part has "B", the kept part ends
        // with "A" but keeps its own Code_, UID_, Used_ and audit columns.
        DataRow enablePart = new DataRow().loadFromEntity(ePart);
        DataRow disablePart = new DataRow().loadFromEntity(dPart);
        //去掉主键及不需同步的字段
        FieldDefs fields = disablePart.fields();
        fields.remove("UID_");
        fields.remove("Code_");
        fields.remove("Used_");
        fields.remove("UpdateKey_");
        fields.remove("UpdateUser_");
        fields.remove("UpdateDate_");
        fields.remove("AppUser_");
        fields.remove("AppDate_");

        //将有效字段拷贝到enablePart
        enablePart.copyValues(disablePart, fields);
        //将DataRow转换成Entity
        PartinfoEntity partInfo = enablePart.asEntity(PartinfoEntity.class);
        // The new entity takes over the kept part's entity home, so the later entityOne2.post(ds2)
        // writes to that part's existing record.
        partInfo.setEntityHome(ePart.getEntityHome());
        return partInfo;
    }

    //更新商品图档数
    @Override
    @DataValidate(value = "Code_", message = "商品料号不允许为空！")
    public DataSet UpdateFileNum(IHandle handle, DataRow headIn) {
        // With UpdateTotal true, FileNum_ is set to Value_; otherwise Value_ is added to it, and a
        // negative Value_ lowers it. For example, FileNum_ 3 with Value_ 1 becomes 1 in the first
        // case and 4 in the second.
        String code = headIn.getString("Code_");
        int value = headIn.getInt("Value_");
        boolean updateTotal = headIn.getBoolean("UpdateTotal");
        // 检查料号是否存在
        String partCode = code.replace("\\", "\\\\");
        EntityOne<PartinfoEntity> one = EntityOne.open(handle, PartinfoEntity.class, partCode);
        // A missing part returns a failed DataSet with a message instead of throwing.
        if (one.isEmpty())
            return new DataSet().setMessage(String.format(Lang.as("找不到商品编号：%s"), partCode));

        // 更新图档数
        one.update(item -> {
            if (updateTotal)
                item.setFileNum_(value);
            else
                item.setFileNum_(item.getFileNum_() + value);
        });
        return new DataSet().setOk();
    }

    @Description("添加默认虚拟商品")
    public DataSet appendDefault(IHandle handle) {
        // Seeds six fixed virtual products in one transaction. Each one is created only when its
        // code is absent, so calling this again leaves existing rows unchanged. The negative
        // UPControl_ values are the ones that getUnDownloadParts and getUnDownloadCusCount filter
        // out with UPControl_>=0.
        try (Transaction tx = new Transaction(handle)) {
            appendVirtualPart(handle, "{01}", Lang.as("代币"), -1, 1, 1, 1, 1);
            appendVirtualPart(handle, "{02}", Lang.as("消费积分"), -2, 0.01, 0.01, 0.01, 0.01);
            appendVirtualPart(handle, "{03}", Lang.as("减：优惠金额"), -3, -1, -1, -1, -1);
            appendVirtualPart(handle, "{04}", Lang.as("减：优惠折扣"), -4, -1, -1, -1, -1);
            appendVirtualPart(handle, "{05}", Lang.as("维修费"), -5, 1, 1, 1, 1);
            appendVirtualPart(handle, "{09}", Lang.as("减：优惠卷"), -9, -1, -1, -1, -1);
            tx.commit();
        }
        return new DataSet().setOk();
    }

    private void appendVirtualPart(IHandle handle, String code, String desc, int upControl, double inUP, double outUP,
            double outUP2, double listUP) {
        // The insert lambda runs only when the code is absent, so the default brand is checked and
        // created only in that case.
        EntityOne.open(handle, PartinfoEntity.class, code).orElseInsert((item) -> {
            appendToBrand(handle);
            item.setCorpNo_(handle.getCorpNo());
            item.setCode_(code);
            item.setBrand_(Lang.as("其它"));
            item.setClass1_(Lang.as("虚拟商品"));
            item.setClass2_("");
            item.setClass3_("");
            item.setDesc_(desc);
            item.setSpec_("");
            // The short pinyin code is built from the description with a trailing comma appended.
            item.setPYCode_(PyIme.GetShortCode(desc + ","));
            item.setUnit_(Lang.as("元"));
            item.setUPControl_(upControl);
            item.setPushMonth_(0);
            item.setStatus_(1);
            item.setAllowDiscount_(1);
            item.setBomLevel_(0);
            item.setPartViewTop_(0);
            item.setCWCode_(Lang.as("仓库"));
            item.setInUP_(inUP);
            item.setOutUP_(outUP);
            item.setOutUP2_(outUP2);
            item.setListUP_(listUP);
            // VipUP_ takes the same value as ListUP_.
            item.setVipUP_(listUP);
            item.setObjType_("1003");
        });

        // The stock row is checked on its own. A virtual part that already existed without a stock
        // row still gets one, with the same UPControl_ and with Admin as the audit user.
        MysqlQuery ds2 = new MysqlQuery(handle);
        ds2.add("select * from %s ", "PartStock");
        ds2.add("where CorpNo_='%s' and Code_='%s' ", handle.getCorpNo(), code);
        ds2.open();
        if (ds2.eof()) {
            ds2.append();
            ds2.setValue("CorpNo_", handle.getCorpNo());
            ds2.setValue("Code_", code);
            ds2.setValue("UPControl_", upControl);
            ds2.setValue("UpdateUser_", "Admin");
            ds2.setValue("UpdateDate_", new Datetime());
            ds2.setValue("AppUser_", "Admin");
            ds2.setValue("AppDate_", new Datetime());
            ds2.setValue("UpdateKey_", Utils.newGuid());
            ds2.post();
        }
    }

    private void appendToBrand(IHandle handle) {
        // 自动添加缺省品牌
        String corpNo = handle.getCorpNo();
        // Makes sure the account has the brand used by the virtual products in SCMSupBrand. The
        // brand is created as the account's own brand (BrandCorpNo_ equals CorpNo_), not public,
        // with share mode 0.
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select * from %s where CorpNo_=N'%s' and Brand_=N'%s'", "SCMSupBrand",
                corpNo, Lang.as("其它"));
        cdsTmp.open();
        if (cdsTmp.eof()) {
            cdsTmp.append();
            cdsTmp.setValue("CorpNo_", corpNo);
            cdsTmp.setValue("BrandCorpNo_", corpNo);
            cdsTmp.setValue("Brand_", Lang.as("其它"));
            cdsTmp.setValue("Public_", 0);
            cdsTmp.setValue("Disable_", false);
            cdsTmp.setValue("ShareMode_", 0);
            cdsTmp.setValue("Remark_", Lang.as("(导入料号时自动建立)"));
            cdsTmp.setValue("PYCode_", PyIme.GetShortCode(Lang.as("其它")));
            cdsTmp.setValue("UpdateUser_", "Admin");
            cdsTmp.setValue("UpdateDate_", new Datetime());
            cdsTmp.setValue("AppDate_", new Datetime());
            cdsTmp.setValue("AppUser_", "Admin");
            cdsTmp.setValue("UpdateKey_", Utils.newGuid());
            cdsTmp.post();
        }
    }

    @DataValidate(value = "Code_", message = "商品编号不允许为空！")
    public DataSet getPurInfo(IHandle handle, DataRow dataIn) {
        // Sums quantity and original amount for one part over posted documents (Status_=1) dated
        // within TBDate_From to TBDate_To. AB and BG come from TranA2H/TranA2B, and AE comes from
        // TranC2H/TranC2B. For example, AB lines of 10 and 5 with one BG line of 3 give TInNum_ 15
        // and TOutNum_ 3.
        String partCode = dataIn.getString("Code_");
        BuildQuery f1 = new BuildQuery(handle);
        f1.add("select sum(case when h.TB_='AB' then b.Num_ else 0 end) as TInNum_,");
        f1.add("sum(case when h.TB_='BG' then b.Num_ else 0 end) as TOutNum_,");
        f1.add("sum(case when h.TB_='AB' then b.OriAmount_ else 0 end) as TInOriAmount_,");
        f1.add("sum(case when h.TB_='BG' then b.OriAmount_ else 0 end) as TOutOriAmount_");
        f1.add("from %s h", "TranA2H");
        f1.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        f1.add("where h.CorpNo_='%s'", handle.getCorpNo());
        f1.add("and h.TBDate_ between '%s' and '%s'", Utils.safeString(dataIn.getString("TBDate_From")),
                Utils.safeString(dataIn.getString("TBDate_To")));
        f1.add("and h.TB_ in('AB','BG')");
        f1.add("and b.PartCode_='%s' and h.Status_=1", Utils.safeString(partCode));
        DataSet dataOut = f1.open().disableStorage();

        // The second query is also an aggregate without group by, so it yields one row. Its totals
        // are read from that row.
        BuildQuery f2 = new BuildQuery(handle);
        f2.add("select sum(case when h.TB_='AE' then b.Num_ else 0 end) as TAENum_,");
        f2.add("sum(case when h.TB_='AE' then b.OriAmount_ else 0 end) as TAEOriAmount_");
        f2.add("from %s h", "TranC2H");
        f2.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        f2.add("where h.CorpNo_='%s'", handle.getCorpNo());
        f2.add("and h.TBDate_ between '%s' and '%s' ", Utils.safeString(dataIn.getString("TBDate_From")),
                Utils.safeString(dataIn.getString("TBDate_To")));
        f2.add("and h.TB_='AE'");
        f2.add("and b.PartCode_='%s' and h.Status_=1", Utils.safeString(partCode));
        f2.open();
        MysqlQuery ds2 = f2.dataSet();

        // Copies the AE totals onto the row of the first query, so the caller gets all six totals
        // in one record.
        while (dataOut.fetch()) {
            dataOut.setValue("TAENum_", ds2.getDouble("TAENum_"));
            dataOut.setValue("TAEOriAmount_", ds2.getDouble("TAEOriAmount_"));
        }
        return dataOut.setOk();
    }

    // 查询商品资料及与上游料号的对照情况
    public boolean GetPartInfoDetail() throws DataValidateException {
        // Lists the account's parts with their mapping to one upstream account's part codes. total
        // counts how many filters the caller supplied.
        DataRow headIn = dataIn().head();
        String supCorpNo = headIn.getString("SupCorpNo_");
        // The upstream account is required, because the mapping subquery below filters on it.
        DataValidateException.stopRun(Lang.as("上游帐套代码不允许为空"), "".equals(supCorpNo));
        BuildQuery f = new BuildQuery(this);
        int total = 0; // 统计查询条件是否为空
        f.byField("pi.CorpNo_", getCorpNo());
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
            total++;
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
            total++;
        }
        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
            total++;
        }
        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
            total++;
        }
        if (headIn.hasValue("SearchText_")) {
            // SearchText_ is matched against code, description, spec and all three class columns
            // in one condition.
            f.byLink(new String[] { "pi.Code_", "pi.Desc_", "pi.Spec_", "pi.Class1_", "pi.Class2_", "pi.Class3_" }, headIn.getString("SearchText_"));
            total++;
        }
        if (headIn.hasValue("MaxRecord_")) {
            // An explicit MaxRecord_ counts as a condition, so it replaces the 100-row cap applied
            // below.
            f.setMaximum(headIn.getInt("MaxRecord_"));
            total++;
        }
        // 匹配条件
        if (headIn.hasValue("FileNum_")) {
            // FileNum_ 0 selects parts with no images, treating null as 0, and 1 selects parts
            // with images. Any other value adds no filter but still counts as a condition.
            if (headIn.getInt("FileNum_") == 0)
                f.byParam("ifnull(pi.FileNum_,0)=0");
            else if (headIn.getInt("FileNum_") == 1)
                f.byParam("pi.FileNum_>0");
            total++;
        }
        if (headIn.hasValue("SupFileNum_")) {
            if (headIn.getInt("SupFileNum_") == 0)
                f.byParam("ifnull(s.SupFileNum_,0)=0");
            else if (headIn.getInt("SupFileNum_") == 1)
                f.byParam("s.SupFileNum_>0");
            total++;
        }
        if (headIn.hasValue("Matching_")) {
            if (headIn.getInt("Matching_") == 0)
                f.byParam("s.SupPart_ is null or s.SupPart_=''");
            else if (headIn.getInt("Matching_") == 1)
                f.byParam("s.SupPart_ is not null and s.SupPart_<>''");
            total++;
        }
        // Used_ -1 selects parts that are not disabled (Used_<2); any other value selects only
        // disabled parts. This filter is not counted in total.
        if (headIn.hasValue("Used_")) {
            int used = headIn.getInt("Used_");
            if (used == -1) {
                f.byParam("pi.Used_<2");
            } else {
                f.byParam("pi.Used_=2");
            }
        }
        // With no counted condition, the query is capped at 100 rows and a notice is put in the
        // output head.
        if (total == 0) {
            f.setMaximum(100);
            dataOut().head().setValue("message", Lang.as("您没有输入任何查询条件，为保障系统性能，只显示前100笔"));
        }

        f.add("select pi.Code_ as PartCode_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,");
        f.add("pi.Desc_,pi.Spec_,pi.Unit_,pi.FileNum_,s.SupPart_,s.SupFileNum_,pi.Used_");
        f.add("from %s pi", "PartInfo");
        // The left join keeps parts that have no mapping. For those, SupPart_ and SupFileNum_ come
        // back null, which is what Matching_ 0 and SupFileNum_ 0 select. The subquery joins
        // part_sup with the upstream account's PartInfo to get that account's image count.
        f.add("left join");
        f.add("(select ps.SupPart_,ps.PartCode_,ps.CorpNo_,spi.FileNum_ as SupFileNum_");
        f.add("from %s ps inner join %s spi on spi.CorpNo_=ps.SupCorpNo_ and spi.Code_=ps.SupPart_", "part_sup", "PartInfo");
        f.add("where spi.CorpNo_='%s' and ps.SupCorpNo_='%s'", Utils.safeString(supCorpNo), Utils.safeString(supCorpNo));
        f.add("and ps.CorpNo_='%s')s", getCorpNo());
        f.add("on s.CorpNo_='%s' and s.CorpNo_=pi.CorpNo_ and pi.Code_=s.PartCode_", getCorpNo());

        MysqlQuery cdsTmp = f.open();
        DataSet dataOut = dataOut();

        cdsTmp.first();
        while (cdsTmp.fetch()) {
            dataOut.append();
            dataOut.current().copyValues(cdsTmp.current());
            // DescSpec joins description and spec with a comma and a space.
            dataOut.setValue("DescSpec", String.format("%s, %s", cdsTmp.getString("Desc_"), cdsTmp.getString("Spec_")));
            // Only non-empty class levels are joined. For example, Class1_ "A", Class2_ "" and
            // Class3_ "C" give "A-C".
            String partClass = cdsTmp.getString("Class1_");
            if (!"".equals(cdsTmp.getString("Class2_")))
                partClass += "-" + cdsTmp.getString("Class2_");
            if (!"".equals(cdsTmp.getString("Class3_")))
                partClass += "-" + cdsTmp.getString("Class3_");
            dataOut.setValue("PartClass", partClass);
        }
        return true;
    }

    // 按帐套与IDCode统计重复的条码
    public boolean getAllRepeatBarcode() {
        // Groups PartInfo by account and IDCode_ and keeps only pairs that occur more than once.
        // Without a CorpNo_ input, the count spans all accounts.
        BuildQuery f = new BuildQuery(this);
        if (dataIn().head().hasValue("CorpNo_")) // 输入帐套号进行过滤
            f.byField("CorpNo_", dataIn().head().getString("CorpNo_"));
        if (dataIn().head().hasValue("IDCode_"))// 输入IDcode进行过滤
            f.byField("IDCode_", dataIn().head().getString("IDCode_"));
        // 最大记录数
        if (dataIn().head().hasValue("MaxRecord_"))
            f.setMaximum(dataIn().head().getInt("MaxRecord_"));
        f.add("select CorpNo_,IDCode_,count(*) as count_ from %s", "PartInfo");
        // The group by and having clause go through setOrderText so they are placed after the
        // where clause built by byField.
        f.setOrderText("group by CorpNo_,IDCode_ having(count(*)>1)");
        f.open();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    // 按帐套与IDCode查询商品资料
    public boolean getCorpBarcode() {
        BuildQuery f = new BuildQuery(this);
        // Looks up parts by IDCode_ within the given account, taking the account from the input
        // rather than from the session.
        f.byField("pi.IDCode_", dataIn().head().getString("IDCode_"));
        f.byField("pi.CorpNo_", dataIn().head().getString("CorpNo_"));
        f.add("select pi.* from %s pi", "PartInfo");
        f.setOrderText("order by pi.CorpNo_,pi.IDCode_");
        f.open();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    // 按IDCode与品牌查询商品资料
    public boolean getAllBarcode() {
        BuildQuery f = new BuildQuery(this);
        // Filters by IDCode_ and brand only, so parts from every account can match.
        f.byField("pi.IDCode_", dataIn().head().getString("IDCode_"));
        f.byField("pi.Brand_", dataIn().head().getString("Brand_"));
        f.add("select pi.* from %s pi", "PartInfo");
        f.setOrderText("order by pi.Brand_,pi.CorpNo_,pi.IDCode_");
        f.open();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    @SuppressWarnings("deprecation")
    public boolean getOrdInfo() throws DataValidateException {
        // Works like getPurInfo but for sales documents: BE, AI and AG come from TranB2H/TranB2B,
        // and BC comes from TranB1H/TranB1B. The results are written to the service output instead
        // of a returned set.
        DataRow dataIn = dataIn().head();
        DataSet dataOut = dataOut();
        String partCode = dataIn.getString("Code_");
        // This three-argument stopRun overload is deprecated, which is why the method suppresses
        // deprecation warnings.
        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), "", partCode);

        BuildQuery f1 = new BuildQuery(this);
        f1.add("select sum(case when h.TB_='BE' then b.Num_ else 0 end) as TBENum_,");
        f1.add("sum(case when h.TB_='AI' then b.Num_ else 0 end) as TAINum_,");
        f1.add("sum(case when h.TB_='AG' then b.Num_ else 0 end) as TAGNum_,");
        f1.add("sum(case when h.TB_='BE' then b.OriAmount_ else 0 end) as TBEOriAmount_,");
        f1.add("sum(case when h.TB_='AI' then b.OriAmount_ else 0 end) as TAIOriAmount_,");
        f1.add("sum(case when h.TB_='AG' then b.OriAmount_ else 0 end) as TAGOriAmount_");
        f1.add("from %s h", "TranB2H");
        f1.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2B");
        f1.add("where h.CorpNo_='%s'", getCorpNo());
        f1.add("and h.TBDate_ between '%s' and '%s'", Utils.safeString(dataIn.getString("TBDate_From")), Utils.safeString(dataIn.getString("TBDate_To")));
        f1.add("and h.TB_ in('BE', 'AI', 'AG')");
        f1.add("and b.PartCode_='%s' and h.Status_=1", Utils.safeString(partCode));
        f1.open();
        // The first aggregate row goes into dataOut, and the loop below adds the BC totals of the
        // second query onto it.
        dataOut.appendDataSet(f1.dataSet());

        BuildQuery f2 = new BuildQuery(this);
        f2.add("select sum(case when h.TB_='BC' then b.Num_ else 0 end) as TBCNum_,");
        f2.add("sum(case when h.TB_='BC' then b.OriAmount_ else 0 end) as TBCOriAmount_");
        f2.add("from %s h", "TranB1H");
        f2.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        f2.add("where h.CorpNo_='%s'", getCorpNo());
        f2.add("and h.TBDate_ between '%s' and '%s'", Utils.safeString(dataIn.getString("TBDate_From")), Utils.safeString(dataIn.getString("TBDate_To")));
        f2.add("and h.TB_='BC'");
        f2.add("and b.PartCode_='%s' and h.Status_=1", Utils.safeString(partCode));
        f2.open();
        MysqlQuery ds2 = f2.dataSet();

        while (dataOut.fetch()) {
            dataOut.setValue("TBCNum_", ds2.getDouble("TBCNum_"));
            dataOut.setValue("TBCOriAmount_", ds2.getDouble("TBCOriAmount_"));
        }
        return true;
    }

    /*
     * 根据商品的品牌、品名、规格判断商品是否存在，如果存在则返回商品代码，如果不存在则返回不存在
     */
    @DataValidates({ @DataValidate(value = "Brand_", name = "品牌", message = "%s不允许为空"),
            @DataValidate(value = "Desc_", name = "品名", message = "%s不允许为空"),
            @DataValidate(value = "Spec_", name = "规格", message = "%s不允许为空") })
    @Description("根据商品的品牌、品名、规格判断商品是否存在")
    @Deprecated
    public DataSet existsPartInfo(IHandle handle, DataRow headIn) {
        // Looks for a part whose brand, description and spec all match exactly. State 1 with Code_
        // in the head means found; state 0 with a message means not found. The state is the result
        // the caller must check.
        String brand = headIn.getString("Brand_");
        String desc = headIn.getString("Desc_");
        String spec = headIn.getString("Spec_");

        EntityOne<PartinfoEntity> entityOne = EntityOne.open(this, PartinfoEntity.class, where -> {
            where.eq("Brand_", brand).eq("Desc_", desc).eq("Spec_", spec);
        });

        DataSet dataSet = new DataSet();

        if (!entityOne.isEmpty()) {
            dataSet.head().setValue("Code_", entityOne.get().getCode_());
            return dataSet.setState(1); // 用1表示料号存在，请求方请根据此值作进一步判断
        } else {
            dataSet.setMessage(String.format(Lang.as("商品[%s,%s,%s]不存在"), brand, desc, spec));
            return dataSet.setState(0); // 用0表示料号不存在，请求方请根据此值作进一步判断
        }
    }

    private boolean updateInitStockToNewCode(String enableCode, double initStock) throws DataQueryException {
        // Adds the moved initial stock to the kept part's stock row. A missing row throws
        // DataQueryException, which aborts the surrounding merge transaction.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s' and Code_='%s'", "PartStock", getCorpNo(),
                Utils.safeString(enableCode));
        ds.open();
        if (ds.eof()) {
            throw new DataQueryException(String.format(Lang.as("商品料号 %s 不存在，没有在基本档中建立！"), enableCode));
        } else {
            ds.edit();
            ds.setValue("InitStock_", ds.getDouble("InitStock_") + initStock);
            ds.setValue("UpdateDate_", new Datetime());
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.post();
            PushMallB2C.updateStockTotal(getSession(), ds.current());
        }
        return true;
    }

    private void addItem(TStringList sl, String table) {
        // Encodes a table as "table:corp column;part column". updateTables_mssql splits this
        // string back into the three parts.
        sl.add(table + ":CorpNo_;PartCode_");
    }

    /**
     * 执行料号合并的更新脚本
     * @param enableCode:生效商品
     * @param disableCode:失效商品
     * @return:更新是否成功
     */
    private boolean updateTables_mssql(String enableCode, String disableCode, Boolean useLotNo_en, Boolean useLotNo_di) throws DataException {
        // Builds the list of tables whose part column must change from the retired code to the
        // kept code, runs the two special merges, and then issues one UPDATE per listed table for
        // the current account.
        TStringList sl = new TStringList();

        addItem(sl, "PartCWList");
        addItem(sl, "PartWithoutScan");
        addItem(sl, "ScanBCB");
        addItem(sl, "TranA2B");
        addItem(sl, "TranB1B"); // 预收单
        addItem(sl, "TranB2B"); // 销售单
        addItem(sl, "TranB3B"); // 交货单
        addItem(sl, "TranHAE"); // 领料申请单
        addItem(sl, "OrdB"); // 销售订单
        addItem(sl, "PurB"); // 采购单
        addItem(sl, "TranC2B");
        addItem(sl, "TranD2B"); // 采购入库单
        addItem(sl, "TranDEB"); // 采购收货单
        addItem(sl, "ProDayB"); // 生产日报表
        addItem(sl, "PartSupplyB"); // 委外备料单
        addItem(sl, "OrdSupplyB"); // 委外接单
        addItem(sl, "ProcDeputeB"); // 工序委外接单
        addItem(sl, "stepdeputeb"); // 工序委外加工单
        addItem(sl, "PriceChange");// 调价单
        addItem(sl, "PartAreaD");

        // Lot tables are added only when both parts use lot numbers. Since checkDuplicateStatus
        // requires the flags to match, this means both are on.
        if (useLotNo_di && useLotNo_en) {
            // 料号有启用批号管理才进行以下更新
            addItem(sl, "t_lotno_detail");// 追踪明细表
            addItem(sl, "t_lotno_total");// 追踪汇总表
            addItem(sl, "t_proday_detail");// 生产入库明细表
        }

        // 保留料号已有生效的BOM时，不更新BOMB表
        MysqlQuery dsBomB = new MysqlQuery(this);
        dsBomB.add("select TBNo_ from %s", "BOMB");
        dsBomB.add("where CorpNo_='%s' and PartCode_='%s' and Final_=1", getCorpNo(), Utils.safeString(enableCode));
        dsBomB.openReadonly();
        if (dsBomB.eof()) {
            addItem(sl, "BOMB"); // BOM表
        }
        addItem(sl, "BOML1");

        // 判断保留料号和停用料号是否都存在料号对照关系
        MysqlQuery ds = new MysqlQuery(this);
        // Grouping by PartCode_ gives one row for each of the two codes that has any part_cus row.
        // A size of 2 means both codes are mapped, and the merge is refused.
        ds.add("select count(*) as total from %s", "part_cus");
        ds.add("where CorpNo_='%s' and PartCode_ in ('%s','%s')", getCorpNo(), Utils.safeString(enableCode),
                Utils.safeString(disableCode));
        ds.add("group by PartCode_");
        ds.open();
        if (ds.size() > 1) {
            throw new DataQueryException(String.format(Lang.as("商品料号 %s,%s 均存在料号对照关系无法自动合并，请手工处理！"), enableCode, disableCode));
        }

        // Downstream mappings are moved before part_cus itself is rewritten in the batch below.
        mergePart_Cus(enableCode, disableCode); // 同步更新下游帐套中的料号对照

        addItem(sl, "part_cus");// 料号对照表
        // MakeListB is not in the table list, so its rows change only through modifyMakelist.
        modifyMakelist(enableCode, disableCode); // 合并备料单中的料号

        BatchScript bs = new BatchScript(this);
        for (int i = 0; i <= sl.count() - 1; i++) {

            String str = sl.Strings(i);
            // With 1-based positions, "TranA2B:CorpNo_;PartCode_" has ':' at 8 and ';' at 16. That
            // gives the table TranA2B (7 characters from position 1), the corp column CorpNo_
            // (16-8-1=7 characters from position 9), and the field PartCode_ (from position 17).
            String strTable = Utils.copy(str, 1, Utils.pos(":", str) - 1);
            String strCorpNo = Utils.copy(str, Utils.pos(":", str) + 1, Utils.pos(";", str) - Utils.pos(":", str) - 1);
            String strField = Utils.copy(str, Utils.pos(";", str) + 1, str.length());

            // For TranA2B this builds an update that sets PartCode_ to the kept code where CorpNo_
            // is this account and PartCode_ is the retired code.
            String cmd = String.format("update %s set %s='%s' where %s='%s' and %s='%s'", strTable, strField,
                    Utils.safeString(enableCode), strCorpNo, getCorpNo(), strField, Utils.safeString(disableCode));
            // Each table runs as its own statement after clean(). The first failure is logged and
            // rethrown with its cause in the message, and the statements already run stay in the
            // uncommitted transaction.
            try {
                bs.clean();
                bs.add(cmd);
                bs.exec();
            } catch (Exception e1) {
                log.error(e1.getMessage(), e1);
                throw new DataValidateException(Lang.as("执行更新失败，失败原因:") + e1);
            }
        }
        return true;
    }

    // 将下游帐套中对照到停用料号的上游料号改为保留料号
    private void mergePart_Cus(String enableCode, String disableCode) {
        // 获取拥有上下游关系的子账套
        MysqlQuery ds = new MysqlQuery(this);
        // Finds downstream accounts that this account supplies (final grants with a non-empty
        // DownCusCode_). In each of those accounts, part_sup rows that point to the retired code
        // are repointed to the kept code, one update per account.
        ds.add("select CusCode_ from %s", "SCMNetAccredit");
        ds.add("where SupCode_='%s' and Final_=1 and DownCusCode_<>''", getCorpNo());
        ds.openReadonly();

        BatchScript bs = new BatchScript(this);
        while (ds.fetch()) {
            String corpNo = ds.getString("CusCode_");
            bs.clean();
            bs.add("update %s set SupPart_='%s' where CorpNo_='%s' and SupCorpNo_='%s' and SupPart_='%s'", "part_sup",
                    Utils.safeString(enableCode), Utils.safeString(corpNo), getCorpNo(), Utils.safeString(disableCode));
            bs.exec();
        }
    }

    // 同一订单在两个料号下都有备料记录时，将停用料号的未完成记录关闭并累加到保留料号上；否则直接将料号改为保留料号
    private void modifyMakelist(String enableCode, String disableCode) {
        // Loads every MakeListB row of either code and collects the order numbers of each code, so
        // orders present under both codes can be found.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "MakeListB");
        ds.add("where CorpNo_='%s' and PartCode_ in ('%s','%s')", getCorpNo(), Utils.safeString(enableCode),
                Utils.safeString(disableCode));
        DataSet dataSet = ds.openReadonly();

        // 根据生效料号和失效料号的订单号切分成两个集合，判断是否有交集
        List<DataRow> records = dataSet.records();
        List<String> enableOrders = records.stream().filter(item -> enableCode.equals(item.getString("PartCode_"))).map(item -> item.getString("OrdNo_"))
                .collect(Collectors.toList());
        List<String> disableOrders = records.stream().filter(item -> disableCode.equals(item.getString("PartCode_"))).map(item -> item.getString("OrdNo_"))
                .collect(Collectors.toList());
        
        // Each order of the retired part is handled in one of two ways: it is folded into the kept
        // part's row for the same order, or the row is simply renamed to the kept code.
        for (String order : disableOrders) {
            if(enableOrders.contains(order)) {
                //如果order同时存在于两个料号下，则关闭失效料号的记录，并将数量累加到生效料号上
                MysqlQuery cdsTmp1 = new MysqlQuery(this);
                cdsTmp1.add("select * from %s", "MakeListB");
                cdsTmp1.add("where CorpNo_='%s' and OrdNo_='%s' and PartCode_='%s' and Finish_=0", getCorpNo(),
                        Utils.safeString(order), Utils.safeString(disableCode));
                cdsTmp1.open();
                // Only an unfinished (Finish_=0) row of the retired part is folded. A finished row
                // for an order shared by both codes keeps the retired code.
                if(!cdsTmp1.eof()) {
                    //取出需求量和领用量
                    double needNum = cdsTmp1.getDouble("NeedNum_");
                    double takeNum = cdsTmp1.getDouble("TakeNum_");
                    //将cdsTmp1的记录的状态改为关闭
                    cdsTmp1.edit();
                    // Finish_ 2 closes the retired row, so its quantities count only once, on the
                    // kept row.
                    cdsTmp1.setValue("Finish_", 2);
                    cdsTmp1.post();
                    
                    //获取同单号保留料号的记录，对数量进行累加处理
                    MysqlQuery cdsTmp2 = new MysqlQuery(this);
                    cdsTmp2.add("select * from %s", "MakeListB");
                    cdsTmp2.add("where CorpNo_='%s' and OrdNo_='%s' and PartCode_='%s'", getCorpNo(),
                            Utils.safeString(order), Utils.safeString(enableCode));
                    cdsTmp2.open();
                    cdsTmp2.edit();
                    //数量累加
                    double newNeedNum = cdsTmp2.getDouble("NeedNum_") + needNum;
                    double newTakeNum = cdsTmp2.getDouble("TakeNum_") + takeNum;
                    int finish = newNeedNum > newTakeNum ? 0:1;
                    cdsTmp2.setValue("NeedNum_", newNeedNum);
                    cdsTmp2.setValue("TakeNum_", newTakeNum);
                    cdsTmp2.setValue("Finish_", finish);
                    cdsTmp2.post();
                }
            } else {
                //如果order只在失效料号下出现，则直接将失效料号改为生效料号
                MysqlQuery cdsTmp = new MysqlQuery(this);
                cdsTmp.add("select * from %s", "MakeListB");
                cdsTmp.add("where CorpNo_='%s' and OrdNo_='%s' and PartCode_='%s'", getCorpNo(),
                        Utils.safeString(order), Utils.safeString(disableCode));
                cdsTmp.open();
                // edit() applies to the current row after open, which is the first row matching
                // this order and the retired code.
                cdsTmp.edit();
                cdsTmp.setValue("PartCode_", enableCode);
                cdsTmp.post();
            }
        }

    }

    // 从上游供应商导入商品资料
    @Override
    public DataSet AppendFromSup(IHandle handle, DataSet dataIn) {
        // Imports the listed supplier codes into the account. The import is refused when ERP sync
        // is on, unless the head has a SyncERPToVine key (its value does not matter). The first
        // failed row is returned before the commit, so rows imported earlier in the same call are
        // not committed either.
        try (Transaction tx = new Transaction(handle)) {
            // 启动 ERP 同步时，此功能无法使用！
            boolean syncErp = EnableSyncERP.isOn(handle);
            if (dataIn.head().exists("SyncERPToVine")) {
                syncErp = false;
            }
            if (syncErp) {
                return new DataSet().setMessage("您已启动与ERP软件同步，不能再执行此操作！");
            }
            String supCode = dataIn.head().getString("SupCode_");
            if ("".equals(supCode))
                return new DataSet().setMessage(Lang.as("供应商代码不允许为空！"));
            String supCorpNo = MySupCorpInfo.getSupCorpNo(handle, handle.getCorpNo(), supCode);
            // (重要说明)取上游厂商的销售取价层次
            Variant upLevel = new Variant();
            // getCusOutUPLevel returns false when the supplier has no price-level record for this
            // account. A failed remote call throws instead.
            if (!getCusOutUPLevel(handle, supCorpNo, upLevel)) {
                return new DataSet().setMessage(String.format(Lang.as("上游供应商 %s 没有找到，或没有登记您的企业资料！"), supCode));
            }
            dataIn.first();
            while (dataIn.fetch()) {
                // Each row is passed to importSupPart as its own small input, with the supplier
                // account, the part code and the price level in the head.
                DataSet dataIn2 = new DataSet();
                dataIn2.head().setValue("supCorpNo", supCorpNo);
                dataIn2.head().setValue("supPartCode", dataIn.getString("Code_"));
                dataIn2.head().setValue("upLevel", upLevel.getInt());
                DataSet importSupPart = importSupPart(handle, dataIn2);
                if (importSupPart.isFail())
                    return importSupPart;
            }
            tx.commit();
            return new DataSet().setOk();
        } catch (DataException e) {
            return new DataSet().setMessage(e.getMessage());
        }
    }

    private boolean getCusOutUPLevel(IHandle handle, String supCorpNo, Variant upLevel) throws DataValidateException {
        // Asks the supplier's account, reached through ErpServer.target, for the sales price level
        // it applies to this account as a customer. The level is returned through the Variant
        // parameter.
        ApiCusInfo apiCusInfo = ErpServer.target(ApiCusInfo.class, supCorpNo);
        DataSet ds = apiCusInfo.getOutUpLevelByCorpNo(handle, DataRow.of("CusCorpNo_", handle.getCorpNo()));
        if (ds.isFail()) {
            throw new DataValidateException(ds.message());
        }
        if (!ds.eof()) {
            upLevel.setValue(ds.getInt("OutUPLevel_"));
            return true;
        }
        return false;
    }

    @DataValidates({ @DataValidate("supCorpNo"), @DataValidate("supPartCode"), @DataValidate("upLevel") })
    public DataSet importSupPart(IHandle handle, DataSet dataIn) throws DataException {
        DataSet dataOut = new DataSet();
        // The lock key is the account number plus a fixed suffix, so imports within one account
        // run one at a time while other accounts proceed. The finally block releases the lock on
        // every return and exception.
        Locker locker = new Locker(TAppPartInfo.class.getSimpleName(), handle.getCorpNo() + "importSupPart");
        try {
            if (!locker.requestLock("增加商品对照", 3000))
                throw new DataValidateException(locker.message());

            String supCorpNo = dataIn.head().getString("supCorpNo");
            String supPartCode = dataIn.head().getString("supPartCode");
            int upLevel = dataIn.head().getInt("upLevel");
            String cusCode = TAppCusShareBrand.GetMyCusCode(handle, supCorpNo);

            // 检查当前单位是否已经有此商品的料号对照关系
            MysqlQuery cdsCusPart = new MysqlQuery(handle);
            cdsCusPart.add("select * from %s", "part_sup");
            cdsCusPart.add("where CorpNo_='%s' and SupCorpNo_='%s' and SupPart_='%s'", handle.getCorpNo(), Utils.safeString(supCorpNo), Utils.safeString(supPartCode));
            cdsCusPart.open();
            // An existing mapping to this supplier part ends the import with success but no output
            // row.
            if (!cdsCusPart.eof()) {
                // 不做任何更新，直接跳过不处理
                return dataOut.setOk();
            }

            // 查询上游料件资料表中是否存在这个料件
            ApiPartInfo apiPartInfo = ErpServer.target(ApiPartInfo.class, supCorpNo);
            // Reads the part from the supplier's account through its own openSinglePart. A failed
            // call is returned to the caller as it is.
            DataSet priorPart = apiPartInfo.openSinglePart(handle, DataRow.of("PartCode_", supPartCode));
            if (priorPart.isFail()) {
                return priorPart;
            }
            if (priorPart.eof())
                return new DataSet().setMessage(String.format(Lang.as("上游供应商 %s 没有找到商品代码为 %s 的资料！"), supCorpNo, supPartCode));
            if (priorPart.getInt("Used_") == 2)
                return new DataSet().setMessage(String.format(Lang.as("上游供应商 %s 商品 %s(%s) 的资料已停用！"), supCorpNo,
                        priorPart.getString("Desc_") + "," + priorPart.getString("Spec_"), supPartCode));

            // 跳过分类为1的商品
            if (priorPart.getInt("Classify_") == 1) {
                return dataOut.setOk();
            }

            // 如果找到（且料号没有停用），再根据这个料号所属的公司+品牌+品名+规格 到自己的基本档再查找是否有相同的料号
            MysqlQuery cdsPart1 = new MysqlQuery(handle);
            cdsPart1.add("select pi.Code_ from %s pi", "PartInfo");
            cdsPart1.add("where pi.CorpNo_='%s' and pi.Brand_='%s'", handle.getCorpNo(), Utils.safeString(priorPart.getString("Brand_")));
            cdsPart1.add("and pi.Desc_='%s' and pi.Spec_='%s' ", Utils.safeString(priorPart.getString("Desc_")), Utils.safeString(priorPart.getString("Spec_")));
            cdsPart1.add("and pi.Used_<2");
            cdsPart1.open();
            // 如果有相同的料号则增加料号对照
            if (!cdsPart1.eof()) {
                appendPartCus_Sup(handle, supCorpNo, cusCode, supPartCode, cdsPart1.getString("Code_"));
                dataOut.append();
                dataOut.setValue("SupPart_", supPartCode);
                dataOut.setValue("PartCode_", cdsPart1.getString("Code_"));
                return dataOut.setOk();
            }

            // 默认沿用上游料号，除非企业不允许自定义料号
            String partCode = supPartCode;
            boolean vAllowDiyPartCode = AllowDiyPartCode.isOn(handle);
            if (!vAllowDiyPartCode)
                partCode = PdmTools.createPartCode(handle);

            // 加入此料品牌至:品牌档
            TAppBrandInfo app = Application.getBean(handle, TAppBrandInfo.class);
            DataRow headIn = app.dataIn().head();
            headIn.setValue("Brand_", priorPart.getString("Brand_"));
            headIn.setValue("Remark_", Lang.as("(导上游商品时自动建立)"));
            headIn.setValue("Disable_", false);
            headIn.setValue("ShareMode_", 1);
            headIn.setValue("IgnoreError", true);
            // The brand is registered with IgnoreError set. A false result from Append still ends
            // the import with a failure.
            if (!app.Append()) {
                return new DataSet().setMessage(String.format(Lang.as("无法增加 %s 到品牌记录档！"), priorPart.getString("Brand_")));
            }

            // 加入此料号到:料件基本档
            double inUP = 0;
            double outUP = 0;
            double outUP2 = 0;
            double listUP = 0;
            // 根据取价应用层次把对方分层的价目表灌入我方的商品基本资料
            switch (upLevel) {
            case 0:
                inUP = priorPart.getDouble("OutUP_");
                outUP2 = priorPart.getDouble("OutUP2_");
                listUP = priorPart.getDouble("ListUP_");
                break;
            case 1:
                inUP = priorPart.getDouble("OutUP2_");
                listUP = priorPart.getDouble("ListUP_");
                break;
            case 2:
                inUP = priorPart.getDouble("ListUP_");
                break;
            case 3:
                inUP = priorPart.getDouble("InUP_");
                outUP = priorPart.getDouble("OutUP_");
                outUP2 = priorPart.getDouble("OutUP2_");
                listUP = priorPart.getDouble("ListUP_");
                break;
            default:
                // An unknown level ends the import before any part row is written, although the
                // brand may already have been added.
                return new DataSet().setMessage(String.format(Lang.as("非法的销售取价类别: %s"), upLevel));
            }

            MysqlQuery cdsPart2 = new MysqlQuery(handle);
            cdsPart2.add("select * from %s", "PartInfo");
            cdsPart2.add("where CorpNo_='%s' and Code_='%s'", handle.getCorpNo(), Utils.safeString(partCode));
            cdsPart2.open();
            // A row is inserted only when the code is absent. An existing row with the same code
            // is reused, and the stock branch below may re-enable it.
            if (cdsPart2.eof()) {
                cdsPart2.append();
                cdsPart2.setValue("CorpNo_", handle.getCorpNo());
                cdsPart2.setValue("Code_", partCode);
                // 新增时复制上游的品牌、品名、规格等资料
                cdsPart2.copyRecord(priorPart.current(),
                        new String[] { "Brand_", "Class1_", "Class2_", "Class3_", "Desc_",
                                "Spec_", "Unit_", "Barcode_", "OldBarcode_", "PushMonth_",
                                "BoxUnit_", "BoxNum_", "PYCode_", "IDCode_", "BoxCode_", "OldCode_" });
                cdsPart2.setValue("Remark_", Lang.as("(自动增加)"));
                // Each non-empty barcode column registers its prefix, with type 0 for Barcode_, 1
                // for IDCode_ and 2 for BoxCode_.
                if (!"".equals(cdsPart2.getString("Barcode_")))
                    TAppProductBarcode.AppendBarcodePrefix(cdsPart2.getString("Barcode_"), 0);
                if (!"".equals(cdsPart2.getString("IDCode_")))
                    TAppProductBarcode.AppendBarcodePrefix(cdsPart2.getString("IDCode_"), 1);
                if (!"".equals(cdsPart2.getString("BoxCode_")))
                    TAppProductBarcode.AppendBarcodePrefix(cdsPart2.getString("BoxCode_"), 2);
                cdsPart2.setValue("InUP_", inUP);
                cdsPart2.setValue("CostUP_", inUP);
                cdsPart2.setValue("OutUP_", outUP);
                cdsPart2.setValue("OutUP2_", outUP2);
                cdsPart2.setValue("ListUP_", listUP);
                cdsPart2.setValue("VipUP_", listUP);
                // 自动为虚拟商品分配资料
                TVirtualProduct VP = new TVirtualProduct();
                // A virtual code overrides the four prices and the price control with
                // TVirtualProduct's values. Other codes get UPControl_ 0 just below.
                if (VP.IsVirtual(partCode)) {
                    cdsPart2.setValue("UPControl_", VP.UPControl);
                    cdsPart2.setValue("InUP_", VP.UnitPrice);
                    cdsPart2.setValue("OutUP_", VP.UnitPrice);
                    cdsPart2.setValue("OutUP2_", VP.UnitPrice);
                    cdsPart2.setValue("ListUP_", VP.UnitPrice);
                }
                cdsPart2.setValue("CWCode_", DefaultCWCode.getString(handle));
                if (!VP.IsVirtual(partCode))
                    cdsPart2.setValue("UPControl_", 0);
                cdsPart2.setValue("ObjType_", "1003");
                cdsPart2.setValue("Status_", 1);
                cdsPart2.setValue("UpdateUser_", handle.getUserCode());
                cdsPart2.setValue("UpdateDate_", new Datetime());
                cdsPart2.setValue("AppDate_", new Datetime());
                cdsPart2.setValue("AppUser_", handle.getUserCode());
                cdsPart2.setValue("UpdateKey_", Utils.newGuid());
                cdsPart2.setValue("PartViewTop_", 0);
                cdsPart2.setValue("BoxSales_", false);
                cdsPart2.setValue("BoxPurchase_", false);
                cdsPart2.post();
                // The mall push and the search-class update run only for a newly inserted part.
                PushMallB2C.updatePartInfo(handle.getSession(), cdsPart2.current());
                // 更新品名搜索库
                TAppPartStock.updateMongoPartClass(handle, cdsPart2.getString("Brand_"), cdsPart2.getString("Class1_"),
                        cdsPart2.getString("Class2_"), cdsPart2.getString("Class3_"));
            }

            // 把关联关系增加到： 供应商及商品对照档
            appendPartCus_Sup(handle, supCorpNo, cusCode, supPartCode, cdsPart2.getString("Code_"));

            // 加入此料号到：库存基本档
            MysqlQuery cdsStock = new MysqlQuery(handle);
            cdsStock.add("select * from %s", "PartStock");
            cdsStock.add("where CorpNo_='%s' and Code_='%s'", handle.getCorpNo(), Utils.safeString(partCode));
            cdsStock.open();
            // A missing stock row is created with zero stock. If the stock row already exists and
            // the part is disabled (Used_ 2), the part is enabled again with Used_ 1.
            if (cdsStock.eof()) { // 如果库存档中没有这个料号
                cdsStock.append();
                cdsStock.setValue("CorpNo_", handle.getCorpNo());
                cdsStock.setValue("Code_", partCode);
                cdsStock.setValue("InitStock_", 0);
                cdsStock.setValue("Stock_", 0);
                cdsStock.setValue("WarnNum_", 0);
                cdsStock.setValue("UPControl_", 0);
                cdsStock.setValue("AppUser_", handle.getUserCode());
                cdsStock.setValue("AppDate_", new Datetime());
                cdsStock.setValue("UpdateUser_", handle.getUserCode());
                cdsStock.setValue("UpdateDate_", new Datetime());
                cdsStock.setValue("UpdateKey_", Utils.newGuid());
                cdsStock.post();
                PushMallB2C.appendStockTotal(handle.getSession(), cdsStock.current());
            } else {
                // 若有重复则把原来已停用料件重新启用
                if (cdsPart2.getInt("Used_") == 2) {
                    cdsPart2.edit();
                    cdsPart2.setValue("Used_", 1);
                    cdsPart2.post();
                    PushMallB2C.updatePartInfo(handle.getSession(), cdsPart2.current());
                }
            }
            // Returns one row pairing the supplier code with the local code.
            dataOut.append();
            dataOut.setValue("SupPart_", supPartCode);
            dataOut.setValue("PartCode_", partCode);
            return dataOut.setOk();
        } finally {
            locker.close();
        }
    }

    private void appendPartCus_Sup(IHandle handle, String supCorpNo, String cusCode, String supPart, String cusPartCode) throws DataQueryException {
        DataRow headIn = new DataRow();
        headIn.setValue("CusCode_", cusCode);
        headIn.setValue("CusCorpNo_", handle.getCorpNo());
        headIn.setValue("PartCode_", supPart); // 对方料号
        headIn.setValue("CusPartCode_", cusPartCode); // 我方料号
        // Registers the mapping in the supplier's account first, through a remote call addressed
        // by a RemoteToken built for that account. A failure there throws before any local row is
        // written.
        ServiceSign svr = PdmServices.ApiCusPart.appendPart_CusBySync.callRemote(new RemoteToken(handle, supCorpNo), headIn);
        if (svr.isFail())
            throw new DataQueryException(svr.message());
        // The local code returned by the supplier replaces the one passed in, so both sides store
        // the same pair.
        cusPartCode = svr.dataOut().head().getString("CusPart_"); // 以上游返回的我方料号为准

        String supCode = getSupCode(handle, supCorpNo);
        MysqlQuery dsSup = new MysqlQuery(handle);
        dsSup.add("select * from %s", "part_sup");
        dsSup.add("where CorpNo_='%s' and SupCode_='%s' and SupCorpNo_='%s'", handle.getCorpNo(), Utils.safeString(supCode), Utils.safeString(supCorpNo));
        dsSup.add("and PartCode_='%s' and SupPart_='%s'", Utils.safeString(cusPartCode), Utils.safeString(supPart));// 这里使用的是返回后的料号
        dsSup.open();
        // The local part_sup row is inserted only if the same supplier, supplier part and local
        // part are not already linked.
        if (dsSup.eof()) {
            dsSup.append();
            dsSup.setValue("CorpNo_", handle.getCorpNo());
            dsSup.setValue("SupCode_", supCode);
            dsSup.setValue("SupCorpNo_", supCorpNo);
            dsSup.setValue("PartCode_", cusPartCode);
            dsSup.setValue("SupPart_", supPart);
            dsSup.setValue("UpdateUser_", handle.getUserCode());
            dsSup.setValue("UpdateDate_", new Datetime());
            dsSup.setValue("AppUser_", handle.getUserCode());
            dsSup.setValue("AppDate_", new Datetime());
            dsSup.post();
        }

    }

    private String getSupCode(IHandle handle, String supVineCorp) throws DataQueryException {
        // Finds the supplier record linked to the given upstream account and returns its Code_
        // from the first match. A missing record throws.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "supinfo");
        ds.add("where CorpNo_='%s' and VineCorp_='%s'", handle.getCorpNo(), supVineCorp);
        ds.open();
        if (ds.eof()) {
            throw new DataQueryException(Lang.as("没有找到指定的供应商代码！"));
        }
        return ds.getString("Code_");
    }

    @Description("根据商品编号list查多个商品")
    public DataSet searchByCodes(IHandle handle, DataSet dataIn) {
        // Reads the lower-case key code_ from each input row. The set drops repeated codes before
        // the single IN query.
        Set<String> partCodes = dataIn.records().stream().map(row -> row.getString("code_")).collect(Collectors.toSet());
        return EntityMany.open(handle, PartinfoEntity.class, where -> where.in("Code_", partCodes)).dataSet().setOk();
    }

    @Description("根据旧条码或者商品编号list查多个商品")
    public DataSet searchByOldBarCodeOrCodes(IHandle handle, DataSet dataIn) {
        // The same set of values is matched against both Code_ and OldBarcode_, so a part matches
        // if either column equals an input value.
        Set<String> partCodes = dataIn.records().stream().map(row -> row.getString("PartCode_")).collect(Collectors.toSet());
        return EntityMany.open(handle, PartinfoEntity.class, where -> 
                where.AND().in("Code_", partCodes).or().in("OldBarcode_", partCodes)
        ).dataSet().setOk();
    }

    @DataValidates({ @DataValidate(value = "Code_", message = "商品编码不允许为空！"),
            @DataValidate(value = "DefaultCW_", message = "默认储位不允许为空！") })
    public DataSet updateDefaultCW(IHandle handle, DataRow headIn) throws DataQueryException {
        String code = headIn.getString("Code_");
        String defaultCW = headIn.getString("DefaultCW_");
        // Sets the default bin of an existing part and returns the entity's data set with the
        // updated row. A missing part throws DataQueryException.
        EntityOne<PartinfoEntity> cdsStock = EntityOne.open(handle, PartinfoEntity.class, code).isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("商品编号 %s 不存在"), code)));
        cdsStock.update(item -> item.setDefaultCW_(defaultCW));
        return cdsStock.dataSet().setOk();
    }

    @DataValidates({
            @DataValidate(value = "Brand_", message = "商品品牌不允许为空"),
            @DataValidate(value = "CusCorpNo_", message = "下游帐套不允许为空") })
    public DataSet getUnDownloadParts(IHandle handle, DataRow headIn) {
        // Runs in the supplier's account and lists brand parts a downstream account could
        // download: not disabled (Used_<2) and with non-negative price control, which leaves out
        // the virtual items seeded by appendDefault.
        String brand = Utils.safeString(headIn.getString("Brand_"));
        String cusCorpNo = Utils.safeString(headIn.getString("CusCorpNo_"));
        String supCorpNo = handle.getCorpNo();

        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.setMaximum(-1);
        cdsTmp.add("select pi.Code_ from %s pi ", "PartInfo");
        cdsTmp.add("where pi.CorpNo_='%s' and pi.Brand_='%s' and pi.Used_<2 and pi.UPControl_>=0", supCorpNo, brand);
        // 如果前端有传入分类，就只下载指定分类的；否则排除分类为1的商品
        if (headIn.hasValue("Classify_"))
            cdsTmp.add("and pi.Classify_=%s", headIn.getInt("Classify_"));
        else
            cdsTmp.add("and pi.Classify_<>1");
        // The presence of NotExists also excludes parts that already have a part_cus mapping for
        // that downstream account.
        if (headIn.hasValue("NotExists")) {
            cdsTmp.add("and not exists(select PartCode_ from %s ", "part_cus");
            cdsTmp.add("where CorpNo_='%s' and CusCorpNo_='%s' and PartCode_=pi.Code_ )", supCorpNo, cusCorpNo);
        }
        return cdsTmp.open().setOk().disableStorage();
    }

    @Override
    @DataValidate("PartCode_")
    public DataSet openSinglePart(IHandle handle, DataRow headIn) {
        // Returns one part with the columns an importing account needs. BoxUnit_ and BoxNum_ are
        // also returned as Unit1_ and Rate1_. A missing code gives an empty set that still reports
        // success, which importSupPart checks with eof().
        String partCode = Utils.safeString(headIn.getString("PartCode_"));
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select Brand_,Class1_,Class2_,Class3_,Desc_,Spec_,Code_,Used_,EnDesc_,");
        ds.add("BoxUnit_ as Unit1_,BoxNum_ as Rate1_,Classify_,Option_,Marque_,PartType_,Unit_,");
        ds.add("Barcode_,OldBarcode_,PushMonth_,BoxUnit_,BoxNum_,PYCode_,Remark_,CWCode_,");
        ds.add("InUP_,OutUP_,OutUP2_,ListUP_,VipUP_,IDCode_,BoxCode_,OldCode_,EnSpec_,");
        ds.add("ModelCode_,Weight_,Volume_,DefaultCW_,PurFrontDay_,PartSource_,UseLotNumber_,");
        ds.add("PartSource_,WarrantyDay_,OnlineSale_,ForbidPur_,DeptCode_,SupCode_,DeliveryCycle_,");
        ds.add("OverScale_,GoodsValue_,SalesStatus_,MakeCycle_,QCCycle_,");
        ds.add("BoxSales_,BoxPurchase_,LowerShelf_,ForbidPur_,Exchange_,ShareRate_,PartViewTop_");
        ds.add("from %s", "PartInfo");
        ds.add("where CorpNo_='%s' and Code_='%s'", handle.getCorpNo(), partCode);
        ds.open();
        if (!ds.eof()) {
            // Department and supplier names are added only when the code is set. Each is looked up
            // through a batch cache of that table.
            if (!Utils.isEmpty(ds.getString("DeptCode_"))) {
                BatchCache<DeptEntity> deptList = EntityQuery.findBatch(handle, DeptEntity.class);
                ds.setValue("DeptName", deptList.getOrDefault(DeptEntity::getName_, ds.getString("DeptCode_")));
            }
            if (!Utils.isEmpty(ds.getString("SupCode_"))) {
                BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(handle, SupInfoEntity.class);
                ds.setValue("SupName", supList.getOrDefault(SupInfoEntity::getShortName_, ds.getString("SupCode_")));
            }
        }
        return ds.setOk().disableStorage();
    }

    /**
     * 查出指定品牌、指定下游帐套下的商品对照，返回下游帐套商品和默认储位
     */
    @DataValidates({ @DataValidate(value = "Brand_"),
            @DataValidate(value = "CusCorpNo_") })
    public DataSet getCusPartAndDefaultCW(IHandle handle, DataRow headIn) {
        // Lists downstream part codes mapped from this account's parts of one brand, together with
        // the default bin of each part. The brand test sits in the inner join's condition, so
        // unmatched mapping rows are dropped.
        String supCorpNo = handle.getCorpNo();
        String brand = Utils.safeString(headIn.getString("Brand_"));
        String cusCorpNo = Utils.safeString(headIn.getString("CusCorpNo_"));
        MysqlQuery cdsLink = new MysqlQuery(handle);
        cdsLink.add("select pu.CusPart_,pi.DefaultCW_ from %s pu", "part_cus");
        cdsLink.add("inner join %s pi on pu.CorpNo_=pi.CorpNo_ and pu.PartCode_=pi.Code_", "PartInfo");
        cdsLink.add("and pi.CorpNo_='%s' and pi.Brand_='%s'", supCorpNo, brand);
        cdsLink.add("where pu.CorpNo_='%s' and pu.CusCorpNo_='%s'", supCorpNo, cusCorpNo);
        return cdsLink.open().setOk().disableStorage();
    }

    @Override
    //获取下游公司关联商品对照
    @DataValidates({ @DataValidate(value = "CusCorpNo_"), @DataValidate(value = "CusPart_") })
    public DataSet getSupPart(IHandle handle, DataRow headIn) {
        // A reverse lookup: given a downstream account's part code, it returns the local parts
        // mapped to it. distinct removes repeated pairs.
        String corpNo = handle.getCorpNo();
        String cusCorpNo = Utils.safeString(headIn
                .getString("CusCorpNo_"));// 下游corpNo 参数传入
        String partCode = Utils.safeString(headIn.getString("CusPart_"));

        BuildQuery f = new BuildQuery(handle);
        f.byField("cp.CorpNo_", corpNo);
        f.byField("cp.CusCorpNo_", cusCorpNo);
        f.byField("cp.CusPart_", partCode);
        f.add("select distinct cp.PartCode_,pi.Desc_,pi.Spec_,pi.Unit_,pi.FileNum_,");
        f.add("pi.Class1_,pi.Class2_,pi.Class3_,pi.Brand_,cp.UpdateUser_,cp.UpdateDate_,cp.AppUser_,cp.AppDate_ ");
        f.add("from %s cp ", "part_cus");
        f.add("inner join %s pi on pi.CorpNo_=cp.CorpNo_ and pi.Code_=cp.PartCode_ ", "PartInfo");
        return f.open().setOk().disableStorage();
    }

    @Override
    @DataValidates({ @DataValidate(value = "SupCorpNo_"),
            @DataValidate(value = "Brand_") })
    // 获取未下载的商品数
    public DataSet getUnDownloadCusCount(IHandle handle, DataRow headIn) {
        // Counts active, non-negative price-control, non-class-1 parts of the brand that have no
        // part_sup row for the given upstream account.
        String corpNo = handle.getCorpNo();
        String supCorpNo = Utils.safeString(headIn.getString("SupCorpNo_"));
        String brand = Utils.safeString(headIn.getString("Brand_"));
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select count(*) as Num_ from %s pi ", "PartInfo");
        cdsTmp.add("where pi.CorpNo_='%s' and pi.Brand_='%s' and pi.Used_<2 and pi.UPControl_>=0 and pi.Classify_<>1",
                corpNo, brand);
        cdsTmp.add("and not exists(select * from %s where CorpNo_='%s' and SupCorpNo_='%s' and PartCode_=pi.Code_)",
                "part_sup", corpNo, supCorpNo);
        cdsTmp.open();
        DataSet dataOut = new DataSet();
        // count(*) without group by returns one row. The eof check falls back to 0 in any case.
        dataOut.head().setValue("Num_", cdsTmp.eof() ? 0 : cdsTmp.getInt("Num_"));
        return dataOut.setOk();
    }

    @Override
    @DataValidates({ @DataValidate(value = "SupCorpNo_"),
            @DataValidate(value = "Brand_"), })
    // 获取已下载的商品数
    public DataSet getDownloadCusCount(IHandle handle, DataRow headIn) {
        // Counts parts of the brand linked to the given upstream account in part_sup, excluding
        // disabled and class-1 parts.
        String corpNo = handle.getCorpNo();
        String supCorpNo = Utils.safeString(headIn.getString("SupCorpNo_"));
        String brand = Utils.safeString(headIn.getString("Brand_"));

        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select count(*) as Num_ from %s pc ", "part_sup");
        cdsTmp.add("inner join %s pi on pc.CorpNo_=pi.CorpNo_ and pc.PartCode_=pi.Code_ ", "PartInfo");
        cdsTmp.add("where pc.CorpNo_='%s' and pc.SupCorpNo_='%s' and pi.Brand_='%s' and pi.Used_<2 and pi.Classify_<>1",
                corpNo, supCorpNo, brand);
        cdsTmp.open();
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("Num_", cdsTmp.eof() ? 0 : cdsTmp.getInt("Num_"));
        return dataOut.setOk();
    }

    @DataValidates({
            @DataValidate(value = "CusCorpNo_"),
            @DataValidate(value = "Brand_"),
            })
    public DataSet getSupImageParts(IHandle handle, DataRow headIn) {
        // Lists part_cus rows for a downstream account whose local part is of the brand and has
        // images (FileNum_<>0). CusParts can narrow the list to given downstream codes.
        String cusCorpNo = Utils.safeString(headIn
                .getString("CusCorpNo_"));
        String brand = Utils.safeString(headIn.getString("Brand_"));

        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select * from %s ps", "part_cus");
        SqlWhere where = cdsTmp.addWhere();
        where.eq("ps.CorpNo_", handle.getCorpNo()).eq("ps.CusCorpNo_", cusCorpNo);
        if (headIn.hasValue("CusParts")) {
            where.in("ps.CusPart_", Arrays.asList(headIn.getString("CusParts").split(",")));
        }
        where.build();
        // The exists clause starts with "and". It relies on build() having written a where clause,
        // which the two eq conditions above always produce.
        cdsTmp.add("and exists(select * from %s where CorpNo_=ps.CorpNo_ and Code_=ps.PartCode_",
        		"PartInfo");
        cdsTmp.add("and Brand_='%s' and FileNum_<>0)", brand);
        return cdsTmp.open().setOk().disableStorage();
    }

    /**
     * Records one new image for a part: it checks the code and the part, adds one to FileNum_,
     * then queues an accessory notice.
     */
    public DataSet fileChangeWriteBack(IHandle handle, String partCode) {

        // 检查料号是否为空
        if (Utils.isEmpty(partCode))
            return new DataSet().setMessage(Lang.as("商品编号不允许为空！"));

        // 检查料号是否存在
        EntityOne<PartinfoEntity> entity = EntityOne.open(handle, PartinfoEntity.class, partCode);
        if (entity.isEmpty())
            return new DataSet().setMessage(String.format(Lang.as("商品 %s 不存在！"), partCode));

        // 更新图档数
        DataSet svr = UpdateFileNum(handle, DataRow.of("Code_", partCode, "Value_", 1));
        if (svr.isFail())
            return new DataSet().setMessage(svr.message());

        // 发送商品新增图档的MQ
        PartAccessoryChangeSendMsgData data = new PartAccessoryChangeSendMsgData();
        data.setPartCode(partCode);
        data.setOperateType(PartAccessoryChangeSendMsgData.OperateType.新增);
        SpringBean.get(QueuePartAccessoryNotice.class).appendToLocal(handle, data);
        return new DataSet().setOk();
    }
}
