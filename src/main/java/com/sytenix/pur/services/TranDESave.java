/*
 * Creates and edits DE documents for a customer corp, working through a TranDEStore that holds the
 * head and body queries and does the saving. append creates a blank head inside a transaction. It
 * asks the CSP link-card API whether the customer is a company corp or a mall-card customer, then
 * fills the matching code from cusinfo or vipcard. modify, under a Redis lock per corp and
 * document number, updates a draft head. It then syncs the body with the input rows by It_,
 * deletes rows missing from the input, edits matched rows, appends new ones, and checks packing
 * multiples before saving.
 */
package com.sytenix.pur.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.pur.entity.Trandeh;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.utils.EntityUtils;
import site.diteng.csp.api.ApiLinkCard;
import site.diteng.csp.api.CspServer;

@LastModified(name = "陈晓", date = "2023-10-13")
public class TranDESave extends CustomService {
    private static final Logger log = LoggerFactory.getLogger(TranDESave.class);
    /**
     * Supplies the head (query 0) and body (query 1) that modify reads after open, and performs
     * the save for both methods.
     */
    private TranDEStore store;

    public TranDESave(TranDEStore store, CustomService owner) {
        init(owner, true);
        this.store = store;
    }

    /* 建立空白的单据 */
    public boolean append() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            String cusCorpNo = headIn.getString("CusCorpNo_");
            DataValidateException.stopRun(Lang.as("客户帐套不允许为空！"), "".equals(cusCorpNo));

            MysqlQuery cdsTranH = store.createHead();
            // The new head is put into edit mode before the customer and user fields are set.
            // After store.save, TBNo_ is read back from it for the caller.
            cdsTranH.edit();

            cdsTranH.setValue("CusCorpNo_", cusCorpNo);
            // The current corp is the supplier side of the link, so it is passed as supCorpNo.
            final int cusType = getCusType(getCorpNo(), cusCorpNo);
            cdsTranH.setValue("CusType_", cusType);
            if (cusType == 0) {
                // 企业账套请填入编号为 CusCode_ 字段
                cdsTranH.setValue("CusCode_", getCusCode(cusCorpNo));
            } else if (cusType == 1) {
                // 微商城账套请填入编号为 CardNo_ 字段
                cdsTranH.setValue("CardNo_", getCardNo(cusCorpNo));
            }

            //取得操作用户id
            String operator = headIn.getString("operator_");
            //如果操作用户为空
            if (Utils.isEmpty(operator)) {
                //用当前操作用户
                operator = getUserCode();
                //日志记录错信信息
                log.error("{} 创建DE单没有传递操作用户", cusCorpNo);
            }
            // Without operator_, the current user is used for both fields and the missing value is
            // logged.
            cdsTranH.setValue("AppUser_", operator);     // 经办人
            cdsTranH.setValue("UpdateUser_", operator);     // 更新人

