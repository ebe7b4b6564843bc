/*
 * Queue message holding a DataSet as JSON text, the partner account number and a consumer type;
 * the accessors convert between DataSet and the stored text.
 */
package site.diteng.common.pur.queue;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.queue.CustomMessageData;

// 与互联帐套同步的消息：资料（DataSet JSON）、对方帐套与处理类别
public class RemoteSyncQueueData extends CustomMessageData {
    public enum ConsumerType {
        Create, Update, Finish, Cancel
    }

    /**
     * Kept as a string so the message serializes as plain JSON.
     */
    private String data;
    private String netCorpNo;
    private ConsumerType consumerType;

    /**
     * Builds a new DataSet on each call, so edits to the returned set leave the stored text
     * unchanged.
     */
    public DataSet getData() {
        return new DataSet().setJson(data);
    }

    /**
     * Stores the JSON at call time, so later changes to the passed DataSet are not seen; a null
     * argument throws NullPointerException.
     */
    public void setData(DataSet data) {
        this.data = data.json();
    }

    public String getNetCorpNo() {
        return netCorpNo;
    }

    public void setNetCorpNo(String netCorpNo) {
        this.netCorpNo = netCorpNo;
    }

    public ConsumerType getConsumerType() {
        return consumerType;
    }

    public void setConsumerType(ConsumerType consumerType) {
        this.consumerType = consumerType;
    }

    @Override
    public String toString() {
        return String.format("{netCorpNo:%s, type:%s, data:%s}", netCorpNo, consumerType, data);
    }
}
