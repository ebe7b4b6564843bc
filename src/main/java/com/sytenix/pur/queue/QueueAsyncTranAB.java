/*
 * Consumes queued cloud-warehouse sync messages and turns each one into local stock or
 * purchase-request changes inside a single transaction. execute resolves the sender's access
 * record from csmCorpNo and puts its sales code into the session as user_code. It then dispatches:
 * a Finish message with srcNo confirms an existing receipt, a Finish without srcNo builds a new
 * document, and any other type cancels. Work is committed only when the chosen branch finishes
 * without throwing. Otherwise the message is logged and reported as failed.
 */
package com.sytenix.pur.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataQueryException;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.CsmAccessEntity;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pur.entity.PurBodyEntity;
import site.diteng.common.pur.entity.PurHeadEntity;
import site.diteng.common.pur.entity.Trana2b;
import site.diteng.common.pur.entity.Trana2h;
import site.diteng.common.pur.queue.AbstractObjectSyncQueue;
import site.diteng.common.pur.queue.RemoteSyncQueueData;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.CsmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.utils.CsmCommonTools;

@LastModified(name = "王明", date = "2023-12-30")
@Component
public class QueueAsyncTranAB extends AbstractObjectSyncQueue<RemoteSyncQueueData> {
    private static final Logger log = LoggerFactory.getLogger(QueueAsyncTranAB.class);

    @Override
    public Class<RemoteSyncQueueData> getClazz() {
        return RemoteSyncQueueData.class;
    }

    /**
     * Hands the base queue class an attempt limit of 3.
     */
    @Override
    public int maxAttempts() {
        return 3;
    }

    /**
     * Hands the base queue class an interval of 500. The unit is set by that class.
     */
    @Override
    public long interval() {
        return 500;
    }

    /**
     * Returns true only after tx.commit. Any exception, including a missing access record, is
     * logged with the message as JSON and yields false, with the transaction closed uncommitted.
     */
    @Override
    public boolean execute(IHandle handle, RemoteSyncQueueData entity, MessageProps props) {
        try (Transaction tx = new Transaction(handle)) {
            RemoteSyncQueueData.ConsumerType consumerType = entity.getConsumerType();
            DataSet data = entity.getData();
            String csmCorpNo = data.head().getString("csmCorpNo");
            // Throws DataQueryException when csmCorpNo has no access record, so the message fails
            // before anything is written.
            CsmAccessEntity csmAcc = EntityOne.open(handle, CsmAccessEntity.class, new String[]{csmCorpNo})
                    .getElseThrow(() -> new DataQueryException(Lang.as("未接入云仓！")));
            String salesCode = csmAcc.getSales_code_();
            // 通服上下文
            handle.getSession().setProperty("user_code", salesCode);
            // 开始消费
            if (consumerType == RemoteSyncQueueData.ConsumerType.Finish) {
                // A srcNo in the head means the receipt already exists locally and only its status
                // changes.
                if (data.head().hasValue("srcNo")) {
                    updateFinish(handle, data, csmAcc);
                } else {
                    appendFinish(handle, data, csmAcc);
                }
            } else {
                updateCancel(handle, data);
            }
            tx.commit();
            return true;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            log.error("队列 {} 执行消息失败 {}，参数：{}", getTopic(), e.getMessage(), JsonTool.toJson(entity));
            return false;
        }
    }

    /**
     * Without isAsyncDA, the receipt named by srcNo is set to status 0 first. Only when isTarNo is
     * true does it move on to -1 and a notice go to the current user, so without that flag it
     * stays at 0. With isAsyncDA, each matching request is set to 0 and then to -1.
     */
    private void updateCancel(IHandle handle, DataSet data) throws UserNotFindException {
        boolean isAsyncDA = data.head().getBoolean("isAsyncDA");
        // 作废
        if (!isAsyncDA) {
            // 取消引用（云仓同步过来的采购）
            String abNo = data.head().getString("srcNo");
            String ISNo = data.head().getString("ISNo");
            StockServices.TAppTranAB.update_status.callLocal(handle, DataRow.of("Status_", 0, "TBNo_", abNo, "isAsync", true));
            if (data.head().getBoolean("isTarNo")) {
                StockServices.TAppTranAB.update_status.callLocal(handle, DataRow.of("Status_", -1, "TBNo_", abNo, "isAsync", true));
                String content = String.format(Lang.as("进货单 %s 已自动作废：%s来源单号：%s"), abNo, "<br/>", ISNo);
                new MVDefaultSender(handle.getUserCode(), Lang.as("云仓入库单撤回"), content).send(handle);
            }
        } else {
            // The set drops repeated tb_no_ values, and distinct in the query keeps each PurB
            // document number to one row, so each status call runs once per document.
            Set<String> iwNos = data.records().stream()
                    .map(i -> i.getString("tb_no_"))
                    .collect(Collectors.toSet());
            MysqlQuery daTranH = new MysqlQuery(handle);
            daTranH.add("select distinct TBNo_ from %s", "PurB");
            SqlWhere where = daTranH.addWhere().eq("CorpNo_", handle.getCorpNo());
            where.in("ODNo_", iwNos).eq("Final_", 1).build();
            daTranH.openReadonly();
            while (daTranH.fetch()) {
                TradeServices.TAppTranDA.update_status.callLocal(handle, DataRow.of("Status_", 0, "TBNo_", daTranH.getString("TBNo_"), "isAsync", true));
                TradeServices.TAppTranDA.update_status.callLocal(handle, DataRow.of("Status_", -1, "TBNo_", daTranH.getString("TBNo_"), "isAsync", true));
            }
        }
    }

