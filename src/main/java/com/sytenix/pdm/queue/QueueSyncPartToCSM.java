/*
 * Pushes part data from a sync message to the CSM product cloud warehouse through a local service
 * call. The outcome is reported to the user named in the data's head.
 */
package com.sytenix.pdm.queue;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.client.ServiceSign;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.pur.queue.AbstractObjectSyncQueue;
import site.diteng.common.pur.queue.RemoteSyncQueueData;
import site.diteng.common.sign.CsmServices;

/**
 * 用于推送商品资料至CSM产品云仓
 */
@LastModified(name = "张三", date = "2023-10-07")
@Component
public class QueueSyncPartToCSM extends AbstractObjectSyncQueue<RemoteSyncQueueData> {
    private static final Logger log = LoggerFactory.getLogger(QueueSyncPartToCSM.class);

    public Class<RemoteSyncQueueData> getClazz() {
        return RemoteSyncQueueData.class;
    }

    @Override
    public boolean execute(IHandle handle, RemoteSyncQueueData entity, MessageProps props) {
        try {
            DataSet dataSet = entity.getData();
            ServiceSign svr = CsmServices.SvrPartStock.asyncPartInfo.callLocal(handle, dataSet);
            String content = String.format(
                    "%s<br/>%s",
                    svr.isFail() ? Lang.as("失败, 原因：") + svr.message() : Lang.as("成功"),
                    Lang.as("商品资料同步"));
            new MVDefaultSender(dataSet.head().getString("user_code_"), Lang.as("同步商品资料至云仓"), content)
                    .send(handle);
            // The notice is sent before this check. On failure isOkElseThrow throws, and the catch
            // logs the error and returns false, so the user sees the reason while the queue
            // records a failure.
            return svr.isOkElseThrow();
        } catch (Exception e) {
            log.error("队列 {}，参数：{}， 业务执行报错: {}", getTopic(), entity, e.getMessage());
            return false;
        }
    }
}
