/*
 * Exposes draft-document checks as a web service. search and detail each hand the request to a
 * worker class. getDraftNum returns the caller's total draft count, keeping it in Redis for three
 * minutes.
 */
package com.sytenix.pur.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.WebMethod;
import cn.cerc.mis.core.WebService;
import cn.cerc.mis.other.MemoryBuffer;

import org.springframework.context.annotation.Scope;

import redis.clients.jedis.Jedis;

@WebService(describe = "各类草稿单据检查")
@Scope("prototype")
public class SvrCheckDraftTB extends CustomService {
    private static final int TIMEOUT_3_MINUTES = 3 * 60;

    @WebMethod(value = "汇总所有草稿单据")
    public DataSet search(IHandle handle, DataSet dataIn) throws DataException {
        return new SvrCheckDraftTB_search(handle).execute(dataIn);
    }

    @WebMethod(value = "查询草稿单据明细")
    public DataSet detail(IHandle handle, DataSet dataIn) throws DataException {
        return new SvrCheckDraftTB_detail(handle).execute(dataIn);
    }

    @WebMethod(value = "查询当前草稿单据总笔数")
    public DataSet getDraftNum(IHandle handle, DataSet dataIn) throws DataException {
        // The key is built from this class and the caller's user code, so each user gets a
        // separate cached count.
        String key = MemoryBuffer.buildObjectKey(SvrCheckDraftTB.class, handle.getUserCode(), 10);
        String value = null;
        try (Jedis redis = JedisFactory.getJedis()) {
            value = redis.get(key);
        }

        // A cached value skips the search entirely. Integer.valueOf parses it and throws on
        // non-numeric text.
        if (!Utils.isEmpty(value)) {
            DataSet dataOut = new DataSet();
            dataOut.head().setValue("draftNum", Integer.valueOf(value));
            return dataOut.setOk();
        }

        int draftNum = 0;
        // On a cache miss, the caller's user code is written into the incoming head before calling
        // search. Num_ is then summed over every returned row; for example, rows of 2 and 5 give
        // 7.
        dataIn.head().setValue("UserCode_", handle.getUserCode());
        DataSet dataOut = this.search(handle, dataIn);
        dataOut.first();
        while (dataOut.fetch()) {
            draftNum += dataOut.getInt("Num_");
        }

        try (Jedis redis = JedisFactory.getJedis()) {
            // setex stores the total with a 180-second expiry, so the count can lag new or
            // finished drafts by up to three minutes.
            redis.setex(key, TIMEOUT_3_MINUTES, String.valueOf(draftNum));
        }

        DataSet out = new DataSet().setState(1);
        out.head().setValue("draftNum", draftNum);
        return out;
    }
}
