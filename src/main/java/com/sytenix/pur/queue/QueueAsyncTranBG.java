/*
 * Consumes queued cloud-warehouse messages about purchase return documents and mirrors each one
 * into a local return document. execute runs inside one Transaction: it looks up the active access
 * record for the sending cloud corp, sets the session user_code, then either builds, fills and
 * approves a new document (appendBG) or reverts and voids an existing one (deleteBG). Both paths
 * then write the local number and status back to the cloud corp through a remote call and send an
 * in-app notice. The commit is reached only when the chosen branch returns without throwing; any
 * exception is logged and the method returns false.
 */
package com.sytenix.pur.queue;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.ui.vcl.UIUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.CsmAccessEntity;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pur.entity.Trana2b;
import site.diteng.common.pur.entity.Trana2h;
import site.diteng.common.pur.queue.AbstractObjectSyncQueue;
import site.diteng.common.pur.queue.RemoteSyncQueueData;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.GetSupProductPrice;
import site.diteng.common.sign.CsmServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.utils.CsmCommonTools;

/*
  云仓同步消费者队列，处理云仓提交的进货退回单：新建并生效，或撤销并作废，并回写云仓
 */
@LastModified(name = "王五", date = "2024-01-02")
@Component
public class QueueAsyncTranBG extends AbstractObjectSyncQueue<RemoteSyncQueueData> {
    /**
     * Used only by execute's catch block, which logs the topic, the error message and the whole
     * message entity.
     */
    private static final Logger log = LoggerFactory.getLogger(QueueAsyncTranBG.class);

    /**
     * Injected by Spring; appendBG uses it for the default currency and, when the FrmCurrencyRate
     * menu is ordered, to format line amounts in the document currency.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Declares RemoteSyncQueueData as the payload type this queue works with.
     */
    @Override
    public Class<RemoteSyncQueueData> getClazz() {
        return RemoteSyncQueueData.class;
    }

    /**
     * Fixed attempt limit of 3 reported to the base queue class.
     */
    @Override
    public int maxAttempts() {
        return 3;
    }

    /**
     * Fixed interval of 500 reported to the base queue class; its unit is defined there.
     */
    @Override
    public long interval() {
        return 500;
    }

    /**
     * Returns true only when the chosen branch finishes and the transaction is committed; every
     * failure ends in the catch and yields false rather than an exception.
     */
    @Override
    public boolean execute(IHandle handle, RemoteSyncQueueData entity, MessageProps headers) {
        boolean result = false;
        // The commit sits at the end of the inner try, so an exception anywhere before it leaves
        // the transaction uncommitted when the resource closes.
        try (Transaction tx = new Transaction(handle)) {
            try {
                DataSet dataBG = entity.getData();
                // Only an access record whose status_ is 2 for the head's CSMCorpNo_ counts; no
                // match raises DataQueryException, which the catch below turns into false.
                EntityOne<CsmAccessEntity> one = EntityOne.open(handle, CsmAccessEntity.class, query -> {
                    query.eq("csm_corp_no_", dataBG.head().getString("CSMCorpNo_"));
                    query.eq("status_", 2);
                });
                one.isEmptyThrow(
                        () -> new DataQueryException(Lang.as("当前帐套未申请接入云仓，请检查数据！")));
                DataSet csmAccess = one.dataSet();
                // The session user is set to the access record's sales_code_ before any of the
                // local service calls below are made.
                handle.getSession().setProperty("user_code", csmAccess.getString("sales_code_"));
                // 取出数据后，判断执行同步还是执行删除
                if (entity.getConsumerType() == RemoteSyncQueueData.ConsumerType.Finish) { // 执行新建
                    result = appendBG(handle, dataBG, csmAccess);
                } else { // 执行删除
                    result = deleteBG(handle, dataBG);
                }
                tx.commit();
            } catch (Exception e) {
                // 此处不抛错，只记录日志
                log.error("队列 {} 执行消息失败 {}，参数：{}", getTopic(), e.getMessage(), entity);
                result = false;
            }
        }
        return result;
    }

