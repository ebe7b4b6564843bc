/*
 * Serves the buyer side of online purchase orders (DE documents) as service methods that read
 * request values from dataIn's head and write results into dataOut. Query methods build filtered
 * SQL over TranDEH (head) and TranDEB (body) through BuildQuery. State-changing methods take a
 * prototype TranDEStore bound to the current session, open the order by TBNo_, and work on its
 * head (query 0) and body (query 1). They finish with store.save(). Status changes follow one
 * pattern: validate, adjust coupons, write Status_/Final_, append a system history entry, then
 * append a message to the order's MongoDB log document; confirmation also notifies the supplier's
 * salesperson through a message queue. Private helpers look up coupon handler classes, product
 * classification, expected arrival dates and the salesperson to notify.
 */
package com.sytenix.pur.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.ui.core.UrlRecord;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.HistoryType;
import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.other.Original;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.OEDefaultBusiness;
import site.diteng.common.admin.utils.UserTool;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.my.queue.data.MessageQueue;
import site.diteng.common.ord.forms.coupon.ICoupon;
import site.diteng.common.ord.other.CustomCredential;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.sign.CsmServices;
import site.diteng.csp.api.ApiLinkCard;
import site.diteng.csp.api.CspServer;

/**
 * Prototype scope makes the Spring container create a new instance for every lookup instead of
 * sharing one.
 */
@Component
@Scope("prototype")
public class TAppTranDE extends CustomService {
    private static Logger log = LoggerFactory.getLogger(TAppTranDE.class);
    /**
     * Page size for searchPhone. It is used both as the row limit and as the offset multiplier, so
     * page N starts at row N*20.
     */
    private static final int MAX_LIMIT = 20;

    /**
     * Injected caches: ourInfoList supplies the corporation's short name and userList turns user
     * codes into display names.
     */
    @Autowired
    private OurInfoList ourInfoList;
    @Autowired
    private UserList userList;

    /**
     * Lists order heads of the session corporation for one supplier account (CusCorpNo_). A filter
     * is added only when its field is present in the request head, so an empty head returns every
     * order for that pair.
     */
    public boolean search() throws DataException {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        String cusCorpNo = headIn.getString("CusCorpNo_");
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("CusCorpNo_", cusCorpNo);
        if (headIn.hasValue("TBNo_")) {
            f.byField("TBNo_", headIn.getString("TBNo_"));
        }
        // 状态
        if (headIn.hasValue("Status_")) {
            // Status_ -2 means any order that is not voided. It becomes Status_>-1, which drops
            // voided orders (updateStatus3 sets -1) and keeps drafts (0) and confirmed orders (1).
            if (headIn.getInt("Status_") == -2) {
                f.byParam("Status_>-1");
            } else {
                f.byField("Status_", headIn.getInt("Status_"));
            }
        }
        if (headIn.hasValue("Process_")) {
            // 进度
            if (headIn.getInt("Process_") == -1) {
                // Process_ -1 selects every process value above -1 instead of one exact stage.
                f.byParam("Process_>-1");
            } else {
                f.byField("Process_", headIn.getInt("Process_"));
            }
        }
        if (headIn.hasValue("AppUser_")) {
            f.byField("AppUser_", headIn.getString("AppUser_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            f.byField("ManageNo_", headIn.getString("ManageNo_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            // Only TBDate_From is tested; TBDate_To is read as the upper bound alongside it.
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            // The row cap applies only when MaxRecord_ is sent; otherwise no maximum is set here.
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (headIn.hasValue("SearchText_")) {
            // SearchText_ is matched against all five listed columns through a single byLink
            // condition.
            f.byLink(
                    new String[]{"CusCode_", "AppUser_", "UpdateUser_", "ManageNo_", "Remark_"},
                    headIn.getString("SearchText_"));
        }
        f.add("select TBNo_,TBDate_,CusCode_,TOriAmount_,");
        f.add("ManageNo_,Remark_,Status_,Final_,Process_,");
        f.add("UpdateUser_,UpdateDate_,AppUser_,AppDate_ ");
        f.add("from %s", "TranDEH");
        f.openReadonly();
        this.dataOut().appendDataSet(f.dataSet());

        // Looked up once outside the loop, because the CorpNo_ filter above means every row
        // belongs to the same corporation.
        String corpName = ourInfoList.getShortName(getCorpNo());
        // Rewinds to the first row so that fetch visits each appended row and fills in the derived
        // name columns.
        this.dataOut().first();
        while (dataOut().fetch()) {
            // Each user code is resolved to a display name through the userList cache.
            dataOut().setValue("AppName_", userList.getName(dataOut().getString("AppUser_")));
            dataOut().setValue("UpdateName_", userList.getName(dataOut().getString("UpdateUser_")));
            dataOut().setValue("CorpName_", corpName);
        }
        return true;
    }

    /**
     * Paged mobile variant of search. It has the same date, status and process filters but no
     * number, user or text filters, and returns the newest TBDate_ first.
     */
    public boolean searchPhone() {
        var headIn = this.dataIn().head();
        var f = new BuildQuery(this);
        // PageNo is zero-based: page 0 returns rows 0 to 19, and page 2 starts at offset 40 (2 *
        // MAX_LIMIT).
        var page = headIn.getInt("PageNo");
        var cusCorpNo = headIn.getString("CusCorpNo_");
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("CusCorpNo_", cusCorpNo);

        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        // 状态
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") == -2) {
                f.byParam("Status_>-1");
            } else {
                f.byField("Status_", headIn.getInt("Status_"));
            }
        }
        // 进度
        if (headIn.hasValue("Process_")) {
            if (headIn.getInt("Process_") == -1) {
                f.byParam("Process_>-1");
            } else {
                f.byField("Process_", headIn.getInt("Process_"));
            }
        }
        // 进度, 取值为 2 时同时查询进度 2 与 3
        if (headIn.hasValue("Process")) {
            // Process (without the trailing underscore) is a separate filter from Process_; if
            // both are sent, each adds its own condition.
            if (headIn.getInt("Process") == -1) {
                f.byParam("Process_>-1");
            } else if (headIn.getInt("Process") == 2) {
                f.byParam("Process_ in(2,3)");
            } else {
                f.byField("Process_", headIn.getInt("Process"));
            }
        }
        f.add("select TBNo_,TBDate_,CusCode_,TOriAmount_,");
        f.add("ManageNo_,Remark_,Status_,Final_,Process_,");
        f.add("UpdateUser_,UpdateDate_,AppUser_,AppDate_ ");
        f.add("from %s", "TranDEH");
        f.setOrderText("order by TBDate_ desc");
        f.setMaximum(MAX_LIMIT);
        // The offset is derived from the page so that pages never overlap; it relies on the fixed
        // date ordering above for a stable sequence.
        f.setOffset(page * MAX_LIMIT);
        f.openReadonly();

        this.dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * Counts orders that are not voided and have a positive total at one process stage. Unlike the
     * other queries, the upstream CorpNo_ comes from the request rather than the session, and it
     * is required.
     */
    public boolean getCount() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("上游帐号不能为空！"), !headIn.hasValue("CorpNo_"));

        String corpNo = headIn.getString("CorpNo_");
        String cusCorpNo = headIn.getString("CusCorpNo_");
        int process = headIn.getInt("Process_");

        BuildQuery f = new BuildQuery(this);
        f.byParam("Status_>-1");
        f.byField("Process_", process);
        f.byField("CusCorpNo_", cusCorpNo);
        f.byField("CorpNo_", corpNo);
        f.byParam("TOriAmount_>0");
        f.add("select count(1) as sum from %s", "TranDEH");
        MysqlQuery ds = f.open();
        // count(1) always yields one row, so sum is set even when nothing matches (then 0); it is
        // returned as a string in the head.
        this.dataOut().head().setValue("sum", ds.getString("sum"));
        return true;
    }

