// Stand-in for the CSM warehouse system: sends its sync messages (receipt AB/DA, return BG, quote CD) to this corp's queues.
package site.diteng.stub.csm;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.diteng.common.pur.queue.AbstractObjectSyncQueue;
import site.diteng.common.pur.queue.RemoteSyncQueueData;

@Component
public class SvrCsmQueue implements IService {

    // head queue_ (QueueAsyncTranAB/BG/CD), type_ (Finish, Cancel...), the rest is the message; out: msgId_
    @SuppressWarnings("unchecked")
    public DataSet send(IHandle handle, DataSet dataIn) {
        var queue = (AbstractObjectSyncQueue<RemoteSyncQueueData>) SpringBean.get(dataIn.head().getString("queue_"));
        var type = RemoteSyncQueueData.ConsumerType.valueOf(dataIn.head().getString("type_"));
        String csmCorpNo = dataIn.head().getString("csmCorpNo");
        String msgId = queue.pushByType(handle, csmCorpNo, dataIn, type);
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("msgId_", msgId);
        return dataOut.setOk();
    }
}