    /**
     * Reverts and voids the local document named by the head's BGNo_, tells the cloud corp, and
     * notifies the user; each failing step throws, so later steps never run after a failure.
     */
    private boolean deleteBG(IHandle handle, DataSet dataBG) throws DataException, UserNotFindException {
        DataRow headIn = dataBG.head();
        String tbNo = headIn.getString("BGNo_");
        // An empty number is rejected before any lookup or service call.
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(Lang.as("进货退回单号不允许为空！"));
        }
        // 取对应单据
        EntityOne.open(handle, Trana2h.class, tbNo)
                .isEmptyThrow(
                        () -> new DataQueryException(Lang.as("未找到对应的托管企业进货退回单【%s】"), tbNo));
        // 先执行撤销
        ServiceSign svr1 = TradeServices.TAppTranBG.update_status.callLocal(handle,
                DataRow.of(
                        "TBNo_", tbNo,
                        "Status_", 0,
                        "isAsync", true));
        if (svr1.isFail()) {
            throw new DataValidateException(
                    String.format(Lang.as("进货退回单撤销失败，原因：【%s】"), svr1.message()));
        }
        // 执行作废
        ServiceSign svr2 = TradeServices.TAppTranBG.update_status.callLocal(handle,
                DataRow.of(
                        "TBNo_", tbNo,
                        "Status_", -1));
        if (svr2.isFail()) {
            throw new DataValidateException(
                    String.format(Lang.as("进货退回单作废失败，原因：【%s】"), svr2.message()));
        }
        // 回写云仓
        ServiceSign svr3 = CsmServices.SvrTranIG.changeTargetNo.callRemote(
                new RemoteToken(handle, headIn.getString("CSMCorpNo_")),
                DataRow.of("TBNo_", headIn.getString("CSMBGNo_"), // 需要作废的单号
                        "BGNo", tbNo,
                        "Status_", -1) // 已作废
        );
        if (svr3.isFail()) {
            throw new DataValidateException(
                    String.format(Lang.as("云仓回写进货退回单失败，原因：【%s】"), svr3.message()));
        }
        // 推送通知消息
        String number = new UIUrl()
                .setSite("TFrmTranBG.modify")
                .setText(tbNo)
                .putParam("tbNo", tbNo)
                .toString();
        String originNo = headIn.getString("CSMBGNo_");
        String content = String.format("%s：<br/>%s：%s<br/>%s：%s",
                Lang.as("托管企业进货退回单作废成功"),
                Lang.as("进货退回单号"), number,
                Lang.as("来源单号"), originNo);
        // The notice goes to the handle's user code, which execute has just set from the access
        // record.
        new MVDefaultSender(handle.getUserCode(), Lang.as("云仓进货退回作废通知"), content)
                .send(handle);

