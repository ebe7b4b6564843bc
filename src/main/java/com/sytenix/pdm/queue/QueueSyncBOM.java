/*
 * Copies an upstream BOM into this corporation's books when a sync message arrives, or voids the
 * local copy when the upstream BOM is withdrawn. The local copy is found through ManageNo_, which
 * holds the upstream BOM number. Upstream header, body, material and process data are read through
 * a remote proxy built from the publisher info that CSP returns for the sync code. They are
 * written locally inside one transaction. Each outcome, success or failure, is reported to the
 * handle's user, and the method returns ok in every case.
 */
package com.sytenix.pdm.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.StateMessage;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.db.tool.SimpleMessage;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.RemoteProxy;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.queue.AbstractDataRowQueue;

import com.sytenix.pdm.forms.TFrmBOM;

import java.util.function.Consumer;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.ErpServer;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.pdm.entity.BomHEntity;
import site.diteng.common.sign.PdmServices;
import site.diteng.csp.api.ApiMenuSyncSet;
import site.diteng.csp.api.CspServer;
import site.diteng.trade.api.ApiBomInfo;

@Component
@Description("BOM同步队列")
public class QueueSyncBOM extends AbstractDataRowQueue {

    /**
     * Input row: TBNo_ is the upstream BOM number, Status_ its new status, and sync_code_ selects
     * the publisher binding.
     */
    public StateMessage execute(IHandle handle, DataRow data, MessageProps props) {
        String tbNo = data.getString("TBNo_");
        int status = data.getInt("Status_");
        String syncCode = data.getString("sync_code_");
        // ManageNo_ is set to the upstream number on every BOM this queue creates, which is how a
        // later message finds the copy.
        EntityOne<BomHEntity> entityOne = EntityOne.open(handle, BomHEntity.class,
                (Consumer<SqlWhere>) where -> where.eq("ManageNo_", tbNo));
        // 没有同步过并且不是生效状态
        if (entityOne.isEmpty() && status != 1) {
            return SimpleMessage.ok();
        }
        String subject = Lang.as("BOM同步-") + tbNo;
        try {
            if (entityOne.isPresent()) {
                // 已经同步过
                BomHEntity bomHEntity = entityOne.get();
                // 状态没有变更 并且是生效状态 则无需操作
                if (status == bomHEntity.getStatus_() && status == 1) {
                    return SimpleMessage.ok();
                }
                // 状态不一致
                if (status == 0) {
                    if (bomHEntity.getStatus_() == 1) {
                        // 生效状态下点失效
                        PdmServices.TAppBOM.update_status.callLocal(handle,
                                DataRow.of("TBNo_", bomHEntity.getTBNo_(), "Status_", status)).isOkElseThrow();
                        // 再作废
                        PdmServices.TAppBOM.update_status.callLocal(handle,
                                DataRow.of("TBNo_", bomHEntity.getTBNo_(), "Status_", -1)).isOkElseThrow();
                        // 释放绑定同步码
                        EntityOne.open(handle, BomHEntity.class, bomHEntity.getTBNo_()).update(item -> item.setManageNo_(""));
                    } else if (bomHEntity.getStatus_() == 0) {
                        // 未经审核点失效，直接作废
                        PdmServices.TAppBOM.update_status.callLocal(handle,
                                DataRow.of("TBNo_", bomHEntity.getTBNo_(), "Status_", -1)).isOkElseThrow();
                        // 释放绑定同步码
                        EntityOne.open(handle, BomHEntity.class, bomHEntity.getTBNo_()).update(item -> item.setManageNo_(""));
                    }
                    return SimpleMessage.ok();
                }
            }
            // 未同步过，或上游单据失效点生效，都需要同步

            // 获取上游代码
            DataSet dataSet = CspServer.target(ApiMenuSyncSet.class).getPublisherInfo(handle,
                    TFrmBOM.class.getSimpleName(), syncCode);
            if (dataSet.eof()) {
                // 未绑定同步
                return SimpleMessage.ok();
            }
            // 获取上游BOM数据
            ErpServer erpServer = new ErpServer(dataSet.getString("corp_no_"));
            erpServer.setTargetToken(dataSet.getString("sync_token_"));
            var bomInfo = (ApiBomInfo) new RemoteProxy().server(erpServer).target(ApiBomInfo.class);
            DataSet bomH = bomInfo.getBOMH(handle, DataRow.of("TBNo_", tbNo));
            DataSet bomB = bomInfo.getBOMB(handle, DataRow.of("TBNo_", tbNo, "CusCorpNo_", handle.getCorpNo()));

            StringBuilder partMsg = new StringBuilder();
            // Every body part must already have a customer-side part code. All missing codes are
            // gathered into one text before the throw, so the failure message lists each one.
            while (bomB.fetch()) {
                if (Utils.isEmpty(bomB.getString("CusPartCode_"))) {
                    partMsg.append(String.format(Lang.as("上游成品料号 %s 还未同步"), bomB.getString("PartCode_")));
                }
            }
            if (!Utils.isEmpty(partMsg.toString())) {
                throw new DataValidateException(partMsg.toString());
            }

            // Materials are fetched only after the body check passes; they go through the same
            // mapped-code check.
            DataSet bomL1 = bomInfo.getBOML1(handle, DataRow.of("TBNo_", tbNo, "CusCorpNo_", handle.getCorpNo()));

            StringBuilder l1Msg = new StringBuilder();
            while (bomL1.fetch()) {
                if (Utils.isEmpty(bomL1.getString("CusPartCode_"))) {
                    l1Msg.append(String.format(Lang.as("上游材料料号 %s 还未同步"), bomL1.getString("PartCode_")));
                }
            }
            if (!Utils.isEmpty(l1Msg.toString())) {
                throw new DataValidateException(l1Msg.toString());
            }

            // Process rows carry no part codes, so no customer filter or code check is applied.
            DataSet bomL2 = bomInfo.getBOML2(handle, DataRow.of("TBNo_", tbNo));

            // 生成
            try (Transaction tx = new Transaction(handle)) {

                DataSet dataHB = new DataSet();
                var headHB = dataHB.head();
                headHB.setValue("TBDate_", bomH.getFastDate("TBDate_"));
                headHB.setValue("Remark_", Lang.as("同步上游BOM生成"));
                // Binds the new BOM to the upstream number used by the lookup at the start.
                headHB.setValue("ManageNo_", tbNo);
                // The check loop above already consumed bomB, so it is rewound before this second
                // pass.
                bomB.first();
                while (bomB.fetch()) {
                    dataHB.append();
                    dataHB.setValue("CorpNo_", handle.getCorpNo());
                    dataHB.setValue("It_", bomB.getInt("It_"));
                    dataHB.setValue("PartCode_", bomB.getString("CusPartCode_"));
                    dataHB.setValue("Final_", false);
                }
                // The service assigns the local BOM number and returns it in the result head; the
                // material and process rows below need it.
                DataSet dataOutHB = PdmServices.TAppBOM.AppendBOMH_B.callLocal(handle, dataHB).elseThrow();
                String bomNo = dataOutHB.head().getString("TBNo_");
                DataSet dataL1 = new DataSet();
                // The material and process heads reuse the body head, with TBNo_ replaced by the
                // new local number.
                dataL1.head().copyValues(headHB);
                dataL1.head().setValue("TBNo_", bomNo);
                bomL1.first();
                while (bomL1.fetch()) {
                    dataL1.append();
                    dataL1.setValue("CorpNo_", handle.getCorpNo());
                    dataL1.setValue("TBNo_", bomNo);
                    dataL1.setValue("It_", bomL1.getInt("It_"));
                    dataL1.setValue("ProcCode_", bomL1.getString("ProcCode_"));
                    dataL1.setValue("PartCode_", bomL1.getString("CusPartCode_"));
                    dataL1.setValue("AssNum_", bomL1.getDouble("AssNum_"));
                    dataL1.setValue("BaseNum_", bomL1.getDouble("BaseNum_"));
                    dataL1.setValue("LoseRate_", bomL1.getDouble("LoseRate_"));
                    dataL1.setValue("FixedLoss_", bomL1.getDouble("FixedLoss_"));
                    dataL1.setValue("AxleNum_", bomL1.getDouble("AxleNum_"));
                    dataL1.setValue("Unit_", bomL1.getString("Unit_"));
                    dataL1.setValue("Remark_", bomL1.getString("Remark_"));
                    dataL1.setValue("Final_", false);
                    dataL1.setValue("MainMaterial_", bomL1.getBoolean("MainMaterial_"));
                    dataL1.setValue("AtCost_", bomL1.getBoolean("AtCost_"));
                    dataL1.setValue("Select_", bomL1.getBoolean("Select_"));
                    dataL1.setValue("Genre_", bomL1.getString("Genre_"));
                }
                PdmServices.TAppBOM.ModifyBOMH_L1.callLocal(handle, dataL1).isOkElseThrow();
                DataSet dataL2 = new DataSet();
                dataL2.head().copyValues(headHB);
                dataL2.head().setValue("TBNo_", bomNo);
                while (bomL2.fetch()) {
                    dataL2.append();
                    dataL2.setValue("ProcCode_", bomL2.getString("ProcCode_"));
                    dataL2.setValue("It_", bomL2.getInt("It_"));
                    dataL2.setValue("ProcUP_", bomL2.getDouble("ProcUP_"));
                    dataL2.setValue("MakeUP_", bomL2.getDouble("MakeUP_"));
                    dataL2.setValue("Remark_", bomL2.getString("Remark_"));
                    dataL2.setValue("EndProcess_", bomL2.getBoolean("EndProcess_"));
                    dataL2.setValue("Final_", false);
                }
                PdmServices.TAppBOM.ModifyBOMH_L2.callLocal(handle, dataL2).isOkElseThrow();
                // The new copy is set active last, so a failure in any earlier step throws before
                // commit.
                PdmServices.TAppBOM.update_status.callLocal(handle, DataRow.of("TBNo_", bomNo, "Status_", 1)).isOkElseThrow();
                // Any exception before this point leaves the transaction uncommitted and lands in
                // the catch below.
                tx.commit();
            }
        } catch (Exception e) {
            // 发送消息通知
            new MVDefaultSender(handle.getUserCode(), subject, String.format(Lang.as("上游BOM %s 同步失败：%s，请知悉！"), tbNo,
                    e.getMessage())).send(handle);
            // Returns ok even after a failure; the user learns of it only through the message just
            // sent.
            return SimpleMessage.ok();
        }
        // 发送消息通知
        new MVDefaultSender(handle.getUserCode(), subject, String.format(Lang.as("上游BOM %s 已同步完成"), tbNo)).send(handle);
        // Success path, reached after a commit or a status-only change that did not return
        // earlier.
        return SimpleMessage.ok();
    }
}
