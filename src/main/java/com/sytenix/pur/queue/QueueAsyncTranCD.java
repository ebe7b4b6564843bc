/*
 * Consumes queue messages that carry a partner corp's quotation dataset and, inside one local
 * transaction, either creates a local purchase quotation from it or voids and then deletes an
 * existing one. execute first loads the approved access record for the partner corp and puts its
 * sales code into the session as user_code. It then sends Finish messages to updateFinish and
 * every other consumer type to updateCancle. updateFinish maps the supplier and each line's part
 * to local codes (dealPartInfo may create parts), saves the quotation and sets it to pending
 * review. Both branches then report the document numbers back to the partner and message the sales
 * user through sendMessage.
 */
package com.sytenix.pur.queue;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.CsmAccessEntity;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.my.queue.data.MessageQueue;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pur.queue.AbstractObjectSyncQueue;
import site.diteng.common.pur.queue.RemoteSyncQueueData;
import site.diteng.common.sign.CsmServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;

/**
 * Spring component; getClazz, maxAttempts and interval supply the message type and the retry
 * settings that the base queue class reads.
 */
@LastModified(name = "王明", date = "2023-09-22")
@Component
public class QueueAsyncTranCD extends AbstractObjectSyncQueue<RemoteSyncQueueData> {
    private static final Logger log = LoggerFactory.getLogger(QueueAsyncTranCD.class);

    @Autowired
    public CurrencyRate currencyRate;

    @Override
    public Class<RemoteSyncQueueData> getClazz() {
        return RemoteSyncQueueData.class;
    }

    @Override
    public int maxAttempts() {
        return 3;
    }

    @Override
    public long interval() {
        return 500;
    }

    @Override
    public boolean execute(IHandle handle, RemoteSyncQueueData entity, MessageProps props) {
        // Starts as true so that a branch returning normally leads to a commit; the catch block
        // sets it to false.
        boolean result = true;
        DataSet data = entity.getData();
        // All local writes, and the remote callbacks made between them, run inside this
        // transaction, so nothing local is committed unless the chosen branch returns.
        try (Transaction tx = new Transaction(handle)) {
            // 获取云仓信息
            CsmAccessEntity csmAcc = EntityOne
                    .open(handle, CsmAccessEntity.class,
                            where -> {
                                where.eq("csm_corp_no_", entity.getNetCorpNo());// 对方账套
                                where.eq("status_", CsmAccessEntity.AccessStatus.通过.ordinal());// 通过状态
                            })
                    .isEmptyThrow(() -> new WorkingException(Lang.as("您当前未接入云仓，请联系相关人员")))
                    .get();
            // 设置当前用户
            handle.getSession().setProperty("user_code", csmAcc.getSales_code_());

            // 按消费类型生成或撤销采购报价单
            if (entity.getConsumerType() == RemoteSyncQueueData.ConsumerType.Finish)
                result = updateFinish(handle, data, csmAcc);
            else
                result = updateCancle(handle, data, csmAcc);

            // Both branches either return true or throw, so any exception skips the commit and the
            // transaction is closed uncommitted.
            if (result)
                tx.commit();
        } catch (Exception e) {
            // Logs the topic, the message data and the error, then returns false instead of
            // letting the exception propagate, so the message is reported as failed.
            log.error("队列 {}，参数：{}， 业务执行报错: {}", this.getTopic(), data, e.getMessage(), e);
            result = false;
        }

        return result;
    }

    // 撤销采购报价单并通知对方
    private boolean updateCancle(IHandle handle, DataSet data,
                                 CsmAccessEntity csmAcc) throws ServiceExecuteException, WorkingException {
        // CDNo_ is the local quotation to revoke, TBNo_ is the partner's document number that is
        // reported back, and CorpNo_ is the partner corp used to find the access record for the
        // notification.
        String cdNo = data.head().getString("CDNo_");
        String tbNo = data.head().getString("TBNo_");
        String csmCorp = data.head().getString("CorpNo_");
        // 让采购报价单进入作废
        DataRow headIn = DataRow.of(
                "TBNo_", cdNo,
                "Status_", 0, // 作废
                "isAsync", true
        );
        // The status is set to 0 (void) before -1 (delete). The same row is reused, with only
        // Status_ changed between the two calls, and a failure in either call throws and aborts
        // the whole message.
        PdmServices.TAppPartSupply.update_status.callLocal(handle, headIn)
                .isOkElseThrow();
        // 让采购报价单进入删除
        headIn.setValue("Status_", -1);// 删除
        PdmServices.TAppPartSupply.update_status.callLocal(handle, headIn).isOkElseThrow();
        // ==========消息通知===========
        // 回传对方单据号
        RemoteToken config = new RemoteToken(handle, csmAcc.getCsm_corp_no_());
        // Reports an empty cdNo against the partner's tbNo; flag false then selects the revocation
        // wording in sendMessage.
        CsmServices.SvrTranCD.callBackCsmCDNo.callRemote(config, DataRow.of(
                "tbNo", tbNo,
                "cdNo", ""
        )).isOkElseThrow();
        // 给业务员发送消息
        sendMessage(handle, csmCorp, cdNo, tbNo, false);
        return true;
    }