    /**
     * Saving a new order is delegated to TranDESave, which is given the session-bound store and
     * this service.
     */
    public boolean append() throws DataException {
        TranDEStore store = SpringBean.get(TranDEStore.class);
        store.setSession(this.getSession());
        TranDESave obj = new TranDESave(store, this);
        return obj.append();
    }

    /**
     * After TranDESave.modify succeeds and the caller sets UpdateCoupon, the first coupon line
     * ({09}) is handed to its handler class, and the store is then saved again.
     */
    public boolean modify() throws Exception {
        TranDEStore store = SpringBean.get(TranDEStore.class);
        store.setSession(this.getSession());
        TranDESave obj = new TranDESave(store, this);
        boolean result = obj.modify();

        // 如果存在商券，交由对应的商券处理类处理
        boolean updateCoupon = this.dataIn().head().getBoolean("UpdateCoupon");
        String tbNo = this.dataIn().head().getString("TBNo_");
        if (result && updateCoupon) {
            // Reads the body held by the same store that TranDESave worked with.
            MysqlQuery dsB = store.getQuery(1);
            dsB.first();
            while (dsB.fetch()) {
                if (!"{09}".equals(dsB.getString("PartCode_"))) {
                    continue;
                }
                String couponCode = dsB.getString("CouponCode_");
                int couponIt = dsB.getInt("CouponIt_");

                Map<String, String> couponClass = this.getCouponClass(couponCode);
                if (couponClass != null && !couponClass.isEmpty()) {
                    // getCouponClass returns at most one entry, so at most one handler is called:
                    // the key is the bean name and the value is its Config_ text.
                    for (String key : couponClass.keySet()) {
                        ICoupon coupon = (ICoupon) Application.getBean(store, key);
                        coupon.process(couponCode, couponIt, dsB.getString("Remark_"), couponClass.get(key), tbNo);
                    }
                }
                // Only the first {09} line is processed; the loop stops after it whether or not a
                // handler was found.
                break;
            }
            // 保存更改
            store.save();
            return result;
        }
        return result;
    }