            cdsTranH.post();
            store.save();
            this.dataOut().head().setValue("TBNo_", cdsTranH.getString("TBNo_"));
            tx.commit();
        }
        return true;
    }

    /**
     * 取得上下游单位类型 0=企业账套/1=微商城账套
     * 
     * @param supCorpNo 上游用户
     * @param cusCorpNo 下游用户
     * @return 返回上下游单位类型 0=企业账套/1=微商城账套
     */
    private int getCusType(String supCorpNo, String cusCorpNo) throws DataValidateException {
        DataSet cdsTmp = CspServer.target(ApiLinkCard.class).getLinkCard(this,
                DataRow.of("SupCorpNo_", supCorpNo, "CusCorpNo_", cusCorpNo));
        // A failed API call stops with its own message, and an empty result means the two corps
        // are not linked.
        DataValidateException.stopRun(cdsTmp.message(), cdsTmp.isFail());
        DataValidateException.stopRun(String.format(
                Lang.as("您的帐套 %s 尚未与上游供应商 %s 建立互联关系，无法访问在线商城，请联系客服协助处理"), cusCorpNo, supCorpNo),
                cdsTmp.eof());
        int cusType = cdsTmp.getInt("CusUPLevel_");
        // Example: CusUPLevel_ 2 gives 0 (company corp), while 3 or more gives 1 (mall card).
        return cusType < 3 ? 0 : 1; // <3表为企业账套，否则为微商城
    }

    // 取得客户在本帐套的客户代码 Code_
    private String getCusCode(String cusCorpNo) throws DataValidateException {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("VineCorp_", cusCorpNo);
        f.add("select Code_ from %s", "cusinfo");
        MysqlQuery cdsTmp = f.open();
        // A customer corp with no cusinfo row under this corp stops the call rather than returning
        // an empty code.
        DataValidateException.stopRun(Lang.as("您与上游供应商的互联关系没有建立完成，请联系上游进行确认"), cdsTmp.eof());
        String cusCode = cdsTmp.getString("Code_");
        return cusCode;
    }

    // 取得客户的微商城卡号 Code_
    private String getCardNo(String cusCorpNo) throws DataValidateException {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("VineCorp_", cusCorpNo);
        f.add("select Code_ from %s", "vipcard");
        MysqlQuery cdsTmp = f.open();
        // Unlike getCusCode, a missing vipcard row returns "" without error; only a row with an
        // empty Code_ stops the call.
        if (cdsTmp.eof()) {
            return "";
        }
        String cardNo = cdsTmp.getString("Code_");
        DataValidateException.stopRun(Lang.as("您与上游供应商的互联关系没有建立完成，请联系上游进行确认"), "".equals(cardNo));
        return cardNo;
    }

    /* 修改单据 */
    public boolean modify() throws DataValidateException, PartNotFindException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        String remark = headIn.getString("Remark_");
        // 校验备注长度
        EntityUtils.validateEntityFieldLength(Trandeh.class, "Remark_", remark.length());
        // 使用Redis锁，防止同一单据被并发修改
        String key = String.join(".", getCorpNo(), tbNo);
        try (Locker lock = new Locker(Trandeh.class.getSimpleName(), key)) {
            // If the lock is not granted within the 3000 wait, the edit is refused.
            // try-with-resources releases the lock on every exit, including the validation errors
            // below.
            if (!lock.requestLock("advanceRollback", 3000)) {
                throw new DataValidateException("网络异常，请重新操作");
            }
            this.store.open(tbNo);
            MysqlQuery cdsTranH = this.store.getQuery(0);
            MysqlQuery cdsTranB = this.store.getQuery(1);
            // Only a draft (Status_ 0) that is not final may be changed.
            DataValidateException.stopRun(Lang.as("只有在草稿单据才可以进行修改保存！"), cdsTranH.getInt("Status_") != 0);
            DataValidateException.stopRun(Lang.as("调用错误，不能保存已生效的数据！"), cdsTranH.getBoolean("Final_"));

            // 开始编辑主档
            cdsTranH.edit();
            // Dates change only when they are sent, while Remark_ and ManageNo_ are always
            // overwritten from the input.
            if (headIn.hasValue("TBDate_"))
                cdsTranH.setValue("TBDate_", headIn.getFastDate("TBDate_")); // 开单日期
            cdsTranH.setValue("Remark_", remark); // 备注说明
            if (headIn.hasValue("ReceiveDate_"))
                cdsTranH.setValue("ReceiveDate_", headIn.getFastDate("ReceiveDate_")); // 收货日期
            // Company customers get CusCode_ looked up again, which stops the save if the cusinfo
            // link no longer exists.
            if (cdsTranH.getInt("CusType_") == 0)
                cdsTranH.setValue("CusCode_", getCusCode(cdsTranH.getString("CusCorpNo_"))); // 客户代码
            cdsTranH.setValue("ManageNo_", headIn.getString("ManageNo_")); // 指定项目
            //取得操作用户id
            String operator = headIn.getString("operator_");
            //如果操作用户为空
            if (Utils.isEmpty(operator)) {
                //用当前操作用户
                operator = getUserCode();
                //日志记录错信信息
                log.error("{} 修改DE单没有传递操作用户", tbNo);
            }
            cdsTranH.setValue("UpdateUser_", operator);
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();

            // 开始编辑表身
            DataSet dataIn = this.dataIn();
            // Up to 500 input rows are allowed; 501 or more stop the call.
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), dataIn.size() > 500);
            // 判断已删除行
            cdsTranB.first();
            // Stored rows whose It_ is absent from the input are deleted. The cursor advances only
            // past rows that are kept.
            while (!cdsTranB.eof()) {
                if (dataIn.locate("It_", cdsTranB.getInt("It_")))
                    cdsTranB.next();
                else
                    cdsTranB.delete();
            }
            // New It_ values continue after the highest kept number. Example: stored 1,2,3 and
            // input It_ 1,3,0 delete row 2 and leave maxIt at 3. Rows 1 and 3 are then edited, and
            // input row 0 is appended as It_ 4.
            int maxIt = 0;
            for (cdsTranB.first(); cdsTranB.fetch();)
                maxIt = Math.max(maxIt, cdsTranB.getInt("It_"));
            String msg = "";
            // 修改或增加行数据
            for (dataIn.first(); dataIn.fetch();) {
                // For a matched row only the fields below change. PartCode_, GoodUP_, Discount_
                // and OriUP_ are set only when a row is appended.
                if (cdsTranB.locate("It_", dataIn.getInt("It_")))
                    cdsTranB.edit();
                else {
                    cdsTranB.append();
                    cdsTranB.setValue("CorpNo_", getCorpNo());
                    cdsTranB.setValue("TBNo_", tbNo);
                    cdsTranB.setValue("PartCode_", dataIn.getString("PartCode_"));
                    cdsTranB.setValue("It_", ++maxIt);
                    cdsTranB.setValue("GoodUP_", dataIn.getDouble("GoodUP_")); // 外购单价
                    cdsTranB.setValue("Discount_", dataIn.getDouble("Discount_")); // 折扣率
                    cdsTranB.setValue("OriUP_", dataIn.getDouble("OriUP_")); // 原币单价
                }
                // A free line sets SpareNum_ equal to Num_, so its amount below is zero.
                cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                // 赠品：是否为赠品
                if (dataIn.getBoolean("IsFree_"))
                    cdsTranB.setValue("SpareNum_", cdsTranB.getDouble("Num_"));
                else
                    cdsTranB.setValue("SpareNum_", 0);
                // 原币金额
                double oriUP = cdsTranB.getDouble("OriUP_");
                double num = cdsTranB.getDouble("Num_");
                double spareNum = cdsTranB.getDouble("SpareNum_");
                // The amount charges only the non-free quantity, rounded to two decimals. Example:
                // Num_ 10 at OriUP_ 2.5 gives 25.00 when not free and 0 when free.
                cdsTranB.setValue("OriAmount_", Utils.roundTo((num - spareNum) * oriUP, -2));
                // 是否按包装量倍数销售
                cdsTranB.setValue("BoxSales_", dataIn.getBoolean("BoxSales_"));
                if (cdsTranB.getBoolean("BoxSales_")) {
                    String partCode = cdsTranB.getString("PartCode_");
                    // A part code not found stops the whole save with PartNotFindException.
                    PartinfoEntity item = EntityQuery
                            .findOne(this,
                                    PartinfoEntity.class,
                                    partCode)
                            .orElseThrow(() -> new PartNotFindException(partCode));
                    // Example: box quantity 6 and Num_ 10 leave a remainder of 4, so a message is
                    // added. Messages from all rows are joined with <br/> and thrown together
                    // after the loop.
                    if (num % item.getBoxNum_() != 0) {
                        msg += String.format(Lang.as("序 %s 商品已开启按单位包装量倍数销售，数量修改有误，必须为包装量 %s 的倍数！%s"),
                                cdsTranB.getInt("It_"), item.getBoxNum_(), "<br/>");
                    }
                }
                cdsTranB.setValue("Final_", false); // 是否结案
                cdsTranB.setValue("Remark_", dataIn.getString("Remark_")); // 备注说明
                cdsTranB.setValue("SPNo_", dataIn.getString("SPNo_")); // 品牌代码
                // 客供料，供应商代码
                if (dataIn.current().hasValue("EntrustCode_"))
                    cdsTranB.setValue("EntrustCode_", dataIn.getString("EntrustCode_"));
                cdsTranB.post();
            }
            // Any packing error stops the call before store.save, and the one message lists every
            // bad row.
            if (!"".equals(msg)) {
                throw new DataValidateException(msg);
            }
            // Saving happens while the lock is held, so another modify of the same corp and number
            // cannot take the lock until this one ends.
            this.store.save();
        }
        return true;
    }
}