    // 生成采购报价单并回传对方单号
    private boolean updateFinish(IHandle handle, DataSet data, CsmAccessEntity csmAcc) throws DataException {
        // In this message the head's TBNo_ is the partner's number, so it is saved as cdNo before
        // the head's TBNo_ is blanked; it is later used for ManageNo_, the callback and the
        // message.
        String cdNo = data.head().getString("TBNo_");
        RemoteToken config = new RemoteToken(handle, csmAcc.getCsm_corp_no_());
        // 同步供应商
        DataRow headIn = DataRow.of(
                "net_corp_no_", csmAcc.getCorp_no_(),
                "entrust_code_", data.head().getString("EntrustCode_"),
                "sup_code_", data.head().getString("SupCode_")
        );
        // Asks the partner corp to sync the supplier given by EntrustCode_ and SupCode_ for this
        // corp, and takes net_sup_code_ as the local supplier code; elseThrow aborts on failure.
        String obmSupCode = CsmServices.SvrCsmSupInfo.syncSupToOBM.callRemote(config, headIn)
                .elseThrow().getString("net_sup_code_");
        // 更新产品编码
        while (data.fetch()) {
            // Every line gets its local part code from dealPartInfo, and TBNo_ and Final_ are
            // cleared on each line, matching what the head gets below.
            String partCode = dealPartInfo(handle, data.current(), csmAcc);
            data.setValue("PartCode_", partCode).setValue("TBNo_", "").setValue("Final_", false);
        }
        data.head().setValue("Status_", 0);
        data.head().setValue("TBNo_", "").setValue("Final_", false);
        data.head().setValue("SupCode_", obmSupCode);
        // Links the local quotation to the partner number and the warehouse; for example, partner
        // number X1 with warehouse W2 gives X1_W2.
        data.head().setValue("ManageNo_", cdNo + "_" + csmAcc.getWh_code_());
        data.head().setValue("isAsync", true);
        // 保存采购报价单
        String tbNo = PdmServices.TAppPartSupply.append.callLocal(handle, data).elseThrow().head().getString("TBNo_");
        data.head().setValue("TBNo_", tbNo);
        PdmServices.TAppPartSupply.modify.callLocal(handle, data).isOkElseThrow();
        // 让采购报价单进入待审核状态
        PdmServices.TAppPartSupply.update_status.callLocal(handle, DataRow.of(
                "TBNo_", tbNo,
                "Status_", 1, // 待审核
                "isAsync", true
        )).isOkElseThrow();

        // ==========消息通知===========
        // 回传对方单据号
        CsmServices.SvrTranCD.callBackCsmCDNo.callRemote(config, DataRow.of(
                "tbNo", cdNo,
                "cdNo", tbNo
        )).isOkElseThrow();
        // 给业务员发送消息
        sendMessage(handle, csmAcc.getCsm_corp_no_(), cdNo, tbNo, true);
        return true;
    }

    /**
     * Finds this corp's approved access record for csmCorp to get the sales user, and throws
     * WorkingException if none matches. It builds a sync text (flag true) or a revocation text
     * (flag false) naming tbNo and then aeNo, separated by <br/>, and queues it as a message to
     * that user under this corp.
     */
    private void sendMessage(IHandle handle, String csmCorp, String aeNo, String tbNo, boolean flag) throws WorkingException {
        // 获取对方账套业务代码
        CsmAccessEntity entity = EntityOne.open(handle, CsmAccessEntity.class,
                        where -> where.eq("corp_no_", handle.getCorpNo())
                                .eq("csm_corp_no_", csmCorp)
                                .eq("status_", CsmAccessEntity.AccessStatus.通过)
                ).isEmptyThrow(() -> new WorkingException(Lang.as("您当前未接入云仓，请联系相关人员")))
                .get();
        // 给业务员发消息，告知双方单号
        String content;
        if (flag)
            content = String.format(Lang.as("云仓销售报价单号：%s%s同步托管企业报价单号：%s%s同步成功"), tbNo, "<br/>", aeNo, "<br/>");
        else
            content = String.format(Lang.as("云仓销售报价单号：%s%s撤销托管企业报价单号：%s%s撤销成功"), tbNo, "<br/>", aeNo, "<br/>");

        MessageQueue queue = new MessageQueue();
        queue.setCorpNo(handle.getCorpNo());
        queue.setUserCode(entity.getSales_code_());
        queue.setSubject(Lang.as("销售报价单通知"));
        queue.setContent(content);
        queue.send(handle);
    }