    /**
     * Returns null for an unknown coupon code; otherwise returns a one-entry map from the handler
     * bean name (Class_) to its configuration (Config_).
     */
    private Map<String, String> getCouponClass(String couponCode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Class_,Config_ from %s", "t_coupon_h");
        ds.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), couponCode);
        ds.openReadonly();

        if (ds.eof()) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        map.put(ds.getString("Class_"), ds.getString("Config_"));
        return map;
    }

    /**
     * Removes one body line, selected by It_, and saves. An It_ that matches no line leaves the
     * body as it was, but save is still called.
     */
    public boolean deleteBody() throws DataException {
        // 检查传入的数据
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("调用错误，传入的在线采购单号不允许为空！"),
                "".equals(tbNo));

        TranDEStore store = SpringBean.get(TranDEStore.class);
        store.setSession(this.getSession());
        // A result of 0 from open is treated as "order not found" and raised as
        // TBNoNotFindException.
        if (store.open(tbNo) == 0) {
            throw new TBNoNotFindException(tbNo);
        }
        // 检查传入的数据
        String it = headIn.getString("It_");
        MysqlQuery cdsTranB = store.getQuery(1);
        cdsTranB.first();
        // 删除序号为it的项次
        if (cdsTranB.locate("It_", it)) {
            cdsTranB.delete();
        }

        // 保存更改
        store.save();
        return true;
    }

    /**
     * Returns one order for display: the head comes from the store, the body lines are joined with
     * product data, and display names are added to the head.
     */
    public boolean download() throws DataValidateException, ServiceExecuteException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // 获取主单资料
        TranDEStore store = SpringBean.get(TranDEStore.class);
        store.setSession(this.getSession());
        // The result of open is not tested here; an empty head query is used below to report a
        // missing order.
        store.open(tbNo);
        MysqlQuery cdsTranH = store.getQuery(0);
        if (cdsTranH.eof()) {
            throw new DataValidateException(Lang.as("未找到此单据记录，请重新进入商城"));
        }
        // 获取单身资料
        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        // When supplied, CusCorpNo_ restricts the body to orders placed with that supplier
        // account.
        if (headIn.hasValue("CusCorpNo_")) {
            f.byField("h.CusCorpNo_", headIn.getString("CusCorpNo_"));
        }
        f.byField("b.TBNo_", tbNo);
        f.add("select b.*,pi.Desc_,pi.Spec_,pi.ReadmeUrl_,pi.Unit_,pi.Marque_,");
        f.add("pi.BoxNum_ as Rate1_,pi.ListUP_");
        f.add("from %s b", "TranDEB");
        f.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranDEH");
        // The inner join on PartInfo drops body lines whose product code has no product record.
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.setOrderText("order by pi.Marque_ desc,pi.Desc_,pi.Spec_");
        MysqlQuery cdsTranB = f.open();

        DataSet dataOut = this.dataOut();
        // Head values come from the store's head row while body rows come from the joined query,
        // so the output body carries product columns that the store's body does not.
        dataOut.head().copyValues(cdsTranH.current());
        dataOut.appendDataSet(cdsTranB);

        // 填写制单者与修改用户的姓名
        String appUser = cdsTranH.getString("AppUser_");
        dataOut.head().setValue("AppName_", userList.getName(appUser));

        String updateUser = cdsTranH.getString("UpdateUser_");
        dataOut.head().setValue("UpdateName_", userList.getName(updateUser));

        // Loads customer entities in one batch, then resolves the head's CusCode_ to the
        // customer's short name.
        var cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        dataOut.head().setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_,
                cdsTranH.getString("CusCode_")));
        String shortName = ourInfoList.getShortName(getCorpNo());
        dataOut.head().setValue("CorpName_", shortName);

        dataOut.first();
        while (dataOut.fetch()) {
            // A line is flagged free when it has any spare quantity: SpareNum_ 2 gives IsFree_
            // true, and 0 gives false.
            dataOut.setValue("IsFree_", dataOut.getDouble("SpareNum_") > 0);
        }
        return true;
    }

    /**
     * 驳回(撤销)旧单
     */
    public boolean updateStatus0() throws DataException {
        // Reverts a confirmed order to draft. It is refused when the supplier already holds the
        // order, when the order is already a draft, or when Process_ has moved past 0. Locked
        // coupons are released, and history and the MongoDB log are written.
        DataRow headIn = this.dataIn().head();
        TranDEStore store = SpringBean.get(TranDEStore.class);
        store.setSession(this.getSession());

        // 检查传入的数据
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(
                String.format(Lang.as("调用错误，传入的 %s 号不允许为空！"), TBType.DE.title()),
                "".equals(tbNo));

        if (store.open(tbNo) == 0) {
            throw new TBNoNotFindException(tbNo);
        }

        // 检查该采购单是否已被供应商接收了, 如果接收了, 不允许驳回(撤销)
        if (isPush(tbNo, store)) {
            // Returns fail(...) instead of throwing, so this case reaches the caller as an
            // ordinary false result carrying a message.
            return fail(Lang.as("此单已被供应商接收确认，不允许撤销！"));
        }

        // 检查单头的状态与进度
        MysqlQuery cdsTranH = store.getQuery(0); // DE单头
        DataValidateException.stopRun(Lang.as("不可以重复撤销单据！"),
                cdsTranH.getInt("Status_") == 0);

        DataValidateException.stopRun(Lang.as("此在线采购单已被供应商接收，不允许撤销"),
                cdsTranH.getInt("Process_") > 0);

        // 检查在用的优惠券，并将优惠券的状态调为“未使用的”
        MysqlQuery cdsTranB = store.getQuery(1); // DE单身
        // Coupon lines are recognised by PartCode_ {09}. Each one is reset to status 0 through its
        // handler; lines whose code has no handler class are skipped.
        while (cdsTranB.fetch()) {
            if (!"{09}".equals(cdsTranB.getString("PartCode_"))) {
                continue;
            }
            String couponCode = cdsTranB.getString("CouponCode_");
            int couponIt = cdsTranB.getInt("CouponIt_");
            String couponClass = this.getCouponClass(store, couponCode);
            if (Utils.isEmpty(couponClass)) {
                continue;
            }
            ICoupon obj = (ICoupon) Application.getBean(store, couponClass);
            // Status 0 undoes the status 1 that updateStatus1 sets when it locks the coupon.
            obj.updateStatus(couponCode, couponIt, 0);
        }

        // 在TranDE将单头表STATUS_设为0(状态为草稿)
        // FINAL为假，表示采购单还未生效
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false); // 標記不生效
        cdsTranH.post();

        String cusCorpNo = cdsTranH.getString("CusCorpNo_");
        tbNo = cdsTranH.getString("TBNo_");
        String tempStr = String.format(Lang.as("%s 撤销了生效状态的在线采购单 %s"), store.getSession().getUserName(), tbNo);
        // The history entry is filed against the supplier account CusCorpNo_, not against the
        // session corporation.
        HistoryLevel.Year1.append(store, cusCorpNo, HistoryType.系统日志, tempStr);

        // 向mongo写入操作记录
        MongoQuery mongo = new MongoQuery(store);
        mongo.add("select * from %s", MongoTable.getTranDEH());
        mongo.add("where corpNo_='%s' and tbNo_='%s' ", cdsTranH.getString("CorpNo_"), tbNo);
        mongo.open();
        DataSet dataLog = new DataSet();
        if (mongo.eof()) {
            mongo.append();
            mongo.setValue("corpNo_", cdsTranH.getString("CorpNo_"));
            mongo.setValue("tbNo_", tbNo);
        } else {
            mongo.edit();
            dataLog.appendDataSet(mongo.getChildDataSet("message_"));
        }
        dataLog.append();
        dataLog.setValue("time_", new Datetime());
        dataLog.setValue("userCode_", store.getUserCode());
        dataLog.setValue("userName_", store.getSession().getUserName());
        dataLog.setValue("content_", tempStr);
        // Writes back the whole list, the earlier entries plus the new one.
        mongo.setChildDataSet("message_", dataLog);
        mongo.post();

        // The head edits posted above are persisted only by this save.
        store.save();
        return true;
    }

    /**
     * Steps run in this order: check the link with the supplier, refuse re-confirmation or an
     * empty body, validate prices and coupons line by line, refresh non-special prices, rebuild
     * the body in sorted order, mark the head confirmed, log, and notify the supplier's
     * salesperson.
     */
    public boolean updateStatus1() throws DataException {
        // 确认草稿状态的单据，向供应商提交采购单
        DataRow headIn = this.dataIn().head();
        TranDEStore store = SpringBean.get(TranDEStore.class);
        store.setSession(this.getSession());

        // 检查传入的数据
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(String.format(Lang.as("调用错误，传入的 %s 号不允许为空！"), TBType.DE.title()),
                "".equals(tbNo));
        if (store.open(tbNo) == 0) {
            throw new TBNoNotFindException(tbNo);
        }
        // 增加上游帐号检查
        var cusCorpNo = store.getQuery(0).getString("CusCorpNo_");
        // Throws WorkingException before any edit if the supplier's customer list lacks this
        // account, or if the link card is missing or not yet effective.
        checkExistConnection(this.getCorpNo(), cusCorpNo);

        MysqlQuery cdsTranH = store.getQuery(0); // DE单头
        DataValidateException.stopRun(Lang.as("不可以重复确认单据！"),
                cdsTranH.getInt("Status_") == 1);
        MysqlQuery cdsTranB = store.getQuery(1); // DE单身
        DataValidateException.stopRun(Lang.as("单身记录为空，不允许确认单据！"),
                cdsTranB.eof());
        Original original = SpringBean.get(OurInfoList.class)
                .get(cdsTranH.getString("CorpNo_"))
                .map(OurInfoEntity::getOriginal_)
                .orElse(Original.OBM);
        // Original_ defaults to OBM when the corporation entity is not found; only CSM enables the
        // entrust-code handling below.
        boolean isCsm = original == Original.CSM;
        String cusCode = cdsTranH.getString("CusCode_");
        // 预先载入非特价商品的价格
        GetCusProductPrice price = new GetCusProductPrice(store, cusCode);
        // Part codes are collected first; the matching price.of calls happen in the loop below for
        // the same lines without SPNo_.
        cdsTranB.forEach((row) -> {
            if (Utils.isEmpty(row.getString("SPNo_"))) {
                price.prepare(row.getString("PartCode_"));
            }
        });
        cdsTranB.first();
        // Walks with eof/next instead of fetch, so that a deleted coupon line can skip the next()
        // call through continue.
        while (!cdsTranB.eof()) {
            int it = cdsTranB.getInt("It_");
            // 验证价格异常率
            double goodUP = cdsTranB.getDouble("GoodUP_");
            double oriUP = cdsTranB.getDouble("OriUP_");
            double discount = cdsTranB.getDouble("Discount_");
            if (goodUP != 0) {
                // Relative gap between the discounted good price and OriUP_. For example, GoodUP_
                // 10, Discount_ 0.9 and OriUP_ 8 give |9-8|/8 = 0.125, which is above 0.1 and
                // stops the save.
                double diff = Math.abs(((goodUP * discount) - oriUP) / oriUP);
                DataValidateException.stopRun(String.format(Lang.as("序 %d 价格异常，不允许保存"), it), (diff > 0.1));
            }
            //** 如果存在商券，需要验证商券优惠条件 */
            int recNo = cdsTranB.recNo();
            if ("{09}".equals(cdsTranB.getString("PartCode_"))) {
                String couponCode = cdsTranB.getString("CouponCode_");
                int couponIt = cdsTranB.getInt("CouponIt_");
                String couponClass = this.getCouponClass(store, couponCode);
                if (Utils.isEmpty(couponClass)) {
                    // A coupon line whose code has no handler class is dropped from the body, and
                    // continue skips the next() at the end of the loop.
                    cdsTranB.delete();
                    continue;
                }
                ICoupon obj = (ICoupon) Application.getBean(store, couponClass);
                if (!obj.pass(couponCode, cdsTranB)) {
                    // 未通过商券条件验证，删除此单身
                    cdsTranB.setRecNo(recNo);
                    cdsTranB.delete();
                    continue;
                }
                // 锁住这张优惠券
                cdsTranB.setRecNo(recNo);
                // Status 1 locks the coupon to this order; updateStatus0 resets it to 0.
                obj.updateStatus(couponCode, couponIt, 1);

                //** 非特价商品，按最新价格刷新单价 */
            } else if (Utils.isEmpty(cdsTranB.getString("SPNo_"))) {
                // 最新单价
                double newOriUP = 0;
                try {
                    // Lookup chain: customer price, then last price, then base price, and finally
                    // the current OriUP_. A caught exception is logged and leaves newOriUP at 0,
                    // which the test below treats as no change.
                    newOriUP = price.of(cdsTranB.getString("PartCode_"))
                            .orGetCCPrice(0)
                            .orGetLastPrice()
                            .orGetBasePrice()
                            .orElse(oriUP);
                } catch (PartNotFindException | CusNotFindException | WorkingException e) {
                    log.error("{} -> error {}", cdsTranB.getString("PartCode_"), ((DataException) e).getMessage(),
                            e);
                }
                // GoodUP_ and OriUP_ both take the new price and Discount_ resets to 1. OriAmount_
                // bills only the non-spare quantity: Num_ 10, SpareNum_ 2 and price 5 give 40.
                if (newOriUP != 0 && newOriUP != oriUP) {
                    // 价格自动刷新
                    cdsTranB.edit();
                    cdsTranB.setValue("GoodUP_", newOriUP);
                    cdsTranB.setValue("OriUP_", newOriUP);
                    cdsTranB.setValue("Discount_", 1);
                    cdsTranB.setValue("OriAmount_", (cdsTranB.getDouble("Num_") - cdsTranB.getDouble("SpareNum_")) * newOriUP);
                    cdsTranB.post();
                }
            }
            cdsTranB.next();
        }

        //** 赋值互动平台的客户资料 = = = = = = */
        var data1 = new DataSet();
        // data1's head holds the customer's entrust record (CSM only), and its rows hold a working
        // copy of the body; setPartClassDescSpec reads that head.
        if (isCsm) {
            DataSet cusEntrust = CsmServices.SvrEntrustCus.getCusEntrust
                    .callLocal(store, DataRow.of("cusCode", cusCode))
                    .elseThrow();
            if (!cusEntrust.eof()) {
                data1.head().copyValues(cusEntrust.current());
            }
        }

        cdsTranB.first();
        // Every body line is copied into data1 together with its classification and then deleted,
        // so that the body can be rebuilt in sorted order.
        while (cdsTranB.fetch()) {
            data1.append();
            data1.copyRecord(cdsTranB.current());
            // 赋值商品资料
            setPartClassDescSpec(store, data1, cdsTranB.getString("CorpNo_"),
                    cdsTranB.getString("PartCode_"), isCsm);
            cdsTranB.delete();
        }

        // Lines with a higher UPControl_ come first, then the lines are ordered by the three class
        // levels, description and spec.
        data1.setSort("UPControl_ DESC", "Class1_", "Class2_", "Class3_", "Desc_", "Spec_");
        data1.first();
        while (data1.fetch()) {
            cdsTranB.append();
            // Only the listed columns are copied back. The classification fields added for sorting
            // stay out of the body, and EntrustCode_ is added only in CSM mode.
            cdsTranB.copyRecord(data1.current(),
                    "CorpNo_", "TBNo_", "It_", "PartCode_", "Num_", "SpareNum_", "GoodUP_",
                    "Discount_", "OriUP_", "OriAmount_", "Remark_", "Final_", "SPNo_", "BoxSales_",
                    "CouponCode_", "CouponIt_");
            if (isCsm && data1.current().hasValue("EntrustCode_")) {
                cdsTranB.setValue("EntrustCode_", data1.getString("EntrustCode_"));
            }
            cdsTranB.post();
        }

        //** 如果是互动平台的客户，则需要自动的回写采购人员资料 = = = = = = = = = */
        cdsTranH.edit();
        // When the customer's entrust record has a code_, its sales_code_ becomes both AppUser_
        // and UpdateUser_.
        if (isCsm && data1.head().hasValue("code_")) {
            cdsTranH.setValue("AppUser_", data1.head().getString("sales_code_"));
            cdsTranH.setValue("UpdateUser_", data1.head().getString("sales_code_"));
        }
        // 已确认的采购单, 生效标识为true
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true); // 標記生效
        cdsTranH.post();

        String corpNo = cdsTranH.getString("CorpNo_");
        tbNo = cdsTranH.getString("TBNo_");
        String remark = cdsTranH.getString("Remark_");
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的在线采购单 %s"), store.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(store, cusCorpNo, HistoryType.系统日志, tempStr);

        // 向mongo写入操作记录
        MongoQuery mongo = new MongoQuery(store);
        mongo.add("select * from %s", MongoTable.getTranDEH());
        mongo.add("where corpNo_='%s' and tbNo_='%s' ", cdsTranH.getString("CorpNo_"), tbNo);
        mongo.open();
        DataSet dataLog = new DataSet();
        if (mongo.eof()) {
            mongo.append();
            mongo.setValue("corpNo_", cdsTranH.getString("CorpNo_"));
            mongo.setValue("tbNo_", tbNo);
            // A newly created log document starts with a "submitted to supplier" message; later
            // confirmations reuse the history text. The history entry above was already written
            // with the original text.
            tempStr = String.format(Lang.as("向供应商【%s】提交了订单 %s"),
                    SpringBean.get(OurInfoList.class).getShortName(corpNo), tbNo);
        } else {
            mongo.edit();
            dataLog.appendDataSet(mongo.getChildDataSet("message_"));
        }
        dataLog.append();
        dataLog.setValue("time_", new Datetime());
        dataLog.setValue("userCode_", store.getUserCode());
        dataLog.setValue("userName_", store.getSession().getUserName());
        dataLog.setValue("content_", tempStr);
        mongo.setChildDataSet("message_", dataLog);
        mongo.post();

        var cusList = EntityQuery.findBatch(store, CusInfoEntity.class);

        // 取得销售员的工服号或特殊设置中的自动推送
        String salesCode = this.getCusSalesCode(store, corpNo, cusCorpNo);
        // 推送消息给销售员
        MessageQueue queue = new MessageQueue(salesCode);
        queue.setCorpNo(corpNo);
        queue.append(Lang.as("单据日期：%s "), cdsTranH.getFastDate("TBDate_"));
        queue.append("<br />");
        queue.append(Lang.as("订货单号：%s "), tbNo);
        queue.append("<br />");
        // An empty remark is shown as a placeholder text rather than left blank.
        queue.append(Lang.as("订货说明：%s"), "".equals(remark) ? Lang.as("(空)") : remark);
        queue.append("<br />");
        UrlRecord url = new UrlRecord();
        url.setName(Lang.as("点击查看"));
        url.setSite("TFrmTranOE.modify");
        url.putParam("tbNo", tbNo);
        queue.append(String.format("%s<a href=\"%s\">%s</a>", Lang.as("订货明细："), url.getUrl(), url.getName()));
        queue.setSubject(Lang.as("新的在线采购单，客户%s，单号%s"), cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode), tbNo);
        queue.send(store);
        // The store is saved only after the message has been queued.
        store.save();
        return true;
    }

    /**
     * 检查上游帐号
     *
     * @param supCorpNo 上游帐号
     * @param cusCorpNo 客户帐号
     */
    private void checkExistConnection(String supCorpNo, String cusCorpNo) throws WorkingException {
        // 确认上游帐号的客户资料中存在本帐号
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "cusinfo");
        ds.add("where CorpNo_='%s'", supCorpNo);
        ds.add("and VineCorp_='%s'", cusCorpNo);
        // Customer records with a non-zero Disable_ do not count as a link.
        ds.add("and Disable_=0");
        ds.openReadonly();
        if (ds.eof()) {
            throw new WorkingException(
                    String.format(Lang.as("上游供应商 %s 的客户资料中未查找到您的资料，无法提交订单，请确认！"), supCorpNo));
        }

        // 确认在支撑系统也存在互联记录
        DataSet cdsTmp = CspServer.target(ApiLinkCard.class).getLinkCard(this,
                DataRow.of("SupCorpNo_", supCorpNo, "CusCorpNo_", cusCorpNo));
        // A link card must exist and its Final_ must be true; each failure stops with its own
        // message.
        if (cdsTmp.eof()) {
            throw new WorkingException(Lang.as("您当前还未与上游供应商创建互联，无法提交订单，请确认！"));
        }
        if (!cdsTmp.getBoolean("Final_")) {
            // 是否生效
            throw new WorkingException(Lang.as("您当前与上游供应商的互联还未生效，无法提交订单，请确认！"));
        }
    }

    /**
     * 作废草稿状态的在线采购单
     */
    public boolean updateStatus3() throws DataException {
        // Voids a draft. Any order with Final_ true is refused; otherwise Status_ becomes -1 and
        // Final_ is left as it was. Logging follows the same history and MongoDB pattern as the
        // other status changes.
        DataRow headIn = this.dataIn().head();
        TranDEStore store = SpringBean.get(TranDEStore.class);
        store.setSession(this.getSession());

        // 检查传入的数据
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(String.format(Lang.as("调用错误，传入的 %s 号不允许为空！"), TBType.DE.title()),
                "".equals(tbNo));
        if (store.open(tbNo) == 0) {
            throw new TBNoNotFindException(tbNo);
        }

        // 检查在该在线采购单单头表中是否已生效
        MysqlQuery cdsTranH = store.getQuery(0); // DE单头
        DataValidateException.stopRun(Lang.as("您不可以直接作废已生效的单据！"),
                cdsTranH.getBoolean("Final_"));

        // 在单头表中修改该单据的状态： STATUS_=-1（状态为作废）
        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.post();

        String cusCorpNo = cdsTranH.getString("CusCorpNo_");
        tbNo = cdsTranH.getString("TBNo_");
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的在线采购单 %s"), store.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(store, cusCorpNo, HistoryType.系统日志, tempStr);

        // 向mongo写入操作记录
        MongoQuery mongo = new MongoQuery(store);
        mongo.add("select * from %s", MongoTable.getTranDEH());
        mongo.add("where corpNo_='%s' and tbNo_='%s' ", cdsTranH.getString("CorpNo_"), tbNo);
        mongo.open();
        DataSet dataLog = new DataSet();
        if (mongo.eof()) {
            mongo.append();
            mongo.setValue("corpNo_", cdsTranH.getString("CorpNo_"));
            mongo.setValue("tbNo_", tbNo);
        } else {
            mongo.edit();
            dataLog.appendDataSet(mongo.getChildDataSet("message_"));
        }
        dataLog.append();
        dataLog.setValue("time_", new Datetime());
        dataLog.setValue("userCode_", store.getUserCode());
        dataLog.setValue("userName_", store.getSession().getUserName());
        dataLog.setValue("content_", tempStr);
        mongo.setChildDataSet("message_", dataLog);
        mongo.post();

        store.save();
        return true;
    }

    // 取得本帐套企业的收货信息
    public boolean getBookInfo() throws DataValidateException, WorkingException {
        // 企业信息
        OurInfoEntity cdsTmp = ourInfoList.get(this.getCorpNo())
                .orElseThrow(() -> new WorkingException(Lang.as("未找到相应的企业信息！")));
        DataRow headOut = this.dataOut().head();
        // All entity fields are copied first, then Mobile_ and Address_ are set on top of them.
        headOut.copyValues(new DataRow().loadFromEntity(cdsTmp));
        headOut.setValue("Mobile_", cdsTmp.getManagerPhone_());
        // The four area parts and the street address are joined with no separator.
        headOut.setValue("Address_", cdsTmp.getArea1_() + cdsTmp.getArea2_() + cdsTmp.getArea3_() + cdsTmp.getArea4_() + cdsTmp.getAddress_());
        return true;
    }

    /**
     * Maps an upstream account (VineCorp_) to the supplier code this corporation uses for it. At
     * most one supinfo row is read, and finding none is an error.
     */
    public boolean getSupCode() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String vineCorp = headIn.getString("VineCorp_");
        DataValidateException.stopRun(Lang.as("调用错误，传入的上有帐套代码不允许为空！"), "".equals(vineCorp));

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("VineCorp_", vineCorp);
        f.add("select Code_ from %s", "supinfo");
        f.setMaximum(1);
        MysqlQuery cdsTmp = f.open();
        DataValidateException.stopRun(String.format(Lang.as("调用错误，上游 %s 帐套信息尚未加入供应商资料"), vineCorp),
                cdsTmp.eof());
        String supCode = cdsTmp.getString("Code_");
        this.dataOut().head().setValue("SupCode_", supCode);
        return true;
    }

    // 从另一张单复制商品至本单
    public boolean copyTicket() throws CusNotFindException, TBNoNotFindException, DataValidateException {
        // Changes are committed only at tx.commit(); an exception from any check or copy step
        // leaves the block before that call.
        try (Transaction tx = new Transaction(this)) {
            DataRow dataIn = this.dataIn().head();

            String srcTB = dataIn.getString("srcTB");
            DataValidateException.stopRun(Lang.as("暂只支持从在线采购单复制"), !TBType.DE.name().equals(srcTB));

            String tarTB = dataIn.getString("targetTB");
            DataValidateException.stopRun(Lang.as("暂只支持复制到在线采购单"), !TBType.DE.name().equals(tarTB));

            CustomCredential source = new CustomCredential(this, TBType.DE); // 为源单赋值
            source.open(dataIn.getString("srcTBNo"), true);

            DataValidateException.stopRun(
                    String.format(Lang.as("单据编号 %s 单身为空，无法复制！"), source.getTbNo()),
                    source.getBody().size() == 0);

            CustomCredential target = new CustomCredential(this, TBType.DE); // 为目标单赋值
            target.open(dataIn.getString("targetTBNo"), true);

            // 如果单据已经生效则不允许修改
            DataValidateException.stopRun(Lang.as("已确认的单据不可以进行修改保存！"),
                    target.head().getInt("Status_") == 1);
            DataValidateException.stopRun(Lang.as("调用错误，不允许修改已生效的单据！"),
                    target.head().getBoolean("Final_"));

            MysqlQuery cdsSrcH = source.head(), // 源头
                    cdsSrcB = source.getBody(); // 源身
            MysqlQuery cdsTarH = target.head(), // 目标头
                    cdsTarB = target.getBody(); // 目标身

            // The source and target heads must have the same CorpNo_.
            DataValidateException.stopRun(Lang.as("调用错误，您复制与粘贴的单据所选供应商不一致！"),
                    !cdsSrcH.getString("CorpNo_").equals(cdsTarH.getString("CorpNo_")));

            double totalAmount = 0;
            cdsSrcB.first();
            while (cdsSrcB.fetch()) {
                // Lines with the same PartCode_ are merged. For example, a target line of Num_ 3
                // at OriUP_ 10 (amount 30) plus a source Num_ of 2 becomes Num_ 5 and amount 50;
                // totalAmount goes -30 then +50, a net +20.
                if (cdsTarB.locate("PartCode_", cdsSrcB.getString("PartCode_"))) {
                    totalAmount -= cdsTarB.getDouble("OriAmount_");
                    cdsTarB.edit();
                    cdsTarB.setValue("Num_", cdsTarB.getDouble("Num_") + cdsSrcB.getDouble("Num_"));
                    cdsTarB.setValue("OriAmount_", cdsTarB.getDouble("Num_") * cdsTarB.getDouble("OriUP_"));
                } else {
                    cdsTarB.append();
                    cdsTarB.setValue("CorpNo_", this.getCorpNo());
                    cdsTarB.setValue("TBNo_", cdsTarH.getString("TBNo_"));
                    // A new line takes It_ from the target's current record number, or 1 when that
                    // number is 0.
                    cdsTarB.setValue("It_", cdsTarB.recNo() == 0 ? 1 : cdsTarB.recNo());
                    cdsTarB.copyRecord(cdsSrcB.current(),
                            "PartCode_", "Num_", "SpareNum_", "GoodUP_", "Discount_",
                            "OriUP_", "OriAmount_", "Remark_", "Final_", "SPNo_", "BoxSales_");
                }
                cdsTarB.post();
                totalAmount += cdsTarB.getDouble("OriAmount_");
            }
            cdsTarH.edit();
            // TOriAmount_ is adjusted by the net change instead of being recomputed from all
            // lines.
            cdsTarH.setValue("TOriAmount_", cdsTarH.getDouble("TOriAmount_") + totalAmount);
            cdsTarH.post();
            tx.commit();
        }
        return true;
    }

    // 查询采购进度(针对供应商版本)
    public boolean searchProcess() throws DataValidateException {
        // Traces each confirmed body line of a supplier's orders through the supplier's sales
        // order (OrdB via CusPurNo_/CusPurIt_), its delivery lines (TranB1B) and the buyer's
        // receipt lines (TranA2B). Delivered and received quantities are summed per line.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", headIn.getString("SupCorpNo_"));
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        f.byField("h.CusCorpNo_", headIn.getString("CusCorpNo_"));
        f.byParam("b.Final_=1");
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(
                    new String[]{"h.TBNo_", "b.PartCode_", "pi.Desc_", "pi.Spec_"},
                    headIn.getString("SearchText_"));
        }
        f.add("select b.*,pi.Desc_,pi.Spec_,pi.Unit_,ob.Num_ as ODNum,sum(bc.Num_) as BCNum,sum(ab.Num_) as InNum");
        f.add("from %s b", "TranDEB");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranDEH");
        f.add("left join %s ob on ob.CorpNo_='%s' and ob.CorpNo_=b.CorpNo_ and ob.CusPurNo_=b.TBNo_ and ob.CusPurIt_=b.It_ and ob.Final_=1", "OrdB", Utils.safeString(headIn.getString("SupCorpNo_")));
        f.add("left join %s bc on bc.CorpNo_='%s' and bc.CorpNo_=ob.CorpNo_ and bc.OrdNo_=ob.TBNo_ and bc.OrdIt_=ob.It_ and bc.Final_=1", "TranB1B", Utils.safeString(headIn.getString("SupCorpNo_")));
        f.add("left join %s ab on ab.CorpNo_='%s' and ab.SupBCNo_=bc.TBNo_ and ab.SupBCIt_=bc.It_ and ab.Final_=1", "TranA2B", Utils.safeString(headIn.getString("CusCorpNo_")));
        f.add("left join %s ah on ab.CorpNo_=ah.CorpNo_ and ab.TBNo_=ah.TBNo_ and ah.SupCode_='%s'", "TranA2H", Utils.safeString(headIn.getString("SupCode_")));
        // The order text carries the GROUP BY, giving one output row per (TBNo_, It_), so the sums
        // above are per line.
        f.setOrderText("group by b.TBNo_,b.It_");
        f.open();
        this.dataOut().appendDataSet(f.dataSet());

        while (this.dataOut().fetch()) {
            // Outstanding quantity is ordered minus received: Num_ 10 with InNum 6 gives NotInNum
            // 4.
            double notInNum = this.dataOut().getDouble("Num_") - this.dataOut().getDouble("InNum");
            this.dataOut().setValue("NotInNum", notInNum);
        }
        return true;
    }

    /**
     * True when the supplier side holds a non-voided sales order whose CusOrdNo_ is this number,
     * or a non-voided TranB2H whose ManageNo_ is this number. A hit in the first query returns
     * before the second query runs.
     */
    private boolean isPush(String tbNo, TranDEStore store) {
        MysqlQuery cdsTmp1 = new MysqlQuery(this);
        cdsTmp1.add("select * from %s ", "OrdH");
        cdsTmp1.add("where CorpNo_='%s'and CusOrdNo_='%s'and Status_<>-1", store.getCorpNo(), tbNo);
        cdsTmp1.open();
        if (!cdsTmp1.eof()) {
            return true;
        }
        MysqlQuery cdsTmp2 = new MysqlQuery(this);
        cdsTmp2.add("select * from %s", "TranB2H");
        cdsTmp2.add("where CorpNo_='%s'and ManageNo_='%s'and Status_<>-1", store.getCorpNo(), tbNo);
        cdsTmp2.open();
        return !cdsTmp2.eof();
    }

    // 检查单身商品库存，库存不大于0时不允许生效
    public boolean checkStock() {
        // Stops at the first line whose Stock_ is zero or negative and reports its It_. Lines
        // without a PartStock row are dropped by the inner join and never checked.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.TBNo_", tbNo);
        f.add("select b.TBNo_,b.It_,b.PartCode_,ps.Stock_");
        f.add("from %s b", "TranDEB");
        f.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and b.PartCode_=ps.Code_", "PartStock");
        DataSet data = f.open();

        while (data.fetch()) {
            double stockNum = data.getDouble("Stock_");
            if (stockNum <= 0) {
                return fail(String.format(Lang.as("序%s的商品库存为0，不允许生效！"), data.getInt("It_")));
            }
        }
        return true;
    }

    /**
     * 根据商品编号查询其预计到货时间
     *
     * <p>逻辑：
     * 普通商品取未完成采购单的到货日期，有BOM的商品取未完成生产订单的生产日期，最早日期加3天
     */
    public boolean getReceiveDate() throws DataValidateException, PartNotFindException, ParseException {
        // Has two modes. A PartCode_ in the head is answered in the head; otherwise each dataIn
        // row's PartCode_ gets its own output row. ReceiveDate_ is set to the raw date first and
        // replaced by a month-day text only when a date exists, so an empty result stays empty.
        DataRow headIn = this.dataIn().head();
        String partCode = headIn.getString("PartCode_");
        DataSet dataIn = dataIn();

        if (!Utils.isEmpty(partCode)) {
            String date = this.getSinglePartDate(partCode);
            dataOut().head().setValue("ReceiveDate_", date);
            if (!Utils.isEmpty(date)) {
                dataOut().head().setValue("ReceiveDate_",
                        String.format(Lang.as("约 %s 到货"),
                                new Datetime(date).format("MM-dd")));
            }
        } else {
            // Batch mode needs at least one input row.
            DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), (dataIn.eof()));
            while (dataIn.fetch()) {
                partCode = dataIn.getString("PartCode_");
                String date = this.getSinglePartDate(partCode);
                dataOut().append();
                dataOut().setValue("PartCode_", partCode);
                dataOut().setValue("ReceiveDate_", date);
                if (!Utils.isEmpty(date)) {
                    dataOut().setValue("ReceiveDate_",
                            String.format(Lang.as("约 %s 到货"),
                                    new Datetime(date).format("MM-dd")));
                }
            }
        }
        return true;
    }

    /**
     * Throws when the product is unknown. A BomLevel_ above 0 selects open production orders
     * (OrdH/OrdB, TB_ MK, MakeDate_, unfinished MKFinish_); otherwise open purchase orders are
     * used (PurH/PurB, TB_ DA, ReceiveDate_, unfinished Finish_).
     */
    private String getSinglePartDate(String partCode) throws PartNotFindException {
        MysqlQuery dsPart = new MysqlQuery(this);
        dsPart.add("select BomLevel_ from %s where CorpNo_='%s' and Code_='%s'",
                "PartInfo", this.getCorpNo(), Utils.safeString(partCode));
        dsPart.openReadonly();
        if (dsPart.eof()) {
            throw new PartNotFindException(partCode);
        }
        int bomLevel = dsPart.getInt("BomLevel_");

        String tableH = "PurH";
        String tableB = "PurB";
        String tb = TBType.DA.name();
        String field = "ReceiveDate_";
        String finish = "Finish_";
        if (bomLevel > 0) {
            tableH = "OrdH";
            tableB = "OrdB";
            tb = TBType.MK.name();
            field = "MakeDate_";
            finish = "MKFinish_";
        }
        MysqlQuery ds = new MysqlQuery(this);
        // A maximum of one row combined with the ascending sort on the date column returns only
        // the earliest date.
        ds.setMaximum(1);
        ds.add("select h.%s as ReceiveDate_ from %s b", field, tableB);
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", tableH);
        ds.add("where b.CorpNo_='%s' and b.PartCode_='%s' and h.TB_='%s'", this.getCorpNo(), Utils.safeString(partCode), tb);
        ds.add("and b.Final_=1 and b.%s=0", finish);
        ds.add("order by h.%s", field);
        ds.openReadonly();

        if (ds.eof()) {
            return "";
        }

        // No open line, or an empty date, returns an empty string; otherwise the result is the
        // earliest date plus three days, in date-only form.
        return Utils.isEmpty(ds.getString("ReceiveDate_")) ? "" : ds.getFastDate("ReceiveDate_").inc(Datetime.DateType.Day, 3).getDate();
    }

    /**
     * Store-bound variant that returns only Class_. It returns an empty string for an unknown
     * code, which callers test with Utils.isEmpty.
     */
    private String getCouponClass(TranDEStore store, String couponCode) {
        MysqlQuery ds = new MysqlQuery(store);
        ds.add("select Class_ from %s", "t_coupon_h");
        ds.add("where CorpNo_='%s' and Code_='%s'", store.getCorpNo(), couponCode);
        ds.openReadonly();
        return ds.eof() ? "" : ds.getString("Class_");
    }

    // 赋值分类与商品描述
    private void setPartClassDescSpec(TranDEStore store, DataSet data1, String corpNo, String partCode, boolean isCsm) throws ServiceExecuteException {
        // Fills the current data1 row with product classification, description, spec and
        // UPControl_, and in CSM mode also chooses EntrustCode_. A product missing from PartInfo
        // leaves the row unchanged.
        MysqlQuery ds = new MysqlQuery(store);
        // EntrustCode_ is selected only in CSM mode, the only mode in which it is read below.
        ds.add("select %s", isCsm ? "EntrustCode_," : "");
        ds.add("Class1_,Class2_,Class3_,Desc_,Spec_,UPControl_ from %s ", "PartInfo");
        ds.add("where CorpNo_='%s' and Code_='%s' ", corpNo, partCode);
        ds.open();
        if (!ds.eof()) {
            data1.setValue("Class1_", ds.getString("Class1_"));
            data1.setValue("Class2_", ds.getString("Class2_"));
            data1.setValue("Class3_", ds.getString("Class3_"));
            data1.setValue("Desc_", ds.getString("Desc_"));
            data1.setValue("Spec_", ds.getString("Spec_"));
            data1.setValue("UPControl_", ds.getInt("UPControl_"));
            // 互动平台的客户，需要确定单身所用的密钥
            if (!isCsm) {
                return;
            }
            // 默认取商品的密钥
            String entrustCode = ds.getString("EntrustCode_");
            //获取商品的渠道类别
            DataSet partEntrust = CsmServices.SvrEntrustCus.download.callLocal(store,
                    DataRow.of("code_", entrustCode)).elseThrow();
            String partGroup = partEntrust.getString("group_code_");

            //获取客户的渠道类别
            DataRow cusEntrust = data1.head();
            String cusGroup = cusEntrust.getString("group_code_");
            // data1.head() has values only when updateStatus1 copied a customer entrust record
            // into it.
            if (!cusEntrust.items().isEmpty()) {
                // 存在客户资料时取客户的密钥
                entrustCode = cusEntrust.getString("code_");
            }
            // 渠道均未设置或渠道不一致时，仍取商品的密钥
            if (Utils.isEmpty(partGroup) && Utils.isEmpty(cusGroup) || !partGroup.equals(cusGroup)) {
                entrustCode = ds.getString("EntrustCode_");
            }
            data1.setValue("EntrustCode_", entrustCode);
        }
    }

    // 找出客户资料中的工服号
    private String getCusSalesCode(IHandle handle, String corpNo, String cusCorpNo) {
        //到客户资料中去找工服号
        BuildQuery f1 = new BuildQuery(handle);
        f1.byField("c.CorpNo_", corpNo);
        f1.byField("c.VineCorp_", cusCorpNo);
        f1.add("select c.* from %s c ", "cusinfo");
        MysqlQuery cdsTmp1 = f1.open();
        // A customer record with an empty SalesCode_ falls through to the next source, just as a
        // missing record does.
        if (!cdsTmp1.eof() && !"".equals(cdsTmp1.getString("SalesCode_"))) {
            return cdsTmp1.getString("SalesCode_");
        }

        // 获取默认的客服
        String salesCode = Application.getBean(OEDefaultBusiness.class).getValue(handle);
        // An empty default setting moves on to the last fallback.
        if (!"".equals(salesCode)) {
            return salesCode;
        }

        // 获取该公司第一位用户
        salesCode = UserTool.getFirstUserCode(handle, corpNo);
        return salesCode;
    }
}
