/*
 * Builds the statistics for the product management dashboard: three count cards, plus the top part
 * classes and top brands each followed by an "other" entry. Each statistic is cached in Redis per
 * company. A method first reads its key and returns the cached value if it is usable; otherwise it
 * queries the database or the user-access API and stores the result for five minutes with setex.
 * In the PartInfo queries, rows with Used_ equal to 2 are left out, so the cards and charts count
 * the same set of parts. getData calls the three private counters in turn, so one dashboard
 * request can cost up to three cache misses.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.other.MemoryBuffer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.csp.api.ApiUserAccesss;
import site.diteng.csp.api.CspServer;

@Component
@Scope("prototype")
@Description("产品管理MC统计")
public class SvrPdmStatis implements IService {

    /**
     * Cache lifetime in seconds (300), used for every setex in this class.
     */
    private final static int TIMEOUT_5_MINUTES = 60 * 5;

    @Autowired
    private ImageConfig imageConfig;

    public DataSet getData(IHandle handle, DataRow headIn) {
        DataSet ds = new DataSet();
        // The rows are appended in this order: total parts, product managers, parts added today.
        ds.append().setValue("key_", Lang.as("当前商品总数量"))
                .setValue("code_", "all_total_")
                .setValue("value_", this.getGoodsNum(handle))
                .setValue("icon_", this.imageConfig.CardGroup4());

        ds.append().setValue("key_", Lang.as("产品管理人员数"))
                .setValue("code_", "brand_total_")
                .setValue("value_", this.getManage(handle))
                .setValue("icon_", this.imageConfig.CardGroup2());

        ds.append().setValue("key_", Lang.as("当日新增商品数"))
                .setValue("code_", "add_total_")
                .setValue("value_", this.getAddNum(handle))
                .setValue("icon_", this.imageConfig.CardGroup16());

        return ds.setOk();
    }


    @Description("产品管理人员")
    private int getManage(IHandle handle) {
        // The key includes the method name and the company code, so each counter and each company
        // has its own cache entry.
        String key = MemoryBuffer.buildObjectKey(this.getClass(), String.join(".", "getManage", handle.getCorpNo()), 10);
        try (Jedis redis = JedisFactory.getJedis()) {
            String num = redis.get(key);
            // Only a non-empty numeric value counts as a hit; anything else falls through and is
            // computed again.
            if (!Utils.isEmpty(num) && Utils.isNumeric(num))
                return Integer.parseInt(num);
        }

        int num = 0;
        // Counts the users who have access to the process code base.product.manage in this
        // company, taking one user per returned row.
        DataSet svr = CspServer.target(ApiUserAccesss.class).getUserByAccess(handle,
                DataRow.of(
                        "CorpNo_", handle.getCorpNo(),
                        "ProcCode_", "base.product.manage").toDataSet()
        );
        // If the call fails, num stays 0, and that 0 is cached for the full five minutes.
        if(svr.isOk()) {
            num = svr.size();
        }
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, String.valueOf(num));
        }
        return num;
    }

    @Description("当日新增商品数")
    private int getAddNum(IHandle handle) {
        String key = MemoryBuffer.buildObjectKey(this.getClass(), String.join(".",
                "getAddNum", handle.getCorpNo()), 10);
        try (Jedis redis = JedisFactory.getJedis()) {
            String num = redis.get(key);
            if (!Utils.isEmpty(num) && Utils.isNumeric(num))
                return Integer.parseInt(num);
        }
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select count(*) as addNum from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo())
                .neq("Used_", 2)
                .gte("AppDate_", new FastDate())
                .build();
        query.openReadonly();
        // count(*) without group by yields one row, so the value is read from the current record.
        int num = query.getInt("addNum");
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, String.valueOf(num));
        }
        return num;
    }

    @Description("当日产品总数量")
    private int getGoodsNum(IHandle handle) {
        String key = MemoryBuffer.buildObjectKey(this.getClass(), String.join(".",
                "getGoodsNum", handle.getCorpNo()), 10);
        try (Jedis redis = JedisFactory.getJedis()) {
            String num = redis.get(key);
            if (!Utils.isEmpty(num) && Utils.isNumeric(num))
                return Integer.parseInt(num);
        }
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select count(*) as GoodsNum from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo())
                .neq("Used_", 2)
                .build();
        query.openReadonly();
        int num = query.getInt("GoodsNum");
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, String.valueOf(num));
        }
        return num;
    }


    @Description("按大类分类统计，显示前4类加其他")
    public DataSet getLineData1(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        String key = MemoryBuffer.buildObjectKey(this.getClass(), String.join(".",
                "getLineData1", handle.getCorpNo()), 10);
        try (Jedis redis = JedisFactory.getJedis()) {
            String json = redis.get(key);
            // Cached JSON is used only if it parses to at least one row, so an empty cached result
            // is always computed again.
            if (!Utils.isEmpty(json) && dataOut.setJson(json).size() > 0) {
                return dataOut.setOk();
            }
        }
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select count(*) as num,Class1_ from %s", "PartInfo");
        query.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .neq("Used_", 2)
                .build();
        query.add("group by Class1_ order by num desc");
        query.openReadonly();
        // The total is summed over all groups before the loop, so the "other" entry can be worked
        // out from it.
        int total = query.records().stream().mapToInt(item -> item.getInt("num")).sum();
        int sum = 0;
        while (query.fetch()) {
            int num = query.current().getInt("num");
            // 显示前几条数据，其他按其他类型显示
            if (query.recNo() > 4) {
                dataOut.append();
                dataOut.setValue("name_", Lang.as("其他"));
                dataOut.setValue("value_", total - sum);
                break;
            }
            // sum holds only the counts already shown, for use in the "other" row.
            sum += num;
            dataOut.append();
            dataOut.setValue("name_", query.current().getString("Class1_"));
            dataOut.setValue("value_", num);
        }
        try (Jedis redis = JedisFactory.getJedis()) {
            // The result is cached even when it is empty.
            redis.setex(key, TIMEOUT_5_MINUTES, dataOut.json());
        }
        return dataOut.setOk();
    }

    @Description("统计品牌商品数前4+其他")
    public DataSet getPieData1(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        // This key is built from the handle's class rather than this service's class, so it takes
        // a different prefix from the other methods.
        String key = MemoryBuffer.buildObjectKey(handle.getClass(), String.join(".",
                "getPieData1", handle.getCorpNo()), 10);
        try (Jedis redis = JedisFactory.getJedis()) {
            String json = redis.get(key);
            if (!Utils.isEmpty(json) && dataOut.setJson(json).size() > 0) {
                return dataOut.setOk();
            }
        }

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select count(*) as num,Brand_ from %s", "PartInfo");
        query.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .neq("Used_", 2)
                .build();
        // Groups are ordered by count in descending order, so the first four rows are the largest
        // brands, and the same "other" rule as getLineData1 applies.
        query.add("group by Brand_ order by num desc");
        query.openReadonly();
        int total = query.records().stream().mapToInt(item -> item.getInt("num")).sum();
        int sum = 0;
        while (query.fetch()) {
            int num = query.current().getInt("num");
            // 显示前几条数据，其他按其他类型显示
            if (query.recNo() > 4) {
                dataOut.append();
                dataOut.setValue("name_", Lang.as("其他"));
                dataOut.setValue("value_", total - sum);
                break;
            }
            sum += num;
            dataOut.append();
            dataOut.setValue("name_", query.getString("Brand_"));
            dataOut.setValue("value_", num);
        }
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, dataOut.json());
        }
        return dataOut.setOk();
    }

    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrPdmStatis.class);
    }
}