    // 获取当前产品在自己的倉庫中信息
    private String dealPartInfo(IHandle handle, DataRow row, CsmAccessEntity csmAcc) throws DataException {
        // Returns PartCode_ unchanged when the row has one. Otherwise it looks up NetPartCode_
        // through the partner's stock service, matches a local part by brand, description and
        // spec, creates a part if none matches, and tells the partner which local code maps to its
        // part. If the partner returns no part, it returns an empty string, and that empty string
        // is written to the line.
        String partcode = null;
        if (!row.hasValue("PartCode_")) {
            // 在对方账套找到产品编码
            RemoteToken config = new RemoteToken(handle, csmAcc.getCsm_corp_no_());
            String netPartCode = row.getString("NetPartCode_");
            DataSet netPart = StockServices.TAppPartStock.getOneInfo.callRemote(config, DataRow.of("Code_", netPartCode)).elseThrow();
            if (netPart.eof())
                return "";
            // 在自己账套找到产品
            EntityMany<PartinfoEntity> entityOne = EntityMany.open(handle, PartinfoEntity.class, where -> where
                    .eq("Brand_", netPart.getString("Brand_"))
                    .eq("Desc_", netPart.getString("Desc_"))
                    .eq("Spec_", netPart.getString("Spec_"))
            );
            // When several local parts share the same brand, description and spec, the first one
            // returned is used.
            if (entityOne.isEmpty()) {
                // 创建产品
                String[] src = {"Brand_", "Class1_", "Class2_", "Class3_", "Desc_", "EnDesc_", "PartType_", "PYCode_", "Spec_", "EnSpec_", "Unit_", "DefaultCW_", "InUP_", "OutUP_", "OutUP2_",
                        "ListUP_", "CostUP_", "VipUP_", "UPControl_", "Used_", "ObjType_", "ShareRate_", "IDCode_", "BoxCode_", "BoxUnit_", "BoxNum_", "Barcode_", "OldBarcode_", "PushMonth_",
                        "ReadmeUrl_", "Remark_", "SupCode_", "Status_", "FileNum_", "LastSupCode_", "AllowDiscount_", "ModelCode_", "BomLevel_", "PartViewTop_", "Volume_", "Weight_", "SalesStatus_",
                        "BoxSales_", "BoxPurchase_", "LowerShelf_", "PurFrontDay_", "ForbidPur_", "Classify_", "Option_", "Marque_", "BomProperty_", "PartSource_", "DeptCode_", "CostAmount_",
                        "DeliveryCycle_", "OnlineSale_", "EShopDesc_", "LogisticsNo_", "Exchange_", "UseLotNumber_", "SpecMD5_", "OverScale_", "WarrantyDay_"};
                DataRow headIn = new DataRow();
                // Copies the listed fields from the partner's part. Code_ is taken from the
                // partner's OldCode_, Classify_ is forced to 0 even though it is in the copied
                // list, and both warehouse fields take the access record's warehouse code.
                headIn.copyValues(netPart.current(), src);
                headIn.setValue("Code_", netPart.getString("OldCode_"));
                headIn.setValue("Classify_", 0); // 0：原材料
                headIn.setValue("CWCode_", csmAcc.getWh_code_());
                headIn.setValue("WHCode_", csmAcc.getWh_code_());

                // The created part's Code_ becomes the local code returned for this line.
                DataSet part = StockServices.TAppPartStock.Append.callLocal(handle, headIn).elseThrow();
                partcode = part.getString("Code_");
            } else
                partcode = entityOne.get(0).getCode_();
            // 同步产品信息
            DataRow headIn = DataRow.of(
                    "part_code_", netPartCode,
                    "net_part_code_", partcode,
                    "net_corp_no_", handle.getCorpNo()
            );
            // Records the partner-to-local code mapping in the partner corp; a failure throws and
            // aborts the message.
            StockServices.TAppPartStock.syncFrmPart.callRemote(config, headIn).isOkElseThrow();
        } else
            partcode = row.getString("PartCode_");

        return partcode;
    }
}
