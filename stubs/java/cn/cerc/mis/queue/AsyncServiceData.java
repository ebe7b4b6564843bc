// Stand-in for the outside framework cn.cerc.*: a request to run a service later in the background; the queue that consumes it calls run(handle), which calls the service and records the outcome.
package cn.cerc.mis.queue;

import com.fasterxml.jackson.annotation.JsonIgnore;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.client.ServiceSign;

public class AsyncServiceData extends CustomMessageData {
    private String service;
    private String subject;
    private String dataJson;
    @JsonIgnore
    private transient DataSet dataIn;

    public AsyncServiceData() {
    }

    public AsyncServiceData(IHandle handle) {
        setCorpNo(handle.getCorpNo());
        setUserCode(handle.getUserCode());
    }

    public AsyncServiceData(IHandle handle, ServiceSign sign) {
        this(handle);
        setService(sign);
    }

    public AsyncServiceData setService(ServiceSign sign) {
        this.service = sign.id();
        return this;
    }

    public String getService() {
        return service;
    }

    public AsyncServiceData setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public String getSubject() {
        return subject;
    }

    public DataSet dataIn() {
        if (dataIn == null)
            dataIn = dataJson == null ? new DataSet() : new DataSet().setJson(dataJson);
        return dataIn;
    }

    // Keeps dataIn in the JSON form the queue carries.
    @com.fasterxml.jackson.annotation.JsonProperty("dataJson")
    private String getDataJson() {
        return dataIn != null ? dataIn.json() : dataJson;
    }

    // Runs the service with dataIn; the outcome (state, message, dataOut) is kept in Redis as "async.<corp>.<user>.<service>".
    public boolean run(IHandle handle) {
        ServiceSign svr = new ServiceSign(service).callLocal(handle, dataIn());
        DataRow record = DataRow.of("service", service, "subject", subject, "state", svr.isOk() ? 1 : 0,
                "message", svr.message(), "dataOut", svr.dataOut().json());
        try (var jedis = JedisFactory.getJedis()) {
            jedis.setex(String.format("async.%s.%s.%s", getCorpNo(), getUserCode(), service), 86400, record.json());
        }
        return svr.isOk();
    }
}