    /**
     * Fails with WorkingException when the download for srcNo returns no rows, so only an existing
     * receipt is set to status 1.
     */
    private void updateFinish(IHandle handle, DataSet data, CsmAccessEntity csmAcc) throws ServiceExecuteException, WorkingException {
        String abNo = data.head().getString("srcNo");
        DataSet dsAB = StockServices.TAppTranAB.download.callLocal(handle, DataRow.of("TBNo_", abNo)).elseThrow();
        if (dsAB.eof()) {
            throw new WorkingException(String.format(Lang.as("未找到进货单号 %s"), abNo));
        }
        StockServices.TAppTranAB.update_status.callLocal(handle, DataRow.of("Status_", 1, "TBNo_", abNo, "isAsync", true));
    }

    /**
     * Copies every incoming line into dsAB, renaming lower-case source fields to the local names
     * and mapping warehouse codes to local codes, then fills the head. For isAsyncDA it creates
     * and confirms a purchase request numbered "DA" plus tb_no_. Otherwise it creates a receipt
     * numbered "AB" plus tb_no_, links lines to finalized purchase-body rows, confirms it, and
     * reports the new number back to the remote service. For example, tb_no_ "X1" without
     * isAsyncDA becomes "ABX1".
     */
    private void appendFinish(IHandle handle, DataSet data, CsmAccessEntity csmAcc) throws ServiceExecuteException, WorkingException, UserNotFindException, SupNotFindException, PartNotFindException {
        DataSet dsAB = new DataSet();
        // 赋值进货单头信息
        DataRow head = data.head();
        String csmCorpNo = head.getString("csmCorpNo");
        // 云仓入库仓库映射
        String csmWHCode = head.getString("wh_code_");
        // When no local mapping exists, the cloud warehouse code is used unchanged.
        String whCode = CsmCommonTools.exchangeNetCode(handle, csmWHCode).orElse(csmWHCode);
        String salesCode = csmAcc.getSales_code_();
        // 通服上下文
        handle.getSession().setProperty("user_code", salesCode);
        // 异步申请单
        boolean isAsyncDA = head.getBoolean("isAsyncDA");
        Set<String> iwNos = new HashSet<>();
        // 详细
        while (data.fetch()) {
            dsAB.append();
            // 更新金额
            data.setValue("OriUP_", data.getDouble("OriUP_"));
            data.setValue("Discount_", data.getDouble("Discount_"));
            data.setValue("GoodUP_", data.getDouble("GoodUP_"));
            // 仓库转换本地
            String cwCode = data.getString("cw_code_");
            data.setValue("CWCode_", CsmCommonTools.exchangeNetCode(handle, cwCode).orElse(cwCode));
            // 同步字段信息来源
            data.setValue("It_", data.getInt("it_"));
            data.setValue("Desc_", data.getString("desc_"));
            data.setValue("Spec_", data.getString("spec_"));
            data.setValue("Unit_", data.getString("unit_"));
            data.setValue("Unit1_", data.getString("unit1_"));
            data.setValue("Rate1_", data.getDouble("rate1_"));
            data.setValue("Num1_", data.getDouble("num1_"));
            data.setValue("Num_", data.getDouble("num_"));
            data.setValue("SpareNum_", data.getDouble("spare_num_"));
            dsAB.copyRecord(data.current());
            // Requests trace lines to their own tb_no_ and it_, while receipts trace them to the
            // inbound iw_no_ and iw_it_. These become ODNo_ and ODIt_.
            String owNo = data.getString(isAsyncDA ? "tb_no_" : "iw_no_");
            String owIt = data.getString(isAsyncDA ? "it_" : "iw_it_");
            dsAB.setValue("ODNo_", owNo);
            dsAB.setValue("ODIt_", owIt);
            iwNos.add(owNo);
        }
        // 赋值汇率信息
        Optional<Double> newRate = EntityQuery.findOne(handle, CurrencyHeadEntity.class, head.getString("Currency_"))
                .map(CurrencyHeadEntity::getNewRate_);
        // Uses the currency's NewRate_, falling back to 1.0 when Currency_ matches no currency
        // record.
        dsAB.head().setValue("ExRate_", newRate.orElse(1.0));
        // 补充单头非同步字段
        dsAB.head()
                .setValue("TBDate_", head.getString("tb_date_"))
                .setValue("SalesCode_", salesCode);
        dsAB.head().setValue("SupCode_", head.getString("sup_code_"));
        dsAB.head().setValue("Unit_", head.getString("unit_"));
        dsAB.head().setValue("PayType_", 1).setValue("Currency_", head.getString("Currency_"));
        dsAB.head().setValue("RecCode_", head.getString("sup_code_"));
        dsAB.head().setValue("ReceiveDate_", head.getString("et_date_"));
        dsAB.head().setValue("isAsync", true);
        String abNo = String.format("%s%s", isAsyncDA ? "DA" : "AB", head.getString("tb_no_"));
        dsAB.head().setValue("TBNo_", abNo);
        if (isAsyncDA) {
            // Removes any request already stored under this number, head and lines, before
            // appending, so a repeated message does not meet a leftover document.
            checkDANo(handle, abNo);
            dsAB.head().setValue("Remark_", String.format(Lang.as("云仓采购申请单-%s"), head.getString("tb_no_")));
            dsAB.head().setValue("WHCode_", whCode);
            dsAB.head().setValue("ManageNo_", head.getString("tb_no_"));
            DataSet da = TradeServices.TAppTranDA.append.callLocal(handle, dsAB).elseThrow();
            TradeServices.TAppTranDA.update_status.callLocal(handle, DataRow.of("Status_", 1, "TBNo_", da.head().getString("TBNo_"), "isAsync", true));
        } else {
            checkABNo(handle, abNo);
            DataSet dsOD = new DataSet();
            // Skips the lookup when no line carried an order number, leaving dsOD empty.
            if (!iwNos.isEmpty()) {
                dsOD.appendDataSet(EntityQuery.findDataSet(handle, PurBodyEntity.class, where -> where.in("ODNo_", iwNos).eq("Final_", 1)));
            }
            // 先抓取单号
            dsAB.first();
            while (dsAB.fetch()) {
                String iwNo = dsAB.getString("ODNo_");
                String iwIt = dsAB.getString("ODIt_");
                // A line gets PurNo_ and PurIt_ only when its ODNo_ starts with the IW type name
                // and an identical ODNo_ and ODIt_ pair is found in dsOD. The eof check avoids
                // calling locate on an empty dsOD.
                if (!Utils.isEmpty(iwNo) && iwNo.startsWith(TBType.IW.name()) && !dsOD.eof() && dsOD.locate("ODNo_;ODIt_", new Object[]{iwNo, iwIt})) {
                    dsAB.setValue("PurNo_", dsOD.getString("TBNo_"));
                    dsAB.setValue("PurIt_", dsOD.getString("It_"));
                }
            }
            dsAB.head().setValue("Remark_", String.format(Lang.as("云仓进货单-%s"), head.getString("tb_no_"))).setValue("WHCode_", whCode);
            DataSet ab = StockServices.TAppTranAB.append.callLocal(handle, dsAB).elseThrow();
            // Confirms with isSrcIS instead of isAsync, marking the receipt as coming from an
            // inbound document.
            StockServices.TAppTranAB.update_status.callLocal(handle, DataRow.of("Status_", 1, "TBNo_", ab.head().getString("TBNo_"), "isSrcIS", true));
            // Writes the new receipt number back to the source inbound document on the remote
            // side, using a token for csmCorpNo.
            CsmServices.SvrTranIS.updateTraNo.callRemote(new RemoteToken(handle, csmCorpNo), DataRow.of("ISNo", head.getString("tb_no_"), "ABNo_", ab.head().getString("TBNo_")));
            String content = String.format(Lang.as("进货单 %s 自动创建成功：%s来源云仓 单号：%s"), ab.head().getString("TBNo_"), "<br/>", head.getString("tb_no_"));
            new MVDefaultSender(salesCode, Lang.as("同步云仓入库单"), content).send(handle);
        }
    }

    /**
     * Deletes the receipt head and all its lines stored under tbNo, so appendFinish can recreate
     * the number.
     */
    private void checkABNo(IHandle handle, String tbNo) {
        EntityOne.open(handle, Trana2h.class, new String[]{tbNo}).delete();
        EntityMany.open(handle, Trana2b.class, new String[]{tbNo}).deleteAll();
    }

    /**
     * The same cleanup for purchase-request heads and lines keyed by tbNo.
     */
    private void checkDANo(IHandle handle, String tbNo) {
        EntityOne.open(handle, PurHeadEntity.class, new String[]{tbNo}).delete();
        EntityMany.open(handle, PurBodyEntity.class, new String[]{tbNo}).deleteAll();
    }

}