        return true;
    }

    // 新建
    private boolean appendBG(IHandle handle, DataSet dataBG, DataSet csmAccess)
            throws WorkingException, SupNotFindException, PartNotFindException, UserNotFindException,
            TBNoNotFindException, DataValidateException {
        DataRow headIn = dataBG.head();
        // 需要校验供应商是否存在
        String code = headIn.getString("SupCode_");
        String recCode = headIn.getString("RecCode_");
        // Both the supplier and the receiver code must exist as supplier records, otherwise
        // SupNotFindException is thrown before anything is written.
        SupInfoEntity supInfo = EntityQuery
                .findOne(handle, SupInfoEntity.class, code)
                .orElseThrow(() -> new SupNotFindException(code));
        SupInfoEntity recInfo = EntityQuery
                .findOne(handle, SupInfoEntity.class, recCode)
                .orElseThrow(() -> new SupNotFindException(recCode));
        // The cloud warehouse code is mapped to a local one; when no mapping exists, the access
        // record's wh_code_ is used instead.
        String whCode = CsmCommonTools
                .exchangeNetCode(handle, headIn.getString("WHCode_"))
                .orElse(csmAccess.getString("wh_code_"));

        // 写入数据
        DataRow head = new DataRow();
        head.setValue("SupName_", supInfo.getShortName_());
        head.setValue("WHCode_", whCode);
        head.setValue("RecCode_", recCode);
        head.setValue("PayType_", 1);
        head.setValue("TaxRate_", headIn.getDouble("TaxRate_"));
        // The incoming currency is kept only when FrmCurrencyRate is an ordered menu; otherwise
        // the corp's default currency replaces it.
        if (CusMenus.isOrderMenu(handle, "FrmCurrencyRate"))
            head.setValue("Currency_", headIn.getString("Currency_"));
        else
            head.setValue("Currency_", currencyRate.getDefaultCurrency(handle));
        head.setValue("ExRate_", headIn.getDouble("ExRate_"));
        head.setValue("CostCorpNo_", "");
        head.setValue("Tax_", headIn.getDouble("Tax_"));

        head.setValue("RecName_", recInfo.getShortName_()); // 收货方名称
        head.setValue("SupCode_", code);
        head.setValue("Status_", 0);
        head.setValue("TBDate_", new FastDate());
        head.setValue("CashAmount_", 0);
        head.setValue("TOriAmount_", 0);
        head.setValue("Final_", false);
        head.setValue("IsReturn_", false);
        head.setValue("IsReturn_", false);
        // ManageNo_ keeps the cloud source number, and Remark_ repeats it in readable form.
        head.setValue("ManageNo_", headIn.getString("BGNo_")); // 云仓来源单号
        head.setValue("Remark_",
                String.format(Lang.as("云仓进货退回单-%s"), headIn.getString("BGNo_")));
        // The append result ds supplies the new TBNo_ and the saved head, and the detail lines are
        // then added to this same dataset.
        ServiceSign svr = TradeServices.TAppTranBG.append.callLocal(handle, head);
        if (svr.isFail())
            throw new WorkingException(
                    String.format(Lang.as("创建进货退回单失败，原因：【%s】"), svr.message()));

        DataSet ds = svr.dataOut();
        String supCode = ds.head().getString("SupCode_");
        String tbNo = ds.head().getString("TBNo_");
        // 明细
        boolean isOrderMenu = CusMenus.isOrderMenu(handle, "FrmCurrencyRate");
        String currency = ds.head().getString("Currency_");
        boolean multiQuote = EnableMultiUnitQuotePrice.isOn(handle);
        // Prices are prepared for every incoming part code before the line loop.
        GetSupProductPrice price = new GetSupProductPrice(handle, supCode);
        dataBG.forEach(item -> {
            price.prepare(item.getString("PartCode_"));
        });

        // sum adds Num_ from every incoming row, merged duplicates included, and is shown as the
        // total quantity in the notice.
        double sum = 0;
        for (dataBG.first(); dataBG.fetch(); ) {
            // Each line's warehouse is mapped separately, with the same wh_code_ fallback as the
            // head.
            String cwCode = CsmCommonTools
                    .exchangeNetCode(handle, dataBG.getString("CWCode_"))
                    .orElse(csmAccess.getString("wh_code_"));
            String partCode = dataBG.getString("PartCode_");
            double num = dataBG.getDouble("Num_");
            sum += num;

            // 获取零件信息
            ServiceSign svr1 = TradeServices.TAppTranDA.SelectProduct
                    .callLocal(handle, DataRow.of("SupCode_", supCode, "CWCode_", cwCode,
                            "PartCode_", partCode));
            if (svr1.isFail())
                throw new WorkingException(svr1.message());

            DataSet dataOut = svr1.dataOut();
            // Rows with a part code already in ds are merged: part A with 2 and then 3 gives one
            // line with Num_ 5, and the price fields come from the first row only.
            if (ds.locate("PartCode_", partCode)) { // 存在则在原数目上累加
                ds.setValue("Num_", ds.getDouble("Num_") + num);
            } else { // 不存在则新增明细
                ds.append();
                ds.copyRecord(dataOut.current());
                // 零售价
                ds.setValue("GoodUP_", dataBG.getDouble("GoodUP_"));
                // 原币单价
                ds.setValue("OriUP_", dataBG.getDouble("OriUP_"));
                // 折扣
                ds.setValue("Discount_", dataBG.getDouble("Discount_"));
                // 单箱单价
                ds.setValue("BoxOriUP_", dataBG.getDouble("BoxOriUP_"));
                if (dataBG.getDouble("OriUP_") > 0)
                    ds.setValue("OriUP_", dataBG.getDouble("OriUP_"));
                // Discount is OriUP_ / GoodUP_ rounded with Utils.roundTo at scale -2, e.g. 8 / 10
                // gives 0.8; a zero on either side forces 1.
                if (ds.getDouble("OriUP_") == 0 || ds.getDouble("GoodUP_") == 0)
                    ds.setValue("Discount_", 1);
                else
                    ds.setValue("Discount_",
                            Utils.roundTo(ds.getDouble("OriUP_") / ds.getDouble("GoodUP_"), -2));
                // It_ takes the dataset's record number for the new line.
                ds.setValue("It_", ds.recNo());
                ds.setValue("CWCode_", cwCode);
                ds.setValue("Num_", num);
                ds.setValue("TBNo_", tbNo);
                ds.setValue("Final_", false);
                ds.setValue("SpareNum_", dataBG.getDouble("SpareNum_"));
                ds.setValue("PartCode_", svr.dataOut().getString("Code_"));
                // 同步单批ABNo,ABIt
                if (!Utils.isEmpty(dataBG.getString("ABNo_"))) {
                    // A source batch reference must match an existing Trana2b line by ABNo_ and
                    // ABIt_, else TBNoNotFindException; its PurNo_ and PurIt_ are copied onto the
                    // line.
                    Trana2b trana2b = EntityOne.open(handle, Trana2b.class, one -> {
                        one.eq("TBNo_", dataBG.getString("ABNo_"));
                        one.eq("It_", dataBG.getString("ABIt_"));
                    }).isEmptyThrow(() -> new TBNoNotFindException(dataBG.getString("ABNo_"))).get();
                    ds.setValue("ABNo_", dataBG.getString("ABNo_"));
                    ds.setValue("ABIt_", dataBG.getString("ABIt_"));
                    ds.setValue("PurNo_", trana2b.getPurNo_());
                    ds.setValue("PurIt_", trana2b.getPurIt_());
                }
            }

            // An empty incoming remark leaves the current line remark unchanged.
            if (!Utils.isEmpty(dataBG.getString("Remark_")))
                ds.setValue("Remark_", dataBG.getString("Remark_"));

            // 箱数
            ds.setValue("Num1_", dataBG.getDouble("Num1_"));
            // Amounts are recomputed from the running Num_, e.g. OriUP_ 8 × Num_ 5 gives 40,
            // formatted per currency only when the FrmCurrencyRate menu is ordered.
            if (isOrderMenu) {
                ds.setValue("OriAmount_",
                        currencyRate.formatAmount(handle, currency, ds.getDouble("OriUP_") * ds.getDouble("Num_")));
                if (multiQuote)
                    ds.setValue("BoxOriAmount_",
                            currencyRate.formatAmount(handle, currency,
                                    ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_")));
            } else {
                ds.setValue("OriAmount_",
                        ds.getDouble("OriUP_") * ds.getDouble("Num_"));
                // Without that menu, the box amount is rounded with Utils.roundTo at scale -2,
                // while OriAmount_ stays the raw product.
                if (multiQuote)
                    ds.setValue("BoxOriAmount_",
                            Utils.roundTo(ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_"), -2));
            }
        }
        // Saves the head and all accumulated lines in one modify call.
        ServiceSign svr2 = TradeServices.TAppTranBG.modify.callLocal(handle, ds);
        if (svr2.isFail())
            throw new WorkingException(
                    String.format(Lang.as("创建进货退回单身失败，原因：【%s】"), svr2.message()));

        // 执行复核
        ServiceSign svr3 = TradeServices.TAppTranBG.update_status.callLocal(handle,
                DataRow.of(
                        "TBNo_", tbNo,
                        "Status_", 1,
                        "isAsync", true));
        if (svr3.isFail())
            throw new WorkingException(
                    String.format(Lang.as("进货退回单生效失败，原因：【%s】"), svr3.message()));

        // 回写云仓
        ServiceSign svr4 = CsmServices.SvrTranIG.changeTargetNo.callRemote(
                new RemoteToken(handle, headIn.getString("CSMCorpNo_")),
                DataRow.of("TBNo_", headIn.getString("BGNo_"),
                        "BGNo_", tbNo,
                        "Status_", 1));
        if (svr4.isFail())
            throw new WorkingException(
                    String.format(Lang.as("云仓回写进货退回单失败，原因：【%s】"), svr4.message()));
        String number = new UIUrl()
                .setSite("TFrmTranBG.modify")
                .setText(tbNo)
                .putParam("tbNo", tbNo)
                .toString();
        String originNo = headIn.getString("BGNo_");
        // The notice adds the supplier short name and the summed quantity to the links shown on
        // void.
        String content = String.format("%s：<br/>%s：%s<br/>%s：%s<br/>%s：%s<br/>%s：%s",
                Lang.as("托管企业进货退回单同步成功"),
                Lang.as("进货退回单号"), number,
                Lang.as("来源单号"), originNo,
                Lang.as("退货供应商"), supInfo.getShortName_(),
                Lang.as("退货总量"), sum);
        new MVDefaultSender(handle.getUserCode(), Lang.as("云仓进货退回通知"), content)
                .send(handle);

        // Reached only when every service call succeeded, since each failure throws.
        return true;
    }

}
