/*
 * Issues batches of security codes. search lists batch header rows up to a requested maximum.
 * appendBody takes the next daily lot number from getMaxLotNo, inserts the batch header with every
 * code counted as unused, and adds the code rows, either through a plug-in or as random codes,
 * inside one transaction. The lot number is a yyMMdd date prefix plus a three-digit sequence,
 * counted per company over rows created today.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

import com.sytenix.pdm.entity.Partsecurity;

import java.util.Optional;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.corp.BlankQRcodeSite;
import site.diteng.common.pdm.entity.TotalSecurityEntity;

@Component
public class SvrBlankQRcode implements IService {

    public DataSet search(IHandle handle, DataRow headIn) {
        EntityMany<TotalSecurityEntity> many = EntityMany.open(handle, TotalSecurityEntity.class, sql -> {
            sql.sqlText().setMaximum(headIn.getInt("maxRecord_"));
        });
        return many.dataSet().setOk();
    }

    @DataValidate(value = "total_num_", name = "总数量")
    public boolean appendBody(IHandle handle, DataRow headIn) throws DataException {
        Optional<Plugin_SvrBlankQRcode_appendBody> pluginsOne = PluginFactory.getPlugin(handle, Plugin_SvrBlankQRcode_appendBody.class);
        // The lot number comes from rows already stored today. If a header with that number
        // exists, isPresentThrow stops with a query exception instead of inserting.
        String maxLotNo = getMaxLotNo(handle);
        int totalNum = headIn.getInt("total_num_");
        try (Transaction tx = new Transaction(handle)) {
            EntityOne.open(handle, TotalSecurityEntity.class, maxLotNo)
                    .isPresentThrow(() -> new DataQueryException(Lang.as("批号：%s 已存在"), maxLotNo))
                    .orElseInsert(item -> {
                        item.setLot_no_(maxLotNo);
                        item.setRemark_(headIn.getString("remark_"));
                        item.setTotal_num_(totalNum);
                        // The unused count starts equal to the total because none of the freshly
                        // generated codes has been consumed yet.
                        item.setUnused_num_(totalNum);
                        item.setSite_(BlankQRcodeSite.getSite(handle));
                    });

            // The code rows are opened by lot number, so the plug-in and the default loop both add
            // to the collection that the commit below writes out.
            EntityMany<Partsecurity> many = EntityMany.open(handle, Partsecurity.class, maxLotNo);
            // 一物一码插件接口
            if (pluginsOne.isPresent())
                pluginsOne.get().appendBody_attachGenratePartSecurity(handle, many, maxLotNo, totalNum);
            else for (int i = 0; i < totalNum; i++)
                many.insert(item -> {
                    item.setLotNo_(maxLotNo);
                    // Each default code is a ten-character random string, upper-cased.
                    item.setSecurityCode_(Utils.getStrRandom(10).toUpperCase());
                    item.setStatus_(0);
                });
            // The commit runs only after the header and all code rows are added, so an exception
            // from the duplicate check or from the plug-in leaves the transaction uncommitted.
            tx.commit();
        }
        return true;
    }

    public String getMaxLotNo(IHandle handle) {
        FastDate date = new FastDate();
        MysqlQuery query = new MysqlQuery(handle);
        // Only the current company's rows created between today's start and end are counted, so
        // the sequence restarts each day.
        query.add("select max(lot_no_) max from %s", "t_total_security");
        query.addWhere().eq("corp_no_", handle.getCorpNo())
                .between("create_time_", date.toDayStart(), date.toDayEnd())
                .build();
        query.open();
        String maxLotNo = query.getString("max");
        // When there is no batch today, the sequence starts at 001.
        if (Utils.isEmpty(maxLotNo))
            return String.format("%s%03d", date.format("yyMMdd"), 1);
        // 当前批号比最大加1
        int no = Integer.parseInt(maxLotNo.substring(6)) + 1;
        // substring(6) drops the six-character date prefix. For example, a max of the prefix plus
        // 007 parses as 7 and yields the prefix plus 008. Above 999, %03d no longer pads and the
        // suffix grows to four digits.
        return String.format("%s%03d", date.format("yyMMdd"), no);
    }

    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrBlankQRcode.class);
    }

    /**
     * 一物一码额外操作
     */
    public interface Plugin_SvrBlankQRcode_appendBody extends Plugin {
        /**
         * When a plug-in is found, the default random-code loop is skipped entirely. The plug-in
         * alone decides which rows it adds to the open collection before the commit.
         */
        void appendBody_attachGenratePartSecurity(IHandle handle, EntityMany<Partsecurity> many, String maxLotNo, int totalNum);
    }

}
